/*
 * Watches the system display list and tells the supplied Handler when a second, non-default
 * display appears. The constructor registers the object as a DisplayManager listener with a null
 * handler, so callbacks arrive on the constructing thread's looper, and stop() unregisters it.
 * Only onDisplayAdded acts: it re-checks the display list and, if an external display is found,
 * posts a message with what 0 and arg1 1. Removal and change events are only logged, so no message
 * from here ever reports a disconnect.
 */
package jp.quavirel.broadcast;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.Display;

import jp.quavirel.stationtv.util.IdentifyTerminalUtility;
import jp.quavirel.stationtv.util.LogHelper;

public class DisplayObserver implements DisplayManager.DisplayListener {
    private DisplayManager displayManager = null;

    private Context context;
    private Handler handler;

    /**
     * Registration happens here, so the listener is live as soon as the object exists and stays
     * registered until stop() is called.
     */
    public DisplayObserver(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;

        this.displayManager = (DisplayManager) this.context.getSystemService(Context.DISPLAY_SERVICE);
        if(this.displayManager != null) {
            this.displayManager.registerDisplayListener(this, null);
        }
    }

    public void stop() {
        if(displayManager != null) {
            displayManager.unregisterDisplayListener(this);
            // Nulling the manager makes a second stop() a no-op and makes hasPresentationDisplay
            // return false afterwards.
            displayManager = null;
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public boolean isExternalDisplayConnected2() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Display[] displays = displayManager.getDisplays();
            LogHelper.logWarn("StationTV","display count = " + displays.length);
            // With a single display, that display is taken to be the built-in one, so the detailed
            // check runs only when at least two exist.
            if(displays.length > 1) {
                return hasPresentationDisplay();
            }
        }
        return false;
    }

    private boolean hasPresentationDisplay() {
        if (displayManager == null) {
            return false; // false as default
        }
        Display[] displays = null;
        // On terminals flagged by IdentifyTerminalUtility every display is considered, not only
        // those in the presentation category; either way the default display is excluded below.
        if (IdentifyTerminalUtility.isSpecialTerminal()) {
            displays = displayManager.getDisplays();
        }
        else {
            displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        }

        for (Display display : displays) {
            int displayId = display.getDisplayId();
            LogHelper.logError("StationTV", "isExternalDisplayConnected() displayId: " + displayId);

            // Any display other than the default one counts, so one external display among several
            // is enough to return true.
            if (displayId != Display.DEFAULT_DISPLAY) {
                LogHelper.logError("StationTV", "isExternalDisplayConnected() true");
                return true;
            }
        }

        LogHelper.logError("StationTV", "isExternalDisplayConnected() false");

        return false;
    }

    @Override
    public void onDisplayAdded(int displayId) {
        LogHelper.logWarn("StationTV", "onDisplayAdded");
        if(isExternalDisplayConnected2() == true) {
            if (handler != null) {
                Message msg = Message.obtain(null, 0);
                msg.arg1 = 1;
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    public void onDisplayChanged(int displayId) {
        LogHelper.logWarn("StationTV", "onDisplayChanged");
    }

    @Override
    public void onDisplayRemoved(int displayId) {
        LogHelper.logWarn("StationTV", "onDisplayRemoved");
    }
}
