/*
 * Builds a VolumeOsdView in a Robolectric activity and clicks its mute frame twice. After each
 * click it reads the music stream's mute state from AudioManager, the seek bar's enabled flag and
 * the mute view's background colour. The second click must restore all three. The test then hides
 * the overlay and unregisters its receiver.
 */
package jp.quavirel.xit.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.widget.SeekBar;

import jp.quavirel.lucastation.wireless.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The volume overlay's mute button mutes the stream, locks the bar and colours the mute bar. */
@RunWith(RobolectricTestRunner.class)
public class VolumeOsdViewTest {

	@Test
	public void muteButtonTogglesTheStream() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		VolumeOsdView osd = new VolumeOsdView(activity, null);
		// The view's children are looked up right after this call, so initView runs before any
		// findViewById.
		osd.initView();
		AudioManager audio = (AudioManager) activity.getSystemService(Activity.AUDIO_SERVICE);
		SeekBar bar = (SeekBar) osd.findViewById(R.id.volumeosd_seekbar);

		// The first click mutes the music stream and locks the seek bar.
		osd.findViewById(R.id.volumeosd_mute_framelayout).performClick();
		assertTrue(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		assertFalse(bar.isEnabled());
		// The mute view's background must be a ColorDrawable for the cast, and its colour must
		// match the on-colour resource.
		assertEquals(activity.getColor(R.color.volume_osd_mute_bar_on_color),
				((ColorDrawable) osd.findViewById(R.id.volumeosd_mute_view).getBackground()).getColor());

		// The second click unmutes: the stream, the bar and the colour all return to their off
		// state.
		osd.findViewById(R.id.volumeosd_mute_framelayout).performClick();
		assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
		assertTrue(bar.isEnabled());
		assertEquals(activity.getColor(R.color.volume_osd_mute_bar_off_color),
				((ColorDrawable) osd.findViewById(R.id.volumeosd_mute_view).getBackground()).getColor());
		osd.hide();
		osd.unregisterReceiver();
	}
}
