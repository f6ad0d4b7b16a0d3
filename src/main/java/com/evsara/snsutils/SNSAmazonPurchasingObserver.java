package com.evsara.snsutils;

import android.content.Context;

import com.amazon.inapp.purchasing.BasePurchasingObserver;

// The observer the game registers with Amazon's PurchasingManager on the Amazon platform
public class SNSAmazonPurchasingObserver extends BasePurchasingObserver
{
	public SNSAmazonPurchasingObserver(Context context)
	{
		super(context);
	}
}
