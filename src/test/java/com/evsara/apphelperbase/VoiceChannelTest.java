package com.evsara.apphelperbase;

import static com.zalvinia.slots.GameCore.pumpUntil;
import static com.zalvinia.slots.GameCore.told;
import static com.zalvinia.slots.GameCore.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.evsara.apphelper.SNSGameHelper;
import com.evsara.snsutils.SNSConfigManager;
import com.taldelor.api.voichannel.MemberType;
import com.taldelor.example.LoginInfoManager;
import com.taldelor.example.ServiceHost;
import com.zalvinia.slots.SlotsLaunch;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * In-game voice as the game core drives it, against the real voice server and the web API stub.
 * One session: the voice SDK binds its service once per process (SNSVoiChannelHelper.init).
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceChannelTest {
	final LoginInfoManager voice = LoginInfoManager.getHelper();

	/** Our own row in the member list the helper's listener keeps. */
	Map<String, Object> self() {
		String me = SNSConfigManager.getConfigManager().getCurrentUserID();
		for (Map<String, Object> m : voice.getUserList())
			if (me.equals(m.get("UserId")))
				return m;
		return null;
	}

	/** Whether the SDK's microphone thread runs (whatever the room lets us say). */
	static boolean recording() {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("AudioSender"));
	}

	@Test
	public void inGameVoice() throws Exception {
		ServiceHost.enable();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("voice_host", "127.0.0.1").commit();
		// the microphone: paced silence
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buf, int off, int len, boolean blocking) {
				try {
					Thread.sleep(len / 8);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				return len;
			}
		});
		SlotsLaunch.startCasino();
		SNSGameHelper game = SNSGameHelper.getHelper();

		// offline, play and stop tell the game core nothing
		game.onClickVoiPlay();
		game.stopVoiPlay();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(told("onStartTalkingNative"));

		// login joins the channel
		game.onClickVoiLogin();
		assertEquals(1, ServiceHost.deliverStartedIntents());
		waitFor("onJoinVoiChannelNative(true)");
		assertTrue(voice.isOnline());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("You have joined the chat channel."));
		pumpUntil("own row with its member type", () -> self() != null && self().get("MemberType") == MemberType.Common);

		// play toggles talking
		game.onClickVoiPlay();
		waitFor("onStartTalkingNative(true)");
		assertTrue(voice.isSpeak() && recording());
		ShadowLog.clear();
		game.onClickVoiPlay();
		waitFor("onStartTalkingNative(false)");
		pumpUntil("microphone off", () -> !recording());

		// stop while talking
		game.onClickVoiPlay();
		waitFor("onStartTalkingNative(true)");
		ShadowLog.clear();
		game.stopVoiPlay();
		waitFor("onStartTalkingNative(false)");
		assertFalse(voice.isSpeak());
		pumpUntil("microphone off", () -> !recording());

		// exitChannel leaves
		ShadowLog.clear();
		game.exitChannel();
		waitFor("onJoinVoiChannelNative(false)");
		assertFalse(voice.isOnline());
		assertEquals("You have exited channel.", ShadowToast.getTextOfLatestToast());

		// a login joins again, a second one leaves
		game.onClickVoiLogin();
		assertEquals(1, ServiceHost.deliverStartedIntents());
		pumpUntil("joined again", voice::isOnline);
		ShadowLog.clear();
		game.onClickVoiLogin();
		waitFor("onJoinVoiChannelNative(false)");
		assertFalse(voice.isOnline());
	}
}
