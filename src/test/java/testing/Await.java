/*
 * Polls a condition for up to 30 s, draining the main looper before every check so posted
 * callbacks, toasts and dialog changes take effect.
 */
package testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Runs the main looper until a condition holds, while background threads do their work. */
public class Await {

	public static void until(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not met in 30 s");
			}
			// The short sleep gives time to threads started by the code under test.
			Thread.sleep(10);
		}
	}
}
