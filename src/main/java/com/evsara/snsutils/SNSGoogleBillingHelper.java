/*
 * Runs Google Play in-app billing for the game. startGoogleBillingService sets up an IabHelper and
 * queries owned purchases. Each purchase, whether just bought or found owned, is sent to
 * SNSPaymentSendRequest for checking and is consumed at the same time. The verify callbacks save
 * accepted purchases in a pending list in config defaults and hand them to the game listener.
 * processPendingOrder runs after each inventory query and each consume, and hands the game any
 * pending order it has not yet stored. startGoogleBillingService must run before buyItem,
 * handleActivityResult or getItemPrice, because those use mHelper directly.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.evsara.googleiap.IabHelper;
import com.evsara.googleiap.IabResult;
import com.evsara.googleiap.Inventory;
import com.evsara.googleiap.Purchase;
import com.evsara.googleiap.SkuDetails;

import java.util.ArrayList;
import java.util.List;

public class SNSGoogleBillingHelper implements SNSPaymentSendListener {
	/**
	 * Request code passed to launchPurchaseFlow; the host activity's result has to reach
	 * handleActivityResult so IabHelper can match it.
	 */
	public static final int IAP_REQUEST = 12345435;

	/**
	 * Built on first getHelper call; onDestroy sets it back to null so the next getHelper builds a
	 * new instance.
	 */
	private static SNSGoogleBillingHelper helper = null;
	private Activity mainActivity = null;
	private SNSConfigManager mgr = null;
	//google iap
	private IabHelper mHelper = null;

	/**
	 * All three listeners are assigned in startGoogleBillingService before startSetup, so every
	 * async callback that references another listener finds it set.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = null;
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = null;
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = null;

	private ArrayList<String> mOrderIDList = null; //google order id list

	public SNSGoogleBillingHelper() {
		mgr = SNSConfigManager.getConfigManager();
	}

	//debug message
	private void log(String mesg) {
		Log.d(SNSConfigManager.getConfigManager().getPackageID(), mesg);
	}

	public static SNSGoogleBillingHelper getHelper() {
		if (helper == null) {
			helper = new SNSGoogleBillingHelper();
		}
		return helper;
	}

	/**
	 * Scans the game's stored transaction ids for an exact string match and returns false when
	 * that list is null or empty.
	 */
	public boolean isOrderExist(String orderID) {
		boolean isExist = false;
		ArrayList<String> alist = SNSConfigManager.getConfigManager().getGameDataListener().getStoredTransactionIDList();
		if (alist != null) {
			for (String idstr : alist) {
				if (idstr.compareTo(orderID) == 0) {
					isExist = true;
					break;
				}
			}
		}

		return isExist;
	}

	public void startGoogleBillingService(Activity act) {
		this.mainActivity = act;
		String base64EncodedPublicKey = mgr.getGameDataListener().getGoogleLicenseKey();
		mHelper = new IabHelper(this.mainActivity, base64EncodedPublicKey);
		mHelper.enableDebugLogging(SNSConfigManager.DEBUG_MODE);

		mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
				log("Query inventory finished.");

				// Is it a failure?
				if (result.isFailure()) {
					log("Failed to query inventory: " + result);
				}
				else {
					log("Query inventory was successful.");

					// Verification and consumption are started side by side, so consumeAsync does
					// not wait for the server check to finish.
					List<Purchase> items = inventory.getAllPurchases();
					for (Purchase item : items) {
						startVerifyOrder(item);
						//consume
						mHelper.consumeAsync(item, mConsumeFinishedListener);
					}

					log("Initial inventory query finished; enabling main UI.");
				}
				// Runs after a failed query as well, so pending orders are retried even when the
				// inventory can't be read.
				processPendingOrder();
			}
		};

		mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
			public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
				log("Purchase finished: " + result + ", purchase: " + purchase);

				if (result.isFailure()) {
					// An already-owned item is re-queried, so mGotInventoryListener then verifies
					// and consumes it; other failures are dropped.
					if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED) {
						queryInventory();
					}
					return;
				}

				log("Purchase successful.");

				startVerifyOrder(purchase);
				//consume
				mHelper.consumeAsync(purchase, mConsumeFinishedListener);
			}
		};

		// Called when consumption is complete
		mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				log("Consumption finished. Purchase: " + purchase + ", result: " + result);

				if (result.isSuccess()) {
					log("Consumption successful. Provisioning.");
				} else {
					log("Error while consuming: " + result);
				}
				// Runs whether or not the consume succeeded.
				processPendingOrder();
			}
		};

		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					log("Problem setting up in-app billing: " + result);
					return;
				} else {
					log("Setup successful. Querying inventory.");
					queryInventory();
				}
			}
		});
	}

	//subclasses may override to log the transaction
	public void logTransactionToAnalytics(Purchase order) {

	}

	public void queryInventory() {
		// Returns without queueing when setup has not succeeded or another async call is running,
		// so that request is lost.
		if (mHelper == null || !mHelper.isSetupSuccess() || mHelper.isAsyncInProgress()) {
			return;
		}
		else {
			SNSGameDataListener lsn = SNSConfigManager.getConfigManager().getGameDataListener();
			ArrayList<String> skuList = null;
			if (lsn != null) {
				skuList = lsn.getIAPItemIDList();
			}
			if (skuList == null) {
				log("queryInventory:skuList is null");
			}
			else {
				log("queryInventory:skuList size:" + skuList.size());
			}
			// Asks for SKU details too (true), which fills what getItemPrice reads; a null skuList
			// is passed through unchanged.
			mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
		}
	}

	public void buyItem(String skuID) {
		{
			// When setup failed, shows a localized alert instead of starting the purchase flow.
			if (!mHelper.isSetupSuccess()) {
				String[] btns = {mgr.getLocalizedString("OK")};
				mgr.showAlertDialog(mgr.getLocalizedString("IAP Purchase Disabled"), mgr.getLocalizedString("Your account can't buy IAP items now, Please try again later."), btns, null);
			}
			else {
				mHelper.launchPurchaseFlow(this.mainActivity, skuID, IAP_REQUEST,
						this.mPurchaseFinishedListener);
			}
		}
	}

	/**
	 * Returns IabHelper's answer on whether it handled this result, so the caller can pass other
	 * results on.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		log("onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		return mHelper.handleActivityResult(requestCode, resultCode, data);
	}

	public void onDestroy() {
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
		helper = null;
	}

	/**
	 * Returns null for a SKU whose details were not loaded by a successful queryInventory.
	 */
	public String getItemPrice(String skuID) {
		SkuDetails sku = mHelper.getSkuDetails(skuID);
		return sku == null ? null : sku.getPrice();
	}

	/**
	 * Appends the serialized purchase to the list joined by ";;,;;"; adding "A" then "B" stores
	 * "A;;,;;B".
	 */
	public void savePendingOrder(Purchase order) {
		String orderStr = order.dumpToString();
		SNSConfigManager mgr = SNSConfigManager.getConfigManager();
		String list = mgr.getNSDefaultValue("kGooglePendingOrders");
		if (list == null) {
			list = orderStr;
		}
		else {
			list += ";;,;;" + orderStr;
		}
		mgr.setNSDefaultValue("kGooglePendingOrders", list);
	}

	/**
	 * Example: the list is "A;;,;;B" and B's order id is already stored by the game. A is handed
	 * to onBuyIAPItem again and kept, B is dropped, and "A" is saved. Empty segments and entries
	 * that fail to parse are skipped, so they are removed from the saved list.
	 */
	public void processPendingOrder() {
		log("processPendingOrder");
		String str = mgr.getNSDefaultValue("kGooglePendingOrders");
		String[] orderList = null;
		String leftOrders = null;
		if (str == null || str.length() == 0) {
			return;
		}
		orderList = str.split(";;,;;");
		SNSGameDataListener data = SNSConfigManager.getConfigManager().getGameDataListener();
		for (int i = 0; i < orderList.length; i++) {
			if (orderList[i].length() == 0) continue;
			Purchase item = Purchase.importFromString(orderList[i]);
			if (item == null)
				continue;
			String orderId = item.getOrderId();
			if (isOrderExist(item.getOrderId()) == false) {
				log("process order #" + item.getOrderId());
				if (leftOrders == null) {
					leftOrders = orderList[i];
				}
				else {
					leftOrders += ";;,;;" + orderList[i];
				}
				data.onBuyIAPItem(item.getSku(), 0, orderId);
				logTransactionToAnalytics(item);
			}
			else {
				log("order #" + item.getOrderId() + " ok");
			}
		}
		// When nothing is left, saves an empty string, which the early return above treats as no
		// pending orders.
		if (leftOrders == null) {
			leftOrders = "";
		}
		mgr.setNSDefaultValue("kGooglePendingOrders", leftOrders);
	}

	/**
	 * The serialized purchase travels with the request and comes back as the transaction string in
	 * onVerifySuccess or onVerifyFailed; the price comes from the game's table for the SKU.
	 */
	public void startVerifyOrder(Purchase item) {
		SNSGameDataListener lsn = SNSConfigManager.getConfigManager().getGameDataListener();
		if (lsn != null) {
			lsn.showLoadingDialog();
		}
		SNSGameDataListener gameDataListener = SNSConfigManager.getConfigManager().getGameDataListener();
		String itemStr = item.dumpToString();
		int price = gameDataListener.getIAPItemPriceInt(item.getSku());
		SNSPaymentSendRequest loader = new SNSPaymentSendRequest(this, itemStr);
		loader.start(item.getSku(), item.getOrderId(), price);
	}

	@Override
	public void onVerifySuccess(boolean isValid, String transaction) {
		SNSGameDataListener data = SNSConfigManager.getConfigManager().getGameDataListener();
		if (data != null) {
			data.hideLoadingDialog();
		}
		if (transaction != null) {
			Purchase purchase = Purchase.importFromString(transaction);
			if (isValid) {
				savePendingOrder(purchase);
				data.onBuyIAPItem(purchase.getSku(), 0, purchase.getOrderId());
				logTransactionToAnalytics(purchase);
			}
		}
	}

	@Override
	public void onVerifyFailed(String transaction) {
		SNSGameDataListener data = SNSConfigManager.getConfigManager().getGameDataListener();
		if (data != null) {
			data.hideLoadingDialog();
		}
		if (transaction != null) {
			Purchase purchase = Purchase.importFromString(transaction);
			String googleBillingPrefix = data.getGameConfigParam(1);
			String orderId = purchase.getOrderId();
			String prefix = "";
			if (orderId != null && orderId.length() > 0 && orderId.indexOf(".") > -1) {
				prefix = orderId.substring(0, orderId.indexOf("."));
			}
			if (isOrderExist(purchase.getOrderId()) == false && prefix.equals(googleBillingPrefix)) {
				savePendingOrder(purchase);
				data.onBuyIAPItem(purchase.getSku(), 0, orderId);
				logTransactionToAnalytics(purchase);
			}
		}
	}
}
