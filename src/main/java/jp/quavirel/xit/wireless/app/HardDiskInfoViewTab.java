/*
 * Draws a one-row storage panel directly on the canvas. A label sits at the left, and the
 * reservation and recorded legend marks plus the free-capacity text are laid out leftward from 95%
 * of the width. A horizontal gauge fills the space between the label and the free text. The gauge
 * is split in proportion to the total into used, reserved (red), selected (highlight) and free
 * (dark) segments. updateStorageInfo sets the total, used, free and reserved amounts from
 * DeviceInfo, setSelectedGigabytes sets the selection, and both invalidate to redraw. In
 * no-display mode the reserved amount stays 0 and the selection is not updated.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.math.BigDecimal;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.wireless.device.StorageCalculator;

public class HardDiskInfoViewTab extends View {
	/**
	 * Field initialisers run after the View constructor, so resources are already available. With
	 * density 2, the text is 24 px.
	 */
	private final float density = getResources().getDisplayMetrics().density;
	private final float textSize = density * 12.0f;

	protected Context context;
	protected Paint textPaint = null;
	protected Paint barPaint = null;
	protected Paint reservationPaint = null;
	protected Paint freePaint = null;
	protected Paint highlightPaint = null;
	protected Rect textBounds = new Rect();
	protected float totalGigabytes = 0.0f;
	protected float freeGigabytes = 0.0f;
	protected float usedGigabytes = 0.0f;
	protected float reservedGigabytes = 0.0f;
	protected float selectedGigabytes = 0.0f;
	protected boolean storageUsable = false;

	public HardDiskInfoViewTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.initPaints(context);
	}

	/**
	 * Also stores the context that onDraw uses to load strings.
	 */
	protected void initPaints(Context context) {
		this.context = context;
		{
			this.textPaint = new Paint();
			this.textPaint.setColor(0xffaaaaaa);
			this.textPaint.setAntiAlias(true);
			this.textPaint.setTextSize(this.textSize);
		}
		{
			this.barPaint = new Paint();
			this.barPaint.setColor(0xffeeeeee);
		}
		{
			this.reservationPaint = new Paint();
			this.reservationPaint.setColor(0xffcc0000);
		}
		{
			this.freePaint = new Paint();
			this.freePaint.setColor(0xff333333);
		}
		{
			this.highlightPaint = new Paint();
			this.highlightPaint.setColor(context.getResources().getColor(R.color.highlightblue));
			this.highlightPaint.setAntiAlias(true);
			this.highlightPaint.setTextSize(this.textSize);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int viewWidth = canvas.getWidth();
		canvas.drawColor(0xff555555);

		final String label = context.getString(R.string.label_hdd_info_view);
		this.textPaint.getTextBounds(label, 0, label.length(), this.textBounds);
		// Centres the text vertically: a height of 60 with text 20 high puts the baseline at 40.
		final float labelBottom = (canvas.getHeight() + this.textBounds.height()) / 2.0f;
		final float labelLeft = (float) (0.05 * viewWidth);
		canvas.drawText(label, labelLeft, labelBottom, this.textPaint);

		float currentRight;

		// The gauge starts 5 px right of the main label.
		currentRight = labelLeft + this.textBounds.width() + 5.0f;
		if (this.storageUsable) {
			{ // 予約
				String label2 = context.getString(R.string.label_hdd_info_view_reservation);
				this.textPaint.getTextBounds(label2, 0, label2.length(), this.textBounds);
				float label2Left = (float) (0.95 * viewWidth - this.textBounds.width());
				canvas.drawText(label2, label2Left, labelBottom, this.textPaint);

				// 凡例マークの大きさ
				float markSize = canvas.getHeight() / 4;
				float barTop = (canvas.getHeight() - markSize) / 2.0f;
				float barRight = label2Left - 8.0f;
				float barLeft = label2Left - markSize - 8.0f;
				float barBottom = (canvas.getHeight() + markSize) / 2.0f;
				canvas.drawRect(barLeft, barTop, barRight, barBottom, this.reservationPaint);

				String label3 = context.getString(R.string.label_hdd_info_view_recorded);
				this.textPaint.getTextBounds(label3, 0, label3.length(), this.textBounds);
				// Each legend item is placed from the previous one's measured left edge, moving
				// leftward.
				float label3Left = barLeft - this.textBounds.width() - 10.0f;
				canvas.drawText(label3, label3Left, labelBottom, this.textPaint);

				barRight = label3Left - 8.0f;
				barLeft = label3Left - markSize - 8.0f;
				canvas.drawRect(barLeft, barTop, barRight, barBottom, this.barPaint);

				// 空き容量の計算
				float freeGigabytesVal = (this.freeGigabytes - this.reservedGigabytes - this.selectedGigabytes);
				if (freeGigabytesVal < 0.0f) {
					freeGigabytesVal = 0.0f;
				}

				String freeStr = String.format(context.getString(R.string.hdd_info_view_free), freeGigabytesVal);
				this.textPaint.getTextBounds(freeStr, 0, freeStr.length(), this.textBounds);
				// The free text block starts 50 px left of the recorded mark, and the gauge ends 5
				// px before it.
				float freeLeft = barLeft - this.textBounds.width() - 50.0f;

				// ゲージの右端
				float barRemainingRight = freeLeft - 5.0f;

				// 空き容量の表示
				String freeStr1 = context.getString(R.string.hdd_info_view_free1);
				this.textPaint.getTextBounds(freeStr1, 0, freeStr1.length(), this.textBounds);
				canvas.drawText(freeStr1, freeLeft, labelBottom, this.textPaint);
				// The x position advances by each measured part, so the three pieces are drawn
				// side by side.
				freeLeft += this.textBounds.width();

				String freeStr2 = String.format(context.getString(R.string.hdd_info_view_free2), freeGigabytesVal);
				this.textPaint.getTextBounds(freeStr2, 0, freeStr2.length(), this.textBounds);
				if (this.selectedGigabytes != 0.0f) {
					canvas.drawText(freeStr2, freeLeft, labelBottom, this.highlightPaint);
				} else {
					canvas.drawText(freeStr2, freeLeft, labelBottom, this.textPaint);
				}
				freeLeft += this.textBounds.width();

				String freeStr3 = context.getString(R.string.hdd_info_view_free3);
				this.textPaint.getTextBounds(freeStr3, 0, freeStr3.length(), this.textBounds);
				canvas.drawText(freeStr3, freeLeft, labelBottom, this.textPaint);

				float barWidth = barRemainingRight - currentRight;
				// Integer division again: the gauge is a sixth of the view height, centred like
				// the label.
				float gaugeHeight = canvas.getHeight() / 6;

				// ゲージ部分の表示
				barTop = (canvas.getHeight() - gaugeHeight) / 2.0f;
				barBottom = (canvas.getHeight() + gaugeHeight) / 2.0f;
				canvas.drawRect(currentRight, barTop, currentRight + barWidth, barBottom, this.barPaint);

				// 予約ゲージ表示
				float reservedLeft = (this.totalGigabytes - this.freeGigabytes) * barWidth
						/ this.totalGigabytes + currentRight;
				float reservedRight = reservedLeft + this.reservedGigabytes * barWidth
						/ this.totalGigabytes;
				canvas.drawRect(reservedLeft, barTop, reservedRight, barBottom, this.reservationPaint);

				// 選択中ゲージ表示
				float selectedRight = barWidth * this.selectedGigabytes / this.totalGigabytes + reservedRight;
				canvas.drawRect(reservedRight, barTop, selectedRight, barBottom, this.highlightPaint);

				// 空きゲージ表示
				canvas.drawRect(selectedRight, barTop, barRemainingRight, barBottom, this.freePaint);
			}
		} else {
			// When storage is unusable, a disconnect label is drawn right after the main label and
			// no gauge is shown.
			String label2 = context.getString(R.string.label_hdd_info_disconnect);
			this.textPaint.getTextBounds(label2, 0, label2.length(), this.textBounds);
			canvas.drawText(label2, currentRight, labelBottom, this.textPaint);
		}
	}

	public void updateStorageInfo(DeviceInfo info) {
		this.storageUsable = (info != null && info
				.GetStorageState() == DeviceInfo.StrageState.USEABLE);

		if (this.storageUsable) {
			// The total comes from getSumOfStorageTotalByte and the used amount from
			// StorageCalculator.getTotalStorageBytes. Both are converted with the assumed bitrate,
			// and the total is rounded half-up to one decimal.
			double totalBits = info.getSumOfStorageTotalByte();
			double bitRate = DeviceModeConfig.getStreamBitRate(info.GetStorageAssumedBitrate());
			this.totalGigabytes = new BigDecimal(
					(totalBits / (bitRate * 1024 * 1024 * 1024)))
					.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
		} else {
			this.totalGigabytes = 0.0f;
		}

		if (this.storageUsable) {
			long usedBytes = StorageCalculator.getTotalStorageBytes(context, info);
			this.usedGigabytes = ContentRepository.bytesToUnit(context, usedBytes, info.GetStorageAssumedBitrate());
		} else {
			this.usedGigabytes = 0.0f;
		}

		if (this.storageUsable) {
			// Free is computed as total minus used, using the two values just set.
			this.freeGigabytes = this.totalGigabytes - this.usedGigabytes;
		} else {
			this.freeGigabytes = 0.0f;
		}

		// --------------------------------------------------
		// 予約 update
		// --------------------------------------------------
		if (this.storageUsable && !DeviceModeConfig.isNoDisplayMode()) {
			double error = ScheduleManager.getTotalRemaining(context) / 3600.0;
			this.reservedGigabytes = new BigDecimal(error).setScale(1,
					BigDecimal.ROUND_HALF_UP).floatValue();
			if (this.reservedGigabytes > this.freeGigabytes) {
				this.reservedGigabytes = this.freeGigabytes;
			}

		} else {
			this.reservedGigabytes = 0.0f;
		}

		this.invalidate();
	}

	public void setSelectedGigabytes(float size) {
		// In no-display mode the call is ignored and the previous selection is kept.
		if (DeviceModeConfig.isNoDisplayMode()) {
			return;
		}

		this.selectedGigabytes = size;

		// The selection is capped at free minus reserved, so free 10, reserved 4 and size 8 store
		// 6. Smaller values, including negative ones, are stored as given.
		if (this.selectedGigabytes > (this.freeGigabytes - this.reservedGigabytes)) {
			this.selectedGigabytes = this.freeGigabytes - this.reservedGigabytes;
		}

		this.invalidate();
	}
}
