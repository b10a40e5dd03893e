/*
 * Maps three broadcast kinds to the fixed integer codes 1, 2 and 3 and back again.
 */
package jp.co.quavirel.AirTunerService;

public enum BroadcastTypeT {
    BROADCAST_TYPE_TR(1),
    BROADCAST_TYPE_BS(2),
    BROADCAST_TYPE_CS(3);
    private BroadcastTypeT(int value){
        mValue = value;
    }
    private int mValue;
    public int toValue(){
        return this.mValue;
    }
    /**
     * Scans every constant and keeps the last match; an unknown code such as 0 or 7 falls back to
     * BROADCAST_TYPE_TR instead of null.
     */
    public static BroadcastTypeT fromValue(int index) {
        BroadcastTypeT ret = BROADCAST_TYPE_TR;
        for (BroadcastTypeT cur : BroadcastTypeT.values()) {
            if (cur.toValue() == index) {
                ret = cur;
            }
        }
        return ret;
    }
}
