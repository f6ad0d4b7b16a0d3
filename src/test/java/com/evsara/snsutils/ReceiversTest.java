/*
 * Feeds outside input into the app and checks the result. A prize link opened through
 * SplashActivity must grant its resources once, after OK is pressed, then open the finish action.
 * An install-referrer broadcast must be stored under GameInstallReferrer and later sent as the
 * referrer parameter of a payment report.
 */
package com.evsara.snsutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.apphelper.SplashActivity;
import com.evsara.apphelperbase.SNSGameHelperBase;
import com.zalvinia.slots.SlotsCasino;
import com.zalvinia.slots.SlotsLaunch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/** What reaches the app from outside: an e-mail prize link, the install referrer (a push: NotificationColdStartTest). */
@RunWith(RobolectricTestRunner.class)
public class ReceiversTest {

	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void emailLinkPrizeIsGrantedOnOk() throws Exception {
		// Set to false before the splash is built from the link.
		SNSGameHelperBase.loadedSlotsCasino = false;
		// The parameters map to resources: prizeCoin to 1, prizeLeaf to 2, prizeExp to 3,
		// prizeLevel to 4, and "101:2,105:1" to items 101 and 105, as the arrays at the prize
		// check state.
		Uri link = Uri.parse("titanslot://prize?prizeCoin=500&prizeLeaf=3&prizeExp=40&prizeLevel=2&prizeItems=101:2,105:1"
				+ "&finishAction=https%3A%2F%2Fslots.example%2Fnews&noticeID=7&prizeMsg=Welcome%20back");
		Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
		// The casino is built from the intent the splash started.
		Robolectric.buildActivity(SlotsCasino.class, SlotsLaunch.nextActivity()).setup();
		SNSGameHelper helper = SNSGameHelper.getHelper();
		int[] types = {1, 2, 3, 4, 101, 105}, prize = {500, 3, 40, 2, 2, 1}, before = new int[types.length];
		for (int i = 0; i < types.length; i++)
			before[i] = helper.getGameResource(types[i]);

		// Two seconds of looper time after entering the lobby bring up the dialog with prizeMsg as
		// its text, and noticeID counts as one new notice.
		helper.onEnterLobby();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Welcome back", shadowOf(d).getMessage());
		assertEquals(1, helper.getNewNoticeCount());
		// OK grants each prize on top of the earlier amount, opens the decoded finishAction link
		// and reports the notice.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		assertEquals("https://slots.example/news", SlotsLaunch.nextActivity().getDataString());
		for (int i = 0; i < types.length; i++)
			assertEquals("resource " + types[i], before[i] + prize[i], helper.getGameResource(types[i]));
		assertEquals("the notice is reported", 0, helper.getNewNoticeCount());

		// shown once
		helper.onEnterLobby();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(d, ShadowAlertDialog.getLatestAlertDialog());
	}

	/**
	 * Broadcasts the raw referrer, runs the receiver, and returns what the SNSGame preferences now
	 * hold.
	 */
	String referrer(String raw) {
		app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", raw));
		shadowOf(Looper.getMainLooper()).idle();
		return app.getSharedPreferences("SNSGame", Context.MODE_PRIVATE).getString("GameInstallReferrer", null);
	}

	@Test
	public void installReferrerIsStoredAndSentWithThePaymentReport() throws Exception {
		// The first two referrers carry no adid value and store 91 and 92; the encoded adid=123
		// stores 123.
		assertEquals("91", referrer("adid"));
		assertEquals("92", referrer("utm_source%3Dmail"));
		assertEquals("123", referrer("adid%3D123"));

		SlotsLaunch.startCasino();
		// a store whose payments are reported at once (Google Play's wait for a verification the native check refuses)
		SNSConfigManager.PLATFORM_CURRENT = 2;
		try {
			// reqParams is private and is read by reflection. Wrapping it in & makes the match a
			// whole parameter at any position.
			SNSPaymentSendRequest req = new SNSPaymentSendRequest(null, "order-1");
			req.start("coins1", "tid-1", 1);
			Field sent = SNSPaymentSendRequest.class.getDeclaredField("reqParams");
			sent.setAccessible(true);
			assertTrue(("&" + sent.get(req) + "&").contains("&referrer=123&"));
		} finally {
			// Puts the platform back for the tests that follow.
			SNSConfigManager.PLATFORM_CURRENT = 0;
		}
	}
}
