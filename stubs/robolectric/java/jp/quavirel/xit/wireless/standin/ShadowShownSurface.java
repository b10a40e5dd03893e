// Host piece (the phone's compositor, no product code), for the start command only: a SurfaceView's surface is a
// bitmap of the view's size. When the start command finds the view laid out and shown, it reports the surface to
// the app's callbacks (surfaceCreated, surfaceChanged), as the system does; the app draws into it through
// lockCanvas/unlockCanvasAndPost, and the start command's PNG shows the last posted frame where the view is, under
// the window's views as on a phone.
// Robolectric's own holder gives no canvas, so what an app draws on a surface (the program guide) never showed.
package jp.quavirel.xit.wireless.standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowShownSurface extends ShadowSurfaceView {
    @RealObject
    private SurfaceView view;
    private final Surface surface = new Surface();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return surface;
    }

    /** Gives the view a surface of its size once it is laid out (again when its size changes). */
    void show() {
        int w = view.getWidth();
        int h = view.getHeight();
        if (w == 0 || h == 0 || (surface.frame != null && surface.frame.getWidth() == w && surface.frame.getHeight() == h)) {
            return;
        }
        synchronized (surface) {
            surface.frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        for (SurfaceHolder.Callback callback : new ArrayList<>(surface.getCallbacks())) {
            callback.surfaceCreated(surface);
        }
        surface.emitSurfaceChanged(PixelFormat.RGBA_8888, w, h);
        // as the system tells the view once its surface is up: the view then clears its place in the window when
        // drawn (SurfaceView.draw), so the surface below shows through and the views over it stay on top
        org.robolectric.util.ReflectionHelpers.setField(view, "mDrawFinished", true);
    }

    /** The frame the app last posted, or null. */
    Bitmap posted() {
        return surface.posted;
    }

    private static class Surface extends FakeSurfaceHolder {
        Bitmap frame;
        volatile Bitmap posted;

        @Override
        public synchronized Canvas lockCanvas() {
            return frame == null ? null : new Canvas(frame);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            posted = frame.copy(Bitmap.Config.ARGB_8888, false);
        }

        @Override
        public synchronized Rect getSurfaceFrame() {
            return frame == null ? new Rect() : new Rect(0, 0, frame.getWidth(), frame.getHeight());
        }
    }
}
