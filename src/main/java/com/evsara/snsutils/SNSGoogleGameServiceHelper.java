/*
 * Wraps a Play Games GameHelper for sign-in, achievements and the leaderboard. initSession must
 * run first; until then the connection, sign-in, achievement and lifecycle calls do nothing or
 * return false. A sign-out by the user is kept in config defaults under kUserSelectLogout, and
 * onStart reads that flag to decide whether to connect on its own. On sign-in, the account name is
 * bound to the game and achievements up to the game's world index are unlocked. The game's Google
 * Play buttons are then updated on the GL thread.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;
import com.google.example.games.basegameutils.GameHelper;

public class SNSGoogleGameServiceHelper extends SNSPluginBase {
	static SNSGoogleGameServiceHelper sHelper = new SNSGoogleGameServiceHelper();
	/**
	 * Shared by the whole process: only the first onStart may connect on its own, and later starts
	 * don't.
	 */
	static boolean isFirst = true;

	boolean mInitialized = false;
	GameHelper mGameHelper = null;
	Activity mActivity = null;
	/**
	 * Indexed by the level passed to unlockAchievement; onSignInSucceeded unlocks entries 0 to
	 * worldIndex-1.
	 */
	String[] achievementsIds = { "YOUR_ACHIEVEMENT_ID_1", "YOUR_ACHIEVEMENT_ID_2", "YOUR_ACHIEVEMENT_ID_3", "YOUR_ACHIEVEMENT_ID_4",
			"YOUR_ACHIEVEMENT_ID_5", "YOUR_ACHIEVEMENT_ID_6", "YOUR_ACHIEVEMENT_ID_7", "YOUR_ACHIEVEMENT_ID_8",
			"YOUR_ACHIEVEMENT_ID_9", "YOUR_ACHIEVEMENT_ID_10", "YOUR_ACHIEVEMENT_ID_11", "YOUR_ACHIEVEMENT_ID_12",
			"YOUR_ACHIEVEMENT_ID_13", "YOUR_ACHIEVEMENT_ID_14", "YOUR_ACHIEVEMENT_ID_15", "YOUR_ACHIEVEMENT_ID_16"};
	SNSConfigManager mgr = null;

	public void initSession(Activity act) {
		// Later calls are ignored, so the first activity stays in use.
		if (!mInitialized) {
			mActivity = act;
			GameHelper.initSession(act, mListener);
			mGameHelper = GameHelper.getInstance();
			mGameHelper.enableDebugLog(true);
			mgr = SNSConfigManager.getConfigManager();
			mInitialized = true;
		}
	}

	public static SNSGoogleGameServiceHelper getHelper() {
		if (sHelper == null) {
			sHelper = new SNSGoogleGameServiceHelper();
		}
		return sHelper;
	}

	public boolean isConnected() {
		return mInitialized && mGameHelper.isConnected();
	}

	public boolean isConnecting() {
		return mInitialized && mGameHelper.isConnecting();
	}

	public void login() {
		if (mInitialized) {
			if (!mGameHelper.isConnected() && !mGameHelper.isConnecting()) {
				mGameHelper.beginUserInitiatedSignIn();
				// Clears the logout flag so the next onStart may connect on its own.
				mgr.setNSDefaultInt("kUserSelectLogout", 0);
			}
			else {
				// Shown when a connection already exists or is in progress.
				Toast.makeText(mActivity, "Is connecting ...", Toast.LENGTH_LONG).show();
			}
		}
	}

	public void logout() {
		if (mInitialized && mGameHelper.isConnected()) {
			mGameHelper.signOut();
			mgr.setNSDefaultInt("kUserSelectLogout", 1);
		}
	}

	public boolean isLogin() {
		return mInitialized && mGameHelper.isConnected() && mGameHelper.isSignedIn();
	}

	public void openAchievement() {
		if (mInitialized && mGameHelper.isConnected()) {
			// Request codes 201 here and 200 for the leaderboard; their results come back through
			// onActivityResult.
			mActivity.startActivityForResult(Games.Achievements.getAchievementsIntent(mGameHelper.getApiClient()), 201);
		}
	}

	public void openLeaderBoard() {
		if (mInitialized && mGameHelper.isConnected()) {
			String leaderboard_id = mgr.getResourceString("leaderboard_id", null);
			mActivity.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGameHelper.getApiClient(), leaderboard_id), 200);
		}
	}

	public void submitLeaderboardScore(long score) {
		if (mInitialized && mGameHelper.isConnected()) {
			String leaderboard_id = mgr.getResourceString("leaderboard_id", null);
			Games.Leaderboards.submitScore(mGameHelper.getApiClient(), leaderboard_id, score);
		}
	}

	public  void showGameCenter() {
		// The leaderboard opens only if sign-in holds when checked; any sign-in that login just
		// began is not waited for.
		if (!isLogin()) {
			login();
		}
		if (isLogin()) {
			openLeaderBoard();
		}
	}

	public void loginOrOpenAchievement() {
		if (mInitialized) {
			if (isConnected()) {
				openAchievement();
			}
			else {
				login();
			}
		}
	}

	public void unlockAchievement(int level) {
		if (mInitialized && mGameHelper.isConnected()) {
			String aId = null;
			// An out-of-range level leaves aId null, so nothing is unlocked.
			if (level >= 0 && level < achievementsIds.length) {
				aId = achievementsIds[level];
			}
			if (aId != null) {
				Games.Achievements.unlock(mGameHelper.getApiClient(), aId);
			}
		}
	}

	public void onStart() {
		if (mInitialized) {
			// Connecting on start is turned off when the user logged out, or on any start after
			// the first.
			if (mgr.getNSDefaultInt("kUserSelectLogout") == 1 || !isFirst) {
				mGameHelper.setConnectOnStart(false);
			}
			mGameHelper.onStart(mActivity);
			isFirst = false;
		}
	}

	public void onStop() {
		if (mInitialized) {
			mGameHelper.onStop();
		}
	}

	GameHelper.GameHelperListener mListener = new GameHelper.GameHelperListener() {

		@Override
		public void onSignInSucceeded() {
			GoogleApiClient client = GameHelper.getInstance().getApiClient();
			if (client != null) {
				String accountName = Plus.AccountApi.getAccountName(client);
				mgr.getGameDataListener().bindSNSId(accountName, accountName);
			}

			int worldIndex = SNSConfigManager.getConfigManager().getGameDataListener().getWorldIndexNative();
			// With a world index of 3, the first three achievement ids are unlocked.
			for (int i = 0; i < worldIndex; i++) {
				Games.Achievements.unlock(mGameHelper.getApiClient(), achievementsIds[i]);
			}
			// The button update is posted to the game's GL thread rather than run on this
			// callback's thread.
			SNSConfigManager.getConfigManager().getGameDataListener().runOnGLThread(new Runnable() {
				public void run() {
					SNSConfigManager.getConfigManager().getGameDataListener().updateGooglePlayButtons(1);
				}
			});
		}

		@Override
		public void onSignInFailed() {
		}
	};
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mInitialized) {
			mGameHelper.onActivityResult(requestCode, resultCode, data);
		}
	}
}
