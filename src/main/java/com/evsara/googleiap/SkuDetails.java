package com.evsara.googleiap;

// An item's store listing as billing reports it (its price)
public class SkuDetails
{
	String mPrice;

	public String getPrice() { return mPrice; }
}
