/*
 * Reports a completed in-app purchase. start builds one parameter set. On the platform IDs in its
 * second list it sends that set straight to the stat link; otherwise it posts it to the game
 * server's paySendAndroid.php for verification. The server reply arrives through onSuccess or
 * onFailure, which tell the SNSPaymentSendListener and, for a valid purchase with a transaction
 * id, call reportToStatPayment. reportToStatPayment reuses the reqParams, m_price and report_*
 * fields set by start, so start must run first on the same instance.
 */
package com.evsara.snsutils;

import com.growmobile.GrowMobileSDK;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONObject;

import java.security.SecureRandom;

public class SNSPaymentSendRequest extends AsyncHttpResponseHandler {
	private final String apiFile = "paySendAndroid.php";
		
	private SNSPaymentSendListener	listener = null;
	private String				transactionInfo = null;
	/**
	 * Filled by onReceiveHeaders from the Sg-Hash-Info response header; it stays null if that
	 * header is absent.
	 */
	String respHash = null;
	
	private RequestParams reqParams = null;
	/**
	 * Price actually sent to the servers, derived in start from the caller's price by platform.
	 */
	private int m_price = 0;	
	private int report_price = 0;
	private String report_tid = "";
	private String report_iapID = "";
	private String subId_suffix = "";
	private String iap_type = "";			//MM, alipay
	/**
	 * Decimal text of the nonce sent with the request; onSuccess checks the server's nonce against
	 * it.
	 */
	private String nonce_loc = "0";
	
	/**
	 * With this constructor the listener stays null, so verify results are only logged.
	 */
	public SNSPaymentSendRequest()
	{
		super();
		
	}
	
	/**
	 * The transaction string is sent under the platform's order key and passed back to the
	 * listener in both verify callbacks.
	 */
	public SNSPaymentSendRequest(SNSPaymentSendListener sendListener, String transaction)
	{
		super();
		
		listener = sendListener;
		transactionInfo = transaction;
	}

	/**
	 * Null is ignored and keeps the previous suffix, which starts empty. The suffix is appended to
	 * the sub-app ID only in the stat report.
	 */
	public void setSubAppIdSuffix(String suffix)
	{
		if(suffix != null)
		{
			subId_suffix = suffix;
		}
	}
	
	/**
	 * Read only on platform 6, where "MM" or "alipay" picks the order key and any other value
	 * keeps otherOrder. It must not be null there, because start calls equals on it.
	 */
	public void setIAPType(String type)
	{
		iap_type = type;
	}
	
	public void start(final String iapID, final String tid, int price)
	{
		report_iapID = iapID;
		report_tid = tid;
		report_price = price;
		
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		
		SNSGameDataListener data = mgr.getGameDataListener();
		// Resource type 4 is sent as the player's level.
		final int level = data.getGameResource(4);
		String userID = mgr.getCurrentUserID();
		String clientVer = mgr.getPackageVersion();
		String debug = "0";
		if(SNSConfigManager.DEBUG_MODE)
		{
			debug = "1";
		}
		
		String country = SNSMiscUtil.getDeviceCountry();
		String subID = mgr.getSubAppID();
		
        String server   = mgr.getGameServerURL(); 
		String urlpath = server + apiFile;
		
		// Price in cents, depending on the platform ID
		if(SNSConfigManager.PLATFORM_CURRENT == 2
				|| SNSConfigManager.PLATFORM_CURRENT == 3
				|| SNSConfigManager.PLATFORM_CURRENT == 10
				|| SNSConfigManager.PLATFORM_CURRENT == 6
				|| SNSConfigManager.PLATFORM_CURRENT == 4
				|| SNSConfigManager.PLATFORM_CURRENT == 9
				|| SNSConfigManager.PLATFORM_CURRENT == 7
			)
		{
			// Example: a price of 5 becomes 500 here, stays 5 on platform 5, and becomes 499 in
			// the final else branch.
			m_price = price * 100;
		}
		else if(SNSConfigManager.PLATFORM_CURRENT == 5)
		{
			m_price = price;
		}
		else
		{	
			m_price = price * 100 - 1;
		}
		
		RequestParams params = new RequestParams();
		params.put("iapID", 	iapID);
		params.put("tid", 		tid);
		
		// Masking with Long.MAX_VALUE clears the sign bit, so the nonce falls in 0 to
		// Long.MAX_VALUE.
		long nonce = new SecureRandom().nextLong() & Long.MAX_VALUE;
		if(nonce < 0) nonce = 12315;
		nonce_loc = String.valueOf(nonce);
		params.put("nonce", 	nonce_loc);
		
		params.put("priceUnit", "1");		//USD
		params.put("price",		String.valueOf(m_price) );
		params.put("userID",	userID);
		params.put("ver",		clientVer);
		params.put("debug", 	debug);
		params.put("level", 	String.valueOf(level));
		params.put("country", 	country);
		params.put("subID", 	subID);
		
		//Set transaction info to different key
		String order 	= "otherOrder";
		// Order key by platform: 1 gives amazonOrder, 0 gives googleOrder, 3 gives mmOrder, 6
		// depends on iap_type, and every other platform gives otherOrder.
		if(SNSConfigManager.PLATFORM_CURRENT == 1)
		{
			order = "amazonOrder";
		}
		else if(SNSConfigManager.PLATFORM_CURRENT == 0)		//Google play
		{
			order = "googleOrder";
		}
		else if(SNSConfigManager.PLATFORM_CURRENT == 3)
		{
			order = "mmOrder";
		}
		else if(SNSConfigManager.PLATFORM_CURRENT == 6)
		{	
			if(iap_type.equals("MM"))
				order = "mmOrder";		//mmOrder, alipayOrder
			else if(iap_type.equals("alipay"))
				order = "alipayOrder";
		}
		params.put(order , 	transactionInfo);
		
		// Kept so reportToStatPayment can extend and resend the same parameters later.
		reqParams = params;
		
		mgr.logErrorInfo("request url:"+urlpath);
		mgr.logErrorInfo(params.toString());
		// These platforms skip server verification and report at once. The rest, including 0, 1
		// and 13, wait for the server reply, and only a valid reply triggers the report.
		if(SNSConfigManager.PLATFORM_CURRENT == 2 
			|| SNSConfigManager.PLATFORM_CURRENT == 3 
			|| SNSConfigManager.PLATFORM_CURRENT == 10
			|| SNSConfigManager.PLATFORM_CURRENT == 6
			|| SNSConfigManager.PLATFORM_CURRENT == 4
			|| SNSConfigManager.PLATFORM_CURRENT == 5
			|| SNSConfigManager.PLATFORM_CURRENT == 8
			|| SNSConfigManager.PLATFORM_CURRENT == 9
			|| SNSConfigManager.PLATFORM_CURRENT == 7
			|| SNSConfigManager.PLATFORM_CURRENT == 11
			|| SNSConfigManager.PLATFORM_CURRENT == 12
			)
		{
			reportToStatPayment();
		}
		else
		{
			// The last argument goes to SNSHttpHelper as given; the stat report passes 15.
			SNSHttpHelper.post(urlpath, params, this, 30);
		}
	}
	
	/**
	 * Used for transport failures and for replies that throw while being handled.
	 */
	private void loadFailed()
	{
		if(listener != null)
		{
			listener.onVerifyFailed(transactionInfo);
		}
		
	}

	private void loadSuccess(boolean isValid, JSONObject resp)
	{
		if(listener != null)
		{
			listener.onVerifySuccess(isValid, transactionInfo);
		}
		
		// The report follows only a valid result, and only when start received a non-empty tid.
		if(isValid && report_tid != null && report_tid.length() > 0)
		{
			reportToStatPayment();
		}
	}
	
	@Override 
	public void onSuccess(String content) 
	{
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		
		try
		{
			JSONObject resp = new JSONObject(content);
			// optInt returns 0 when "success" is missing or not numeric, so such replies count as
			// invalid.
			if(resp.optInt("success") == 0)
			{
				mgr.logErrorInfo("invalid response of paySendAndroid.php: \n" + content);
				loadSuccess(false, resp);
			}
			else if(resp.optInt("success") == -1)
			{
				mgr.logErrorInfo("request paySendAndroid.php error: \n" + content);
				loadSuccess(false, resp);
			}
			else
			{
				mgr.logErrorInfo("request paySendAndroid.php ok: \n" + content);
				
				// The do/while(false) lets break skip the valid call after a nonce mismatch, so
				// this branch reports only one result.
				do
				{
					// A reply without a nonce is accepted without the check.
					if(resp.has("nonce")) 
					{
						String s_nonce = resp.optString("nonce");
						if( !SNSJNIHelper.getHelper().checkNonce(nonce_loc, s_nonce) ) 
						{
							loadSuccess(false, resp);
							break;
						}
					}
			 
					loadSuccess(true, resp);
				}while(false);
			}
		}
		catch(Exception e)
		{
			
			// Any exception thrown in the try block, such as malformed JSON, lands here and
			// reports failure.
			mgr.logErrorInfo("failed to parse response of paySendAndroid.php: \n" + content);
			mgr.logException(e);
			loadFailed();
		}
	}
    
    @Override 
    public void onFailure(Throwable e, String errorResponse) 
    {
    	SNSConfigManager.getConfigManager().logErrorInfo("Failed to request "+apiFile+": "+errorResponse);
    	loadFailed();
    }
    
    @Override 
    public void onReceiveHeaders(Header[] headers)  
    {
    	SNSConfigManager.getConfigManager();
    	
    	for (int i = 0; i < headers.length; i++) 
    	{
			Header h = headers[i];
			
			// The header name must match exactly, including case; if it repeats, the last value
			// wins.
			if(h.getName().compareTo("Sg-Hash-Info") == 0)
			{
				respHash = h.getValue();
			}
		}
    }
    
    //kTopStatLinkPayment
    private void reportToStatPayment()
    {
    	SNSConfigManager mgr = SNSConfigManager.getConfigManager();
    	
    	if(mgr.isGrowMobileEnabled())
    	{
    	// GrowMobile gets dollars, e.g. an m_price of 499 reports 4.99.
    	float price = m_price / 100.0f;
        GrowMobileSDK.reportInAppPurchase("USD", price);
    	}
    	
    	String urlpath = mgr.getConfigValue("kTopStatLinkPayment");
		String appID = mgr.getKTopStatAppID();
	
		// The link needs at least 10 characters and the app ID must be non-empty; otherwise only
		// an error is logged.
		if(urlpath != null && urlpath.length() >= 10 && appID != null && appID.length() != 0)
		{
			reqParams.put("appID", appID);
			// Only googleOrder and otherOrder are stripped, so amazonOrder, mmOrder or alipayOrder
			// stay in the report.
			reqParams.remove("googleOrder");
			reqParams.remove("otherOrder");
			
			// Default used when no GameInstallReferrer is stored or reading it throws.
			String referrer = "1";
			try
			{
				String r = mgr.getNSDefaultValue("GameInstallReferrer");
				if(r != null) referrer = r;
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
			reqParams.put("referrer", referrer);
			
			if(SNSConfigManager.PLATFORM_CURRENT == 13)
			{
				String teebikUID = (String)SNSConfigManager.callPluginMethod("TeebikGameSDKHelper", "getHelper", "getTeebikUID");
				if(teebikUID == null || teebikUID.length() == 0) teebikUID = "tbuid";
				
				reqParams.put("teebikUID", teebikUID);
			}
			
			String subID = mgr.getSubAppID();
			
			// Replaces the plain subID put by start with one that carries the setSubAppIdSuffix
			// suffix.
			reqParams.put("subID", subID + subId_suffix);
			
			// This handler only logs, so a failed stat report never reaches the listener.
			SNSHttpHelper.post(urlpath, reqParams, new AsyncHttpResponseHandler(){
				@Override public void onSuccess(String content)
				{
					SNSConfigManager.getConfigManager().logErrorInfo("stat report success, response:"+content);
				}
				
				@Override public void onReceiveHeaders(Header[] headers)  
				{
					
				}
				
			    @Override public void onFailure(Throwable e, String errorResponse) 
			    {
			    	SNSConfigManager.getConfigManager().logErrorInfo("stat report failed, response:"+errorResponse);
			    }}, 15);
			
			// Adjust receives the cents value and UMeng the dollar value, e.g. 500 and 5.0.
			SNSConfigManager.callPluginMethod("SNSAdjustHelper", "getHelper", "trackRevenue", report_iapID, m_price);
			SNSConfigManager.callPluginMethod("SNSUMengHelper", "getHelper", "trackRevenue", m_price / 100.0);
			
			// Built from the caller's price rather than m_price: a report_price of 5 gives
			// "$4.99".
			String price = "$" + (report_price - 1) + ".99";
			mgr.getGameDataListener().recordPurchaseEvents(report_iapID, price, report_tid);
		}
		else
		{
			mgr.logErrorInfo("reportToStatPayment invalid link: " + urlpath + " appID:" + appID);
		}
    }
}
