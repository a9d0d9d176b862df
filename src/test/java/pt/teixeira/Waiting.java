/*
 * waitFor and pause both loop, idling the main looper and sleeping 20 ms between passes. waitFor
 * returns as soon as the condition holds and fails the test after the timeout; pause always runs
 * for the full time.
 */
package pt.teixeira;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/**
 * The app's worker threads post to the main looper, which Robolectric runs only when a test idles
 * it: waiting means idling it until the condition holds.
 */
public final class Waiting {

	private Waiting() {
	}

	public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			// The condition is checked before the deadline, so a condition met during the last
			// sleep still passes on the final pass.
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Lets the app's threads run for a while, idling the main looper meanwhile */
	public static void pause(long ms) {
		long end = System.currentTimeMillis() + ms;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
