/*
 * Builds device identifier strings from Android telephony and system settings. getDeviceId reads
 * the modem id only for GSM or CDMA radios, and only when the platform version and the
 * READ_PHONE_STATE permission allow it; otherwise it returns null. getSerialNumber reads
 * Build.SERIAL and getAndroidId reads the secure Android ID, and both pass the value to
 * LogHelper.logWarn. The two getTerminalUniqueString methods join these into one string, use
 * fourteen zeros as the prefix when no device id is used, and pad with "0" up to a minimum length.
 */
package jp.co.quavirel.AirTunerService;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;

import jp.quavirel.stationtv.util.LogHelper;

public class IdChecker {
    private static String TAG = IdChecker.class.getSimpleName();

    public static String getDeviceId(final Context context) {
        final TelephonyManager telephonyManager =
                (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (telephonyManager.getPhoneType()) {
            case TelephonyManager.PHONE_TYPE_NONE:
                LogHelper.logWarn(TAG, "No phone radio. do nothing");
                break;
            case TelephonyManager.PHONE_TYPE_GSM:
                LogHelper.logWarn(TAG, "Phone radio is GSM");
                // falls through to the shared GSM/CDMA handling
            case TelephonyManager.PHONE_TYPE_CDMA:
                LogHelper.logWarn(TAG, "Phone radio is CDMA or GSM");
                // Below Android M, permissions are granted at install time, so the id is read
                // directly. From M on, the runtime check must pass first, where 0 is
                // PackageManager.PERMISSION_GRANTED.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    return telephonyManager.getDeviceId();
                } else if (ContextCompat.checkSelfPermission(context,
                        "android.permission.READ_PHONE_STATE") == 0) {
                    // From Android O the IMEI getter is used; between M and O the older
                    // getDeviceId call is kept.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        return telephonyManager.getImei();
                    } else {
                        return telephonyManager.getDeviceId();
                    }
                } else {
                    LogHelper.logWarn(TAG, "No permission.READ_PHONE_STATE.");
                }
                break;
            case TelephonyManager.PHONE_TYPE_SIP:
                LogHelper.logWarn(TAG, "Phone is via SIP. do nothing");
                break;
            default:
                LogHelper.logWarn(TAG, "unknown type. do nothing");
                break;
        }
        return null;
    }

    public static String getSerialNumber() {
        LogHelper.logWarn(TAG, "serial number: " + Build.SERIAL);
        return Build.SERIAL;
    }

    public static String getAndroidId(final Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId == null) {
            LogHelper.logWarn(TAG, "android_id not present. return null.");
            return null;
        }
        LogHelper.logWarn(TAG, "android_id: " + androidId);
        return androidId;
    }

    /**
     * get "terminal unique string".
     *
     * @return "terminal unique string"
     */
    public static String getTerminalUniqueString(final Context context, final int minimumLength) {
        String uniqueString;
        String deviceId = getDeviceId(context);
        if (deviceId == null) {
            deviceId = "00000000000000";
        }
        // The variable androidId here holds the result of getSerialNumber, and a null serial adds
        // nothing to the string.
        String androidId = getSerialNumber();
        if (androidId == null) {
            androidId = "";
        }
        uniqueString = deviceId + androidId;

        // Pads but never truncates. With no device id, serial "AB12" and minimumLength 20,
        // "00000000000000AB12" has 18 chars and gets two zeros to reach 20. A string already at or
        // above minimumLength, or any minimumLength of zero or less, is returned as built.
        while (uniqueString.length() < minimumLength) {
            uniqueString += "0";
        }

        return uniqueString;
    }

    /**
     * get "terminal unique string" without using the phone state.
     *
     * @return zeros followed by the android id (serial number before Android O), padded with "0"
     */
    public static String getTerminalUniqueStringNotPhoneState(final Context context, final int minimumLength) {
        String uniqueString;
        String androidId;
        // From Android O the secure Android ID is used, and earlier versions use the serial
        // number. A null from either becomes an empty string, so the result is then the zero
        // prefix plus padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            androidId = getAndroidId(context);
        } else {
            androidId = getSerialNumber();
        }
        if (androidId == null) {
            androidId = "";
        }
        uniqueString = "00000000000000" + androidId;

        while (uniqueString.length() < minimumLength) {
            uniqueString += "0";
        }

        LogHelper.logWarn(TAG, "uniqueString: " + uniqueString);
        return uniqueString;
    }
}
