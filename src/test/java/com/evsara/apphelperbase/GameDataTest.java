/*
 * Covers config loading and saving. Item files written through SlotsFixture feed loadConfigFiles,
 * whose effects show up in IAP, coupon and remote-machine queries and as mission calls recorded by
 * GameCore. saveGame and importFromString write hashed save data, and loadGameData reads it back.
 * GameCore.mark() before a call limits GameCore.calls() to what that call produced.
 */
package com.evsara.apphelperbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.snsutils.SNSConfigManager;
import com.zalvinia.slots.GameCore;
import com.zalvinia.slots.SlotsFixture;
import com.zalvinia.slots.SlotsLaunch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Config data and save / load, as SlotsCasino and the game core use them. */
@RunWith(RobolectricTestRunner.class)
public class GameDataTest {

	SNSGameHelper helper;
	SNSConfigManager mgr;

	@Before
	public void start() throws Exception {
		SlotsLaunch.startCasino();
		helper = SNSGameHelper.getHelper();
		mgr = SNSConfigManager.getConfigManager();
	}

	/**
	 * Builds one task-list entry; only the ID, the sub-app list (comma-separated, or "all") and
	 * the end date vary.
	 */
	static String task(int id, String subID, String end) {
		return "{\"ID\":\"" + id + "\",\"subID\":\"" + subID + "\",\"startTime\":\"2020-01-01\",\"endTime\":\"" + end
				+ "\",\"periodType\":\"\",\"durationHour\":\"0\"}";
	}

	@Test
	public void configDataFromRawListAndHashedItemFiles() throws Exception {
		SlotsFixture.itemFile("item_coupons_new", "[{\"ID\":\"c1\",\"minMoney\":\"0\",\"maxMoney\":\"100\",\"dateStart\":\"2020-01-01 00:00\","
				+ "\"dateEnd\":\"2037-12-31 00:00\",\"ver\":\"1\"}]");
		// for this sub-app (kSubAppID=1); for another one; over
		String tasks = "[" + task(7, "1,2", "2037-12-31") + "," + task(8, "3", "2037-12-31") + "," + task(9, "all", "2021-01-01") + "]";
		SlotsFixture.itemFile("item_tasklist_new", tasks);
		// The remote-file list is wrapped in an object under its own name, unlike the plain arrays
		// above.
		SlotsFixture.itemFile("item_remotefiles", "{\"item_remotefiles\":[{\"ID\":\"101\",\"RemoteFile\":\"machine101.zip\"}]}");
		GameCore.mark();
		helper.loadConfigFiles();

		assertTrue(helper.getIAPItemIDList().containsAll(Arrays.asList("coins1", "coins5", "coins10", "coins20")));
		assertEquals(1, helper.getIAPItemType(helper.getIAPItemName("coins5")));
		assertEquals("$4.99", helper.getIAPItemPrice("coins5"));
		assertEquals("c1", new JSONObject(helper.getValidCouponList()).getJSONArray("couponsObj").getJSONObject(0).getString("ID"));
		// The mission end is local midnight of the end date in epoch seconds, as the formatter
		// parses 2037-12-31, divided by 1000.
		long end = new SimpleDateFormat("yyyy-MM-dd").parse("2037-12-31").getTime() / 1000;
		// Only task 7 becomes a mission: task 8 targets sub-app 3 and task 9 ended in 2021.
		assertEquals(Arrays.asList("libgame: severToSetMissionByTag(7, " + end + ")"), missions());
		assertTrue(helper.m_remoteMachines.has("101"));

		// an item file whose hash doesn't match is not read
		Files.write(Paths.get(mgr.getConfigPath(), "item_tasklist_new"), mgr.addHashToSaveData(tasks).replace("\"8\"", "\"80\"").getBytes());
		// The hash was computed before "8" became "80", so the file fails its check and yields no
		// missions at all, not even task 7.
		GameCore.mark();
		helper.loadConfigFiles();
		assertEquals(Arrays.asList(), missions());
	}

	/**
	 * Keeps the severToSetMissionByTag calls recorded since the last mark, in call order.
	 */
	static List<String> missions() throws Exception {
		List<String> m = new ArrayList<>();
		for (String call : GameCore.calls())
			if (call.startsWith("libgame: severToSetMissionByTag("))
				m.add(call);
		return m;
	}

	@Test
	public void saveGameWritesAHashedFileThatLoadsBack() throws Exception {
		helper.setGameData("{\"coins\":1234}");
		helper.setTaskDataNative("tasks-1");
		helper.setTaskDataNewNative("{\"daily\":3}");
		helper.setExtraInfoString("name", "Ann");
		helper.setExtraInfo("cnt", "4");
		helper.saveGame();
		shadowOf(Looper.getMainLooper()).idle();
		// The save raised the stored cnt from 4 to 5.
		assertEquals(5, helper.getUserDataCnt());

		// Overwrites the fields so the load below has to restore each of them from the file.
		helper.setGameData("{}");
		helper.setTaskDataNative("other");
		helper.setTaskDataNewNative("{}");
		helper.setExtraInfoString("name", "Bob");
		helper.loadGameData();
		assertEquals("{\"coins\":1234}", helper.getGameData());
		assertEquals("tasks-1", helper.getTaskDataNative());
		assertEquals("{\"daily\":3}", helper.getGameTaskDataNative());
		assertEquals("Ann", helper.getExtraInfoString("name"));
	}

	@Test
	public void importedSaveLoadsUnlessItsHashFails() throws Exception {
		// The save's data field is itself a JSON string, so the game data comes back unescaped as
		// {"coins":77}.
		String save = mgr.addHashToSaveData("{\"data\":\"{\\\"coins\\\":77}\",\"extInfo\":{\"cnt\":\"7\"}}");
		assertTrue(helper.importFromString(save));
		assertEquals(7, helper.getUserDataCnt());
		helper.loadGameData();
		assertEquals("{\"coins\":77}", helper.getGameData());

		// Changing 77 to 99 after hashing breaks the check, so cnt falls to 1 and no game data
		// loads.
		helper.importFromString(save.replace("77", "99"));
		assertEquals(1, helper.getUserDataCnt());
		helper.loadGameData();
		assertNull(helper.getGameData());
	}
}
