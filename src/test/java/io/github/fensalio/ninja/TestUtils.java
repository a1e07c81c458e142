package io.github.fensalio.ninja;

import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;

/**
 * Waits for work that RxJava runs on its io threads and hands back to the paused main looper.
 */
public class TestUtils {

    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Timed out");
    }
}
