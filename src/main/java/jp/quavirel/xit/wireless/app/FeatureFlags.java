/*
 * Holds process-wide static settings and answers capability questions from them, chiefly an
 * integer mode that selects how the app behaves for the connected device model. applyModelName
 * maps a model name to a mode through getModelMode and stores it with setMode. Every mode
 * predicate below reads that shared static field, so calls made before a model is applied see the
 * default mode 10, the value getModelMode gives for XIT-AIR100W. Other members check Android build
 * values, build URLs from string resources, and look up a companion plugin package through the
 * PackageManager. The trailing one-line methods forward to these members under other names.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.File;
import java.util.List;

import jp.quavirel.lucastation.wireless.app.R;
import jp.quavirel.xit.common.AppLogger;

public class FeatureFlags {
    /**
     * Current mode shared by every caller; setMode is its only writer, and applyModelName goes
     * through setMode. Values tested in this class lie between 1 and 15, and getModelMode uses 0
     * for an unknown model.
     */
    private static int mode = 10;
    private static int region = 10;

    /**
     * Set by setEnabled; isEnabledForSdk returns it only on SDK 26 and below.
     */
    private static boolean enabled = true;
    private static boolean ready = false;

    /**
     * Set by setChannelIndex. ProgramListAdapter3 shows its remote-prohibit label only when this
     * is 1, and getDeviceMode also returns it.
     */
    private static int channelIndex = 0;

    /**
     * Requires at least 100,000,000 bytes free on the volume holding the app's private files
     * directory, and a null directory counts as no space. The product 100 * 1000 * 1000 fits in an
     * int and is widened to long for the comparison.
     */
    public static boolean hasFreeStorage(Context context) {
        File filesDir = context.getFilesDir();
        if (filesDir == null) {
            return false;
        }
        long freeSpace = filesDir.getFreeSpace();
        return (freeSpace >= 100 * 1000 * 1000);
    }

    public static int getMode() {
        return mode;
    }

    public static void setMode(int station_mode) {
        mode = station_mode;
    }

    public static boolean isNotMode13() {
        return mode != 13;
    }

    /**
     * True for modes 4, 7 and 13, which getModelMode assigns to PIX-BR310L, PIX-DT195 and
     * XIT-AIR50.
     */
    public static boolean isTunerMode() {
        if (mode == 4) {
            return true;
        }
        if (mode == 7) {
            return true;
        }
        if (mode == 13) {
            return true;
        }
        return false;
    }

    public static boolean isHpSlate21Device() {
        String brand = android.os.Build.BRAND;
        String model = android.os.Build.MODEL;

        if (brand.equals("hp") && model.equals("Slate 21")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Accepts every mode getModelMode can assign (1, 4, 5, 6, 7, 8, 10, 11, 12, 13, 14, 15), so
     * only values such as 0 or 9, which are set directly through setMode, return false.
     */
    public static boolean isStreamingMode() {
        boolean isStreamingMode = false;
        if (mode == 1
                || mode == 4
                || mode == 5
                || mode == 6
                || mode == 7
                || mode == 8
                || mode == 12
                || mode == 10
                || mode == 13
                || mode == 11
                || mode == 14
                || mode == 15) {
            isStreamingMode = true;
        }
        return isStreamingMode;
    }

    /**
     * Tests the same mode set as isStreamingMode; the two answers stay equal only while both lists
     * are edited together.
     */
    public static boolean isPlayableMode() {
        boolean isPlayableMode = false;
        if (mode == 1
                || mode == 4
                || mode == 5
                || mode == 6
                || mode == 7
                || mode == 8
                || mode == 12
                || mode == 10
                || mode == 13
                || mode == 11
                || mode == 14
                || mode == 15) {
            isPlayableMode = true;
        }
        return isPlayableMode;
    }

    public static boolean isMode4Or5() {
        boolean isMode = false;
        if (mode == 4) {
            isMode = true;
        }
        if (mode == 5) {
            isMode = true;
        }
        return isMode;
    }

    /**
     * True for modes 1, 5, 10, 11, 14 and 15. Mode 4 is left out here, although isMode4Or5 groups
     * it with 5.
     */
    public static boolean isCompatibleMode() {
        boolean isCompatibleMode = false;
        if (mode == 1) {
            isCompatibleMode = true;
        }
        if (mode == 5) {
            isCompatibleMode = true;
        }
        if (mode == 10) {
            isCompatibleMode = true;
        }
        if (mode == 11) {
            isCompatibleMode = true;
        }
        if (mode == 14) {
            isCompatibleMode = true;
        }
        if (mode == 15) {
            isCompatibleMode = true;
        }
        return isCompatibleMode;
    }

    /**
     * Excludes modes 6, 8, 12 and 11. supportsPlayback and isBrowsable exclude only the first
     * three, so mode 11 can play and browse but answers false here.
     */
    public static boolean supportsRemoteControl() {
        return mode != 6 && mode != 8 && mode != 12
                && mode != 11;
    }

    public static boolean supportsPlayback() {
        return mode != 6 && mode != 8 && mode != 12;
    }

    public static boolean isBrowsable() {
        return mode != 6 && mode != 8 && mode != 12;
    }

    /**
     * Returns 1 for modes 6, 8 and 12 and 0 otherwise, the same split that getDefaultVisibility
     * and isAtsMode make.
     */
    public static int getTimeshiftFlag() {
        int ret;
        if (mode == 6 || mode == 8 || mode == 12) {
            ret = 1;
        } else {
            ret = 0;
        }
        return ret;
    }

    public static int getDefaultVisibility() {
        int ret;
        if (mode == 6 || mode == 8 || mode == 12) {
            ret = 1;
        } else {
            ret = 0;
        }
        return ret;
    }

    /**
     * Only modes 8 and 12 hide the program; mode 6, which is grouped with them elsewhere, still
     * returns true.
     */
    public static boolean canShowProgram() {
        if (mode == 8) {
            return false;
        }
        if (mode == 12) {
            return false;
        }
        return true;
    }

    /**
     * Modes 6, 7, 8 and 12 are the recording modes. This set drives getPollIntervalMs,
     * getStreamBitRate and the choice of error string.
     */
    public static boolean isRecordingMode() {
        boolean isRecordingMode = false;
        if (mode == 6 || mode == 7 || mode == 8
                || mode == 12) {
            isRecordingMode = true;
        }
        return isRecordingMode;
    }

    public static boolean isMode6Or8() {
        boolean isMode6Or8 = false;
        if (mode == 6 || mode == 8) {
            isMode6Or8 = true;
        }
        return isMode6Or8;
    }

    /**
     * Tests the fixed set 6, 7, 8, 12 and 11, which is the recording modes plus 11. isMode6To11
     * tests the same set.
     */
    public static boolean isMode6To12() {
        boolean isMode6To12 = false;
        if (mode == 6 || mode == 7 || mode == 8
                || mode == 12 || mode == 11) {
            isMode6To12 = true;
        }
        return isMode6To12;
    }

    /**
     * True for modes 7, 12 and 11.
     */
    public static boolean isPcRecordingMode() {
        boolean isPcRecordingMode = false;
        if (isMode6To12()) {
            if (mode == 7 || mode == 12 || mode == 11) {
                isPcRecordingMode = true;
            }
        }
        return isPcRecordingMode;
    }

    public static boolean isMode6To11() {
        boolean isMode6To11 = false;
        if (mode == 6 || mode == 7 || mode == 8
                || mode == 12 || mode == 11) {
            isMode6To11 = true;
        }
        return isMode6To11;
    }

    public static boolean isAtsMode() {
        boolean isAtsMode = false;
        if (mode == 6 || mode == 8 || mode == 12) {
            isAtsMode = true;
        }
        return isAtsMode;
    }

    /**
     * Chooses the message resource for error 1000. If replaceArg is false, or the mode is outside
     * isMode6To12, the plain message is used. Mode 11 gets the SMB variant. Modes 6 and 8 are
     * recording modes that are not PC recording, so they get the enable-play variant. Modes 7 and
     * 12 get the PC variant. Example: mode 12 with replaceArg true passes both early checks, is a
     * recording mode and is a PC recording mode, so error_at_com_1000_recording_pc is returned.
     */
    static int getErrorStringId(boolean replaceArg) {
        boolean isSimpleError = !replaceArg || !isMode6To12();
        if (isSimpleError) {
            return R.string.error_at_com_1000;
        }
        if (mode == 11) {
            return R.string.error_at_com_1000_recording_smb;
        }
        if (isRecordingMode()) {
            if (!isPcRecordingMode()) {
                return R.string.error_at_com_1000_recording_pc_enable_play;
            } else {
                return R.string.error_at_com_1000_recording_pc;
            }
        }
        return R.string.error_at_com_1000_recording_other;
    }

    /**
     * The two compared literals are equal, so the lucastation messenger action is the result.
     */
    public static String getMessengerAction() {
        String action;
        if ("lucastation".equals("lucastation")) {
            action = "ACTION_GET_LUCASTAION_SERVICE_MESSENGER";
        } else {
            action = "ACTION_GET_XIT_WIRELESS_SERVICE_MESSENGER";
        }
        return action;
    }

    /**
     * The literal comparison succeeds, so the lucastation UPnP search action is returned.
     */
    public static String getUpnpMessengerAction() {
        String action;
        if ("lucastation".equals("lucastation")) {
            action = "ACTION_GET_LUCASTAION_UPNPDEVICESEARCHSERVICE_MESSENGER";
        } else {
            action = "ACTION_GET_XIT_WIRELESS_UPNPDEVICESEARCHSERVICE_MESSENGER";
        }
        return action;
    }

    /**
     * The leading literal comparison holds, so the result is true only for exactly IST-BAUL201. A
     * compareTo result of 0 means an exact, case-sensitive match. modelName must be non-null.
     */
    public static boolean isSupportedModel(String modelName) {
        if ("lucastation".equals("lucastation")) {
            final String STATION_MODEL_BAUL201 = "IST-BAUL201";
            if (modelName.compareTo(STATION_MODEL_BAUL201) == 0) {
                return true;
            }
            return false;
        }

        if (region == 1) {
            if ((modelName.compareTo("PIX-BR320") == 0)
                    || (modelName.compareTo("PIX-BR321") == 0)
                    || (modelName.compareTo("PIX-BR310L") == 0)
                    || (modelName.compareTo("POE-BR100-YB1") == 0)
                    || (modelName.compareTo("POE-BR100-YB5") == 0)
                    || (modelName.compareTo("PIX-BR310W") == 0)
                    || (isPcModelName(modelName) == true)) {
                return true;
            }
        } else if (region == 2) {
            if (modelName.compareTo("POE-BR100-YB1") == 0) {
                return true;
            }
        } else if (region == 0) {
            if ((modelName.compareTo("PIX-BR320") == 0)
                    || (modelName.compareTo("PIX-BR321") == 0)
                    || (modelName.compareTo("POE-BR100-YB1") == 0)) {
                return true;
            }
        } else if (region == 10) {
            if ((modelName.compareTo("XIT-AIR100W") == 0)
                    || (modelName.compareTo("PIX-PCATS-002") == 0)
                    || (modelName.compareTo("PIX-MAC-ATS") == 0)
                    || (modelName.compareTo("PIX-SMB100") == 0)
                    || (modelName.compareTo("XIT-AIR50") == 0)
                    || (modelName.compareTo("XIT-AIR110W") == 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unknown names yield 0 from getModelMode and leave the current mode as it was, so the
     * previous model's mode persists. Example: PIX-SMB100 sets mode 11, while an unlisted name
     * keeps whatever mode was set before.
     */
    public static void applyModelName(String modelName) {
        int newMode = getModelMode(modelName);
        if (newMode != 0) {
            setMode(newMode);
        }
    }

    /**
     * Exact, case-sensitive lookup from model name to mode; PIX-BR320 and PIX-BR321 both map to 1,
     * and 0 means no match. modelName must not be null, because equals is called on it.
     */
    public static int getModelMode(String modelName) {
        int newMode = 0;
        if (modelName.equals("PIX-BR321")) {
            newMode = 1;
        } else if (modelName.equals("PIX-BR320")) {
            newMode = 1;
        } else if (modelName.equals("PIX-BR310L")) {
            newMode = 4;
        } else if (modelName.equals("PIX-BR310W")) {
            newMode = 5;
        } else if (modelName.equals("PIX-PCATS-001")) {
            newMode = 6;
        } else if (modelName.equals("PIX-DT195")) {
            newMode = 7;
        } else if (modelName.equals("PIX-PCATS-002")) {
            newMode = 8;
        } else if (modelName.equals("PIX-MAC-ATS")) {
            newMode = 12;
        } else if (modelName.equals("XIT-AIR100W")) {
            newMode = 10;
        } else if (modelName.equals("XIT-AIR50")) {
            newMode = 13;
        } else if (modelName.equals("PIX-SMB100")) {
            newMode = 11;
        } else if (modelName.equals("XIT-AIR110W")) {
            newMode = 14;
        } else if (modelName.equals("IST-BAUL201")) {
            newMode = 15;
        }
        return newMode;
    }

    /**
     * These four names are exactly the ones that getModelMode maps to 6, 7, 8 and 12, the
     * recording modes.
     */
    public static boolean isPcModelName(String modelName) {
        if (modelName.equals("PIX-PCATS-001")) {
            return true;
        } else if (modelName.equals("PIX-DT195")) {
            return true;
        } else if (modelName.equals("PIX-PCATS-002")) {
            return true;
        } else if (modelName.equals("PIX-MAC-ATS")) {
            return true;
        }
        return false;
    }

    public static boolean isFeatureEnabled() {
        return true;
    }

    public static boolean isSupported() {
        return true;
    }

    public static boolean isLocalBuild() {
        return false;
    }

    /**
     * Any SDK above 26 returns false, whatever setEnabled stored. On 26 and below, the stored flag
     * decides, and it defaults to true.
     */
    public static boolean isEnabledForSdk() {
        if (26 < android.os.Build.VERSION.SDK_INT) {
            return false;
        }
        return enabled;
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    /**
     * getModelMode never assigns 9, so this is true only after a direct setMode(9).
     */
    public static boolean isMode9() {
        return getMode() == 9;
    }

    public static boolean isReady() {
        return ready;
    }

    /**
     * Polls every 500 ms, or every 10,000 ms in the recording modes 6, 7, 8 and 12.
     */
    public static int getPollIntervalMs() {
        final int TimeOut = 500;
        int intervalMs = TimeOut;

        int mode = getMode();
        if (isRecordingMode()) {
            final int RecordingSleepTimeMs = 10000;
            intervalMs = RecordingSleepTimeMs;
        }
        return intervalMs;
    }

    /**
     * Checks only modes 6 and 8, whereas isAtsMode also includes 12.
     */
    public static boolean isAtsModeCurrent() {
        if ((getMode() == 6) || (getMode() == 8)) {
            return true;
        }
        return false;
    }

    public static boolean isMode13() {
        return (mode == 13);
    }

    /**
     * Build.VERSION_CODES.M is API level 23, so this is true on Android 6.0 and later.
     */
    public static boolean isSdkAtLeast23() {
        int sdkTarget = android.os.Build.VERSION.SDK_INT;

        boolean is23 = false;

        final int SdkInt23 = android.os.Build.VERSION_CODES.M;
        if (sdkTarget >= SdkInt23) {
            is23 = true;
        }
        return is23;
    }

    /**
     * In a recording mode with a nonzero period, the rate comes from the formula. Dividing by 8.0
     * keeps the arithmetic in double, so small inputs are not truncated to zero. Example: 2048
     * gives 2048 / 8.0 * 3600 / 1024 = 900.0. Otherwise mode 11 uses 9.0 and every other case uses
     * 7.5, including a zero period in a recording mode.
     */
    public static float getStreamBitRate(int recordingBlockPeriodMin) {
        float bitRate;
        if (isRecordingMode() && (recordingBlockPeriodMin != 0)) {
            // bits per second to kilobytes per hour
            bitRate = (float) (recordingBlockPeriodMin / 8.0 * 3600 / 1024);
        } else if (mode == 11) {
            bitRate = 9.0F;
        } else {
            bitRate = 7.5F;
        }
        return bitRate;
    }

    /**
     * Mode 11 uses decimal blocks of 1000; all other modes use 1024.
     */
    public static long getBlockSize() {
        long blockSize;
        if (mode == 11) {
            final int SMB100_BLOCK_SIZE = 1 * 1000;
            blockSize = SMB100_BLOCK_SIZE;
        } else {
            final int BLOCK_SIZE = 1 * 1024;
            blockSize = BLOCK_SIZE;
        }
        return blockSize;
    }

    /**
     * Mode 5 selects the 310W firmware URL resource, and every other mode uses the 310L one.
     */
    public static String getFwUrl(Context context) {
        String url;
        if (mode == 5) {
            url = (String) context.getText(R.string.fwand_url_310w);
        } else {
            url = (String) context.getText(R.string.fwand_url_310l);
        }
        return url;
    }

    /**
     * isSupported returns true, so the result is the base URL resource followed by
     * /modelName/info.json. For example, XIT-AIR50 gives a URL ending in /XIT-AIR50/info.json.
     */
    public static String getFirmwareInfoUrl(Context context, String modelName) {
        String url = null;
        if (isSupported() == true) {
            url = (String) context.getText(R.string.fw_url_direct_airtuner);
            url += "/" + modelName + "/" + "info.json";
        }
        return url;
    }

    public static int getChannelIndex() {
        return channelIndex;
    }

    public static void setChannelIndex(int index) {
        channelIndex = index;
    }

    /**
     * Makes the same test as isMode9.
     */
    public static boolean isNoDisplayMode() {
        return getMode() == 9;
    }

    /**
     * LOLLIPOP_MR1 is API level 22, so this is true on Android 5.1 and later.
     */
    public static boolean isSdkAtLeast22() {
        int version = Build.VERSION.SDK_INT;
        return version >= Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * Matches the same exact brand and model as isHpSlate21Device, and also logs a line at error
     * level on every match.
     */
    public static boolean isHpSlateLandscape() {
        String brand = android.os.Build.BRAND;
        String model = android.os.Build.MODEL;

        if (brand.equals("hp") && model.equals("Slate 21")) {
            final String LogTag = "StationTV";
            final String LogMsg = "isDeviceLandscape true";
            AppLogger.logError(LogTag, LogMsg);
            return true;
        } else {
            return false;
        }
    }

    /**
     * isLocalBuild returns false, so this returns true at once without querying the
     * PackageManager. When the scan does run, either plugin package name counts as installed.
     */
    public static boolean hasCloudPluginInstalled(Context context) {
        if (!FeatureFlags.isLocalBuild()) {
            return true;
        }

        PackageManager packageManager = context.getPackageManager();
        List<ApplicationInfo> applist = packageManager.getInstalledApplications(0);
        for (ApplicationInfo appInfo : applist) {
            if (null != appInfo.packageName) {
                if ("lucastation".equals("lucastation")) {
                    final String CLOUD_PUGIN_PACKAGE_LUCASTATION = "jp.quavirel.lucastation.wireless.plugin.cloud";
                    if (appInfo.packageName.equals(CLOUD_PUGIN_PACKAGE_LUCASTATION)) {
                        return true;
                    }
                }
                final String CLOUD_PUGIN_PACKAGE = "jp.quavirel.xit.wireless.plugin.cloud";
                if (appInfo.packageName.equals(CLOUD_PUGIN_PACKAGE)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Looks up the lucastation plugin package with metadata and returns its versionCode. A missing
     * package, reported as NameNotFoundException, or a null result gives -1.
     */
    public static int getCloudPluginVersion(Context context) {
        PackageManager packageManager = context.getPackageManager();

        PackageInfo packageInfo = null;
        try {
            if ("lucastation".equals("lucastation")) {
                final String CLOUD_PUGIN_PACKAGE_LUCASTATION = "jp.quavirel.lucastation.wireless.plugin.cloud";
                packageInfo = packageManager.getPackageInfo(CLOUD_PUGIN_PACKAGE_LUCASTATION,
                        PackageManager.GET_META_DATA);
            } else {
                final String CLOUD_PUGIN_PACKAGE = "jp.quavirel.xit.wireless.plugin.cloud";
                packageInfo = packageManager.getPackageInfo(CLOUD_PUGIN_PACKAGE,
                        PackageManager.GET_META_DATA);
            }
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }

        if (null != packageInfo) {
            return packageInfo.versionCode;
        }
        return -1;
    }

    // Names other callers use for the members above.
    public static boolean isSlateLandscape() { return isHpSlateLandscape(); }
    /**
     * Forwards to supportsRemoteControl, so it is false for modes 6, 8, 11 and 12.
     */
    public static boolean isNotTransScanSupported() { return supportsRemoteControl(); }
    /**
     * Returns the channel index stored by setChannelIndex, not the mode.
     */
    public static int getDeviceMode() { return getChannelIndex(); }
    /**
     * Returns the messenger action string from getMessengerAction.
     */
    public static String getLogTag() { return getMessengerAction(); }
    public static boolean isEnabled() { return isFeatureEnabled(); }
    public static boolean isBroadcastSelectEnabled() { return isSupported(); }
    /**
     * Forwards to isNoDisplayMode, which is true only in mode 9.
     */
    public static boolean isLabelNameHidden() { return isNoDisplayMode(); }
    // Mode 13 (XIT-AIR50) is the terrestrial-only model with soft CAS instead of a B-CAS card: the
    // settings drop the PIN, the age limit and the card's bulletin board there, as they drop the
    // card information for the soft-CAS panel.
    public static boolean isParentalSupported() { return isNotMode13(); }
}
