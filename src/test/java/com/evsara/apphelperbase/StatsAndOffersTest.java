/*
 * Checks that SNSGameHelper's analytics, stats and offer calls reach their targets once the casino
 * has started. The um calls are checked by counting log lines under SNSUMengHelper. Payments,
 * resource gains and wheel buys are checked in the kSNSStatsInfo JSON that the config manager
 * keeps. With no ad plugin present, offer calls log that the plugin method was not called, and the
 * random offer falls back to an AlertDialog.
 */
package com.evsara.apphelperbase;

import static com.zalvinia.slots.GameCore.pumpUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.snsutils.SNSConfigManager;
import com.zalvinia.slots.SlotsLaunch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Analytics, stats and offers as the game core calls them; no ad plugin is present. */
@RunWith(RobolectricTestRunner.class)
public class StatsAndOffersTest {
	final SNSGameHelper game = SNSGameHelper.getHelper();

	@Before
	public void start() throws Exception {
		SlotsLaunch.startCasino();
	}

	/**
	 * Counts the lines under the tag that start with msg, so text after it, such as more fields,
	 * is allowed.
	 */
	static long logged(String tag, String msg) {
		return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.startsWith(msg)).count();
	}

	@Test
	public void umCallsReachUMeng() {
		game.umStartLevel("5");
		game.umFinishLevel("5");
		game.umFailLevel("6");
		game.umEvent("spin", "bet", 2.5);
		game.umEventId("bonus");
		game.umBuy("coins1", 2, 0.99);
		game.umUse("booster", 1, 3);
		// Runs the calls posted to the main looper before any log line is counted.
		shadowOf(Looper.getMainLooper()).idle();
		// Each line appears once. Prices are doubles, so umUse's 3 is logged as "3.0".
		for (String m : new String[] {"startLevel 5", "finishLevel 5", "failLevel 6", "event spin bet=2.5", "event bonus",
				"buy coins1 x2 at 0.99", "use booster x1 at 3.0"})
			assertEquals(m, 1, logged("SNSUMengHelper", m));
	}

	@Test
	public void paymentsResourcesAndWheelBuysReachStats() throws Exception {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		game.setGameData("{\"level\":1}");	// a game in progress: saveGame saves
		game.onBuyIAPItem("coins5", 0, "order-1");	// $5: 60000 coins + 10% special bonus
		game.logBuyItem("wheel1", 2, 300, 1, 3);
		game.saveGame();
		// The stats are written later, so the test waits until the saved JSON contains a resGain
		// key before parsing it.
		pumpUntil("saved stats", () -> String.valueOf(mgr.getNSDefaultValue("kSNSStatsInfo")).contains("resGain"));
		JSONObject stats = new JSONObject(mgr.getNSDefaultValue("kSNSStatsInfo"));
		// The $4.99 price is kept as 499.
		assertEquals(499, stats.getInt("totalPay"));
		assertEquals(1, stats.getInt("payCount"));
		assertEquals(1, stats.getInt("pay-coins5"));
		// 60000 coins plus the 10% bonus of 6000 gives 66000 under resource 1.
		assertEquals(66000, stats.getInt("resGain-1"));
		// Keys are built from logBuyItem's arguments: a count of 2 under wheelBuy-default-wheel1,
		// and a cost of 300 under wheelCost-1.
		assertEquals(2, stats.getInt("wheelBuy-default-wheel1"));
		assertEquals(300, stats.getInt("wheelCost-1"));
		// the total payment of the save first, else the stats'
		game.setExtraInfoInt("totalPay", 1000);
		assertEquals(1000, game.getTotalPayment());
		// A zero in the save falls back to the stats' 499.
		game.setExtraInfoInt("totalPay", 0);
		assertEquals(499, game.getTotalPayment());
	}

	@Test
	public void offersWithoutAdPluginShowNothing() throws Exception {
		// Unknown and empty types both answer false.
		assertFalse(game.showPopupOfferOfType("tapjoy"));
		assertFalse(game.showPopupOfferOfType(""));
		game.showSpin5PopupOffer();	// kPopupOfferSpin5List: applovinVideo
		game.showLimeiOffer();
		// Both the spin5 offer and the limei offer end at the same missing video-plugin method,
		// which gives two lines.
		assertEquals(2, logged("SNSGame", "plugin AdHelperApplovinVideo.showPopupOffer not called"));
		assertFalse(game.isFreeCoinsVisible());
		assertEquals(1, logged("SNSGame", "plugin AdHelperApplovin.preLoadVideoAd not called"));
		assertFalse(game.isAdVisible());
		// the random offer is the special IAP offer, a moment later
		game.showRandomPopupOffer();
		// The dialog appears only after the looper has run, so the test pumps until it exists.
		pumpUntil("special offer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Special Offer", shadowOf(offer).getTitle().toString());
		assertEquals("Every purchase in the store now gives you 10% more!", shadowOf(offer).getMessage().toString());
	}
}
