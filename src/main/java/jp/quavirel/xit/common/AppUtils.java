package jp.quavirel.xit.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import jp.quavirel.lucastation.wireless.app.R;

public final class AppUtils
{
	/**
	 * Scale dp value
	 *
	 * @param dpValue
	 *            dp value
	 * @return scaled float pixel value
	 */
	public final static float scaleDp(final Context context, final float dpValue)
	{
		// Density is 0 only for a null context; the dp value is then returned unscaled. For
		// example, 16 dp at density 2.0 gives 32 px.
		final float density = getDensity(context);
		if (density > 0)
		{
			return dpValue * getDensity(context);
		}
		return dpValue;
	}

	/**
	 * Get annotated toast build for scheme long
	 *
	 * @param context
	 *            context
	 * @param message
	 *            message to display
	 * @return toast
	 */
	@SuppressLint("ShowToast")
	public final static Toast makeLongToast(final Context context, final CharSequence message)
	{
		// The make methods return toasts that are not yet shown; the lint warning is suppressed
		// for that reason.
		return Toast.makeText(context, message, Toast.LENGTH_LONG);
	}

	/**
	 * Get annotated toast build for scheme long
	 *
	 * @param context
	 *            context
	 * @param stringId
	 *            message to display
	 * @return toast
	 */
	@SuppressLint("ShowToast")
	public final static Toast makeLongToast(final Context context, final int stringId)
	{
		return Toast.makeText(context, stringId, Toast.LENGTH_LONG);
	}

	/**
	 * Get annotated toast build for scheme short
	 *
	 * @param context
	 *            context
	 * @param stringId
	 *            message to display
	 * @return toast
	 */
	@SuppressLint("ShowToast")
	public final static Toast makeShortToast(final Context context, final int stringId)
	{
		return Toast.makeText(context, stringId, Toast.LENGTH_SHORT);
	}

	public final static void showLongToast(final Context context, final CharSequence message)
	{
		AppUtils.makeLongToast(context, message).show();
	}

	public final static void showLongToast(final Context context, final int stringId)
	{
		AppUtils.makeLongToast(context, stringId).show();
	}

	public final static void showShortToast(final Context context, final int stringId)
	{
		AppUtils.makeShortToast(context, stringId).show();
	}

	public final static void showShortToast(final Context context, final CharSequence message)
	{
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Get version name for application
	 *
	 * @return version name
	 */
	public final static String getVersionName(final Context context)
	{
		final PackageInfo info = getPackageInfo(context);
		if (info != null)
		{
			return info.versionName;
		}
		// Empty string when the package info is unavailable, for example with a null context.
		return "";
	}

	/**
	 * Verify if application is debuggable
	 *
	 * @return true if debuggable
	 */
	public final static boolean isDebuggable(final Context context)
	{
		final android.content.pm.ApplicationInfo info = getAppInfo(context);
		if (info != null)
		{
			// Reads FLAG_DEBUGGABLE from the app's own flags. False when the info cannot be read.
			return NetAddressUtil.hasFlag(info.flags, ApplicationInfo.FLAG_DEBUGGABLE);
		}
		return false;
	}

	public static int getDisplayRotation(final Display display)
	{
		int ret = 0;
		if(display != null)
		{
			// A null display yields 0, the Surface.ROTATION_0 value.
			ret = display.getRotation();
		}
		return ret;
	}
	// private access methods
	private final static ApplicationInfo getAppInfo(final Context context)
	{
		if (context != null)
		{
			final PackageManager manager = context.getPackageManager();
			final String pkgName = context.getPackageName();
			try
			{
				// The app's own package is always installed, so the not-found path only yields
				// null.
				return manager.getApplicationInfo(pkgName, 0);
			} catch (final PackageManager.NameNotFoundException e)
			{
				// ここにこないはず．
			}
		}
		return null;
	}

	private final static PackageInfo getPackageInfo(final Context context)
	{
		if (context != null)
		{
			final PackageManager manager = context.getPackageManager();
			final String pkgName = context.getPackageName();
			try
			{
				// GET_ACTIVITIES also fills the activity list, though callers here only read
				// versionName.
				return manager.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
			} catch (final PackageManager.NameNotFoundException e)
			{
				// ここにこないはず．
			}
		}
		return null;
	}

	private final static float getDensity(final Context context)
	{
		if (context != null)
		{
			return context.getResources().getDisplayMetrics().density;
		}
		return 0f;
	}

	/**
	 * Sets the navigation bar color
	 * Android10以降の端末でナビゲーションバーの色を変える
	 */
	public static void setTransparentNavigationBar(final Activity activity)
	{
		// Above P means API 29 (Android 10) and later. Translucent status is cleared and system
		// bar backgrounds enabled so the navigation bar color takes effect.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			activity.getWindow().setNavigationBarColor(activity.getResources().getColor(R.color.holoblack));
		}
	}
}
