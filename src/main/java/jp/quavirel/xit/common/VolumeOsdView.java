/*
 * On-screen volume overlay for the music stream, with a seek bar that writes the stream volume and
 * a button that toggles the stream's mute. initView must run after construction and before
 * anything else, since it builds the views, gets AudioManager and registers a ringer-mode receiver
 * that unregisterReceiver later removes. Showing the overlay or releasing the bar starts a
 * 5-second hide timer, dragging pauses it and muting restarts it. When the timer fires, the
 * overlay hides in portrait or calls the ChangeScreenListener in landscape. updateVolume pulls the
 * system volume back into the bar on ringer changes and on refresh.
 */
package jp.quavirel.xit.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.Timer;
import java.util.TimerTask;

import jp.quavirel.lucastation.wireless.app.R;

public class VolumeOsdView extends FrameLayout
	implements View.OnClickListener,SeekBar.OnSeekBarChangeListener {
	private static final LinearLayout.LayoutParams FILL_PARAMS = new LinearLayout.LayoutParams(
		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

	private boolean visible = false;
	/**
	 * Mirrors the mute button state set through setMute, not the stream's own mute state.
	 */
	private boolean muted = false;
	private ChangeScreenListener changeScreenListener = null;
	/**
	 * hideTimer and handler belong to the current hide schedule; replacing hideTimer turns any
	 * earlier pending task into a no-op.
	 */
	protected Timer hideTimer = null;
	protected Handler handler = null;

	protected AudioManager audioManager = null;
	protected SeekBar volumeSeekBar = null;
	protected ImageView muteImage = null;
	protected View muteView = null;
	private Context context;

	private static final int DELAY_HIDE_VOLUMEOSD = 5000; // 操作し続けている限り消えない

	public VolumeOsdView(Context con, AttributeSet attr) {
		super(con, attr);
		context = con;
	}

	public void initView(){
		setOnClickListener(this);
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		LayoutInflater layoutInflater
		= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		LinearLayout ll = (LinearLayout) layoutInflater.inflate(R.layout.view_screen_volume, null);
		addView(ll, FILL_PARAMS);
		volumeSeekBar = (SeekBar) ll.findViewById(R.id.volumeosd_seekbar);
		// The bar's range of 0 to max is taken from the music stream's maximum once, here.
		volumeSeekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
		volumeSeekBar.setOnSeekBarChangeListener(this);

		FrameLayout mpl = (FrameLayout)ll.findViewById(R.id.volumeosd_mute_framelayout);
		if(mpl != null)
			mpl.setOnClickListener(this);
		muteImage = (ImageView) ll.findViewById(R.id.volumeosd_mute_image);
		if(muteView == null)
			muteView = ll.findViewById(R.id.volumeosd_mute_view);

		// The overlay starts invisible with no pending timer until show is called.
		hide();
		registerReceiver();
	}

	protected BroadcastReceiver ringerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION))
				updateVolume();
		}
	};
	public void registerReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
		context.registerReceiver(ringerReceiver, filter);
	}
	public void unregisterReceiver(){
		context.unregisterReceiver(ringerReceiver);
	}
	public void refresh(){
		updateVolume();
	}
	/**
	 * setProgress here fires onProgressChanged with fromUser false, which is why that method
	 * ignores a zero while the ringer mode is not normal.
	 */
	protected void updateVolume(){
		final int mVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		final int mRingerMode = audioManager.getRingerMode();
		AppLogger.logError("StationTV", ">> current volume : " + mVolume + ", RingerMode " + mRingerMode );

		// マナーモードの状態から切り替わった場合
		if ( (mRingerMode != AudioManager.RINGER_MODE_NORMAL) && (mVolume == 0)){
			// Example: switching to vibrate with the volume at 0 shows the mute icon and sets the
			// bar to 0 without changing the mute flag.
			muteImage.setImageResource(R.drawable.ic_volumeosd_muteon);
			volumeSeekBar.setProgress(mVolume);
			return;
		}
		// When the volume comes back above 0 while muted, the flag and the button look are reset
		// so the bar tracks the volume again; while still muted, the bar is left as it is.
		if (isMuted() && (mVolume > 0)) {
			// ミュートされている状況を解除する
			setMute(false);

			if(muteImage != null){
				if(volumeSeekBar.getProgress() == 0)
					muteImage.setImageResource(R.drawable.ic_volumeosd_muteon);
				else
					muteImage.setImageResource(R.drawable.ic_volumeosd_muteoff);
			}
			volumeSeekBar.setEnabled(true);
			if(muteView != null)
				muteView.setBackgroundResource(R.color.volume_osd_mute_bar_off_color);
		}
		if (!isMuted()) {
			volumeSeekBar.setProgress(mVolume);
		}
	}
	public void show(){
		setVisibility(VISIBLE);
		visible = true;
		scheduleHide();
	}
	public void cancelHideTimer(){
		if(hideTimer != null){
			hideTimer.cancel();
			hideTimer = null;
			handler = null;
		}
	}
	/**
	 * Each call creates a new daemon Timer and a Handler on the calling thread. The timer thread
	 * only posts, so the hide itself runs on that thread. The identity check drops a task whose
	 * timer was cancelled or replaced after it fired.
	 */
	public void scheduleHide(){
		if(hideTimer != null){
			cancelHideTimer();
		}
		final Timer timer = new Timer(true);
		final Handler h = new Handler();
		hideTimer = timer;
		handler = h;
		TimerTask tt = new TimerTask() {
			public void run() {
				h.post(new Runnable() {
					public void run() {
						if(hideTimer != timer)
							return;
						// In landscape the overlay stays up and the listener, which must be set by
						// then, receives mode 1.
						if(!ScreenUtils.isLandscape(context))
							hide();
						else
							changeScreenListener.onChangeScreen(1);
					}
				});
			}
		};
		hideTimer.schedule(tt,DELAY_HIDE_VOLUMEOSD);
	}
	public void hide(){
		// INVISIBLE keeps the overlay's layout space.
		setVisibility(INVISIBLE);
		visible = false;
		cancelHideTimer();
	}

	public void onVolumeChanged() {
	}

	@Override
	public void onClick(View v) {
		// Only the mute frame reacts; clicks on the overlay itself fall through the switch.
		switch(v.getId()){
		case R.id.volumeosd_mute_framelayout: // ミュートボタンを押した時
			cancelHideTimer();
			// The flag flips first, so the branches below read the new state: unmuting re-enables
			// the bar and unmutes the stream, while muting disables the bar and mutes it.
			setMute(!isMuted());
			if (!isMuted()) {
				// ミュートしていなかった場合
				muteImage.setImageResource(R.drawable.ic_volumeosd_muteoff);
				volumeSeekBar.setEnabled(true);
				audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);

				if(muteView != null)
					muteView.setBackgroundResource(R.color.volume_osd_mute_bar_off_color);
			} else {
				// ミュートしていた場合
				muteImage.setImageResource(R.drawable.ic_volumeosd_muteon);
				volumeSeekBar.setEnabled(false);
				audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);

				if(muteView != null)
					muteView.setBackgroundResource(R.color.volume_osd_mute_bar_on_color);
			}
			scheduleHide();
			break;
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// 0 の場合はミュートボタンに表示を切り替える
		if(volumeSeekBar.getProgress() == 0){
			muteImage.setImageResource(R.drawable.ic_volumeosd_muteon);
		}else{
			muteImage.setImageResource(R.drawable.ic_volumeosd_muteoff);
		}
		// While the ringer mode is not normal, a programmatic zero, like the one updateVolume
		// sends, is not written to the stream.
		final int mRingerMode = audioManager.getRingerMode();
		AppLogger.logError("StationTV", "RingerMode " + mRingerMode + ", progress " + progress);
		if ( (mRingerMode != AudioManager.RINGER_MODE_NORMAL) && (progress == 0) && (fromUser == false)) {
			// マナーモードでユーザー操作以外の音量制御を無視する
			return;
		}
		// Writes the volume silently first. If the stream then reports a different value, the hook
		// runs and the write is repeated with the system volume UI shown. Only a user change that
		// took effect restarts the hide timer.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
		if(progress != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)){
			onVolumeChanged();
			audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, AudioManager.FLAG_SHOW_UI);
		} else if (fromUser)scheduleHide();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// Dragging keeps the overlay up until onStopTrackingTouch restarts the countdown.
		cancelHideTimer();
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		scheduleHide();
	}

	public void setChangeScreenListener(ChangeScreenListener csl){
		changeScreenListener = csl;
	}
	protected void setMute(boolean mute){
		muted = mute;
	}
	public boolean isMuted(){
		return muted;
	}
}
