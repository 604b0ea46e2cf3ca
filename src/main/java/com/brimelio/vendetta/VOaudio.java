/*
 * Runs a thread that loads the libvoaudio native library, lets native code initialize, and then
 * plays a 44100 Hz streaming AudioTrack. Playback is pull-driven: every 2048 frames the track's
 * periodic callback calls the native requestAudioData. writeAudio takes a byte range, copies it
 * into mAudioData and writes it to the track. The thread itself only sleeps until continuerunning
 * turns false, then stops the track. pauseAudio and resumeAudio toggle a flag that makes
 * writeAudio play silence instead of the supplied data.
 */
package com.brimelio.vendetta;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Creates a separate audio thread to avoid situations where the engine
 * is blocked on a native call.
 */
public class VOaudio extends Thread
{
	private static final String TAG = "VOaudio";

	// the buffer where the audio data is stored
	byte mAudioData[];

	/**
	 * Directory checked first for libvoaudio.so; it must be set before the thread is started.
	 */
	public String loadpath;
	boolean continuerunning = true;

	private int bytesWritten = 0;

	boolean isPaused = true;

	public native void initAudio();
	public native void requestAudioData();
	public int getPos() { return 0; }

	private VOAudioTrack mAudioTrack;

	public VOaudio()
	{
		// Fixed 8192-byte staging buffer, so each writeAudio call must pass a sizeInBytes no
		// larger than this.
		mAudioData = new byte[8192];
	}

	public void run()
	{
		try
		{
			System.load(loadpath+"/libvoaudio.so");
		}
		catch (UnsatisfiedLinkError e)
		{
			Log.w(TAG, "failed to load libvoaudio from updated directory (first run, bypassing the updater?)");
			// Falls back to the library bundled with the app when the given directory has none.
			System.loadLibrary("voaudio");
		}
		initAudio();
		startAudio();

		// mAudioTrack stays null when startAudio failed, and in that case the thread ends right
		// after initialization.
		if (mAudioTrack != null)
		{
			while (continuerunning)
			{
				try
				{
					this.sleep(100);
				}
				catch (InterruptedException ie) {}
			}

			// stop playback
			mAudioTrack.stop();
			mAudioTrack.release();
		}
	}

	public void startAudio()
	{
		if (mAudioTrack == null)
		{
			int minBufferSize = AudioTrack.getMinBufferSize(
					44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

			Log.i(TAG, "getMinBufferSize (in bytes) : "+ minBufferSize);

			// A zero or negative result signals a failed query. Both that and any size under 16 KB
			// become 16384 bytes, so a reported 7056 is raised while 32768 is kept.
			if (minBufferSize <= 0)
			{
				// Force min buffer size to be 16k bytes
				minBufferSize = 16384;
			}
			else if (minBufferSize < 16384)
			{
				// Force min buffer size to be 16k bytes
				minBufferSize = 16384;
			}

			try
			{
				// Initialize an audio track set in STREAM mode (will be read in chunks by the native engine)
				mAudioTrack = new VOAudioTrack(
						AudioManager.STREAM_MUSIC,
						44100,
						AudioFormat.CHANNEL_OUT_STEREO,
						AudioFormat.ENCODING_PCM_16BIT,
						minBufferSize,
						AudioTrack.MODE_STREAM);
			}
			catch(IllegalArgumentException e)
			{
				Log.e(TAG,
						"IllegalArgumentException while trying to create VOAudioTrack: native sample rate = "
							+ AudioTrack.getNativeOutputSampleRate(
							AudioManager.STREAM_MUSIC));
				mAudioTrack = null;
				return;
			}

			try
			{
				// Starts playback
				mAudioTrack.play();
				final VOaudio self = this;
				mAudioTrack.setPlaybackPositionUpdateListener(
					new AudioTrack.OnPlaybackPositionUpdateListener()
					{
						public void onPeriodicNotification(AudioTrack track)
						{
							self.requestAudioData();
						}

						public void onMarkerReached(AudioTrack track)
						{
						}
					});
				// The period is counted in frames, so native refills are requested after every
				// 2048 frames played.
				mAudioTrack.setPositionNotificationPeriod(2048);
			}
			catch(IllegalStateException e)
			{
				Log.e(TAG,
					"IllegalStateException while trying to play VOAudioTrack: "
					+	"44100,12,2,"+minBufferSize);
				mAudioTrack = null;
				return;
			}

			isPaused = false;
		}
	}

	public void writeAudio(ByteBuffer audioData, int offsetInBytes, int sizeInBytes)
	{
        if(mAudioTrack != null)
        {
        	((Buffer) audioData).position(offsetInBytes);
        	audioData.get(mAudioData, 0, sizeInBytes);
        }
        else
        {
        	return;
        }

        if (isPaused)
        {
        	// While paused, the copied data is overwritten with zeros, so the track keeps
        	// receiving data but plays silence.
        	Arrays.fill(mAudioData,0, sizeInBytes, (byte)0);
        }

        bytesWritten += mAudioTrack.write(mAudioData, 0, sizeInBytes);
	}

	public void pauseAudio()
	{
		isPaused = true;
	}

	public void resumeAudio()
	{
		isPaused = false;
	}
}
