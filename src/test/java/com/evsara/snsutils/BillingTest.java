/*
 * Tests SNSGoogleBillingHelper and SNSGameHelper's purchase path, controlled by IabHelper's static
 * switches paid and setupFails, which @After resets so that no test inherits them. Grants show up
 * as addGameResourceNative(type, amount) calls to the game core. Granted order ids land in
 * getStoredTransactionIDList, and unfinished orders are kept as kGooglePendingOrders.
 * GameCore.mark is called before each phase whose calls are checked on their own, so told and
 * await look only past that point.
 */
package com.evsara.snsutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.googleiap.IabHelper;
import com.evsara.googleiap.Purchase;
import com.zalvinia.slots.GameCore;
import com.zalvinia.slots.SlotsCasino;
import com.zalvinia.slots.SlotsLaunch;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Google billing, payment verification against the payment server stand-in, pending orders. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/**
	 * Orders that are granted without server verification must begin with this value and a dot
	 * (see unreachableServerGrantsOnlyNewMarketOrders).
	 */
	static final String MARKET = "PLACEHOLDER_MARKET_ID";	// SNSGameHelper's getGameConfigParam(1)
	SlotsCasino casino;
	SNSGameHelper game = SNSGameHelper.getHelper();
	SNSGoogleBillingHelper billing;
	SNSConfigManager mgr = SNSConfigManager.getConfigManager();

	/**
	 * A Purchase of type inapp whose JSON has only orderId and productId, with an empty signature.
	 */
	static Purchase order(String orderId, String sku) throws Exception {
		return new Purchase("inapp", new JSONObject().put("orderId", orderId).put("productId", sku).toString(), "");
	}

	@Before
	public void start() throws Exception {
		// Marks before the casino starts, so the calls made at startup can be awaited.
		GameCore.mark();
		casino = SlotsLaunch.startCasino();
		billing = SNSGoogleBillingHelper.getHelper();
	}

	@After
	public void unpaid() {
		IabHelper.paid = false;
		IabHelper.setupFails = false;
	}

	@Test
	public void startProcessesPendingOrders() throws Exception {
		// an order left pending by the last run is granted when billing starts with the game
		RuntimeEnvironment.getApplication().getSharedPreferences("SNSGame", 0).edit()
				.putString("kGooglePendingOrders", order(MARKET + ".start", "coins1").dumpToString()).commit();
		// The casino is started again after the order has been written to the SNSGame preferences,
		// so billing reads it at startup.
		GameCore.mark();
		SlotsLaunch.startCasino();
		GameCore.await("addGameResourceNative(1, 11000)");	// 10000 + the settings' 10 % bonus
		// The granted order id is recorded.
		assertTrue(game.getStoredTransactionIDList().contains(MARKET + ".start"));
	}

	@Test
	public void unpaidPurchaseGrantsNothing() throws Exception {
		game.buyIAPItem("com.zalvinia.slots.Special_Gems5");
		// paid is false here, so the flow logs unpaid; the long sku is logged as gem5.
		GameCore.awaitLog("purchase flow for gem5: unpaid");
		// Even a RESULT_OK result (logged as -1) with no data grants nothing.
		shadowOf(casino).callOnActivityResult(SNSGoogleBillingHelper.IAP_REQUEST, Activity.RESULT_OK, null);
		GameCore.awaitLog("onActivityResult(" + SNSGoogleBillingHelper.IAP_REQUEST + ",-1,null");
		assertFalse(GameCore.told().contains("addGameResourceNative"));
	}

	@Test
	public void failedSetupDisablesPurchases() throws Exception {
		// The restarted setup fails, so the next buy shows the disabled dialog instead of a
		// purchase flow.
		IabHelper.setupFails = true;
		billing.startGoogleBillingService(casino);
		game.buyIAPItem("coins1");
		ShadowLooper.idleMainLooper();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("IAP Purchase Disabled", shadowOf(alert).getTitle());
	}

	@Test
	public void paidOrderIsVerifiedAndRefusedByTheNonceCheck() throws Exception {
		String before = String.valueOf(game.getStoredTransactionIDList());
		IabHelper.paid = true;
		game.buyIAPItem("coins1");
		// awaitLog returns the logged answer; coins1 is sent as price 99 with the current user's
		// id.
		String answer = GameCore.awaitLog("request paySendAndroid.php ok");
		assertTrue(answer, answer.contains("\"price\":\"99\"") && answer.contains("\"userID\":\"" + mgr.getCurrentUserID() + "\""));
		// Takes the two numbers from checkNonce("a", "b") as groups 1 and 2.
		Matcher nonce = Pattern.compile("checkNonce\\(\"(\\d+)\", \"(\\d+)\"\\)").matcher(GameCore.await("checkNonce("));
		assertTrue(nonce.find());
		assertEquals(nonce.group(1), nonce.group(2));	// the server answered the posted nonce; still refused
		assertFalse(GameCore.told().contains("addGameResourceNative"));
		// Compared as strings, the recorded ids are unchanged.
		assertEquals(before, String.valueOf(game.getStoredTransactionIDList()));
	}

	@Test
	public void unreachableServerGrantsOnlyNewMarketOrders() throws Exception {
		// Reads the private settings by reflection and points kGameServerURL at a local port the
		// test expects to be unreachable; finally puts the old URL back for later tests.
		Field f = SNSConfigManager.class.getDeclaredField("settings");
		f.setAccessible(true);
		Properties settings = (Properties) f.get(mgr);
		String server = settings.getProperty("kGameServerURL");
		settings.setProperty("kGameServerURL", "http://127.0.0.1:9/");
		try {
			IabHelper.paid = true;
			game.buyIAPItem("coins1");
			GameCore.await("addGameResourceNative(1, 11000)");
			List<String> tids = game.getStoredTransactionIDList();
			// The last recorded id is the one just granted.
			String granted = tids.get(tids.size() - 1);
			assertTrue(granted.startsWith(MARKET + "."));

			GameCore.mark();
			// A failed verification grants neither an id outside MARKET nor an id that was already
			// granted.
			billing.onVerifyFailed(order("OTHER.1", "coins1").dumpToString());
			billing.onVerifyFailed(order(granted, "coins1").dumpToString());
			assertFalse(GameCore.told().contains("addGameResourceNative"));
		} finally {
			settings.setProperty("kGameServerURL", server);
		}
	}

	@Test
	public void pendingOrdersKeepOnlyUnrecordedOnes() throws Exception {
		Purchase recorded = order(MARKET + ".p1", "coins1"), open = order(MARKET + ".p2", "gem1");
		// p1 is recorded as bought before both orders are saved as pending.
		game.onBuyIAPItem("coins1", 0, recorded.getOrderId());
		GameCore.await("addGameResourceNative(1, 11000)");
		// The first run grants only gem1 (22 of resource 2) and keeps just p2 pending; the second
		// run grants nothing and empties the store.
		billing.savePendingOrder(recorded);
		billing.savePendingOrder(open);

		GameCore.mark();
		billing.processPendingOrder();
		GameCore.await("addGameResourceNative(2, 22)");
		assertEquals(open.dumpToString(), mgr.getNSDefaultValue("kGooglePendingOrders"));
		billing.processPendingOrder();
		assertEquals("", mgr.getNSDefaultValue("kGooglePendingOrders"));
		// Splitting on the call name gives one more part than there are calls, so 1 means one
		// grant since the mark.
		assertEquals(1, GameCore.told().split("addGameResourceNative").length - 1);
	}
}
