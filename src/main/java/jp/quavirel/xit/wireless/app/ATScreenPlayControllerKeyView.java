/*
 * Drives the on-screen playback and recording controls over the video view: onMeasured finds a
 * controller panel and a seek bar in the base view and sets them up for the layout chosen by
 * viewMode, 0 for recording and 1 for playback. The button and seek bar listeners it installs send
 * TunerCommands and then call refreshViews. Skip and seek actions set a PlaybackMode number first
 * and then ask for playback of CurrentContent at a millisecond position, so refreshViews reads the
 * new mode. playPosition caches the last skip target. The static creationTime is shared by all
 * instances: it widens the end margin from 3 to 10 seconds and lets updateSeekBarProgress stretch
 * the bar's maximum as time passes.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import jp.co.quavirel.AirTunerService.Message.ProgramInfo;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.ChannelBroadcastListManager;
import jp.quavirel.xit.common.ChannelData;
import jp.quavirel.xit.common.ScreenControllerSeekBarView;
import jp.quavirel.xit.common.ScreenUtils;
import jp.quavirel.xit.common.TunerCommands;

public class ATScreenPlayControllerKeyView extends ATScreenFlickCardControllerView {

	private ATControllerView controllerView = null;
	public ScreenControllerSeekBarView seekBar = null;

	private int viewMode = 0;

	private CountDownTimer timer2 = null;

	/**
	 * -1 means no cached position, so the next skip reads the seek bar instead; resetSeekPosition
	 * puts it back to -1.
	 */
	private long playPosition = -1; // msec

	// False while the user drags the seek bar
	private boolean progressUpdatable = true;

	/**
	 * Static, so a value set through any instance affects every instance; nonzero selects the 10
	 * second end margin and the growing seek bar maximum.
	 */
	private static long creationTime = 0;

	public ATScreenPlayControllerKeyView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Skips back 10 seconds.
	 */
	public void scrollUp() {
		// Only the first skip after a reset reads the seek bar; later skips build on the cached
		// value.
		if (playPosition < 0) {
			playPosition = seekBar.getSeekBarProgress();
		}
		// Already at the start, so nothing is rewound and no mode change or playback command is
		// sent.
		if (playPosition <= 0) {
			return;
		}
		// Example: 25000 becomes 15000, while 4000 becomes -6000 and the next check clamps it to
		// 0.
		playPosition -= 10 * 1000;
		if (playPosition < 0) {
			playPosition = 0;
		}

		// The mode is set before playContent and refreshViews so the button states are redrawn
		// from it.
		PlaybackMode.setMode(61);

		String path = CurrentContent.getTitle();
		int rank = CurrentContent.getRank();
		// With no current title no command is sent, but the mode and the cached position have
		// already changed.
		if (path != null) {
			TunerCommands.playContent(null, 1, path, rank, (int) playPosition, false);
		}
		refreshViews();
	}

	/**
	 * Skips forward 15 seconds, stopping short of the end.
	 */
	public void scrollDown() {
		if (playPosition < 0) {
			playPosition = seekBar.getSeekBarProgress();
		}
		// Skips stop this many milliseconds before the bar's maximum, the same limit
		// onProgressChanged applies to drags.
		long endMargin = 3 * 1000;
		if (creationTime != 0) {
			endMargin = 10 * 1000;
		}
		long endPosition = seekBar.getSeekBarMax() - endMargin;
		if (endPosition < 0) {
			endPosition = 0;
		}
		// Example with creationTime 0 and a maximum of 60000: endPosition is 57000, so 50000 moves
		// to 65000 and is clamped to 57000, and a further skip returns here.
		if (playPosition >= endPosition) {
			return;
		}
		playPosition += 15 * 1000;
		if (playPosition > endPosition) {
			playPosition = endPosition;
		}

		PlaybackMode.setMode(60);

		String path = CurrentContent.getTitle();
		int rank = CurrentContent.getRank();
		if (path != null) {
			TunerCommands.playContent(null, 1, path, rank, (int) playPosition, false);
		}
		refreshViews();
	}

	/**
	 * Acts as the play toggle that playToggleListener calls: mode 50 leads to pausePlayback and
	 * any other mode to resumePlayback.
	 */
	public void resetAutoHide() {
		if (PlaybackMode.isMode50()) {
			pausePlayback();
		} else {
			resumePlayback();
		}
	}

	/**
	 * Restarts the current content from position 0 through seekToStart; playFromTopListener calls
	 * it.
	 */
	public void cancelTimer() {
		seekToStart();
	}

	/**
	 * Only a change of mode does anything; the layout is rebuilt by calling onMeasured with zero
	 * sizes, which the layout steps do not use.
	 */
	public void showCard(int mode) {
		if (viewMode != mode) {
			viewMode = mode;
			try {
				if (controllerView != null) {
					controllerView.refreshLayout();
				}
			} catch (Exception e) {
			}
			onMeasured(0, 0);
		}
	}

	@Override
	public void onMeasured(int width, int height) {
		// The controller panel is looked up once and kept; if the view is missing or of another
		// type it stays null and the null-checked controllerView steps are skipped.
		if (controllerView == null) {
			View itemView = this.getBaseView().findViewById(R.id.screen_volume_controller);
			if (itemView != null && itemView instanceof ATControllerView) {
				controllerView = (ATControllerView) itemView;
			}
		}
		// viewMode values other than 0 and 1 leave the layout untouched.
		switch (viewMode) {
		case 0:
			setupRecordMode(width, height);
			break;
		case 1:
			setupPlayMode(width, height);
			break;
		}
	}

	@Override
	public void onOffsetChanged(int width, int height) {
		switch (viewMode) {
		case 0:
			refreshRecordLayout(width, height);
			break;
		case 1:
			refreshPlayLayout(width, height);
			break;
		}
	}

	private void setupPlayMode(int width, int height) {
		// The periodic time display update used by the record layout is stopped in the play
		// layout.
		cancelTimer2();

		hideSeekBarForPlay();

		// enabled2 is inherited; the play layout sets it false and the record layout sets it true.
		enabled2 = false;

		if (controllerView != null) {
			controllerView.setLayoutMode(1);

			controllerView.setOnPlayClickListener(playToggleListener);
			controllerView.setOnSkipForwardClickListener(skipForwardListener);
			controllerView.setOnSkipBackClickListener(skipBackListener);
			controllerView.setOnPlayFromTopClickListener(playFromTopListener);
			// Muting schedules the hide timer and unmuting cancels it; the record layout installs
			// the same pair.
			controllerView.setOnVolumeChanged(new ATControllerView.VolumeChangeListener() {
				@Override
				public void onMuted() {
					scheduleHideTimer();
				}

				@Override
				public void onUnmuted() {
					cancelHideTimer();
				}
			});
		}

		// The seek bar is looked up again on every setup, and mode 1 configures it for playback.
		seekBar = (ScreenControllerSeekBarView) getBaseView().findViewById(R.id.screen_controll_seekbar);
		if (seekBar != null) {
			seekBar.setupSeekBar(this, 1);
			seekBar.setPlaySeekBarChnageListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					updateRealTime(progress);

					// Keep the user from seeking too close to the end
					if (fromUser) {
						// The outer field is reached through ATScreenPlayControllerKeyView.this
						// because the parameter named seekBar shadows it.
						long timeRemained = ATScreenPlayControllerKeyView.this.seekBar.getTimeBeforeEnd(progress);
						long timeThreshold = 3000; // ms
						if (ATScreenPlayControllerKeyView.creationTime != 0) {
							timeThreshold = 10000;
						}
						// Example with creationTime 0: a drag that leaves 2000 ms is pulled back
						// to the position 3000 ms before the end; with creationTime set the limit
						// is 10000 ms.
						if (timeRemained < timeThreshold) {
							long delta = ATScreenPlayControllerKeyView.this.seekBar
									.getSecondsBeforeEnd(timeThreshold);
							seekBar.setProgress((int) delta);
						}
						scheduleHideTimer();
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					// While this is false, updateSeekBarProgress stops moving the bar so that
					// periodic updates don't fight the drag.
					progressUpdatable = false;
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// The drop point is sent as progress times 1000, matching the millisecond
					// positions that scrollUp and scrollDown send.
					progressUpdatable = true;
					int progress = seekBar.getProgress();

					PlaybackMode.setMode(66);

					String path = CurrentContent.getTitle();
					int rank = CurrentContent.getRank();
					if (path != null) {
						TunerCommands.playContent(null, 1, path, rank, progress * 1000, false);
					}
					scheduleHideTimer();
					refreshViews();
				}
			});
		}

		onOffsetChanged(width, height);
	}

	private void hideSeekBarForPlay() {
		setSeekBarVisible(false);
	}

	private void hideSeekBarForRecord() {
		setSeekBarVisible(false);
	}

	private void setupRecordMode(int width, int height) {
		hideSeekBarForRecord();

		enabled2 = true;

		if (controllerView != null) {
			controllerView.setLayoutMode(0);
			// When DeviceModeConfig.isMode6To12() is true the record button is hidden, though its
			// listener is still installed.
			if (DeviceModeConfig.isMode6To12()) {
				controllerView.hideRecordButton();
			}
			controllerView.setOnRecordClickListener(recordListener);
			controllerView.setOnVolumeChanged(new ATControllerView.VolumeChangeListener() {
				@Override
				public void onMuted() {
					scheduleHideTimer();
				}

				@Override
				public void onUnmuted() {
					cancelHideTimer();
				}
			});
		}

		seekBar = (ScreenControllerSeekBarView) getBaseView().findViewById(R.id.screen_controll_seekbar);
		if (seekBar != null) {
			seekBar.setupSeekBar(this, 0);
		}

		onOffsetChanged(width, height);

		// Refreshes the time display every 5 seconds while viewMode is 0.
		startUpdateTimer(5 * 1000);
		startTimer();
	}

	@Override
	public void finalize() {
		if (controllerView != null) {
			controllerView.release();
		}
	}

	private View.OnClickListener recordListener = null;

	public void setOnRecordClickListener(View.OnClickListener listener) {
		recordListener = listener;
		if (controllerView != null) {
			controllerView.setOnRecordClickListener(recordListener);
		}
	}

	/**
	 * Uses controllerView and seekBar without null checks, so both must have been found first.
	 * Outside the same-channel recording case it resets the record start to 0 and shows the
	 * current wall-clock time.
	 */
	public void startTimer() {
		controllerView.updateRecordState();

		// Same-channel means a recording is in progress and the current channel id equals
		// ScheduleManager.getActiveLabel(); a missing channel or label makes it false. updateClock
		// and updateTimeDisplay repeat this test.
		boolean isSameActiveChannel = false;
		if (ScheduleManager.isRecordingState()) {
			String reservedChannelId = null;
			String currentChannelId = null;
			reservedChannelId = ScheduleManager.getActiveLabel();
			ChannelData currentCh = ChannelBroadcastListManager.getInstance().getCurrentChannel();
			if (currentCh != null) {
				currentChannelId = currentCh.getChannelId();
			}
			if (currentChannelId != null) {
				if (reservedChannelId != null) {
					if (currentChannelId.compareTo(reservedChannelId) == 0) {
						isSameActiveChannel = true;
					}
				}
			}
		}

		if (viewMode == 0) {
			if (!isSameActiveChannel) {
				seekBar.setStartRecordDateTime(0);
				seekBar.setCurrentDateTime(System.currentTimeMillis());
			}
		}
	}

	/**
	 * Only the same-channel recording case takes the supplied time; in the other case
	 * updateTimeDisplay sets the clock to wall-clock time.
	 */
	public void updateClock(long time) {
		boolean isSameActiveChannel = false;
		if (ScheduleManager.isRecordingState()) {
			String reservedChannelId = null;
			String currentChannelId = null;
			reservedChannelId = ScheduleManager.getActiveLabel();
			ChannelData currentCh = ChannelBroadcastListManager.getInstance().getCurrentChannel();
			if (currentCh != null) {
				currentChannelId = currentCh.getChannelId();
			}
			if (currentChannelId != null) {
				if (reservedChannelId != null) {
					if (currentChannelId.compareTo(reservedChannelId) == 0) {
						isSameActiveChannel = true;
					}
				}
			}
		}

		if (viewMode == 0) {
			if (isSameActiveChannel) {
				seekBar.setCurrentDateTime(time);
			}
		}
	}

	public void refreshController() {
		controllerView.updateRecordState();
	}

	private void refreshRecordLayout(int width, int height) {
		updateSeekBarLayout();
	}

	private void refreshPlayLayout(int width, int height) {
		updateSeekBarLayout();
	}

	protected void updateSeekBarLayout() {
		if (seekBar == null)
			return;
		ImageView bgView = (ImageView) seekBar.findViewById(R.id.seekbar_background);
		// Both orientations use the default thumbnail size as the bar height; in landscape the
		// bar's top sits at the screen height minus that height plus 1.
		if (ScreenUtils.isLandscape(context)) {
			int seekbarHeight = ScreenUtils.getDefaultThumbnailSize(context);
			// Place the seek bar at the bottom of the screen
			seekBar.setY(ScreenUtils.getScreenHeight(context) - seekbarHeight + 1);
			seekBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, seekbarHeight));
			bgView.setImageResource(R.drawable.bg_seekbar_landscape);

		} else {
			// Place the seek bar right below the content
			seekBar.setY(ScreenUtils.getContentHeight(context));

			int seekbarHeight = ScreenUtils.getDefaultThumbnailSize(context);
			seekBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, seekbarHeight));
			bgView.setImageResource(R.drawable.bg_subtitle_pl);
		}
	}

	@Override
	public void hideKeyView() {
		super.hideKeyView();
		setControllerVisible(false);
		setSeekBarVisible(false);
	}

	@Override
	public void showKeyView() {
		super.showKeyView();
		setControllerVisible(true);
		setSeekBarVisible(true);
	}

	protected void setSeekBarVisible(boolean visible) {
		// In portrait the split bar is updated before the null check, so it changes even when no
		// seek bar has been found.
		if (splitBar != null && !ScreenUtils.isLandscape(context)) {
			if (visible) {
				((ATSplitBar) splitBar).onPanelHidden();
			} else {
				((ATSplitBar) splitBar).setNormalWindow(true);
			}
		}

		if (seekBar == null)
			return;

		if (visible) {
			seekBar.show();
		} else {
			seekBar.hide();
		}
	}

	public void updateSeekBarProgress(long position) {
		if (seekBar == null)
			return;

		// With creationTime set, the maximum is recomputed on each update, so the bar grows as
		// getCreationTimeDuration grows.
		if (creationTime != 0) {
			seekBar.setSeekBarMax(getCreationTimeDuration());
		}

		// Mode 54 pins the bar to its end; otherwise the position is applied only when no drag is
		// in progress.
		if (PlaybackMode.getMode() == 54) {
			seekBar.resetProgressToEnd();
		} else if (progressUpdatable) {
			seekBar.setSeekBarProgress(position);
		}
	}

	long baseTime = -1; // milliseconds
	long baseClockTime = 0;

	/**
	 * Stores the reported time together with the wall clock at that moment, so
	 * getCreationTimeDuration can add the time elapsed since.
	 */
	public void setBaseTime(long time) {
		baseTime = time;
		baseClockTime = System.currentTimeMillis();
	}

	private long getCreationTimeDuration() {
		// Example: creationTime 1000 and baseTime 5000 set 2000 ms ago give 5000 - 1000 + 2000 =
		// 6000; without a base time it is the wall clock minus creationTime.
		if (baseTime < 0) {
			return System.currentTimeMillis() - creationTime;
		}

		return baseTime - creationTime + (System.currentTimeMillis() - baseClockTime);
	}

	private void updateRealTime(long progress) {
		seekBar.setRealTime(progress);
	}

	public void setSeekBarState(long progress, long max) {
		if (seekBar == null)
			return;

		seekBar.setSeekBarMax(max);
		seekBar.setSeekBarProgress(progress);
	}

	public void seekToStart() {
		// As in the skip methods, the mode is set first and the command is skipped when there is
		// no current title.
		PlaybackMode.setMode(67);

		String path = CurrentContent.getTitle();
		int rank = CurrentContent.getRank();
		if (path != null) {
			TunerCommands.playContent(null, 1, path, rank, 0, false);
		}
		refreshViews();
	}

	public void resumePlayback() {
		PlaybackMode.setMode(50);
		TunerCommands.rewindContent(null);
		refreshViews();
	}

	public void pausePlayback() {
		PlaybackMode.setMode(51);
		TunerCommands.skipContent(null);
		refreshViews();
	}

	/**
	 * Clears the cached skip target so the next scrollUp or scrollDown reads the seek bar again.
	 */
	public void resetSeekPosition() {
		PlaybackMode.setMode(50);
		playPosition = -1;
		refreshViews();
	}

	/**
	 * Uses controllerView and seekBar without null checks, so it must follow a setup that found
	 * both. The seek bar is enabled only while PlaybackMode.isPlaybackMode() is true.
	 */
	public void refreshViews() {
		controllerView.updateButtonStates(PlaybackMode.getMode());
		seekBar.updatePlayIcon();

		seekBar.setSeekBarEnabled(PlaybackMode.isPlaybackMode());

		controllerView.updateSkipForwardState();
		controllerView.updateSkipBackState();
		controllerView.updatePlayFromTopState();
	}

	public void updateProgramTimes(ProgramInfo programInfo) {
		if (viewMode == 0) {
			int start = 0;
			int end = 0;
			if (programInfo != null) {
				start = programInfo.GetScheduledStartTime(); // seconds
				end = programInfo.GetScheduledEndTime();
			}
			if (seekBar != null) {
				// Times arrive in seconds; multiplying by 1000L makes the product a long, so large
				// second counts don't overflow int. A null programInfo gives the range 0 to 0.
				seekBar.setTimeRange(start * 1000L, end * 1000L);
				updateTimeDisplay();
			}
		}
	}

	public void startUpdateTimer(long interval) {
		// The timer is created once; later calls restart it with the first interval and ignore the
		// new one.
		if (timer2 == null) {
			timer2 = new CountDownTimer(interval, interval) {
				@Override
				public void onTick(long millisUntilFinished) {
				}

				@Override
				public void onFinish() {
					if (viewMode == 0) {
						updateTimeDisplay();
					}
					// Restarting in onFinish turns the one-shot countdown into a tick that repeats
					// every interval.
					timer2.start();
				}
			};
		}
		timer2.start();
	}

	/**
	 * Cancelling keeps the timer object, so startUpdateTimer can start it again.
	 */
	public void cancelTimer2() {
		if (timer2 != null) {
			timer2.cancel();
		}
	}

	private void updateTimeDisplay() {
		if (seekBar == null)
			return;

		boolean isSameActiveChannel = false;
		if (ScheduleManager.isRecordingState()) {

			String reservedChannelId = null;
			String currentChannelId = null;
			reservedChannelId = ScheduleManager.getActiveLabel();
			ChannelData currentCh = ChannelBroadcastListManager.getInstance().getCurrentChannel();
			if (currentCh != null) {
				currentChannelId = currentCh.getChannelId();
			}
			if (currentChannelId != null) {
				if (reservedChannelId != null) {
					if (currentChannelId.compareTo(reservedChannelId) == 0) {
						isSameActiveChannel = true;
					}
				}
			}
		}

		// In the same-channel recording case the record start moves to now unless progress is 0;
		// otherwise the current time moves to now.
		if (viewMode == 0) {
			if (isSameActiveChannel) {
				if (seekBar.getSeekBarProgress() != 0) {
					seekBar.setStartRecordDateTime(System.currentTimeMillis());
				}
			} else {
				seekBar.setCurrentDateTime(System.currentTimeMillis());
			}
		}
	}

	/**
	 * Throws a NullPointerException if no seek bar has been found.
	 */
	public long getSeekBarProgress() {
		return seekBar.getSeekBarProgress();
	}

	// Button Listener
	private View.OnClickListener skipBackListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			scrollUp();
			scheduleHideTimer();
		}
	};

	private View.OnClickListener skipForwardListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			scrollDown();
			scheduleHideTimer();
		}
	};

	private View.OnClickListener playToggleListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			resetAutoHide();
			scheduleHideTimer();
		}
	};

	private View.OnClickListener playFromTopListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			cancelTimer();
			scheduleHideTimer();
		}
	};

	/**
	 * Before showing, the panel is given the current content size and laid out again.
	 */
	private void setControllerVisible(boolean visible) {
		if (controllerView == null) {
			return;
		}
		if (visible) {
			controllerView.setScreenSize(ScreenUtils.getContentWidth(context),
					ScreenUtils.getContentHeight(context));
			controllerView.refreshLayout();
			controllerView.show();
		} else {
			controllerView.hide();
		}
	}

	/**
	 * Writes the static field, so the new value applies to every instance.
	 */
	public void setCreationTime(long time) {
		creationTime = time;
	}

	public long getCreationTime() {
		return creationTime;
	}
}
