package com.evsara.apphelperbase;

import static com.zalvinia.slots.GameCore.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evsara.apphelper.SNSGameHelper;
import com.google.example.games.basegameutils.GameHelper;
import com.zalvinia.slots.R;
import com.zalvinia.slots.SlotsCasino;
import com.zalvinia.slots.SlotsLaunch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

/**
 * Google Play games as the game core calls it (through callPluginMethod), with the sign-in
 * stand-in. One session: the games helper keeps the first game activity of the process.
 */
@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {

	@After
	public void reset() {
		GameHelper.signInSucceeds = false;
	}

	static long logged(String tag, String msg) {
		return ShadowLog.getLogsForTag(tag).stream().filter(l -> l.msg.equals(msg)).count();
	}

	/** The leaderboard screen the game asked for since the last look, or null. */
	static IntentForResult leaderboard(SlotsCasino casino) {
		IntentForResult found = null;
		for (IntentForResult i; (i = shadowOf(casino).getNextStartedActivityForResult()) != null;)
			if ("com.google.android.gms.games.VIEW_LEADERBOARD_SCORES".equals(i.intent.getAction()))
				found = i;
		return found;
	}

	@Test
	public void gameCenterSignsInThenOpensTheLeaderboard() throws Exception {
		SlotsCasino casino = SlotsLaunch.startCasino();
		SNSGameHelper game = SNSGameHelper.getHelper();
		String board = casino.getString(R.string.leaderboard_id);
		assertEquals("the game's start tries a sign-in", 1, logged("GameHelper", "sign-in failed"));

		// not signed in: the game center starts a sign-in, which fails; nothing opens or is sent
		game.showGameCenter();
		game.submitLeaderboardScore("board", "1234");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, logged("GameHelper", "sign-in failed"));
		assertNull(leaderboard(casino));
		assertEquals(0, ShadowLog.getLogsForTag("Games").size());

		// signed in: the account reaches the game core, the leaderboard opens, scores are sent
		GameHelper.signInSucceeds = true;
		game.showGameCenter();
		waitFor("bindSNSIdNative(\"player@example.com\", \"player@example.com\")");
		IntentForResult opened = leaderboard(casino);
		assertEquals(board, opened.intent.getStringExtra("leaderboardId"));
		assertEquals(200, opened.requestCode);
		game.submitLeaderboardScore("board", "1234");
		game.submitLeaderboardScore("board", "");
		game.submitAchievement("com.game.achievement1", 100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, logged("Games", "submit score 1234 to " + board));
		assertEquals("one score, no achievement on Google Play", 1, ShadowLog.getLogsForTag("Games").size());
	}
}
