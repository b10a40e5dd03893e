/*
 * Holds an EMM notification state, CHANGED or SCANNING, together with a remaining count. Both are
 * unset, null and 0, until their setters run.
 */
package jp.co.quavirel.AirTunerService;

public class NotifyEmmState {
    enum StateT {
        CHANGED,
        SCANNING,
    }

    private StateT state_;
    private int restCount_;

    public void setState(StateT State) {
        state_ = State;
    }

    public StateT getState() {
        return state_;
    }

    public void setRestCount(int RestCount) {
        restCount_ = RestCount;
    }

    public int getRestCount() {
        return restCount_;
    }
}
