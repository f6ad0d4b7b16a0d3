/*
 * Exercises purchase awards, IAP lookups, the daily bonus and coupon selection on the helper
 * singleton. The tests check GameCore output, extraInfo values, and the latest alert's title and
 * message. Since the helper outlives each test's app, start() replaces extraInfo so that totals,
 * used coupons and transaction IDs from earlier tests do not carry over, and GameCore.mark()
 * scopes what told() returns.
 */
package com.evsara.apphelperbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.evsara.apphelper.SNSGameHelper;
import com.zalvinia.slots.GameCore;
import com.zalvinia.slots.SlotsLaunch;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The award path of a purchase, IAP queries, daily bonus and coupons (from the item server stand-in). */
@RunWith(RobolectricTestRunner.class)
public class IapTest {
	SNSGameHelper game = SNSGameHelper.getHelper();

	@Before
	public void start() throws Exception {
		SlotsLaunch.startCasino();
		game.extraInfo = new JSONObject();	// the helper outlives the test's app: start with a new player's
		GameCore.mark();
	}

	/**
	 * Title at index 0 and message at index 1, from the most recently shown dialog.
	 */
	static String[] latestAlert() {
		ShadowAlertDialog alert = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		return new String[] {alert.getTitle().toString(), alert.getMessage().toString()};
	}

	/**
	 * A TreeSet drops order and duplicates, so comparing it with Set.of checks membership only.
	 */
	static Set<String> couponIds(String list) throws Exception {
		Set<String> ids = new TreeSet<String>();
		JSONArray coupons = new JSONObject(list).getJSONArray("couponsObj");
		for (int i = 0; i < coupons.length(); i++)
			ids.add(coupons.getJSONObject(i).getString("ID"));
		return ids;
	}

	@Test
	public void knownSkuIsGrantedOnceWithThanks() throws Exception {
		game.onBuyIAPItem("coins5", 0, "T1");
		GameCore.await("addGameResourceNative(1, 66000)");	// 60000 + the settings' 10 %
		// totalPay counts cents, so a $4.99 purchase adds 499.
		assertEquals(499, game.getExtraInfoInt("totalPay"));
		assertEquals("[T1]", game.getStoredTransactionIDList().toString());
		assertEquals("Thank You", latestAlert()[0]);
		assertEquals("You just bought 66000 coins successfully!", latestAlert()[1]);

		GameCore.mark();
		// Repeating transaction ID T1 is ignored: no award, and totalPay stays at 499.
		game.onBuyIAPItem("coins5", 0, "T1");
		assertFalse(GameCore.told().contains("addGameResourceNative"));
		assertEquals(499, game.getExtraInfoInt("totalPay"));
	}

	@Test
	public void unknownSkuIsKeptPending() throws Exception {
		// An unknown SKU awards nothing, shows an alert whose title has the SKU appended, and
		// keeps the transaction under pendingIAP with its tid.
		game.onBuyIAPItem("nosuch", 0, "T2");
		assertFalse(GameCore.told().contains("addGameResourceNative"));
		assertEquals("Invalid SKUnosuch", latestAlert()[0]);
		assertEquals("T2", ((JSONArray) game.getExtraInfo("pendingIAP")).getJSONObject(0).getString("tid"));
	}

	@Test
	public void couponAddsItsRateOnce() throws Exception {
		game.useCoupon("c20");
		game.onBuyIAPItem("coins1", 0, "T3");
		GameCore.await("addGameResourceNative(1, 2200)");	// 20 % of 11000
		assertTrue(latestAlert()[1].endsWith("you got a bonus of 2200 coins."));
		// Using the coupon records its version under couponVer-c20 and drops it from the valid
		// list.
		assertEquals("1", game.getExtraInfo("couponVer-c20"));
		assertFalse(couponIds(game.getValidCouponList()).contains("c20"));

		GameCore.mark();
		game.onBuyIAPItem("coins1", 0, "T4");
		// Splitting on the call name gives one more piece than there are calls; one call means T4
		// got its base award without a coupon bonus.
		assertEquals(1, GameCore.told().split("addGameResourceNative").length - 1);
	}

	@Test
	public void iapQueries() {
		assertEquals("$4.99", game.getIAPItemPrice("coins5"));
		assertEquals(60, game.getIAPItemCount("Special_Gems5"));
		assertEquals(0, game.getIAPItemCount("nosuch"));
		// The base quantity differs from what a purchase grants: 50000 for coins5 against the
		// 66000 awarded above.
		assertEquals(50000, game.getIAPBaseQuantity("coins5"));
	}

	@Test
	public void dailyBonusOncePerDayRisingWithPayment() throws Exception {
		game.setExtraInfoInt("totalPay", 99);
		// The first check of the day returns true and shows the offer, and a second check that day
		// returns false; the coins arrive only when the positive button is pressed.
		assertTrue(game.checkDailyBonus());
		assertTrue(latestAlert()[1], latestAlert()[1].contains("giving you 500 bonus coins"));
		assertFalse(game.checkDailyBonus());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameCore.await("addGameResourceNative(1, 500)");

		// Zeroing the stored date makes the check count as a new day; with totalPay at 9900, the
		// bonus rises from 500 to 5000.
		game.setExtraInfoInt("kSlotDailyBonusDate", 0);	// the next day
		game.setExtraInfoInt("totalPay", 9900);
		assertTrue(game.checkDailyBonus());
		assertTrue(latestAlert()[1].contains("giving you 5000 bonus coins"));
	}

	@Test
	public void couponsFitPaymentDatesAndVersion() throws Exception {
		// item server: c20 and c50 run till 2037, for $0-1000 and $100-1000 paid; "old" ended, "next" not begun
		game.setExtraInfoInt("totalPay", 99);
		// 99 cents paid qualifies only for c20; at 10000 cents ($100), c50 qualifies as well.
		assertEquals(Set.of("c20"), couponIds(game.getValidCouponList()));
		game.setExtraInfoInt("totalPay", 10000);
		assertEquals(Set.of("c20", "c50"), couponIds(game.getValidCouponList()));
		game.setExtraInfo("couponVer-c50", "1");	// used in this version
		assertEquals(Set.of("c20"), couponIds(game.getValidCouponList()));
	}
}
