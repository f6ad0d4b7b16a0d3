/*
 * Keeps the process-wide state that most of the app reads through one lazily created instance.
 * That state is the application context, the last activity passed to setContext, and the
 * listeners. setContext must come first, because NSDefaults, settings, paths and resources go
 * through the context, and dialogs and intents go through the activity. The save-hash methods also
 * need the game data listener set. Dialogs and intents are posted to the main thread from any
 * thread. Optional plugins are reached by reflection through callPluginMethod and SNSClassCaller.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.EditText;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.Random;

// The app's shared state: context, listeners, NSDefaults (SharedPreferences "SNSGame"), the settings
// shipped in res/raw/sns_settings.properties, paths, the hashed save file, dialogs, intents, time
public class SNSConfigManager {
	private static final String TAG = "SNSGame";

	public static int PLATFORM_CURRENT = 0;		// 0 Google Play, 1 Amazon, others: the billing plugins
	public static boolean DEBUG_MODE = false;
	public static boolean AMAZON_GAMECIRCLE_USE = false;
	public static int DEVICE_KINDLE_HD_CURRENT = 0;

	private static SNSConfigManager manager = null;

	private Context context = null;
	private Activity activity = null;		// the activity dialogs and intents start from
	private SNSGameDataListener gameDataListener = null;
	private SNSFacebookListener facebookListener = null;
	private Properties settings = null;
	private EditText dialogInput = null;

	public static SNSConfigManager getConfigManager() {
		if (manager == null) {
			// Created on the first call and kept for the life of the process.
			manager = new SNSConfigManager();
		}
		return manager;
	}

	// Calls method on com.evsara.snsutils.<className>.<getter>(); null when the plugin or method is absent
	public static Object callPluginMethod(String className, String getter, String method, Object... args) {
		try {
			// Invokes the class's static no-argument getter, then the named method on what it
			// returns; a missing class or getter is logged here, and a failing method call comes
			// back as null from SNSClassCaller.
			Object helper = Class.forName("com.evsara.snsutils." + className).getMethod(getter).invoke(null);
			return SNSClassCaller.callObjectMethod(helper, method, args);
		} catch (Exception e) {
			getConfigManager().logErrorInfo("plugin " + className + "." + method + " not called: " + e);
			return null;
		}
	}

	public void setContext(Context ctx) {
		// The application context is kept for preferences and resources; the activity is replaced
		// only when an Activity is passed, so a later non-activity context keeps the previous one.
		context = ctx.getApplicationContext();
		if (ctx instanceof Activity) {
			activity = (Activity) ctx;
		}
	}

	public Context getContext() {
		return context;
	}

	public void setGameDataListener(SNSGameDataListener lsn) {
		gameDataListener = lsn;
	}

	public SNSGameDataListener getGameDataListener() {
		return gameDataListener;
	}

	public void registerSNSFacebookListener(SNSFacebookListener lsn) {
		facebookListener = lsn;
	}

	// NSDefaults: values are kept as strings
	private SharedPreferences prefs() {
		return context.getSharedPreferences("SNSGame", Context.MODE_PRIVATE);
	}

	public String getNSDefaultValue(String key) {
		return prefs().getString(key, null);
	}

	// null removes the key
	public void setNSDefaultValue(String key, String val) {
		if (val == null) {
			// apply writes to disk in the background; a read right after already sees the new
			// value.
			prefs().edit().remove(key).apply();
		} else {
			prefs().edit().putString(key, val).apply();
		}
	}

	public int getNSDefaultInt(String key) {
		// A missing or non-numeric value reads as 0.
		return toInt(getNSDefaultValue(key));
	}

	public void setNSDefaultInt(String key, int val) {
		setNSDefaultValue(key, String.valueOf(val));
	}

	// settings
	private Properties settings() {
		// Loaded once on first use; if the resource is missing or fails to load, the empty
		// Properties stays cached and later lookups return null without retrying.
		if (settings == null) {
			settings = new Properties();
			try {
				// getResourceID returns 0 for an absent resource, which makes openRawResource
				// throw; that is caught below.
				InputStream in = context.getResources().openRawResource(getResourceID("sns_settings", "raw"));
				settings.load(new InputStreamReader(in, "UTF-8"));
				in.close();
			} catch (Exception e) {
				logException(e);
			}
		}
		return settings;
	}

	public String getConfigValue(String key) {
		return settings().getProperty(key);
	}

	// checkSystemInfo: a value stored in NSDefaults under the key comes first
	public String getConfigValue(String key, boolean checkSystemInfo) {
		// With checkSystemInfo, a "5" stored in NSDefaults wins over a "3" in the shipped
		// settings.
		String val = checkSystemInfo ? getNSDefaultValue(key) : null;
		return val != null ? val : getConfigValue(key);
	}

	public int getConfigInt(String key) {
		return toInt(getConfigValue(key));
	}

	public void setConfigInt(String key, int val) {
		// Changes only the in-memory settings; they are read again from the resource after a
		// restart.
		settings().setProperty(key, String.valueOf(val));
	}

	public String getGameServerURL() {
		return getConfigValue("kGameServerURL");
	}

	public String getKTopStatAppID() {
		return getConfigValue("kTopStatAppID");
	}

	public String getSubAppID() {
		return getConfigValue("kSubAppID");
	}

	public boolean isGrowMobileEnabled() {
		return getConfigInt("kGrowMobileEnabled") == 1;
	}

	// ads need the ad plugin
	public boolean isAdVisible() {
		try {
			// Ads are reported visible only when the ad plugin class is present and kAdVisible is
			// 1.
			Class.forName("com.evsara.snsutils.AdHelperApplovin");
			return getConfigInt("kAdVisible") == 1;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public boolean isFreeCoinsVisible() {
		return getConfigInt("kFreeCoinsVisible") == 1;
	}

	public boolean isUseHDResource() {
		return DEVICE_KINDLE_HD_CURRENT > 0;
	}

	public int getSpecialIapBonusAmount(String itemID, int count) {
		// Integer division truncates: 250 with a 10 percent bonus gives 25, and 15 gives 1.
		return count * getConfigInt("kSpecialIapBonusPercent") / 100;
	}

	// app and device
	public String getPackageID() {
		return context.getPackageName();
	}

	public String getPackageVersion() {
		try {
			return context.getPackageManager().getPackageInfo(getPackageID(), 0).versionName;
		} catch (Exception e) {
			return null;
		}
	}

	public int getResourceID(String name, String type) {
		// 0 when no resource has that name and type.
		return context.getResources().getIdentifier(name, type, getPackageID());
	}

	public String getResourceString(String name, String def) {
		int id = getResourceID(name, "string");
		return id == 0 ? def : context.getString(id);
	}

	// an assets file as text, null when absent
	public String getFromAssets(String fileName) {
		try {
			return SNSFileUtil.readText(context.getAssets().open(fileName));
		} catch (Exception e) {
			return null;
		}
	}

	// "en", "ja", ...; Chinese with its region ("zh-TW")
	public String getLanguageEnv() {
		Locale l = Locale.getDefault();
		// Locale zh_TW gives "zh-TW", while en_US gives just "en".
		return l.getLanguage().equals("zh") ? "zh-" + l.getCountry() : l.getLanguage();
	}

	// the game ships no string tables: the text stays as given
	public String getLocalizedString(String key) {
		return key;
	}

	public String getLocalizedString(String key, String def) {
		return def != null ? def : key;
	}

	// the SIM's country, else the locale's
	public String getOriginalCountryCode() {
		String c = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimCountryIso();
		// An empty SIM country falls back to the locale; either way it is upper-cased, so "jp"
		// becomes "JP".
		return (c == null || c.length() == 0 ? Locale.getDefault().getCountry() : c).toUpperCase(Locale.US);
	}

	public String getLocalMacAddress() {
		WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
		return info == null ? "" : info.getMacAddress();
	}

	// made on first use and kept in NSDefaults
	public String getCurrentUserID() {
		String uid = getNSDefaultValue("kUserID");
		if (uid == null) {
			// A random six-digit number from 100000 to 999999, stored so the same id comes back on
			// later calls.
			uid = String.valueOf(100000 + new Random().nextInt(900000));
			setNSDefaultValue("kUserID", uid);
		}
		return uid;
	}

	// paths under the app's files dir; the "SD card" one under its external files dir
	private String dir(File f) {
		// Creates any missing directories; the path is returned whether or not that succeeded.
		f.mkdirs();
		return f.getPath();
	}

	public String getDocumentRootPath() {
		return dir(context.getFilesDir()) + "/";
	}

	public String getConfigPath() {
		return dir(new File(context.getFilesDir(), "config"));
	}

	public String getItemImagePath() {
		return dir(new File(context.getFilesDir(), "items"));
	}

	public String getItemImageSDCardPath() {
		return dir(new File(context.getExternalFilesDir(null), "items"));
	}

	// hashed data: "<hash>\n<data>", hash = SNSJNIHelper.getHashOfString(data + the listener's save key)
	private String hashOf(String data) {
		// Needs the game data listener set before any hashing; its type-0 key is appended to the
		// data before hashing.
		return SNSJNIHelper.getHelper().getHashOfString(data + gameDataListener.getSavedDataKeyForType(0));
	}

	public String addHashToSaveData(String data) {
		return hashOf(data) + "\n" + data;
	}

	// the data, or null when the hash doesn't match
	public String stripHashFromSaveData(String text) {
		// Only the first newline separates hash and data, so the data may contain further
		// newlines; text with no newline gives null.
		int idx = text.indexOf('\n');
		if (idx < 0) {
			return null;
		}
		String data = text.substring(idx + 1);
		// The hash is recomputed over the stored data and must match the prefix exactly.
		return text.substring(0, idx).equals(hashOf(data)) ? data : null;
	}

	public String readHashedSaveData(String path) {
		String text = new File(path).exists() ? SNSFileUtil.readTextFromFile(path) : null;
		return text == null ? null : stripHashFromSaveData(text);
	}

	// the game's part ("data") of a hashed save string
	public String parseSaveStringFromData(String data) {
		try {
			// Takes the full hashed text; when the hash does not match or the data is not JSON,
			// the parse fails and null comes back.
			return new JSONObject(stripHashFromSaveData(data)).optString("data", null);
		} catch (Exception e) {
			return null;
		}
	}

	private File saveFile() {
		return new File(getDocumentRootPath() + "savedata.dat");
	}

	// the hashed save string, null when there is no save
	public String getSaveDataFromLocalFile() {
		return saveFile().exists() ? SNSFileUtil.readTextFromFile(saveFile().getPath()) : null;
	}

	public boolean saveToLocalFile(String str) {
		try {
			// Replaces the whole file with the given text as UTF-8.
			FileOutputStream out = new FileOutputStream(saveFile());
			out.write(str.getBytes("UTF-8"));
			out.close();
			return true;
		} catch (Exception e) {
			logException(e);
			return false;
		}
	}

	// dialogs, built on the main thread with the current activity
	private void runOnUi(Runnable r) {
		// Runs at once when already on the main thread; otherwise it is posted, so callers on the
		// GL or worker threads can show dialogs.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

	// btns[0..2] are the positive, negative and neutral buttons; lsn gets the pressed one's index
	public void showAlertDialog(final String title, final String msg, final String[] btns, final SNSDialogListener lsn) {
		runOnUi(new Runnable() {
			public void run() {
				DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (lsn != null) {
							// Positive maps to 0, negative to 1 and anything else (the neutral
							// button) to 2, matching btns' order.
							lsn.onButtonClick(which == DialogInterface.BUTTON_POSITIVE ? 0 : which == DialogInterface.BUTTON_NEGATIVE ? 1 : 2);
						}
					}
				};
				// Not cancelable, so only a button closes it; btns entries beyond the third are
				// ignored.
				AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle(title).setMessage(msg).setCancelable(false);
				if (btns.length > 0) b.setPositiveButton(btns[0], click);
				if (btns.length > 1) b.setNegativeButton(btns[1], click);
				if (btns.length > 2) b.setNeutralButton(btns[2], click);
				b.show();
			}
		});
	}

	// cancel is the negative button, ok the neutral one; input adds a text field (getShowDialogEditTextValue)
	public void showDialog(final String title, final String msg, final String cancel, final String ok, final boolean input, final DialogInterface.OnClickListener lsn) {
		runOnUi(new Runnable() {
			public void run() {
				// Each call replaces the shared field, so getShowDialogEditTextValue reads
				// whichever input dialog was built last, and "" when that one had no input.
				dialogInput = input ? new EditText(activity) : null;
				AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle(title).setMessage(msg).setCancelable(false).setView(dialogInput);
				// A null or empty label leaves that button out.
				if (cancel != null && cancel.length() > 0) b.setNegativeButton(cancel, lsn);
				if (ok != null && ok.length() > 0) b.setNeutralButton(ok, lsn);
				b.show();
			}
		});
	}

	public String getShowDialogEditTextValue() {
		return dialogInput == null ? "" : dialogInput.getText().toString();
	}

	public void showRatingHint() {
		String app = getResourceString("app_name", "");
		showAlertDialog(getLocalizedString("Rate " + app), getLocalizedString("If you enjoy " + app + ", please take a moment to rate it. Thanks for your support!"),
				new String[] {getLocalizedString("Rate Now"), getLocalizedString("Later")}, new SNSDialogListener() {
			public void onButtonClick(int idx) {
				if (idx == 0) {
					// The market: link opens this app's store page.
					openURLByBrowser("market://details?id=" + getPackageID());
				}
			}
		});
	}

	public void showSpecialIapOffer() {
		int percent = getConfigInt("kSpecialIapBonusPercent");
		if (percent > 0) {
			showAlertDialog(getLocalizedString("Special Offer"), String.format(Locale.US, "Every purchase in the store now gives you %d%% more!", percent),
					new String[] {getLocalizedString("OK")}, null);
		}
	}

	// mail and browser
	private void startIntent(final Intent i) {
		runOnUi(new Runnable() {
			public void run() {
				activity.startActivity(i);
			}
		});
	}

	public void openURLByBrowser(String url) {
		startIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	public void sendEmail(String email, String title, String body) {
		// A null address gives a bare "mailto:", leaving the recipient to the mail app.
		Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + (email == null ? "" : email)));
		i.putExtra(Intent.EXTRA_SUBJECT, title);
		i.putExtra(Intent.EXTRA_TEXT, body);
		startIntent(i);
	}

	public void writeEmailToSupport() {
		sendEmail(getConfigValue("kSupportEmail"), getResourceString("app_name", "") + " Support",
				"\n\n----\nUser ID: " + getCurrentUserID() + "\nVersion: " + getPackageVersion() + "\nDevice: " + Build.MODEL + ", Android " + Build.VERSION.RELEASE);
	}

	public void writeInviteEmailToFriends(String email) {
		String app = getResourceString("app_name", "");
		sendEmail(email, "Play " + app + " with me!", "I'm playing " + app + ". Join me: https://play.google.com/store/apps/details?id=" + getPackageID());
	}

	// time
	public long getCurrentTime() {
		// Seconds since the epoch, not milliseconds.
		return System.currentTimeMillis() / 1000;
	}

	private int now(int field) {
		return Calendar.getInstance().get(field);
	}

	public int getCurrentMinute() {
		return now(Calendar.MINUTE);
	}

	public int getCurrentHour() {
		return now(Calendar.HOUR_OF_DAY);
	}

	public int getCurrentSecond() {
		return now(Calendar.SECOND);
	}

	public int getCurrentWeekIndexInYear() {
		return now(Calendar.WEEK_OF_YEAR);
	}

	// 0 Sunday .. 6 Saturday
	public int getCurrentWeekDay() {
		// Calendar counts Sunday as 1, so subtracting 1 gives 0 for Sunday.
		return now(Calendar.DAY_OF_WEEK) - 1;
	}

	// yyyymmdd
	public int getTodayDate() {
		// Eight digits in the default time zone, small enough for an int.
		return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
	}

	// "yyyy-MM-dd HH:mm" in seconds, 0 when it can't be read
	public int getTimeForValue(String val) {
		try {
			// Parsed in the default time zone and truncated to whole seconds in an int; null or
			// malformed text gives 0.
			return (int) (new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(val).getTime() / 1000);
		} catch (Exception e) {
			return 0;
		}
	}

	// A prize's finish action: a link opens in the browser, anything else is posted to the game core
	public void runCommand(String cmd) {
		if (cmd.indexOf("://") > 0) {
			openURLByBrowser(cmd);
		} else {
			// Needs the game data listener set.
			gameDataListener.postNotificationTo2dx(cmd);
		}
	}

	public void logErrorInfo(String info) {
		// Concatenating with "" lets a null info be logged as "null".
		Log.i(TAG, "" + info);
	}

	public void logException(Exception e) {
		Log.e(TAG, "exception", e);
	}

	static int toInt(String s) {
		try {
			// Null, blank or non-numeric text gives 0, and " 12 " gives 12.
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
