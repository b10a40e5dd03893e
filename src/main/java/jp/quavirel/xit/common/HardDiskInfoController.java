/*
 * Drives one of two hard-disk info views picked in attachView: the tablet view from the layout, or
 * a bar inflated into the activity's screen layout. Updates go to whichever reference is non-null,
 * and the latest device info decides whether the bar may appear. Before attachView both references
 * are null, so updates reach no view.
 */
package jp.quavirel.xit.common;

import android.view.View;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.wireless.app.ATScreenActivity;
import jp.quavirel.xit.wireless.app.DeviceModeConfig;
import jp.quavirel.xit.wireless.app.HardDiskInfoViewSp;
import jp.quavirel.xit.wireless.app.HardDiskInfoViewTab;

/**
 * ハードディスク情報ビューコントローラー
 */
public class HardDiskInfoController {
    private HardDiskInfoViewTab tabInfoView = null;
    private HardDiskInfoViewSp spInfoView = null;
    private boolean storageUsable = false;

    public void attachView(ATScreenActivity activity) {
        // The tablet view is used only on extra-large screens outside recording mode; every other
        // case takes the bar path.
        if (ScreenUtils.isLargeScreen(activity) && !DeviceModeConfig.isRecordingMode()) {
            tabInfoView = (HardDiskInfoViewTab) activity.findViewById(R.id.harddisk_info_view);
            tabInfoView.setClickable(true);
        } else {
            spInfoView =
                    (HardDiskInfoViewSp) activity.getLayoutInflater().inflate(R.layout.hard_disk_info_bar, null);
            activity.screenLayout.addView(spInfoView);
            spInfoView.bindButtons(activity);
            spInfoView.setClickable(true);
            spInfoView.setVisibility(View.GONE);
            // The layout's tablet view is hidden and the reference dropped, so later calls reach
            // only the bar.
            tabInfoView = (HardDiskInfoViewTab) activity.findViewById(R.id.harddisk_info_view);
            tabInfoView.setVisibility(View.GONE);
            tabInfoView = null;
        }
    }

    public void updateDeviceInfo(final DeviceInfo deviceInfo) {
        // Reset on each call, so a null info or any state other than USEABLE keeps the bar hidden
        // in setVisible; the views still receive the info, null included.
        storageUsable = false;
        if (deviceInfo != null && deviceInfo.GetStorageState() == DeviceInfo.StrageState.USEABLE) {
            storageUsable = true;
        }

        if (tabInfoView != null) {
            tabInfoView.updateStorageInfo(deviceInfo);
        }
        if (spInfoView != null) {
            spInfoView.updateStorageInfo(deviceInfo);
        }
    }

    public void updateProgress(float max) {
        if (tabInfoView != null) {
            tabInfoView.setSelectedGigabytes(max);
        }
        if (spInfoView != null) {
            spInfoView.setPendingGigabytes(max);
        }
    }

    public void setVisible(boolean visible) {
        if (tabInfoView != null) {
            if (visible) {
                tabInfoView.setVisibility(View.VISIBLE);
            } else {
                tabInfoView.setVisibility(View.GONE);
            }
        }
        if (spInfoView != null) {
            // The tablet view follows visible alone; the bar also needs usable storage from the
            // last updateDeviceInfo call.
            if (visible && storageUsable) {
                spInfoView.setVisibility(View.VISIBLE);
            } else {
                spInfoView.setVisibility(View.GONE);
            }
        }
    }
}
