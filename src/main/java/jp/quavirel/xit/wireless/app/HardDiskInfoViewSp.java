/*
 * Shows the free-capacity text in a RelativeLayout header and hosts its menu and program-search
 * buttons. bindButtons must run once the child views exist, because it looks them up with
 * findViewById. updateStorageInfo turns DeviceInfo storage figures into units based on the assumed
 * bitrate and subtracts the remaining scheduled time. setPendingGigabytes adds a pending amount to
 * deduct. Both methods call invalidate, and onDraw writes the resulting free value into the three
 * text views.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.math.BigDecimal;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AppLogger;

public class HardDiskInfoViewSp extends RelativeLayout {
	protected float totalGigabytes = 0.0f;
	protected float freeGigabytes = 0.0f;
	protected float usedGigabytes = 0.0f;
	protected float remainingHours = 0.0f;
	protected float pendingGigabytes = 0.0f;
	protected boolean storageUsable = false;
	private Context context;

	private Button menuButton;
	private Button searchButton;

	public HardDiskInfoViewSp(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void bindButtons(final ATScreenActivity activity) {
		/*
		 ボタンの設定
		 */
		menuButton = (Button) findViewById(R.id.button_menu);
		// The popup is anchored to the menu button and built once per bindButtons call; each tap
		// shows the same instance.
		final PopupMenu popupMenu = new PopupMenu(context, menuButton);
		menuButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogger.logError("StationTV", "メニューボタン");
				popupMenu.show();
			}

		});

		// The view's own context is cast to ATScreenActivity, so it must be created inside that
		// activity. Popup items go to its onOptionsItemSelected, which means the popup and the
		// options menu share one handler.
		final ATScreenActivity screenActivity = (ATScreenActivity) context;
		popupMenu.inflate(R.menu.menu_screen_at);
		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return screenActivity.onOptionsItemSelected(item);
			}

		});

		searchButton = (Button) findViewById(R.id.button_search_program);
		searchButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AppLogger.logError("StationTV", "番組検索ボタン");

				// Nothing happens until the activity has a programSearchView; once it is shown,
				// both header buttons are hidden.
				if (null != activity.programSearchView) {
					activity.programSearchView.setVisibility(View.VISIBLE);
					searchButton.setVisibility(View.INVISIBLE);
					menuButton.setVisibility(View.INVISIBLE);
					activity.updateActionBarTitle(null, false, true);
				}
			}
		});
		// Both buttons start hidden; the screen shows them with the program guide.
		searchButton.setVisibility(View.INVISIBLE);
		menuButton.setVisibility(View.INVISIBLE);
	}

	public void updateStorageInfo(DeviceInfo info) {
		// Storage counts as usable only for non-null info in the USEABLE state; otherwise the
		// whole view is set to GONE.
		if (info != null && info.GetStorageState() == DeviceInfo.StrageState.USEABLE) {
			storageUsable = true;
		} else {
			storageUsable = false;
		}

		if (storageUsable) {
			setVisibility(View.VISIBLE);

			double totalBits = info.GetStorageTotalByte();
			double bitRate = DeviceModeConfig.getStreamBitRate(info.GetStorageAssumedBitrate());
			// The stored total is divided by bitRate·1024³ and rounded half-up to one decimal. For
			// example, a total of 16·1024³ at a bitRate of 2 gives 8.0.
			totalGigabytes = new BigDecimal((totalBits / (bitRate * 1024 * 1024 * 1024)))
					.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
			long usedBytes = info.GetStorageUsedByte();
			usedGigabytes = ContentRepository.bytesToUnit(context, usedBytes, info.GetStorageAssumedBitrate());
			freeGigabytes = totalGigabytes - usedGigabytes;

			// The schedule total is divided by 3600, so 5400 becomes 1.5 after rounding.
			double error = ScheduleManager.getTotalRemaining(context) / 3600.0;
			remainingHours = new BigDecimal(error).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

			// The remaining time is capped at the free amount, so free minus remaining never goes
			// below zero.
			if (remainingHours > freeGigabytes)
				remainingHours = freeGigabytes;

			invalidate();
		} else {
			setVisibility(View.GONE);
		}
	}

	/**
	 * Records the size to deduct from the shown free value. The remaining time is refetched first,
	 * and the size is capped at free minus remaining, floored at 0. For example, with free 10,
	 * remaining 3 and size 9, the stored value is 7. A size already below the cap, including a
	 * negative one, is kept as given.
	 */
	public void setPendingGigabytes(float size) {
		pendingGigabytes = size;

		double error = ScheduleManager.getTotalRemaining(context) / 3600.0;
		remainingHours = new BigDecimal(error).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

		if (pendingGigabytes > freeGigabytes - remainingHours)
			pendingGigabytes = Math.max(0.0f, freeGigabytes - remainingHours);

		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		TextView hd1 = (TextView) findViewById(R.id.text_view_hard_disk1);
		if (null != hd1) {
			hd1.setText(context.getString(R.string.hdd_info_view_free1));
		}
		TextView hd2 = (TextView) findViewById(R.id.text_view_hard_disk2);
		if (null != hd2) {
			// The free figure turns highlight blue whenever a pending amount is non-zero.
			if (pendingGigabytes != 0.0f) {
				hd2.setTextColor(context.getResources().getColor(R.color.highlightblue));
			} else {
				hd2.setTextColor(Color.WHITE);
			}

			// For example, free 10, remaining 3 and pending 7 give 0; any negative result is shown
			// as 0.
			float freeGigabytesVal = freeGigabytes - remainingHours - pendingGigabytes;
			if (freeGigabytesVal < 0.0f)
				freeGigabytesVal = 0.0f;
			hd2.setText(String.format(context.getString(R.string.hdd_info_view_free2), freeGigabytesVal));
		}

		TextView hd3 = (TextView) findViewById(R.id.text_view_hard_disk3);
		if (null != hd3) {
			hd3.setText(context.getString(R.string.hdd_info_view_free3));
		}
	}
}
