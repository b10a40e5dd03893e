/*
 * A two-step flag: begin arms it and clears applied, apply marks it applied only while armed, and
 * cancel disarms it but leaves an applied result as it was.
 */
package jp.quavirel.xit.wireless.app;

public class PendingFlag {
    private boolean pending = false;
    private boolean applied = false;

    public boolean isApplied() {
        return applied;
    }
    public void apply() {
        if (pending) {
            applied = true;
        }
    }

    public void cancel() {
        pending = false;
    }
    public void begin() {
        applied = false;
        pending = true;
    }
}
