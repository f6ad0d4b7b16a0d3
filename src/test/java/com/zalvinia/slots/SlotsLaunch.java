package com.zalvinia.slots;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.evsara.apphelper.SplashActivity;
import com.evsara.apphelperbase.SNSGameHelperBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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

	/** The game as a person reaches it: the splash, then the SlotsCasino it starts. */
	public static SlotsCasino startCasino() throws InterruptedException {
		SNSGameHelperBase.loadedSlotsCasino = false;	// as in a new process: the splash starts the game
		Robolectric.buildActivity(SplashActivity.class).setup();
		return Robolectric.buildActivity(SlotsCasino.class, nextActivity()).setup().get();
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
