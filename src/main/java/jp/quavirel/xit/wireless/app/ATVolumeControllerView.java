/*
 * Volume on-screen display for the music stream: a seek bar plus a mute toggle, built lazily by
 * initView the first time refresh runs. Volume steps arrive through setOffsetVolume, which clamps
 * the new level into 0..max, writes it to the stream and restarts a 3-second auto-hide timer.
 * Muting writes 0 to the stream and disables the bar, and unmuting writes the bar's progress back,
 * so the bar keeps the level across a mute. Show and hide fade over 300 ms.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.Timer;
import java.util.TimerTask;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.VolumeOsdView;

public class ATVolumeControllerView extends VolumeOsdView {

	/**
	 * Shared params that stretch the inflated panel to fill this view.
	 */
	private static final LinearLayout.LayoutParams LAYOUT_PARAMS =
			new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);

	protected LinearLayout container = null;
	protected Context context = null;

	public ATVolumeControllerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	@Override
	public void refresh() {
		// audioManager is only set in initView, so a null value means the view has not been built
		// yet.
		if(audioManager == null) {
			initView();
		}
		super.refresh();
	}

	public void setOffsetVolume(int offset) {
		scheduleHide();
		// A nonzero step while muted unmutes first and re-enables the bar; an offset of 0 only
		// restarts the timer and updates the icon.
		if(isMuted() && offset != 0) {
			setMute(false);
			this.volumeSeekBar.setEnabled(true);
			if(muteView != null) {
				muteView.setBackgroundResource(R.color.volume_osd_mute_bar_off_color);
			}
		}
		if(offset != 0) {
			// Example: max 15, progress 14, offset +3 gives 17, clamped to 15; progress 1, offset
			// -3 gives -2, clamped to 0.
			int val = volumeSeekBar.getProgress() + offset;
			val = (val <= volumeSeekBar.getMax()) ? val : volumeSeekBar.getMax();
			val = (val < 0) ? 0 : val;
			volumeSeekBar.setProgress(val);
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, val, 0);
			// If the stream reports a level other than the one just set, the change callback runs
			// and the level is set again with the system UI flag.
			if(val != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
				onVolumeChanged();
				audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, val, AudioManager.FLAG_SHOW_UI);
			}
		}
		// A level of 0 shows the mute-on icon even when not muted.
		if(volumeSeekBar.getProgress() == 0 ) {
			muteImage.setImageResource(R.drawable.ic_volumeosd_muteon);
		} else {
			muteImage.setImageResource(R.drawable.ic_volumeosd_muteoff);
		}
	}

	@Override
	public void initView() {
		setOnClickListener(this);

		audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
		LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The layout comes from getLayoutId so subclasses can supply their own, but every id
		// looked up below must exist in it.
		container = (LinearLayout)inflater.inflate(getLayoutId(), null);
		this.addView(container, LAYOUT_PARAMS);

		container.setClickable(true);
		// Returning true consumes every touch on the panel; a tap while the bar is disabled
		// (muted) unmutes and restores the bar's level.
		container.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				switch(event.getAction()) {
				case MotionEvent.ACTION_UP:
					if( ! volumeSeekBar.isEnabled()) {
						scheduleHide();

						setMute(false);
						unmuteVolume();
					}
					break;
				}

				return true;
			}
		});

		volumeSeekBar =
				(SeekBar)container.findViewById(R.id.volumeosd_seekbar);
		// The bar's range matches the stream's 0..max, so progress can be passed straight to
		// setStreamVolume.
		volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeSeekBar.setOnSeekBarChangeListener(this);

		FrameLayout muteFrame = (FrameLayout)container.findViewById(R.id.volumeosd_mute_framelayout);
		if(muteFrame != null) {
			muteFrame.setOnClickListener(this);
		}

		muteImage =
				(ImageView)container.findViewById(R.id.volumeosd_mute_image);

		if(muteView == null) {
			muteView =
					container.findViewById(R.id.volumeosd_mute_view);
		}
		hide();
		registerReceiver();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.volumeosd_mute_framelayout) {
			cancelHideTimer();
			// The hide timer is stopped while mute toggles, and the new state is applied to the
			// stream before the timer restarts.
			setMute(! isMuted());
			if( ! isMuted() ) {
				unmuteVolume();
			} else  {
				muteVolume();
			}
			scheduleHide();
		}
	}

	@Override
	public void scheduleHide() {
		if(hideTimer != null) {
			cancelHideTimer();
		}
		// The no-argument Handler binds to the calling thread's looper, so this must be called
		// from a thread that has one, normally the UI thread.
		hideTimer = new Timer(true);
		handler = new Handler();
		final Timer timer = hideTimer;
		final Handler postHandler = handler;

		hideTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				postHandler.post(new Runnable() {

					@Override
					public void run() {
						// A task from a timer that was replaced finds hideTimer changed and
						// returns, so only the latest schedule hides the view.
						if(hideTimer != timer) {
							return;
						}
						hide();
					}
				});
			}
		}, 3000L);
	}

	/**
	 * Returns early if already muted; otherwise the isMuted check after setMute(true) decides
	 * which volume path runs.
	 */
	public void mute() {
		if(isMuted()) {
			return;
		}

		cancelHideTimer();

		setMute(true);
		if( ! isMuted() ) {
			unmuteVolume();
		} else  {
			muteVolume();
		}
		scheduleHide();
	}

	protected void muteVolume() {
		muteImage.setImageResource(R.drawable.ic_volumeosd_muteon);

		volumeSeekBar.setEnabled(false);
		// The stream goes to 0 but the bar's progress is kept, so unmuteVolume can write it back.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);

		if(muteView != null) {
			muteView.setBackgroundResource(R.color.volume_osd_mute_bar_on_color);
		}
	}

	protected void unmuteVolume() {
		if(volumeSeekBar.getProgress() == 0 ) {
			muteImage.setImageResource(R.drawable.ic_volumeosd_muteon);
		} else {
			muteImage.setImageResource(R.drawable.ic_volumeosd_muteoff);
		}
		volumeSeekBar.setEnabled(true);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeSeekBar.getProgress(), 0);

		if(muteView != null) {
			muteView.setBackgroundResource(R.color.volume_osd_mute_bar_off_color);
		}
	}

	@Override
	public void show() {
		// Fades in only from a non-visible state, so repeated show calls don't restart the
		// animation.
		if(getVisibility() != VISIBLE) {
			fadeAlpha(0.0f, 1.0f, 300L);
		}
		super.show();
	}

	@Override
	public void hide() {
		// Fades out only while visible, so hiding an already hidden view starts no animation.
		if(getVisibility() == VISIBLE) {
			fadeAlpha(1.0f, 0.0f, 300L);
		}
		super.hide();
	}

	private void fadeAlpha(float fromApha, float toAlpha, long duration) {
		AlphaAnimation anim = new AlphaAnimation(fromApha, toAlpha);
		anim.setDuration(duration);
		startAnimation(anim);
	}

	public void setVerticalOffset(int tabHeight, int windowHeight) {
		applyTopMargin(tabHeight, windowHeight);
	}

	protected void applyTopMargin(int tabHeight, int windowHeight) {

		// The parent must be a FrameLayout, or this cast fails.
		FrameLayout.LayoutParams params =
				(FrameLayout.LayoutParams)getLayoutParams();
		// Example: windowHeight 1280 gives a top margin of 960.
		int topMargin = windowHeight * 3 / 4;
		params.setMargins(0, topMargin, 0, 0);
		setLayoutParams(params);
	}

	/** Hooks for subclasses that report mute changes (ATControllerView). */
	public void notifyMuted() {
	}

	public void notifyUnmuted() {
	}

	protected int getLayoutId() {
		return R.layout.view_screen_volume_at;
	}
}
