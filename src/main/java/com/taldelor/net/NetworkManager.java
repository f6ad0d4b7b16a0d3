/*
 * Keeps one process-wide receiver that logs each connectivity broadcast as connected or not;
 * getInstance builds the instance, and start registers the receiver while holding the instance
 * lock.
 */
package com.taldelor.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.taldelor.set.Globals;

/**
 * Watches connectivity changes for the SDK. start() registers once; later calls do nothing.
 */
public class NetworkManager {
	private static NetworkManager instance;
	private final Context context;
	private boolean started = false;

	private NetworkManager(Context context) {
		// The application context is kept, not the caller's, because the singleton outlives the
		// component that first asks for it.
		this.context = context.getApplicationContext();
	}

	public static synchronized NetworkManager getInstance(Context context) {
		// Only the first caller's context is used; later ones are ignored.
		if (instance == null) {
			instance = new NetworkManager(context);
		}
		return instance;
	}

	public synchronized void start() {
		if (started)
			return;
		started = true;
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				// A missing extra counts as connected.
				boolean lost = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
				Globals.logInfo(NetworkManager.this, "network connected: " + !lost);
			}
		}, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}
}
