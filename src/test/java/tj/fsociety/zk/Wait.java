/*
 * Polls a condition for up to 20 seconds. Before each check it idles the Robolectric main looper
 * so posted callbacks run, and it sleeps 20 ms between tries. It returns once the condition holds
 * and throws AssertionError on timeout or interrupt.
 */
package tj.fsociety.zk;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Runs the main looper until the background work of the app has answered. */
class Wait {
    static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
