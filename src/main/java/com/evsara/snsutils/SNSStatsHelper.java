package com.evsara.snsutils;

import org.json.JSONObject;

// Payment, resource and wheel-buy counters, kept as one JSON object in the NSDefaults
public class SNSStatsHelper
{
	private static final String kStatsKey = "kSNSStatsInfo";

	private static SNSStatsHelper helper = null;
	private JSONObject stats = null;

	public static synchronized SNSStatsHelper getHelper()
	{
		if(helper == null)
		{
			helper = new SNSStatsHelper();
		}
		return helper;
	}

	private synchronized JSONObject getStats()
	{
		if(stats == null)
		{
			try
			{
				stats = new JSONObject(SNSConfigManager.getConfigManager().getNSDefaultValue(kStatsKey));
			}
			catch(Exception e)
			{
				stats = new JSONObject();
			}
		}
		return stats;
	}

	private synchronized void addValue(String key, int val)
	{
		try
		{
			getStats().put(key, getStats().optInt(key) + val);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	// price in cents
	public void logPayment(int price, String itemID, String tid)
	{
		addValue("totalPay", price);
		addValue("payCount", 1);
		addValue("pay-" + itemID, 1);
		saveStats();
	}

	// gain 1: the resource was added, else used
	public void logResource(int type, int count, int gain)
	{
		addValue((gain == 1 ? "resGain-" : "resUse-") + type, count);
	}

	public void logBuyItemWheel(String itemID, int count, int cost, int resType, int itemType, String place)
	{
		addValue("wheelBuy-" + place + "-" + itemID, count);
		addValue("wheelCost-" + resType, cost);
	}

	public int getTotalPay()
	{
		return getStats().optInt("totalPay");
	}

	public synchronized void saveStats()
	{
		SNSConfigManager.getConfigManager().setNSDefaultValue(kStatsKey, getStats().toString());
	}
}
