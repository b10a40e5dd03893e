/*
 * Draws a storage gauge for the connected device: a title, a horizontal bar split into recorded,
 * reserved, to-be-deleted and free segments, a legend, and the free-time text. updateStorageInfo()
 * fills the inherited total, used and free fields with values in hours, and the three setters
 * record reservations and planned deletions. Each of these calls invalidate(), so onDraw()
 * recomputes the whole layout from the fields. The getters subtract planned deletions from
 * recorded and reserved time, so the highlighted segment shows what would be freed.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import java.math.BigDecimal;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.quavirel.lucastation.wireless.app.R;

/**
 * ハードディスク残量を表示するビュー。
 *
 */
public class ATHardDiskInfoView extends jp.quavirel.xit.wireless.app.HardDiskInfoViewTab {

    /** 削除を予定する予約の時間(録画番組削除を含まない) */
    private float reservationDeleteHours = 0.0f;

    /** 削除を予定する録画番組の時間(予約削除を含まない) */
    private float recordContentDeleteHours = 0.0f;

    /**
     * コンストラクタ。XML Inflaterから呼ばれる。
     *
     * @param context コンテキスト
     * @param attrs   属性情報
     */
    public ATHardDiskInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Fills the canvas with opaque grey, draws the title at 5% of the width with its baseline
        // centred vertically, and starts the bar 5 px after the title.
        int width = canvas.getWidth();
        canvas.drawColor(0xFF555555);
        String title = context.getString(R.string.label_hdd_info_view);
        textPaint.getTextBounds(title, 0, title.length(), textBounds);
        float baseY = ((float) canvas.getHeight() + textBounds.height()) / 2;
        float offsetX = (float) (width * 0.05);
        canvas.drawText(title, offsetX, baseY, textPaint);
        offsetX += textBounds.width() + 5.0f;
        // 残量バーの開始位置
        float startX = offsetX;
        // With usable storage, the legend is laid out right to left from 95% of the width: the
        // reservation label and its square, then the recorded label and its square.
        if (storageUsable) {
            // 予約
            title = context.getString(R.string.label_hdd_info_view_reservation);
            textPaint.getTextBounds(title, 0, title.length(), textBounds);
            offsetX = (float) (width * 0.95 - textBounds.width());
            canvas.drawText(title, offsetX, baseY, textPaint);
            // This is integer division, so a canvas height of 50 gives a 12 px legend square.
            float rectHeight = canvas.getHeight() / 4;
            offsetX -= rectHeight + 8.0f;
            canvas.drawRect(offsetX, (canvas.getHeight() - rectHeight) / 2,
                    offsetX + rectHeight,
                    (canvas.getHeight() + rectHeight) / 2, reservationPaint);
            // 使用済
            title = context.getString(R.string.label_hdd_info_view_recorded);
            textPaint.getTextBounds(title, 0, title.length(), textBounds);
            offsetX -= textBounds.width() + 10.0f;
            canvas.drawText(title, offsetX, baseY, textPaint);
            offsetX -= rectHeight + 8.0f;
            canvas.drawRect(offsetX, (canvas.getHeight() - rectHeight) / 2,
                    offsetX + rectHeight,
                    (canvas.getHeight() + rectHeight) / 2, barPaint);
            // 空き
            String text1 = String.format(context.getString(R.string.hdd_info_view_free),
                    getFreeHours());
            textPaint.getTextBounds(text1, 0, text1.length(), textBounds);
            offsetX -= textBounds.width() + 50.0f;
            float endX = offsetX - 5.0f;
            String text2 = context.getString(R.string.hdd_info_view_free1);
            textPaint.getTextBounds(text2, 0, text2.length(), textBounds);
            canvas.drawText(text2, offsetX, baseY, textPaint);
            offsetX += textBounds.width();
            String text3 = String.format(
                    context.getString(R.string.hdd_info_view_free2),
                    getFreeHours());
            textPaint.getTextBounds(text3, 0, text3.length(), textBounds);
            // Only the middle piece, which carries the hours, uses highlightPaint, and only while
            // a deletion is pending.
            if (getDeleteHours() != 0.0f) {
                canvas.drawText(text3, offsetX, baseY, highlightPaint);
            } else {
                canvas.drawText(text3, offsetX, baseY, textPaint);
            }
            offsetX += textBounds.width();
            String text4 = context.getString(R.string.hdd_info_view_free3);
            textPaint.getTextBounds(text4, 0, text4.length(), textBounds);
            canvas.drawText(text4, offsetX, baseY, textPaint);
            // 残量
            float hddWidth = endX - startX;
            float hddHeight = canvas.getHeight() / 6;
            // The full bar is painted with barPaint first, so the recorded segment from startX to
            // startX1 needs no rectangle of its own.
            canvas.drawRect(startX,
                    (canvas.getHeight() - hddHeight) / 2,
                    startX + hddWidth,
                    (canvas.getHeight() + hddHeight) / 2,
                    barPaint);
            // Segment widths scale hours by hddWidth / totalGigabytes: with a 400 px bar, a total
            // of 100, 30 recorded and 10 reserved, startX1 is startX + 120 and startX2 is startX +
            // 160.
            float startX1 = startX + getRecordContentHours()
                    * hddWidth
                    / totalGigabytes;
            float startX2 = startX1 + getReservationHours() * hddWidth
                    / totalGigabytes;
            // The reservation end and the deletion end are each clamped to endX so the segments
            // stay inside the bar.
            if (startX2 > endX) {
                startX2 = endX;
            }
            canvas.drawRect(startX1,
                    (canvas.getHeight() - hddHeight) / 2,
                    startX2,
                    (canvas.getHeight() + hddHeight) / 2,
                    reservationPaint);
            float startX3 = startX2 + getDeleteHours() * hddWidth
                    / totalGigabytes;
            if (startX3 > endX) {
                startX3 = endX;
            }
            canvas.drawRect(startX2,
                    (canvas.getHeight() - hddHeight) / 2,
                    startX3,
                    (canvas.getHeight() + hddHeight) / 2,
                    highlightPaint);
            // Whatever lies between the deletion segment and endX is painted as free space.
            canvas.drawRect(startX3,
                    (canvas.getHeight() - hddHeight) / 2,
                    endX, (canvas.getHeight() + hddHeight) / 2,
                    freePaint);
        } else {
            // Without usable storage, only the disconnect message is drawn after the title.
            String text = context.getString(R.string.label_hdd_info_disconnect);
            textPaint.getTextBounds(text, 0, text.length(), textBounds);
            canvas.drawText(text, offsetX, baseY, textPaint);
        }
    }

    @Override
    public void updateStorageInfo(DeviceInfo deviceInfo) {
        // Uses the same conversion as ATHardDiskInfoTextView: total bytes over
        // getStreamBitRate(...)·1024³, rounded half-up to one decimal, and used bytes through
        // ContentRepository.bytesToUnit, with free as their difference. All three are zero when
        // device info is null or storage is not USEABLE.
        storageUsable = deviceInfo != null
                && deviceInfo.GetStorageState() == DeviceInfo.StrageState.USEABLE;
        if (storageUsable) {
            double total = deviceInfo.GetStorageTotalByte();
            BigDecimal bd = new BigDecimal(
                    total
                            / (DeviceModeConfig.getStreamBitRate(deviceInfo
                            .GetStorageAssumedBitrate()) * 1024.0f * 1024.0f * 1024.0f));
            bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
            totalGigabytes = bd.floatValue();
        } else {
            totalGigabytes = 0.0f;
        }
        if (storageUsable) {
            long used = deviceInfo.GetStorageUsedByte();
            usedGigabytes =
                    ContentRepository.bytesToUnit(this.context, used,
                            deviceInfo.GetStorageAssumedBitrate());
        } else {
            usedGigabytes = 0.0f;
        }
        if (storageUsable) {
            freeGigabytes = totalGigabytes - usedGigabytes;
        } else {
            freeGigabytes = 0.0f;
        }
        // A redraw is requested rather than done here; onDraw reads the updated fields.
        invalidate();
    }

    protected float getRecordContentHours() {
        // Recorded time minus recordings planned for deletion, floored at zero: 30 used with 5 to
        // delete gives 25, and with 40 to delete gives 0.
        if (usedGigabytes >= recordContentDeleteHours) {
            return usedGigabytes - recordContentDeleteHours;
        } else {
            return 0;
        }
    }

    protected float getReservationHours() {
        // Reservations minus reservations planned for deletion, floored at zero in the same way.
        if (reservedGigabytes >= reservationDeleteHours) {
            return reservedGigabytes - reservationDeleteHours;
        } else {
            return 0;
        }
    }

    protected float getDeleteHours() {
        // The sum of both deletion kinds; it is drawn as the highlighted segment and added back in
        // getFreeHours().
        return reservationDeleteHours + recordContentDeleteHours;
    }

    public void setRecordContentDeleteHours(float recordContentDeleteHours) {
        this.recordContentDeleteHours = recordContentDeleteHours;
        invalidate();
    }

    public void setReservationDeleteHours(float reservationDeleteHours) {
        this.reservationDeleteHours = reservationDeleteHours;
        invalidate();
    }

    public void setReservationHours(float reservationHours) {
        // Stored in the inherited reservedGigabytes field, which getReservationHours() and
        // getFreeHours() read.
        this.reservedGigabytes = reservationHours;
        invalidate();
    }

    public float getFreeHours() {
        // Free time adds both deletion kinds and subtracts all reservations, floored at zero: 50
        // free, 3 + 2 to delete and 20 reserved gives 35.
        float free = this.freeGigabytes + getDeleteHours()
                - this.reservedGigabytes;
        if (free < 0) {
            return 0;
        }
        return free;
    }
}
