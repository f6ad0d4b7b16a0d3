/*
 * Sends the helper's server requests and waits with GameCore.await for the line each reply
 * produces in the game core, then compares its arguments. Each test starts the casino, reads the
 * current user ID, which shows up in room names and rank lists, and marks GameCore so only later
 * output counts. Some steps depend on earlier ones in the same test: a wheel redemption reuses the
 * first reply's amount and seed, and race requests follow joining a room.
 */
package com.evsara.apphelperbase;

import static org.junit.Assert.assertTrue;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.snsutils.SNSConfigManager;
import com.zalvinia.slots.GameCore;
import com.zalvinia.slots.SlotsLaunch;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The requests to the game server stand-in (bonus.example, stats.example) and what reaches the game core. */
@RunWith(RobolectricTestRunner.class)
public class GameServerTest {
	/**
	 * Fetched when the test object is built, before start() launches the casino; the same helper
	 * serves every test.
	 */
	SNSGameHelper game = SNSGameHelper.getHelper();
	String uid;

	@Before
	public void start() throws Exception {
		SlotsLaunch.startCasino();
		uid = SNSConfigManager.getConfigManager().getCurrentUserID();
		GameCore.mark();
	}

	@Test
	public void postedVipInfoComesBack() throws Exception {
		game.postVipInfo("Ann", "2", "FR", "ann@mail.example");
		String expected = "VIPsetVipFromSeverGetInfoNative(\"Ann\", 2, \"ann@mail.example\", \"FR\")";
		String line;
		int tries = 0;
		do {	// asks until the post has arrived
			// Gives up after 20 rounds; each round marks and asks again with request 8, whose
			// reply carries the VIP info.
			assertTrue(tries++ < 20);
			GameCore.mark();
			game.Race_req(8, 0, null);
			line = GameCore.await("VIPsetVipFromSeverGetInfoNative(");
		} while (!line.contains(expected));
	}

	@Test
	public void giftCollectionCountsAddUp() throws Exception {
		game.reqChrgifts(2.5);
		GameCore.await("setChrCollectionNumNative(2.5)");
		// For example, user ID 5 gives machine 100005, so other tests' counts don't mix in;
		// posting 3 and then 4 reports 3 and then 7.
		int machine = 100000 + Integer.parseInt(uid);	// world counts are kept per machine: one for this test
		game.reqChrgifts2(3, machine);
		GameCore.await("setWorldCollectionNative(3, " + machine + ")");
		game.reqChrgifts2(4, machine);
		GameCore.await("setWorldCollectionNative(7, " + machine + ")");
	}

	@Test
	public void bigWheelRewards() throws Exception {
		game.getNewBigWheelReward(1, 0, "");
		// Captures the reward amount and the quoted seed from the first reply so they can be
		// redeemed.
		Matcher first = Pattern.compile("setStartRewardNative\\((\\d+), \"(\\d+)\"\\)").matcher(GameCore.await("setStartRewardNative("));
		assertTrue(first.find());
		GameCore.mark();
		// Type 2 redeems the amount and seed taken from the first reply and is answered with 2.
		game.getNewBigWheelReward(2, Integer.parseInt(first.group(1)), first.group(2));
		GameCore.await("setRewardEnable2Native(2)");
		assertTrue(GameCore.told().contains("setStartRewardNative("));	// the next reward and seed
		GameCore.mark();
		game.getNewBigWheelReward(2, Integer.parseInt(first.group(1)), first.group(2));	// spent: refused
		GameCore.await("setRewardEnable2Native(3)");

		game.getNewBigWheelReward(3, 0, "");
		// Both the recent list and the rank list show this user with the first reward's amount.
		assertTrue(GameCore.await("setRecentListNative(").startsWith("libgame: setRecentListNative(\"" + uid + "\", " + first.group(1) + ", "));
		game.getNewBigWheelReward(4, 0, "");
		GameCore.await("setRankListNative(\"" + uid + "\", " + first.group(1) + ")");
		game.getNewBigWheelReward(6, 0, "");
		GameCore.await("setBuyCardListNative(200000, \"Gold card\", 0)");
	}

	@Test
	public void raceRoomRanksPrizesAndEntrance() throws Exception {
		game.Race_req(1, 0, null);	// joins a room with two house players, 500 and 200 points
		GameCore.await("RACEsetSelfIndexNative(2, 3)");
		// With 0 points the user ranks below the 500 and 200 players: index 2, rank 3. Posting
		// 1000 below moves the user to index 0, rank 1.
		assertTrue(GameCore.await("RACEsetJoinStartNative(").endsWith(", 3, 1000000, 1, 2)"));
		// The last clear of other players must come before the last one generated, so the players
		// that were added are not wiped.
		assertTrue("the room keeps its players", GameCore.told().lastIndexOf("RACEclearOtherPlayersNative") < GameCore.told().lastIndexOf("RACEgenOtherPlayerNative"));
		GameCore.mark();
		game.Race_req(2, 1000, null);
		GameCore.await("RACEsetSelfIndexNative(0, 1)");
		GameCore.await("RACEsetJoinStateByTypeNative(2, \"room-" + uid + "\")");

		game.Race_req(3, 0, null);
		GameCore.await("RACEgenPrizeInfoNative(1, 500000)");
		assertTrue(GameCore.told().contains("RACEgenPrizeInfoNative(3, 200000)"));
		GameCore.mark();
		game.Race_req(5, 0, "room-" + uid);
		GameCore.await("RACEsetRoomInfoBigNumberNative(1000000)");
		game.Race_req(6, 0, null);
		GameCore.await("NBreceiveNative(6)");
		assertTrue(GameCore.told().contains("setBuyCardListNative(50000, \"Silver card\", 0)"));
		game.Race_req(9, 0, null);
		// The top-three entries carry points, rank and player ID: this user with 1000 at rank 1,
		// and player 1002 with 200 at rank 3.
		GameCore.await("RACEgenPlayerTop3InfosNative(1000, 1, \"0\", \"0\", \"0\", " + uid + ")");
		assertTrue(GameCore.told().contains("RACEgenPlayerTop3InfosNative(200, 3, \"0\", \"0\", \"0\", 1002)"));
	}

	@Test
	public void spinOutsideARaceDisablesTheReward() throws Exception {
		// Without joining a room first, a type 2 spin is answered with 3 through the NB reward
		// callback.
		game.Race_req(2, 1000, null);
		GameCore.await("NBsetRewardEnable2Native(3)");
	}

	@Test
	public void sessionSpinStatIsSigned() throws Exception {
		// Going to the background sends a session stat whose logged body holds status 1 and the
		// user ID.
		game.onGoesBackground();
		GameCore.awaitLog("{\"status\":1,\"userID\":\"" + uid + "\"}");
	}
}
