package com.evsara.googleiap;

import org.json.JSONException;
import org.json.JSONObject;

// An item's store listing as billing reports it (JSON with productId, price, ...)
public class SkuDetails
{
	String mSku;
	String mPrice;

	public SkuDetails(String jsonSkuDetails) throws JSONException
	{
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getPrice() { return mPrice; }
}
