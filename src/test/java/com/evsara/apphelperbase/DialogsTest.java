/*
 * Calls helper methods that open dialogs or start activities, then acts on the resulting dialog or
 * intent. Each test then checks a line the game core recorded (GameCore.await), state left on the
 * helper, a saved file, or the next activity from SlotsLaunch.nextActivity. dialog() and pick()
 * are the shared steps: they drain the main looper so the posted dialog exists, take the latest
 * one, and press a button or list item.
 */
package com.evsara.apphelperbase;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.snsutils.SNSConfigManager;
import com.zalvinia.slots.GameCore;
import com.zalvinia.slots.SlotsCasino;
import com.zalvinia.slots.SlotsLaunch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Dialogs, selectors, mail and browser, account and exit, as the game core calls them. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	SlotsCasino casino;
	SNSGameHelperBase helper;

	@Before
	public void start() throws Exception {
		casino = SlotsLaunch.startCasino();
		helper = SNSGameHelper.getHelper();
	}

	static AlertDialog dialog() {
		shadowOf(Looper.getMainLooper()).idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void alertButtonAndTypedTextReachTheGameCore() throws Exception {
		helper.showAlert("Your name?", "Player", "OK", "Cancel", true);
		AlertDialog d = dialog();
		((EditText) shadowOf(d).getView()).setText("Ann");
		// The neutral button reports 1 together with the typed text, so typing "Ann" yields
		// alertCallBackNative(1, "Ann").
		d.getButton(BUTTON_NEUTRAL).performClick();
		GameCore.await("alertCallBackNative(1, \"Ann\")");

		helper.showAlert("Quit?", "Slots", "OK", "Cancel", false);
		// Without text input, Cancel reports 0 and an empty string.
		dialog().getButton(BUTTON_NEGATIVE).performClick();
		GameCore.await("alertCallBackNative(0, \"\")");
	}

	@Test
	public void alertDialogButtonsReachTheirListener() {
		List<Integer> pressed = new ArrayList<>();
		// Each pass opens a fresh dialog; the positive, negative and neutral buttons reach the
		// listener as 0, 1 and 2, the order of the labels Yes, No, Later.
		for (int which : new int[] {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL}) {
			SNSConfigManager.getConfigManager().showAlertDialog("Bonus", "Take it?", new String[] {"Yes", "No", "Later"}, pressed::add);
			dialog().getButton(which).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(Arrays.asList(0, 1, 2), pressed);
	}

	static void pick(String title) {
		AlertDialog d = dialog();
		// Looks up the item's position by its label so the test does not depend on list order.
		shadowOf(d).clickOnItem(Arrays.asList(shadowOf(d).getItems()).indexOf(title));
	}

	@Test
	public void countryAndGenderChoicesReachTheGameCore() throws Exception {
		helper.selectCountry();
		pick("Japan");
		// One pick reports the country name, its ISO code and its dialling code together.
		GameCore.await("selectCountryNative(\"Japan\", \"JP\", \"81\")");
		helper.selectGender();
		pick("Female");
		GameCore.await("selectGenderNative(\"Female\")");
	}

	@Test
	public void noticePopupAndRatingHint() throws Exception {
		// The count goes from 0 to 1 once kPopupWindowTextNoticeID holds an ID, here 7, and the
		// popup message reflects that count.
		assertEquals(0, helper.getNewNoticeCount());
		helper.setNSDefaultInt("kPopupWindowTextNoticeID", 7);
		assertEquals(1, helper.getNewNoticeCount());
		helper.showNoticePopup();
		assertEquals("You have 1 new notice.", shadowOf(dialog()).getMessage());

		helper.showRatingHint();
		// Accepting the rating hint opens the store page for the app's own package.
		dialog().getButton(BUTTON_POSITIVE).performClick();
		assertEquals("market://details?id=com.zalvinia.slots", SlotsLaunch.nextActivity().getDataString());
	}

	@Test
	public void mailAndBrowser() throws Exception {
		// Support mail is an ACTION_SENDTO intent with a preset address and subject; sendEmail
		// instead fills in the address and subject it is given.
		helper.writeEmailToSupport();
		Intent mail = SlotsLaunch.nextActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto:support@slots.example", mail.getDataString());
		assertEquals("Slots Support", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		helper.sendEmail("ann@mail.example", "Hi", "See you");
		mail = SlotsLaunch.nextActivity();
		assertEquals("mailto:ann@mail.example", mail.getDataString());
		assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		helper.showInviteFriends();
		assertEquals("Play Slots with me!", SlotsLaunch.nextActivity().getStringExtra(Intent.EXTRA_SUBJECT));

		helper.openURL("https://slots.example/news");
		Intent view = SlotsLaunch.nextActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://slots.example/news", view.getDataString());
	}

	@Test
	public void switchAccountAndNewAccount() throws Exception {
		// The form's first two EditTexts are account and password; OK copies them into
		// switch_account and switch_password and asks the core to sync.
		helper.taiwannew_switchUser();
		AlertDialog d = dialog();
		ViewGroup form = (ViewGroup) shadowOf(d).getView();
		((EditText) form.getChildAt(0)).setText("ann");
		((EditText) form.getChildAt(1)).setText("secret");
		d.getButton(BUTTON_POSITIVE).performClick();
		GameCore.await("beginSyncWithServerBeforeChangeAccountNative()");
		assertEquals("ann", helper.switch_account);
		assertEquals("secret", helper.switch_password);

		helper.beginSyncWithServerForNewAccount();
		GameCore.await("beginSyncWithServerForNewAccountNative()");

		// OK there would end the process (exitGame): only shown
		helper.onBeginSyncWithServerForNewAccount();
		AlertDialog exit = dialog();
		assertTrue(exit.isShowing());
		assertEquals("System Message", shadowOf(exit).getTitle());
		// Not cancelable: back or an outside tap cannot dismiss it.
		assertFalse(shadowOf(exit).isCancelable());
	}

	@Test
	public void backSavesThenLeavesTheGame() throws Exception {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		// No save exists before back is pressed; afterwards the casino is finishing and a save
		// file exists.
		assertNull(mgr.getSaveDataFromLocalFile());
		helper.setGameData("{\"coins\":42}");
		helper.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(casino.isFinishing());
		// The file carries a hash that strips cleanly, and the game data sits inside it as an
		// escaped string, which is why a backslash precedes the quote before 42.
		assertNotNull(mgr.stripHashFromSaveData(mgr.getSaveDataFromLocalFile()));
		assertTrue(mgr.getSaveDataFromLocalFile().contains("coins\\\":42"));
	}
}
