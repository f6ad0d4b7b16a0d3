// Stand-in for the GrowMobile SDK (install and purchase tracking): events are only logged.
package com.growmobile;

import android.util.Log;

public class GrowMobileSDK {
	public static void reportInAppPurchase(String currency, float price) {
		Log.d("GrowMobileSDK", "reportInAppPurchase " + currency + " " + price);
	}
}
