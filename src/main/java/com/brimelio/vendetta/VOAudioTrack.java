/*
 * AudioTrack that records its frame size in bytes and, each time play is called, queues a native
 * buffer's worth of silence after starting.
 */
package com.brimelio.vendetta;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.util.Log;

class VOAudioTrack extends AudioTrack {
	private static final String TAG = "VOAudioTrack";
	private int mFrameSize;

	public VOAudioTrack(int streamType, int sampleRateInHz, int channelConfig, int 
	                   audioFormat, int bufferSizeInBytes, int mode)
	                    throws IllegalArgumentException {
		super(streamType, sampleRateInHz, channelConfig, audioFormat,
	       bufferSizeInBytes, mode);

		// Extra (un-)initializations
		if (audioFormat == AudioFormat.ENCODING_PCM_16BIT) mFrameSize = 2 * getChannelCount();
		else mFrameSize = getChannelCount(); // 8bit
	}

	public int getFrameSize() {
		return mFrameSize;
	}

    /*
     * Fill the audio buffer with silence
     */
    public void initBuffer() {
	// One native buffer of silence: 1024 native frames of 16-bit stereo would be 4096 bytes.
	byte[] data = new byte[getNativeFrameCount()*mFrameSize];
	for (int i=0; i<data.length; ++i) data[i] = 0;
	write(data, 0, data.length);
    }

    @Override
    public void play() throws IllegalStateException {
        Log.i(TAG, "AudioTrack.getNativeFrameCount: " + getNativeFrameCount());
        
        super.play();
        
        initBuffer();
    }

}
