package jp.quavirel.xit.wireless.app;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Instant;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/**
 * Waits on the app's own threads (service, stand-in tuner, sockets): runs the main looper and polls until the
 * condition holds, so a loaded machine only makes it slower; fails after 120 s.
 */
public final class Await {
    private Await() {
    }

    /** The first non-null value. */
    public static <T> T value(String what, Supplier<T> value) {
        // the real clock: Robolectric's System.nanoTime is the app's clock, which TunerBox sets forward
        Instant end = Instant.now().plusSeconds(120);
        for (T found = value.get(); ; found = value.get()) {
            if (found != null) {
                return found;
            }
            if (Instant.now().isAfter(end)) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void until(String what, BooleanSupplier condition) {
        value(what, () -> condition.getAsBoolean() ? Boolean.TRUE : null);
    }
}
