package com.zalvinia.slots;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/**
 * What reached the game core: the libgame stand-in logs each call it gets as "name(args)" under the
 * tag "libgame", which Robolectric's ShadowLog keeps for the running test.
 */
public final class GameCore {
	private GameCore() {
	}

	/** Whether the game core got a call starting with call, e.g. "onJoinVoiChannelNative(true)". */
	public static boolean told(String call) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("libgame"))
			if (item.msg.startsWith(call))
				return true;
		return false;
	}

	/** Pumps the main looper (which also runs the GL-thread queue) until the game core got call. */
	public static void waitFor(String call) throws InterruptedException {
		pumpUntil(call, () -> told(call));
	}

	/** Pumps the main looper until done holds; fails after 20 s. */
	public static void pumpUntil(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
