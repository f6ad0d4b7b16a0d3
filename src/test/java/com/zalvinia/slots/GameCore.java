package com.zalvinia.slots;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.jna.Library;
import com.sun.jna.Native;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowLog;

/**
 * What the game core stand-in (stubs/jni/game.c) was told: it prints "libgame: name(args)" on the
 * process's stdout, which this points at target/libgame.out (libc's creat + dup2) to read it back.
 * The waits pump the main looper, where HTTP answers and the GL-thread queue run.
 */
public class GameCore {
	public interface LibC extends Library {
		int creat(String path, int mode);

		int dup2(int fd, int fd2);
	}

	private static final File OUT = new File("target/libgame.out");
	private static int mark = 0;

	static {
		LibC c = Native.load("c", LibC.class);
		c.dup2(c.creat(OUT.getPath(), 0644), 1);
	}

	/** From now on told() and await() see only what the game core is told after this call. */
	public static void mark() throws Exception {
		mark = told().length() + mark;
	}

	/** The lines the game core was told since the mark, once the main looper is idle. */
	public static String told() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		return new String(Files.readAllBytes(OUT.toPath()), StandardCharsets.UTF_8).substring(mark);
	}

	/** The first line since the mark that contains text, waiting for it. */
	public static String await(String text) throws Exception {
		return until(() -> {
			for (String line : told().split("\n"))
				if (line.contains(text))
					return line;
			return null;
		}, "the game core to be told " + text);
	}

	/** The first log message containing text, waiting for it. */
	public static String awaitLog(String text) throws Exception {
		return until(() -> {
			shadowOf(Looper.getMainLooper()).idle();
			return ShadowLog.getLogs().stream().map(l -> l.msg).filter(m -> m.contains(text)).findFirst().orElse(null);
		}, "a log message with " + text);
	}

	public interface Check {
		String get() throws Exception;
	}

	private static String until(Check check, String what) throws Exception {
		for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(50)) {
			String found = check.get();
			if (found != null)
				return found;
		}
		throw new AssertionError("waited in vain for " + what);
	}
}
