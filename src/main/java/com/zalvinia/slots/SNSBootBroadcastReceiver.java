/*
 * On each broadcast it receives, it registers a listener with SNSPushService that supplies fixed
 * user, package, app ID and prefix values. That listener names SlotsCasino as the activity its
 * intents open. It then starts SNSPushService as a wakeful service with the received intent.
 */
package com.zalvinia.slots;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.evsara.snsutils.SNSPushService;
import com.evsara.snsutils.SNSPushServiceListener;

public class SNSBootBroadcastReceiver extends WakefulBroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		//初始化sns pushservice参数
		SNSPushService.registPushServiceListener(new SNSPushServiceListener()
		{
			
			@Override
			public String getUserID()
			{//设置sns用户id
				return "0";
			}

			@Override
			public String getPackageID()
			{//app包名
				return "com.zalvinia.slots";
			}

			@Override
			public Class getIntentClass()
			{//解析后intent跳转的activity
				return SlotsCasino.class;
			}

			@Override
			public String getAppID()
			{
				return "YOUR_APP_ID";
			}

			@Override
			public String getKHMACPrefix()
			{
				return "";
			}
		});

		ComponentName comp = new ComponentName(context.getPackageName(),
				SNSPushService.class.getName());
		// The intent is retargeted at SNSPushService through setComponent. startWakefulService
		// holds a wake lock for it, so the device stays awake while the service starts.
		startWakefulService(context, intent.setComponent(comp));
	}
}
