package com.zalvinia.slots;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evsara.apphelper.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts program 1, the slots app: the launcher SplashActivity, then SlotsCasino once the splash
 * starts it. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlotsLaunch {

	/** Pumps the main looper until the splash has started the next activity. */
	public static Intent nextActivity() throws InterruptedException {
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null)
				return next;
			Thread.sleep(50);
		}
		throw new AssertionError("the splash started no activity");
	}

	private static ActivityController<SlotsCasino> casino;

	/** The game as a person reaches it: the splash, then the SlotsCasino it starts. */
	public static SlotsCasino startCasino() throws InterruptedException {
		Robolectric.buildActivity(SplashActivity.class).setup();
		casino = Robolectric.buildActivity(SlotsCasino.class, nextActivity()).setup();
		return casino.get();
	}

	/**
	 * Closes the game as Android does when it goes (pause, stop, destroy), so that the next
	 * startCasino in this process passes the splash again (it skips a game still loaded).
	 */
	public static void stopCasino() {
		casino.pause().stop().destroy();
	}

	@Test
	public void start() throws Exception {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Screens.show(splash, "splash");
		Intent next = nextActivity();
		SlotsCasino casino = Robolectric.buildActivity(SlotsCasino.class, next).setup().get();
		Screens.show(casino, "slots");
	}
}
