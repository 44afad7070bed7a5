/*
 * Helper beside the card-reader stand-in (not app code): drives Robolectric's paused main looper
 * while real time passes, so the app's RxJava and Timer threads (real time) and its main-looper
 * Handlers and the reader (the looper's clock) move on together.
 */
package reader;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class MainLoop {
    /** Real time slept per step; the looper's clock is then moved on by the real time elapsed. */
    static final long STEP_MS = 10;

    private MainLoop() {
    }

    /** Runs the main looper for about this much time. Must be called on the main (test) thread. */
    public static void runFor(long millis) {
        waitUntil(() -> false, millis);
    }

    /**
     * Runs the main looper until the condition holds (checked after each step) or the time is
     * up; answers whether the condition held.
     */
    public static boolean waitUntil(BooleanSupplier condition, long timeoutMillis) {
        long start = System.nanoTime();
        long clock = start;
        shadowOf(Looper.getMainLooper()).idle();
        while (true) {
            if (condition.getAsBoolean()) {
                return true;
            }
            long now = System.nanoTime();
            if (now - start >= timeoutMillis * 1_000_000L) {
                return false;
            }
            try {
                Thread.sleep(STEP_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
            now = System.nanoTime();
            long elapsedMs = (now - clock) / 1_000_000L;
            clock += elapsedMs * 1_000_000L;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(elapsedMs));
        }
    }
}
