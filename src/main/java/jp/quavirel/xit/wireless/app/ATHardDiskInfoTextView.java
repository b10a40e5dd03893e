/*
 * Shows the remaining recordable time of the connected device's storage as text, and hides its
 * parent view when storage is unavailable. updateDeviceInfo() converts byte counts into hours,
 * while setDeleteHours() and setReservationHours() adjust the figure; each of them calls
 * refreshText(), which formats getFreeHours() and toggles the parent's visibility.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.math.BigDecimal;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.quavirel.lucastation.wireless.app.R;

/**
 * ハードディスク残量を表示するテキストビュー。
 *
 */
public class ATHardDiskInfoTextView extends TextView {
    protected Context context;

    /** 全容量時間 */
    protected float totalHours = 0.0f;

    /**
     * 削除と予約を加味しない録画可能時間(全容量から録画時間を除いた時間)
     */
    protected float freeBaseHours = 0.0f;

    /** 削除を予想した時間 */
    private float deleteHours = 0.0f;

    /** 予約の時間 */
    private float reservationHours = 0.0f;

    /** ストレージが使用可能か */
    private boolean storageUsable = false;

    /**
     * When false, refreshText() no longer makes the parent visible, though it still hides it when
     * storage is unusable; changing it does not refresh by itself.
     */
    private boolean connectedVisible = true;

    /**
     * コンストラクタ
     *
     * @param context  コンテキスト
     * @param attrs 属性
     */
    public ATHardDiskInfoTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    /**
     * デバイス情報を更新する。
     *
     * @param deviceInfo デバイス情報
     */
    public void updateDeviceInfo(DeviceInfo deviceInfo) {
        // A null device info, or any storage state other than USEABLE, sets storageUsable to false
        // and zeroes both totals.
        this.storageUsable = deviceInfo != null
                && deviceInfo.GetStorageState() == DeviceInfo.StrageState.USEABLE;
        if (this.storageUsable) {
            double total = deviceInfo.GetStorageTotalByte();
            // Total bytes are divided by getStreamBitRate(...) times 1024³ and rounded half-up to
            // one decimal: with 100·1024³ bytes and a rate of 3.0, the quotient 33.33… becomes
            // 33.3.
            BigDecimal bd = new BigDecimal(
                    total
                            / (DeviceModeConfig.getStreamBitRate(deviceInfo
                            .GetStorageAssumedBitrate()) * 1024.0f * 1024.0f * 1024.0f));
            bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
            this.totalHours = bd.floatValue();
        } else {
            this.totalHours = 0.0f;
        }
        if (this.storageUsable) {
            long used = deviceInfo.GetStorageUsedByte();
            float usedHours =
                    ContentRepository.bytesToUnit(this.context, used,
                            deviceInfo.GetStorageAssumedBitrate());
            // Used bytes go through ContentRepository.bytesToUnit with the same assumed bitrate
            // before being subtracted from the total.
            this.freeBaseHours = totalHours - usedHours;
        } else {
            freeBaseHours = 0.0f;
        }
        refreshText();
    }

    protected float getDeleteHours() {
        return deleteHours;
    }

    public void setDeleteHours(float deleteHours) {
        this.deleteHours = deleteHours;
        refreshText();
    }

    public float getFreeHours() {
        // Free time is base plus pending deletions minus reservations, floored at zero: 10 + 2 −
        // 15 gives −3, so 0 is returned.
        float free = this.freeBaseHours + this.deleteHours
                - this.reservationHours;
        if (free < 0) {
            return 0;
        }
        return free;
    }

    public void setReservationHours(float reservationHours) {
        this.reservationHours = reservationHours;
        refreshText();
    }

    private void refreshText() {
        if (this.storageUsable) {
            // With no pending deletion the plain format string is used; otherwise
            // label_remain_record_time is formatted and then parsed as HTML, so it may carry
            // markup.
            if (getDeleteHours() == 0.0f) {
                setText(String.format(context.getString(R.string.hdd_info_view_free),
                        getFreeHours()));
            } else {
                setText(Html.fromHtml(String.format(context.getString(R.string.label_remain_record_time),
                        getFreeHours())));
            }
            // The parent is cast to View and dereferenced, so this view must already have a parent
            // whenever device info or hours are set.
            if (this.connectedVisible) {
                ((View) this.getParent()).setVisibility(View.VISIBLE);
            }
        } else {
            ((View) this.getParent()).setVisibility(View.GONE);
        }
    }

    public void setConnectedVisible(boolean connectedVisible) {
        this.connectedVisible = connectedVisible;
    }
}
