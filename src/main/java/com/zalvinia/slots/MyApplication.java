/*
 * Initializes the LoginInfoManager helper with the application when the app process starts.
 */
package com.zalvinia.slots;

import android.app.Application;

import com.taldelor.example.LoginInfoManager;

public class MyApplication extends Application {

	@Override
	public void onCreate() {
		
		super.onCreate();
		
		/**
		 * 参数1: 应用程序
		 */
		LoginInfoManager.getHelper().init(this);
		
	}

}
