/*
 * Runs a bound Android service that takes requests through a Messenger, queues a copy of each and
 * dispatches them one at a time on a worker thread to the per-device controller chosen by the top
 * four bits of msg.what. MessageHandler runs on the service's main looper. It splits what into a
 * device slot (bits 28–31) and a message id (low 28 bits), acts at once on a few ids (1002
 * disconnect and purging queued status requests), then appends a copy to pendingMessages. The
 * worker thread polls that list, takes its head under the list's lock and calls dispatchMessage,
 * which sends any returned reply to msg.replyTo. HDMI, display and USB audio observers post to
 * hdmiHandler and usbAudioHandler, which pass connection changes to every client of every device;
 * checkDeviceState reads the same observers to gate 2005 and 10005. Both onDestroy and the 1002
 * path stop the worker through waitUpdateRecordContent, and after that handleMessage drops every
 * incoming message.
 */
package jp.quavirel.xit.wireless.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;

import jp.co.quavirel.AirTunerService.Message.DeviceInfo;
import jp.quavirel.broadcast.BroadcastNotifier;
import jp.quavirel.broadcast.DisplayObserver;
import jp.quavirel.broadcast.HdmiObserver;
import jp.quavirel.broadcast.UsbObserver;
import jp.quavirel.log.AppLog;
import jp.quavirel.stationtv.util.IdentifyTerminalUtility;
import jp.quavirel.stationtv.util.LogHelper;

public class AirTunerService extends Service{
    private static final String TAG = "AirTunerService";

    /**
     * The no-argument Handler constructor binds to the looper of the thread that builds the
     * service, so handleMessage runs on the main thread. The same handler is also given to every
     * DeviceController created on 1004.
     */
    private Handler messageHandler = new MessageHandler();

    /**
     * Created in onCreate and handed out by onBind, so every client request enters through
     * MessageHandler.handleMessage.
     */
    private Messenger messenger = null;

    /**
     * Maps slot index 0–15 (the four top bits of what) to its controller. It is a
     * ConcurrentHashMap because the main-thread handlers, the worker thread and the 1002 thread
     * all read or change it.
     */
    private Map<Integer, DeviceController> devices = new ConcurrentHashMap<Integer, DeviceController>();

    /**
     * Created only below API 20, so it is null on newer systems; every use checks for null first.
     */
    private HdmiObserver hdmiMonitor = null;
    /**
     * Created only from API 17, so it is null on older systems. The 1021 case and checkDeviceState
     * use it only behind the same SDK check.
     */
    private DisplayObserver displayMonitor = null;
    /**
     * Always created in onCreate, so the 1030 case and checkDeviceState use it without a null
     * check.
     */
    private UsbObserver usbAudioMonitor = null;

    /**
     * FIFO of copied requests. Every access happens under synchronized(pendingMessages), except
     * the worker's unlocked size() poll, which is checked again under the lock.
     */
    private List<Message> pendingMessages = new ArrayList<Message>();
    /**
     * The only consumer of pendingMessages. It stays null until onCreate, and
     * waitUpdateRecordContent checks for that.
     */
    private Thread messageThread = null;
    /**
     * Volatile so the worker sees it when another thread sets it. Nothing resets it, so once set
     * it stays set for the life of the process.
     */
    private volatile boolean stopRequested = false;

    /**
     * Holds the action of the most recent bind intent. Case 1014 reuses it to build the intent the
     * restart alarm starts. It stays "" if no bind has happened.
     */
    private String lastAction = "";

    /**
     * Android calls onCreate before onBind, so messenger is already set when its binder is
     * returned here.
     */
    @Override
    public IBinder onBind(Intent intent) {

        if (intent != null) {
            lastAction = intent.getAction();
            LogHelper.logDebug(TAG, "onBind "+lastAction);
        } else {
            LogHelper.logDebug(TAG, "onBind null");
        }
        return messenger.getBinder();
    }

    /**
     * Asks the system to stop the service named by the unbinding intent, then returns the default
     * result. The base Service returns false, so onRebind is not requested.
     */
    @Override
    public boolean onUnbind(Intent intent) {

        if (intent != null) {
            LogHelper.logDebug(TAG, "onUnbind "+ intent.getAction());
        } else {
            LogHelper.logDebug(TAG, "onUnbind null");
        }

        stopService(intent);

        return super.onUnbind(intent);
    }

    /**
     * The step order matters. The messenger must exist before any bind, and the worker thread must
     * run before queued messages can be served. The observers come last because their handlers
     * only read devices.
     */
    @Override
    public void onCreate() {
        LogHelper.logDebug(TAG, "onCreate");
        AppLog.setTag(AirTunerService.class.getSimpleName());
        super.onCreate();

        // Below API 26 the service enters the foreground with notification id 1 and an empty
        // Notification. From API 26 onward this call is skipped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            startForeground(1, new Notification());
        }

        if (messenger == null) {
            messenger = new Messenger(messageHandler);
        }

        // The worker polls with 1 ms sleeps instead of wait/notify. It checks stopRequested only
        // when the queue is empty, so anything still queued is dispatched before the loop ends and
        // messageThread.join() returns.
        messageThread = new Thread(new Runnable() {
            @Override
            public void run() {
                Message readMessage;

                while(true) {
                    // This unlocked size() check is only a cheap poll. The list can be cleared by
                    // waitUpdateRecordContent between here and the locked block, which is why the
                    // size is checked again.
                    if (pendingMessages.size() == 0) {
                        try {
                            Thread.sleep(1);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        if (stopRequested) {
                            LogHelper.logDebug(TAG, "message loop break");
                            break;
                        }
                        continue;
                    }

                    // ストアされたメッセージを取り出す
                    synchronized (pendingMessages) {
                        LogHelper.logDebug(TAG, "Enter メッセージ処理");
                        if (pendingMessages.size() == 0) {
                            // Leaving the block through continue releases the lock before the loop
                            // sleeps on its next pass.
                            continue;
                        }

                        try {
                            // The head is copied into a fresh Message before removal, so what,
                            // args, data and replyTo travel with the copy that gets dispatched.
                            readMessage = new Message();
                            readMessage.copyFrom(pendingMessages.get(0));
                            pendingMessages.remove(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failed copy leaves readMessage null, so nothing is dispatched on
                            // this pass.
                            readMessage = null;
                        }
                        LogHelper.logDebug(TAG, "Exit メッセージ処理");
                    }
                    // メッセージのディスパッチ
                    if (readMessage != null) {
                        // Dispatch runs outside the lock, so handleMessage can keep queueing while
                        // a slow controller call is in progress.
                        dispatchMessage(readMessage);
                    }
                }
            }
        });
        messageThread.start();

        // On API 17–19 both observers exist and share hdmiHandler. The 1021 case and
        // checkDeviceState ask hdmiMonitor first, then displayMonitor.
        if (Build.VERSION.SDK_INT >= 17) {
            displayMonitor = new DisplayObserver(this, hdmiHandler);
        }

        if (Build.VERSION.SDK_INT < 20) {
            hdmiMonitor = new HdmiObserver(this, hdmiHandler);
        }

        // USB audio changes go to their own handler, which tells clients with id 1029.
        usbAudioMonitor = new UsbObserver(this, usbAudioHandler);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogHelper.logDebug(TAG, "onStartCommand");
        // START_NOT_STICKY means the system does not recreate the service by itself after killing
        // it. Restarts come only from binds or from the 1014 alarm.
        return START_NOT_STICKY;
    }

    /**
     * The shutdown order matters. The firmware download is cancelled and the worker is stopped
     * first, which keeps and finishes any 9007 requests. Only then are controllers destroyed, so
     * no dispatch can touch a controller being torn down.
     */
    @Override
    public void onDestroy() {
        LogHelper.logDebug(TAG, "Enter onDestroy");

        // Passing true also removes the notification posted by startForeground below API 26.
        stopForeground (true);

        // ファームウェア更新中だった場合、中断させる
        FirmwareUpdateManager.cancelDownload();

        // メッセージ処理スレッドを停止させる
        waitUpdateRecordContent();

        // The worker has been joined by this point, so this loop is the only user of the
        // controllers. Here destroy gets true, while the 1005 and 1014 paths pass false.
        for (Map.Entry<Integer, DeviceController> entry : devices.entrySet()){
            entry.getValue().destroy(true);
        }
        devices.clear();

        if (displayMonitor != null) {
            displayMonitor.stop();
        }

        if (hdmiMonitor != null) {
            try {
                // HdmiObserver is released by calling finalize() directly. Its declared Throwable
                // is caught so the rest of the teardown still runs.
                hdmiMonitor.finalize();
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }

        if (usbAudioMonitor != null) {
            usbAudioMonitor.stop();
        }

        super.onDestroy();

        LogHelper.logDebug(TAG, "Exit onDestroy");

        // Ends the whole process after the service is torn down, which also ends any threads or
        // timers the controllers left running.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * The whole body runs under the pendingMessages lock. The special handling and the enqueue
     * therefore happen as one step relative to the worker's take and to waitUpdateRecordContent's
     * filtering.
     */
    private class MessageHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            Message copyMessage;

            synchronized (pendingMessages) {
                // Once stopping has begun, requests are dropped without a reply and are never
                // queued.
                if (stopRequested) {
                    return;
                }

                // Example: what = 0x200007D5 gives slot (0x200007D5 & 0xf0000000) >>> 28 = 2 and
                // message id 0x7D5 = 2005. The unsigned shift keeps slots 8–15 positive.
                int requestDeviceId = (msg.what & 0xf0000000) >>> 28;
                int messageId = msg.what & 0xfffffff;
                LogHelper.logDebug(TAG, "handleMessage enter, deviceId:" + requestDeviceId + " messageId:" + messageId);

                // 1002 is acted on here and is also queued below. The worker thread stops the
                // message loop first, so reset() never runs while a dispatch is in progress. Running
                // it on its own thread lets this handler return without waiting for the join.
                if (messageId == 1002) {
                    LogHelper.logDebug(TAG, "MessageHandler DISCONNECT_DEVICE");
                    // A disconnect for a slot with no controller is only logged, though the
                    // message is still queued below.
                    if (!devices.containsKey(requestDeviceId)) {
                        // 未接続のデバイスからのメッセージ
                        LogHelper.logDebug(TAG, "ignore Device ID");
                    } else {
                        final DeviceController controller = devices.get(requestDeviceId);

                        if (controller != null) {
                            // The thread starts while this handler still holds the pendingMessages
                            // lock. waitUpdateRecordContent in that thread cannot filter the list
                            // until this 1002's copy has been added, so the worker either
                            // dispatches that copy first or the filter discards it.
                            new Thread(new Runnable() {

                                @Override
                                public void run() {
                                    waitUpdateRecordContent();

                                    // reset() runs only after join has returned, so the worker is
                                    // no longer dispatching anything when the hub is reset.
                                    controller.getMessengerHub().reset();
                                }
                            }).start();
                        }
                    }
                } else if (messageId == 2005 || messageId == 10005 || messageId == 13006) {
                    // 保留中の状態確認要求に成功を返して取り除く
                    ListIterator<Message> iterator = pendingMessages.listIterator(pendingMessages.size());
                    // Any of 2005, 10005 or 13006 answers every queued request of all three kinds
                    // with arg1 0 and removes it. For example, a new 10005 also clears a waiting
                    // 2005. The comparison uses the raw what, so only requests with slot bits 0
                    // match. The incoming message is queued after this loop and is not affected.
                    while (iterator.hasPrevious()) {
                        // Walking backwards from the end with a ListIterator lets
                        // iterator.remove() drop entries without skipping the next one.
                        Message requestMessage = iterator.previous();
                        // A purged 2005 also sends 2006, with an empty "String" entry, to every
                        // client of the incoming message's device, not of the purged request's
                        // device.
                        if (requestMessage.what == 2005) {
                            Message posted = Message.obtain (null, 2005);
                            posted.arg1 = 0;

                            Message broadcast = Message.obtain (null, 2006);
                            Bundle bundle = broadcast.getData();
                            bundle.putString("String", "");
                            DeviceController requestController = devices.get(requestDeviceId);
                            if (requestController != null) {
                                for (Messenger client : requestController.getClientMessengers()) {
                                    try {
                                        // Each client gets its own Message from
                                        // Message.obtain(broadcast) instead of sharing one
                                        // instance.
                                        client.send(Message.obtain(broadcast));
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            try {
                                // The arg1 0 reply goes to the sender of the purged request, so
                                // that sender's pending call gets an answer without being
                                // dispatched.
                                requestMessage.replyTo.send(posted);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                            iterator.remove();
                        } else if (requestMessage.what == 10005 || requestMessage.what == 13006) {
                            // Reuses the purged request's own what, so the requester gets back the
                            // id, including slot bits, that it sent.
                            Message posted = Message.obtain (null, requestMessage.what);
                            posted.arg1 = 0;
                            try {
                                requestMessage.replyTo.send(posted);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                            iterator.remove();
                        }
                    }
                } else if (messageId == 13024) {
                    // Same scheme for 13024: every queued 13018 gets an arg1 0 reply and is
                    // removed. dispatchMessage has no case for 13024, so this is the only handling
                    // it gets.
                    ListIterator<Message> iterator = pendingMessages.listIterator(pendingMessages.size());
                    // The match rebuilds what from the incoming slot bits plus 13018, so only
                    // 13018 requests from the same slot are purged. For example, 0x10000000|13024
                    // removes queued 0x10000000|13018 entries. The replies go to msg.replyTo, the
                    // 13024 sender, not to the purged requester.
                    while (iterator.hasPrevious()) {
                        Message requestMessage = iterator.previous();
                        if (requestMessage.what == ((msg.what & 0xf0000000) | 13018)) {
                            Message posted = Message.obtain (null, requestMessage.what);
                            posted.arg1 = 0;
                            try {
                                msg.replyTo.send(posted);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }

                            iterator.remove();
                        }
                    }
                }

                // The Looper recycles msg once handleMessage returns, so a copy is queued. This
                // includes 1002 and the ids that triggered a purge above.
                copyMessage = new Message();
                copyMessage.copyFrom(msg);
                // メッセージをストア
                pendingMessages.add(copyMessage);

                LogHelper.logDebug(TAG, "handleMessage exit, deviceId:" + requestDeviceId + " messageId:" + messageId);
            }
        }
    }

    // UPDATE_RECORD_CONTENT 以外の保留メッセージを破棄し、処理スレッドの終了を待つ
    private void waitUpdateRecordContent() {
        // Keeps only queued messages whose low 28 bits are 9007, from any slot, then sets
        // stopRequested and joins the worker. Because the worker exits only on an empty queue,
        // join returns after those kept 9007 requests have been dispatched. A later call finds the
        // thread already finished, and join returns at once.
        LogHelper.logDebug(TAG, "Enter waitUpdateRecordContent");

        if (messageThread != null) {
            synchronized (pendingMessages) {
                List<Message> noProcessRequests = new ArrayList<Message>();
                for (Message message : pendingMessages) {
                    // The slot bits are masked off, so 9007 requests from every device survive the
                    // purge.
                    if ((message.what & 0xfffffff) == 9007) {
                        LogHelper.logDebug(TAG, "add UPDATE_RECORD_CONTENT");
                        noProcessRequests.add(message);
                    }
                }
                // Clearing and re-adding under the lock keeps the 9007 messages in their original
                // order for the worker.
                pendingMessages.clear();
                pendingMessages.addAll(noProcessRequests);
            }

            // The flag is set after the lock is released. From here on, handleMessage rejects new
            // messages, and the worker ends the next time it finds the queue empty.
            stopRequested = true;
            try {
                messageThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        LogHelper.logDebug(TAG, "Exit waitUpdateRecordContent");
    }

    /**
     * Runs only on the worker thread, one message at a time, so controller calls never overlap.
     * The slot and id are decoded the same way as in MessageHandler.
     */
    private void dispatchMessage(Message msg){
        int requestDeviceId = (msg.what & 0xf0000000) >>> 28;
        int messageId = msg.what & 0xfffffff;
        LogHelper.logDebug(TAG, "requestDeviceId = " + requestDeviceId + ", messageId = " + messageId);
        Message posted = null;

        DeviceController controller = null;
        // These five ids are handled without a controller: 1004 registers a device, 1007, 1032 and
        // 1034 are service-wide, and 1014 shuts down. Every other id needs a registered slot,
        // including 1021, 1024 and 1030, even though those three never use controller. An unknown
        // slot gets no reply.
        if ((messageId != 1007)
                && (messageId != 1004)
                && (messageId != 1014)
                && (messageId != 1032)
                && (messageId != 1034)) {

            if (!devices.containsKey(requestDeviceId)) {
                // 未接続のデバイスからのメッセージ
                LogHelper.logDebug(TAG, "ignore Device ID");
                return;
            }

            // どのデバイスから来ているか識別してメッセージを振り分ける
            controller = devices.get(requestDeviceId);
        }

        // An id with no case here leaves posted null, so the sender gets no reply.
        switch (messageId) {
            case 1000:
                posted = controller.getMessengerHub().handleConnectDb(msg);
                break;
            case 1001:
                posted = controller.getMessengerHub().handleSetTimeout(msg);
                break;
            case 1002:
                posted = controller.getMessengerHub().handleDisconnectDevice(msg);
                break;
            case 1003:
                posted = controller.getMessengerHub().handleConnectDevice(msg);
                break;
            case 1004:
                Bundle bundle = msg.getData();
                // The service's class loader must be set before getParcelable so the bundle can
                // unmarshal the DeviceInfo parcelable.
                bundle.setClassLoader(getClassLoader());
                DeviceInfo newDevice = bundle.getParcelable("DeviceInfo");
                // A 1004 without a "DeviceInfo" entry is dropped without a reply.
                if (newDevice == null) {
                    break;
                }

                controller = null;

                // Slots are scanned from 0 to 15, and the first slot that is either free or holds
                // the same UDN wins. Example: with slots 0 and 2 used and slot 2 holding this UDN,
                // slot 1 is reached first and a new controller is made there. The slot index
                // becomes the device id that clients put in the top four bits.
                for (int index = 0; index < 16; index++) {
                    if (devices.containsKey(index) == false) {
                        // まだ一度も使われていない領域なので新規接続
                        controller = new DeviceController(getApplicationContext(), index, newDevice, messageHandler);
                        devices.put(index, controller);
                        break;
                    }

                    // 既に登録されているUDN？ => 再接続
                    DeviceController entry = devices.get(index);
                    // compareTo returning 0 means the two UDN strings are equal, so the existing
                    // controller is reused as a reconnect.
                    if (entry.getDeviceInfo().GetUDN().compareTo(newDevice.GetUDN()) == 0) {
                        controller = entry;
                        break;
                    }
                }

                if (controller != null) {
                    posted = controller.getMessengerHub().handleRegisterReceiver(msg);
                } else {
                    // All 16 slots are used and none matches the UDN, so the reply carries -1 in
                    // both args and nothing is registered.
                    posted = Message.obtain(null, 1004);
                    posted.arg1 = -1;
                    posted.arg2 = -1;
                }
                break;

            case 1005:
                // This goes to the hub of the slot named in what, and the releasing below depends
                // on its result.
                posted = controller.getMessengerHub().handleUnregisterReceiver(msg);

                // The controller is released only when handleUnregisterReceiver has left it with no client messengers.
                // Its slot is then free for the next 1004.
                if (controller.getClientMessengers().size() == 0) {
                    // コントローラーごと解放
                    devices.remove(requestDeviceId);
                    // The controller is removed from devices before destroy, so HDMI and USB
                    // broadcasts stop seeing it.
                    controller.destroy(false);
                }
                break;

            case 1006:
                posted = controller.getMessengerHub().handleGetDeviceInfo(msg);
                break;
            case 1007:
                // 1007 is dispatched without a device (controller is null here), so the fixed
                // interface version is answered directly.
                posted = Message.obtain(null, 1007);
                // The reply always carries arg1 1, whatever the device state.
                posted.arg1 = 1;
                break;
            case 1010:
                posted = controller.getMessengerHub().handleCheckUpdateFirmware(msg);
                break;
            case 1011:
                posted = controller.getMessengerHub().handleUpdateFirmware(msg);
                break;
            case 1013:
                posted = controller.getMessengerHub().handleAuthenticatePairing(msg);
                break;

            case 1014:
                // 時限爆弾
                final Timer timer = new Timer(true);
                timer.schedule(new TimerTask(){
                    @Override
                    public void run() {
                        LogHelper.logDebug(TAG, "時限爆弾発火！");
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }, 10000);

                // Only on terminal type 1 is a restart scheduled, 12000 ms of elapsed realtime
                // from now. The alarm starts this package's service with the last bound action.
                // ELAPSED_REALTIME does not wake the device, so the start waits until it is awake.
                if (IdentifyTerminalUtility.getTerminalType() == 1) {
                    LogHelper.logDebug(TAG, "再起動アラーム設定");
                    long triggerAtMillis = SystemClock.elapsedRealtime() + 12000;
                    AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
                    Intent intent = new Intent(lastAction).setPackage(getPackageName());
                    // FLAG_IMMUTABLE is required for PendingIntents created on newer Android
                    // releases.
                    PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent , PendingIntent.FLAG_IMMUTABLE);
                    am.set(AlarmManager.ELAPSED_REALTIME, triggerAtMillis, pendingIntent);
                }

                // Every controller is destroyed with false before the process ends. posted stays
                // null, so the 1014 sender gets no reply.
                for (Map.Entry<Integer, DeviceController> entry : devices.entrySet()){
                    entry.getValue().destroy(false);
                }
                devices.clear();

                android.os.Process.killProcess(android.os.Process.myPid());
                break;

            case 1015:
                posted = controller.getMessengerHub().handleIsConnectedDevice(msg);
                break;
            case 1016:
                posted = controller.getMessengerHub().handleCopyFirmwareToLocal(msg);
                break;
            case 1017:
                posted = controller.getMessengerHub().handleFormatDrive(msg);
                break;

            // The reply's arg1 is 1 when hdmiMonitor reports HDMI on or, from API 17, an external
            // display is connected, and 0 otherwise.
            case 1021:
            {
                posted = Message.obtain(null, 1021);

                boolean hdmiConnected = false;
                if (hdmiMonitor != null) {
                    hdmiConnected = hdmiMonitor.isHdmiOn();
                }

                if (!hdmiConnected && (Build.VERSION.SDK_INT >= 17)) {
                    // displayMonitor was created under the same SDK condition, so it is non-null
                    // here.
                    hdmiConnected = displayMonitor.isExternalDisplayConnected2();
                }

                if (hdmiConnected) {
                    posted.arg1 = 1;
                } else {
                    posted.arg1 = 0;
                }
            }

            break;

            case 1022:
                posted = controller.getMessengerHub().handleCancelUpdateFirmware(msg);
                break;
            case 1024:
                // Always answered with arg1 0, with no controller call.
                posted = Message.obtain(null, 1024);
                posted.arg1 = 0;
                break;
            case 1025:
                posted = controller.getMessengerHub().handleQueue(msg);
                break;
            case 1026:
                posted = controller.getMessengerHub().handleStartUpdateCache(msg);
                break;

            case 1030:
                posted = Message.obtain(null, 1030);
                // The USB audio observer's state is reported as 1 or 0.
                posted.arg1 = usbAudioMonitor.isConnected() ? 1 : 0;
                break;

            case 1031:
                posted = controller.getCloudPluginInterface().handleStart(msg);
                break;
            case 1032:
                // Firmware download runs through the static FirmwareUpdateManager, so no device is
                // needed. 1034 cancels it and sends no reply.
                posted = FirmwareUpdateManager.downloadFirmware(getApplicationContext(), msg);
                break;
            case 1034:
                FirmwareUpdateManager.cancelDownload();
                break;
            case 1035:
                posted = controller.getMessengerHub().handleOpenStreamPort(msg);
                break;

            case 2000:
                posted = controller.getBroadcastController().handleStartChannelSearch(msg);
                break;
            case 2001:
                posted = controller.getBroadcastController().handleStopChannelSearch(msg);
                break;
            case 2002:
                posted = controller.getBroadcastController().handleStartChannelScan(msg);
                break;
            case 2003:
                posted = controller.getBroadcastController().handleGetChannelScanProgress(msg);
                break;
            case 2004:
                posted = controller.getBroadcastController().handleStopChannelScan(msg);
                break;
            case 2005:
                // A select request goes to the controller only when checkDeviceState returns 0.
                // Otherwise the state is the reply's arg1; for example, with HDMI connected the
                // sender gets arg1 -2 and handleSelectChannel is not called.
                int deviceState = checkDeviceState(controller.getBroadcastNotifier());
                if (deviceState == 0) {
                    posted = controller.getBroadcastController().handleSelectChannel(msg);
                } else {
                    posted = Message.obtain(null, 2005);
                    posted.arg1 = deviceState;
                }
                break;
            case 2007:
                posted = controller.getBroadcastController().handleIsDoneChannelScan(msg);
                break;
            case 2008:
                posted = controller.getBroadcastController().handleGetAreaInfo(msg);
                break;
            case 2009:
                posted = controller.getBroadcastController().handleGetChannelScanProgressInfo(msg);
                break;
            case 2011:
                posted = controller.getBroadcastController().handleGetLastAirTunerState(msg);
                break;
            case 2012:
                posted = controller.getBroadcastController().handleLogo(msg);
                break;
            case 2014:
                posted = controller.getBroadcastController().handleChangedChannelSetting(msg);
                break;
            case 2015:
                posted = controller.getBroadcastController().handleChangedThumbCommunication(msg);
                break;

            case 3000:
                posted = controller.getTunerHandler().getCasInfo(msg);
                break;
            case 3002:
                posted = controller.getTunerHandler().setAttenuator(msg);
                break;
            case 3003:
                posted = controller.getTunerHandler().handleNoop(msg);
                break;
            case 3004:
                posted = controller.getTunerHandler().getTunerInfo(msg);
                break;
            case 3007:
                posted = controller.getTunerHandler().setParentalPin(msg);
                break;
            case 3008:
                posted = controller.getTunerHandler().getParentalPin(msg);
                break;
            case 3009:
                posted = controller.getTunerHandler().clearParentalPin(msg);
                break;
            case 3010:
                posted = controller.getTunerHandler().setParentalAge(msg);
                break;
            case 3011:
                posted = controller.getTunerHandler().getParentalAge(msg);
                break;
            case 3012:
                posted = controller.getTunerHandler().setPictLevelRange(msg);
                break;
            case 3013:
                posted = controller.getTunerHandler().setParentalSetting(msg);
                break;

            case 4002:
                posted = controller.getBroadcastNotifier().getBroadcastReferenceTime(msg);
                break;
            case 4003:
                posted = controller.getBroadcastNotifier().getBoardInfo(msg);
                break;
            case 4006:
                posted = controller.getBroadcastNotifier().getAutoMessageInfo(msg);
                break;
            case 4010:
                posted = controller.getBroadcastNotifier().setEmmMail(msg);
                break;
            case 4011:
                posted = controller.getBroadcastNotifier().setReceiverMessage(msg);
                break;

            case 5000:
                posted = controller.getProgramHandler().getCurrentProgram(msg);
                break;
            case 5001:
                posted = controller.getProgramHandler().getTestProgram(msg);
                break;
            case 5002:
                posted = controller.getProgramHandler().startFetch(msg);
                break;
            case 5003:
                posted = controller.getProgramHandler().stopFetch(msg);
                break;
            case 5006:
                posted = controller.getProgramHandler().startFetchAll(msg);
                break;
            case 5007:
                posted = controller.getProgramHandler().stopAllFetchers(msg);
                break;
            case 5011:
                posted = controller.getProgramHandler().getEpgScanProgress(msg);
                break;
            case 5012:
                posted = controller.getProgramHandler().startEpgScan(msg);
                break;
            case 5013:
                posted = controller.getProgramHandler().stopEpgScan(msg);
                break;

            case 6000:
                posted = controller.getPreviewMessageHandler().handleNoOp(msg);
                break;
            case 6001:
                posted = controller.getPreviewMessageHandler().handleInitPreview(msg);
                break;
            case 6002:
                posted = controller.getPreviewMessageHandler().handleFinalizePreview(msg);
                // After the preview is finalized, the video output and caption are cleared on the
                // same controller's output interface.
                controller.getOutputInterface().clearVideoOutput();
                controller.getOutputInterface().clearCaption();
                break;

            case 7001:
                posted = controller.getOutputInterface().handleNoOp(msg);
                break;
            case 7002:
                posted = controller.getOutputInterface().handleVideoOutputPosition(msg);
                break;
            case 7003:
                posted = controller.getOutputInterface().handleAudioEsIndex(msg);
                break;
            case 7004:
                posted = controller.getOutputInterface().handleDualMonoMode(msg);
                break;
            case 7005:
                posted = controller.getOutputInterface().handleCaptionFont(msg);
                break;
            case 7006:
                posted = controller.getOutputInterface().handleSubtitleSetting(msg);
                break;
            case 7008:
                posted = controller.getOutputInterface().handleTextSuperSetting(msg);
                break;
            case 7009:
                posted = controller.getOutputInterface().handleTextSuperPosition(msg);
                break;
            case 7014:
                posted = controller.getOutputInterface().handleAudioDelay(msg);
                break;

            case 8000:
                posted = controller.getReserveInterface().removeReservation(msg);
                break;
            case 8001:
                posted = controller.getReserveInterface().updateReservation(msg);
                break;
            case 8003:
                posted = controller.getReserveInterface().addReservation(msg);
                break;
            case 8006:
                posted = controller.getReserveInterface().getCommandSettings(msg);
                break;
            case 8007:
                posted = controller.getReserveInterface().setCommandSettings(msg);
                break;
            case 8008:
                posted = controller.getReserveInterface().commandTest(msg);
                break;
            case 8009:
                posted = controller.getReserveInterface().testReservation(msg);
                break;
            case 8010:
                posted = controller.getReserveInterface().addReservationList(msg);
                break;
            case 8011:
                posted = controller.getReserveInterface().cancelReservationList(msg);
                break;
            case 8012:
                posted = controller.getReserveInterface().testReservationMulti(msg);
                break;

            case 9000:
                posted = controller.getRecordContentManager().handleLegacyString(msg);
                break;
            case 9001:
                posted = controller.getRecordContentManager().handleLegacyArg(msg);
                break;
            case 9002:
                posted = controller.getRecordContentManager().handleNoop(msg);
                break;
            case 9006:
                posted = controller.getRecordContentManager().handleDeleteRecordContent(msg);
                break;
            case 9007:
                posted = controller.getRecordContentManager().handleUpdateRecordContent(msg);
                break;
            case 9010:
                posted = controller.getRecordContentManager().handleGetThumbnail(msg);
                break;
            case 9012:
                posted = controller.getRecordContentManager().getRecordedSize(msg);
                break;
            case 9013:
                posted = controller.getRecordContentManager().updateRecordContentList(msg);
                break;
            case 9014:
                posted = controller.getRecordContentManager().cancelUpdateList(msg);
                break;
            case 9015:
                posted = controller.getRecordContentManager().removeRecordContentList(msg);
                break;
            case 9016:
                posted = controller.getRecordContentManager().cancelRemoveList(msg);
                break;
            case 9017:
                posted = controller.getRecordContentManager().getRecordingState2(msg);
                break;
            case 9018:
                posted = controller.getRecordContentManager().setRecordingState(msg);
                break;
            case 9020:
                posted = controller.getRecordContentManager().startCopyCount(msg);
                break;
            case 9021:
                posted = controller.getRecordContentManager().checkRecordContent(msg);
                break;

            case 10000:
                posted = controller.getPlayMessageHandler().handleNoOp1(msg);
                break;
            case 10001:
                posted = controller.getPlayMessageHandler().handleNoOp2(msg);
                break;
            case 10002:
                posted = controller.getPlayMessageHandler().handlePause(msg);
                break;
            case 10003:
                posted = controller.getPlayMessageHandler().handleReplay(msg);
                break;
            case 10004:
                posted = controller.getPlayMessageHandler().handleGetPosition(msg);
                break;
            case 10005:
                // Streaming starts under the same gate as 2005, so the same -2, -4 or -5 codes
                // come back when it is refused. 13006 has no such gate.
                int deviceState2 = checkDeviceState(controller.getBroadcastNotifier());
                if (deviceState2 == 0) {
                    posted = controller.getPlayMessageHandler().handleStartStreaming(msg);
                } else {
                    posted = Message.obtain(null, 10005);
                    posted.arg1 = deviceState2;
                }
                break;
            case 10006:
                posted = controller.getPlayMessageHandler().handleStopStreaming(msg);
                break;
            case 10009:
                posted = controller.getPlayMessageHandler().handleGetAirTunerTime(msg);
                break;

            case 11000:
                posted = controller.getCommandHandler().handleResetAirTuner(msg);
                break;
            case 11001:
                posted = controller.getCommandHandler().handleSetWifiInfo(msg);
                break;
            case 11002:
                posted = controller.getCommandHandler().handleGetWifiInfo(msg);
                break;
            case 11003:
                posted = controller.getCommandHandler().handleSetTranscodeSettings(msg);
                break;
            case 11004:
                posted = controller.getCommandHandler().handleGetTranscodeSettings(msg);
                break;
            case 11007:
                posted = controller.getCommandHandler().handleGetConnectionState(msg);
                break;
            case 11008:
                posted = controller.getCommandHandler().handleGetLogLevel(msg);
                break;
            case 11009:
                posted = controller.getCommandHandler().handleSetLogLevel(msg);
                break;
            case 11010:
                posted = controller.getCommandHandler().handleSetRemoteSettings(msg);
                break;
            case 11011:
                posted = controller.getCommandHandler().handleGetRemoteSettings(msg);
                break;
            case 11012:
                posted = controller.getCommandHandler().handleSetNexTvForumSettings(msg);
                break;
            case 11013:
                posted = controller.getCommandHandler().handleGetNexTvForumSettings(msg);
                break;

            case 13000:
                posted = controller.getMoveInterface().startCopy(msg);
                break;
            case 13001:
                posted = controller.getMoveInterface().cancelCopy(msg);
                break;
            case 13002:
                posted = controller.getMoveInterface().getCopyProgress(msg);
                break;
            case 13003:
                posted = controller.getMoveInterface().removeCopyContent(msg);
                break;
            case 13004:
                posted = controller.getMoveInterface().removeCopyContentList(msg);
                break;
            case 13006:
                posted = controller.getMoveInterface().startStreaming(msg);
                break;
            case 13007:
                posted = controller.getMoveInterface().getPlayPosition(msg);
                break;
            case 13008:
                posted = controller.getMoveInterface().pause(msg);
                break;
            case 13009:
                posted = controller.getMoveInterface().replay(msg);
                break;
            case 13011:
                posted = controller.getMoveInterface().setLabel(msg);
                break;
            case 13014:
                posted = controller.getMoveInterface().setProtection(msg);
                break;
            case 13015:
                posted = controller.getMoveInterface().updateCopyContentList(msg);
                break;
            case 13016:
                posted = controller.getMoveInterface().getLogo(msg);
                break;
            case 13018:
                posted = controller.getMoveInterface().getThumbnailLocal(msg);
                break;
            case 13023:
                posted = controller.getMoveInterface().getStorageId(msg);
                break;
            case 13025:
                posted = controller.getMoveInterface().cancelUpdateCopyContentList(msg);
                break;
            case 13026:
                posted = controller.getMoveInterface().cancelRemoveCopyContentList(msg);
                break;
        }

        LogHelper.logDebug(TAG, "handleMessage exit requestDeviceId = " + requestDeviceId + ", messageId = " + messageId);

        // Only a non-null result is sent back. RemoteException from a client that has gone is
        // logged and the worker goes on.
        if (posted != null) {
            try {
                // 応答を返す
                msg.replyTo.send(posted);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shared by DisplayObserver and HdmiObserver. It runs on the main looper while the worker may
     * be changing devices, and the ConcurrentHashMap iterator tolerates that without throwing.
     */
    private Handler hdmiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            LogHelper.logDebug(TAG, "NOTIFY_HDMI_CONNECTION_CHANGED " + msg.arg1);
            // Every client of every registered device gets 1020 with the observer's arg1. On a
            // connection (non-zero arg1), each stream control's handleFinalizePreview is called with null first.
            Message notifyAV = Message.obtain(null, 1020);
            notifyAV.arg1 = msg.arg1;

            // Any non-zero arg1 from the observer counts as connected. Only 0 means disconnected.
            boolean hdmiConnected = msg.arg1 == 0? false : true;

            // デバイスの数だけ繰り返す
            for (Map.Entry<Integer, DeviceController> device : devices.entrySet()){
                DeviceController controller = device.getValue();

                // 接続された場合はストリーム制御に通知する
                if (hdmiConnected) {
                    controller.getPreviewMessageHandler().handleFinalizePreview(null);
                }

                // 全ての関連オブジェクトに通知を送る
                for (Messenger client : controller.getClientMessengers()) {
                    try {
                        client.send(Message.obtain(notifyAV));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    /**
     * Works like hdmiHandler but for UsbObserver: clients get 1029 with the observer's arg1, and
     * on any non-zero arg1 each preview is finalized with null first.
     */
    private Handler usbAudioHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            LogHelper.logDebug(TAG, "NOTIFY_USB_AUDIO_CONNECTION_CHANGED " + msg.arg1);
            Message notifyAV = Message.obtain(null, 1029);
            notifyAV.arg1 = msg.arg1;

            boolean usbConnected = msg.arg1 == 0? false : true;

            // デバイスの数だけ繰り返す
            for (Iterator<Map.Entry<Integer, DeviceController>> iterator = devices.entrySet().iterator(); iterator.hasNext();){
                DeviceController controller = iterator.next().getValue();

                // 接続された場合はストリーム制御に通知する
                if (usbConnected) {
                    // The preview is finalized before clients are told, so on a connection they
                    // learn of it after output has already stopped.
                    controller.getPreviewMessageHandler().handleFinalizePreview(null);
                }

                // 全ての関連オブジェクトに通知を送る
                for (Messenger client : controller.getClientMessengers()) {
                    try {
                        client.send(Message.obtain(notifyAV));
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };

    // 0: 正常, -2: HDMI 接続中, -4: 通知側が無効, -5: USB オーディオ接続中
    private int checkDeviceState(BroadcastNotifier notifier) {
        // The checks have a fixed priority: HDMI or an external display first, then a disabled
        // notifier, then USB audio. For example, HDMI on with USB audio also connected returns -2,
        // not -5. Only when all three checks pass is 0 returned.
        int deviceState = 0;

        boolean hdmiConnected = false;
        if (hdmiMonitor != null) {
            hdmiConnected = hdmiMonitor.isHdmiOn();
        }

        if ((hdmiConnected == false) && (Build.VERSION.SDK_INT >= 17)) {
            // displayMonitor exists whenever the SDK is 17 or higher, because onCreate uses the
            // same condition.
            hdmiConnected = displayMonitor.isExternalDisplayConnected2();
        }

        boolean usbConnected = usbAudioMonitor.isConnected();
        // Reads the notifier of the device whose request is being checked, so the -4 result is per
        // device. The HDMI and USB results apply to the whole service.
        boolean recPlay = notifier.isEnabled();

        if (hdmiConnected) {
            deviceState = -2;
        } else if (recPlay == false) {
            deviceState = -4;
        } else if (usbConnected) {
            deviceState = -5;
        }

        return deviceState;
    }
}
