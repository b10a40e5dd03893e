package jp.quavirel.xit.wireless.app;

import android.app.ActionBar;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AppLogger;
import jp.quavirel.xit.common.ChannelBroadcastListManager;
import jp.quavirel.xit.common.ChannelData;
import jp.quavirel.xit.common.ChannelSwitcher;
import jp.quavirel.xit.common.ContentPlayer;
import jp.quavirel.xit.common.HardDiskSpaceDialog;
import jp.quavirel.xit.common.ScreenActivityBase;
import jp.quavirel.xit.common.ScreenEventListener;

public class ATScreenActivity extends ScreenActivityBase implements View.OnSystemUiVisibilityChangeListener,
        PopupMenu.OnMenuItemClickListener, ScreenEventListener {

    private static final String LOG_TAG = FeatureFlags.getLogTag();

    enum AspectRatio {
        ASPECT_RATIO_16_9,
        ASPECT_RATIO_4_3
    }

    private boolean exitPending = false;
    private boolean isFullScreenMessageShown = false;
    private boolean isActive = false;

    private int selectedIndex = -1;

    DeviceInfo deviceInfo = null;
    private HardDiskSpaceDialog hardDiskSpaceDialog = new HardDiskSpaceDialog();

    private boolean hasReceivedStatus = false;

    private CountDownTimer progressTimer = null;
    private CountDownTimer dismissTimer = null;
    PhoneStateListener phoneStateListener = null;

    private int lastDateSelected = 0;

    private boolean isFirstLaunch = false;
    private ChannelSwitcher channelSwitcher = null;

    protected long lastEventTime = 0;
    protected long lastSeekTime = 0;
    protected long hideTaskDelay = -1;
    protected long lastPosition = 0;

    private boolean isBroadcastPending = false;
    private boolean isNetworkReady = false;
    long lastEventTime2 = 0;

    /**
     * Stores the headset volume whenever the observed content changes. Callbacks run on the given
     * handler.
     */
    public class ContentChangeObserver extends ContentObserver {
        public ContentChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return super.deliverSelfNotifications();
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            storeHeadsetVolume();
        }
    }

    /**
     * Prefers the normal web view over the xwalk one. Returns 0 when neither exists or before
     * layout.
     */
    private int getWebViewHeight() {
        View xwalkContentView = null, androidContentView = null, contentView = null;
        if (findViewById(R.id.xwalk_webview) != null) {
            xwalkContentView = findViewById(R.id.xwalk_webview);
        }
        if (findViewById(R.id.normal_webview) != null) {
            androidContentView = findViewById(R.id.normal_webview);
        }

        if (androidContentView != null)
            contentView = androidContentView;
        else if (xwalkContentView != null)
            contentView = xwalkContentView;

        if (contentView != null) {
            return contentView.getHeight();
        }
        return 0;
    }

    /**
     * Same lookup order as getWebViewHeight, returning the width.
     */
    private int getWebViewWidth() {
        View xwalkContentView = null, androidContentView = null, contentView = null;
        if (findViewById(R.id.xwalk_webview) != null) {
            xwalkContentView = findViewById(R.id.xwalk_webview);
        }
        if (findViewById(R.id.normal_webview) != null) {
            androidContentView = findViewById(R.id.normal_webview);
        }

        if (androidContentView != null)
            contentView = androidContentView;
        else if (xwalkContentView != null)
            contentView = xwalkContentView;

        if (contentView != null) {
            return contentView.getWidth();
        }
        return 0;
    }

    /**
     * Clamps the target so a seek never lands within 10 seconds of the current position or before
     * 0. With current 25000 ms, a target of 20000 becomes 15000; with current below 10000, every
     * target becomes 0.
     */
    protected void seekTo(long targetPosition) {
        // The playback position is taken as seconds here and scaled to milliseconds.
        long playbackPosMilliSeconds = CurrentContent.getPlaybackPosition() * 1000L;

        // Before any seek (lastSeekTime == 0) the player-reported position is used; after one, the
        // position is derived from wall-clock time.
        long currentPosition = lastSeekTime != 0 ?
                getCurrentPosition() : playbackPosMilliSeconds;

        long upperLimitPosition = currentPosition - 10000;
        if (upperLimitPosition < 0)
            upperLimitPosition = 0;
        if (targetPosition > upperLimitPosition)
            targetPosition = upperLimitPosition;
        if (targetPosition < 0)
            targetPosition = 0;

        ContentPlayer.playContent(null, 1,
                CurrentContent.getTitle(), CurrentContent.getRank(), (int) targetPosition, false);
    }

    /**
     * Derives a position in milliseconds from the seek fields. With hideTaskDelay < 0 it is the
     * time since lastSeekTime. Otherwise, with hideTaskDelay 50000, lastSeekTime 20000 and
     * lastPosition 5000 ms ago, it is 50000 - 20000 + 5000 = 35000.
     */
    private long getCurrentPosition() {
        long currentProgramPosition;
        if (hideTaskDelay < 0)
            currentProgramPosition = System.currentTimeMillis() - lastSeekTime;
        else
            currentProgramPosition = hideTaskDelay - lastSeekTime + (System.currentTimeMillis() - lastPosition);
        return currentProgramPosition;
    }

    private void startTimeoutTimer() {
        // Cancels any pending timer first, so only one 3-second timeout is ever outstanding.
        cancelTimeoutTimer();
        // Interval equals duration, so onTick does no work and onFinish fires once after 3
        // seconds.
        progressTimer = new CountDownTimer(3000, 3000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                scheduleNextProgramUpdate();
                // Cleared on finish so a later cancel does not touch a finished timer.
                progressTimer = null;
            }
        };
        progressTimer.start();
    }

    private void cancelTimeoutTimer() {
        if (progressTimer != null)
            progressTimer.cancel();
        progressTimer = null;
    }

    private void startRefreshTimer() {
        // Restarting delays the refresh by another 3 seconds rather than queuing a second one.
        cancelRefreshTimer();

        dismissTimer = new CountDownTimer(3000, 3000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                setFirstControllerMode(false);
                ReservationListManager.getInstance().reload((Context) null);
                refreshAfterUpdate(true);

                updateDeviceInfo();
                // Search results take precedence. The program list is refreshed only for
                // reservations, and only when results are not shown.
                if (programSearchResultView.getVisibility() == View.VISIBLE) {
                    isFirstLaunch = true;
                    programSearchResultView.refreshResults();
                }
                else if (programListView.getVisibility() == View.VISIBLE) {
                    programListView.updateProgramListAsync(ProgramListView.UpdateMode.OnlyReservation, false);
                }
                dismissTimer = null;
            }
        };
        dismissTimer.start();
    }

    private void cancelRefreshTimer() {
        if (dismissTimer != null)
            dismissTimer.cancel();
        dismissTimer = null;
    }

    /**
     * No-op without device info, without a program list, or while the list is hidden. The
     * disk-space dialog is updated only while it is showing.
     */
    private void updateDeviceInfo() {
        if (deviceInfo == null)
            return;

        if (programListView == null)
            return;

        if (programListView.getVisibility() == View.VISIBLE) {

            DeviceInfo deviceInfo2 = deviceInfo;

            if (hardDiskSpaceDialog.getDialog() != null && hardDiskSpaceDialog.getDialog().isShowing()) {
                hardDiskSpaceDialog.UpdateHddInfo(deviceInfo2);
            }
            channelSwitcher.updateDeviceInfo(deviceInfo2);
        }
    }

    @Override
	protected void refreshActionBarTitle() {
        // After the base refresh, the flick card view, when present, is focused on the current
        // channel.
        super.refreshActionBarTitle();

        ATChannelFlickCardView channelFlickView = (ATChannelFlickCardView) findViewById(R.id.channelflick_view);
        if (channelFlickView != null) {
            channelFlickView.focusChannel(ChannelBroadcastListManager.getInstance().getCurrentChannel());
        }

    }

	@Override
	protected void updateActionBarTitle(ChannelData currentChannel, boolean isPlaying, boolean isSearching) {
		AppLogger.logError("StationTV", "Enter updateActionBarView");
		
		// No channel text is shown while the channel insert view is visible, while not playing, or
		// before any status has been received.
		if (isChannelInsertVisible()) {
			currentChannel = null;
		}
		
		if (!isPlaying) {
			currentChannel = null;
		}
		
		if (!hasReceivedStatus) {
			currentChannel = null;
		}

		// action bar
        String broadcastTypeLabel = null;
        // Branch order matters. Alternate-source and recording modes win over any visible list or
        // search view. The search-result, search and program-list branches return early, leaving
        // channel text and connection icons untouched.
        if (screenLayout != null) {
            if (CurrentContent.isAlternateSource()) {
                getActionBar().setTitle("");
                getActionBar().setCustomView(channelActionBar);
                getActionBar().setDisplayHomeAsUpEnabled(true);

            }
            else if (ATPlaybackMode.isRecordingMode()) {
                getActionBar().setTitle("");
                getActionBar().setCustomView(channelActionBar);
                getActionBar().setDisplayHomeAsUpEnabled(true);

            }
            else if (programSearchResultView != null && programSearchResultView.getVisibility() == View.VISIBLE) {
                getActionBar().setTitle("");
                setPortraitScreen(screenLayout);
                screenLayout.findViewById(R.id.action_bar_view).setVisibility(View.GONE);
                ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.gravity = Gravity.END;
                getActionBar().setCustomView(searchResultActionBar, lp);
                getActionBar().setDisplayHomeAsUpEnabled(true);

                Spinner dateSpinner = (Spinner)searchResultActionBar.findViewById(R.id.program_search_action_bar_date_spinner);
                // The date spinner is rebuilt on every title update while search results are
                // shown.
                setupDateSpinner2(dateSpinner);

                return;
            }
            else if (programSearchView != null && programSearchView.getVisibility() == View.VISIBLE) {
                setPortraitScreen(screenLayout);
                screenLayout.findViewById(R.id.action_bar_view).setVisibility(View.GONE);
                ActionBar.LayoutParams lp = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
                lp.gravity = Gravity.END;
                getActionBar().setCustomView(programSearchActionBar, lp);
                getActionBar().setTitle(R.string.label_programsearch_title);
                getActionBar().setDisplayHomeAsUpEnabled(true);

                return;
            }
            else if (programListView != null && programListView.getVisibility() == View.VISIBLE) {
                getActionBar().setTitle("");
                setPortraitScreen(screenLayout);
                screenLayout.findViewById(R.id.action_bar_view).setVisibility(View.GONE);
                getActionBar().setCustomView(programListActionBar);
                if (FeatureFlags.getChannelIndex() != 2) {
                    getActionBar().setDisplayHomeAsUpEnabled(true);
                } else {
                    getActionBar().setDisplayHomeAsUpEnabled(false);
                }

                return;
            }
            else {
                getActionBar().setTitle("");
                getActionBar().setCustomView(channelActionBar);
                getActionBar().setDisplayHomeAsUpEnabled(false);
            }

        }
        LinearLayout actionBarRootLayout = (LinearLayout) getActionBar().getCustomView();
        TextView channelNameTextView = (TextView) actionBarRootLayout
                .findViewById(R.id.action_bar_channel_name_text);
        TextView programTitleTextView = (TextView) actionBarRootLayout
                .findViewById(R.id.action_bar_program_name_text);

        if (channelNameTextView != null) {
            broadcastTypeLabel = null;
            String channelString = "";
            if (currentChannel != null) {
                // The type label is only added when isNotMode13(). It is followed by two spaces,
                // and an unknown broadcast type gives four spaces in total.
                if (FeatureFlags.isNotMode13()) {
                    switch (currentChannel.getBroadcastType()) {
                        case 0:
                            broadcastTypeLabel = getString(R.string.label_general_broadcast_type_td);
                            break;
                        case 1:
                            broadcastTypeLabel = getString(R.string.label_general_broadcast_type_bs);
                            break;
                        case 2:
                            broadcastTypeLabel = getString(R.string.label_general_broadcast_type_cs);
                            break;
                        default:
                            broadcastTypeLabel = "  ";
                            break;
                    }
                    broadcastTypeLabel += "  ";
                }

                // A channel without a name shows nothing, even if it has a number.
                if (currentChannel.getChannelName() == null) {
                    channelString = "";
                } else if(broadcastTypeLabel != null) {
                    channelString = broadcastTypeLabel + currentChannel.getChannelNumber() + " " + currentChannel.getChannelName();
                } else {
                    channelString = currentChannel.getChannelNumber() + " " + currentChannel.getChannelName();
                }
            }

            // In recording mode the channel line stays blank and the title comes from the current
            // content's description instead.
            if (ATPlaybackMode.isRecordingMode()) {
                channelNameTextView.setText("");
            }
            else {
                channelNameTextView.setText(channelString);
            }
        }

        if (programTitleTextView != null) {
            if (ATPlaybackMode.isRecordingMode()) {
                if (!isPlaying) {
                    programTitleTextView.setText("");
                }
                else {
                    programTitleTextView.setText(CurrentContent.getDescription() == null ? "" : CurrentContent.getDescription());
                }

                refreshRecordingIcon(false);
            }
            else {
                if (currentChannel != null) {
                    AppLogger.logError("StationTV", "updateActionBarView: " + currentChannel.getUserData());
                }
                programTitleTextView.setText(currentChannel == null ? "" : currentChannel.getUserData());
                if (currentChannel == null) {
                    refreshRecordingIcon(false);
                } else {
                    refreshRecordingIcon(ScheduleManager.isRecordingState());
                }

            }
        }

        if (ATPlaybackMode.isRecordingMode()) {
            // Channel index 1 keeps the channel line's space (INVISIBLE); other indexes collapse
            // it (GONE).
            if (FeatureFlags.getChannelIndex() != 1) {
                channelNameTextView.setVisibility(View.GONE);
            } else {
                channelNameTextView.setVisibility(View.INVISIBLE);
            }
        }
        else {
            channelNameTextView.setVisibility(View.VISIBLE);
        }

        // Connection icons appear only for channel index 1. A nonzero fallback-IP state shows the
        // mobile-data icon, otherwise the Wi-Fi icon; the two are never visible together.
        if (FeatureFlags.getChannelIndex() == 1) {
            ImageView iv = null;
            iv = (ImageView) findViewById(R.id.action_bar_connect_mobiledata);
            if (iv != null)
                iv.setVisibility(DeviceConnectionManager.getInstance2().getFallbackIpUsed() == 0 ?
                        View.GONE : View.VISIBLE);

            iv = (ImageView) findViewById(R.id.action_bar_connect_wifi);
            if (iv != null)
                iv.setVisibility(DeviceConnectionManager.getInstance2().getFallbackIpUsed() == 0 ?
                        View.VISIBLE : View.GONE);
        } else {
            ImageView iv = null;
            iv = (ImageView) findViewById(R.id.action_bar_connect_mobiledata);
            if (iv != null)
                iv.setVisibility(View.GONE);

            iv = (ImageView) findViewById(R.id.action_bar_connect_wifi);
            if (iv != null)
                iv.setVisibility(View.GONE);
        }
			
		AppLogger.logError("StationTV", "Exit updateActionBarView");
	}

	@Override
	protected View createChannelActionBar() {
		View actionBarView = LayoutInflater.from(this).inflate(R.layout.view_screen_action_bar, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        actionBarView.setLayoutParams(lp);
		
		actionBarView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout actionBarRootLayout = (LinearLayout) getActionBar().getCustomView();
				if (actionBarRootLayout == null)
			        return;
		        TextView programTitleTextView = (TextView) actionBarRootLayout
		                .findViewById(R.id.action_bar_program_name_text);
		        if (programTitleTextView == null)
		        	return;
		        String programTitle = programTitleTextView.getText().toString();
		        // The detail dialog opens only when a program title is displayed. An empty title,
		        // as set when no channel or no playback, makes the tap a no-op.
		        if (programTitle != null && !programTitle.isEmpty()) {
		            showProgramDetailDialog();
		        }
			}
		});
		
		return actionBarView;
	}
	
	@Override
	protected View createProgramListActionBar() {
		View actionBarView = LayoutInflater.from(this).inflate(R.layout.view_screen_programlist_action_bar, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        actionBarView.setLayoutParams(lp);

		Spinner broadcastSpinner = (Spinner) actionBarView.findViewById(R.id.action_bar_broadcast_spinner);
		if (broadcastSpinner != null) {
			ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, org.chromium.ui.R.attr.leading, android.R.layout.simple_spinner_dropdown_item);
			broadcastSpinner.setAdapter(adapter);

            ImageView broadcastSpinnerImage = (ImageView) actionBarView.findViewById(R.id.action_bar_broadcast_spinner_image);
            if (FeatureFlags.isNotMode13()) {
                broadcastSpinner.setVisibility(View.VISIBLE);
                if (broadcastSpinnerImage != null)
                    broadcastSpinnerImage.setVisibility(View.VISIBLE);
            } else {
                broadcastSpinner.setVisibility(View.GONE);
                if (broadcastSpinnerImage != null)
                    broadcastSpinnerImage.setVisibility(View.GONE);
            }

			broadcastSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					AppLogger.logError("StationTV", "BroadcastSpinner#onItemSelected : arg2 = " + position);
					// The first selection callback after the adapter is set is not a user choice.
					// It only sets the flag, so the list is not moved on creation.
					if (!isNetworkReady) {
						AppLogger.logError("StationTV", "BroadcastSpinner#onItemSelected : ユーザー操作による変更ではない");
						isNetworkReady = true;
						return;
					}
					int channelGroupIndex = 0;
					// Positions 0..2 map to TD/BS/CS. Any other position keeps the current channel
					// group and reads group 0's channel list.
					switch (position) {
					case 0:
						channelGroupIndex = 0;
						programListView.setChannelGroup(ProgramListView.ChannelGroup.TD);
						break;
					case 1:
						channelGroupIndex = 1;
						programListView.setChannelGroup(ProgramListView.ChannelGroup.BS);
						break;
					case 2:
						channelGroupIndex = 2;
						programListView.setChannelGroup(ProgramListView.ChannelGroup.CS);
						break;
					default:
						channelGroupIndex = 0;
						break;
					}
					List<ChannelData> channelList = ChannelBroadcastListManager.getInstance().getChannelList(channelGroupIndex);
					// Jumps to the first channel only when the group has at least two channels.
					// Otherwise the whole list is reloaded.
					if (channelList != null && channelList.size() > 1) {
						programListView.moveToProgram(null, channelList.get(0).getChannelId());
					} else {
						AppLogger.logError("StationTV", "BroadcastSpinner#onItemSelected : channelList none");
						programListView.updateProgramListAsync(ProgramListView.UpdateMode.ALL, false);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}

		Spinner dateSpinner = (Spinner) actionBarView.findViewById(R.id.action_bar_date_spinner);
		if (dateSpinner != null) {
			dateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					AppLogger.logError("StationTV", "DateSpinner#onItemSelected : arg2 = " + position
							+ ", lastSelected = " + lastDateSelected);
					// The first callback, fired when the spinner first selects an item, is only
					// used to set the flag. lastDateSelected is still updated below, so later
					// offsets start from that entry.
					if (!isBroadcastPending) {
						AppLogger.logError("StationTV", "DateSpinner#onItemSelected : ユーザー操作による変更ではない");
						isBroadcastPending = true;
						AppLogger.logError("StationTV", "onItemSelected: mIsChangedByUser = " + isBroadcastPending );
					}
					else {
						// Moves by whole days relative to the previous choice, not to an absolute
						// date. Going from entry 1 to entry 3 adds 2 * 86,400,000 = 172,800,000 ms
						// to the current top time. The int difference is widened to long by
						// HOUR_IN_MILLIS, so it cannot overflow.
						long selectedTime = programListView.getTopTime() + (position - lastDateSelected) * DateUtils.HOUR_IN_MILLIS * 24;
						programListView.moveToProgram(Long.valueOf(selectedTime), null);
					}
					lastDateSelected = position;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}
		setupDateSpinner(dateSpinner);

		return actionBarView;
	}

	private void setupDateSpinner(Spinner spinner) {
		if (spinner == null) {
			return;
		}
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item);
		adapter.add(getString(R.string.label_today));
		
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		// Hours before 5:00 count as the previous day
		if (calendar.get(Calendar.HOUR_OF_DAY) < 5) {
			calendar.setTimeInMillis(System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS * 24);
		}
		// Builds eight entries: "today" at index 0, then the next seven days as "M/D (weekday)".
		// The index equals the day offset used by the date listener. Calendar.MONTH is zero-based,
		// hence the + 1.
		for (int i = 0; i < 7; i++) {
			calendar.add(Calendar.DATE, 1);
			String dateElementString = String.format("%d/%d", calendar.get(Calendar.MONTH) + 1,
					calendar.get(Calendar.DATE));
			switch (calendar.get(Calendar.DAY_OF_WEEK)) {
			case Calendar.SUNDAY:
				dateElementString += " (" + getString(R.string.label_sun) + ")";
				break;
			case Calendar.MONDAY:
				dateElementString += " (" + getString(R.string.label_mon) + ")";
				break;
			case Calendar.TUESDAY:
				dateElementString += " (" + getString(R.string.label_tue) + ")";
				break;
			case Calendar.WEDNESDAY:
				dateElementString += " (" + getString(R.string.label_wed) + ")";
				break;
			case Calendar.THURSDAY:
				dateElementString += " (" + getString(R.string.label_thu) + ")";
				break;
			case Calendar.FRIDAY:
				dateElementString += " (" + getString(R.string.label_fri) + ")";
				break;
			case Calendar.SATURDAY:
				dateElementString += " (" + getString(R.string.label_sat) + ")";
				break;
			}
			adapter.add(dateElementString);
		}
		spinner.setAdapter(adapter);
	}

	@Override
	protected View createProgramSearchActionBar() {
		View actionBarView = LayoutInflater.from(this).inflate(R.layout.view_screen_programsearch_action_bar, null);
		
		Button searchButton = (Button) actionBarView.findViewById(R.id.button_program_search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager manager = (InputMethodManager)
				getSystemService(Context.INPUT_METHOD_SERVICE);
				// Hides the soft keyboard before the search view is hidden.
				manager.hideSoftInputFromWindow(screenLayout.getWindowToken(), 0);
				
				// Search parameters are read before the search view is hidden and the result view
				// takes over.
				final int searchTarget = ATScreenActivity.this.programSearchView.getSearchTarget();
				final int searchRange = ATScreenActivity.this.programSearchView.getSearchRange();
				final String keyword = ATScreenActivity.this.programSearchView.getKeyword();
                if (keyword != null) {
                    final SharedPreferences prefs = getSharedPreferences(AppPreferences.prefsName, MODE_PRIVATE);
                    int prevHistoryCount = prefs.getInt("preference_key_keyword_history_count", 0);
                    List<String> historyList = new ArrayList<>();
                    for (int i = 0; i < prevHistoryCount; i++) {
                        String item = prefs.getString("preference_key_keyword_history" + i, null);
                        if (item != null) {
                            historyList.add(item);
                        }
                    }
                    while (historyList.remove(keyword));
                    int keywordHistoryCount = historyList.size();

                    final SharedPreferences.Editor editor = prefs.edit();
                    // The keyword goes to index 0 and older entries shift down; the count is
                    // capped at 20. History [a, b, c] searched for b becomes [b, a, c] with count
                    // 3. With 20 distinct entries and a new keyword, the oldest one is dropped.
                    int itemCount = keywordHistoryCount + 1;
                    if (itemCount > 20) {
                        itemCount = 20;
                    }
                    editor.putInt("preference_key_keyword_history_count", itemCount);
                    editor.putString("preference_key_keyword_history0", keyword);

                    for (int i = 1; i < itemCount; i++) {
                        editor.putString("preference_key_keyword_history" + i, historyList.get(i - 1));
                    }
                    // commit() writes synchronously, so reloadHistory() below reads the new list.
                    // Keys beyond the new count may remain but are never read, because reads stop
                    // at the stored count.
                    editor.commit();

                    ATScreenActivity.this.programSearchView.reloadHistory();
                    ATScreenActivity.this.programSearchResultView.clearResults();
                }

                programSearchView.setVisibility(View.INVISIBLE);

                channelSwitcher.setSearching(true);
				
	    		programSearchResultView.setVisibility(View.VISIBLE);
	    		programSearchResultView.setDeviceInfo(deviceInfo);
	    		
	    		programSearchResultView.setSearchRange(searchRange);
	    		programSearchResultView.setSearchTarget(searchTarget);
	    			    		
	    		// -1 is passed both as the target device and to searchProgram.
	    		programSearchResultView.setTargetDevice(-1);
	    		programSearchResultView.setKeyword(keyword);
	    			    		
	    		AppLogger.logError("StationTV", "createProgramSearchActionBarView: before SearchProgram");
	    		programSearchResultView.searchProgram(searchTarget, searchRange, keyword, -1);
	    		
	    		// Called after the result view becomes visible, so the title update takes the
	    		// search-result action bar branch.
	    		updateActionBarTitle(null, false, true);
			}
		});
		return actionBarView;
	}
}
