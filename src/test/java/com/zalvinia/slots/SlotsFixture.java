package com.zalvinia.slots;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evsara.apphelperbase.SNSGameHelperBase;
import com.evsara.snsutils.SNSConfigManager;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import sun.misc.Unsafe;

/**
 * Shared by the slots tests: the game running, item data files, and what the game core stand-in
 * (stubs/jni/game.c) was told where it has no getter: its "libgame: name(args)" lines, written to
 * the process's stdout, go to target/libgame-PID.log once capture() has run.
 */
public class SlotsFixture {

	private static File log;
	private static int seen;

	/** SlotsCasino through the splash; the flag a previous test's casino left set is cleared first. */
	public static SlotsCasino casino() throws Exception {
		SNSGameHelperBase.loadedSlotsCasino = false;
		return SlotsLaunch.startCasino();
	}

	/** An item data file in the config path, hashed as SNSLoadItemsRequest stores it. */
	public static void itemFile(String name, String text) throws Exception {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		Files.write(new File(mgr.getConfigPath(), name).toPath(), mgr.addHashToSaveData(text).getBytes(StandardCharsets.UTF_8));
	}

	/** Sends fd 1 to the log: dup2 through the JDK's own FileDispatcherImpl.dup0, reached with the trusted lookup. */
	public static void capture() throws Throwable {
		if (log != null)
			return;
		log = new File("target/libgame-" + ProcessHandle.current().pid() + ".log");
		FileOutputStream out = new FileOutputStream(log);
		Field f = Unsafe.class.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Unsafe u = (Unsafe) f.get(null);
		Field l = MethodHandles.Lookup.class.getDeclaredField("IMPL_LOOKUP");
		MethodHandles.Lookup lookup = (MethodHandles.Lookup) u.getObject(u.staticFieldBase(l), u.staticFieldOffset(l));
		lookup.findStatic(Class.forName("sun.nio.ch.FileDispatcherImpl"), "dup0",
				MethodType.methodType(void.class, FileDescriptor.class, FileDescriptor.class)).invoke(out.getFD(), FileDescriptor.out);
	}

	/** The game core's calls since the last mark(). */
	public static List<String> calls() throws Exception {
		List<String> lines = Files.readAllLines(log.toPath());
		return lines.subList(Math.min(seen, lines.size()), lines.size());
	}

	public static void mark() throws Exception {
		seen = Files.readAllLines(log.toPath()).size();
	}

	/** Pumps the main looper until the game core is told call (e.g. "selectGenderNative(\"Male\")"). */
	public static void await(String call) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (calls().contains("libgame: " + call))
				return;
		}
		throw new AssertionError("the game core was not told " + call + "; it was told " + calls());
	}
}
