// Stand-in for the game's Facebook wrapper (SNSFacebookHelper over the Facebook SDK): never
// logged in. Login, and feed / invite (which need a login first), report a failed login to the
// game (its Facebook listener: onFacebookEachLoginFinished(false), setFacebookUserInfo(false, ...));
// no user id or name, no friends, no icons are loaded; an icon's path is where it would be kept.
package com.evsara.snsutils;

import android.util.Log;

import com.evsara.apphelper.SNSGameHelper;

public class SNSFacebookHelper {
	private static SNSFacebookHelper helper = null;

	public static SNSFacebookHelper getHelper() {
		if (helper == null) {
			helper = new SNSFacebookHelper();
		}
		return helper;
	}

	private void log(String mesg) {
		Log.d("SNSFacebookHelper", mesg);
	}

	public boolean isLoggedIn() {
		return false;
	}

	public void login() {
		log("login failed: no Facebook here");
		SNSFacebookListener lsn = SNSGameHelper.getHelper();
		lsn.onFacebookEachLoginFinished(false);
		lsn.setFacebookUserInfo(false, "", "", "");
	}

	public void logout() {
		log("logout: not logged in");
	}

	// 1 publish feed, 2 invite friends, 3 invite or feed
	public void startAction(int action) {
		log("action " + action + ": not logged in");
		login();
	}

	public void sendTicketRequest(int machineId) {
		log("ticket request for machine " + machineId + ": not logged in");
	}

	public void loadFacebookIcon(String fbid) {
		log("icon of " + fbid + ": not logged in");
	}

	public String getFacebookIconPath(String fbid) {
		return SNSConfigManager.getConfigManager().getItemImagePath() + "/fbicon_" + fbid + ".png";
	}

	public String getFacebookUid() {
		return "";
	}

	public String getFacebookName() {
		return "";
	}

	public String getFBNameWithId(String fbid) {
		return "";
	}
}
