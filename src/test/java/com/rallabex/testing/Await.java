/*
 * Checks the condition before each sleep-and-idle round, so a condition that already holds returns
 * at once, and fails by assertion once ten seconds pass.
 */
package com.rallabex.testing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * Network callbacks come on other threads and post to the paused main looper: run it until the
 * condition holds, for ten seconds at most.
 */
public final class Await {

    public static void until(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            // Idling runs every task posted to the main looper so far, so the next check sees what
            // those callbacks did.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
