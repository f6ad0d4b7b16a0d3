package com.taldelor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import com.taldelor.service.AiLiaoService;

import org.robolectric.RuntimeEnvironment;

/**
 * The host's part of AiLiaoService under Robolectric, shared by the launch classes and the tests:
 * real binding, and the started intents Robolectric only records handed to the bound service.
 */
public final class ServiceHost {
	private ServiceHost() {
	}

	/** Call before anything binds: bindService then creates the service and hands out its binder. */
	public static void enable() {
		if (System.getProperty("robolectric.bindRealServices") == null)
			System.setProperty("robolectric.bindRealServices", "true");
	}

	/**
	 * The AiLiaoService the SDK bound: Robolectric keeps one instance per component, so a binding
	 * of our own reaches the same one. Pumps the main looper.
	 */
	public static AiLiaoService service() {
		Application app = RuntimeEnvironment.getApplication();
		final AiLiaoService[] bound = new AiLiaoService[1];
		app.bindService(new Intent(app, AiLiaoService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				bound[0] = ((AiLiaoService.LocalBinder) binder).getService();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		shadowOf(Looper.getMainLooper()).idle();
		return bound[0];
	}

	/** Hands every recorded startService intent to the bound service; returns how many. */
	public static int deliverStartedIntents() {
		Application app = RuntimeEnvironment.getApplication();
		AiLiaoService service = null;
		int n = 0;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;) {
			if (i.getAction() == null)
				continue; // the bind intent
			if (service == null)
				service = service();
			service.onStartCommand(i, 0, 1);
			n++;
		}
		return n;
	}
}
