/*
 * Hosts two tabs, internal storage at index 0 and SD card at index 1, and keeps them in step with
 * a ViewPager. Selecting a tab moves the pager to the same index, and ATSplitCopyContentListView
 * moves the tab when a page is swiped. setup must run before any tab exists: it builds the specs,
 * adds them and installs the change listener. Selecting the SD tab without persisted storage
 * access opens a dialog. In that dialog the positive button launches the system document-tree
 * picker, while cancel or back returns the activity's copy list to tab 0.
 */
package jp.quavirel.xit.wireless.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Messenger;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.stationtv.util.LogHelper;

public class ATSplitCopyContentListTabHost extends TabHost {

	/**
	 * Tags indexed by tab position; createTabSpec pairs each with the label at the same index in
	 * tabLabelIds, so both arrays must keep the same order and length.
	 */
	private static final String[] TAB_TAGS = {
		"TAB_INTERNAL",
		"TAB_SD",
	};

	private static final int[] tabLabelIds = {
		R.string.label_copy_internal,
		R.string.label_copy_sd,
	};

	/**
	 * One slot per tab, filled by setupTabs; the change listener matches tab ids against these
	 * specs' tags to recover the tab index.
	 */
	private TabHost.TabSpec[] tabSpecs = { null, null };
	private Context context = null;
	private ViewPager viewPager = null;

	public ATSplitCopyContentListTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	/**
	 * super.setup finds the tab widget and content frame, and addTab only works after that, so
	 * tabs are created right after it.
	 */
	@Override
	public void setup() {
		super.setup();
		setupTabs();
		this.setOnTabChangedListener(new OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				LogHelper.logWarn("ATSplitCopyContentListTabHost", "onTabChanged: " + tabId);
				TabWidget tabWidget = (TabWidget)findViewById(android.R.id.tabs);
				if(tabWidget != null) {
					LogHelper.logWarn("ATSplitCopyContentListTabHost", "onTabChanged: tabcount = " + tabWidget.getTabCount());
					LogHelper.logWarn("ATSplitCopyContentListTabHost", "onTabChanged: top = " + tabWidget.getTop());
					LogHelper.logWarn("ATSplitCopyContentListTabHost", "onTabChanged: height = " + tabWidget.getLayoutParams().height);
					LogHelper.logWarn("ATSplitCopyContentListTabHost", "onTabChanged: left = " + tabWidget.getLeft());
					LogHelper.logWarn("ATSplitCopyContentListTabHost", "onTabChanged: width = " + tabWidget.getLayoutParams().width);
					LogHelper.logWarn("ATSplitCopyContentListTabHost", "onTabChanged: visibility = " + tabWidget.getVisibility());
					// Whatever hid the tab strip, any tab change shows it again.
					if(tabWidget.getVisibility() != View.VISIBLE) {
						tabWidget.setVisibility(View.VISIBLE);
					}
				}
				// Finds the index whose tag equals tabId and pushes it to the pager, e.g. tag
				// "TAB_SD" gives i = 1 and page 1.
				for(int i = 0; i < tabSpecs.length; i++) {
					if(tabSpecs[i] != null && tabId.equals(tabSpecs[i].getTag())) {
						styleTabTitle(i, Color.WHITE);
						// viewPager stays null until setViewPager is called, so tab changes before
						// then only restyle the titles.
						if(viewPager != null) {
							viewPager.setCurrentItem(i);
						}
						// Index 1 is the SD tab; without persisted access the permission dialog is
						// shown every time it is selected.
						if(i == 1) {
							if (!StorageAccess.hasPersistedAccess(context)) {
								showSdcardPermissionDialog(context);
							}
						}
					} else {
						styleTabTitle(i, Color.WHITE);
					}
				}
			}
		});
	}

	protected void setupTabs() {
		for (int i = 0; i < tabSpecs.length; ++i) {
			// Index 1 gets the SD list content and every other index the internal list.
			switch(i) {
			case 1:
				tabSpecs[i] = createTabSpec(i, R.id.copy_list_sd);
				break;
			default:
				tabSpecs[i] = createTabSpec(i, R.id.copy_list_internal);
				break;
			}
		}

		// Specs are added in index order so tab position i matches TAB_TAGS[i] and page i of the
		// pager.
		for (int i = 0; i < tabSpecs.length; ++i) {
			addTab(tabSpecs[i]);
		}

		styleTabTitle(0, Color.WHITE);
		styleTabTitle(1, Color.WHITE);
	}

	public void setViewPager(ViewPager viewPager) {
		this.viewPager = viewPager;
	}

	/**
	 * Tag and label come from the parallel arrays at index; contentId must name a view inside this
	 * host's tab content frame.
	 */
	private TabHost.TabSpec createTabSpec(int index, int contentId) {
		TabHost.TabSpec spec = this.newTabSpec(TAB_TAGS[index]);
		spec.setIndicator(getResources().getText(tabLabelIds[index]));
		spec.setContent(contentId);
		return spec;
	}

	protected void styleTabTitle(
			int tabIndex, int foregroundColor) {

		// tabIndex must be below the tab count, or getChildAt returns null and the lookup throws.
		TextView title = (TextView) getTabWidget().getChildAt(
				tabIndex).findViewById(android.R.id.title);

		title.setTextColor(foregroundColor);
		title.setTextSize(16.0f);
	}
	
	public void showSdcardPermissionDialog(Context context) {
		// The dialog needs an Activity's fragment manager, so with any other Context nothing is
		// shown.
		if (!(context instanceof Activity)) {
			return;
		}
		SdcardPermissionDialog dialog = new SdcardPermissionDialog();
		dialog.show(((Activity)context).getFragmentManager(), "StationTV");
	}

	/**
	 * ACTION_OPEN_DOCUMENT_TREE, used by the positive button, exists only from Lollipop on, hence
	 * the annotation.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public static final class SdcardPermissionDialog extends DialogFragment implements DialogInterface.OnClickListener,
			DialogInterface.OnKeyListener {
		@Override
		public Dialog onCreateDialog(Bundle icicle) {
			View view = LayoutInflater.from(getActivity()).inflate(R.layout.view_sdcard_permission, null);

			Dialog dialog = new AlertDialog.Builder(getActivity())
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.label_sdcard_permission)
					.setView(view)
					.setPositiveButton(R.string.label_setting_title, this)
					.setNegativeButton(R.string.label_general_cancel, this)
					.create();
			// Outside touches don't dismiss it, so the only ways out are the two buttons and back,
			// each of which either starts the picker or resets to tab 0.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnKeyListener(this);
			return dialog;
		}

		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			// Acts only on back's key-up; returning true consumes every key, so the dialog's
			// default back handling never runs.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
				dismiss();
				resetTab();
			}
			return true;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (which == DialogInterface.BUTTON_POSITIVE) {
				dismiss();
				// Playback is stopped only when DeviceModeConfig.isSupported() is true, and the
				// panel is shown, before the picker is started.
				if (DeviceModeConfig.isSupported()) {
					PlaybackController.stopPlayback((Messenger) null);
				}
				SlideStateManager.setPanelVisible(true);
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				intent.setFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
				// The picker's result is delivered to the activity's onActivityResult with request
				// code 2.
				getActivity().startActivityForResult(intent, 2);
				LogHelper.logWarn("StationTV", "SdcardPermissionDialog Intent.ACTION_OPEN_DOCUMENT_TREE");
			} else {
				dismiss();
				resetTab();
			}
		}

		/**
		 * Moves the copy list back to tab 0 through the activity; if the fragment is detached or
		 * hosted by another activity, nothing changes.
		 */
		private void resetTab() {
			Activity activity = getActivity();
			if(activity != null && activity instanceof ATScreenActivity) {
				((ATScreenActivity)activity).setCopyTab(0);
			}
		}
	}
}
