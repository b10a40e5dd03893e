/*
 * Keeps one shared pair of recorded-content lists, one for internal storage and one for the SD
 * card. loadContents refills both lists in place through RecordedContentQuery. getContents hands
 * out the same list objects, so a later load changes lists that callers already hold.
 */
package jp.quavirel.xit.wireless.app;

import android.content.Context;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class RecordedContentManager2 {

    public interface ContentsLoadListener {
        public void onContentsLoaded();
    }

    private static RecordedContentManager2 instance;

    private List<RecordedContent2> internalContents = new LinkedList<RecordedContent2>();
    private List<RecordedContent2> sdContents = new LinkedList<RecordedContent2>();
    private HashSet<String> contentKeys = new HashSet<String>();

    private boolean loading = false;
    private ContentsLoadListener listener = null;

    public static enum StorageType {
        All,
        Internal,
        Sd,
    }

    private RecordedContentManager2() { }

    /**
     * Creates the single instance on the first call and returns that same instance on every later
     * call.
     */
    public static RecordedContentManager2 getInstance() {
        if (instance == null) {
            instance = new RecordedContentManager2();
        }
        return instance;
    }

    public List<RecordedContent2> getContents(StorageType storageType) {
        switch (storageType) {
        case Internal:
            return internalContents;
        case Sd:
            return sdContents;
        // All has no list of its own, so it falls through to here and gets null.
        default:
            return null;
        }
    }

    public void loadContents(Context context) {

        // true selects internal storage and false selects the SD card. Each call clears its list
        // before filling it, so the two lists never mix.
        RecordedContentQuery.loadContentsByStorage(context,
                internalContents,
                true);
        RecordedContentQuery.loadContentsByStorage(context,
                sdContents,
                false);

        // Both queries run synchronously, so this notification comes only after both lists have
        // been refilled.
        if (listener != null) {
            listener.onContentsLoaded();
        }
    }
}
