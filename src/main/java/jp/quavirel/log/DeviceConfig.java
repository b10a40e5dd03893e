/*
 * Holds the network interface mode of the connected device in one static field and derives tuning
 * values from it: buffer size, timeout and a recording rate. Four modes count as ATS mode, and the
 * starting mode, Retail, is not one of them. Also defines RecordingStatus, whose integer codes are
 * what DownloadState stores.
 */
package jp.quavirel.log;

import jp.co.quavirel.AirTunerService.NetworkInterfaceModeT;

public class DeviceConfig {
    /**
     * DownloadState uses this as its default name, so names start out null.
     */
    public static final String TAG = null;

    private static NetworkInterfaceModeT mode = NetworkInterfaceModeT.NetworkInterface_Retail;

    /**
     * Set from the connected device's type on each connect (TunerServiceHandler.handleConnectDevice).
     */
    public static void setMode(NetworkInterfaceModeT networkMode) {
        mode = networkMode;
    }

    public static boolean isAtsMode() {
        return mode == NetworkInterfaceModeT.NetworkInterface_PCATS001
                || mode == NetworkInterfaceModeT.NetworkInterface_DT195
                || mode == NetworkInterfaceModeT.NetworkInterface_PCATS002
                || mode == NetworkInterfaceModeT.NetworkInterface_MAC_ATS;
    }

    public static int getBufferSize() {
        final int INIT_BUFFER_SIZE = 100;
        int bufferSize =  INIT_BUFFER_SIZE;
        if(isAtsMode()) {
            // ATSモードなら変更する
            bufferSize = 300;
        }
        return bufferSize;
    }

    public static int getTimeoutMs() {
        int timeoutMs = 0;
        if(isAtsMode()) {
            timeoutMs = 10000;
        }
        else {
            timeoutMs = 500;
        }
        return timeoutMs;
    }

    public static float getRate(int recordingSpeed) {
        float rate = 0;
        if(isAtsMode() == true && recordingSpeed != 0) {
            // In ATS mode the rate follows the speed, e.g. 8192 gives 8192 / 8 * 3600 / 1024 =
            // 3600; in ATS mode a speed of 0 falls through to the fixed rates below.
            rate = (float) (recordingSpeed / 8.0 * 3600.0 / 1024.0);
        }
        else {
            if((mode == NetworkInterfaceModeT.NetworkInterface_SMB100) ) {
                rate = 9;
            }
            else {
                rate = (float) 7.5;
            }
        }
        return rate;
    }

    public enum RecordingStatus {
        IDLE(0),
        PREPARING(1),
        RUNNING(2),
        INDEFINITE_END(3),
        DONE(4);

        private int code;

        RecordingStatus(int i) {
            code = i;
        }

        public int getCode() {
            return code;
        }

        public static RecordingStatus fromCode(int code) {
            RecordingStatus status = IDLE;
            // Any unknown code maps to IDLE; the codes are distinct, so at most one value matches.
            for(RecordingStatus value : RecordingStatus.values()) {
                if(value.getCode() == code) {
                    status = value;
                }
            }
            return status;
        }
    }
}
