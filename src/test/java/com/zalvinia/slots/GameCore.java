package com.zalvinia.slots;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLog;

/**
 * What reached the game core: the libgame stand-in logs each call it gets as "name(args)" under the
 * tag "libgame", which Robolectric's ShadowLog keeps for the running test. The waits pump the main
 * looper, where HTTP answers and the GL-thread queue run.
 */
public final class GameCore {
	private static ShadowLog.LogItem mark;

	private GameCore() {
	}

	/** From now on the calls seen are only those after this one. */
	public static void mark() {
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("libgame");
		mark = items.isEmpty() ? null : items.get(items.size() - 1);
	}

	/** The game core's calls since mark() (all of this test's when unmarked), as "libgame: name(args)". */
	public static List<String> calls() {
		shadowOf(Looper.getMainLooper()).idle();
		List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("libgame");
		int from = 0;
		for (int i = 0; i < items.size(); i++)
			if (items.get(i) == mark)
				from = i + 1;
		List<String> lines = new ArrayList<String>();
		for (ShadowLog.LogItem item : items.subList(from, items.size()))
			lines.add("libgame: " + item.msg);
		return lines;
	}

	public static String told() {
		return String.join("\n", calls());
	}

	/** Whether the game core got a call starting with call, e.g. "onJoinVoiChannelNative(true)". */
	public static boolean told(String call) {
		for (String line : calls())
			if (line.startsWith("libgame: " + call))
				return true;
		return false;
	}

	public static void waitFor(String call) throws InterruptedException {
		pumpUntil(call, () -> told(call));
	}

	/** The first call since the mark that contains text, waiting for it. */
	public static String await(String text) throws InterruptedException {
		String[] found = new String[1];
		pumpUntil("the game core to be told " + text, () -> {
			for (String line : calls())
				if (line.contains(text))
					return (found[0] = line) != null;
			return false;
		});
		return found[0];
	}

	/** The first log message containing text, waiting for it. */
	public static String awaitLog(String text) throws InterruptedException {
		String[] found = new String[1];
		pumpUntil("a log message with " + text, () -> {
			for (ShadowLog.LogItem item : ShadowLog.getLogs())
				if (item.msg.contains(text))
					return (found[0] = item.msg) != null;
			return false;
		});
		return found[0];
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
