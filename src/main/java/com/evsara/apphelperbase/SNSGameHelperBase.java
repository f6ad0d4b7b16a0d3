/*
 * Java-side helper that sits between the native game code, reached through the many native methods
 * declared here, and Android platform services such as billing, social login, analytics, voice
 * chat and HTTP. loadConfigFiles reads configuration tables (the IAP item CSV, coupons, timed
 * tasks, remote machine files) into JSON fields. extraInfo holds per-player values that
 * exportToString writes into the hashed local save and loadSaveData reads back. A purchase starts
 * in buyIAPItem, which routes on SNSConfigManager.PLATFORM_CURRENT to a billing helper, and is
 * granted in onBuyIAPItemNative after duplicate transaction checks. Engine work is queued with
 * runOnGLThread and view work with runOnUIThread, and setSlotsCasino or initSession must run first
 * so the shared singletons call back into this object.
 */
package com.evsara.apphelperbase;

import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.taldelor.example.LoginInfoManager;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.evsara.apphelper.SplashActivity;
import com.evsara.snsutils.Base64;
import com.evsara.snsutils.Base64DecoderException;
import com.evsara.snsutils.CSVReader;
import com.evsara.snsutils.DESUtil;
import com.evsara.snsutils.MD5Util;
import com.evsara.snsutils.PlistHandler;
import com.evsara.snsutils.SNSAmazonPurchasingObserver;
import com.evsara.snsutils.SNSApplicationListener;
import com.evsara.snsutils.SNSBindMailHelper;
import com.evsara.snsutils.SNSConfigManager;
import com.evsara.snsutils.SNSDialogListener;
import com.evsara.snsutils.SNSFBFriendListListener;
import com.evsara.snsutils.SNSFacebookHelper;
import com.evsara.snsutils.SNSFacebookListener;
import com.evsara.snsutils.SNSFileUtil;
import com.evsara.snsutils.SNSGameDataListener;
import com.evsara.snsutils.SNSGoogleBillingHelper;
import com.evsara.snsutils.SNSHttpHelper;
import com.evsara.snsutils.SNSJNIHelper;
import com.evsara.snsutils.SNSLoadItemsRequest;
import com.evsara.snsutils.SNSPromotionViewController;
import com.evsara.snsutils.SNSServerHelper;
import com.evsara.snsutils.SNSStatsHelper;
import com.evsara.snsutils.SNSStringUtil;
import com.evsara.snsutils.SNSUMengHelper;
import com.evsara.snsutils.SNSVoiChannelHelper;
import com.evsara.snsutils.ZLibUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * Abstract base that subclasses complete by supplying getGoogleLicenseKey and may extend by
 * overriding hooks such as getGameConfigParam. It implements four listener interfaces so that
 * SNSServerHelper, SNSConfigManager and SNSLoadItemsRequest can call back into the same object
 * once it has been registered with them.
 */
public abstract class SNSGameHelperBase implements SNSGameDataListener, SNSApplicationListener, SNSFacebookListener, SNSLoadItemsRequest.SNSLoadItemsListener {
	
	/**
	 * Resource type codes returned by getIAPItemType and passed to addGameResource. Coins and gems
	 * use the plain codes 1 and 2 instead of named constants.
	 */
	public static final int RESOURCE_TYPE_BOOSTER_X3 = 101;
	public static final int RESOURCE_TYPE_BOOSTER_X5 = 102;
	public static final int RESOURCE_TYPE_BOOSTER_X10 = 103;
	public static final int RESOURCE_TYPE_COLLECTION_ITEM = 104;
	public static final int RESOURCE_TYPE_MACHINE_KEY = 105;

	
	/**
	 * Splash activity given to initSession; startGameScene and getServerKey use it, so both need
	 * initSession to have run first.
	 */
	protected SplashActivity loadingActivity = null;
	/**
	 * Activity set by setSlotsCasino. Most UI-thread posts, asset lookups and dialogs go through
	 * it, and many methods call it without a null check, so it must be set before they run.
	 */
	protected SlotsCasinoBase slotsCasino = null;
	/**
	 * Per-player key/value store saved under "extInfo". Keys used in this class include totalPay
	 * (spend in cents), iapList and pendingIAP (purchase records), cnt (save counter),
	 * couponVer-ID, unlock_ticket_N and kSlotDailyBonusDate.
	 */
	protected JSONObject extraInfo = null; 
	/**
	 * Map from item ID to the row object read from the IAP CSV resource; it stays null until
	 * loadIapItemList succeeds, and most readers load it on demand.
	 */
	protected JSONObject iapItemList = null;
	/**
	 * Map from coupon ID to coupon object; it stays null until loadCouponsList finds a readable,
	 * parsable coupon file.
	 */
	protected JSONObject couponsList = null;
	/**
	 * Map from machine ID to its remote file record. loadRemoteFiles adds to it and never clears
	 * it, so entries build up across reloads and a repeated ID replaces the older record.
	 */
	protected JSONObject m_remoteMachines = null;
	/**
	 * Item ID that replaces the test SKU "android.test.purchased" when a purchase completes.
	 */
	protected String curItemID = null;
	/**
	 * Config manager reference set only in initSession. Methods that read it, such as
	 * isShowPurchaseWheel, saveGame and the remote file lookups, need initSession to have run.
	 */
	protected SNSConfigManager configManager = null;
	
	/**
	 * Saved game blob kept between loadSaveData and onGameSceneLoaded, then cleared once it has
	 * been handed to the native side.
	 */
	private String loadedGameData = null;
	/**
	 * Extra JSON save data kept until onGameSceneLoaded passes it on; only used when config param
	 * 5 names the zodiac game.
	 */
	private String loadedJsonData = null;
	
	int clickOfferButtonCount = 0;
	
	/**
	 * Account name and password kept by beginSyncWithServerTW2 before the native sync before an
	 * account change is started.
	 */
	String switch_account = "";
	String switch_password = "";
	
	public static boolean loadedSlotsCasino = false;
	
	
	/**
	 * Starts extraInfo and m_remoteMachines as empty objects so getters and loadRemoteFiles can
	 * use them before any save or config file is read.
	 */
	public SNSGameHelperBase()
	{
		extraInfo = new JSONObject();
		m_remoteMachines= new JSONObject();
	}
	
	abstract public String getGoogleLicenseKey();
	
	/**
	 * Registers this object as delegate or listener on the four shared singletons, the same
	 * registration initSession does, so callbacks reach this helper whichever entry point runs
	 * first.
	 */
	public void  setSlotsCasino(SlotsCasinoBase slotsCasino)
	{
		
		this.slotsCasino = slotsCasino;
		SNSServerHelper.getHelper().setAppDelegate(this);
		SNSConfigManager.getConfigManager().setGameDataListener(this);
		SNSConfigManager.getConfigManager().registerSNSFacebookListener(this);
		SNSLoadItemsRequest.getSNSLoadItemsRequest().setSNSLoadItemsListener(this);
	}
	
	/**
	 * Records the splash activity and caches the config manager, then does the same singleton
	 * registration as setSlotsCasino.
	 */
	public void initSession(SplashActivity act)
	{
		loadingActivity = act;
		configManager = SNSConfigManager.getConfigManager();
		SNSServerHelper.getHelper().setAppDelegate(this);
		SNSConfigManager.getConfigManager().setGameDataListener(this);
		SNSConfigManager.getConfigManager().registerSNSFacebookListener(this);
		SNSLoadItemsRequest.getSNSLoadItemsRequest().setSNSLoadItemsListener(this);
	}
	
	
	/**
	 * Loads the IAP item table once: it picks a raw CSV resource by platform, parses it with comma
	 * separators into a JSON object that later lookups index by item ID, and tells the native side
	 * via setGoldsAmount. Any exception while parsing is swallowed, which leaves iapItemList null
	 * so the next caller tries again.
	 */
	private void loadIapItemList()
	{
		if(iapItemList == null)
		{
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			mgr.getResourceString("app_name",null);
			int resID = mgr.getResourceID("iapitemlist", "raw");
			// Platforms 4 and 7 share one alternative item table. Platform 9 picks between two
			// tables by the operator code from the billing plugin: code 1 gets the first, and any
			// other code gets the second.
			if(SNSConfigManager.PLATFORM_CURRENT == 4 || SNSConfigManager.PLATFORM_CURRENT == 7) {
				resID = mgr.getResourceID("iapitemlist_maxis", "raw");
			}else if(SNSConfigManager.PLATFORM_CURRENT == 9) {
				switch(getThaiPlatformType()) {
					case 1 :
						resID = mgr.getResourceID("iapitemlist_thaitdp", "raw");
					break;
					default:
						resID = mgr.getResourceID("iapitemlist_thaiais", "raw");
					break;
					}
			}
			
			

			// The reader and stream are closed only on the success path; on an exception the catch
			// below is empty and nothing is logged.
			InputStream in = mgr.getContext().getResources().openRawResource(resID);
			try {
				InputStreamReader reader = new InputStreamReader(in,"UTF-8");
				iapItemList = CSVReader.readCSVFileIntoDictionary(reader, ',');
				mgr.logErrorInfo("fileHash:" + iapItemList.toString());
				reader.close();
				in.close();
				
			} catch (Exception e) {
				
			}
			// The native gold amounts are only set when parsing produced a table.
			if(iapItemList !=null) {
				setGoldsAmount();
			}
		}
	}
	
	/**
	 * Rebuilds couponsList from the downloaded hashed coupon file, which holds a JSON array of
	 * coupon objects re-keyed here by their "ID" field. A missing file or unparsable text returns
	 * early and keeps whatever list was loaded before; when two entries share an ID the later one
	 * wins.
	 */
	private void loadCouponsList()
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String remoteFilePath = mgr.getConfigPath() + "/item_coupons_new";
		
		String text = mgr.readHashedSaveData(remoteFilePath);
		if(text==null)
		{
			return;
		}
		
		JSONArray array = null;
		try
		{
			array = new JSONArray(text);
		} catch (JSONException e) {
					e.printStackTrace();
		}
		if(array == null)
		{
			return;
		}
		
		// A fresh object is made on every successful read, so coupons dropped from the file
		// disappear.
		couponsList = new JSONObject();
		for(int i=0;i<array.length();i++)
		{
			JSONObject obj = null;
			try {
				obj = array.getJSONObject(i);
				couponsList.putOpt(obj.optString("ID"), obj);
			} catch (JSONException e) {
				e.printStackTrace();
			} 
		}
	}

	/**
	 * Reads the downloaded task list (a JSON array) and, for each task that applies to this
	 * sub-app and whose start/end window contains now, passes the task ID and the end of its
	 * current period to severToSetMissionByTag. Any exception, such as a non-numeric ID or sub-app
	 * ID, lands in the outer catch and stops all later tasks in the list.
	 */
	private void loadTaskList()
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String remoteFilePath = mgr.getConfigPath() + "/item_tasklist_new";
		
		String text = mgr.readHashedSaveData(remoteFilePath);
		if(text==null)
		{
			return;
		}

		
		InputStream in;
		try {
			in = new ByteArrayInputStream(text.getBytes("UTF-8"));
			
			if(in == null)
			{
				return;
			}
			// The app's own sub ID must be numeric; otherwise nothing in the list is processed.
			int subAppID = Integer.parseInt(mgr.getSubAppID());
		
			JSONObject taskInfo =null;
			JSONArray taskArray = new JSONArray(text);
			for(int i = 0;i<taskArray.length();i++) {
		     taskInfo = taskArray.optJSONObject(i);
			 String ID = taskInfo.optString("ID");
			 String endTime = taskInfo.optString("endTime");
		     String startTime = taskInfo.optString("startTime");
		     String subID = taskInfo.optString("subID");
		     String periodType = taskInfo.optString("periodType");
		     // durationHour must be present and numeric in every task, because
		     // Integer.parseInt("") throws and ends the whole loop through the outer catch.
		     int durationHour = Integer.parseInt(taskInfo.optString("durationHour"));
				if(isSubApp(subAppID,subID)) {
					// Dates have day precision and are read in the device's default time zone,
					// then turned into epoch seconds to compare with mgr.getCurrentTime().
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
					
				    Date dt = dateFormat.parse(endTime);
				    long etime = 0;
					if(dt!=null) {
				    	etime = dt.getTime()/1000;
				    }
				    
				    long stime = 0;
				    dt = dateFormat.parse(startTime);
				    if (dt!=null){
				    	stime = dt.getTime()/1000;
				    }
				    
				    long now = mgr.getCurrentTime();
				    // Both bounds are strict, so a task is skipped at exactly its start or end
				    // second.
				    if ((now > stime) && (now < etime)){
				    	long periodEndTime = etime;
					    // Weekly tasks restart every 604800 seconds from the start. Example: stime
					    // 0, now 900000 gives gap 1, so the period starts at 604800; with
					    // durationHour 24 the end is 691200, now is past it and the task is
					    // skipped; with durationHour 0 the end is 1209600 and the task is sent.
					    if(periodType!=null && periodType.equals("week")) {
					    	long gap = (now-stime)/604800;
							periodEndTime = stime + gap*86400*7;
							if(durationHour>0) {
								periodEndTime += durationHour*3600;
							}else {
								periodEndTime += 604800;//default value  24*60*60*7
							}
							if(now>periodEndTime) {
								continue;
							}
					    }
					    // Monthly tasks use fixed 30-day blocks of 2592000 seconds, not calendar
					    // months. Example: 40 days after the start gives gap 1 and a period start
					    // at day 30, ending at day 60 when durationHour is 0.
					    if(periodType!=null && periodType.equals("month")) {
					    	long gap = (now-stime)/2592000;
							periodEndTime = stime +gap*86400*30;
							if(durationHour>0) {
								periodEndTime += durationHour*3600;
							}else {
								periodEndTime += 2592000;//default value 24*60*60*30
							}
							if(now>periodEndTime) {
								continue;
							}
					    }
					    // Tasks without a week or month period keep the overall end time. The end
					    // is cast to int seconds.
					    severToSetMissionByTag(Integer.parseInt(ID),(int)periodEndTime);
				    }
				}
			}			
			mgr.logErrorInfo("loadTaskList run");
			in.close();
			
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns true when the list is null, empty or "all"; otherwise it is a comma list of numeric
	 * IDs. Example: "3,5" with subID 5 gives true and with subID 4 gives false. A non-numeric
	 * entry throws NumberFormatException to the caller.
	 */
	private boolean isSubApp(int subID,String subIDList)
	{
		boolean ok = true;
		if(subIDList != null && subIDList.length() != 0 && !subIDList.equals("all"))
		{
			String[] ob = subIDList.split(",");
             
            for(String sid : ob){
            	if(Integer.parseInt(sid) == subID)
    			{
            		return ok;
    			}
            }
            ok = false;
		}
		return ok;
	}

	/**
	 * Reads the downloaded remote-files JSON, an object whose "item_remotefiles" array holds
	 * machine records, and merges each record into m_remoteMachines by its "ID". Errors are
	 * printed and leave the records merged so far in place.
	 */
	private void loadRemoteFiles() {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String remoteFilePath = mgr.getConfigPath() + "/item_remotefiles";
		
		String text = mgr.readHashedSaveData(remoteFilePath);
		if(text==null)
		{
			return;
		}
		
		
		InputStream in;
		try {
			in = new ByteArrayInputStream(text.getBytes("UTF-8"));
			
			if(in != null)
			{
				InputStreamReader reader = new InputStreamReader(in,"UTF-8");

				JSONObject machineObj = new JSONObject(text);
				JSONArray machinesArray =machineObj.optJSONArray("item_remotefiles");
				
				for(int i=0;i<machinesArray.length();i++)
				{
					JSONObject obj = null;
					obj = machinesArray.optJSONObject(i);
					m_remoteMachines.putOpt(obj.optString("ID"), obj);
				}
			
				mgr.logErrorInfo("loadRemoteFiles run");
				reader.close();
				in.close();
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	
	
	/**
	 * Returns the table as it stands, with no on-demand load, so it can be null before
	 * loadConfigFiles.
	 */
	public JSONObject getIAPItems()
	{
		return iapItemList;
	}
	
	/**
	 * Item IDs in the order JSONObject.keys gives, which is not guaranteed to match the CSV order.
	 */
	public ArrayList<String> getIAPItemIDList()
	{
		if(iapItemList == null)
		{
			loadIapItemList();
		}
		ArrayList<String> list = new ArrayList<String>();
		Iterator<String> it = iapItemList.keys();
		while(it.hasNext())
		{
			list.add(it.next());
		}
		return list;
	}
	
	public String getIAPItemName(String itemID)
	{
		if(iapItemList == null)
		{
			loadIapItemList();
		}
		JSONObject ob = iapItemList.optJSONObject(itemID);
		String itemName = ob.optString("ItemName");
		return itemName;
	}
	/**
	 * Maps an item name to a resource code, for example "coin" to 1, "gem" to 2 and "super
	 * booster" to 102. Names not listed give 0, which onBuyIAPItemNative treats as a non-resource
	 * item passed to purchaseSucceedNative.
	 */
	public int getIAPItemType(String itemName)
	{
		return itemName.equals("coin")?1:
			itemName.equals("gem")?2:
			itemName.equals("booster")?RESOURCE_TYPE_BOOSTER_X3:
			itemName.equals("super booster")?RESOURCE_TYPE_BOOSTER_X5:
			itemName.equals("ultimate booster")?RESOURCE_TYPE_BOOSTER_X10:
			itemName.equals("collection item")?RESOURCE_TYPE_COLLECTION_ITEM:
			itemName.equals("slot machine key")?RESOURCE_TYPE_MACHINE_KEY:0;
	}
	
	public int getIAPBaseQuantity(String itemID)
	{
		if(iapItemList == null)
		{
			loadIapItemList();
		}
		JSONObject ob = iapItemList.optJSONObject(itemID);
		int quantity = ob.optInt("BaseQuantity");
		return quantity;
	}
	/**
	 * Accepts every save string; the argument is not inspected.
	 */
	public boolean verifySaveData(String data)
	{
		return true;
	}
	
	/**
	 * Reload order matters: the IAP list comes first because setIAPBonusPercent reads it. The same
	 * sequence runs again from onGoesForground so refreshed downloads take effect.
	 */
	public void loadConfigFiles()
	{
		loadIapItemList();
		loadCouponsList();
		loadTaskList();
		this.loadRemoteFiles();
		this.initChristmasDayMachine();
		setIAPBonusPercent();
	}
	
	/**
	 * Restores the local save: it reads the file, strips its hash, parses the JSON, replaces
	 * extraInfo, and keeps "data" and "jsonData" for onGameSceneLoaded. Task data goes to native
	 * right away. Any failure resets the native game data with setGameData(null) and logs the
	 * exception.
	 */
	public void loadSaveData()
	{
		// Cleared first so a failed load cannot leave an older blob for onGameSceneLoaded to
		// apply.
		loadedGameData = null;
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		try {
			String text = mgr.getSaveDataFromLocalFile();
			
			if(text == null)
			{
				this.setGameData(null);
				return;
			}
			String gameData = mgr.stripHashFromSaveData(text);

			JSONObject data = new JSONObject(gameData);
			
			// extraInfo is replaced as a whole, not merged, so values set before loading are lost.
			extraInfo = data.optJSONObject("extInfo");
			if(extraInfo == null)
			{
				extraInfo = new JSONObject();				
			}
			
			// optString gives "" when the key is missing, and onGameSceneLoaded would then pass
			// that empty string to setGameData.
			String gameStr = data.optString("data");
			loadedGameData = gameStr;
			
			String jsonStr = data.optString("jsonData");
			loadedJsonData = jsonStr;
			
			// set gameData
			setGameData(null);
			
			String taskData = data.optString("taskdata");
			if(taskData!=null&&!taskData.isEmpty()) {
				setTaskDataNative(taskData);
			}
			
			String task_data_new = data.optString("task_data_new");
			// Mirrors exportToString, which stores the plain string "finish" when the native side
			// reports that, and a JSON object otherwise. Only the object form is passed back.
			if(task_data_new != null&&!task_data_new.isEmpty() &&!task_data_new.equals("finish")){
				JSONObject dic_task = data.optJSONObject("task_data_new");
				String ns_task = dic_task.toString();
				setTaskDataNewNative(ns_task);
			}

			mgr.logErrorInfo("load game data ok:" + gameData);
		} catch (Exception e) {
			this.setGameData(null);
			mgr.logException(e);
		}
	}
	
	/**
	 * Called after loadIapItemList parses the item table.
	 */
	private native void setGoldsAmount();
	
	/**
	 * Receives the reward value and seed decoded from the vip/sync and vip/apply responses in
	 * getNewBigWheelReward2.
	 */
	public native void setStartRewardNative(int MTT, String seed);
	
	/**
	 * Given 2 after a granted wheel apply and 3 when the apply response reports result 1.
	 */
	public native void setRewardEnable2Native(int type);

	public native void NBsetStartRewardNative(int MTT, String seed);
	
	public native void NBgetRewardNative(int MTT, int option);
	
	/**
	 * Race_req calls this with 4 after the hall/apply response and with 6 after a reward/gets
	 * list.
	 */
	public native void NBreceiveNative(int option);

	/**
	 * Race_req calls this with 3 on the GL thread when a hall/spin post fails.
	 */
	public native void NBsetRewardEnable2Native(int type);

	/**
	 * Called once for each entry of the reward/recent response.
	 */
	public native void setRecentListNative(String name, int prize, int time);
	
	/**
	 * Called once for each entry of the reward/rank response.
	 */
	public native void setRankListNative(String name, int prize);
	
	/**
	 * Called once for each entry of a reward/gets list, from either getNewBigWheelReward2 or
	 * Race_req.
	 */
	public native void setBuyCardListNative(int prize, String content, int status);

	/**
	 * Receives the collection number from the slots_misc/info/raise response along with the
	 * machine the request named.
	 */
	public native void setWorldCollectionNative(double num, int machine_id);
	
	/**
	 * Receives the number from the slots_misc/info/repre response.
	 */
	public native void setChrCollectionNumNative(double num);
	
	public native void giftSendSuccessNative(int id);
	/**
	 * The Handler is created inside the UI-thread runnable, so it is bound to the main looper and
	 * the email-link prize is shown there about 2 seconds later.
	 */
	public void onEnterLobby() {
		
		this.runOnUIThread(new Runnable() {
			
			@Override
			public void run() {
				new android.os.Handler().postDelayed(new Runnable() {
					public void run() {
						SNSServerHelper.getHelper().showEmailLinkPrize();
					}
				}, 2000);
			}
		});
	}
	
	/**
	 * Applies the blob kept by loadSaveData once the scene exists, then drops it so it is not
	 * applied twice. In this class getGameConfigParam(5) returns null, so the JSON-data branch
	 * only runs when a subclass overrides it.
	 */
	public void onGameSceneLoaded()
	{
		if(loadedGameData != null)
		{
			setGameData(loadedGameData);
			loadedGameData = null;
		}
		if("zodiacslots".equals(this.getGameConfigParam(5)) && 
			(loadedJsonData != null && loadedJsonData.length() > 0)){
			setJsonData(loadedJsonData);
			loadedJsonData = null;
		}
		updateUnlockTicketStatus();
	}
	
	/**
	 * Needs initSession to have set loadingActivity.
	 */
	public void startGameScene() {
		loadingActivity.startGameScene();
	}
	
	/**
	 * On platform 1 a purchasing observer bound to slotsCasino is registered with the Amazon
	 * in-app purchasing manager before the native resume hook runs, so slotsCasino should already
	 * be set.
	 */
	public void onStart()
	{
		if(SNSConfigManager.PLATFORM_CURRENT == 1)
		{
			PurchasingManager.registerObserver(new SNSAmazonPurchasingObserver(slotsCasino));
		}
		onResumeFromBackgroundNative();
	}
	
	/**
	 * The server helper is told at once, but the spin stats are sent from the GL thread because
	 * sendSessionSpinStat reads them from native code.
	 */
	public void onGoesBackground()
	{
		SNSServerHelper.getHelper().onApplicationGoesBackground();
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				sendSessionSpinStat();
			}
		});
	}
	
	/**
	 * Re-runs loadConfigFiles so files downloaded while in the background are picked up.
	 */
	public void onGoesForground()
	{
		SNSServerHelper.getHelper().onApplicationGoesForground();
		loadConfigFiles();
	}
	
	public void onResume()
	{
		SNSServerHelper.getHelper().onResume();
	}
	
	
	public void onPause()
	{
		
	}
	
	/**
	 * Returns the raw stored value, so the type depends on what was put: for example a JSONArray
	 * for unlock_ticket_N or a String for couponVer-ID.
	 */
	public Object getExtraInfo(String key)
	{
		if(extraInfo == null || key == null)
			return null;
		
		return this.extraInfo.opt(key);
	}
	
	/**
	 * org.json optInt gives 0 for a missing key or an unparsable value and turns numeric strings
	 * into ints, so "499" reads as 499.
	 */
	public int getExtraInfoInt(String key)
	{
		if(extraInfo == null || key == null)
			return 0;
		
		return this.extraInfo.optInt(key);
	}
	
	/**
	 * Null keys are ignored. With org.json, putting a null value removes the key. Put errors are
	 * swallowed.
	 */
	public void setExtraInfo(String key, Object val)
	{
		if(key == null)
		{
			return;
		}
		if(extraInfo == null)
		{
			this.extraInfo = new JSONObject();
		}
		try {
			extraInfo.put(key, val);
		}catch(Exception e)
		{
			
		}
		
	}
	
	public void setExtraInfoInt(String key, int val)
	{
		if(key == null)
		{
			return;
		}
		if(extraInfo == null)
		{
			this.extraInfo = new JSONObject();
		}
		try {
			extraInfo.put(key, val);
		}catch(Exception e)
		{
			
		}
		
	}
	
	/**
	 * Queued on the GL thread, so the resource is not yet added when this returns and
	 * getGameResource called right after may show the old amount.
	 */
	public void addGameResource(final int type, final int count)
	{
		runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				addGameResourceNative(type, count);
				
			}
		});
		
		
	}
	/**
	 * Reads straight from native on the caller's thread, unlike addGameResource.
	 */
	public int getGameResource(int type)
	{
		return getGameResourceNative(type);
	}
	
	
	
	public int getIAPCoinCount(int money)
	{
		return 0;
	}
	
	public int getIAPLeafCount(int money)
	{
		return 0;
	}
	
	/**
	 * Free coins go in as resource type 1 through the GL-thread queue.
	 */
	public void onAddFreeCoins(int coins)
	{
		this.addGameResource(1, coins);
	}
	
	/**
	 * Runs the purchase grant on the GL thread, so the native calls inside onBuyIAPItemNative
	 * happen there.
	 */
	public void onBuyIAPItem(final String itemID, final int amount, final String tid)
	{
		runOnGLThread(new Runnable() {
			
			@Override
			public void run() {
				onBuyIAPItemNative(itemID, amount, tid);
				
			}
		});
		
	}
	
	/**
	 * Grants a finished purchase. It finds the item row; an unknown item is parked in pendingIAP
	 * and reported. A known item has its transaction ID checked against iapList, its spend
	 * recorded, its count worked out, and is then granted either directly or through the purchase
	 * wheel, with any selected coupon bonus added, a thank-you dialog shown and the checkout
	 * reported.
	 */
	public void onBuyIAPItemNative(String itemID, int amount, String tid) {
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		if(iapItemList == null)
		{
			this.loadIapItemList();
		}
		// The test SKU carries no real item, so the item last set in curItemID is granted in its
		// place.
		if(itemID.equals("android.test.purchased"))
		{
			itemID = this.curItemID;
		}
		JSONObject record = iapItemList.optJSONObject(itemID);
		JSONObject rec = new JSONObject();
		try {
			rec.put("itemID", itemID);
			rec.put("tid", tid);
		} catch(Exception e) {

		}
		String button = mgr.getLocalizedString("OK", "OK");
		String[] btns = new String[] { button };
		// Unknown items are kept with their transaction ID under pendingIAP so the purchase is not
		// lost, and the user sees an invalid-SKU alert; nothing is granted.
		if (record == null) {
			JSONArray arr = null;
			if (extraInfo != null)
				arr = extraInfo.optJSONArray("pendingIAP");
			if (arr == null) {
				arr = new JSONArray();
			}
			try {
				arr.put(rec);
				extraInfo.put("pendingIAP", arr);
			} catch (Exception e) {

			}
			mgr.showAlertDialog("Invalid SKU" + itemID, "No item found:" + itemID, btns, null);
		} else {
			// Price is stored in whole units, and spend is recorded as price*100-1 cents, matching
			// the ".99" prices: Price 5 records 499, the same as "$4.99" from getIAPItemPrice.
			int price = record.optInt("Price");
			JSONArray tids = extraInfo.optJSONArray("iapList");
			if (tids == null) {
				tids = new JSONArray();

			}
			mgr.logErrorInfo("transactionList:" + tids.toString());
			try {
				boolean isDuplicate = false;
				int count = tids.length();
				// Scans newest first. An empty tid never counts as a duplicate, so purchases
				// without a transaction ID are always granted.
				if (count > 0) {
					for (int i = count - 1; i >= 0; i--) {
						JSONObject obj = tids.optJSONObject(i);
						String lastTid = obj.optString("tid");
						if (lastTid.equals(tid) && tid.length() > 0) {
							mgr.logErrorInfo("duplicate tid:" + tid);
							isDuplicate = true;
							break;
						}
					}
				}
				// A repeated transaction returns here before anything is granted, recorded or
				// shown.
				if (isDuplicate) {
					return;
				}
				tids.put(rec);
				extraInfo.put("iapList", tids);
				int totalPayment = getExtraInfoInt("totalPay");
				// totalPay is the running spend in cents; getTotalPayment, isCouponValid and
				// checkDailyBonus all read it.
				setExtraInfoInt("totalPay", totalPayment + price * 100 - 1);

				SNSStatsHelper.getHelper().logPayment(price * 100 - 1, itemID, tid);
			} catch (Exception e) {

			}

			// Count rule: the item's Quantity, replaced by amount when that is positive, plus any
			// special bonus, and all of it replaced by the native new-player count when that is
			// positive. Example: Quantity 1000, amount 0 and bonus 200 give 1200, unless the
			// new-player count is 5000, which then gives 5000.
			int itemCount = record.optInt("Quantity");

			if (amount > 0) {
				itemCount = amount;
			}

			int addup = mgr.getSpecialIapBonusAmount(itemID, itemCount);
			itemCount += addup;
			
			int newPlayCount = getNewPlayChargeCountNative();     // a new player's first charge overrides the item count

			if (newPlayCount > 0)
			{
				itemCount = newPlayCount;
			}
			
			// Queued after the new-player count has been read, so this purchase still uses it.
			runOnGLThread(new Runnable() {
				
				@Override
				public void run() {
					setNewPlayOverOneDayNative();
				}
			});

			String itemName = record.optString("ItemName");
			String showItemName = mgr.getLocalizedString(itemName,itemName);
			int itemType = getIAPItemType(itemName);
			
			// When the native big-win wheel takes over, it handles the item itself; the spend and
			// transaction are already recorded above, and no dialog or coupon step follows.
			if(isShowBigwinWheelNative(itemID))
			{
				return;
			}
			
			// The wheel is used only when both the app-name check and the native wheel mode allow
			// it.
			boolean showPurchaseWheel = isShowPurchaseWheel();
			if (showPurchaseWheel)
				showPurchaseWheel = purchaseWheelModel();

			// Resource items go to the wheel setup or straight to addGameResource; items of type 0
			// are passed by ID to purchaseSucceedNative.
			if (itemType > 0) {
				if (showPurchaseWheel) {
					purchaseWheelSetting(itemCount, itemType);
				} else {
					addGameResource(itemType, itemCount);
				}
			} else {
				purchaseSucceedNative(itemID);
			}

			itemName = SNSStringUtil.getPluralWord(itemName, itemCount);
			String msg = "You just bought " + itemCount + " " + itemName + " successfully!";
			
			// The zh-TW locale gets its own message built around the localized item name instead
			// of the plural English name.
			if(mgr.getLanguageEnv().equals("zh-TW"))
			{
				msg = "您已成功購買 " + itemCount + " " + showItemName + "!";
			}

			int couponRate = 0;
			long couponAddup = 0;
			// Coupons add only to coins and gems, as a whole percent of the final count: count
			// 10000 at rate 20 gives 2000 more. The coupon version is stored so isCouponValid
			// hides that coupon afterwards, and m_couponID is cleared even when the coupon is not
			// found.
			if (m_couponID != null && (itemType == 1 || itemType == 2)) {
				JSONObject coupon = this.getCouponInfo(m_couponID);
				if (coupon != null) {
					couponRate = Integer.parseInt(coupon.optString("rate"));
					couponAddup = itemCount;
					couponAddup = couponRate * couponAddup / 100;
					String key = String.format("couponVer-%s", m_couponID);
					String ver = coupon.optString("ver");
					if (ver != null)
						this.setExtraInfo(key, ver);
				}

				m_couponID = null;
			}

			if (couponAddup > 0) {
				if (showPurchaseWheel) {
					purchaseWheelCoupon((int) couponAddup);
				} else {
					this.addGameResource(itemType, (int) couponAddup);
				}
				// The bonus sentence is appended to the thank-you message so the dialog shows
				// both.
				msg = String.format("%1s As you use a %2s bonus coupon, you got a bonus of %3s %4s.", msg, couponRate, couponAddup, itemName);

			}

			// In wheel mode the dialog only shows when the wheel reports no purchase, and its
			// button opens the wheel on the GL thread.
			if (showPurchaseWheel) {
				if (!purchaseWheelIsPurchase()) {
					this.setIapCollectNumberNative(itemID);
					mgr.showAlertDialog(mgr.getLocalizedString("Thank You", "Thank You"), msg, btns, new SNSDialogListener() {

						@Override
						public void onButtonClick(int idx) {
							SNSGameHelperBase.this.runOnGLThread(new Runnable() {

								@Override
								public void run() {
									purchaseWheelOpen();
								}
							});

						}
					});

				}
			} else {
				this.setIapCollectNumberNative(itemID);
				mgr.showAlertDialog(mgr.getLocalizedString("Thank You", "Thank You"), msg, btns, null);
			}

			// Platform 1 shows a loading dialog when the purchase request is sent in buyIAPItem;
			// it is hidden here once the grant is done.
			if (SNSConfigManager.PLATFORM_CURRENT == 1) {
				this.hideLoadingDialog();
			}
			
			try
			{
				// Reports the checkout price in the same ".99" form, for example Price 5 becomes
				// "4.99", and for coins and gems logs the granted resource; both run on the UI
				// thread and any exception is swallowed.
				if(slotsCasino != null){
					final int itemPrice = price;
					slotsCasino.runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							SNSConfigManager.callPluginMethod("AdHelperApplovin", "getHelper", "checkout", slotsCasino, (itemPrice-1)+".99");
						}
					});
					
					
				}
				if((itemType == 1 || itemType == 2) && slotsCasino != null)
				{
					final int _itemType = itemType;
					final int _itemCount = itemCount;
					slotsCasino.runOnUiThread(
					new Runnable() {
						@Override
						public void run() {
							SNSStatsHelper.getHelper().logResource(_itemType, _itemCount, 1);
						}
					});
				}
			}catch(Exception e)
			{
				
			}
		}
	}
	
	/**
	 * Compares app_name with one fixed app name; that app never uses the purchase wheel.
	 * configManager must be set by initSession.
	 */
	public boolean isShowPurchaseWheel()
	{
		String appName = configManager.getResourceString("app_name",null);
		boolean isSushiCall = appName.equals("泰坦角子機");
		return !isSushiCall;
	}
	
	public int getNewPlayChargeCount()
	{
		return getNewPlayChargeCountNative();
	}
	
	native public int getNewPlayChargeCountNative();   // item count for a new player's first charge
	
	native public void setNewPlayOverOneDayNative();
	
	/**
	 * Returns null for a null ID, an unloaded list or an unknown coupon.
	 */
	public JSONObject getCouponInfo(String id)
	{
		if(id == null || couponsList == null)
		{
			return null;
		}
		return couponsList.optJSONObject(id);
	}
	
	/**
	 * Returns a JSON string of the form {"couponsObj":[...]} holding the coupons that pass
	 * isCouponValid, or null when no coupon list is loaded.
	 */
	public String getValidCouponList()
	{
		String jsonStr = null;
		String key = "couponsObj";
		if(couponsList != null)
		{
			JSONObject couponsObj = new JSONObject();
			JSONArray validCoupons = new JSONArray();

			JSONArray namearr  =couponsList.names();
			for(int i=0;i<namearr.length();i++)
			{
				String k = null;
				try {
					k = namearr.getString(i);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				JSONObject obj = couponsList.optJSONObject(k);
				if(this.isCouponValid(obj))
				{
					validCoupons.put(obj);
				}
			}
			
			try {
				couponsObj.putOpt(key, validCoupons);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			jsonStr = couponsObj.toString();
		}
		return jsonStr;
	}
	
	/**
	 * A coupon is valid when the player's spend in cents lies between minMoney*100 and
	 * maxMoney*100 (skipped in DEBUG_MODE), the current time lies in its "yyyy-MM-dd HH:mm"
	 * window, and its version differs from the one stored when it was last used. Example: minMoney
	 * 5 and maxMoney 50 accept a spend of 500 to 5000 cents.
	 */
	private boolean isCouponValid(JSONObject coupon)
	{
		boolean ok = false;
		int maxMoney = Integer.parseInt(coupon.optString("maxMoney"));
		int minMoney = Integer.parseInt(coupon.optString("minMoney"));
		int userMoney = this.getTotalPayment();
		if(SNSConfigManager.DEBUG_MODE != true && (userMoney < minMoney*100 || userMoney > maxMoney*100))
		{
			return ok;
		}
		
		String stDate = coupon.optString("dateStart");
		String edDate = coupon.optString("dateEnd");
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		Date st = null;
		Date ed = null;
		try {
			st = dateFormat.parse(stDate);
			ed = dateFormat.parse(edDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		Date now = new Date();
		if((stDate != null &&  now.compareTo(st)<0))
		{
			return ok;
		}
		if((edDate != null && now.compareTo(ed)>0 ))
		{
			return ok;
		}
		
		
		String ID = coupon.optString("ID");
		String ver = coupon.optString("ver");
		// Same key format onBuyIAPItemNative writes after using a coupon, so a used coupon comes
		// back only when its "ver" changes.
		String key = "couponVer-"+ID;
		String oldVer = (String) this.getExtraInfo(key);
		if(oldVer != null && oldVer.equals(ver))
		{
			return ok;
		}
		
		ok = true;
		return ok;
	}
	
	/**
	 * The config value has the form "time|m1|m2|m3"; "[|]" splits on a literal pipe, because a
	 * bare "|" regex would split between every character. A missing or empty value falls back to
	 * the built-in default string, and the time part is converted with getTimeForValue before all
	 * four reach native.
	 */
	public void initChristmasDayMachine()
	{
		String configStr = SNSConfigManager.getConfigManager().getConfigValue("kChristmasDayMachineData");
		if(configStr == null || configStr.length() == 0){
			configStr = "2015-01-01 21:00|50000|500000|100000000";
		}
		String[] strSplit = configStr.split("[|]");
		int time = this.getTimeForValue(strSplit[0]);
		double m1 = Double.parseDouble(strSplit[1]);
		double m2 = Double.parseDouble(strSplit[2]);
		double m3 = Double.parseDouble(strSplit[3]);
		
		this.initChristmasDayMachineNative(time, m1, m2, m3);
	}
	
	native public void initChristmasDayMachineNative(int time, double m1, double m2, double m3);
	
	/**
	 * Sends each item's BonusRate to native as a fraction, so "25" becomes 0.25f. Every row needs
	 * a numeric BonusRate, because Integer.parseInt throws on an empty value and nothing here
	 * catches it.
	 */
	public void setIAPBonusPercent()
	{
		if(iapItemList == null)
		{
			this.loadIapItemList();
		}
		if(iapItemList != null)
		{
			JSONArray arr = iapItemList.names();
			for(int i=0;i<arr.length();i++)
			{
				String key = null;
				try {
					key = arr.getString(i);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				JSONObject obj = iapItemList.optJSONObject(key);
				int percent = Integer.parseInt(obj.optString("BonusRate"));
				this.setIapPercentNative(key, percent/100.0f);
			}
		}
	}

	/**
	 * The ID is normalised with convertAndroidItemID before lookup; unknown items give 0.
	 */
	public int getIAPItemCount(String itemID)
	{
		if(iapItemList == null)
		{
			this.loadIapItemList();
		}
		String item = this.convertAndroidItemID(itemID);
		JSONObject record = iapItemList.optJSONObject(item);
		if(record == null)
		{
			return 0;
		}
		int quantity = record.optInt("Quantity");
		
		return quantity;
	}
	
	/**
	 * Lower-cases with Locale.US so the result does not depend on the device locale, then renames
	 * the special-gems prefix: "Special_Gems_10" becomes "gem_10".
	 */
	public String convertAndroidItemID(String itemID)
	{
		itemID = itemID.toLowerCase(Locale.US);
		if(itemID.startsWith("special_gems"))
		{
			itemID = itemID.replace("special_gems", "gem");
		}
		
		return itemID;
	}
	
	native private void purchaseSucceedNative(String itemID);
	
	/**
	 * Starts a purchase: it trims any dotted prefix ("com.x.coin5" becomes "coin5"), normalises
	 * the ID and sends it to the billing route for the current platform. Platform 0 uses the
	 * Google billing helper, 1 an Amazon purchase request, and 4, 5, 7, 8, 9 and 11 named plugin
	 * helpers; other platform values do nothing.
	 */
	public void buyIAPItem(String itemID)
	{
		int idx = itemID.lastIndexOf(".");
		if(idx >= 0)
		{
			itemID = itemID.substring(idx+1);
		}
		// Quits any pending thread left from an earlier purchase before starting a new one.
		this.onBuyIAPItemFinished();
		
		itemID = this.convertAndroidItemID(itemID);
		// The Google branch reads this field when its runnable runs on the UI thread, not a
		// captured copy.
		pendingParam = itemID;
		if(SNSConfigManager.PLATFORM_CURRENT == 0)
		{
			slotsCasino.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try
					{
						// The fixed app name gets its own store product prefix. An
						// IllegalStateException from the billing helper only shows a retry toast.
						if(configManager.getResourceString("app_name",null).equals("泰坦角子機"))
						{
							pendingParam = "tw.ttjz." + pendingParam;
						}
						SNSGoogleBillingHelper.getHelper().buyItem(pendingParam);
						
							SNSConfigManager.callPluginMethod("AdHelperApplovin", "getHelper", "cart", slotsCasino);
						
						
					}catch(IllegalStateException e)
					{
						Toast.makeText(slotsCasino, "Please retry in a few seconds.", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
		else if(SNSConfigManager.PLATFORM_CURRENT == 1)
		{
			// The store SKU is the activity's prefix plus the item ID; the request ID is stored
			// with it so the observer registered in onStart can match the reply.
			String itemName = slotsCasino.getIAPPrefix() + itemID;
			String requestId = PurchasingManager.initiatePurchaseRequest(itemName);
			slotsCasino.storeRequestId(requestId, itemName);
			
			showLoadingDialog();
			Log.v("Amazon-IAP", String.format("Sending Request for Sku: %s Request ID: %s" + requestId, itemName, requestId));
		}
		else if(SNSConfigManager.PLATFORM_CURRENT == 4)
		{
			final String p_itemID = itemID;
			slotsCasino.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					slotsCasino.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							SNSConfigManager.callPluginMethod("SNSMaxisBillingHelper", "getHelper", "buyItem", p_itemID);
						}
					});
				}
			});
		}
		else if(SNSConfigManager.PLATFORM_CURRENT == 5)
		{
			final String p_itemID = itemID;
			slotsCasino.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Existing behaviour aside, the native new-player count is read on the UI
					// thread here, not on the GL thread.
					final int newPlayCount = getNewPlayChargeCountNative();   // a new player's first charge buys the fixed item
					if (newPlayCount > 0)
					{
						SNSConfigManager.callPluginMethod("SNSCYPayHelper", "getHelper", "buyItem", "coin15");
					}
				else{
					SNSConfigManager.callPluginMethod("SNSCYPayHelper", "getHelper", "buyItem", p_itemID);
					}
				}
			});
		}
		else if(SNSConfigManager.PLATFORM_CURRENT == 7)
		{
			final String p_itemID = itemID;
			slotsCasino.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SNSConfigManager.callPluginMethod("SNSMolBillingHelper", "getHelper", "buyItem", p_itemID);
				}
			});
		}
		else if(SNSConfigManager.PLATFORM_CURRENT == 8)
		{
			final String p_itemID = itemID;
			slotsCasino.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SNSConfigManager.callPluginMethod("SNSParbatFtmBillingHelper", "getHelper", "buyItem", p_itemID);
				}
			});
		}
		else if(SNSConfigManager.PLATFORM_CURRENT == 9)
		{
			final String p_itemID = itemID;
			slotsCasino.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SNSConfigManager.callPluginMethod("SNSParbatThaiBillingHelper", "getHelper", "buyItem", p_itemID);
				}
			});
		}
		else if(SNSConfigManager.PLATFORM_CURRENT == 11)
		{
			final String p_itemID = itemID;
			slotsCasino.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SNSConfigManager.callPluginMethod("SNSPaypalBillingHelper", "getHelper", "buyItem", p_itemID);
				}
			});
		}
	}

	public void buyGooglePlayItem(String itemID) {
		
	}
	
	private HandlerThread pendingThread = null;
	private String pendingParam = null;
	/**
	 * Quits and forgets pendingThread; it is called before every purchase and on destroy, and does
	 * nothing when no thread is set.
	 */
	public void onBuyIAPItemFinished()
	{
		if(pendingThread != null)
		{
			pendingThread.quit();
			pendingThread = null;
		}
	}
	
	public int getIAPItemPriceInt(String itemID)
	{
		if(iapItemList == null)
		{
			this.loadIapItemList();
		}
		JSONObject rec = iapItemList.optJSONObject(itemID);
		if(rec == null)
		{
			return 0;
		}
		int value = rec.optInt("Price");
		return value;
	}
	/**
	 * Formats a whole-unit price as a ".99" price: Price 5 gives "$4.99". Unknown items give null.
	 */
	public String getIAPItemPrice(String itemID)
	{
		if(iapItemList == null)
		{
			this.loadIapItemList();
		}
		JSONObject rec = iapItemList.optJSONObject(itemID);
		if(rec == null)
		{
			return null;
		}
		int p = rec.optInt("Price");
		String price = "$"+String.valueOf(p-1)+".99";
		return price;
	}
	/**
	 * Lists the transaction IDs recorded by onBuyIAPItemNative, skipping non-object entries;
	 * returns null when no purchase was ever recorded.
	 */
	public ArrayList<String> getStoredTransactionIDList()
	{
		JSONArray arr = extraInfo.optJSONArray("iapList");
		if(arr == null)
		{
			return null;
		}
		ArrayList<String> list = new ArrayList<String>();
		for(int i=0;i<arr.length();i++)
		{
			JSONObject rec = arr.optJSONObject(i);
			if(rec == null)
			{
				continue;
			}
			list.add(rec.optString("tid"));
			
		}
		return list;
	}
	public void onAddItem(String itemID, int count)
	{
		
	}
	/**
	 * Bumps the save counter kept as a string in extraInfo and saves. A missing or "0" counter
	 * counts as 1, so the first save stores "2"; "5" becomes "6". Nothing is saved when extraInfo
	 * is null.
	 */
	public void saveGame()
	{
		if(extraInfo != null)
		{
			int count = 0;
			String cnt = extraInfo.optString("cnt");
			if(cnt != null && cnt.length()>0)
			{
				count = Integer.parseInt(cnt);
			}
			if(count == 0)
			{
				count = 1;
			}
			try {
				extraInfo.put("cnt", ""+(count+1));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			this.saveGame(null);
		}
	}
	
	/**
	 * Saves on the GL thread because exportToString needs native game data; with data null the
	 * save string is built there. After a non-empty string is written, the stats are saved on the
	 * UI thread. Without slotsCasino nothing happens.
	 */
	public void saveGame(String data)
	{
		if(slotsCasino == null)
		{
			return;
		}
		slotsCasino.runOnGLThread(new Runnable() {
			public void run() {
				configManager.logErrorInfo("save game now");
				String saveStr = data;
				if (data == null) {
					saveStr = exportToString();
				}
				if (saveStr != null && saveStr.length() > 0) {
					saveToLocalFile(saveStr);
					try {
						if (slotsCasino != null) {
							slotsCasino.runOnUiThread(new Runnable() {
								public void run() {
									SNSStatsHelper.getHelper()
											.saveStats();
								}
							});

						}
					} catch (Exception ex) {
						ex.printStackTrace();
					}						
				}
				return;
			}
		});
	}
	
	public void facebookLogin()
	{
		SNSFacebookHelper.getHelper().login();
	}
	
	public boolean FaceBookIsLogin()
	{
		return SNSFacebookHelper.getHelper().isLoggedIn();
	}
	
	public void facebookPublishFeed()
	{
		SNSFacebookHelper.getHelper().startAction(1);
	}
	
	public void facebookLogout()
	{
		SNSFacebookHelper.getHelper().logout();
	}
	
	/**
	 * Only the invite action is posted to the UI thread; the other wrappers call the helper on the
	 * caller's thread. Action codes 1, 2 and 3 are feed, invite and invite-or-feed.
	 */
	public void facebookInviteFriend()
	{
		this.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				SNSFacebookHelper.getHelper().startAction(2);
			}
		});
	}
	public void facebookInviteOrFeed()
	{
		SNSFacebookHelper.getHelper().startAction(3);
	}
	
	
	native public void onExitGameNative();
	
	

	/**
	 * Builds the hashed save string: a JSON object with "data", optional "jsonData", "extInfo",
	 * "taskdata" and "task_data_new", passed through addHashToSaveData. It returns null when the
	 * native data is shorter than three characters or any step throws, so saveGame then writes
	 * nothing.
	 */
	public String exportToString()
	{
		String str = null;
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		
		String gameStr = getGameData();
		// A length under 3 rejects empty and near-empty data such as "{}", so an unloaded game
		// does not overwrite a real save.
		if(gameStr == null || gameStr.length() < 3)
		{
			mgr.logErrorInfo("null1");
			return str;
		}

		JSONObject data = new JSONObject();

		try {
			data.put("data", gameStr);
			if("zodiacslots".equals(this.getGameConfigParam(5))) {
				String jsonStr = getJsonData();
				if(jsonStr != null)
					data.put("jsonData", jsonStr);
			}
			data.put("extInfo", extraInfo);
			String taskInfo = getTaskDataNative();
			data.put("taskdata", taskInfo);
			String task_data_new = getGameTaskDataNative();
			mgr.logErrorInfo(task_data_new);
			// "finish" is stored as a plain string and anything else must parse as a JSON object;
			// loadSaveData reverses this.
			if("finish".equals(task_data_new)) {
				data.put("task_data_new", task_data_new);
			}else {
				JSONObject dic_task_new = new JSONObject(task_data_new);
				data.put("task_data_new", dic_task_new);
			}
			

		} catch (Exception e) {
			mgr.logException(e);
			mgr.logErrorInfo("null2");
			return str;
		}
		str = mgr.addHashToSaveData(data.toString());
		mgr.logErrorInfo("str:" + str);
		return str;

	}
	
	public String exportToString1()
	{
		return null;
	}
	
	
	/**
	 * Writes the given string as the local save file without checking it, and returns whether the
	 * write worked.
	 */
	public boolean importFromString(String data)
	{
		return saveToLocalFile(data);

	}

	
	public boolean saveToLocalFile(String saveStr)
	{
		return SNSConfigManager.getConfigManager().saveToLocalFile(saveStr);
	}
	
	public void setGameDataFB(String fbdata)
	{
		
	}
	
	/**
	 * Returns a one-element array holding 0; the save string is not read.
	 */
	public int[] getKeyValuesFromSaveData(String saveStr)
	{
		int[] values = new int[1];
		return values;
	}
	
	/**
	 * Passes the splash activity as the Context, so initSession must have run.
	 */
	public int getServerKey()
	{
		return getServerKeyNative(loadingActivity);
	}
	
	public native int getServerKeyNative(Context context);
	
	private native int addGameResourceNative(int type, int count);
	
	private native int getGameResourceNative(int type);
	
	public void initGameData()
	{
		initGameDataNative();
	}
	
	native public void initGameDataNative();
	
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		SNSServerHelper.getHelper().onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * Any pending purchase thread is quit before the server helper and the native side are shut
	 * down.
	 */
	public void onDestroy()
	{
		this.onBuyIAPItemFinished();
		SNSServerHelper.getHelper().onDestroy();
		onDestroyNative();
	}
	
	private native void onDestroyNative();
	
	public int getConfigInt(String key)
	{
		
		return SNSConfigManager.getConfigManager().getConfigInt(key);
	}
	
	public String getConfigString(String key)
	{	
		return SNSConfigManager.getConfigManager().getConfigValue(key);
	}
	
	public String getConfigString(String key,boolean checkSystemInfo)
	{
			
		return SNSConfigManager.getConfigManager().getConfigValue(key,checkSystemInfo);
	}
	
	public void setConfigInt(String key, int val)
	{
		SNSConfigManager.getConfigManager().setConfigInt(key,val);
	}
	
	public String getCurrentUserID()
	{
		return SNSConfigManager.getConfigManager().getCurrentUserID();		
	}
	
	public boolean isAdVisible()
	{
		return SNSConfigManager.getConfigManager().isAdVisible();
	}
	
	/**
	 * Free coins show only when the config allows them and the ad plugin reports a video ad ready.
	 * Otherwise a preload is asked for and false is returned, so a later call can succeed once the
	 * ad has loaded.
	 */
	public boolean isFreeCoinsVisible()
	{
		boolean flag = SNSConfigManager.getConfigManager().isFreeCoinsVisible();
		if(flag)
		{
			Object obj = SNSConfigManager.callPluginMethod("AdHelperApplovin", "getHelper", "haveVideoAd");
			if(obj != null && (Boolean)obj == true)
			{
				flag = true;
			}
			else
			{
				flag = false;
				SNSConfigManager.callPluginMethod("AdHelperApplovin", "getHelper", "preLoadVideoAd");
			}
		}
		return flag;
	}
	/**
	 * Only platforms 0, 4, 5, 7, 8 and 9 show the video popup; other platforms do nothing.
	 */
	public void showLimeiOffer() {
		if(SNSConfigManager.PLATFORM_CURRENT == 0 ||
				SNSConfigManager.PLATFORM_CURRENT == 4 ||
				SNSConfigManager.PLATFORM_CURRENT == 7 ||
				SNSConfigManager.PLATFORM_CURRENT == 5 ||
				SNSConfigManager.PLATFORM_CURRENT == 8||
				SNSConfigManager.PLATFORM_CURRENT == 9)
		{
			showPopupOfferOfType("applovinVideo");
		}
	}
	public String getLanguageCode()
	{
		
		return SNSConfigManager.getConfigManager().getLanguageEnv();
	}
	
	public void showRatingHint()
	{
		SNSConfigManager.getConfigManager().showRatingHint();
	}
	
	public void writeEmailToSupport()
	{
		slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SNSConfigManager.getConfigManager().writeEmailToSupport();
			}
		});
	}
	
	public String getClientVersion()
	{
		return SNSConfigManager.getConfigManager().getPackageVersion();
	}
	
	native public boolean setGameData(String saveData);
	
	public boolean setGameDataStr(String saveData)
	{
		return false;
	}
	
	native public String getGameData();
	
	native public boolean setJsonData(String saveData);
	
	native public String getJsonData();

	native public String getTaskDataNative();
	
	native public void setTaskDataNative(String saveData);
	
	native public void setTaskDataNewNative(String saveData);
	
	native public String getGameTaskDataNative();

	native public String getSessionStatNative();
	
	native public String getStatExportDataNative();
	
	native public void onResumeFromBackgroundNative();
	
	/**
	 * Seconds from the config manager, narrowed to int for the native callers.
	 */
	public int getCurrentTime()
	{
		return (int) SNSConfigManager.getConfigManager().getCurrentTime();
	}
	
	public int getCurrentMinute()
	{
		return SNSConfigManager.getConfigManager().getCurrentMinute();
	}
	
	public int getCurrentHour()
	{
		return SNSConfigManager.getConfigManager().getCurrentHour();
	}

	public int getCurrentSecond() {
		return SNSConfigManager.getConfigManager().getCurrentSecond();
	}
	
	public int getCurrentWeekIndexInYear()
	{
		return SNSConfigManager.getConfigManager().getCurrentWeekIndexInYear();
	}
	
	public int getCurrentWeekDay()
	{
		return SNSConfigManager.getConfigManager().getCurrentWeekDay();
	}
	
	public int getTodayDate()
	{
		return SNSConfigManager.getConfigManager().getTodayDate();
	}
	
	public int getTimeForValue(String val)
	{
		return SNSConfigManager.getConfigManager().getTimeForValue(val);
	}
		

	/**
	 * Spend in cents from extraInfo; when that is missing or not positive, the stats helper total
	 * is used, clamped to at least 0.
	 */
	public int getTotalPayment()
	{
		int ret = getExtraInfoInt("totalPay");
		if(ret <= 0)
		{
			ret = SNSStatsHelper.getHelper().getTotalPay();
			ret = ret > 0?ret:0;
		}
		
		return ret;
	}
	
	public boolean showPopupOfferOfType(String type)
	{
		return SNSServerHelper.getHelper().showPopupOfferOfType(type);	
	}
	
	public boolean showTapjoyOffer()
	{
		boolean ok = true;
		return ok;
	}
	
	/**
	 * A background thread waits about 1.2 seconds before asking for the offer; an interrupt only
	 * skips the wait.
	 */
	public void showRandomPopupOffer()
	{
		new Thread()
		{
			public void run()
			{
				try
				{
					Thread.sleep(1200);
				}catch(InterruptedException e)
				{
					e.printStackTrace();
				}
				SNSGameHelperBase.this.configManager.showSpecialIapOffer();
			}
		}.start();
	}

	/**
	 * Picks one name at random from the comma list, falling back to the general popup list: with
	 * three names Math.random() in [0,1) times 3 gives index 0, 1 or 2. Both lists empty means
	 * nothing is shown.
	 */
	public void showSpin5PopupOffer()
	{
		
		String venderStr = configManager.getConfigValue("kPopupOfferSpin5List");
		if(venderStr == null || venderStr.length() == 0){
			venderStr = configManager.getConfigValue("kPopupOfferList");
		}
		if(venderStr == null || venderStr.length() == 0){
			return;
		}
		String[] venderArr = venderStr.split(",");
		int count = venderArr.length;
		int idx = (int) (count*Math.random());
		showPopupOfferOfType(venderArr[idx]);
	}
	
	public void showPopupOffer() {
		SNSServerHelper.getHelper().showPopupOffer();
	}

	/**
	 * Returns the level table as a JSON object string keyed by level. A downloaded hashed file
	 * holds an array that is re-keyed by "level"; without one, the bundled CSV is read with ';' as
	 * separator. Failures return null.
	 */
	public String readRemoteVegasLevelFile() {
		String remoteFilePath = configManager.getConfigPath() + "/item_funlevel_new";
		String content = configManager.readHashedSaveData(remoteFilePath);
		if (content == null || content.length() == 0) {
			// read local data
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			int resID = mgr.getResourceID("item_funlevel", "raw");
			InputStream in = mgr.getContext().getResources().openRawResource(resID);
			if (in != null) {
				InputStreamReader reader;
				try {
					reader = new InputStreamReader(in, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
					return null;
				}
				JSONObject levelDict = CSVReader.readCSVFileIntoDictionary(reader, ';');
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				content = levelDict.toString();
			} else {
				return null;
			}
		} else {
			try {
				JSONObject targetObj = new JSONObject();
				JSONArray array = new JSONArray(content);

				for (int i = 0; i < array.length(); i++) {
					JSONObject levelObj = array.getJSONObject(i);
					String key = levelObj.optString("level");
					targetObj.putOpt(key, levelObj);
				}
				return targetObj.toString();
			} catch (JSONException e) {
				e.printStackTrace();
				return null;
			}
		}
		return content;
	}
	
	/**
	 * Checks the APK assets, first cutting everything up to "assets/": "/x/assets/img/a.png"
	 * becomes "img/a.png". Opening and closing the asset is the test, and any exception means it
	 * is absent.
	 */
	public boolean isNativeFileExist(String file)
	{
		boolean isExist  = false;
		int idx = file.indexOf("assets/");
		if(idx>-1)
		{
			file = file.substring(idx+7);
		}
		try
		{
			this.slotsCasino.getAssets().open(file).close();
			isExist = true;
		}catch(Exception e)
		{
		}
		return isExist;
	}
	
	/**
	 * Joins the internal and SD-card item folders with '|' for callers that take a single string.
	 */
	public String getRemoteFolderPathString()
	{
		String[] pathArray = getRemoteFolderPathArray();
		return pathArray[0] + "|" + pathArray[1];
	}
	public String[] getRemoteFolderPathArray()
	{
		String[] pathArray = new String[2];
		pathArray[0] = configManager.getItemImagePath();
		pathArray[1] = configManager.getItemImageSDCardPath();
		return pathArray;
	}
	
	public String getRemoteFolderPath()
	{
		return configManager.getItemImagePath();
	}
	
	public String getRemoteFolderPathSDCard()
	{
		return configManager.getItemImageSDCardPath();
	}
	
	/**
	 * Looks for a file in the internal item folder, then the SD-card folder, then the APK assets,
	 * where the bare relative name is returned; if none has it, the internal path is returned
	 * anyway. "DZP_paytable" is searched as "DZP_paytable1.png" but returned under its bare name
	 * in the folder that matched.
	 */
	public String getRemoteFilePath(String file)
	{
		if (file.equals("Achievement/AchieveLobbyScene.csb")) {
			file = "Achievement/AchieveLobbyScene.csb";
		}
		String tmpFile = file;
		if(tmpFile.equals("DZP_paytable"))
		{
			file = "DZP_paytable1.png";
		}
		String filePath = getRemoteFolderPath() + "/" + file;
		File f1 = new File(filePath);
		if(!f1.exists())
		{
			String filePath1 = configManager.getItemImageSDCardPath() + "/" + file;
			File f2 = new File(filePath1);
			if(f2.exists())
			{
				if(tmpFile.equals("DZP_paytable"))
				{
					return configManager.getItemImageSDCardPath() + "/DZP_paytable";
				}
				return filePath1;
			}
			if(isNativeFileExist(file))
			{
				if(tmpFile.equals("DZP_paytable"))
				{
					return "DZP_paytable";
				}
				return file;
			}
			
		}
		if(tmpFile.equals("DZP_paytable"))
		{
			filePath = getRemoteFolderPath() + "/" + "DZP_paytable";
		}
		return filePath;
	}
	/**
	 * Like getRemoteFilePath but without the asset fallback: it returns the internal or SD-card
	 * path, or null when neither exists.
	 */
	public String getRemoteFilePath2(String file)
	{
		String filePath = getRemoteFolderPath() + "/" + file;
		File f1 = new File(filePath);
		if(!f1.exists())
		{
			String filePath2 = configManager.getItemImageSDCardPath() + "/" + file;
			f1 = new File(filePath2);
			if(f1.exists())
			{
				filePath = filePath2;
			}
			else
			{
				filePath = null;
			}
		}
		return filePath;
	}
	
	public String getRemoteSubFolderFilePath(String subFile, String file)
	{
		String folder = getRemoteFolderPath();
		return folder + "/" + subFile + "/" + file;
	}
	
	/**
	 * Relative names are resolved with getRemoteFilePath. A relative result means the file was
	 * found in the APK assets, and that counts as present without any file check.
	 */
	public boolean isRemoteFileExists2(String file)
	{
		boolean ok = false;
		if(file != null && file.length() != 0)
		{
			File f1;
			if(file.charAt(0) != '/')
			{
				String fn = this.getRemoteFilePath(file);
				if(fn.charAt(0) != '/')
				{
					return true;
				}
				f1 = new File(fn);
			}
			else
			{
				f1 = new File(file);
			}
			configManager.logErrorInfo(file+":" + (f1.exists()?"exist!":"no exist!"));
			ok = f1.exists();
		}
		return ok;
	}
	
	/**
	 * A file counts only when it exists and isRemoteFileLoaded confirms its machine's remote
	 * package. Absolute paths are cut to their last segment for that lookup.
	 */
	public boolean isRemoteFileExists(String file)
	{
		boolean ok = false;
		if(file != null && file.length() != 0)
		{
			File f1;
			if(file.charAt(0) != '/')
			{
				f1 = new File(this.getRemoteFilePath(file));
			}
			else
			{
				f1 = new File(file);
			}
			configManager.logErrorInfo(file+":" + (f1.exists()?"exist!":"no exist!"));
			ok = f1.exists();
			if(ok)
			{
				String fileName;
				if(file.charAt(0) == '/')
				{
					fileName = file.substring(file.lastIndexOf('/')+1);
				}
				else
				{
					fileName = file;
				}
				ok = isRemoteFileLoaded(fileName);
			}
		}
		
		return ok;
	}
	
	/**
	 * A machine's remote file counts as loaded when the machine has a record, its file name (the
	 * HD name when HD resources are used) is at least three characters, the file exists and is not
	 * empty, and its FormatVer is at least minFormatVer. Example: minFormatVer 2 with FormatVer
	 * "1" gives false; minFormatVer 0 skips the version check.
	 */
	boolean isRemoteMachineFileLoaded(String machineID, int minFormatVer)
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		if(m_remoteMachines == null)
		{
			return false;
		}		
		if(machineID == null)
		{
			return false;
		}
		if(m_remoteMachines.has(machineID) == false)
		{
			return false;
		}
		
		JSONObject info = m_remoteMachines.optJSONObject(machineID);
		if(info == null)
		{
			return false;
		}
		
		String fileName = info.optString("RemoteFile");
		if(mgr.isUseHDResource())
		{
			fileName = info.optString("iPad3RemoteFile");
		}
		if(fileName != null && fileName.length() >= 3)
		{
			String remoteFile = this.getRemoteFilePath(fileName);
			File f = new File(remoteFile);
			if(!f.exists() || f.length() == 0)
			{
				return false;
			}
		}
		else
		{
			return false;
		}

		if(minFormatVer > 0)
		{
			int fmtVer = Integer.parseInt(info.optString("FormatVer"));
			if(fmtVer < minFormatVer)
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Reads the file-name to machine table from a raw CSV (the HD variant when HD resources are
	 * used) on every call, then checks the machine named for fileName. Any exception, such as a
	 * non-numeric minFormatVer, gives false.
	 */
	boolean isRemoteFileLoaded(String fileName)
	{
		boolean ok = false;
		try
		{
			String machineID;
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			int resID = mgr.getResourceID("remotefilenames", "raw");
			if(mgr.isUseHDResource())
			{
				resID = mgr.getResourceID("remotefilenameshd", "raw");
			}
			InputStream in = mgr.getContext().getResources().openRawResource(resID);
			if(in!=null)
			{
				JSONObject info;
				InputStreamReader reader = new InputStreamReader(in,"UTF-8");
				JSONObject m_remoteFileDict = CSVReader.readCSVFileIntoDictionary(reader, ',');
				in.close();
				reader.close();
				info = m_remoteFileDict.optJSONObject(fileName);
				if(info != null)
				{
					machineID = info.optString("MachineID");
					int minFormatVer = Integer.parseInt(info.optString("minFormatVer"));
					ok = this.isRemoteMachineFileLoaded(machineID, minFormatVer);
				}
				
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return ok;
	}
	
	public void fileLoadingPercent(String fileName, int percent)
	{
		fileLoadingPercentNative(fileName,percent);
	}
	public native void  fileLoadingPercentNative(String fileName, int percent);
	/**
	 * Takes the stored download request for fileID and clears it, so one request is acted on at
	 * most once. Returns false when nothing is stored or it is not valid JSON; otherwise the
	 * download starts through the handler.
	 */
	public boolean downloadRemoteFile(String fileID)
	{
		String key = String.format("manual-info-%s", fileID);
		
		String objstr = configManager.getNSDefaultValue(key);
		if(objstr == null || objstr.length() == 0)
		{
			return false;
		}
		
		JSONObject obj;
		try {
			obj = new JSONObject(objstr);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
		configManager.setNSDefaultValue(key, null);
		
		Message msg = new Message();
		msg.obj = obj;
		downloadRemoteFile_handler.sendMessage(msg);
		
		return true;
	}
	
	/**
	 * A no-argument Handler binds to the looper of the thread that builds this object, so
	 * downloads start on that thread. remoteVer must be numeric.
	 */
	Handler downloadRemoteFile_handler = new Handler() 
	{
		@Override
		public void handleMessage(Message message) 
		{
				JSONObject obj = (JSONObject)message.obj;
				int ver = Integer.parseInt(obj.optString("remoteVer"));
				String fileName = obj.optString("fileName");
				SNSLoadItemsRequest itemreq = SNSLoadItemsRequest.getSNSLoadItemsRequest();
				itemreq.downloadRemoteFileManual(fileName, ver);
		}
	};
	
	
	/**
	 * Gives the daily purchase bonus at most once per calendar date, marking the date before the
	 * dialog. The bonus grows with spend in cents, e.g. 5000 passes the 4900 step and gives 3000.
	 * Packages containing "slotsvegas" multiply it by level = resource 4 / 5 + 1, so resource 12
	 * gives level 3 and 9000. Coins are added only if button 0 is pressed.
	 */
	public boolean checkDailyBonus()
	{
		boolean ok = false;
		
		int date = this.getExtraInfoInt("kSlotDailyBonusDate");
		int today = configManager.getTodayDate();
		if(date != today)
		{
			setExtraInfoInt("kSlotDailyBonusDate", today);
			int payment = this.getTotalPayment();
			
			int bonus = 500;
			if(payment >= 900)
			{
				bonus = 1000;
			}
			if(payment >= 4900)
			{
				bonus = 3000;
			}
			if(payment >= 9900)
			{
				bonus = 5000;
			}
			if(payment >= 29000)
			{
				bonus = 10000;
			}
			if(payment >= 49000)
			{
				bonus = 15000;
			}
			if(payment >= 99000)
			{
				bonus = 20000;
			}
			if(payment >= 149000)
			{
				bonus = 25000;
			}
			if(payment >= 199000)
			{
				bonus = 30000;
			}
			if(payment >= 249000)
			{
				bonus = 35000;
			}
			if(payment >= 299000)
			{
				bonus = 40000;
			}
			if(configManager.getPackageID().indexOf("slotsvegas") >= 0)
			{
				int level = this.getGameResource(4)/5+1;
				bonus *= level;
			}
			
			final int coins = bonus;
			SNSDialogListener handle = new SNSDialogListener() {
				public void onButtonClick(int idx) {
					if(idx == 0)
					{
						SNSGameHelperBase.this.onAddFreeCoins(coins);
					}
				}
			};
			SNSConfigManager.getConfigManager().showAlertDialog("System Message", 
					String.format("To thank you for having made purchases from the in-game store, we are giving you %s bonus coins. Come back tomorrow to collect this bonus again. The more purchases you make, the higher your daily bonus will be.", bonus),
					new String[]{"ok",}, handle);
			ok = true;
		}
		
		return ok;
	}
	
	/**
	 * Logs out of Facebook, starts the splash activity again and finishes the current one, all on
	 * the UI thread.
	 */
	public void changeAccount()
	{
		this.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				SNSFacebookHelper.getHelper().logout();
				Intent intent = new Intent();
				intent.setClass(slotsCasino, SplashActivity.class);
				slotsCasino.startActivity(intent);
				slotsCasino.finish();
			}
		});
		
	}
	
	public void showGameCenter()
	{
		if(SNSConfigManager.PLATFORM_CURRENT == 0)
		{
			this.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					SNSConfigManager.callPluginMethod("SNSGoogleGameServiceHelper","getHelper","showGameCenter");
				}
			});
		}
		else if(SNSConfigManager.PLATFORM_CURRENT == 1)
		{
			this.runOnUIThread(new Runnable() {
				@Override
				public void run() {
					SNSConfigManager.callPluginMethod("SNSAmazonGameCircleHelper","getHelper","showGameCircle");
				}
			});
		}
	}

	
	/**
	 * The score string is parsed as a long inside the UI runnable, so a non-numeric score throws
	 * there, not in this caller.
	 */
	public void submitLeaderboardScore(String leaderboard_id, String score)
	{
		if(score == null || score.length() == 0)
		{
			return;
		}
		this.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				if(SNSConfigManager.PLATFORM_CURRENT == 0)
				{
					SNSConfigManager.callPluginMethod("SNSGoogleGameServiceHelper","getHelper","submitLeaderboardScore",Long.parseLong(score));
				}
				else if(SNSConfigManager.PLATFORM_CURRENT == 1)
				{
					SNSConfigManager.callPluginMethod("SNSAmazonGameCircleHelper","getHelper","submitLeaderboardScore",leaderboard_id, Long.parseLong(score));
				}
				
			}
		});
	}
	
	/**
	 * Keeps only the part after the last dot; only platform 1 reports achievements.
	 */
	public void submitAchievement(String achievement_id, int percent)
	{
		if(achievement_id.indexOf(".") > -1)
		{
			achievement_id = achievement_id.substring(achievement_id.lastIndexOf(".") + 1);
		}
		if(SNSConfigManager.PLATFORM_CURRENT == 1)
		{
			SNSConfigManager.callPluginMethod("SNSAmazonGameCircleHelper","getHelper","updateAchievements",achievement_id,percent);
		}
		
	}
	
	/**
	 * Reads facebook_ticket_machineId when the message is handled, so a later sendTicketRequest
	 * before then changes which machine is sent.
	 */
	Handler facebook_ticket_handler = new Handler() 
	{
		@Override
		public void handleMessage(Message message) 
		{
			SNSFacebookHelper.getHelper().sendTicketRequest(facebook_ticket_machineId);
		}
	};
	
	private int facebook_ticket_machineId = 0;
	public void sendTicketRequest(int machineID)
	{
		this.facebook_ticket_machineId = machineID;
		facebook_ticket_handler.sendEmptyMessage(0);
    }
	
	
	
	public void showInviteFriends()
	{
		new Thread()
		{
			public void run()
			{
				SNSConfigManager.getConfigManager().writeInviteEmailToFriends(null);
			}
		}.start();
	}
	
	public void showFaceBookInviteFriendsList(String title, ArrayList<HashMap<String, Object>> itemslist, SNSFBFriendListListener callback,Object userObj)
	{
		
	}
	
	
	public void onFacebookLoginFinished()
	{
		
	}
	
	/**
	 * Stores the friend who answered a ticket request for the machine named in "level". Each
	 * unlock_ticket_N list keeps at most three distinct friends (the "replier" object, or else
	 * "from", keyed by "fbid" or else "id"). When the third one arrives, the pending request flag
	 * is cleared.
	 */
	public void onReceiveFBTicket(Message msg)
	{
		
		configManager.logErrorInfo("receive ticket:" + msg.toString());
		String userInfoStr = msg.getData().getString("userInfo");
		JSONObject userInfo = null;
		try {
			userInfo = new JSONObject(userInfoStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		int machineID = Integer.parseInt(userInfo.optString("level"));
		String key = String.format("unlock_ticket_%s", machineID);
		
		JSONArray arr = (JSONArray) this.getExtraInfo(key);
		if(arr != null)
		{
			if(arr.length() >= 3)
			{
				return;
			}
		}
		else
		{
			arr = new JSONArray();
		}
		
		JSONObject fbFriend = (JSONObject) userInfo.opt("replier");
		if(fbFriend == null)
		{
			fbFriend = (JSONObject) userInfo.opt("from");
		}
		if(fbFriend != null)
		{
			String fbid = fbFriend.optString("fbid");
			if(fbid.length() == 0)
			{
				fbid = fbFriend.optString("id");
			}
			SNSFacebookHelper.getHelper().loadFacebookIcon(fbid);
			
			if(arr.length() > 0)
			{
				for(int i=0;i<arr.length();i++)
				{
					try {
						JSONObject obj = arr.getJSONObject(i);
						String storedFbid = obj.optString("fbid");
						if(storedFbid.equals(fbid))
						{
							return;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			arr.put(fbFriend);
			this.setExtraInfo(key, arr);
			
			this.updateUnlockTicketStatus();
			if(arr.length() >= 3)
			{
				configManager.setNSDefaultValue("kPendingTicketRequest", "0");					
			}
		}
	}
	
	/**
	 * For tickets 1 to 3, sends up to three friend icon paths to native; friends without an fbid
	 * get the default icon, and unused slots are null. onReceiveFBTicket keeps each list at three
	 * entries or fewer, which the three-slot array relies on.
	 */
	public void updateUnlockTicketStatus()
	{
		String[] img;
		int[] ticketIds = new int[]{1,2,3};
		for(int n =0;n<ticketIds.length;n++)
		{
			String key = "unlock_ticket_"+ticketIds[n];
			
			JSONArray tickets = (JSONArray) getExtraInfo(key);
			if(tickets != null)
			{
				int idx = 0;
				img = new String[3];
				for(int i =0;i<tickets.length();i++)
				{
					JSONObject user = null;
					try {
						user = tickets.getJSONObject(i);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					String fbid = user.optString("fbid");
					if(fbid.length() == 0)
					{
						img[idx] = "Icon@2x.png";
					}
					else
					{
						img[idx] = SNSFacebookHelper.getHelper().getFacebookIconPath(fbid);
					}
					idx++;
				}
				setThreeFriendHeadImageNative(img[0],img[1],img[2],ticketIds[n]);
			}
		}
	}
	
	native private void setThreeFriendHeadImageNative(String icon1, String icon2, String icon3, int ticketId);
	
	
	public void logBuyItem(String itemID,int count,int cost,int resType,int itemtype)
	{
		SNSStatsHelper.getHelper().logBuyItemWheel(itemID, count, cost, resType, itemtype, "default");
	}
	
	
	/**
	 * Writes the string in the platform default charset to the document root with filename
	 * appended directly, so the root must end in a separator. Closing the buffered stream also
	 * closes the file stream, and a failed close turns the result to false.
	 */
	public boolean writeToDocumentsFile(String str, String filename)
	{
		boolean ok = false;
		byte[] b;
		FileOutputStream fstream = null;
		BufferedOutputStream stream =null;
		try {
			b = str.getBytes();
			SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			String path = mgr.getDocumentRootPath();
			File file = new File(path+filename);
			
			
			fstream = new FileOutputStream(file);
			stream = new BufferedOutputStream(fstream);
			stream.write(b);
			
			ok = true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}finally
		{
			if( stream != null)
			{
				try {
					stream.close();
				} catch (Exception e) {
					e.printStackTrace();
					ok = false;
				}
			}
		}
		return ok;
	}

	public int getUserIcon()
	{
		return 0;
	}
	
	public String getUID()
	{
		return null;
	}
	
	public String getUserName()
	{
		return null;
	}
	
	public void requestFriendDataFromMainScene()
	{
		
	}
	
	public void onGameCenterSignIn(String userName)
	{
		
	}
	
	/**
	 * Selects a coupon for the next purchase; onBuyIAPItemNative applies it to coins or gems and
	 * then clears it.
	 */
	public void useCoupon(String coupon_id)
	{
		m_couponID = coupon_id;
	}
	String m_couponID = null;
	
	public void completeAction(String actionID) 
	{
		
	}

	/**
	 * Base URL for all the encrypted posts below.
	 */
	String serverUrl = "http://bonus.example/";
	
	/**
	 * Country maps loaded by loadCountry: code to name, and code to telephone code.
	 */
	private HashMap<String, Object> map_countryname = null;
	private HashMap<String, Object> map_countrytelcode = null;
	
	public void openURL(final String url)
	{
		new Thread(){
			@Override
			public void run() {
				configManager.openURLByBrowser(url);
			}
		}.start();
	}
	
	public void showTinyMobi()
	{
		
	}
	
	@Override
	public void startMainActivity()
	{
		
	}
	
	/**
	 * The SNSUMengHelper wrappers below all post to the UI thread, so the events are logged after
	 * these calls return.
	 */
	public void umStartLevel(final String levelId)
	{
		this.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				SNSUMengHelper.getHelper().startLevel(levelId);
			}
		});
	}
	
	public void umFinishLevel(final String levelId)
	{
		this.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				SNSUMengHelper.getHelper().finishLevel(levelId);
			}
		});
	}
	
	public void umFailLevel(final String levelId)
	{
		this.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				SNSUMengHelper.getHelper().failLevel(levelId);
			}
		});
	}
	
	public void umEvent(final String eventID, final String key, final double value)
	{
		this.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				SNSUMengHelper.getHelper().eventAttributes(eventID, key, value);
			}
		});
	}
	
	public void umEventId(final String eventID)
	{
		this.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				SNSUMengHelper.getHelper().event(eventID);
			}
		});
	}
	
	public void umBuy(final String itemID, final int amount, final double price)
	{
		this.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				SNSUMengHelper.getHelper().buy(itemID, amount, price);
			}
		});
	}
	
	public void umUse(final String itemID, final int amount, final double price)
	{
		this.runOnUIThread(new Runnable() {
			@Override
			public void run() {
				SNSUMengHelper.getHelper().use(itemID, amount, price);
			}
		});
	}
	
	native public void onStartTalkingNative(boolean talking);
	
	native public void onJoinVoiChannelNative(boolean result);
	
	native public void setIapPercentNative(String itemID, float percent);
	
	native public void selectCountryNative(String cName, String cId, String cTelCode);
	
	native public void selectGenderNative(String gender);
	
	native public void setIapCollectNumberNative(String itemID);
	
	native public void purchaseWheelCoupon(int couponAddup);
	
	native public boolean purchaseWheelIsPurchase();
	
	native public void purchaseWheelOpen();
	
	native public boolean isShowBigwinWheelNative(String itemID);

	public native boolean purchaseWheelModel();
	
	native public void purchaseWheelSetting(int itemCount, int itemType);
	
	native public void alertCallBackNative(int buttonId, String inputValue);
	
	native public void setFacebookUserInfoNative(String info);
	
	
	native public boolean isInRaceRoomNative();
	
	
	
	native public void setUserProfileNative(String name ,String gender ,String country);
	
	native public void RACEgenPlayerNameNative(String fbid, String name);
	
	
	
	public native String RACEgetPlayerNameByFbidNative(String fbid, String defName);
	
	public native void RACEsetJoinStartNative(int status, int overtime, int membNum, double allprize, int stage1, int stage2);
	
	public native void RACEsetJoinStartNative2(int status, int overtime, int membNum, double allprize);

	public native void RACEsetJoinStateByTypeNative(int type, String flag);
	
	public native void VIPsetVipFromSeverGetInfoNative(String name, int gender, String email, String country);
	
	public native double RACEgetPrizeByRank_douNative(int rank);

	public native String RACEgetPrizeByRankNative(int rank);

	public native void RACEreArrPrizeInfoNative();

	public native void RACEgenPrizeInfoNative(int rank, double prize);

	public native void RACEgenRoomInfosNative(String data);

	public native void RACEgenPlayerTop3InfosNative(double score, int rank, String fbid, String icon, String name, int uid);

	public native void RACEsetSelfIndexNative(int index, int rank);

	public native void RACEgenOtherPlayerNative(double score, int rank, String fbid, String icon, String name, int uid);

	public native void RACEclearOtherPlayersNative();

	public native void RACEclearPlayerTop3InfosNative();
	
	public native void RACEclearPrizeInfosNative();
	
	public native void RACEsetInRaceGameStateNative(int stage);

	public native void RACEsetRoomInfoBigNumberNative(double num);

	public native String RACEgetBetNative();
	
	private native void postNotificationTo2dxNative(String name);
	
	public native void beginSyncWithServerBeforeChangeAccountNative();
	
	public native void beginSyncWithServerForNewAccountNative();
	
	public native void beginSyncWithServerNative();
	
	public native void bindSNSIdNative(String snsid, String name);
	
	public native void onGetInviteFriends(String notifyname, String data);
	
	public native void severToSetMissionByTag(int tag, int endTime);
	
	
	
	/**
	 * Shows a dialog on the UI thread and reports the choice to native on the GL thread. The edit
	 * text is read in the click handler on the UI thread before the hop. The neutral button maps
	 * to 1 and every other button, including positive, to 0.
	 */
	public void showAlert(final String msg, final String title, final String ok, final String cancel, final boolean input)
	{
		SNSGameHelperBase.this.runOnUIThread(new Runnable() {
			
			@Override
			public void run() {
				DialogInterface.OnClickListener lsn = new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface arg0, final int arg1) {
						final String value = configManager.getShowDialogEditTextValue();
						runOnGLThread(new Runnable() {
							@Override
							public void run() {
								int idx = 0;
								if(arg1 == DialogInterface.BUTTON_NEUTRAL)
								{
									idx = 1;
								}
								else if(arg1== DialogInterface.BUTTON_NEGATIVE)
								{
									idx = 0;
								}
								try {
									alertCallBackNative(idx, value);
								}
								catch(Exception ex)
								{
									ex.printStackTrace();
								}
								
							}
						});
					}
				};

				configManager.showDialog(title, msg, cancel, ok, input, lsn);
				
			}
		});
	}
	
	/**
	 * Toggles voice chat: when online it stops talking, clears the speak flag and leaves the
	 * channel; otherwise it joins. The result comes back through onJoinVoiChannel or
	 * onExitChannel.
	 */
	public void onClickVoiLogin()
	{
		slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				
				try
				{
					if(LoginInfoManager.getHelper().isOnline())
					{
						SNSVoiChannelHelper.getHelper().stopTalking();
						LoginInfoManager.getHelper().setSpeak(false);
						SNSVoiChannelHelper.getHelper().exitChannel();
					}
					else
					{
						SNSVoiChannelHelper.getHelper().joinChannel();
					}
				}catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
		
	}
	
	/**
	 * Only acts when online: it flips between talking and muted, then reports the new speak flag
	 * to native on the GL thread.
	 */
	public void onClickVoiPlay()
	{
		slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				boolean online = LoginInfoManager.getHelper().isOnline();
				if(online)
				{
					if(LoginInfoManager.getHelper().isSpeak() == false)
					{
						SNSVoiChannelHelper.getHelper().startTalking();
						LoginInfoManager.getHelper().setSpeak(true);
					}
					else
					{
						SNSVoiChannelHelper.getHelper().stopTalking();
						LoginInfoManager.getHelper().setSpeak(false);
					}
					SNSGameHelperBase.this.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							boolean talking = LoginInfoManager.getHelper().isSpeak();
							onStartTalkingNative(talking);
						}
					});
				}
			}
		});
		
	}
	
	/**
	 * A failed join also tells native that talking stopped, so the speaking state cannot stay on
	 * without a channel.
	 */
	public void onJoinVoiChannel(final boolean result)
	{
		LoginInfoManager.getHelper().setOnline(result);
		SNSGameHelperBase.this.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				onJoinVoiChannelNative(result);
				if(result == false)
				{
					onStartTalkingNative(false);
				}
			}
		});
	}
	
	/**
	 * A successful exit is reported as a failed join, which marks the user offline and stops
	 * talking on the native side.
	 */
	public void onExitChannel(final boolean result)
	{
		LoginInfoManager.getHelper().setOnline(!result);
		onJoinVoiChannel(!result);
	}
	
	public void onVoiMuteStateChanged(boolean result)
	{
		
	}
	
	public void stopVoiPlay()
	{
		slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				boolean online = LoginInfoManager.getHelper().isOnline();
				if(online == false)
				{
					return;
				}
				if(LoginInfoManager.getHelper().isSpeak())
				{
					SNSVoiChannelHelper.getHelper().stopTalking();
					LoginInfoManager.getHelper().setSpeak(false);
				}
				SNSGameHelperBase.this.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						boolean talking = LoginInfoManager.getHelper().isSpeak();
						onStartTalkingNative(talking);
					}
				});
			}
		});
	}
	
	public void exitChannel()
	{
		slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					
					if(LoginInfoManager.getHelper().isOnline())
					{
						SNSVoiChannelHelper.getHelper().stopTalking();
						SNSVoiChannelHelper.getHelper().exitChannel();
					}
				}catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		});
	}
	
	native public void pauseGame(boolean pause);
	
	/**
	 * Saves before the activity handles back, so progress is stored even if the activity closes.
	 */
	public void onBackPressed()
	{
		this.saveGame();
		if(this.slotsCasino != null)
		{
			slotsCasino.onBackPressed();
		}
	}
	
	public int getPlatformType()
	{
		return SNSConfigManager.PLATFORM_CURRENT;
	}
	/**
	 * The billing plugin must return a numeric operator string; loadIapItemList uses 1 for one
	 * item table and anything else for the other.
	 */
	public int getThaiPlatformType()
	{
		Object operator = SNSConfigManager.callPluginMethod("SNSParbatThaiBillingHelper", "getHelper", "getOperator");
		return Integer.parseInt((String)operator);
	}
	
	public byte[] compressZipData(byte[] data)
	{
		return ZLibUtils.compress(data);
	}
	
	public byte[] decompressZipData(byte[] data)
	{
		return ZLibUtils.decompress(data);
	}
	
	public byte[] decryptDES(byte[] data, byte[] key, byte[] iv)
	{
		return DESUtil.CBCDecrypt(data, key, iv);
	}
	
	public byte[] encryptDESData(byte[] data, byte[] key, byte[] iv)
	{
		return DESUtil.CBCEncrypt(data, key, iv);
	}
	
	
	
	public int getNewNoticeCount()
	{
		return SNSPromotionViewController.getController().getNewNoticeCount();
	}
	
	public void showNoticePopup()
	{
		slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				slotsCasino.startPromptPopupWindow();
			}
		});
	}
	
	public String getDeviceCountry()
	{
		return configManager.getOriginalCountryCode();
	}
	
	/**
	 * Posts this session's spin stats with an MD5 signature over "mac-time-uid-ver-secret-stat",
	 * time being epoch seconds; spinStat2 is sent but not signed. Null stats become empty strings
	 * so the signature and fields stay defined.
	 */
	public void sendSessionSpinStat()
	{
		RequestParams params = new RequestParams();
		String appID = configManager.getKTopStatAppID();
		String mac = configManager.getLocalMacAddress();
		String uid = configManager.getCurrentUserID();
		long time = new Date().getTime() / 1000;
		String ver = configManager.getPackageVersion();
		String subid = configManager.getSubAppID();
		String packageid = configManager.getPackageID();
		String statData = getSessionStatNative();
		String statData2 = getStatExportDataNative();
		if(statData == null)
		{
			statData = "";
		}
		if(statData2 == null)
		{
			statData2 = "";
		}
		String secretStr = String.format("%s-%s-%s-%s-%s-%s", mac, time, uid, ver, "STAT_SECRET_HERE", statData);
		String sig = MD5Util.getMD5String(secretStr);
		params.put("appID", appID);
		params.put("spinStat", statData);
		params.put("spinStat2", statData2);
		params.put("hmac", mac);
		params.put("time", "" + time);
		params.put("isTestUser", "0");
		params.put("userID", uid);
		params.put("clientVer", ver);
		params.put("subID", subid);
		params.put("osType", "0");
		params.put("osVer", "0");
		params.put("package", packageid);
		params.put("sig", sig);
		SNSHttpHelper.post("http://stats.example/api/statSpin.php", params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				configManager.logErrorInfo(content);
			}
		});
	}
	
	public void getInviteFriends(final String notifyname)
	{
		slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// These FBOperationHelper wrappers run on the UI thread, and their results go back
				// under the given notify name.
				FBOperationHelper.getHelper().getInviteFriends(notifyname);
			}
		});
	}
	
	/**
	 * friendsList must be a JSON object with a "friendsList" array; request type 2 is set before
	 * the gift send, and an empty array sends nothing.
	 */
	public void inviteFriends(final String notifyname, final String friendsList)
	{
		slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject object;
				try {
					object = new JSONObject(friendsList);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				JSONArray ary = object.optJSONArray("friendsList");
				if(ary.length() != 0)
				{
					FBOperationHelper.getHelper().m_requestType = 2;
					FBOperationHelper.getHelper().sendFaceBookGift(notifyname, ary);
				}
			}
		});
	}
	
	public void inviteFriendsByFBDialogs()
	{
		slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FBOperationHelper.getHelper().m_requestType = 1;
				FBOperationHelper.getHelper().inviteFriendsByFBDialogs();
			}
		});
	}
	
	public void getFriends(final String notifyname)
	{
		slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FBOperationHelper.getHelper().getFriends(notifyname);
			}
		});
	}
	
	public void getAllFriends(final String notifyname)
	{
		slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FBOperationHelper.getHelper().getAllFriends(notifyname);
			}
		});
	}
	
	public void getCanSendGiftFriends(final String notifyname)
	{
		slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FBOperationHelper.getHelper().getCanSendGiftFriends(notifyname);
			}
		});
	}
	
	public void sendGiftFriends(final String notifyname, final String friendsList)
	{
		slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				JSONObject object;
				try {
					object = new JSONObject(friendsList);
				} catch (JSONException e) {
					e.printStackTrace();
					return;
				}
				JSONArray ary = object.optJSONArray("friendsList");
				if(ary != null && ary.length() != 0)
				{
					FBOperationHelper.getHelper().m_requestType = 2;
					FBOperationHelper.getHelper().sendFaceBookGift(notifyname, ary);
				}
			}
		});
	}
	
	public void getreceiveGiftFriends(final String notifyname)
	{
		slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FBOperationHelper.getHelper().getReceiveGiftFriends(notifyname);
			}
		});
	}
	
	public void takeGiftFriends(final String notifyname, final String msgid)
	{
		slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FBOperationHelper.getHelper().takeGiftFriends(notifyname, msgid);
			}
		});
	}
	
	public int getNoPlayGamedNum()
	{
		return FBOperationHelper.getHelper().getNoPlayGamedNum();
	}
	
	public int getGiftNum()
	{
		return FBOperationHelper.getHelper().getGiftNum();
	}
	
	public int getInvitedNum()
	{
		return FBOperationHelper.getHelper().getInvitedNum();
	}
	
	public void getUserCoins(String notifyname, String ids)
	{
		FBOperationHelper.getHelper().getUserCoins(notifyname, ids);
	}
	
	/**
	 * Both dialog calls do nothing until slotsCasino is set.
	 */
	@Override
	public void showLoadingDialog()
	{
		if(slotsCasino != null)
		{
			slotsCasino.showLoadingDialog();
		}
	}
	
	@Override
	public void hideLoadingDialog()
	{
		if(slotsCasino != null)
		{
			slotsCasino.hideLoadingDialog();
		}
	}
	
	@Override
	public int getTopFarmCurAPIVersion()
	{
		return 0;
	}
	
	@Override
	public int recordPurchaseEvents(String ipaId, String price, String tid)
	{
		return 0;
	}
	
	@Override
	public void updateWorldMapUI()
	{
		
	}
	
	@Override
	public void purchaseAlipay(String itemID)
	{
		
	}
	
	@Override
	public void updateWorldMapNodeUI(String filename)
	{
		
	}
	
	@Override
	public String getResolutionDir()
	{
		return null;
	}
	
	/**
	 * GL-thread work goes through the engine's helper, while UI-thread work needs slotsCasino to
	 * be set.
	 */
	@Override
	public void runOnGLThread(Runnable obj)
	{
		Cocos2dxHelper.runOnGLThread(obj);
	}
	
	@Override
	public void runOnUIThread(Runnable obj)
	{
		slotsCasino.runOnUiThread(obj);
	}
	
	@Override
	public void onReceivedFrdRequest(String fid, String type)
	{
		
	}
	
	@Override
	public void addFBMessage(String msgid, String uid, String data, String message, String name)
	{
		
	}
	
	@Override
	public void clearFBMessage()
	{
		
	}
	
	@Override
	public void updateUnlimitlifDataAndUI(int time, int now, String imgFile, String animName)
	{
		
	}
	
	@Override
	public boolean isGameLoaded()
	{
		return false;
	}
	
	@Override
	public void updateMessageUI(boolean isloading)
	{
		
	}
	
	@Override
	public void updateGooglePlayButtons(int flag)
	{
		
	}
	
	@Override
	public int getWorldIndexNative()
	{
		return 0;
	}
	
	@Override
	public void showDialog(String title, String content)
	{
		
	}
	
	@Override
	public void removeAllKakaoFriend()
	{
		
	}
	
	@Override
	public void addKakaoFriend(String uid, String name, int block, int installed)
	{
		
	}
	
	@Override
	public void postRequestNative(int type)
	{
		
	}
	
	@Override
	public void kakaoLogoutFinishedFile()
	{
		
	}
	
	@Override
	public String loadSaveFileData()
	{
		return null;
	}
	
	@Override
	public void updateConfigUI()
	{
		
	}
	
	@Override
	public int getKakaoInviteCount()
	{
		return 0;
	}
	
	@Override
	public int getKakaoMessageStampNative()
	{
		return 0;
	}
	
	@Override
	public void onFacebookEachLoginFinished(boolean isSucceeded)
	{
		
	}
	
	public void bindEmail()
	{
		SNSBindMailHelper.getHelper().bindEmail();
	}
	
	public boolean isBindEmailTipShowed()
	{
		return SNSBindMailHelper.getHelper().isBindEmailTipShowed();
	}
	
	public void showBindEmailTip()
	{
		SNSBindMailHelper.getHelper().showBindEmailTip();
	}
	
	public String getBindedEmail()
	{
		return SNSBindMailHelper.getHelper().getBindedEmail();
	}
	
	@Override
	public JSONObject getCustomInfoForFacebookRanking()
	{
		return null;
	}
	
	@Override
	public void onFacebookPublishFeedSuccess()
	{
		
	}
	
	@Override
	public String getSavedDataCasValueForType(int type)
	{
		return null;
	}
	
	/**
	 * The save key for any type comes from config param 7, which is null in this class.
	 */
	@Override
	public String getSavedDataKeyForType(int type)
	{
		return getGameConfigParam(7);
	}
	
	@Override
	public int getIAPItemLocalPriceInt(String itemID)
	{
		return 0;
	}
	
	@Override
	public String getIAPItemLocalPrice(String itemID)
	{
		return null;
	}
	
	@Override
	public void postNotificationTo2dx(String name)
	{
		final String _name = name;
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				postNotificationTo2dxNative(_name);
			}
		});
	}
	
	/**
	 * Unlike the loadSaveData then onGameSceneLoaded path, this passes the loaded blob to native
	 * straight away.
	 */
	public void loadGameData()
	{
		loadSaveData();
		setGameData(loadedGameData);
	}
	
	public void sendEmail(final String email, final String title, final String body)
	{
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				configManager.sendEmail(email, title, body);
			}
		});
	}
	
	// HMAC-MD5 signature over the JSON values, taken in sorted key order
	public String httpParametersEncode(String secret, String json)
	{
		// Only values are signed, in key order, with nothing between them, so {"a":"1b","b":""}
		// and {"a":"1","b":"b"} give the same hex digest. Null is returned for an object without
		// keys or on any error, such as invalid JSON.
		String sig = null;
		try {
			JSONObject obj = new JSONObject(json);
			JSONArray names = obj.names();
			if(names != null)
			{
				ArrayList<String> sortedKeys = new ArrayList<String>();
				for(int i=0;i<names.length();i++)
				{
					sortedKeys.add(names.optString(i));
				}
				Collections.sort(sortedKeys);
				SecretKey hmackey = new SecretKeySpec(secret.getBytes(), "HmacMD5");
				Mac mac = Mac.getInstance(hmackey.getAlgorithm());
				mac.init(hmackey);
				for(String key : sortedKeys)
				{
					String val = obj.optString(key);
					mac.update(val.getBytes());
				}
				byte[] bsig = mac.doFinal();
				return MD5Util.bufferToHex(bsig);
			}
		}catch(Exception ex)
		{
			ex.printStackTrace();
		}
		return sig;
	}
	
	/**
	 * Reads the save counter from the file on disk, not from memory; a missing file, missing
	 * extInfo or any parse error gives 1.
	 */
	public int getUserDataCnt()
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		int count = 1;
		try {
			String text = mgr.getSaveDataFromLocalFile();
			if(text == null)
			{
				return 1;
			}
			String gameData = mgr.stripHashFromSaveData(text);
			JSONObject extInfo = new JSONObject(gameData).optJSONObject("extInfo");
			if(extInfo == null)
			{
				return 1;
			}
			String cnt = extInfo.optString("cnt");
			if(cnt != null && cnt.length() > 0)
			{
				count = Integer.parseInt(cnt);
			}
		} catch (Exception e) {
			mgr.logException(e);
			count = 1;
		}
		return count;
	}
	
	/**
	 * Returns the raw save file text, hash included, or "" when it is missing or unreadable.
	 */
	public String getGameDataString()
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String text;
		try {
			text = mgr.getSaveDataFromLocalFile();
			if(text == null)
			{
				text = "";
			}
		} catch (Exception e) {
			mgr.logException(e);
			text = "";
		}
		return text;
	}
	
	@Override
	public void bindSNSId(final String snsid, final String name)
	{
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				bindSNSIdNative(snsid, name);
			}
		});
	}
	
	public void setExtraInfoString(String key, String val)
	{
		setExtraInfo(key, val);
	}
	
	public String getExtraInfoString(String key)
	{
		return (String) getExtraInfo(key);
	}
	
	/**
	 * Stores the counter as an int and then calls saveGame, which reads it with optString and adds
	 * one: setCnt(7) saves "8".
	 */
	public void setCnt(int cnt)
	{
		setExtraInfo("cnt", cnt);
		saveGame();
	}
	
	public String parseSaveStringFromData(String data)
	{
		return configManager.parseSaveStringFromData(data);
	}
	
	/**
	 * onDestroy runs first so native and server helpers shut down before the process exits.
	 */
	public void exitGame()
	{
		runOnUIThread(new Runnable() {
			@Override
			public void run() {
				onDestroy();
				System.exit(0);
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		});
	}
	
	public void taiwannew_switchUser()
	{
		slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				slotsCasino.showAccountSwitchDialog();
			}
		});
	}
	
	public void onBeginSyncWithServer()
	{
		slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
			}
		});
	}
	
	/**
	 * Keeps the credentials in fields before the native sync starts, which has no parameters for
	 * them.
	 */
	public void beginSyncWithServerTW2(String account, String password)
	{
		switch_account = account;
		switch_password = password;
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				beginSyncWithServerBeforeChangeAccountNative();
			}
		});
	}
	
	public void onBeginSyncWithServerForNewAccount()
	{
		slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				slotsCasino.showForceExitDialog();
			}
		});
	}
	
	/**
	 * Goes through the UI thread and then the activity's GL queue to start the new-account sync in
	 * native code.
	 */
	public void beginSyncWithServerForNewAccount()
	{
		slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				slotsCasino.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						beginSyncWithServerForNewAccountNative();
					}
				});
			}
		});
	}
	
	/**
	 * Packs the login result as JSON with success "1" or "0" and passes it to native on the
	 * caller's thread.
	 */
	@Override
	public void setFacebookUserInfo(boolean success, String uid, String name, String token)
	{
		JSONObject obj = new JSONObject();
		try {
			obj.put("type", "fbLogin");
			obj.put("success", success ? "1" : "0");
			obj.put("uid", uid);
			obj.put("name", name);
			obj.put("token", token);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		setFacebookUserInfoNative(obj.toString());
	}
	
	/**
	 * Only param 4 has a value ("2") here; subclasses override this to enable features such as the
	 * param 5 JSON save data.
	 */
	@Override
	public String getGameConfigParam(int paramType)
	{
		return paramType == 4 ? "2" : null;
	}

	/**
	 * Posts the VIP profile using the shared request form: JSON bytes, zlib-compressed with
	 * usezip=1 when the string is over 2048 characters, DES-CBC encrypted with a fixed key and IV,
	 * then Base64 in "data". Age and birthday are fixed values. The reply is decoded the same way,
	 * but its text is not used.
	 */
	public void postVipInfo(String p_name, String p_gender, String p_country, String p_email)
	{
		JSONObject infoObj = new JSONObject();
		String uid = configManager.getCurrentUserID();
		
		try {
			infoObj.put("uid", uid);
			infoObj.put("name", p_name);
			infoObj.put("gender", p_gender);
			infoObj.put("age", 25);
			infoObj.put("country", p_country);
			infoObj.put("email", p_email);
			infoObj.put("birthday", 19680726);
			
		} catch (JSONException e2) {
			e2.printStackTrace();
		} 
		String postStr = infoObj.toString();
		
		byte[] postBytes = postStr.getBytes();
		int usezip = 0;
		// The threshold counts characters, not bytes, so text with multi-byte characters can
		// exceed 2048 bytes and still go uncompressed.
		if(postStr.length() > 2048)
		{
			usezip = 1;
			postBytes = ZLibUtils.compress(postBytes);
		}
		final byte[] key = "KEY_HERE".getBytes();
		final byte[] iv = "KEY_HERE".getBytes();
		byte[] dataDES = DESUtil.CBCEncrypt(postBytes, key, iv);
		
		RequestParams params = new RequestParams();
		params.put("data", Base64.encode(dataDES));
		params.put("usezip", "" + usezip);
		
		SNSHttpHelper.post(serverUrl +"info/sync", params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				if(content == null || content.length() == 0 || content.equals("failed"))
				{
					return;
				}
				// Reply form shared by all posts below: a JSON object whose "data" is Base64 of
				// DES-CBC ciphertext with the same key and IV, zlib-compressed first when "usezip"
				// is 1. An empty reply or "failed" is ignored.
				try {
					JSONObject contentJSN = new JSONObject(content);
					int usezip = contentJSN.optInt("usezip");

					String dataStr = contentJSN.optString("data");
					if(dataStr != null && dataStr.length() > 0 )
					{
						byte[] d;
						if(1 == usezip)
						{
							byte[] encodeBytes = Base64.decode(dataStr);
							byte[] deBytes = DESUtil.CBCDecrypt(encodeBytes, key, iv);
							d = ZLibUtils.decompress(deBytes);
						}
						else 
						{
							byte[] encodeBytes = Base64.decode(dataStr);
							d = DESUtil.CBCDecrypt(encodeBytes, key, iv);
						}
						if(d.length > 0)
						{
							new String(d);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 				
			}
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				e.printStackTrace();
			}
		});
	}
	/**
	 * Sends the user ID and number to slots_misc/info/repre and passes the "num" from the reply to
	 * native on the GL thread.
	 */
	public void reqChrgifts(double num)
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		JSONObject infoObj = new JSONObject();
		
		try {
			String uid = mgr.getCurrentUserID();
			infoObj.put("uid", uid);
			infoObj.put("num", "" + num);
		} catch (JSONException e2) {
			e2.printStackTrace();
		} 
		String postStr = infoObj.toString();
		
		byte[] postBytes = postStr.getBytes();
		int usezip = 0;
		if(postStr.length() > 2048)
		{
			usezip = 1;
			postBytes = ZLibUtils.compress(postBytes);
		}
		final byte[] key = "KEY_HERE".getBytes();
		final byte[] iv = "KEY_HERE".getBytes();
		byte[] dataDES = DESUtil.CBCEncrypt(postBytes, key, iv);
		
		RequestParams params = new RequestParams();
		params.put("usezip", "" + usezip);
		params.put("data", Base64.encode(dataDES));
		SNSHttpHelper.post(serverUrl +"slots_misc/info/repre", params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				if(content == null || content.length() == 0 || content.equals("failed"))
				{
					return;
				}
				try {
					JSONObject contentJSN = new JSONObject(content);
					int usezip = contentJSN.optInt("usezip");
					
					String dataStr = contentJSN.optString("data");
					if(dataStr != null && dataStr.length() > 0 )
					{
						byte[] d;
						if(1 == usezip)
						{
							byte[] encodeBytes = Base64.decode(dataStr);
							byte[] deBytes = DESUtil.CBCDecrypt(encodeBytes, key, iv);
							d = ZLibUtils.decompress(deBytes);
						}
						else 
						{
							byte[] encodeBytes = Base64.decode(dataStr);
							d = DESUtil.CBCDecrypt(encodeBytes, key, iv);
						}
						if(d.length > 0)
						{
							String jsonStr = new String(d);
							JSONObject o = new JSONObject(jsonStr);
							double num =o.optDouble("num");
							
							runOnGLThread(new Runnable() {
								@Override
								public void run() {
									setChrCollectionNumNative(num);
								}
							});														
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 				
			}
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				e.printStackTrace();
			}
		});
	}
	
	/**
	 * Like reqChrgifts but also sends the machine ID, to slots_misc/info/raise; the reply's "num"
	 * and the same machine ID go to setWorldCollectionNative.
	 */
	public void reqChrgifts2(double _win, final int machine_id)
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		JSONObject infoObj = new JSONObject();
		
		try {
			String uid = mgr.getCurrentUserID();
			infoObj.put("uid", uid);
			infoObj.put("num", "" + _win);
			infoObj.put("machine_id", "" + machine_id);
		} catch (JSONException e2) {
			e2.printStackTrace();
		} 
		String postStr = infoObj.toString();
		
		byte[] postBytes = postStr.getBytes();
		int usezip = 0;
		if(postStr.length() > 2048)
		{
			usezip = 1;
			postBytes = ZLibUtils.compress(postBytes);
		}
		final byte[] key = "KEY_HERE".getBytes();
		final byte[] iv = "KEY_HERE".getBytes();
		byte[] dataDES = DESUtil.CBCEncrypt(postBytes, key, iv);
		
		RequestParams params = new RequestParams();
		params.put("usezip", "" + usezip);
		params.put("data", Base64.encode(dataDES));
		
		SNSHttpHelper.post(serverUrl +"slots_misc/info/raise", params, new AsyncHttpResponseHandler(){
			@Override
			public void onSuccess(String content) {
				if(content == null || content.length() == 0 || content.equals("failed"))
				{
					return;
				}
				try {
					JSONObject contentJSN = new JSONObject(content);
					int usezip = contentJSN.optInt("usezip");
					
					String dataStr = contentJSN.optString("data");
					if(dataStr != null && dataStr.length() > 0 )
					{
						byte[] d;
						if(1 == usezip)
						{
							byte[] encodeBytes = Base64.decode(dataStr);
							byte[] deBytes = DESUtil.CBCDecrypt(encodeBytes, key, iv);
							d = ZLibUtils.decompress(deBytes);
						}
						else 
						{
							byte[] encodeBytes = Base64.decode(dataStr);
							d = DESUtil.CBCDecrypt(encodeBytes, key, iv);
						}
						if(d.length > 0)
						{
							String jsonStr = new String(d);
							JSONObject o = new JSONObject(jsonStr);
							final double num =o.optDouble("num");
							
							runOnGLThread(new Runnable() {
								@Override
								public void run() {
									setWorldCollectionNative(num, machine_id);
								}
							});														
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				} 				
			}
			@Override
			public void onFailure(Throwable e, String errorResponse) {
				e.printStackTrace();
			}
		});
	}
	
	
	/**
	 * Hops to the UI thread before building and posting the wheel request.
	 */
	public void getNewBigWheelReward(int type, int reward, String se)
	{
		final int _type = type;
		final int _reward = reward;
		final String _se = se;
		slotsCasino.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				getNewBigWheelReward2(_type,_reward,_se);
			}
		});
	}
	
	public void getNewBigWheelReward2(int type,int reward, String se)	//type  1: if_first
																//type	2: apply
																//type	3: get_record
																//type	4: get_rank
																//type	5: create_gm
																//type	6: get_gm
	{
		
		// Builds a body per type and posts it to the endpoint for that type. Type 5 builds a body
		// but posts nothing, and other types post nothing.
		JSONObject infoObj = new JSONObject();
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String uid = mgr.getCurrentUserID();
		// Spend comes from extraInfo only, without the stats fallback getTotalPayment uses.
		int total = this.getExtraInfoInt("totalPay");
		
		try {
			if (type == 1){		//if_first
				infoObj.put("uid", uid);	
				infoObj.put("total", "" + total);
			}
			else if (type == 2){	//apply
				infoObj.put("uid", uid);
				infoObj.put("reward",""+reward);
				infoObj.put("seed",""+se);
			}
			else if (type == 3){	//get_record
				infoObj.put("uid", uid);
			}
			else if (type == 4){	//get_rank
				infoObj.put("uid", uid);
			}
			else if (type == 5){	//create_gm
				infoObj.put("name", "Brad Pitt");
				infoObj.put("gender", "1");
				infoObj.put("age", "55");
				infoObj.put("country", "USA");
				infoObj.put("email", "player@mail.example");
				infoObj.put("birthday", "19680726");
			}
			else if (type == 6){	//get_gm
				infoObj.put("uid", uid);
			}
			
		} catch (JSONException e2) {
			e2.printStackTrace();
		} 
		String postStr = infoObj.toString();
		
		byte[] postBytes = postStr.getBytes();
		int usezip = 0;
		if(postStr.length() > 2048)
		{
			usezip = 1;
			postBytes = ZLibUtils.compress(postBytes);
		}
		final byte[] key = "KEY_HERE".getBytes();
		final byte[] iv = "KEY_HERE".getBytes();
		byte[] dataDES = DESUtil.CBCEncrypt(postBytes, key, iv);
		
		RequestParams params = new RequestParams();
		params.put("usezip", "" + usezip);
		params.put("data", Base64.encode(dataDES));
		
		if(type == 1){
			SNSHttpHelper.post(serverUrl +"vip/sync", params, new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(String content) {
					if(content == null || content.length() == 0 || content.equals("failed"))
					{
						return;
					}
					try {
						JSONObject contentJSN = new JSONObject(content);
						int usezip = contentJSN.optInt("usezip");
						
						String dataStr = contentJSN.optString("data");
						if(dataStr != null && dataStr.length() > 0 )
						{
							byte[] d;
							if(1 == usezip)
							{
								byte[] encodeBytes = Base64.decode(dataStr);
								byte[] deBytes = DESUtil.CBCDecrypt(encodeBytes, key, iv);
								d = ZLibUtils.decompress(deBytes);
							}
							else 
							{
								byte[] encodeBytes = Base64.decode(dataStr);
								d = DESUtil.CBCDecrypt(encodeBytes, key, iv);
							}
							if(d.length > 0)
							{
								String jsonStr = new String(d);
								JSONObject o = new JSONObject(jsonStr);
								final int mtt =o.optInt("reward");
								final String seed =o.optString("seed");
								
								runOnGLThread(new Runnable() {
									@Override
									public void run() {
										setStartRewardNative(mtt, seed);
									}
								});														
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} 				
				}
				@Override
				public void onFailure(Throwable e, String errorResponse) {
					e.printStackTrace();
				}
			});
		}
		else if(type == 2){
			SNSHttpHelper.post(serverUrl +"vip/apply", params, new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(String content) {
					if(content == null || content.length() == 0 || content.equals("failed"))
					{
						return;
					}
					try {
						JSONObject contentJSN = new JSONObject(content);
						int usezip = contentJSN.optInt("usezip");
						
						String dataStr = contentJSN.optString("data");
						if(dataStr != null && dataStr.length() > 0 )
						{
							byte[] d;
							if(1 == usezip)
							{
								byte[] encodeBytes = Base64.decode(dataStr);
								byte[] deBytes = DESUtil.CBCDecrypt(encodeBytes, key, iv);
								d = ZLibUtils.decompress(deBytes);
							}
							else 
							{
								byte[] encodeBytes = Base64.decode(dataStr);
								d = DESUtil.CBCDecrypt(encodeBytes, key, iv);
							}
							if(d.length > 0)
							{
								String jsonStr = new String(d);
								JSONObject o = new JSONObject(jsonStr);
								int result =o.optInt("result");
								
								// Result 1 means the reward is refused: the enable state becomes 3
								// and no reward is started.
								if(result == 1)
								{
									setRewardEnable2Native(3);
									return;
								}
								final int mtt =o.optInt("reward");
								final String seed =o.optString("seed");
								
								runOnGLThread(new Runnable() {
									@Override
									public void run() {
										setStartRewardNative(mtt, seed);
										setRewardEnable2Native(2);
									}
								});														
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} 				
				}
				@Override
				public void onFailure(Throwable e, String errorResponse) {
					e.printStackTrace();
				}
			});
		}

		else if(type == 3){
			SNSHttpHelper.post(serverUrl +"reward/recent", params, new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(String content) {
					if(content == null || content.length() == 0 || content.equals("failed"))
					{
						return;
					}
					try {
						JSONObject contentJSN = new JSONObject(content);
						int usezip = contentJSN.optInt("usezip");
						
						String dataStr = contentJSN.optString("data");
						if(dataStr != null && dataStr.length() > 0 )
						{
							byte[] d;
							if(1 == usezip)
							{
								byte[] encodeBytes = Base64.decode(dataStr);
								byte[] deBytes = DESUtil.CBCDecrypt(encodeBytes, key, iv);
								d = ZLibUtils.decompress(deBytes);
							}
							else 
							{
								byte[] encodeBytes = Base64.decode(dataStr);
								d = DESUtil.CBCDecrypt(encodeBytes, key, iv);
							}
							if(d.length > 0)
							{				
								final String jsonstr = new String(d);
								
								// Each recent-winner entry supplies a name, a reward and a
								// reward_at time, and the entries go to native in array order.
								runOnGLThread(new Runnable() {
									@Override
									public void run() {
										try{
											JSONArray ary = new JSONArray(jsonstr);
											for (int i = 0;i<ary.length();i++){
												JSONObject o= ary.getJSONObject(i);
												String name = o.optString("name");
												int reward = o.optInt("reward");
												int rewardAt = o.optInt("reward_at");
												setRecentListNative(name, reward, rewardAt);
											}
										}catch(Exception e){
											e.printStackTrace();
										}
									}
								});														
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} 				
				}
				@Override
				public void onFailure(Throwable e, String errorResponse) {
					e.printStackTrace();
				}
			});
		}
		
		else if(type == 4){
			SNSHttpHelper.post(serverUrl +"reward/rank", params, new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(String content) {
					if(content == null || content.length() == 0 || content.equals("failed"))
					{
						return;
					}
					try {
						JSONObject contentJSN = new JSONObject(content);
						int usezip = contentJSN.optInt("usezip");
						
						String dataStr = contentJSN.optString("data");
						if(dataStr != null && dataStr.length() > 0 )
						{
							byte[] d;
							if(1 == usezip)
							{
								byte[] encodeBytes = Base64.decode(dataStr);
								byte[] deBytes = DESUtil.CBCDecrypt(encodeBytes, key, iv);
								d = ZLibUtils.decompress(deBytes);
							}
							else 
							{
								byte[] encodeBytes = Base64.decode(dataStr);
								d = DESUtil.CBCDecrypt(encodeBytes, key, iv);
							}
							if(d.length > 0)
							{
								final String jsonStr = new String(d);
								
								runOnGLThread(new Runnable() {
									@Override
									public void run() {
										try{
											JSONArray ary = new JSONArray(jsonStr);
											for (int i = 0;i<ary.length();i++){
												JSONObject o= ary.getJSONObject(i);
												String name = o.optString("name");
												int rewardTotal = o.optInt("reward_total");
												setRankListNative(name, rewardTotal);
											}
										}catch(Exception e){
											e.printStackTrace();
										}
									}
								});														
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} 				
				}
				@Override
				public void onFailure(Throwable e, String errorResponse) {
					e.printStackTrace();
				}
			});
		}
		
		else if(type == 5){
			
		}
		
		else if(type == 6){
			SNSHttpHelper.post(serverUrl +"reward/gets", params, new AsyncHttpResponseHandler(){
				@Override
				public void onSuccess(String content) {
					if(content == null || content.length() == 0 || content.equals("failed"))
					{
						return;
					}
					try {
						JSONObject contentJSN = new JSONObject(content);
						int usezip = contentJSN.optInt("usezip");
						
						String dataStr = contentJSN.optString("data");
						if(dataStr != null && dataStr.length() > 0 )
						{
							byte[] d;
							if(1 == usezip)
							{
								byte[] encodeBytes = Base64.decode(dataStr);
								byte[] deBytes = DESUtil.CBCDecrypt(encodeBytes, key, iv);
								d = ZLibUtils.decompress(deBytes);
							}
							else 
							{
								byte[] encodeBytes = Base64.decode(dataStr);
								d = DESUtil.CBCDecrypt(encodeBytes, key, iv);
							}
							if(d.length > 0)
							{
								final String jsonStr = new String(d);
								
								// The reply holds a "list" object keyed by record ID, and its
								// order is whatever JSONObject.names gives.
								runOnGLThread(new Runnable() {
									@Override
									public void run() {
										try{
											JSONObject json  = new JSONObject(jsonStr);
											JSONObject list= json.optJSONObject("list");
											if (list != null){
												JSONArray ary = list.names();
												for (int i = 0;i<ary.length();i++){
													String key = ary.getString(i);
													JSONObject o= list.optJSONObject(key);
													String name = o.optString("content");
													int _reward = o.optInt("reward");
													int _state = o.optInt("status");
													
													setBuyCardListNative(_reward, name, _state);
												}
											}
										}catch(Exception e){
											e.printStackTrace();
										}
									}
								});														
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} 				
				}
				@Override
				public void onFailure(Throwable e, String errorResponse) {
					e.printStackTrace();
				}
			});
		}
	}
	
	/**
	 * Parses two plist raw resources into the code-to-name and code-to-telephone-code maps. Parse
	 * errors are printed, and each map takes whatever its handler collected.
	 */
	public void loadCountry()
	{
		SAXParserFactory factory = SAXParserFactory.newInstance();
        PlistHandler plistHandler = new PlistHandler();
        SAXParser saxparser;
		try {
			saxparser = factory.newSAXParser();
			int resID = configManager.getResourceID("countrybyname", "raw");
			InputStream in = configManager.getContext().getResources().openRawResource(resID);		
			saxparser.parse(in, plistHandler);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}    
        map_countryname = plistHandler.getMapResult();
        PlistHandler telCodeHandler = new PlistHandler();
        SAXParser  telCodeParser;
		try {
			telCodeParser = factory.newSAXParser();
			int resID = configManager.getResourceID("countrybytelcode", "raw");
			InputStream in = configManager.getContext().getResources().openRawResource(resID);		
			telCodeParser.parse(in, telCodeHandler);
		} catch (SAXException e) {
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		map_countrytelcode = telCodeHandler.getMapResult();
		
	}
	/**
	 * Shared selector mode: selectCountry and selectGender set it after showing their list, and
	 * dealSelectorItem reads it to decide what the chosen ID means.
	 */
	public static int select_current = 0; // stage  0 = country,1 = gender
	public static final int SELECT_COUNTRY = 0;
	public static final int SELECT_GENDER = 1;
	
	/**
	 * In country mode the ID is a country code, used to look up its name and telephone code before
	 * the GL-thread call; in gender mode the ID is passed to native on the caller's thread.
	 */
	public void dealSelectorItem(String itemId)
	{
		if(select_current == SELECT_COUNTRY){ //国家选择
			final String name = (String) map_countryname.get(itemId);
			final String code = itemId;
			final String telcode = (String) map_countrytelcode.get(itemId);
			Log.d("dealSelectorItem",name+" "+code+" "+telcode);
			runOnGLThread(new Runnable() {
				@Override
				public void run() {
					selectCountryNative(name,code,telcode);
				}
			});
		}
		else if(select_current == SELECT_GENDER){ //性别选择
			selectGenderNative(itemId);
		}
	}
	 
	/**
	 * Loads the country maps on first use and lists each country with a flag image named after its
	 * code.
	 */
	public void selectCountry()
	{
        slotsCasino.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(map_countryname == null || map_countrytelcode == null){
					loadCountry();
				}
				ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
				Iterator iter = map_countryname.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter.next();
					String key = (String) entry.getKey();
					String val = (String) entry.getValue();
					HashMap<String,Object> map = new HashMap<String,Object>();
					map.put("ItemImage","Flags/"+key+".png");
					map.put("ItemTitle",val);
					map.put("ItemId",key);
					list.add(map);
				}
				slotsCasino.showSelectorTemplet(configManager.getLocalizedString("Select Country"), list);
				select_current = SELECT_COUNTRY;
			}
        });
	}
	
	/**
	 * Items come from a HashMap, so the three gender options appear in no fixed order.
	 */
	public void selectGender()
	{
        slotsCasino.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
				HashMap<String, Object> map_gender = new HashMap<String, Object>();
				map_gender.put("Other", "Other");
				map_gender.put("Female", "Female");
				map_gender.put("Male", "Male");
				Iterator<Map.Entry<String, Object>> iter = map_gender.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<String,Object> entry = iter.next();
					String key = entry.getKey();
					String val = (String) entry.getValue();
					HashMap<String,Object> map = new HashMap<String,Object>();
					map.put("ItemImage",key.toLowerCase()+".png");
					map.put("ItemTitle",val);
					map.put("ItemId",key);
					list.add(map);
				}
				slotsCasino.showSelectorTemplet(configManager.getLocalizedString("Select Gender"), list);
				select_current = SELECT_GENDER;
			}
        });
	}
	
	public void requestCYIAPInfo()
	{
		
	}
	
	/**
	 * Logs available memory in kilobytes (availMem shifted right by 10), the low-memory flag and
	 * the threshold.
	 */
	public void displayBriefMemory(){  
		 
         final ActivityManager activityManager = (ActivityManager) slotsCasino.
 				getSystemService(Context.ACTIVITY_SERVICE);
         ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
         
         activityManager.getMemoryInfo(info);
         Log.i("memory", "系统剩余内存:" + (info.availMem >> 10) + "k");
         Log.i("memory", "系统是否处于低内存运行：" + info.lowMemory);
         Log.i("memory", "当系统剩余内存低于" + info.threshold + "时就看成低内存运行");

         
     }
	
	/**
	 * Staggers icon downloads: each request waits 500*countFBUIcon ms and the counter wraps to 0
	 * after 20, so delays run 0, 500, ... 10000 ms and then start over.
	 */
	public int countFBUIcon = 0;
	/**
	 * Returns null while the icon is missing and schedules a download on the UI thread, so callers
	 * are expected to ask again later.
	 */
	public String getFBImagePath(final String fbid)
	{
		String path = SNSFacebookHelper.getHelper().getFacebookIconPath(fbid);
		if(path == null || !(new File(path).exists()))
		{
			slotsCasino.runOnUiThread(new Runnable(){
				@Override
				public void run()
				{
					new android.os.Handler().postDelayed(new Runnable() {
						public void run() {
							SNSFacebookHelper.getHelper().loadFacebookIcon(fbid);
						}
					}, 500*countFBUIcon);
					countFBUIcon ++;
					if(countFBUIcon > 20)
					{
						countFBUIcon = 0;
					}
				}
			});
			return null;
		}
		return path;
	}
	
	public String getFBUserID()
	{
		return SNSFacebookHelper.getHelper().getFacebookUid();
	}
	
	public String getFBUserName(String fbid)
	{
		return SNSFacebookHelper.getHelper().getFBNameWithId(fbid);
	}

	/**
	 * Goes through the UI thread and then the GL thread before the profile reaches native.
	 */
	@Override
	public void setUserProfile(final String name, final String gender, final String locale) {
		slotsCasino.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				runOnGLThread(new Runnable() {
					@Override
					public void run() {
						setUserProfileNative(name,gender,locale);
					}
				});
			}
        });
	}
	
	@Override
	public void setUserProfile(String fbid, String name, String gender, String locale) {
		
	}
	
	@Override
	public void setFbPlayerInfo(final String fid, final String name)
	{
		runOnGLThread(new Runnable() {
			@Override
			public void run() {
				RACEgenPlayerNameNative(fid,name);
			}
		});
	}
	
	public int countSort = 0;
	public void GetFbPlayerInfo_byId(String id)
	{
        slotsCasino.runOnUiThread(new Runnable(){
			@Override
			public void run()
			{
				new android.os.Handler().postDelayed(new Runnable() {
					public void run() {
					}
				}, 500*countSort);
				countSort ++;
				if(countSort > 20)
				{
					countSort = 0;
				}
			}
        });
	}
	
	 /**
	  * Returns the asset text, or null when configManager is not set or the asset is missing; the
	  * type argument is not used.
	  */
	 public String getJsonString(String fileName, int type)
	 {
		 if(configManager == null)
		 {
			 return null;
		 }
		 String dataStr = configManager.getFromAssets(fileName);
		 if(dataStr == null )
		 {
			 Log.d("error", "getJsonString: " + fileName + " no found!");
		 }
		 return dataStr;
	 }
	 
	 /**
	  * Only "DEC" is handled: Base64-decode the text, then triple-DES decrypt it with the key from
	  * the JNI helper. Any other option or a Base64 error gives null.
	  */
	 private String decryptOrEncrypt(String option, String text)
	 {
		 if(option.equals("DEC"))
		 {
			 byte[] key = SNSJNIHelper.getHelper().getDESKeyString();
			 try {
				byte[] b = Base64.decode(text.getBytes());
				b = DESUtil.DEC3decrypt(b, key);
				return b == null ? null : new String(b);
			 } catch (Base64DecoderException e) {
				e.printStackTrace();
			}
		 }
		 return null;
	 }
	 
	 /**
	  * Cache of decrypted payout strings keyed by machine ID as a string.
	  */
	 JSONObject dictPayout = new JSONObject();
	 /**
	  * On the first call it reads slotsinfo.dat (the downloaded copy when it exists, else the
	  * bundled asset), with one "id|ciphertext" line per machine, decrypts every line and caches
	  * those whose text holds only digits, ',' and ':'. Once the cache has anything, the file is
	  * never read again; machines not in it give null.
	  */
	 public String readRemotePayout(int machineid)
	 {
		String payout = null;
		if(dictPayout.length() > 0)
		{
			payout = dictPayout.optString(""+machineid);
			if(payout == null || payout.length() <= 0)
			{
				return null;
			}
		}
		else
		{
			String path = configManager.getItemImagePath();
			String file = path + "/slotsinfo.dat";
			String text  = null;
			if(!(new File(file).exists()))
			{
				text = configManager.getFromAssets("slotsinfo.dat");
			}
			else
			{
				text = SNSFileUtil.readTextFromFile(file);
			}
			if(text == null || text.length() == 0)
			{
				return null;
			}
			String[] arr = text.split("\n");
			for(int i=0;i<arr.length;i++)
			{
				String[] arr2 = arr[i].split("[|]");
				if(arr2.length != 2)
				{
					continue;
				}
				String encText = arr2[1];
				int mid = Integer.parseInt(arr2[0]);
				String result = decryptOrEncrypt("DEC", encText);
				if(result == null)
				{
					continue;
				}
				boolean isValid = true;
				for(int j=0;j<result.length();j++)
				{
					char ch = result.charAt(j);
					if(ch < '0' || ch > '9')
					{
						if(ch == ',' || ch == ':')
						{
							continue;
						}
						isValid = false;
						break;
					}
				}
				if(!isValid)
				{
					continue;
				}
				try {
					dictPayout.putOpt(""+mid, result);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if(mid == machineid)
				{
					payout = result;
				}
			}
		}
		 return payout;
	 }
	 
	 public void setNSDefaultInt(String key, int val)
	 {
		 SNSConfigManager.getConfigManager().setNSDefaultInt(key, val);
	 }
	 
	 public int getNSDefaultInt(String key)
	 {
		 
		 return SNSConfigManager.getConfigManager().getNSDefaultInt(key);
	 }
	 
	 public void setNSDefaultString(String key, String val)
	 {
		 SNSConfigManager.getConfigManager().setNSDefaultValue(key, val);
	 }
	 
	 public String getNSDefaultString(String key)
	 {
		 
		 return SNSConfigManager.getConfigManager().getNSDefaultValue(key);
	 }
	 
	 
	 /**
	  * Sends one race request by type: 1 to hall/join, 2 and 4 to hall/spin, 3 to hall/reward, 5
	  * to hall/apply, 6 to reward/gets, 8 to info/get and 9 to hall/rank. Type 6 sends an empty
	  * JSON body, and other types build an empty body but post nothing.
	  */
	 public void Race_req(int type, final double _win ,String roomFlag)
	 {
		 
			final SNSConfigManager mgr = SNSConfigManager.getConfigManager();
			JSONObject infoObj = new JSONObject();
			String uid = configManager.getCurrentUserID();
			
			// The current bet is read from native on the caller's thread; only type 2 sends a win,
			// and type 4 sends "0".
			String bet = RACEgetBetNative();
			String joinType = "99";
			String win = "0";
			if(type == 2)
			{
				win = "" + _win;
			}
			
			configManager.getGameDataListener().getExtraInfoInt("totalPay");
			
			try {
				if (type == 1){
					infoObj.put("uid", uid);
					String fid = SNSFacebookHelper.getHelper().getFacebookUid();
					if(fid == null || fid.length() == 0)
					{
						fid = "0";
					}
					infoObj.put("fid", fid);
					infoObj.put("type", joinType);
				}
				else if (type == 2){
					infoObj.put("uid", uid);
					infoObj.put("bet", "" +bet);
					infoObj.put("win", win);
				}
				else if (type == 3){
					infoObj.put("uid", uid);
				}
				else if (type == 4){
					infoObj.put("uid", uid);
					infoObj.put("win", win);
				}
				else if (type == 5){
					infoObj.put("uid", uid);
					infoObj.put("flag", roomFlag);
				}
				else if (type == 8){
					infoObj.put("uid", uid);
				}
				else if (type == 9){
					
					// Asks for the first three ranked entries.
					String offset = "0";
					String limit = "3";
					infoObj.put("uid", uid);
					infoObj.put("offset", offset);
					infoObj.put("limit", limit);
				}
				
			} catch (JSONException e2) {
				e2.printStackTrace();
			} 
			String postStr = infoObj.toString();
			
			byte[] postBytes = postStr.getBytes();
			int usezip = 0;
			if(postStr.length() > 2048)
			{
				usezip = 1;
				postBytes = ZLibUtils.compress(postBytes);
			}
			final byte[] key = "KEY_HERE".getBytes();
			final byte[] iv = "KEY_HERE".getBytes();
			byte[] dataDES = DESUtil.CBCEncrypt(postBytes, key, iv);
			
			RequestParams params = new RequestParams();
			params.put("usezip", "" + usezip);
			params.put("data", Base64.encode(dataDES));
			
			if(type == 1){
				SNSHttpHelper.post(serverUrl +"hall/join", params, new AsyncHttpResponseHandler(){
					@Override
					public void onSuccess(String content) {
						if(content == null || content.length() == 0 || content.equals("failed"))
						{
							return;
						}
						try {
							JSONObject contentJSN = new JSONObject(content);
							int usezip = contentJSN.optInt("usezip");
							
							String dataStr = contentJSN.optString("data");
							if(dataStr != null && dataStr.length() > 0 )
							{
								byte[] d;
								if(1 == usezip)
								{
									byte[] encodeBytes = Base64.decode(dataStr);
									byte[] deBytes = DESUtil.CBCDecrypt(encodeBytes, key, iv);
									d = ZLibUtils.decompress(deBytes);
								}
								else 
								{
									byte[] encodeBytes = Base64.decode(dataStr);
									d = DESUtil.CBCDecrypt(encodeBytes, key, iv);
								}
								if(d.length > 0)
								{
									String jsonStr = new String(d);
									JSONObject o = new JSONObject(jsonStr);
									JSONObject  json_room = o.optJSONObject("room");
									final int _sta = json_room.optInt("status");
									final int _overtime = json_room.optInt("expire");
									final int _menum = json_room.optInt("member");
									final int _stage1 = o.optInt("stage1");
									final int _stage2 = o.optInt("stage2");
									final double _pools = json_room.optDouble("pool");
									JSONObject json_rank = o.optJSONObject("rank");
									final JSONArray json_list = json_rank.optJSONArray("list");
									
									// Rebuilds the other-players list from the join reply, marks
									// the user's own index when a uid matches, then sets the room
									// state and join state 1. Icon paths become relative to the
									// remote folder by cutting its length plus the slash: folder
									// "/d/r" and icon "/d/r/fb/1.png" give "fb/1.png".
									runOnGLThread(new Runnable() {
										@Override
										public void run() {													
											RACEclearOtherPlayersNative();
											JSONObject obj;
											for(int i=0;i<json_list.length();i++){
												try {
													obj = json_list.getJSONObject(i);
												} catch (JSONException e) {
													e.printStackTrace();
													continue;
												}
												String _fbid = obj.optString("fid");
												double _sco = obj.optDouble("score");
												String _uid = obj.optString("uid");
												final int _rank = obj.optInt("rank");
												
												if(_uid.equals(mgr.getCurrentUserID())){
													RACEsetSelfIndexNative(i,_rank);
												}
												
												String _fbIconPath ;
												// fids shorter than two characters are treated as
												// having no Facebook account and get icon "0".
												if(_fbid !=null && _fbid.length() >= 2){
													slotsCasino.runOnUiThread(new Runnable(){
														public void run() {
															SNSFacebookHelper.getHelper().loadFacebookIcon(_fbid);
														}
													});
													_fbIconPath = SNSFacebookHelper.getHelper().getFacebookIconPath(_fbid);
													_fbIconPath = _fbIconPath.substring(getRemoteFolderPath().length() + 1);
												}
												else{
													_fbIconPath = "0";
												}
												
												String _fbPlayName = SNSFacebookHelper.getHelper().getFacebookName();
												if(_fbPlayName == null || _fbPlayName.length() == 0){
													_fbPlayName = "0";
												}
												
												int userid = 0;
												if(_uid !=null && _uid.length() > 0 ){
													userid = Integer.parseInt(_uid);
												}
												
												RACEgenOtherPlayerNative(_sco, _rank, _fbid, _fbIconPath, _fbPlayName, userid);
											}

											RACEsetJoinStartNative(_sta, _overtime, _menum, _pools, _stage1, _stage2);
											RACEsetJoinStateByTypeNative(1,"");
										}
									});														
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						} 				
					}
					@Override
					public void onFailure(Throwable e, String errorResponse) {
						e.printStackTrace();
					}			
				});
			}
			else if(type == 2 || type == 4){
				SNSHttpHelper.post(serverUrl +"hall/spin", params, new AsyncHttpResponseHandler(){
					@Override
					public void onSuccess(String content) {
						if(content == null || content.length() == 0 || content.equals("failed"))
						{
							return;
						}
						try {
							JSONObject contentJSN = new JSONObject(content);
							int usezip = contentJSN.optInt("usezip");
							
							String dataStr = contentJSN.optString("data");
							if(dataStr != null && dataStr.length() > 0 )
							{
								byte[] d;
								if(1 == usezip)
								{
									byte[] encodeBytes = Base64.decode(dataStr);
									byte[] deBytes = DESUtil.CBCDecrypt(encodeBytes, key, iv);
									d = ZLibUtils.decompress(deBytes);
								}
								else 
								{
									byte[] encodeBytes = Base64.decode(dataStr);
									d = DESUtil.CBCDecrypt(encodeBytes, key, iv);
								}
								if(d.length > 0)
								{
									
									String jsonStr = new String(d);
									JSONObject  o = new JSONObject(jsonStr);
									JSONObject  json_room = o.optJSONObject("room");
									final int _sta = json_room.optInt("status");
									final int _overtime = json_room.optInt("expire");
									final int _menum = json_room.optInt("member");
									final String _flag = json_room.optString("flag");
									
									final double _pools = json_room.optDouble("pool");
									
									runOnGLThread(new Runnable() {
										@Override
										public void run() {
											
											// Room state is updated first; a non-empty flag sets
											// join state 2 before the player list is rebuilt.
											RACEsetJoinStartNative2(_sta, _overtime, _menum, _pools);
											
											if(_flag !=null && _flag.length() >0){
												RACEsetJoinStateByTypeNative(2,_flag);
											}
											RACEclearOtherPlayersNative();
											JSONObject json_rank = o.optJSONObject("rank");
											final JSONArray json_list = json_rank.optJSONArray("list");
											
											JSONObject obj;
											for(int i=0;i<json_list.length();i++){
												try {
													obj = json_list.getJSONObject(i);
												} catch (JSONException e) {
													e.printStackTrace();
													continue;
												}
												String _fbid = obj.optString("fid");
												double _sco = obj.optDouble("score");
												String _uid = obj.optString("uid");
												final int _rank = obj.optInt("rank");
												
												if(_uid.equals(mgr.getCurrentUserID())){
													RACEsetSelfIndexNative(i,_rank);
												}
												
												String _fbIconPath ;
												if(_fbid !=null && _fbid.length() >= 2){
													slotsCasino.runOnUiThread(new Runnable(){
														public void run() {
															SNSFacebookHelper.getHelper().loadFacebookIcon(_fbid);
														}
													});
													_fbIconPath = SNSFacebookHelper.getHelper().getFacebookIconPath(_fbid);
													_fbIconPath = _fbIconPath.substring(getRemoteFolderPath().length() + 1);
												}
												else{
													_fbIconPath = "0";
												}
												
												String _fbPlayName = SNSFacebookHelper.getHelper().getFacebookName();
												if(_fbPlayName == null || _fbPlayName.length() == 0){
													_fbPlayName = "0";
												}
												
												int userid = 0;
												if(_uid !=null && _uid.length() > 0 ){
													userid = Integer.parseInt(_uid);
												}
												
												RACEgenOtherPlayerNative(_sco, _rank, _fbid, _fbIconPath, _fbPlayName, userid);
											}
										}
									});
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						} 				
					}
					@Override
					public void onFailure(Throwable e, String errorResponse) {
						e.printStackTrace();
						// A failed spin post sets the reward state to 3 on the GL thread.
						runOnGLThread(new Runnable() {
							@Override
							public void run() {
								NBsetRewardEnable2Native(3);
							}
						});
					}
				});
			}
			else if(type == 3){			//get the rewards
				SNSHttpHelper.post(serverUrl +"hall/reward", params, new AsyncHttpResponseHandler(){
					@Override
					public void onSuccess(String content) {
						if(content == null || content.length() == 0 || content.equals("failed"))
						{
							return;
						}
						try {
							JSONObject contentJSN = new JSONObject(content);
							int usezip = contentJSN.optInt("usezip");
							
							String dataStr = contentJSN.optString("data");
							if(dataStr != null && dataStr.length() > 0 )
							{
								byte[] d;
								if(1 == usezip)
								{
									byte[] encodeBytes = Base64.decode(dataStr);
									byte[] deBytes = DESUtil.CBCDecrypt(encodeBytes, key, iv);
									d = ZLibUtils.decompress(deBytes);
								}
								else 
								{
									byte[] encodeBytes = Base64.decode(dataStr);
									d = DESUtil.CBCDecrypt(encodeBytes, key, iv);
								}
								if(d.length > 0)
								{
									final String jsonstr = new String(d);
									
									runOnGLThread(new Runnable() {
										@Override
										public void run() {
											try{
												// Clears the prize table, then adds each
												// rank-to-prize entry from "list" and rearranges
												// after every addition; rank keys must be numeric.
												RACEclearPrizeInfosNative();
												
												JSONObject json_list = (new JSONObject(jsonstr)).optJSONObject("list");
												
												Iterator<String> it = json_list.keys();
												while (it.hasNext()) {
													String key = it.next();
													double val = json_list.optDouble(key);
													RACEgenPrizeInfoNative(Integer.parseInt(key), val);
													RACEreArrPrizeInfoNative();
												}
												
											}catch(Exception e){
												e.printStackTrace();
											}
										}
									});														
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						} 				
					}
					@Override
					public void onFailure(Throwable e, String errorResponse) {
						e.printStackTrace();
					}			
				});			
			}
			else if(type == 5){		//enter the entrance
				SNSHttpHelper.post(serverUrl +"hall/apply", params, new AsyncHttpResponseHandler(){
					@Override
					public void onSuccess(String content) {
						if(content == null || content.length() == 0 || content.equals("failed"))
						{
							return;
						}
						try {
							JSONObject contentJSN = new JSONObject(content);
							int usezip = contentJSN.optInt("usezip");
							
							String dataStr = contentJSN.optString("data");
							if(dataStr != null && dataStr.length() > 0 )
							{
								byte[] d;
								if(1 == usezip)
								{
									byte[] encodeBytes = Base64.decode(dataStr);
									byte[] deBytes = DESUtil.CBCDecrypt(encodeBytes, key, iv);
									d = ZLibUtils.decompress(deBytes);
								}
								else 
								{
									byte[] encodeBytes = Base64.decode(dataStr);
									d = DESUtil.CBCDecrypt(encodeBytes, key, iv);
								}
								if(d.length > 0)
								{
									final String jsonStr = new String(d);
									
									runOnGLThread(new Runnable() {
										@Override
										public void run() {
											try{
												
												// The apply reply is acknowledged with 4, then the
												// race game state becomes 3 and its reward is shown
												// as the room's big number.
												NBreceiveNative(4);
												
												JSONObject  o  = (new JSONObject(jsonStr));
												double reward =o.optDouble("reward");
												RACEsetInRaceGameStateNative(3);
												RACEsetRoomInfoBigNumberNative(reward);
											}catch(Exception e){
												e.printStackTrace();
											}
										}
									});														
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						} 				
					}
					@Override
					public void onFailure(Throwable e, String errorResponse) {
						e.printStackTrace();
					}			
				});
			}							
			else if(type == 6){
				SNSHttpHelper.post(serverUrl +"reward/gets", params, new AsyncHttpResponseHandler(){
					@Override
					public void onSuccess(String content) {
						if(content == null || content.length() == 0 || content.equals("failed"))
						{
							return;
						}
						try {
							JSONObject contentJSN = new JSONObject(content);
							int usezip = contentJSN.optInt("usezip");
							
							String dataStr = contentJSN.optString("data");
							if(dataStr != null && dataStr.length() > 0 )
							{
								byte[] d;
								if(1 == usezip)
								{
									byte[] encodeBytes = Base64.decode(dataStr);
									byte[] deBytes = DESUtil.CBCDecrypt(encodeBytes, key, iv);
									d = ZLibUtils.decompress(deBytes);
								}
								else 
								{
									byte[] encodeBytes = Base64.decode(dataStr);
									d = DESUtil.CBCDecrypt(encodeBytes, key, iv);
								}
								if(d.length > 0)
								{
									final String jsonStr = new String(d);
									
									runOnGLThread(new Runnable() {
										@Override
										public void run() {
											try{
												JSONObject  o  = (new JSONObject(jsonStr));
												JSONArray json_list = o.optJSONArray("list");
												if (json_list != null){
													for(int i=0;i<json_list.length();i++){
														JSONObject o2= json_list.getJSONObject(i);
														String name = o2.optString("content");
														int _reward = o2.optInt("reward");
														int _state = o2.optInt("status");
														
														setBuyCardListNative(_reward, name, _state);
													}
													// The acknowledgement with 6 only follows when the
													// reply has a list.
													NBreceiveNative(6);
												}
											}catch(Exception e){
												e.printStackTrace();
											}
										}
									});														
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						} 				
					}
					@Override
					public void onFailure(Throwable e, String errorResponse) {
						e.printStackTrace();
					}			
				});
			}
			else if(type == 8){
				SNSHttpHelper.post(serverUrl +"info/get", params, new AsyncHttpResponseHandler(){
					@Override
					public void onSuccess(String content) {
						if(content == null || content.length() == 0 || content.equals("failed"))
						{
							return;
						}
						try {
							JSONObject contentJSN = new JSONObject(content);
							int usezip = contentJSN.optInt("usezip");
							
							String dataStr = contentJSN.optString("data");
							if(dataStr != null && dataStr.length() > 0 )
							{
								byte[] d;
								if(1 == usezip)
								{
									byte[] encodeBytes = Base64.decode(dataStr);
									byte[] deBytes = DESUtil.CBCDecrypt(encodeBytes, key, iv);
									d = ZLibUtils.decompress(deBytes);
								}
								else 
								{
									byte[] encodeBytes = Base64.decode(dataStr);
									d = DESUtil.CBCDecrypt(encodeBytes, key, iv);
								}
								if(d.length > 0)
								{
									final String jsonStr = new String(d);
									
									runOnGLThread(new Runnable() {
										@Override
										public void run() {
											try{
												JSONObject o= (new JSONObject(jsonStr));
												String country = o.optString("country");
												String email = o.optString("email");
												int gender = o.optInt("gender");
												String name = o.optString("name");
												
												// Passes the stored VIP profile from info/get to
												// native on the GL thread.
												VIPsetVipFromSeverGetInfoNative(name,gender,email,country);

											}catch(Exception e){
												e.printStackTrace();
											}
										}
									});														
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						} 				
					}
					@Override
					public void onFailure(Throwable e, String errorResponse) {
						e.printStackTrace();
					}			
				});
			}
			else if(type == 9){
				SNSHttpHelper.post(serverUrl +"hall/rank", params, new AsyncHttpResponseHandler(){
					@Override
					public void onSuccess(String content) {
						if(content == null || content.length() == 0 || content.equals("failed"))
						{
							return;
						}
						try {
							JSONObject contentJSN = new JSONObject(content);
							int usezip = contentJSN.optInt("usezip");
							
							String dataStr = contentJSN.optString("data");
							if(dataStr != null && dataStr.length() > 0 )
							{
								byte[] d;
								if(1 == usezip)
								{
									byte[] encodeBytes = Base64.decode(dataStr);
									byte[] deBytes = DESUtil.CBCDecrypt(encodeBytes, key, iv);
									d = ZLibUtils.decompress(deBytes);
								}
								else 
								{
									byte[] encodeBytes = Base64.decode(dataStr);
									d = DESUtil.CBCDecrypt(encodeBytes, key, iv);
								}
								if(d.length > 0)
								{
									final String jsonStr = new String(d);
									JSONObject o = new JSONObject(jsonStr);
									
									runOnGLThread(new Runnable() {
										@Override
										public void run() {
											final JSONArray json_list = o.optJSONArray("list");
											// The top-three list is cleared even when the reply
											// has no list, so old entries do not stay on screen.
											RACEclearPlayerTop3InfosNative();
											if(json_list != null){
												for(int i=0;i<json_list.length();i++){
													JSONObject obj;
													try {
														obj = json_list.getJSONObject(i);
													} catch (JSONException e) {
														e.printStackTrace();
														continue;
													}
													String _fbid = obj.optString("fid");
													double _sco = obj.optDouble("score");
													String _uid = obj.optString("uid");
													final int _rank = obj.optInt("rank");
													
													String _fbIconPath ;
													if(_fbid !=null && _fbid.length() >= 2){
														slotsCasino.runOnUiThread(new Runnable(){
															public void run() {
																SNSFacebookHelper.getHelper().loadFacebookIcon(_fbid);
															}
														});
														_fbIconPath = SNSFacebookHelper.getHelper().getFacebookIconPath(_fbid);
														_fbIconPath = _fbIconPath.substring(getRemoteFolderPath().length() + 1);
													}
													else{
														_fbIconPath = "0";
													}
													
													String _fbPlayName = SNSFacebookHelper.getHelper().getFacebookName();
													if(_fbPlayName == null || _fbPlayName.length() == 0){
														_fbPlayName = "0";
													}
													
													int userid = 0;
													if(_uid !=null && _uid.length() > 0 ){
														userid = Integer.parseInt(_uid);
													}
													
													RACEgenPlayerTop3InfosNative(_sco, _rank, _fbid, _fbIconPath, _fbPlayName, userid);
												}
											}
										}
									});														
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					@Override
					public void onFailure(Throwable e, String errorResponse) {
						e.printStackTrace();
					}			
				});
			}
		 
		 
	 }
	 
}
