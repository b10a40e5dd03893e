/*
 * Manages recorded contents copied to this terminal or its SD card on behalf of service clients.
 * It starts, cancels and polls copies through VenenoManage, deletes contents, sets labels and
 * protection, stores and serves thumbnails, and plays copied files on the m_move player. A loader
 * thread reads the content info of each contents directory and writes it into the "copycontent"
 * table, and deletions, label and protection changes, finished copies and storage broadcasts
 * restart that loader. Per-file operations look up the file's "inSdCard" value in that table to
 * pick a directory, then switch VenenoManage to it while holding its lock. Bulk removal and
 * protection updates run on worker threads that reply per item, and release cancels and joins
 * every thread.
 */
package jp.quavirel.broadcast;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.quavirel.AirTunerService.ControlInterface;
import jp.co.quavirel.AirTunerService.ControlInterfaceMoveContents;
import jp.co.quavirel.AirTunerService.IdChecker;
import jp.co.quavirel.AirTunerService.LocalContentsParams;
import jp.co.quavirel.AirTunerService.MoveParams;
import jp.co.quavirel.AirTunerService.Message.RecordContentInfo;
import jp.co.quavirel.AirTunerService.ReturnValue;
import jp.co.quavirel.AirTunerService.ThumbnailInfo;
import jp.co.quavirel.AirTunerService.VenenoManage;
import jp.quavirel.stationtv.util.LogHelper;
import jp.quavirel.stationtv.util.SdCardUtility;

public class MoveInterface implements ControlInterface.ThumbnailCallback {
    
    /**
     * Rebuilds the "copycontent" rows off the calling thread. When inSdCard is true, only the
     * terminal's contents directory is read. When it is false, the SD card directory is read as
     * well. Only restartCopyContentLoader creates one, and it first cancels and joins the previous
     * loader.
     */
    private class CopyContentLoaderThread extends Thread {
        
        /**
         * This is volatile because cancel is called from other threads (restartCopyContentLoader,
         * release) while run polls the flag between steps.
         */
        private volatile boolean cancelled = false;
        private boolean inSdCard = false;
        
        public CopyContentLoaderThread(boolean inSdCard){
            this.inSdCard = inSdCard;
        }
        
        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            loadCopyContentList(this.inSdCard);
        }

        /**
         * Terminal rows are collected first, then SD card rows, into one list. A cancel seen
         * before the insert means this loader writes nothing and sends no 13022. A cancel seen
         * after the second check still lets the insert and notification go ahead.
         */
        private void loadCopyContentList(boolean loadLocalFromLocalSdCard){

            LogHelper.logWarn(TAG, "Enter getCopyContentList");
            
            List<ContentValues> clist = new ArrayList<ContentValues>();
            
            // The terminal directory is always read. Its rows get inSdCard 0.
            collectContentValues(true, clist);
            if (cancelled){
                return;
            }
            if (!loadLocalFromLocalSdCard){
                collectContentValues(false, clist);
            }
            if (cancelled){
                return;
            }
            
            // Rows from both directories are written in a single call, after all collecting is
            // done.
            TunerDbAccess.insertRows(context, "copycontent", clist, true, null, null);
            
            // reset clist
            clist.clear();
            
            // 13022 is sent to every registered client once the table write returns.
            Message notifyMsg = Message.obtain(null, 13022);
            // Tells clients which scope was loaded: 0 for local only, 1 when the SD card was
            // included. Each client gets its own copy.
            notifyMsg.arg1 = loadLocalFromLocalSdCard ? 0 : 1;
            for (Messenger messenger : serviceContext.getClientMessengers()) {
                try {
                    messenger.send(Message.obtain(notifyMsg));
                }
                catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
            LogHelper.logWarn(TAG, "Exit getCopyContentList");
        }
        
        /**
         * Reads one directory's content info and appends one ContentValues per non-null entry. A
         * null directory (no card path or no terminal string) or a nonzero error from VenenoManage
         * leaves clist unchanged.
         */
        private void collectContentValues(boolean loadLocalFromLocalSdCard, List<ContentValues> clist){
            
            String contentsPath = getContentsPath(context, loadLocalFromLocalSdCard);
            if (contentsPath == null){
                return;
            }

            ReturnValue ret;
            // The lock stops a request handler or worker thread from switching the directory
            // between this switch and the read that depends on it.
            synchronized (venenoManage) {
                venenoManage.switchLocalContentsDBDir(contentsPath);
                ret = venenoManage.getLocalContentInfoArray();
            }
            if (ret.getError() != 0) {
            	return;
            }
            
            Object[] objects = ret.getObjectArray();
            LogHelper.logWarn(TAG, "list size = " + objects.length);
            // The cancel flag is checked before each entry, so a large directory stops within one
            // entry of a cancel.
            for (Object o : objects) {
                if (cancelled){
                    return;
                }

                LocalContentsParams param = (LocalContentsParams)o;
                if (param == null) {
                    LogHelper.logWarn(TAG, "LocalContentsParams == null");
                    continue;
                }
                ContentValues cvalue = new ContentValues();
                cvalue.put("title", param.getTitle());
                // objectId and contentUri both hold the file path. resolveContentsDir and
                // getFilePathFromObjectId2 use objectId to find the file again.
                cvalue.put("objectId", param.getFilePath());
                cvalue.put("dlnaObjectId", param.getDlnaObjectID());
                cvalue.put("serverId", param.getServerID());
                cvalue.put("contentUri", param.getFilePath());
                cvalue.put("channelName", param.getChannelName());
                // A channel number that is not a valid int leaves channelNr unset for that row;
                // the row itself is still added.
                try{
                    String channelNrStrg = param.getChannelNumber();
                    LogHelper.logWarn(TAG, "channelNr = " + channelNrStrg);
                    cvalue.put("channelNr", Integer.parseInt(channelNrStrg));
                }
                catch(NumberFormatException ex){
                    LogHelper.logWarn(TAG, ex.getMessage() + ", " + param.getFilePath());
                }
                cvalue.put("channelTableID", param.getChannelTableID());
                cvalue.put("serviceId", param.getServiceID());
                cvalue.put("broadcastType", param.getBroadcastType());
                // Only the first genre code is stored. Without codes (null), genre1 stays unset.
                if (param.getGenreCodes() != null){
                    cvalue.put("genre1", param.getGenreCodes()[0]);
                }
                cvalue.put("duration", param.getDuration() / 1000);
                cvalue.put("description", param.getDescription());
                cvalue.put("longDescription", param.getLongDescription());
                cvalue.put("rating", param.getRating());
                cvalue.put("caProgramInfo", param.getCaProgramInfo());
                cvalue.put("copyQuality", param.getCopyQuality());
                cvalue.put("protection", param.getProtection());
                cvalue.put("label", param.getLabel());
                cvalue.put("resumeOffset", param.getResumePos());
                cvalue.put("startOffset", param.getOffset());
                cvalue.put("creationTime", param.getCreationTime());
                // Terminal rows get 0 and SD card rows get 1. resolveContentsDir maps these values
                // back to a directory.
                cvalue.put("inSdCard", loadLocalFromLocalSdCard ? 0 : 1);
                clist.add(cvalue);                
            }
        }
    }
    
    /**
     * Deletes each path in objIds through deleteCopyContent, forwarding every 13003 reply to msgr.
     * It then reloads the table and sends 13004. removeCopyContentList sets msgr, objIds and owner
     * before start.
     */
    private class RemoveCopyContentListThread extends Thread {
        
        private Messenger msgr;
        private String[] objIds;
        private volatile boolean cancelled;
        
        MoveInterface owner = null;

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            
            Message returnMsg = Message
                    .obtain(null, 13004);
            
            LogHelper.logWarn(TAG, "RemoveCopyContentListThread: size = " + objIds.length);
            List<String> doneList = new ArrayList<String>();
            
            // A cancel skips the remaining paths, but the reload and the final 13004 still happen.
            for (String objId : objIds){
                if (cancelled){
                    break;
                }
                
                Message message = owner.deleteCopyContent(objId);
                int ret = message.arg1;
                if (ret == 0){
                    doneList.add(objId);
                }
                try {
                    msgr.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
            // reload the copy content list
            owner.startCopyContentList();
            
            try {
                msgr.send(returnMsg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Writes the protection of each RecordContentInfo through updateCopyContent and forwards each
     * 13012 reply to messenger. The table is reloaded only if at least one update returned 0. The
     * success count then goes to every client as 13013, and 13015 goes to the requester.
     */
    private class CopyContentListThread extends Thread {
        
        private List<RecordContentInfo> recordList;
        private Messenger messenger;
        private volatile boolean cancelled;
        
        MoveInterface owner = null;

        public void cancel() {
            cancelled = true;
        }
        
        @Override
        public void run() {
            
            LogHelper.logWarn(TAG, "UpdateCopyContentListThread.run() IN");
            
            Message notifyMsg = Message
                    .obtain(null, 13015);
            
            LogHelper.logWarn(TAG, "UpdateCopyContentList: size = " + recordList.size());
            List<RecordContentInfo> doneList = new ArrayList<RecordContentInfo>();
            
            // A cancel stops before the next record. The reload, count and closing messages still
            // cover the records already handled.
            for (RecordContentInfo info : recordList){
                if (cancelled){
                    break;
                }
                
                Message message = owner.updateCopyContent(info);
                int ret = message.arg1;
                if (ret == 0){
                    doneList.add(info);
                }
                try {
                    messenger.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
            if (doneList.size() > 0){
                owner.startCopyContentList();
            }

            // notify all clients of the number of updated contents
            Message msg = Message.obtain(null, 13013);
            // For example, 5 records of which 3 returned 0 give arg1 = 3, even if the 5 were cut
            // short by a cancel.
            msg.arg1 = doneList.size();
            for (Messenger msgr : owner.serviceContext.getClientMessengers()) {    
                try {
                    msgr.send(Message.obtain(msg));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            
            try {
                messenger.send(notifyMsg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

    }
    
    private ServiceContext serviceContext = null;
    
    /**
     * Tuner control, used to fetch thumbnails and to stop its preview before local playback.
     */
    private ControlInterface control;
    /**
     * Player for copied local files, used by startStreaming, pause, replay and getPlayPosition.
     */
    private ControlInterfaceMoveContents m_move;
    private Context context;
    
    /**
     * Only the most recently started thread of each kind is kept. The cancel handlers and release
     * act on that one.
     */
    private RemoveCopyContentListThread removeListThread;
    private CopyContentListThread listThread;
    private CopyContentLoaderThread loaderThread;
        
    /**
     * Shared by every thread here. Each switchLocalContentsDBDir call and the call that relies on
     * the switched directory run inside synchronized (venenoManage).
     */
    private VenenoManage venenoManage;
    
    private static final String TAG = "MoveInterface";
    
    private BroadcastReceiver notifyReceiver = null;
    
    /**
     * Built by DeviceController with the device's two players. Registers the thumbnail callback and
     * a storage receiver (both removed in release) and loads the "copycontent" table once.
     */
    public MoveInterface(ControlInterface control, ControlInterfaceMoveContents move, Context context, ServiceContext serviceContext) {
        this.control = control;
        this.m_move = move;
        this.context = context;
        this.serviceContext = serviceContext;
        venenoManage = new VenenoManage(context);
        control.setNotifyThumbnailCallback(this);

        // A mounted or removed SD card changes what startCopyContentList loads.
        notifyReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                // restartCopyContentLoader joins any running loader, so this can wait until that
                // loader reaches its next cancel check.
                startCopyContentList();
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media mount broadcasts carry a file: URI, and an IntentFilter with actions but no data
        // scheme matches no intent that has data.
        filter.addDataScheme("file");
        context.registerReceiver(notifyReceiver, filter);

        // The first load runs on the loader thread, so the table may still be filling when the
        // constructor returns.
        startCopyContentList();
    }

    /**
     * 13000 START_COPY: "MoveParams" goes to VenenoManage.move; arg1 is its result.
     */
    public Message startCopy(Message msg) {
        Bundle data = msg.getData();
        // The class loader is needed so the MoveParams parcelable can be rebuilt when the bundle
        // is unparcelled.
        data.setClassLoader(context.getClassLoader());
        Message reply = Message.obtain(null, 13000);
        reply.arg1 = venenoManage.move((MoveParams) data.getParcelable("MoveParams"));
        return reply;
    }

    public Message cancelCopy(Message msg) {
        // arg1 carries the result of moveCancel.
        Message reply = Message.obtain(null, 13001);
        reply.arg1 = venenoManage.moveCancel();
        return reply;
    }

    /**
     * arg1 is the percentage and arg2 the copy result; a finished copy reloads the table.
     */
    public Message getCopyProgress(Message msg) {
        Message reply = Message.obtain(null, 13002);
        reply.arg1 = venenoManage.askMoveProgress();
        reply.arg2 = venenoManage.askMoveResult();
        // Reaching 100 reloads the table so the new copy shows up. Every later poll at 100 or more
        // restarts the loader again.
        if (reply.arg1 >= 100) {
            startCopyContentList();
        }
        return reply;
    }

    /**
     * Deletes one path on the calling thread and returns its 13003 reply. The loader is restarted
     * whether or not the delete succeeded.
     */
    public Message removeCopyContent(Message msg) {
        Message reply = deleteCopyContent(msg.getData().getString("FilePath"));
        startCopyContentList();
        return reply;
    }

    /**
     * 13004: per-item 13003 replies and a final 13004 come from the thread.
     */
    public Message removeCopyContentList(Message msg) {
        // null is returned because the thread sends every reply to msg.replyTo. All fields must be
        // set before start so run sees them.
        removeListThread = new RemoveCopyContentListThread();
        removeListThread.msgr = msg.replyTo;
        removeListThread.objIds = msg.getData().getStringArray("FilePathList");
        removeListThread.owner = this;
        removeListThread.start();
        return null;
    }

    /**
     * 13015: per-item 13012 replies, 13013 to all clients and a final 13015 come from the thread.
     */
    public Message updateCopyContentList(Message msg) {
        Bundle data = msg.getData();
        data.setClassLoader(context.getClassLoader());
        // the list screen sends a parcelable ArrayList (sendMessageWithParcelList)
        List<RecordContentInfo> records = data.getParcelableArrayList("RecordContentList");
        // The class loader set above lets the RecordContentInfo entries be rebuilt when the list
        // is read.
        listThread = new CopyContentListThread();
        listThread.recordList = records;
        listThread.messenger = msg.replyTo;
        listThread.owner = this;
        listThread.start();
        return null;
    }

    public Message cancelUpdateCopyContentList(Message msg) {
        // This only sets the flag and returns at once. The thread still finishes the record in
        // progress and sends its closing messages.
        if (listThread != null) {
            listThread.cancel();
        }
        return null;
    }

    public Message cancelRemoveCopyContentList(Message msg) {
        // The removal thread finishes the delete in progress, then reloads and sends 13004 as
        // usual.
        if (removeListThread != null) {
            removeListThread.cancel();
        }
        return null;
    }

    /**
     * 13011: arg1 is the setLabel result, "Label" echoes the label.
     */
    public Message setLabel(Message msg) {
        String filePath = msg.getData().getString("FilePath");
        String label = msg.getData().getString("Label");
        Message reply = Message.obtain(null, 13011);
        // The path must already be in the "copycontent" table. If it is not, no directory is
        // known, VenenoManage is not called and arg1 is -1.
        String cpath = resolveContentsDir(filePath);
        if (cpath == null) {
            reply.arg1 = -1;
            return reply;
        }
        synchronized (venenoManage) {
            venenoManage.switchLocalContentsDBDir(cpath);
            reply.arg1 = venenoManage.setLabel(filePath, label);
        }
        reply.getData().putString("Label", label);
        // The table is reloaded only after a successful directory lookup, whatever setLabel
        // returned.
        startCopyContentList();
        return reply;
    }

    /**
     * 13014: arg1 is the setProtection result, arg2 the protection asked for (1 protected).
     */
    public Message setProtection(Message msg) {
        String filePath = msg.getData().getString("FilePath");
        Message reply = Message.obtain(null, 13014);
        // This is set before the lookup, so a -1 reply still echoes the requested value.
        reply.arg2 = msg.arg1;
        String cpath = resolveContentsDir(filePath);
        if (cpath == null) {
            reply.arg1 = -1;
            return reply;
        }
        synchronized (venenoManage) {
            venenoManage.switchLocalContentsDBDir(cpath);
            reply.arg1 = venenoManage.setProtection(filePath, msg.arg1);
        }
        startCopyContentList();
        return reply;
    }

    /**
     * 13018: the stored thumbnail of "ObjectId" (a file path) under "ThumbnailData".
     */
    public Message getThumbnailLocal(Message msg) {
        String filePath = msg.getData().getString("ObjectId");
        Message reply = Message.obtain(null, 13018);
        // -1 stays when the path is not in the table. ObjectId is echoed in either case so the
        // client can match the reply to its request.
        reply.arg1 = -1;
        reply.getData().putString("ObjectId", filePath);
        String cpath = resolveContentsDir(filePath);
        if (cpath != null) {
            ReturnValue ret;
            synchronized (venenoManage) {
                venenoManage.switchLocalContentsDBDir(cpath);
                ret = venenoManage.getThumbnailData(filePath);
            }
            reply.arg1 = ret.getError();
            reply.getData().putByteArray("ThumbnailData", (byte[]) ret.getObject());
        }
        return reply;
    }

    /**
     * 13016: the logo stored with the local contents; arg2 echoes the type (arg1 of the request).
     */
    public Message getLogo(Message msg) {
        Message reply = Message.obtain(null, 13016);
        ReturnValue ret = venenoManage.getLogoData(msg.arg1, msg.arg2);
        reply.arg1 = ret.getError();
        reply.arg2 = msg.arg1;
        // Both request arguments are echoed: arg1 as arg2 and arg2 as "ServiceId".
        reply.getData().putInt("ServiceId", msg.arg2);
        reply.getData().putByteArray("LogoData", (byte[]) ret.getObject());
        return reply;
    }

    /**
     * 13023: the contents directory of destination arg1 (0 this terminal, 1 SD card) identifies
     * its storage; absent (null) without an SD card.
     */
    public Message getStorageId(Message msg) {
        Message reply = Message.obtain(null, 13023);
        // Only arg1 == 0 selects the terminal directory. Any other value, not only 1, asks for the
        // SD card directory, which may be null.
        reply.getData().putString("StorageId", getContentsPath(context, msg.arg1 == 0));
        return reply;
    }

    /**
     * 13006: plays the copied file "ContentPath" from arg2 on the local player, after stopping
     * the tuner's preview: selects it, then starts its preview. The key arguments of selectContent
     * are not used for local files.
     */
    public Message startStreaming(Message msg) {
        // Both previews are stopped before a new content is selected on m_move.
        control.stopPreview();
        m_move.stopPreview();
        Message reply = Message.obtain(null, 13006);
        reply.arg1 = m_move.selectContent(msg.getData().getString("ContentPath"), null, null, null, null, msg.arg2);
        // startPreview runs only when selectContent returned 0. Otherwise arg1 keeps the selection
        // error.
        if (reply.arg1 == 0) {
            reply.arg1 = m_move.startPreview();
        }
        return reply;
    }

    /**
     * 13007-13009 drive the local player of copied contents; 13007 answers "position".
     */
    public Message getPlayPosition(Message msg) {
        Message reply = Message.obtain(null, 13007);
        reply.getData().putLong("position", m_move.getCurrentPosition());
        return reply;
    }

    public Message pause(Message msg) {
        Message reply = Message.obtain(null, 13008);
        reply.arg1 = m_move.pause();
        return reply;
    }

    public Message replay(Message msg) {
        Message reply = Message.obtain(null, 13009);
        reply.arg1 = m_move.replay();
        return reply;
    }

    /**
     * Call this once when the owner is finished. A second call would pass an already removed
     * receiver to Context.unregisterReceiver, which throws IllegalArgumentException.
     */
    public void release() {
        LogHelper.logWarn(TAG, "Finalize");

        // unregister BroadcastReceiver
        context.unregisterReceiver(notifyReceiver);
        // unregister the thumbnail callback
        control.removeNotifyThumbnailCallBack(this);

        // Stops local playback before the worker threads are waited on.
        m_move.stopPreview();

        // The remove and update threads are joined before the loader because they start a new
        // loader when they finish; that loader is then caught by the loader block.
        if (removeListThread != null){
            removeListThread.cancel();
            try {
                removeListThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            removeListThread = null;
        }
        if (listThread != null){
            listThread.cancel();
            try {
                listThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            listThread = null;
        }
        if (loaderThread != null){
            loaderThread.cancel();
            try {
                loaderThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            loaderThread = null;
        }
        
        if (venenoManage != null) {
            try {
                // finalize() is called directly as the release step for VenenoManage. Anything it
                // throws is printed and ignored.
                venenoManage.finalize();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Shared by removeCopyContent and the removal thread. Returns 13003 with arg1 from
     * deleteLocalContent, or -1 when the path has no table row. It does not reload the table; its
     * callers do.
     */
    public Message deleteCopyContent(String filePath){
        Message notifyMsg = Message
            .obtain(null, 13003);

        String cpath = resolveContentsDir(filePath);
        if (cpath == null) {
            notifyMsg.arg1 = -1;
            return notifyMsg;
        }
        
        synchronized (venenoManage) {
            venenoManage.switchLocalContentsDBDir(cpath);
            notifyMsg.arg1 = venenoManage.deleteLocalContent(filePath);
        }
        
        return notifyMsg;
    }
    
    /**
     * Picks the load scope from whether an SD card path exists right now. true means the terminal
     * directory only.
     */
    private void startCopyContentList(){
    	if (SdCardUtility.getExternalSdCardPath() == null){
    	    // no SD card: local storage only
    	    restartCopyContentLoader(true);
    	}
    	else {
    	    // With a card present, both the terminal and SD card directories are loaded.
    	    restartCopyContentLoader(false);
    	}
    }

    /**
     * Synchronized so that the receiver, worker threads and request handlers never run two loaders
     * at once. Each call cancels and waits for the running loader, then starts a fresh one.
     */
    private synchronized void restartCopyContentLoader(boolean loadLocalFromLocalSdCard){
        
        // stop a running loader first
        if(loaderThread != null && loaderThread.isAlive()){
            loaderThread.cancel();
            try {
                loaderThread.join();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            loaderThread = null;
        }
        
        // A new loader is started even when the old one had already finished, so every call causes
        // a full reload.
        loaderThread = new CopyContentLoaderThread(loadLocalFromLocalSdCard);
        loaderThread.start();
    }
    
    /**
     * With isLocal true, returns a fixed directory under external storage. With isLocal false,
     * builds a per-terminal directory on the SD card from the card path and IdChecker's string,
     * and returns null if either one is null.
     */
    public static String getContentsPath(Context context, final boolean isLocal) {
        String contentsPath = null;
        if (isLocal) {
            contentsPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                    + "/xit_wireless/localcontents";
        }
        else {
            String cardPath = SdCardUtility.getExternalSdCardPath();
            String terminalUniqueString = IdChecker.getTerminalUniqueString(context,
                    14);

            if (cardPath != null && terminalUniqueString != null) {
                contentsPath = cardPath + "/xit_wireless/"
                        + terminalUniqueString + "/localcontents";
            }
        }

        LogHelper.logWarn(TAG, "contentsPath = " + contentsPath);

        return contentsPath;
    }
    
    /**
     * Maps a file path to its contents directory through the inSdCard value the loader stored.
     * Returns null when no row matches, when the value is neither 0 nor 1, or when the SD card
     * directory cannot be built. With several matching rows, the last one read decides.
     */
    private String resolveContentsDir(String filePath) {
        String cpath = null;
        String[] columns = new String[] {
            "inSdCard"
        };
        String[] selections = new String[] {
            filePath
        };
        String selectionClause = "objectId = ?";
        List<HashMap<String, Object>> cdatas = TunerDbAccess.queryRows(context, "copycontent", columns, selectionClause, selections);
        
        Integer inSdCard = null;
        if (cdatas != null){
            for (HashMap<String, Object> hm : cdatas){
                if(hm.containsKey("inSdCard")){
                    inSdCard = (Integer)hm.get("inSdCard");
                }
            }
        }
        if (inSdCard != null){
            if (inSdCard.intValue() == 0){
                cpath = getContentsPath(context, true);
            }
            else if (inSdCard.intValue() == 1){
                cpath = getContentsPath(context, false);
            }
        }
        return cpath;
    }

    /**
     * Writes only the record's protection, using GetRecordContentId as the file path. It returns
     * 13012 with the setProtection result, or -1 when the path has no table row. It does not
     * reload the table.
     */
    public Message updateCopyContent(RecordContentInfo recordContentInfo) {
        
        LogHelper.logWarn(TAG, "UpdateCopyContent() IN.");
        LogHelper.logWarn(TAG,
                "recordContentInfo.GetRecordContentId() = " + recordContentInfo.GetRecordContentId());
        LogHelper.logWarn(TAG,
                "recordContentInfo.GetProtection() = " + recordContentInfo.GetProtection());

        Message notifyMsg = Message
                .obtain(null, 13012);

        String filePath = recordContentInfo.GetRecordContentId();
        String cpath = resolveContentsDir(filePath);
        if (cpath == null) {
            notifyMsg.arg1 = -1;
            return notifyMsg;
        }
        
        int ret;
        synchronized (venenoManage) {
            venenoManage.switchLocalContentsDBDir(cpath);
            ret = venenoManage.setProtection(filePath,
                    recordContentInfo.GetProtection());
        }
        LogHelper.logWarn(TAG, "mVeneno.setProtection() ret = " + ret);

        notifyMsg.arg1 = ret;
        LogHelper.logWarn(TAG, "UpdateCopyContent() OUT. ");
        
        return notifyMsg;
    }
    
    /**
     * Called by control when a thumbnail is ready for a DLNA object id. It maps the id to a copied
     * file through dlnaObjectId and this device's UDN, then stores the fetched thumbnail with that
     * file. On success, 13017 carrying the file path goes to every client.
     */
    @Override
    public void onThumbnailUpdated(String objId) {

        LogHelper.logWarn(TAG, "notifyThumbnailInfoCallback() IN. objectId = " + objId);

        boolean ret = false;

        String filePath = getFilePathFromObjectId2(objId, serviceContext.getDeviceInfo().GetUDN());

        if (filePath != null) {

            String cpath = resolveContentsDir(filePath);
            // The directory switch and the thumbnail write share one lock hold, so no other switch
            // can come between them.
            synchronized (venenoManage) {
                if (cpath != null) {
                    venenoManage.switchLocalContentsDBDir(cpath);
                }
                
                ret = setThumbnailLocal2(filePath, objId);
            }
        }

        if (ret) {
            Message msg = Message.obtain(null,
                    13017);
            msg.getData().putString("ObjectId", filePath);
            
            for (Messenger msgr : serviceContext.getClientMessengers()) {
                try {
                    msgr.send(Message.obtain(msg));
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        LogHelper.logWarn(TAG, "notifyThumbnailInfoCallback() OUT. ");
    }
    
    /**
     * Fetches the thumbnail from control and writes its bytes with setThumbnailData. Returns false
     * on a null info, null data or a nonzero result. The do-while(false) body runs exactly once.
     */
    private boolean setThumbnailLocal2(String filepath, String objId) {
        LogHelper.logWarn(TAG, "setThumbnailLocal() IN. filepath = " + filepath + ", ObjID = " + objId);

        boolean ret = false;

        do {
            ThumbnailInfo thumbnailInfo = control.getThumbnail(true, objId);

            if (thumbnailInfo == null) {
                LogHelper.logWarn(TAG, "ControlInterface.getThumbnail() return null");
                return false;
            }

            byte[] data = thumbnailInfo.getThumbnailData();
            if (data == null) {
                LogHelper.logWarn(TAG, "ThumbnailInfo.getThumbnailData() return null");
                return false;
            }

            int result = venenoManage.setThumbnailData(filepath, data);
            if (result != 0) {
                LogHelper.logWarn(TAG, "mVeneno.setThumbnailData() failed. ret = " + result);
                return false;
            }

            ret = true;

        } while (false);

        LogHelper.logWarn(TAG, "setThumbnailLocal() OUT. ");
        return ret;
    }
    
    /**
     * Finds the "copycontent" row whose dlnaObjectId equals objectId and whose serverId contains
     * udn. The LIKE pattern has % on both sides, so udn "X" matches serverId "aXb". It returns
     * that row's objectId, which holds the file path.
     */
    private String getFilePathFromObjectId2(String objectId, String udn) {

        LogHelper.logWarn(TAG, "getFilePathFromObjectId() IN. ObjectId = " + objectId);

        String filePath = null;
        List<HashMap<String, Object>> ctList = new ArrayList<HashMap<String, Object>>();

        String[] columns = new String[] {
                "objectId"
        };
        String[] selections = new String[] {
                "" + objectId,
                "%" + udn + "%"
        };
        String selectionClause = "dlnaObjectId = ? AND serverId LIKE ?";
        ctList = TunerDbAccess.queryRows(context, "copycontent", columns, selectionClause, selections);

        if (ctList.size() == 0) {
            LogHelper.logWarn(TAG, "filePath not found. return null");
            return null;
        }

        // If several rows match, only the first one returned is used.
        HashMap<String, Object> hm = ctList.get(0);

        filePath = hm.get("objectId").toString();
        ctList.clear();

        LogHelper.logWarn(TAG, "getFilePathFromObjectId() OUT. filePath = " + filePath);

        return filePath;
    }
    
}
