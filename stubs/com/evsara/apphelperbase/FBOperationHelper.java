// Stand-in for the game's Facebook friends-and-gifts helper (FBOperationHelper over the Facebook
// SDK): never logged in, so every friend list is empty and no request or gift is sent. Each call
// that names a notification still hands its (empty) result to the game core through
// onGetInviteFriends(notifyname, "{\"friendsList\":[]}") on the GL thread.
// (In this package because SNSGameHelperBase names it without an import.)
package com.evsara.apphelperbase;

import android.util.Log;

import com.evsara.apphelper.SNSGameHelper;

import org.json.JSONArray;

public class FBOperationHelper {
	private static FBOperationHelper helper = null;
	public int m_requestType = 0;	// 1 invite, 2 gift

	public static FBOperationHelper getHelper() {
		if (helper == null) {
			helper = new FBOperationHelper();
		}
		return helper;
	}

	private void reply(final String notifyname) {
		Log.d("FBOperationHelper", notifyname + ": not logged in, empty result");
		final SNSGameHelper game = SNSGameHelper.getHelper();
		game.runOnGLThread(new Runnable() {
			public void run() {
				game.onGetInviteFriends(notifyname, "{\"friendsList\":[]}");
			}
		});
	}

	public void getInviteFriends(String notifyname) {
		reply(notifyname);
	}

	public void getFriends(String notifyname) {
		reply(notifyname);
	}

	public void getAllFriends(String notifyname) {
		reply(notifyname);
	}

	public void getCanSendGiftFriends(String notifyname) {
		reply(notifyname);
	}

	public void getReceiveGiftFriends(String notifyname) {
		reply(notifyname);
	}

	public void sendFaceBookGift(String notifyname, JSONArray friends) {
		reply(notifyname);
	}

	public void takeGiftFriends(String notifyname, String msgid) {
		reply(notifyname);
	}

	public void getUserCoins(String notifyname, String ids) {
		reply(notifyname);
	}

	public void inviteFriendsByFBDialogs() {
		Log.d("FBOperationHelper", "invite dialog: not logged in");
	}

	public int getNoPlayGamedNum() {
		return 0;
	}

	public int getGiftNum() {
		return 0;
	}

	public int getInvitedNum() {
		return 0;
	}
}
