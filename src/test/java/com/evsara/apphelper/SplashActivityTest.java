/*
 * Robolectric tests of SplashActivity's three outcomes. It shows a loading view and then starts
 * SlotsCasino with the launch extras. While paused it holds that start until it is resumed. When a
 * casino is already loaded, it finishes without starting anything. The static
 * SNSGameHelperBase.loadedSlotsCasino flag is shared by all tests, so each test begins by clearing
 * it.
 */
package com.evsara.apphelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evsara.apphelperbase.SNSGameHelperBase;
import com.zalvinia.slots.SlotsCasino;
import com.zalvinia.slots.SlotsLaunch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Before
	public void noGameRunning() {
		// The flag is static and survives between tests, so a true value left by the running-game
		// test would make the other tests see a loaded casino.
		SNSGameHelperBase.loadedSlotsCasino = false;
	}

	@Test
	public void loadingScreenThenCasinoWithTheSplashExtras() throws Exception {
		Intent launch = new Intent().putExtra("campaign", "spring").putExtra("fromActivity", "push");
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
		// The loading view is the first child of the content frame, and its first child is the
		// label.
		ViewGroup loading = (ViewGroup) ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("Loading…", ((TextView) loading.getChildAt(0)).getText().toString());

		Intent next = SlotsLaunch.nextActivity();
		assertEquals(SlotsCasino.class.getName(), next.getComponent().getClassName());
		assertEquals("spring", next.getStringExtra("campaign"));
		// The caller's "push" comes out as "logo": the splash replaces fromActivity, while
		// campaign passes through unchanged.
		assertEquals("logo", next.getStringExtra("fromActivity"));
		assertTrue(splash.isFinishing());
	}

	@Test
	public void pausedSplashStartsTheGameOnResume() throws Exception {
		ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).create().start().resume().pause();
		// Idles the main looper every 20 ms for at most 15 seconds, and stops as soon as the load
		// sets startGameOnHangUp.
		for (long end = System.currentTimeMillis() + 15000; !c.get().startGameOnHangUp && System.currentTimeMillis() < end; Thread.sleep(20))
			shadowOf(Looper.getMainLooper()).idle();
		assertTrue("the items loaded while paused", c.get().startGameOnHangUp);
		// Nothing is started while the activity is paused; the start waits for the resume below.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		c.resume();
		assertEquals(SlotsCasino.class.getName(), SlotsLaunch.nextActivity().getComponent().getClassName());
	}

	@Test
	public void splashOverARunningGameClosesWithoutStartingIt() throws Exception {
		SNSGameHelperBase.loadedSlotsCasino = true;
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Waits and drains the looper so that a delayed start would already have been posted
		// before the test checks that none was.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(splash.isFinishing());
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
	}
}
