package com.evsara.googleiap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

// The purchases a billing inventory query found, by SKU
public class Inventory
{
	HashMap<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public List<Purchase> getAllPurchases()
	{
		return new ArrayList<Purchase>(mPurchaseMap.values());
	}
}
