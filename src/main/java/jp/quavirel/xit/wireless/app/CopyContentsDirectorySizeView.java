/*
 * Draws a horizontal storage gauge for a copy destination: a bar showing space already used on the
 * volume, the size of the planned copy (or the space a deletion would free), and the remaining
 * free space, with a label on the left and a remaining-size or shortage message on the right.
 * updateStorageInfo reads volume sizes through StatFs and stores the copy size,
 * setCopyContentDeleteSize stores the deletion size, and both call invalidate so onDraw repaints
 * from the shared fields. Construction reads the primary external storage once with a copy size of
 * zero.
 */
package jp.quavirel.xit.wireless.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.stationtv.util.LogHelper;
import jp.quavirel.stationtv.util.SdCardUtility;

public class CopyContentsDirectorySizeView extends LinearLayout {
    protected Context context;
    /**
     * Field initializers run after the LinearLayout constructor, so getResources() is already
     * usable here.
     */
    private final float density = getResources().getDisplayMetrics().density;
    /**
     * Text size in pixels scaled from 12 density-independent units; at density 2.0 this is 24 px.
     */
    private final float textSize = 12.0f * this.density;
    protected Paint textPaint = null;
    protected Paint alertPaint = null;
    protected Paint barBackgroundPaint = null;
    protected Paint overPaint = null;
    protected Paint freePaint = null;
    protected Paint highlightPaint = null;
    protected Rect textBounds = new Rect();
    /**
     * Sizes are in GiB (bytes divided by 1024 three times); usedGb holds the size of the planned
     * copy, not space already occupied on the volume.
     */
    protected double totalGb = 0.0d;
    protected double availableGb = 0.0d;
    protected double usedGb = 0.0d;
    /**
     * Size, in the same units, that a deletion would free; onDraw draws it only while usedGb is
     * zero.
     */
    protected double copyContentDeleteSize = 0.0d;

    public CopyContentsDirectorySizeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    protected void init(Context context) {
        this.context = context;
        this.textPaint = new Paint();
        this.textPaint.setColor(-5592406);
        this.textPaint.setAntiAlias(true);
        this.textPaint.setTextSize(this.textSize);
        this.alertPaint = new Paint();
        this.alertPaint.setColor(-48060);
        this.alertPaint.setAntiAlias(true);
        this.alertPaint.setTextSize(this.textSize);
        this.barBackgroundPaint = new Paint();
        this.barBackgroundPaint.setColor(-1118482);
        this.overPaint = new Paint();
        this.overPaint.setColor(-48060);
        this.overPaint.setAntiAlias(true);
        this.freePaint = new Paint();
        this.freePaint.setColor(-13421773);
        this.highlightPaint = new Paint();
        this.highlightPaint.setColor(getResources().getColor(R.color.highlightblue));
        this.highlightPaint.setAntiAlias(true);
        this.highlightPaint.setTextSize(this.textSize);
        // Fills totalGb and availableGb from primary external storage so the first draw has real
        // values; in edit mode this returns at once and the sizes stay zero.
        updateStorageInfo(true, 0.0d);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        double canvasWidth = canvas.getWidth();
        // The bar spans the middle 56% of the width: for a 1000 px canvas left is 220, right is
        // 780 and w is 560.
        float left = (float) (0.22d * canvasWidth);
        float right = (float) (0.78d * canvasWidth);
        canvas.drawColor(-11184811);
        float w = right - left;
        // Bar height is a sixth of the canvas height, using integer division before the float
        // conversion, and the bar is centered vertically.
        float h = canvas.getHeight() / 6;
        canvas.drawRect(left, (canvas.getHeight() - h) / 2.0f, left + w, (canvas.getHeight() + h) / 2.0f, this.barBackgroundPaint);
        // Position on the bar where the currently free space begins
        float usedStart = (float) (left + (this.totalGb - this.availableGb) * w / this.totalGb);
        // When the copy needs all of the free space or more, everything from usedStart to the
        // right end is painted with overPaint. Example: total 32 and available 8 put usedStart at
        // 220 + 24 * 560 / 32 = 640.
        if (this.usedGb >= this.availableGb) {
            canvas.drawRect(usedStart, (canvas.getHeight() - h) / 2.0f, right, (canvas.getHeight() + h) / 2.0f, this.overPaint);
        } else {
            float usedEnd;
            if (this.usedGb != 0.0d) {
                // Highlight width is proportional to the copy size: used 4 on a total of 32 with w
                // 560 gives 70 px, so usedEnd is 710 and the free section runs from 710 to 780.
                usedEnd = usedStart + ((float) ((w * this.usedGb) / this.totalGb));
            } else {
                // Nothing to copy: highlight the space that will be freed by deletion
                usedEnd = usedStart;
                // The highlight grows leftwards into the occupied part: a deletion size of 2 on a
                // 32 GiB volume moves usedStart from 640 back to 605 while usedEnd stays at 640.
                usedStart -= (float) ((w * this.copyContentDeleteSize) / this.totalGb);
            }
            canvas.drawRect(usedStart, (canvas.getHeight() - h) / 2.0f, usedEnd, (canvas.getHeight() + h) / 2.0f, this.highlightPaint);
            canvas.drawRect(usedEnd, (canvas.getHeight() - h) / 2.0f, right, (canvas.getHeight() + h) / 2.0f, this.freePaint);
        }
        this.textPaint.getTextBounds("保存先：", 0, "保存先：".length(), this.textBounds);
        // Baseline chosen so the measured text height sits centered on the bar's vertical middle.
        float y = (canvas.getHeight() + this.textBounds.height()) / 2.0f;
        LogHelper.logWarn("", "y = " + y + ", canvas = " + canvas.getHeight() + ", text = " + this.textBounds.height());
        // The label is right-aligned so it ends 8 px left of the bar.
        canvas.drawText("保存先：", (left - 8.0f) - this.textBounds.width(), y, this.textPaint);
        float textLeft = 8.0f + right;
        double remainGb = this.availableGb - this.usedGb;
        // Only a strictly negative remainder shows the shortage message; when the copy equals the
        // free space exactly, the bar is drawn with overPaint but the text reads 0.0GB.
        if (remainGb < 0.0d) {
            canvas.drawText("空き容量が不足しています。", textLeft, y, this.alertPaint);
            return;
        }
        // One decimal place: 8 GiB free minus a 3.5 GiB copy prints 4.5.
        String txt = String.format("残り約 %.1fGB", Double.valueOf(remainGb));
        canvas.drawText(txt, textLeft, y, this.textPaint);
    }

    @SuppressLint({"NewApi"})
    public void updateStorageInfo(boolean exrmode, double used) {
        // The layout editor has no real storage to query, so the fields keep their current values.
        if (isInEditMode()) {
            return;
        }
        StatFs statFs = null;
        // exrmode true reads primary external storage; otherwise a removable SD card path is used,
        // and only in device mode 9.
        if (exrmode) {
            String extFsPath = Environment.getExternalStorageDirectory().getAbsolutePath();
            statFs = new StatFs(extFsPath);
        } else {
            String extFsPath2 = null;
            if (DeviceModeConfig.isMode9()) {
                extFsPath2 = SdCardUtility.getExternalSdCardPath();
            }
            if (extFsPath2 != null) {
                statFs = new StatFs(extFsPath2);
            }
        }
        // With no volume to read, the method returns without storing used or redrawing, so the
        // previous sizes and copy amount stay in effect.
        if (statFs == null) {
            return;
        }
        // API level 18 added the long-returning StatFs getters; older levels use the int ones.
        // Casting the first operand to double makes the product a double, so large counts cannot
        // overflow: 7,812,500 blocks of 4096 bytes are 32,000,000,000 bytes, about 29.8 GiB.
        if (Build.VERSION.SDK_INT >= 18) {
            this.totalGb = ((((double) statFs.getBlockCountLong() * statFs.getBlockSizeLong()) / 1024.0d) / 1024.0d) / 1024.0d;
            this.availableGb = ((((double) statFs.getAvailableBlocksLong() * statFs.getBlockSizeLong()) / 1024.0d) / 1024.0d) / 1024.0d;
        } else {
            this.totalGb = ((((double) statFs.getBlockCount() * statFs.getBlockSize()) / 1024.0d) / 1024.0d) / 1024.0d;
            this.availableGb = ((((double) statFs.getAvailableBlocks() * statFs.getBlockSize()) / 1024.0d) / 1024.0d) / 1024.0d;
        }
        this.usedGb = used;
        invalidate();
    }

    public void setCopyContentDeleteSize(double size) {
        this.copyContentDeleteSize = size;
        // Negative sizes are clamped to zero so the deletion highlight never extends to the right
        // of usedStart.
        if (this.copyContentDeleteSize < 0.0d) {
            this.copyContentDeleteSize = 0.0d;
        }
        invalidate();
    }
}
