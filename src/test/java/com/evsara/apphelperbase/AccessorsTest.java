/*
 * Each test starts the casino through SlotsLaunch and then calls the SNSGameHelper and
 * SNSConfigManager singletons directly. The tests cover date and locale conversions, zlib
 * compression, DES, request signing, and the files the game reads and writes. The answers depend
 * on process-wide state: the default Locale, the SIM country reported by telephony, and the files
 * under the config and documents paths.
 */
package com.evsara.apphelperbase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.snsutils.SNSConfigManager;
import com.zalvinia.slots.SlotsFixture;
import com.zalvinia.slots.SlotsLaunch;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Calendar;
import java.util.Locale;

/** What the game core reads through the helper: time, device, files; utilities. */
@RunWith(RobolectricTestRunner.class)
public class AccessorsTest {

	SNSGameHelper helper;
	SNSConfigManager mgr;

	@Before
	public void start() throws Exception {
		SlotsLaunch.startCasino();
		helper = SNSGameHelper.getHelper();
		mgr = SNSConfigManager.getConfigManager();
	}

	@Test
	public void timeAndDevice() {
		Calendar c = Calendar.getInstance();
		// Today is encoded as a yyyymmdd integer, with +1 because MONTH is zero-based: 25 Dec 2015
		// gives 2015*10000 + 12*100 + 25 = 20151225.
		assertEquals(c.get(Calendar.YEAR) * 10000 + (c.get(Calendar.MONTH) + 1) * 100 + c.get(Calendar.DAY_OF_MONTH), helper.getTodayDate());
		// clear() zeroes seconds and milliseconds, so the expected epoch seconds match the
		// minute-resolution string, read in the default time zone.
		c.clear();
		c.set(2015, Calendar.DECEMBER, 25, 21, 30);
		assertEquals(c.getTimeInMillis() / 1000, helper.getTimeForValue("2015-12-25 21:30"));
		// Text that does not parse yields 0 instead of an exception.
		assertEquals(0, helper.getTimeForValue("Christmas"));

		assertEquals(0, helper.getPlatformType());
		assertEquals("1.0", helper.getClientVersion());
		assertEquals("en", helper.getLanguageCode());
		// The language code follows the default locale and carries a region suffix, so TAIWAN
		// gives zh-TW while the earlier default gave just en.
		Locale.setDefault(Locale.TAIWAN);
		assertEquals("zh-TW", helper.getLanguageCode());
		assertEquals("TW", helper.getDeviceCountry());
		Context app = RuntimeEnvironment.getApplication();
		// Once a SIM country is set, it wins over the locale's TW and is upper-cased, so "jp"
		// becomes "JP".
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("jp");
		assertEquals("JP", helper.getDeviceCountry());
	}

	@Test
	public void zipDesAndSignature() throws Exception {
		byte[] plain = "spin to win!".getBytes();
		// A fixed zlib stream must inflate to the plain text, and compressing then inflating must
		// restore it byte for byte.
		assertArrayEquals(plain, helper.decompressZipData(new BigInteger("789c2b2ec8cc5328c95728cfcc5304001db2044d", 16).toByteArray()));
		assertArrayEquals(plain, helper.decompressZipData(helper.compressZipData(plain)));
		// DES-CBC / PKCS5 as `openssl enc -des-cbc` makes it
		byte[] key = "slotskey".getBytes(), iv = "12345678".getBytes();
		assertEquals("hqGDmDzh1KFbmHVzTii5UQ==", Base64.getEncoder().encodeToString(helper.encryptDESData(plain, key, iv)));
		assertArrayEquals(plain, helper.decryptDES(Base64.getDecoder().decode("hqGDmDzh1KFbmHVzTii5UQ=="), key, iv));
		// HMAC-MD5 over "two" + "1": the values in key order
		assertEquals("a6d3638acfb43f0afb2b52cacfd36c68", helper.httpParametersEncode("k3y", "{\"z\":\"1\",\"a\":\"two\"}"));
	}

	@Test
	public void filesTheGameReadsAndWrites() throws Exception {
		// The documents root path must end with a separator, since the file name is appended to it
		// directly.
		assertTrue(helper.writeToDocumentsFile("hello", "notes.txt"));
		assertEquals("hello", new String(Files.readAllBytes(new File(mgr.getDocumentRootPath() + "notes.txt").toPath())));

		// the raw level file while no item data came from the item server
		new File(mgr.getConfigPath(), "item_funlevel_new").delete();
		// With the item file deleted, the raw level file answers, keyed by level number: level 2
		// needs exp 500.
		assertEquals("500", new JSONObject(helper.readRemoteVegasLevelFile()).getJSONObject("2").getString("exp"));
		SlotsFixture.itemFile("item_funlevel_new", "[{\"level\":\"2\",\"exp\":\"800\"}]");
		// An item file that lists level 2 with exp 800 replaces the raw value under the same key.
		assertEquals("800", new JSONObject(helper.readRemoteVegasLevelFile()).getJSONObject("2").getString("exp"));

		assertEquals(101, new JSONObject(helper.getJsonString("machines.json", 0)).getJSONArray("machines").getJSONObject(0).getInt("id"));
		// A missing asset returns null rather than throwing.
		assertNull(helper.getJsonString("missing.json", 0));
	}
}
