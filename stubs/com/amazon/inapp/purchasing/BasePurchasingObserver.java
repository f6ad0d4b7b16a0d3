// Stand-in for the Amazon In-App Purchasing SDK's BasePurchasingObserver: the observer type
// PurchasingManager takes; the stand-in never calls it back (no purchases).
package com.amazon.inapp.purchasing;

import android.content.Context;

public abstract class BasePurchasingObserver {
	public BasePurchasingObserver(Context context) {
	}
}
