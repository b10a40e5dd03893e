/*
 * Holds process-wide UI state in static fields: visibility flags for the slide, search and panel
 * views, one slide callback, and an enabled flag paired with a PendingFlag listener.
 * hideSlidePanel and showSlidePanel flip that flag and then call the listener's cancel or begin. A
 * list of registered activities lets finishActivities close them all in one call. Nothing is tied
 * to an instance, so every caller shares the same values.
 */
package jp.quavirel.xit.wireless.app;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * スライド関連の状態と、登録されたActivityを管理するクラスです。
 */
public class SlideStateManager {
    private static boolean slideVisible = false;

    public static void setSlideVisible(boolean f){
    	slideVisible = f;
    }

    public static boolean isSlideVisible(){
    	return slideVisible;
    }

    private static boolean searchVisible = false;

    public static void setSearchVisible(boolean g) {
        searchVisible = g;
    }

    public static boolean isSearchVisible() {
        return searchVisible;
    }

    private static boolean panelVisible = false;

    public static void setPanelVisible(boolean f) {
        panelVisible = f;
    }

    public static boolean isPanelVisible() {
        return panelVisible;
    }

    private static SlideCallback slideCallback = null;

    public static void setSlideCallback(SlideCallback callback) {
        slideCallback = callback;
    }

    /**
     * 登録されたコールバックに通知します。
     */
    public static void notifySlideCallback() {
        // With no registered callback, the notification is dropped silently.
        if (slideCallback != null) {
            slideCallback.onSlideChanged();
        }
    }

    public static SlideCallback getSlideCallback() {
        return slideCallback;
    }

    /**
     * 有効・無効の切り替えを通知するリスナーです。
     */
    private static PendingFlag slidePanelListener = null;
    private static boolean slideEnabled = true;

    /**
     * リスナーを登録し、有効状態に戻します。
     * @param listener
     */
    public static void setSlidePanelListener(PendingFlag listener) {
        slidePanelListener = listener;
        // Registering a listener also re-enables the slide, so a new listener starts in the
        // enabled state even after an earlier hideSlidePanel.
        slideEnabled = true;
    }

    /**
     * 無効状態にしてリスナーへ通知します。
     */
    public static void hideSlidePanel() {
        slideEnabled = false;
        if (slidePanelListener != null) {
            slidePanelListener.cancel();
        }
    }
    /**
     * 有効状態にしてリスナーへ通知します。
     */
    public static void showSlidePanel() {
        slideEnabled = true;
        if (slidePanelListener != null) {
            slidePanelListener.begin();
        }
    }

    public static boolean isSlideEnabled() {
        return slideEnabled;
    }

    public static void clearActivities() {
        // Replaces the list without finishing anything; activities registered before are simply
        // forgotten.
        activities = new ArrayList<Activity>();
    }

    private static List<Activity> activities = new ArrayList<Activity>();

    public static void registerActivity(Activity activity) {
        // Duplicates are kept; unregisterActivity removes every equal entry.
        activities.add(activity);
    }

    public static void unregisterActivity(Activity activity) {
    	// Walking backwards lets remove(i) run without skipping the element that slides into slot
    	// i.
    	for (int i=activities.size()-1; i>=0; i--) {
    		Activity registered = activities.get(i);
    		if (registered != null) {
    			if (registered.equals(activity))
    			{
    				activities.remove(i);
    			}
    		}
    	}
    }

    /**
     * 登録されたActivityをすべて登録解除して終了させます。
     */
    public static void finishActivities() {
        for (int i=activities.size()-1; i>=0; i--) {
        	Activity activity = activities.get(i);
            // Each non-null entry is removed before finish, so the list is drained even if finish
            // throws. Exceptions from finish are ignored, and null entries stay in the list.
            if (activity != null) {
            	activities.remove(i);
                try {
                    activity.finish();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * notifySlideCallbackで呼び出されるコールバックです。
     */
    public interface SlideCallback {
        public void onSlideChanged();
    }
}
