/*
 * Drives SNSGameHelper's social entry points after SlotsLaunch.startCasino has opened the casino,
 * then checks what reaches the game core through told and waitFor, and what is logged through
 * ShadowLog. Facebook calls run with no user logged in. Friend and gift calls are answered with
 * empty lists. Ticket messages collect up to three friends per machine level and pass their head
 * images on. changeAccount returns to SplashActivity. Before a check, the tests clear ShadowLog so
 * that told and logged see only what follows.
 */
package com.evsara.apphelperbase;

import static com.zalvinia.slots.GameCore.told;
import static com.zalvinia.slots.GameCore.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.apphelper.SplashActivity;
import com.evsara.snsutils.SNSConfigManager;
import com.evsara.snsutils.SNSFacebookHelper;
import com.zalvinia.slots.SlotsCasino;
import com.zalvinia.slots.SlotsLaunch;

import java.io.File;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** Facebook, friends, gifts and tickets as the game core calls them, with the Facebook stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SocialTest {
	/**
	 * The activity opened in start(); the account test reads its next started activity and its
	 * finishing state.
	 */
	SlotsCasino casino;
	final SNSGameHelper game = SNSGameHelper.getHelper();

	@Before
	public void start() throws Exception {
		casino = SlotsLaunch.startCasino();
	}

	/**
	 * True only when a line under the tag matches msg exactly. StatsAndOffersTest's helper of the
	 * same name counts prefix matches instead.
	 */
	static boolean logged(String tag, String msg) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(l -> l.msg.equals(msg));
	}

	@Test
	public void facebookRunsNotLoggedIn() throws Exception {
		game.facebookLogin();
		// Only the start of the call is given, up to success "0", so the rest of the login answer
		// is not checked.
		assertTrue(told("setFacebookUserInfoNative(\"{\"type\":\"fbLogin\",\"success\":\"0\""));
		game.facebookPublishFeed();
		game.facebookInviteFriend();
		game.facebookInviteOrFeed();
		game.facebookLogout();
		// Five calls yield only four setFacebookUserInfoNative lines under libgame, so one of the
		// five tells the game core nothing.
		assertEquals(4, ShadowLog.getLogsForTag("libgame").stream().filter(l -> l.msg.startsWith("setFacebookUserInfoNative")).count());
	}

	@Test
	public void friendAndGiftCallsHandEmptyListsToTheGameCore() throws Exception {
		// One chosen friend, "7"; send and invite get this list and the empty-list cases below get
		// none.
		String friends = "{\"friendsList\":[\"7\"]}";
		game.getInviteFriends("invite");
		game.getFriends("friends");
		game.getAllFriends("all");
		game.getCanSendGiftFriends("canSend");
		game.sendGiftFriends("send", friends);
		game.getreceiveGiftFriends("received");
		game.takeGiftFriends("take", "m1");
		game.inviteFriends("invited", friends);
		game.getUserCoins("coins", "7");
		// Each callback is awaited under its own tag, and each carries an empty friendsList, even
		// for send, invite and coins, which were given a friend.
		for (String n : new String[] {"invite", "friends", "all", "canSend", "send", "received", "take", "invited", "coins"})
			waitFor("onGetInviteFriends(\"" + n + "\", \"{\"friendsList\":[]}\")");
		// no friend chosen, or no list: nothing is sent
		ShadowLog.clear();
		// Three malformed selections follow: an empty list, no friendsList key, and text that is
		// not JSON.
		game.sendGiftFriends("none", "{\"friendsList\":[]}");
		game.sendGiftFriends("none", "{}");
		game.sendGiftFriends("none", "not json");
		game.inviteFriends("none", "{\"friendsList\":[]}");
		// Runs any posted work first, so a callback sent late would still fail the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(told("onGetInviteFriends"));
	}

	/** A friend's (who: "replier" or "from") ticket for a machine level. */
	static Message ticket(int level, String who, String fbid) {
		// For example, ticket(1, "replier", "11") holds userInfo
		// {"level":"1","replier":{"fbid":"11"}}.
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("userInfo", "{\"level\":\"" + level + "\",\"" + who + "\":{\"fbid\":\"" + fbid + "\"}}");
		msg.setData(data);
		return msg;
	}

	static String icon(String fbid) {
		return SNSFacebookHelper.getHelper().getFacebookIconPath(fbid);
	}

	@Test
	public void ticketsFromAtMostThreeFriends() throws Exception {
		game.onReceiveFBTicket(ticket(1, "replier", "11"));
		// The first friend of level 1 fills the first head, leaves the other two null, and passes
		// the level last.
		assertTrue(told("setThreeFriendHeadImageNative(\"" + icon("11") + "\", null, null, 1)"));
		assertTrue(logged("SNSFacebookHelper", "icon of 11: not logged in"));
		ShadowLog.clear();
		game.onReceiveFBTicket(ticket(1, "replier", "11"));
		// Repeating the same friend and level sends no new call.
		assertFalse("no friend twice", told("setThreeFriendHeadImageNative"));
		game.onReceiveFBTicket(ticket(1, "replier", "12"));
		// With two of three friends, kPendingTicketRequest is non-"0"; the third friend, given
		// under "from", sets it back to "0".
		assertNotEquals("0", SNSConfigManager.getConfigManager().getNSDefaultValue("kPendingTicketRequest"));
		game.onReceiveFBTicket(ticket(1, "from", "13"));
		assertEquals("0", SNSConfigManager.getConfigManager().getNSDefaultValue("kPendingTicketRequest"));
		ShadowLog.clear();
		game.onReceiveFBTicket(ticket(1, "replier", "14"));
		// A fourth friend of the same level is dropped.
		assertFalse("at most three", told("setThreeFriendHeadImageNative"));
		// Resends the three heads collected for level 1, in the order they came.
		game.updateUnlockTicketStatus();
		assertTrue(told("setThreeFriendHeadImageNative(\"" + icon("11") + "\", \"" + icon("12") + "\", \"" + icon("13") + "\", 1)"));
		ShadowLog.clear();
		// Level 3 keeps its own list, which starts again at one head.
		game.onReceiveFBTicket(ticket(3, "replier", "31"));
		assertTrue(told("setThreeFriendHeadImageNative(\"" + icon("31") + "\", null, null, 3)"));
		// a friend known only by "id": its icon is asked for by that id, its head is the default one
		ShadowLog.clear();
		Message idOnly = ticket(2, "from", "21");
		// The key becomes "id", giving {"level":"2","from":{"id":"21"}}.
		idOnly.getData().putString("userInfo", idOnly.getData().getString("userInfo").replace("fbid", "id"));
		game.onReceiveFBTicket(idOnly);
		assertTrue(logged("SNSFacebookHelper", "icon of 21: not logged in"));
		assertTrue(told("setThreeFriendHeadImageNative(\"Icon@2x.png\", null, null, 2)"));
	}

	@Test
	public void fbImagePathAsksForAMissingIcon() throws Exception {
		// The icon file is absent, so the answer is null. Moving the main looper's clock on 11
		// seconds lets a delayed icon request run and log.
		assertNull(game.getFBImagePath("21"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertTrue(logged("SNSFacebookHelper", "icon of 21: not logged in"));
		// Once a file exists at the icon path, its path is returned and no request is logged.
		assertTrue(new File(icon("22")).createNewFile());
		ShadowLog.clear();
		assertEquals(icon("22"), game.getFBImagePath("22"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertFalse(logged("SNSFacebookHelper", "icon of 22: not logged in"));
	}

	@Test
	public void changeAccountLogsOutAndReturnsToTheSplash() throws Exception {
		ShadowLog.clear();
		// Logs out (no one is logged in here), starts SplashActivity and finishes the casino.
		game.changeAccount();
		assertTrue(logged("SNSFacebookHelper", "logout: not logged in"));
		Intent next = shadowOf(casino).getNextStartedActivity();
		assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(casino.isFinishing());
	}
}
