// Stand-in for Google Play billing's IabHelper (in-app billing v3 helper): answers unpaid. Setup
// succeeds, the inventory is empty, a purchase flow ends unpaid (user canceled, no Purchase).
// Test code alone may switch it: paid makes a purchase flow hand back a Purchase of the asked SKU
// whose order id starts with the market id (the game's getGameConfigParam(1)) and a dot;
// setupFails makes setup fail (billing unavailable).
package com.evsara.googleiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.evsara.snsutils.SNSConfigManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class IabHelper
{
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	// Test switches, false by default. Nothing in main code sets them.
	public static boolean paid = false;
	public static boolean setupFails = false;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private boolean mSetupSuccess = false;
	private int mRequestCode = -1;

	public IabHelper(Context ctx, String base64PublicKey)
	{
	}

	public void enableDebugLogging(boolean enable)
	{
	}

	public void startSetup(OnIabSetupFinishedListener listener)
	{
		mSetupSuccess = !setupFails;
		listener.onIabSetupFinished(mSetupSuccess ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.")
				: new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
	}

	public boolean isSetupSuccess()
	{
		return mSetupSuccess;
	}

	public boolean isAsyncInProgress()
	{
		return false;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener)
	{
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), new Inventory());
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener)
	{
		mRequestCode = requestCode;
		Log.d("IabHelper", "purchase flow for " + sku + (paid ? ": paid" : ": unpaid"));
		if(!paid)
		{
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "User canceled."), null);
			return;
		}
		String marketId = SNSConfigManager.getConfigManager().getGameDataListener().getGameConfigParam(1);
		Purchase purchase = null;
		try {
			JSONObject json = new JSONObject().put("orderId", marketId + "." + System.nanoTime()).put("productId", sku);
			purchase = new Purchase("inapp", json.toString(), "");
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
	{
		listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
	}

	// True when the result belongs to the purchase flow, whose answer was already given.
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		return requestCode == mRequestCode;
	}

	// The stand-in knows no store listings.
	public SkuDetails getSkuDetails(String sku)
	{
		return null;
	}

	public void dispose()
	{
		mSetupSuccess = false;
	}
}
