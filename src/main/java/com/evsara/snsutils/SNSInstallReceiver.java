/*
 * Handles the install broadcast. It passes the intent to several tracker receiver classes by name
 * and notifies a plugin, then turns the "referrer" extra into a short code saved in the "SNSGame"
 * preferences under GameInstallReferrer. decodeUrl is a separate helper that splits a query string
 * into a Bundle.
 */
package com.evsara.snsutils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SNSInstallReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			Log.i("SNSInstallReceiver", "onReceive");
			// Each forward catches its own errors; this block still catches an error from the
			// plugin call, so the referrer is parsed anyway.
			try {
				forwardTo("com.adjust.sdk.ReferrerReceiver", context, intent);
				forwardTo("com.oasis.sdk.activity.platform.TrackReceiver", context, intent);
				forwardTo("com.appsflyer.MultipleInstallBroadcastReceiver", context, intent);

				SNSConfigManager.callPluginMethod("AdHelperApplovin", "getHelper", "product", context, "install");

				forwardTo("com.kochava.android.tracker.ReferralCapture", context, intent);

				forwardTo("com.google.analytics.tracking.android.CampaignTrackingReceiver", context, intent);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i("SNSInstallReceiver", "onReceiver error1."+e.toString());
			}
			String rawReferrer = intent.getStringExtra("referrer");
			Log.i("SNSInstallReceiver", "rawReferrer1:" + rawReferrer);
			if (null != rawReferrer) {
				String[] referrerKeyValue = null;
				String referrer = null;
				try {
					// Only the first &-separated pair is read. "adid=42&x=1" stores "42",
					// "campaign" or "adid=" stores "91", and "utm=5" stores "92".
					referrerKeyValue = URLDecoder.decode(rawReferrer, "UTF-8").split("&")[0].split("=");
					if(referrerKeyValue.length == 1)
					{
						referrer = "91";
					} else if (referrerKeyValue[0].compareTo("adid")!=0) {
						referrer = "92";
					} else {
						referrer = referrerKeyValue[1];
					}
				} catch (UnsupportedEncodingException e1) {
					referrer = "93";
				}
				Log.i("SNSInstallReceiver", "referrer:" + referrer);
				SharedPreferences sp = context.getSharedPreferences("SNSGame",
						Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("GameInstallReferrer", referrer);
				// apply writes in the background from API 9 on; older devices use commit.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
					editor.apply();
				} else {
					editor.commit();
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.i("SNSInstallReceiver", "onReceiver error2."+e.toString());
		}
	}

	// Each tracker gets the broadcast on its own, so one that isn't bundled doesn't stop the others.
	private static void forwardTo(String receiver, Context context, Intent intent)
	{
		try {
			// Builds the class with its no-argument constructor and calls its onReceive by
			// reflection; a class that can't be loaded is logged and skipped.
			SNSClassCaller.callObjectMethod(Class.forName(receiver).newInstance(), "onReceive", context, intent);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("SNSInstallReceiver", "onReceiver error1."+e.toString());
		}
	}

	/**
	 * A pair with one '=' keeps its value, a bare key gets "", and a pair with more '=' is
	 * dropped. For example, "a=1&b&c=2=3" gives a="1" and b="". A null string gives an empty
	 * Bundle.
	 */
	public static Bundle decodeUrl(String s) {
		Bundle params = new Bundle();
		if (s != null) {
			String array[] = s.split("&");
			for (String parameter : array) {
				String v[] = parameter.split("=");
				try {
					if(v.length == 2){
						params.putString(URLDecoder.decode(v[0], "UTF-8"),
								URLDecoder.decode(v[1], "UTF-8"));
					}else if(v.length == 1){
						params.putString(URLDecoder.decode(v[0],"UTF-8"),
								"");
					}

				} catch (UnsupportedEncodingException e) {
				}
			}
		}
		return params;
	}
}
