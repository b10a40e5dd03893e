/*
 * Holds a UPnP object's string ID and its numeric update ID as a plain mutable pair; they stay
 * null and 0 until set.
 */
package jp.co.quavirel.AirTunerService;

public class UpnpObjectInfo {
    private String  mObjectId;      // Object ID
    private long    mUpdateId;      // Update ID

    public UpnpObjectInfo() {
    }

    public void setObjectID(String _mObjectId) {
        mObjectId = _mObjectId;
    }
    public String getObjectID() {
        return mObjectId;
    }

    public void setUpdateID(long _mUpdateId) {
        mUpdateId = _mUpdateId;
    }
    public long getUpdateID() {
        return mUpdateId;
    }
}
