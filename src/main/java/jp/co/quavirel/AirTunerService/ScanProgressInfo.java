/*
 * Holds a scan's progress as a mutable value: a ProgressStateT plus current and total counters,
 * each with a plain getter and setter and no checks between them.
 */
package jp.co.quavirel.AirTunerService;

public class ScanProgressInfo {

    public enum ProgressStateT {
        UNKNOWN(0),
        IN_PROGRESS(1),
        COMPLETED(2),
        CANCELED(3);
        private int mValue;

        private ProgressStateT(int value) {
            mValue = value;
        }

        public int toValue() {
            return mValue;
        }

        /**
         * Maps a stored int back to its constant by scanning every value; a number with no match,
         * such as 5 or -1, yields UNKNOWN rather than null.
         */
        public static ProgressStateT fromValue(int value) {
            ProgressStateT result = UNKNOWN;
            for (ProgressStateT val : values()) {
                if (val.toValue() == value) {
                    result = val;
                }
            }
            return result;
        }
    }

    /**
     * Defaults describe a scan not yet started: UNKNOWN with 0 of 0.
     */
    private ProgressStateT ProgressState_ = ProgressStateT.UNKNOWN;
    private int ProgressCurrent_ = 0;
    private int ProgressTotal_ = 0;

    public void setProgressState(ProgressStateT state) {
        ProgressState_ = state;
    }

    public ProgressStateT getProgressState() {
        return ProgressState_;
    }

    public void setProgressCurrent(int current) {
        ProgressCurrent_ = current;
    }

    public int getProgressCurrent() {
        return ProgressCurrent_;
    }

    public void setProgressTotal(int total) {
        ProgressTotal_ = total;
    }

    public int getProgressTotal() {
        return ProgressTotal_;
    }
}
