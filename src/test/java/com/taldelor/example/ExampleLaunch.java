package com.taldelor.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.zalvinia.slots.Screens;

import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts program 2, the voice SDK's example app (VoiChannelActivity, application
 * com.zalvinia.slots.MyApplication from the manifest), joins its channel on the voice server and
 * shows the screen. Run by the README's start command; needs the voice server and the stub server.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleLaunch {

	/** VoiChannelActivity as the app starts it, with the service host and the voice host set. */
	public static VoiChannelActivity launch() {
		ServiceHost.enable();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("voice_host", "127.0.0.1").commit();
		return Robolectric.buildActivity(VoiChannelActivity.class).setup().get();
	}

	/** Presses join, hands the service its started intent, and waits for the channel's talk mode. */
	public static void join(VoiChannelActivity activity) throws InterruptedException {
		activity.findViewById(R.id.JoinButton).performClick();
		ServiceHost.deliverStartedIntents();
		TextView mode = activity.findViewById(R.id.textChannelStateView);
		until("joined", () -> LoginInfoManager.getHelper().isInChannel() && mode.length() > 0);
	}

	/** Pumps the main looper until done holds; fails after 30 s. */
	public static void until(String what, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		for (shadowOf(Looper.getMainLooper()).idle(); !done.getAsBoolean(); shadowOf(Looper.getMainLooper()).idle()) {
			assertTrue("timed out waiting for: " + what, System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Test
	public void start() throws Exception {
		VoiChannelActivity activity = launch();
		join(activity);
		Screens.show(activity, "example");
		activity.findViewById(R.id.LoginButton).performClick();
	}
}
