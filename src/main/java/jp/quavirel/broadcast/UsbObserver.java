/*
 * Reports whether a USB audio device is connected by posting messages with what 0 and arg1 1
 * (connected) or 0 (not connected) to the supplied Handler. On API 17 and above it registers a
 * broadcast receiver for USB attach and detach and re-checks on each event. Below that it runs a
 * background thread that polls once per interval and posts only when the result changes. Both
 * paths share the connected flag, and stop() undoes whichever setup the constructor chose.
 * Detection first reads a kernel switch-state file, then falls back to scanning UsbManager's
 * device list for audio-class devices or interfaces.
 */
package jp.quavirel.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import jp.quavirel.stationtv.util.LogHelper;

public class UsbObserver {

    private final Context context;
    private final Handler handler;

    /**
     * Last reported state; the polling thread compares against it so it posts only changes, while
     * the receiver overwrites it on every event.
     */
    private boolean connected = false;

    private Thread pollThread = null;
    /**
     * volatile so the polling thread sees the write stop() makes from another thread.
     */
    private volatile boolean stopRequested = false;
    /**
     * Delay between polls on the pre-API-17 path; 1000 means about one check per second plus the
     * time the check itself takes.
     */
    private static int pollIntervalMs = 1000;

    public UsbObserver(Context context, Handler handler) {
        LogHelper.logWarn("StationTV","UsbObserver コンストラクタ");
        this.context = context;
        this.handler = handler;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            context.registerReceiver(usbReceiver, filter);
        } else {
            pollThread = new Thread(new Runnable() {
                public void run() {
                    while (!stopRequested) {
                        boolean currentConnected = hasUsbAudioDevice(context);
                        // connected starts false, so the first poll posts nothing when no device
                        // is present, posts arg1 1 once one appears, and a later removal posts
                        // arg1 0.
                        if (handler != null && connected != currentConnected) {
                            connected = currentConnected;
                            Message msg = Message.obtain(null, 0);
                            msg.arg1 = connected ? 1 : 0;
                            handler.sendMessage(msg);
                        }
                        try {
                            // An interrupt is only logged and the loop carries on, so only
                            // stopRequested ends it.
                            Thread.sleep(pollIntervalMs);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            pollThread.start();
        }
    }

    public void stop() {
        // Uses the same version test as the constructor, so it tears down the mechanism that was
        // actually set up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            context.unregisterReceiver(usbReceiver);
        } else {
            if (pollThread != null) {
                stopRequested = true;
                try {
                    // Waits for the current iteration, which includes a sleep of up to one poll
                    // interval, so stop() can block its caller for about that long.
                    pollThread.join();
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                pollThread = null;
            }
        }
        connected = false;
    }

    /**
     * Queries the hardware on each call rather than returning the cached connected flag.
     */
    public boolean isConnected() {
        return hasUsbAudioDevice(context);
    }

    // USBイベント通知
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogHelper.logWarn("StationTV", "USBイベント通知 " + intent.toString());
            String action = intent.getAction();
            // Both actions re-run the full check instead of inspecting the intent's device, so
            // attaching or detaching an unrelated device still posts the current overall state.
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) ||
                UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                connected = hasUsbAudioDevice(UsbObserver.this.context);
                if (handler != null) {
                    Message msg = Message.obtain(null, 0);
                    msg.arg1 = connected ? 1 : 0;
                    handler.sendMessage(msg);
                }
            }
        }
    };

    /**
     * USBオーディオデバイスが接続されているかを判定する
     */
    private boolean hasUsbAudioDevice(Context context) {
        // The kernel switch file is checked first; a positive answer skips the UsbManager scan.
        boolean usbAudioConnected = isUsbAudioConnected();
        if(usbAudioConnected) {
            return usbAudioConnected;
        }

        UsbManager manager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            LogHelper.logWarn("StationTV","UsbManager is null");
            return false;

        }

        LogHelper.logWarn("StationTV","UsbObserver: deviceList" + manager.getDeviceList().size());

        // A device counts if its class is audio, or if its class is per-interface and any of its
        // interfaces is audio; devices of other classes are skipped.
        for (Object entry : manager.getDeviceList().values()) {
            if (!(entry instanceof UsbDevice)) {
                continue;
            }
            UsbDevice device = (UsbDevice) entry;
            int deviceClass = device.getDeviceClass();
            LogHelper.logWarn("StationTV","UsbDevice DeviceClass:" + deviceClass);
            if (deviceClass == UsbConstants.USB_CLASS_AUDIO) {
                return true;
            } else if (deviceClass == UsbConstants.USB_CLASS_PER_INTERFACE) {
                int interfaceCount = device.getInterfaceCount();
                for (int j = 0; j < interfaceCount; ++j) {
                    UsbInterface iface = device.getInterface(j);
                    if (iface == null) {
                        LogHelper.logWarn("StationTV","UsbInterface is null");
                        continue;

                    } else {
                        int ifaceDeviceClass = iface.getInterfaceClass();
                        LogHelper.logWarn("StationTV","UsbInterface DeviceClass:" + ifaceDeviceClass);
                        if (ifaceDeviceClass == UsbConstants.USB_CLASS_AUDIO) {
                            return true;
                        }
                    }

                }
            }
        }

        return false;
    }

    public boolean isUsbAudioConnected() {

        //if usb audio connected ,return true.else return false
        File usbaudiodev = new File("/sys/class/switch/usb_audio/state");
        int devstate = 0,len;
        FileReader reader = null;
        int  BUF_LEN=1024;
        char[] buf = new char[BUF_LEN];

        // A missing file is treated as state 0, disconnected.
        if(usbaudiodev.exists()) {
            try {
                reader = new FileReader("/sys/class/switch/usb_audio/state");
                len = reader.read(buf, 0, BUF_LEN);
                // The text read is trimmed and parsed as an integer, so a file holding 1 followed
                // by a newline gives 1; a read or parse failure is caught below and leaves
                // devstate at 0.
                devstate = Integer.valueOf((new String(buf, 0, len)).trim()).intValue();
                LogHelper.logWarn("StationTV","GetUsbAudioConnectedState state = " + devstate);
            }
            catch  (FileNotFoundException e) {
                LogHelper.logDebug("StationTV", "This kernel does not have USB support");
                devstate = 0;
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if(reader != null) {
                    try {
                        reader.close();
                    }catch(IOException e) {
                        e.printStackTrace();
                    }
                }
            }

        }
        else
        {
            devstate = 0;
        }

        if(devstate ==0) {
            return false;
        }

        // Only the value 1 means connected; 0 or any other number, such as 2, returns false.
        return (devstate==1);
    }


}
