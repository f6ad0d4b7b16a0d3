package com.evsara.googleiap;

import org.json.JSONException;
import org.json.JSONObject;

// An in-app purchase: the purchase data JSON as billing hands it over, with its signature
public class Purchase
{
	String mItemType;
	String mOrderId;
	String mSku;
	String mOriginalJson;
	String mSignature;

	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
	{
		mItemType = itemType;
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOrderId = o.optString("orderId");
		mSku = o.optString("productId");
	}

	public String getOrderId() { return mOrderId; }
	public String getSku() { return mSku; }

	// One-line JSON text {"itemType", "json", "signature"} that importFromString reads back
	public String dumpToString()
	{
		try {
			return new JSONObject().put("itemType", mItemType).put("json", mOriginalJson).put("signature", mSignature).toString();
		} catch (JSONException e) {
			return null;
		}
	}

	// The purchase dumpToString wrote, or null when the text isn't one
	public static Purchase importFromString(String str)
	{
		try {
			JSONObject o = new JSONObject(str);
			return new Purchase(o.optString("itemType"), o.getString("json"), o.optString("signature"));
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	public String toString() { return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson; }
}
