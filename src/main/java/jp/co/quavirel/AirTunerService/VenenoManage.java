/*
 * Forwards key, move and local-content calls to a native library, one Java method per native
 * method. The constructor loads the library and creates the native instance, and finalize destroys
 * it, tying the native instance to this object's life. Methods that touch stored content first
 * call prepareFileAccess, which on API 21 and later sets up LollipopSD from a writable persisted
 * tree URI. Parameter, key, cancel and progress calls skip it. Apart from move's Wi-Fi refusal and
 * getFreeStorageByte, results are the native int codes or ReturnValue objects as returned.
 */
package jp.co.quavirel.AirTunerService;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.UriPermission;
import android.os.Build;

import java.util.List;

import jp.quavirel.common.LollipopSD;
import jp.quavirel.stationtv.util.LogHelper;

public class VenenoManage {

    /**
     * Used for the Wi-Fi check in move and for reading persisted URI permissions.
     */
    private Context context_;

    private static final String TAG = "VenenoManage";

    public VenenoManage(Context context) {
        context_ = context;
        // Must load before createInstanceNt, since every Nt method resolves into this library.
        System.loadLibrary("veneno_manage");
        // The native create result is logged at warning level, and the constructor goes on
        // whatever it returns.
        LogHelper.logWarn(TAG, "createInstanceNt ret = " + createInstanceNt());
    }

    /**
     * Runs destroyInstanceNt in finally so the native instance is released even if the superclass
     * finalize throws; when this runs is up to the garbage collector.
     */
    @Override
    public void finalize() throws Throwable{
        try{
            super.finalize();
        }
        finally{
            destroyInstanceNt();
        }
    }

    public int setVenenoParams(VenenoParams _venenoParam) {
        return setVenenoParamsNt(_venenoParam);
    }

    public ReturnValue getVenenoParams() {
        return getVenenoParamsNt();
    }

    public int checkKey() {
        return checkKeyNt();
    }

    /**
     * None of the key calls go through prepareFileAccess, so they do not set up SD card access.
     */
    public int downloadKey() {
        return downloadKeyNt();
    }

    public int downloadKeyCancel() {
        return downloadKeyCancelNt();
    }

    public int askDownloadKeyProgress() {
        return askDownloadKeyProgressNt();
    }

    public int askDownloadKeyResult() {
        return askDownloadKeyResultNt();
    }

    public int move(MoveParams _moveParam) {
        // On an unsecure Wi-Fi connection the move is refused with -1 before any file setup or
        // native call.
        if(WifiChecker.isConnectingUnsecureWifi(context_)){
            LogHelper.logDebug(TAG, "You are connecting unsecure Wifi!!");
            return -1;
        }
        prepareFileAccess();
        // Passes this instance along with the parameters, so the native side receives a reference
        // back to this wrapper.
        return  moveNt(_moveParam, this);
    }

    public int moveCancel() {
        return moveCancelNt();
    }

    public int askMoveProgress() {
        return askMoveProgressNt();
    }

    public int askMoveResult() {
        return askMoveResultNt();
    }

    public int switchLocalContentsDBDir(String _dbDir) {
        LogHelper.logWarn(TAG, "switchLocalContentsDBDir " + _dbDir);
        prepareFileAccess();
        return switchLocalContentsDBDirNt(_dbDir);
    }

    public int getLocalContentsNum() {
        prepareFileAccess();
        return getLocalContentsNumNt();
    }

    public ReturnValue getLocalContentInfo(int _id) {
        prepareFileAccess();
        return getLocalContentInfoNt(_id);
    }

    public ReturnValue getLocalContentInfoArray() {
        prepareFileAccess();
        return getLocalContentInfoArrayNt();
    }

    public int deleteLocalContent(String _id) {
        prepareFileAccess();
        return deleteLocalContentNt(_id);
    }

    public int deleteUnmanagedLocalContents(String _dir) {
        prepareFileAccess();
        return deleteUnmanagedLocalContentsNt(_dir);
    }

    public int setProtection(String _id, int _protection) {
        prepareFileAccess();
        return setProtectionNt(_id, _protection);
    }

    public int setResumePos(String _id, int _resumePos) {
        prepareFileAccess();
        return setResumePosNt(_id, _resumePos);
    }

    public int setLabel(String _id, String _label) {
        prepareFileAccess();
        return setLabelNt(_id, _label);
    }

    public int setThumbnailData(String _id, byte[] _thumbnail) {
        prepareFileAccess();
        return setThumbnailDataNt(_id, _thumbnail);
    }

    public ReturnValue getThumbnailData(String _id) {
        prepareFileAccess();
        return getThumbnailDataNt(_id);
    }

    public int setLogoData(int _type, int _serviceId, byte[] _logo) {
        prepareFileAccess();
        return setLogoDataNt(_type, _serviceId, _logo);
    }

    public ReturnValue getLogoData(int _type, int _serviceId) {
        prepareFileAccess();
        return getLogoDataNt(_type, _serviceId);
    }

    public long getFreeStorageByte(String _mStoragePath) {
        // Answered in Java by StorageSpace for the given path, with no native call and no SD
        // setup.
        return StorageSpace.getFreeBytes(_mStoragePath);
    }


    /**
     * On API 21 and later, sets up SD card access before files are touched.
     */
    private void prepareFileAccess() {
        // Below API 21 nothing is done; initializeLollipopSD is marked for API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            initializeLollipopSD();
        }
    }


    /**
     * Initializes LollipopSD from the persisted URI permissions of the app.
     */
    @TargetApi(21)
    private void initializeLollipopSD() {
        // Once LollipopSD reports itself initialized, repeated file calls return here without
        // rescanning permissions.
        if (LollipopSD.isInitialized()) {
            return;
        }
        List<UriPermission> UriPermissions = context_.getContentResolver().getPersistedUriPermissions();
        if (!UriPermissions.isEmpty()) {
            // The loop does not stop at the first match: each writable tree URI is passed to
            // LollipopSD.initialize, in the order the resolver returns them.
            for (UriPermission up : UriPermissions) {
                android.support.v4.provider.DocumentFile mSourceDocument = android.support.v4.provider.DocumentFile.fromTreeUri(context_, up.getUri());
                // A null DocumentFile, or one that cannot be written, is skipped.
                if (mSourceDocument !=  null && mSourceDocument.canWrite()) {
                    LollipopSD.initialize(context_, up.getUri());
                }
            }
        }
    }


    /**
     * Each Nt method resolves into the veneno_manage library; the public wrappers above forward to
     * them one to one.
     */
    private native ReturnValue getVenenoParamsNt();
    private native int setVenenoParamsNt(VenenoParams _venenoParam);
    private native int checkKeyNt();
    private native int downloadKeyNt();
    private native int downloadKeyCancelNt();
    private native int askDownloadKeyProgressNt();
    private native int askDownloadKeyResultNt();
    private native int moveNt(MoveParams _moveParam, VenenoManage _venenoManage);
    private native int moveCancelNt();
    private native int askMoveProgressNt();
    private native int askMoveResultNt();
    private native int switchLocalContentsDBDirNt(String _dbDir);
    private native int getLocalContentsNumNt();
    private native ReturnValue getLocalContentInfoNt(int _id);
    private native ReturnValue getLocalContentInfoArrayNt();
    private native int deleteLocalContentNt(String _id);
    private native int deleteUnmanagedLocalContentsNt(String _dir);
    private native int setProtectionNt(String _id, int _protection);
    private native int setResumePosNt(String _id, int _resumePos);
    private native int setLabelNt(String _id, String _label);
    private native int setThumbnailDataNt(String _id, byte[] _thumbnail);
    private native ReturnValue getThumbnailDataNt(String _id);
    private native int setLogoDataNt(int _type, int _serviceId, byte[] _logo);
    private native ReturnValue getLogoDataNt(int _type, int _serviceId);

    /**
     * Called only by the constructor and finalize respectively.
     */
    private native int createInstanceNt();
    private native int destroyInstanceNt();
}
