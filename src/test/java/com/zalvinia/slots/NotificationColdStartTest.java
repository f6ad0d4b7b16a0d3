/*
 * Follows a push message from broadcast to a running game. The broadcast starts SNSPushService
 * under a wake lock, and the service posts a notification. The notification's intent opens
 * SlotsCasino, which finishes at once and hands over to SplashActivity, and the splash leads to
 * the real game activity. After a Home round trip, the test checks that game data set before the
 * core's Back is written to the local save.
 */
package com.zalvinia.slots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.apphelper.SplashActivity;
import com.evsara.snsutils.SNSConfigManager;
import com.evsara.snsutils.SNSPushService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

/** A push shows a notification that opens the game in a new process (a JVM of its own: nothing started before). */
@RunWith(RobolectricTestRunner.class)
public class NotificationColdStartTest {

	@Test
	public void pushNotificationStartsTheGameThroughTheSplash() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Action, category and extra mimic an incoming push carrying "Free spins!".
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.zalvinia.slots").putExtra("message", "Free spins!"));
		shadowOf(Looper.getMainLooper()).idle();
		Intent push = shadowOf(app).getNextStartedService();
		assertEquals(SNSPushService.class.getName(), push.getComponent().getClassName());
		// The wake lock must be held between the broadcast and the service run.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		// handleIntent runs the service body on the test thread, after which the lock must be
		// released.
		Robolectric.buildIntentService(SNSPushService.class, push).create().handleIntent();
		assertFalse("the wakeful intent is completed", lock.isHeld());
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals("Free spins!", shadowOf(n).getContentText());
		// Firing the notification's PendingIntent queues the activity it opens.
		n.contentIntent.send();

		// as Android does with an activity that finishes in onCreate: straight on to onDestroy
		ActivityController<SlotsCasino> opened = Robolectric.buildActivity(SlotsCasino.class, shadowOf(app).getNextStartedActivity()).create();
		assertTrue(opened.get().isFinishing());
		opened.destroy();
		Intent splash = shadowOf(app).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
		Robolectric.buildActivity(SplashActivity.class, splash).setup();
		ActivityController<SlotsCasino> game = Robolectric.buildActivity(SlotsCasino.class, SlotsLaunch.nextActivity()).setup();
		// Waits until the game core reports the call, showing the game actually started.
		GameCore.await("severToSetMissionByTag(7, ");

		game.pause().stop();	// Home
		shadowOf(Looper.getMainLooper()).idle();
		game.restart().start().resume();
		SNSGameHelper.getHelper().setGameData("{\"coins\":42}");
		SNSGameHelper.getHelper().onBackPressed();	// the game core's Back
		shadowOf(Looper.getMainLooper()).idle();
		// The saved data holds the game JSON as an escaped string, so the quote appears as \".
		assertTrue(SNSConfigManager.getConfigManager().getSaveDataFromLocalFile().contains("coins\\\":42"));
	}
}
