// Host runner (no device behind it): starts the app in Robolectric as the phone would, from the
// manifest's MAIN/LAUNCHER activity, with the stand-ins on this machine (tuner box, its UPnP answer,
// the firmware/help server), the manifest's services bound and this machine's disk as the phone's storage.
// It follows the screens the app starts as the phone does (the screen below is paused and stopped; a
// finishing screen is closed, its result goes to the screen that started it for a result, and the screen below
// is resumed), prints the showing activity and its visible texts, and writes a PNG of the screen (with what the
// app draws on its surfaces, ShadowShownSurface, under the window's views) (-Dstart.png, default target/start-screen.png).
// -Dstart.taps=id1,id2,... taps those views (resource id names, android:id/button1 for a dialog's OK; touch:id
// taps it with a finger on the screen (whatever lies on top there gets it), touch:id@f at the fraction f of its
// width, fling:id flings a finger across it from left to right, item:n taps row n of an open drop-down or the
// shown list on top, menu:id taps that item of the showing screen's options menu, or of its action mode's while a
// selection is open, not when hidden or disabled there, type:text types into the first shown text field with a size
// on top) one after another, printing the screen after each tap; -Dstart.log=true prints the app's log.
//   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dstart.taps=disclaimer_agree_button]
package jp.quavirel.xit.wireless.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ja-rJP-w400dp-h800dp", shadows = { ShadowRealTabHost.class, ShadowRealTabHost.ShadowRealTabSpec.class,
        ShadowShownSurface.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    private final List<ActivityController<? extends Activity>> started = new ArrayList<>();
    /** Of each open screen: the screen that started it and the start (intent, request code; -1 wants no result). */
    private final Map<Activity, Activity> starters = new java.util.HashMap<>();
    private final Map<Activity, ShadowActivity.IntentForResult> starts = new java.util.HashMap<>();
    /** Results waiting for their screen's resume, as on the phone; the closed and the stopped screens. */
    private final Map<Activity, List<Runnable>> results = new java.util.HashMap<>();
    private final java.util.Set<Activity> closed = new java.util.HashSet<>();
    private final java.util.Set<Activity> stopped = new java.util.HashSet<>();

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("start.log")) {
            jp.quavirel.log.AppLog.setEnabled(true);
            org.robolectric.shadows.ShadowLog.stream = System.out;
        }
        try (UpnpTunerResponder tuner = UpnpTunerResponder.start(0); FirmwareServer firmware = new FirmwareServer(2, 2, 0)) {
            HostNetwork.connectWifi(app);
            ManifestServices.bindAll(app);
            hostStorage();
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            open(new ShadowActivity.IntentForResult(launch, -1, null));
            settle(app);
            show();
            for (String tap : System.getProperty("start.taps", "").split(",")) {
                if (tap.isEmpty()) {
                    continue;
                }
                boolean touch = tap.startsWith("touch:");
                boolean fling = tap.startsWith("fling:");
                boolean menu = tap.startsWith("menu:");
                boolean type = tap.startsWith("type:");
                float at = tap.contains("@") ? Float.parseFloat(tap.substring(tap.indexOf('@') + 1)) : 0.5f;
                String name = tap.contains("@") ? tap.substring(0, tap.indexOf('@')) : tap;
                int id = app.getResources().getIdentifier(name.substring(touch || fling ? 6 : menu ? 5 : 0), "id", app.getPackageName());
                View view = tap.startsWith("item:") ? item(Integer.parseInt(tap.substring(5)))
                        : type ? first(top(), android.widget.EditText.class)
                        : menu ? showing().getWindow().getDecorView() : top().findViewById(id);
                System.out.println("tap " + tap + (view == null ? ": not on this screen" : ""));
                if (view != null) {
                    if (menu) {
                        menu(id);
                    } else if (type) {
                        ((android.widget.EditText) view).setText(tap.substring(5));
                    } else if (touch) {
                        touch(view, at);
                    } else if (fling) {
                        fling(view);
                    } else if (!tap.startsWith("item:")) {
                        view.performClick();
                    }
                    settle(app);
                    show();
                }
            }
        }
    }

    /** The phone's storage is this machine's disk: StatFs on it answers the disk's sizes (4 KB blocks). */
    private static void hostStorage() {
        File storage = android.os.Environment.getExternalStorageDirectory();
        storage.mkdirs();
        org.robolectric.shadows.ShadowStatFs.registerStats(storage, (int) (storage.getTotalSpace() / 4096),
                (int) (storage.getFreeSpace() / 4096), (int) (storage.getUsableSpace() / 4096));
    }

    /** Taps menu item id: the open action mode's (the window's primary one) as on its bar, else the options menu's. */
    private void menu(int id) {
        android.view.ActionMode mode = org.robolectric.util.ReflectionHelpers.getField(showing().getWindow().getDecorView(),
                "mPrimaryActionMode");
        if (mode == null) {
            shadowOf(showing()).clickMenuItem(id);
        } else if (mode.getMenu().findItem(id) == null || !mode.getMenu().findItem(id).isVisible()
                || !mode.getMenu().performIdentifierAction(id, 0)) {
            System.out.println("  not offered");
        }
    }

    /** Opens the started screen over the open one on top, which starts it: that one is paused, then stopped. */
    @SuppressWarnings("unchecked")
    private void open(ShadowActivity.IntentForResult start) throws Exception {
        ActivityController<? extends Activity> below = opened();
        if (below != null) {
            below.pause();
        }
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(start.intent.getComponent().getClassName());
        ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, start.intent);
        starters.put(screen.get(), below == null ? null : below.get());
        starts.put(screen.get(), start);
        started.add(screen.setup());
        if (below != null) {
            below.stop();
            stopped.add(below.get());
        }
    }

    /** The top screen not yet closed (the resumed one), or null. */
    private ActivityController<? extends Activity> opened() {
        for (int i = started.size() - 1; i >= 0; i--) {
            if (!closed.contains(started.get(i).get())) {
                return started.get(i);
            }
        }
        return null;
    }

    /**
     * Closes the finishing screens from the top: a screen started for a result gets its result (code and data it set)
     * to the screen that started it, delivered before that one resumes; the screen below a closed top is resumed.
     * Answers whether one was closed.
     */
    private boolean closeFinished() {
        for (int i = started.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> screen = started.get(i);
            Activity activity = screen.get();
            if (closed.contains(activity) || !activity.isFinishing()) {
                continue;
            }
            boolean top = screen == opened();
            if (top) {
                screen.pause();
            }
            closed.add(activity);
            Activity starter = starters.get(activity);
            ShadowActivity.IntentForResult start = starts.get(activity);
            int code = shadowOf(activity).getResultCode();
            Intent data = shadowOf(activity).getResultIntent();
            if (starter != null && !closed.contains(starter) && start.requestCode >= 0) {
                results.computeIfAbsent(starter, a -> new ArrayList<>()).add(() -> shadowOf(starter).receiveResult(start.intent, code, data));
            }
            ActivityController<? extends Activity> below = opened();
            if (top && below != null) {
                if (stopped.remove(below.get())) {
                    below.restart();
                }
                List<Runnable> waiting = results.remove(below.get());
                if (waiting != null) {
                    waiting.forEach(Runnable::run);
                }
                below.resume().topActivityResumed(true);
            }
            if (!stopped.remove(activity)) {
                screen.stop();
            }
            screen.destroy();
            return true;
        }
        return false;
    }

    /** Runs the app's messages and background work, opening each screen the app starts, until it is quiet. */
    private void settle(Application app) throws Exception {
        org.robolectric.shadows.ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        for (int quiet = 0; quiet < 20 && System.currentTimeMillis() < end;) {
            // a bounded run: a screen that keeps posting work must not hold the runner
            for (int i = 0; i < 2000 && !main.isIdle(); i++) {
                main.runOneTask();
            }
            ShadowActivity.IntentForResult next = shadowOf(app).getNextStartedActivityForResult();
            if (next != null && next.intent.getComponent() != null) {
                open(next);
                quiet = 0;
                continue;
            }
            if (closeFinished()) {
                quiet = 0;
                continue;
            }
            // the app's clock goes on with the real time, so its delayed work (gesture timeouts, timers) runs when due
            Thread.sleep(100);
            main.idleFor(java.time.Duration.ofMillis(100));
            surfaces(showing().getWindow().getDecorView(), null);
            quiet++;
        }
    }

    private Activity showing() {
        for (int i = started.size() - 1; i >= 0; i--) {
            Activity activity = started.get(i).get();
            if (!activity.isFinishing()) {
                return activity;
            }
        }
        return started.get(started.size() - 1).get();
    }

    /** The top window's views: a showing dialog, else the showing activity. */
    private View top() {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : showing().getWindow().getDecorView();
    }

    /**
     * A finger's tap on the middle of the view ("touch:id") or at the fraction of its width ("touch:id@f"): the window
     * hands it to whatever lies on top there, as on the phone's screen.
     */
    private static void touch(View view, float at) {
        long t = android.os.SystemClock.uptimeMillis();
        finger(view, android.view.MotionEvent.ACTION_DOWN, t, 0, at);
        finger(view, android.view.MotionEvent.ACTION_UP, t, 100, at);
    }

    /** A finger's quick stroke from left to right across the middle of the view ("fling:id"), through the window. */
    private static void fling(View view) {
        long t = android.os.SystemClock.uptimeMillis();
        finger(view, android.view.MotionEvent.ACTION_DOWN, t, 0, 0.2f);
        finger(view, android.view.MotionEvent.ACTION_MOVE, t, 20, 0.5f);
        finger(view, android.view.MotionEvent.ACTION_UP, t, 40, 0.8f);
    }

    /** One finger event, ms after it went down at t, given to the view's window at the fraction of the view's width, across its middle. */
    private static void finger(View view, int action, long t, long ms, float at) {
        int[] in = new int[2];
        view.getLocationInWindow(in);
        view.getRootView().dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + ms, action,
                in[0] + view.getWidth() * at, in[1] + view.getHeight() / 2f, 0));
    }

    /** Row n of an open drop-down (a spinner's), else of the first list on the top window ("item:n" taps it). */
    private View item(int n) {
        android.widget.ListPopupWindow drop = org.robolectric.shadows.ShadowListPopupWindow.getLatestListPopupWindow();
        android.widget.ListView list = drop != null && drop.isShowing() ? drop.getListView() : first(top(), android.widget.ListView.class);
        if (list == null || n >= list.getCount()) {
            return null;
        }
        View row = list.getAdapter().getView(n, null, list);
        list.performItemClick(row, n, list.getItemIdAtPosition(n));
        return row;
    }

    /** The first shown view of that type in the window with a size, depth first. */
    private static <T extends View> T first(View view, Class<T> type) {
        if (view.getVisibility() != View.VISIBLE || view.getWidth() == 0 || view.getHeight() == 0) {
            return null;
        }
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void show() throws Exception {
        Activity activity = showing();
        System.out.println("showing: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("title: " + activity.getTitle());
        View root = activity.getWindow().getDecorView();
        texts(root);
        if (top() != root) {
            System.out.println("dialog:");
            texts(top());
            android.widget.ListView list = first(top(), android.widget.ListView.class);
            for (int i = 0; list != null && i < list.getCount(); i++) {
                System.out.println("  item:" + i + " " + list.getItemAtPosition(i));
            }
        }
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth() > 0 ? root.getWidth() : 1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight() > 0 ? root.getHeight() : 2160, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        Bitmap window = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(window));
        // as the phone's display composes it: black, the surfaces' frames, then the window (clear where a surface is)
        Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas screen = new Canvas(bitmap);
        screen.drawColor(android.graphics.Color.BLACK);
        surfaces(root, screen);
        screen.drawBitmap(window, 0, 0, null);
        File png = new File(System.getProperty("start.png", "target/start-screen.png"));
        png.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }

    /** Gives each shown surface its surface once laid out (ShadowShownSurface); with a canvas, draws their frames where they are (under the window). */
    private static void surfaces(View view, Canvas screen) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof android.view.SurfaceView) {
            ShadowShownSurface surface = org.robolectric.shadow.api.Shadow.extract(view);
            surface.show();
            if (screen != null && surface.posted() != null) {
                int[] at = new int[2];
                view.getLocationInWindow(at);
                screen.drawBitmap(surface.posted(), at[0], at[1], null);
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            surfaces(((ViewGroup) view).getChildAt(i), screen);
        }
    }

    private static void texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
