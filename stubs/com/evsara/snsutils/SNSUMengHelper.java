// Stand-in for the game's UMeng analytics wrapper (SNSUMengHelper over the UMeng SDK): no SDK and
// no reports; every event is only logged.
package com.evsara.snsutils;

import android.util.Log;

public class SNSUMengHelper extends SNSPluginBase {
	private static SNSUMengHelper helper = null;

	public static SNSUMengHelper getHelper() {
		if (helper == null) {
			helper = new SNSUMengHelper();
		}
		return helper;
	}

	private void log(String event) {
		Log.d("SNSUMengHelper", event);
	}

	public void startLevel(String levelId) {
		log("startLevel " + levelId);
	}

	public void finishLevel(String levelId) {
		log("finishLevel " + levelId);
	}

	public void failLevel(String levelId) {
		log("failLevel " + levelId);
	}

	public void eventAttributes(String eventID, String key, double value) {
		log("event " + eventID + " " + key + "=" + value);
	}

	public void event(String eventID) {
		log("event " + eventID);
	}

	public void buy(String itemID, int amount, double price) {
		log("buy " + itemID + " x" + amount + " at " + price);
	}

	public void use(String itemID, int amount, double price) {
		log("use " + itemID + " x" + amount + " at " + price);
	}

	public void trackRevenue(double amount) {
		log("trackRevenue " + amount);
	}
}
