// Stand-in for the Amazon In-App Purchasing SDK's PurchasingManager: requests are only logged and
// get a request id; no purchase ever completes.
package com.amazon.inapp.purchasing;

import android.util.Log;

public class PurchasingManager {
	private static int requestCount = 0;

	public static void registerObserver(BasePurchasingObserver observer) {
		Log.d("PurchasingManager", "registerObserver " + observer);
	}

	public static String initiatePurchaseRequest(String sku) {
		String requestId = "request-" + (++requestCount);
		Log.d("PurchasingManager", "initiatePurchaseRequest " + sku + " -> " + requestId);
		return requestId;
	}
}
