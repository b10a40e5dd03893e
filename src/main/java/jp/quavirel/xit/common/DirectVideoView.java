/*
 * A transparent SurfaceView that registers itself as its holder's callback and keeps the current
 * Surface from surfaceCreated until surfaceDestroyed, so getSurface returns null before creation
 * and after destruction.
 */
package jp.quavirel.xit.common;

import android.content.Context;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class DirectVideoView extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceHolder holder = null;
	private Surface surface = null;

	public DirectVideoView(Context context) {
		super(context);
		initView();
	}

	public DirectVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public void initView() {
		// Each callback in this class logs at error level under the same fixed tag.
		AppLogger.logError("StationTV","DirectVideoView#initView");
		holder = getHolder();
		holder.addCallback(this);

		// SurfaceViewの背景を透明にする
		holder.setFormat(PixelFormat.TRANSPARENT);
		// SURFACE_TYPE_PUSH_BUFFERS is ignored on newer Android versions, where the type is set
		// automatically.
		holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Only logs; size and format changes are not stored.
		AppLogger.logError("StationTV","DirectVideoView#surfaceChanged");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		AppLogger.logError("StationTV","DirectVideoView#surfaceCreated");
		// Stored when created; surfaceDestroyed clears the field again.
		this.surface = holder.getSurface();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		AppLogger.logError("StationTV","DirectVideoView#surfaceDestroyed");
		this.surface = null;
	}

	public Surface getSurface() {
		return surface;
	}

}
