/*
 * Checks what a session start loads from the item server: coupons, missions for tag 7, the vegas
 * level file, and manual-download entries kept as manual-info-<id> JSON. It then downloads the
 * file of one manual entry while reporting progress, and checks how remote file names resolve
 * across the items folder, the SD-card folder and the assets.
 */
package com.evsara.snsutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evsara.apphelper.SNSGameHelper;
import com.zalvinia.slots.GameCore;
import com.zalvinia.slots.SlotsLaunch;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Item data and remote machine files from the item server stand-in (items.example), and where remote files are found. */
@RunWith(RobolectricTestRunner.class)
public class ItemDataTest {
	SNSGameHelper game = SNSGameHelper.getHelper();
	SNSConfigManager mgr = SNSConfigManager.getConfigManager();

	@Before
	public void start() throws Exception {
		// Marks before the casino starts, so the mission calls made at session start can be
		// checked.
		GameCore.mark();
		SlotsLaunch.startCasino();
	}

	@Test
	public void sessionStartLoadsItemData() throws Exception {
		assertTrue(game.getValidCouponList().contains("\"ID\":\"c20\""));
		assertTrue(GameCore.told().contains("severToSetMissionByTag(7, "));
		assertFalse(GameCore.told().contains("severToSetMissionByTag(8, "));	// a task of other sub-apps
		assertTrue(game.readRemoteVegasLevelFile().contains("\"maxBet\":\"250\""));
		// The entry for machine 101 carries its remote version and the file name to download.
		JSONObject manual = new JSONObject(mgr.getNSDefaultValue("manual-info-101"));
		assertEquals("3", manual.getString("remoteVer"));
		assertEquals("machine101.zip", manual.getString("fileName"));
	}

	@Test
	public void remoteFileIsDownloadedWithProgress() throws Exception {
		assertFalse(game.downloadRemoteFile("999"));	// no manual-download entry
		assertTrue(game.downloadRemoteFile("101"));
		// Waits for 100%, then requires at least one progress call between 1 and 99 as well.
		GameCore.await("fileLoadingPercentNative(\"machine101.zip\", 100)");
		assertTrue(GameCore.told().matches("(?s).*fileLoadingPercentNative\\(\"machine101.zip\", [1-9][0-9]?\\).*"));
		// The downloaded file is 40000 bytes.
		assertEquals(40000, new File(game.getRemoteFolderPath(), "machine101.zip").length());
		assertTrue(game.isRemoteFileExists("machine101.zip"));
	}

	@Test
	public void remoteFilesAreFoundInItemsThenSdCardThenAssets() throws Exception {
		// When the file is only in the assets, getRemoteFilePath gives the bare name and
		// getRemoteFilePath2 gives null; isRemoteFileExists2 finds it, while isRemoteFileExists
		// does not.
		String name = "machine102.zip";	// shipped in the assets
		File items = new File(game.getRemoteFolderPath(), name), sdCard = new File(game.getRemoteFolderPathSDCard(), name);
		assertEquals(name, game.getRemoteFilePath(name));
		assertNull(game.getRemoteFilePath2(name));
		assertTrue(game.isRemoteFileExists2(name));
		assertFalse(game.isRemoteFileExists(name));

		// A one-byte copy on the SD card takes over both paths and counts as existing.
		Files.write(sdCard.toPath(), new byte[] {1});
		assertEquals(sdCard.getPath(), game.getRemoteFilePath(name));
		assertEquals(sdCard.getPath(), game.getRemoteFilePath2(name));
		assertTrue(game.isRemoteFileExists(name));

		// An empty file in the items folder wins both paths, yet isRemoteFileExists is false;
		// isRemoteFileExists2 with the full path is true.
		Files.write(items.toPath(), new byte[0]);	// there, but not loaded yet
		assertEquals(items.getPath(), game.getRemoteFilePath(name));
		assertEquals(items.getPath(), game.getRemoteFilePath2(name));
		assertFalse(game.isRemoteFileExists(name));
		assertTrue(game.isRemoteFileExists2(items.getPath()));

		// A name found nowhere gives null and false.
		assertNull(game.getRemoteFilePath2("machine103.zip"));
		assertFalse(game.isRemoteFileExists2("machine103.zip"));
	}
}
