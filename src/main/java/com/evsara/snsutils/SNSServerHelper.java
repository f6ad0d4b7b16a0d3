package com.evsara.snsutils;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.evsara.apphelper.SplashActivity;

public class SNSServerHelper
{
	private static SNSServerHelper helper = null;

	private SNSApplicationListener appDelegate = null;
	// Prize parameters of the launch link: prizeCoin, prizeLeaf, prizeExp, prizeLevel, prizeItems
	// ("type:count,..."), finishAction, noticeID, prizeMsg
	private Bundle prizeParams = null;

	public static synchronized SNSServerHelper getHelper()
	{
		if(helper == null)
		{
			helper = new SNSServerHelper();
		}
		return helper;
	}

	public void setAppDelegate(SNSApplicationListener delegate)
	{
		appDelegate = delegate;
	}

	// Loads the item data, then starts the game scene on the UI thread
	public void initSession(final SplashActivity act)
	{
		SNSConfigManager.getConfigManager().setContext(act);

		Uri link = act.getIntent().getData();
		if(link != null)
		{
			Bundle params = SNSInstallReceiver.decodeUrl(link.getEncodedQuery());
			if(params.containsKey("prizeCoin") || params.containsKey("prizeLeaf") || params.containsKey("prizeExp")
					|| params.containsKey("prizeLevel") || params.containsKey("prizeItems"))
			{
				prizeParams = params;
			}
		}

		SNSLoadItemsRequest.getSNSLoadItemsRequest().loadItems(new Runnable()
		{
			public void run()
			{
				act.runOnUiThread(new Runnable()
				{
					public void run()
					{
						appDelegate.startGameScene();
					}
				});
			}
		});
	}

	// Shows the pending prize of the launch link once; OK grants it through SNSPrizeDialogHandler
	public void showEmailLinkPrize()
	{
		if(prizeParams == null)
		{
			return;
		}
		Bundle p = prizeParams;
		prizeParams = null;

		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		int noticeID = SNSConfigManager.toInt(p.getString("noticeID"));
		if(noticeID > 0)
		{
			mgr.setNSDefaultInt("kPopupWindowTextNoticeID", noticeID);
		}
		String msg = p.getString("prizeMsg");
		if(msg == null || msg.length() == 0)
		{
			msg = mgr.getLocalizedString("You have received a prize!", "You have received a prize!");
		}
		SNSPrizeDialogHandler handler = new SNSPrizeDialogHandler(SNSConfigManager.toInt(p.getString("prizeCoin")),
				SNSConfigManager.toInt(p.getString("prizeLeaf")), SNSConfigManager.toInt(p.getString("prizeExp")), p.getString("finishAction"),
				p.getString("prizeItems"), SNSConfigManager.toInt(p.getString("prizeLevel")));
		mgr.showAlertDialog(mgr.getLocalizedString("Gift", "Gift"), msg, new String[]{mgr.getLocalizedString("OK", "OK")}, handler);
	}

	// An offer of the given type is shown by the ad plugin AdHelper<Type> (showPopupOffer answers whether
	// it showed one); false when the plugin is absent
	public boolean showPopupOfferOfType(String type)
	{
		if(type == null || type.length() == 0)
		{
			return false;
		}
		String plugin = "AdHelper" + Character.toUpperCase(type.charAt(0)) + type.substring(1);
		return Boolean.TRUE.equals(SNSConfigManager.callPluginMethod(plugin, "getHelper", "showPopupOffer"));
	}

	public void showPopupOffer()
	{
		String list = SNSConfigManager.getConfigManager().getConfigValue("kPopupOfferList");
		if(list == null || list.length() == 0)
		{
			return;
		}
		String[] types = list.split(",");
		showPopupOfferOfType(types[(int) (types.length * Math.random())]);
	}

	public void onApplicationGoesBackground()
	{
	}

	public void onApplicationGoesForground()
	{
		SNSLoadItemsRequest.getSNSLoadItemsRequest().loadItems(null);
	}

	public void onResume()
	{
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
	}

	public void onDestroy()
	{
	}
}
