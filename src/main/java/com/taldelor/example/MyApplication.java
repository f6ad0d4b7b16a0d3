/*
 * Hands this Application to LoginInfoManager's helper when the process starts.
 */
package com.taldelor.example;

import android.app.Application;

public class MyApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
    	LoginInfoManager.getHelper().init(this);
	}
}
