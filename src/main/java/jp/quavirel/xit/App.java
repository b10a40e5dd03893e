/*
 * Configures AppLog and a crash logger when the process starts, then registers an ActivityCounter
 * to receive the lifecycle callbacks of the app's activities and exposes it through
 * getActivityTracker.
 */
package jp.quavirel.xit;

import android.app.Application;

import jp.quavirel.log.AppLog;
import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AppUtils;
import jp.quavirel.xit.wireless.app.ActivityCounter;

public final class App extends Application {

	private ActivityCounter activityTracker = null;

	@Override
	public final void onCreate() {
		super.onCreate();

		// Logging is on only for debuggable builds, and log lines are tagged with the app name.
		AppLog.setEnabled(AppUtils.isDebuggable(this));
		AppLog.setTag(this.getString(R.string.app_name));
		AppLog.setLevel(2);
		this.installCrashLogger();

		activityTracker = new ActivityCounter();
		this.registerActivityLifecycleCallbacks(activityTracker);
	}

	private final void installCrashLogger() {
		// The earlier handler runs after the exception is logged, so the default crash handling
		// still happens; if there is no earlier handler, the exception is only logged.
		final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public final void uncaughtException(final Thread thread, final Throwable throwable) {
				AppLog.logException(throwable);
				if (previousHandler != null) {
					previousHandler.uncaughtException(thread, throwable);
				}
			}
		});
	}

	public ActivityCounter getActivityTracker() {
		return activityTracker;
	}

}
