// Stand-in for the native library veneno_manage (VenenoManage natives): copying ("moving") a
// recording of the tuner box to the phone and the local-contents database of each contents
// directory. A copy writes the content file into the save directory, registers it in that
// directory's database (kept per directory for the process) and takes one copy from the
// recording's copy count on the tuner box.
// Not shadowed, as no job reaches them (their VenenoManage methods have no caller): downloadKeyNt,
// downloadKeyCancelNt, askDownloadKeyProgressNt, askDownloadKeyResultNt,
// deleteUnmanagedLocalContentsNt.
package jp.co.quavirel.standin;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import jp.co.quavirel.AirTunerService.LocalContentsParams;
import jp.co.quavirel.AirTunerService.MoveParams;
import jp.co.quavirel.AirTunerService.RecContentInfo;
import jp.co.quavirel.AirTunerService.ReturnValue;
import jp.co.quavirel.AirTunerService.VenenoManage;
import jp.co.quavirel.AirTunerService.VenenoParams;

@Implements(VenenoManage.class)
public class ShadowVenenoManage {
    /** local contents database per contents directory */
    private static final Map<String, List<LocalContentsParams>> databases = new HashMap<String, List<LocalContentsParams>>();
    private static final Map<String, byte[]> thumbnails = new HashMap<String, byte[]>();
    /** channel logos by "type:serviceId" */
    private static final Map<String, byte[]> logos = new HashMap<String, byte[]>();

    private String dbDir = "";
    private VenenoParams params;
    private volatile int moveProgress;
    private volatile int moveResult;
    private volatile boolean moveCancelled;

    /** Drops every local contents database (with TunerBox.reset in a test's @Before). */
    public static void reset() {
        synchronized (databases) {
            databases.clear();
            thumbnails.clear();
            logos.clear();
        }
    }

    private static List<LocalContentsParams> db(String dir) {
        synchronized (databases) {
            List<LocalContentsParams> list = databases.get(dir);
            if (list == null) {
                list = new ArrayList<LocalContentsParams>();
                databases.put(dir, list);
            }
            return list;
        }
    }

    private LocalContentsParams find(String filePath) {
        synchronized (databases) {
            for (LocalContentsParams p : db(dbDir)) {
                if (p.getFilePath().equals(filePath)) {
                    return p;
                }
            }
            return null;
        }
    }

    @Implementation
    protected int createInstanceNt() {
        return 0;
    }

    @Implementation
    protected int destroyInstanceNt() {
        return 0;
    }

    @Implementation
    protected int setVenenoParamsNt(VenenoParams venenoParams) {
        params = venenoParams;
        return 0;
    }

    @Implementation
    protected ReturnValue getVenenoParamsNt() {
        ReturnValue ret = new ReturnValue();
        if (params == null) {
            ret.setError(-1);
        } else {
            TunerBox.set(ret, "object_", params);
        }
        return ret;
    }

    /** The content key is held by this stand-in from the start. */
    @Implementation
    protected int checkKeyNt() {
        return 0;
    }

    /** Starts the copy of the recording named by the DLNA object id; progress 0..100. */
    @Implementation
    protected int moveNt(final MoveParams moveParams, VenenoManage self) {
        final LocalContentsParams local = moveParams.getLocalContentsParams();
        final File dir = new File(moveParams.getContentsSavePath());
        final TunerBox box = TunerBox.get();
        final RecContentInfo recording;
        synchronized (box) {
            recording = box.recordings.get(local.getDlnaObjectID());
        }
        if (recording == null || !(dir.isDirectory() || dir.mkdirs())
                || dir.getUsableSpace() < moveParams.getRequiredFreeDiskSpace()) {
            return -1;
        }
        moveProgress = 0;
        moveResult = 0;
        moveCancelled = false;
        box.eventThread.execute(() -> {
            if (moveCancelled) {
                moveResult = -1;
                return;
            }
            File file = new File(dir, local.getDlnaObjectID() + ".mp4");
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(("stand-in copy of " + recording.getId() + " " + recording.getTitle()).getBytes("UTF-8"));
            } catch (Exception e) {
                moveResult = -1;
                moveProgress = 100;
                return;
            }
            local.setFilePath(file.getPath());
            local.setDbPath(moveParams.getContentsSavePath());
            if (local.getTitle() == null) {
                local.setTitle(recording.getTitle());
            }
            synchronized (databases) {
                db(moveParams.getContentsSavePath()).add(local);
            }
            synchronized (box) {
                if (recording.getCopyCount() > 0) {
                    recording.setCopyCount(recording.getCopyCount() - 1);
                }
            }
            box.record("move " + recording.getId() + " -> " + file.getPath());
            box.contentsChanged();
            moveProgress = 100;
        });
        return 0;
    }

    @Implementation
    protected int moveCancelNt() {
        moveCancelled = true;
        return 0;
    }

    @Implementation
    protected int askMoveProgressNt() {
        return moveProgress;
    }

    @Implementation
    protected int askMoveResultNt() {
        return moveResult;
    }

    @Implementation
    protected int switchLocalContentsDBDirNt(String dir) {
        dbDir = (dir == null) ? "" : dir;
        return 0;
    }

    @Implementation
    protected int getLocalContentsNumNt() {
        synchronized (databases) {
            return db(dbDir).size();
        }
    }

    @Implementation
    protected ReturnValue getLocalContentInfoNt(int index) {
        ReturnValue ret = new ReturnValue();
        synchronized (databases) {
            List<LocalContentsParams> list = db(dbDir);
            if (index < 0 || index >= list.size()) {
                ret.setError(-1);
            } else {
                TunerBox.set(ret, "object_", list.get(index));
            }
        }
        return ret;
    }

    @Implementation
    protected ReturnValue getLocalContentInfoArrayNt() {
        ReturnValue ret = new ReturnValue();
        synchronized (databases) {
            ret.setObjectArray(db(dbDir).toArray(new LocalContentsParams[0]));
        }
        return ret;
    }

    /** Deletes the content file and its entry; a protected content is refused. */
    @Implementation
    protected int deleteLocalContentNt(String filePath) {
        LocalContentsParams p = find(filePath);
        if (p == null || p.getProtection() != 0) {
            return -1;
        }
        synchronized (databases) {
            db(dbDir).remove(p);
            thumbnails.remove(filePath);
        }
        new File(filePath).delete();
        return 0;
    }

    @Implementation
    protected int setProtectionNt(String filePath, int protection) {
        LocalContentsParams p = find(filePath);
        if (p == null) {
            return -1;
        }
        p.setProtection(protection);
        return 0;
    }

    @Implementation
    protected int setResumePosNt(String filePath, int resumePos) {
        LocalContentsParams p = find(filePath);
        if (p == null) {
            return -1;
        }
        p.setResumePos(resumePos);
        return 0;
    }

    @Implementation
    protected int setLabelNt(String filePath, String label) {
        LocalContentsParams p = find(filePath);
        if (p == null) {
            return -1;
        }
        p.setLabel(label);
        return 0;
    }

    @Implementation
    protected int setThumbnailDataNt(String filePath, byte[] thumbnail) {
        if (find(filePath) == null) {
            return -1;
        }
        synchronized (databases) {
            thumbnails.put(filePath, thumbnail);
        }
        return 0;
    }

    @Implementation
    protected ReturnValue getThumbnailDataNt(String filePath) {
        ReturnValue ret = new ReturnValue();
        byte[] data;
        synchronized (databases) {
            data = thumbnails.get(filePath);
        }
        if (data == null) {
            ret.setError(-1);
        } else {
            TunerBox.set(ret, "object_", data);
        }
        return ret;
    }

    @Implementation
    protected int setLogoDataNt(int type, int serviceId, byte[] logo) {
        synchronized (databases) {
            logos.put(type + ":" + serviceId, logo);
        }
        return 0;
    }

    @Implementation
    protected ReturnValue getLogoDataNt(int type, int serviceId) {
        ReturnValue ret = new ReturnValue();
        byte[] data;
        synchronized (databases) {
            data = logos.get(type + ":" + serviceId);
        }
        if (data == null) {
            ret.setError(-1);
        } else {
            TunerBox.set(ret, "object_", data);
        }
        return ret;
    }
}
