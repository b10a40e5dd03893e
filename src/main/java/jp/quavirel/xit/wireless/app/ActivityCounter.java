/*
 * Tracks how many activities exist, are started and are resumed. Each create, start and resume
 * callback adds one, and each destroy, stop and pause callback subtracts one. Only the started
 * count is exposed, so a value above zero means at least one activity is between start and stop.
 */
package jp.quavirel.xit.wireless.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 *	Activity の起動状態をカウントするためのクラス
 */
public class ActivityCounter implements Application.ActivityLifecycleCallbacks {

	private int createdCount = 0;
	private int startedCount = 0;
	private int resumedCount = 0;

	public ActivityCounter() {

	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

		createdCount++;
	}

	@Override
	public void onActivityStarted(Activity activity) {

		startedCount++;
	}

	@Override
	public void onActivityResumed(Activity activity) {

		resumedCount++;

	}

	@Override
	public void onActivityPaused(Activity activity) {

		resumedCount--;
	}

	@Override
	public void onActivityStopped(Activity activity) {

		startedCount--;
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {

		createdCount--;
	}

	public int getStartedCount() {

		return startedCount;
	}
}
