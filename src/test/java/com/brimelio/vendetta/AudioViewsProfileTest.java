/*
 * These Robolectric tests cover the audio streaming thread, audio track frame sizes, the two
 * custom text views and reading the VR profile from the platform content provider. The audio test
 * records every write to ShadowAudioTrack through a listener, then compares the last recorded
 * buffer after each writeAudio call. The profile test installs provider classes under
 * OculusContent.AUTHORITY to move from having no provider, to a provider with a profile, to a
 * provider with an empty cursor.
 */
package com.brimelio.vendetta;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.net.Uri;

import com.lorletix.platform.OVRProfile;
import com.lorletix.platform.provider.OculusContent;
import com.lorletix.platform.provider.ProfileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AudioViewsProfileTest
{
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void audioThreadStreamsEngineDataAndSilenceWhilePaused() throws Exception
	{
		// Copy-on-write lists, because the listener is called from the audio thread while the test
		// thread reads.
		final List<byte[]> written = new CopyOnWriteArrayList<byte[]>();
		final List<AudioFormat> formats = new CopyOnWriteArrayList<AudioFormat>();
		ShadowAudioTrack.setMinBufferSize(7056);
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			// The data array is cloned because the buffer may be reused after the write returns.
			written.add(data.clone());
			formats.add(format);
		});
		VOaudio audio = new VOaudio();
		audio.loadpath = context.getFilesDir().getAbsolutePath();
		audio.start();
		// Polls for up to 100 × 20 ms, about two seconds, for the thread to leave its paused
		// state.
		for(int i = 0; i < 100 && audio.isPaused; i++)
		{
			Thread.sleep(20);
		}
		assertFalse(audio.isPaused);
		// The first recorded format must be 44100 Hz stereo 16-bit PCM.
		assertEquals(44100, formats.get(0).getSampleRate());
		assertEquals(2, formats.get(0).getChannelCount());
		assertEquals(AudioFormat.ENCODING_PCM_16BIT, formats.get(0).getEncoding());

		ByteBuffer data = ByteBuffer.wrap(new byte[] {9, 9, 1, 2, 3, 4, 9});
		// With offset 2 and length 4, the bytes {1, 2, 3, 4} are taken from {9, 9, 1, 2, 3, 4, 9},
		// and the 9s on either side must not be written.
		audio.writeAudio(data, 2, 4);
		assertArrayEquals(new byte[] {1, 2, 3, 4}, written.get(written.size() - 1));
		audio.pauseAudio();
		audio.writeAudio(data, 2, 4);
		// While paused, a write of the same length produces four zero bytes, which is silence,
		// instead of the data.
		assertArrayEquals(new byte[4], written.get(written.size() - 1));
		audio.resumeAudio();
		audio.writeAudio(data, 2, 4);
		assertArrayEquals(new byte[] {1, 2, 3, 4}, written.get(written.size() - 1));
		// Clearing continuerunning must let the thread leave its loop; join waits up to two
		// seconds before isAlive is checked.
		audio.continuerunning = false;
		audio.join(2000);
		assertFalse(audio.isAlive());
	}

	@Test
	public void audioTrackFrameSize()
	{
		// Frame size is channels times bytes per sample: stereo 16-bit gives 2 × 2 = 4, and mono
		// 8-bit gives 1 × 1 = 1.
		assertEquals(4, new VOAudioTrack(3, 44100, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, 16384, 1).getFrameSize());
		assertEquals(1, new VOAudioTrack(3, 44100, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_8BIT, 16384, 1).getFrameSize());
	}

	@Test
	public void customTextViewShowsTextOnNextDraw()
	{
		CustomTextView view = new CustomTextView(context);
		// SetText leaves the visible text empty; it only appears once onDraw runs.
		view.SetText("Docked");
		assertEquals("", view.getText().toString());
		view.onDraw(new Canvas(Bitmap.createBitmap(100, 40, Bitmap.Config.ARGB_8888)));
		assertEquals("Docked", view.getText().toString());
	}

	@Test
	public void textProgressBarDrawsCentredTextInItsColour()
	{
		final Object[] drawn = new Object[4];
		TextProgressBar bar = new TextProgressBar(context);
		bar.setText("50%");
		bar.setTextColor(Color.RED);
		bar.layout(0, 0, 200, 40);
		// The canvas subclass records the arguments of drawText instead of drawing, so the
		// position and colour can be checked.
		bar.onDraw(new Canvas() {
			@Override
			public void drawText(String text, float x, float y, Paint paint) {
				drawn[0] = text; drawn[1] = x; drawn[2] = y; drawn[3] = paint.getColor();
			}
		});
		Rect bounds = new Rect();
		new Paint().getTextBounds("50%", 0, 3, bounds);
		assertEquals("50%", drawn[0]);
		// On a 200 × 40 layout the centre is (100, 20). The text's bounds centre is subtracted so
		// that the text itself is centred.
		assertEquals((float) (100 - bounds.centerX()), drawn[1]);
		assertEquals((float) (20 - bounds.centerY()), drawn[2]);
		assertEquals(Color.RED, drawn[3]);
	}

	@Test
	public void vrProfileFromThePlatformProvider()
	{
		// With no provider registered, the profile fields stay null.
		OVRProfile none = new OVRProfile(context, "app");
		assertNull(none.id);
		assertNull(none.name);
		assertNull(none.imageUrl);
		Robolectric.setupContentProvider(ProfileProvider.class, OculusContent.AUTHORITY).setProfile("42", "pilot", "en_US", "https://example.org/p.png");
		OVRProfile profile = new OVRProfile(context, "app");
		assertEquals("42", profile.id);
		assertEquals("pilot", profile.name);
		assertEquals("en_US", profile.locale);
		assertEquals("https://example.org/p.png", profile.imageUrl);
		// A null second argument still gives the provider's username.
		assertEquals("pilot", new OVRProfile(context, null).name);
		Robolectric.setupContentProvider(NoProfileProvider.class, OculusContent.AUTHORITY);
		// A provider whose cursor has no row leaves the name null.
		assertNull(new OVRProfile(context, "app").name);
	}

	/** A platform provider without a profile: its cursor has no row. */
	public static class NoProfileProvider extends ProfileProvider
	{
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			return new MatrixCursor(new String[] {"id", "username", "locale", "image_url"});
		}
	}
}
