/*
 * Drives VoiChannelActivity as ExampleLaunch.launch opens it, with every AudioRecord fed a tone,
 * and checks the activity's widgets and toasts along with what a second member sees. That member,
 * Other, connects its own AiLiaoService with a CONNECT intent, records its join and user-state
 * events as text lines, and saw() matches those lines by their leading words. Answers arrive from
 * the SDK's threads, so each check runs through ExampleLaunch.until, which pumps the main looper.
 * @After disconnects Other, exits the channel and waits until we are out, because the SDK's
 * singletons outlive each test.
 */
package com.taldelor.example;

import static com.taldelor.example.ExampleLaunch.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.taldelor.api.voichannel.ErrorType;
import com.taldelor.api.voichannel.MemberInfo;
import com.taldelor.api.voichannel.VoiChannelAPI;
import com.taldelor.api.voichannel.VoiChannelAPIListener;
import com.taldelor.service.AiLiaoService;
import com.taldelor.service.NullEventListener;
import com.taldelor.service.SdkProtocol.ChannelInfo;
import com.taldelor.service.SdkProtocol.MessageType;
import com.taldelor.service.SdkProtocol.UserInfo;
import com.taldelor.service.VoiceApiClient;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The example app's jobs as a person does them on VoiChannelActivity, against the real voice
 * server and the web API stand-in, with a second member connected through an AiLiaoService of
 * the test's own. The SDK's singletons live across these tests: each one ends logged out.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiChannelActivityTest {
	/**
	 * Shared by id(), so each run uses fresh user ids.
	 */
	static final Random RANDOM = new Random();
	/**
	 * A new activity for each test, set in launch().
	 */
	VoiChannelActivity activity;
	Other other;

	/** A second member of channel 23 with its own service, observer and nickname at the web API. */
	class Other extends NullEventListener {
		/**
		 * For example, id "u482913" gives nick "Nicku482913".
		 */
		final String id = id(), nick = "Nick" + id;
		/**
		 * Its own service instance, created directly rather than reached through bindService.
		 */
		final AiLiaoService service = Robolectric.buildService(AiLiaoService.class).create().get();
		/**
		 * Lines of the form "type userId" or "type userId talkState".
		 */
		final List<String> events = new ArrayList<String>();

		Other() throws Exception {
			// Sets this member's nickname at the web API under its id, so that rows can show it.
			Map<String, String> p = new HashMap<String, String>();
			p.put("method", "modifyUserInfo");
			p.put("appKey", LoginInfoManager.getHelper().getAppKey());
			p.put("userGameName", id);
			p.put("nickname", nick);
			// the nickname its own SDK posts at login (ChannelService, event 0)
			new VoiceApiClient(null).postRequest("https://voice-api.example:8080/respApi/user", p, null);
			// Registers before connecting, so the join event is not missed.
			service.registerObserver(this);
			// Connects as this id to channel 23, with roomId 104 in the password JSON.
			service.onStartCommand(new Intent(RuntimeEnvironment.getApplication(), AiLiaoService.class).setAction("client.action.CONNECT")
					.putExtra("client.extra.USERNAME", id).putExtra("client.extra.PASSWORD", "{\"roomId\":104}")
					.putExtra("client.extra.HOST", "54.191.27.237").putExtra("client.extra.PORT", 64742)
					.putExtra("clien.extra.CHANNEL_ID", 23).putExtra("clien.extra.CHANNEL_PASSWORD", ""), 0, 1);
			// The constructor blocks until its own join has been seen.
			until("the other member in the channel", () -> saw(MessageType.ALSDKMsgJoinChannelSucceed, id));
		}

		@Override
		public void onChannelJoined(MessageType type, ChannelInfo channel, UserInfo user) {
			events.add(type + " " + user.userId);
		}

		@Override
		public void onUserStateChanged(MessageType type, UserInfo user, UserInfo actor) {
			// For example, "ALSDKMsgUserTalkStateChange u123456 ALSDKTalkStateTalking".
			events.add(type + " " + user.userId + " " + user.talkState);
		}

		/** An event that starts with these words. */
		boolean saw(Object... words) {
			// Words are joined with trailing spaces, and each event gets one too, so saw(X, "u1")
			// matches "X u1 ..." but not "X u12".
			StringBuilder s = new StringBuilder();
			for (Object w : words)
				s.append(w).append(' ');
			return events.stream().anyMatch(e -> (e + " ").startsWith(s.toString()));
		}
	}

	static String id() {
		// 100000 plus a value of 0 to 899999 always gives six digits.
		return "u" + (100000 + RANDOM.nextInt(900000));
	}

	@Before
	public void launch() {
		// Each AudioRecord gets a tone at its own sample rate.
		ShadowAudioRecord.setSourceProvider(record -> tone(record.getSampleRate()));
		activity = ExampleLaunch.launch();
	}

	@After
	public void logOut() throws Exception {
		// Disconnect the other member, then exit, then wait until out, so the next test starts
		// logged out.
		if (other != null)
			other.service.disconnect();
		LoginInfoManager.getHelper().getVoichannelapi().exit();
		until("logged out", () -> !LoginInfoManager.getHelper().isInChannel());
	}

	/** The microphone: a 440 Hz tone, each read taking as long as its samples last. */
	static ShadowAudioRecord.AudioRecordSource tone(final int rate) {
		// n keeps counting across reads, so the wave runs on without jumps.
		return new ShadowAudioRecord.AudioRecordSource() {
			int n;

			@Override
			public int readInShortArray(short[] buf, int off, int len, boolean blocking) {
				try {
					// Sleeps for as long as the samples last: 1600 samples at 16000 Hz take 100
					// ms.
					Thread.sleep(len * 1000L / rate);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				for (int i = 0; i < len; i++, n++)
					buf[off + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / rate));
				return len;
			}
		};
	}

	/**
	 * The nickname is "Me" plus the id, which the row checks look for.
	 */
	void join(String userId) throws Exception {
		((TextView) activity.findViewById(R.id.editTextUserID)).setText(userId);
		((TextView) activity.findViewById(R.id.editTextNickname)).setText("Me" + userId);
		ExampleLaunch.join(activity);
	}

	/** Once we are in the channel, waits until the other member is listed and its role known. */
	Other other() throws Exception {
		// Kept in the field for @After. It waits for the row only when we are already in the
		// channel, since no list exists before that.
		Other o = other = new Other();
		if (LoginInfoManager.getHelper().isInChannel())
			until("the other member listed with its role", () -> row(o.nick) != null && LoginInfoManager.getHelper().getUserList()
					.stream().anyMatch(m -> o.id.equals(m.get("UserId")) && m.containsKey("MemberType")));
		return o;
	}

	void click(int id) {
		activity.findViewById(id).performClick();
	}

	String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	ListView list() {
		return activity.findViewById(R.id.ListView01);
	}

	/** The member list's row of this nickname (its marks follow), or null. */
	TextView row(String nick) {
		// A nickname matches when followed by a space or the end of the text, so marks may follow,
		// while "Nicku1" does not match "Nicku12".
		for (int i = 0; i < list().getChildCount(); i++) {
			TextView row = (TextView) list().getChildAt(i);
			if ((row.getText() + " ").startsWith(nick + " "))
				return row;
		}
		return null;
	}

	String rowText(String nick) {
		TextView row = row(nick);
		return row == null ? "" : row.getText().toString();
	}

	/** Long press on the member's row, then the context menu item with this title. */
	void menu(String nick, String title) throws Exception {
		// The context menu opens as a dialog whose list items are MenuItems; the item with the
		// title is clicked, and the test fails if none has it.
		until(nick + " listed", () -> row(nick) != null);
		row(nick).performLongClick();
		ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(((MenuItem) items.getItemAtPosition(i)).getTitle())) {
				// performItemClick needs a view, so one is taken from the adapter.
				items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
				return;
			}
		}
		fail("no menu item " + title);
	}

	@Test
	public void joinShowsChannelAndMembersWithNicknames() throws Exception {
		// Other joins first, so it reaches us through the member list we get on joining.
		Other o = other();
		String me = id();
		join(me);
		until("the other member listed", () -> row(o.nick) != null);
		assertTrue(ShadowToast.showedToast("加入频道: true"));
		assertEquals("MjNAMTA0QDU0LjE5MS4yNy4yMzdANjQ3NDI=", text(R.id.editTextChanneID));
		assertEquals("Me" + me, rowText("Me" + me));
		assertEquals("自由发言", text(R.id.textChannelStateView));
	}

	@Test
	public void talkThenPauseReachesTheOtherMember() throws Exception {
		String me = id();
		join(me);
		// We join first, so other() waits until its row and role are known.
		Other o = other();
		AtomicInteger peak = new AtomicInteger();
		// Reads each AudioTrack's bytes as native-order 16-bit PCM and keeps the largest absolute
		// sample.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			ShortBuffer pcm = ByteBuffer.wrap(data).order(ByteOrder.nativeOrder()).asShortBuffer();
			while (pcm.hasRemaining())
				peak.accumulateAndGet(Math.abs(pcm.get()), Math::max);
		});
		click(R.id.SpeakButton);
		assertEquals("暂停", text(R.id.SpeakButton));
		until("our row marked talking", () -> rowText("Me" + me).contains("[说话中]"));
		// The other member must both see our talk state and play our audio loud enough.
		until("the other member hears us", () -> o.saw(MessageType.ALSDKMsgUserTalkStateChange, me, "ALSDKTalkStateTalking") && peak.get() > 3000);
		click(R.id.SpeakButton);
		assertEquals("说话", text(R.id.SpeakButton));
		until("our row unmarked", () -> rowText("Me" + me).equals("Me" + me));
		until("the other member's talk state of ours ends", () -> o.saw(MessageType.ALSDKMsgUserTalkStateChange, me, "ALSDKTalkStatePassive"));
	}

	@Test
	public void selfMuteAndRestore() throws Exception {
		join(id());
		click(R.id.SelfMuteButton);
		until("muted", () -> text(R.id.SelfMuteButton).equals("恢复"));
		assertTrue(LoginInfoManager.getHelper().isMute());
		click(R.id.SelfMuteButton);
		until("restored", () -> text(R.id.SelfMuteButton).equals("静音"));
		assertFalse(LoginInfoManager.getHelper().isMute());
	}

	@Test
	public void presidentSetsTalkMode() throws Exception {
		// Joined as user 1; the test relies on that id having the rights to set the talk mode.
		join("1");
		click(R.id.SetTalkModeButton);
		until("admin-only", () -> text(R.id.textChannelStateView).equals("仅管理员发言"));
		assertEquals("仅管理员发言", LoginInfoManager.getHelper().getMode());
		click(R.id.SetTalkModeButton);
		until("freedom", () -> text(R.id.textChannelStateView).equals("自由发言"));
	}

	@Test
	public void silenceAndUnsilenceFromTheContextMenu() throws Exception {
		join(id());
		Other o = other();
		// Silencing needs both the row mark and the other member's own event.
		menu(o.nick, "禁言");
		until("silenced", () -> rowText(o.nick).contains("[禁言]") && o.saw(MessageType.ALSDKMsgUserMutedByAdmin, o.id));
		menu(o.nick, "取消禁言");
		until("unsilenced", () -> rowText(o.nick).equals(o.nick) && o.saw(MessageType.ALSDKMsgUserUnMutedByAdmin, o.id));
	}

	@Test
	public void presidentElevatesAndDemotes() throws Exception {
		join("1");
		Other o = other();
		menu(o.nick, "提升管理员");
		until("admin mark", () -> rowText(o.nick).contains("[管理员]"));
		menu(o.nick, "取消管理员");
		until("admin mark gone", () -> rowText(o.nick).equals(o.nick));
	}

	@Test
	public void commonMemberMayNotElevate() throws Exception {
		join(id());
		Other o = other();
		// A random id lacks the rights, so a denial toast appears and no mark is added.
		menu(o.nick, "提升管理员");
		until("permission denial", () -> ShadowToast.showedToast("权限不够"));
		assertFalse(rowText(o.nick).contains("[管理员]"));
	}

	@Test
	public void exitChannelThenLogOut() throws Exception {
		String me = id();
		join(me);
		Other o = other();
		click(R.id.exitChannelButton);
		// Exiting empties the list and clears the channel fields; the login button then takes us
		// offline, which the other member also sees.
		until("out of the channel", () -> ShadowToast.showedToast("退出频道: true") && list().getChildCount() == 0);
		assertEquals("", text(R.id.editTextChanneID));
		assertEquals("", text(R.id.textChannelStateView));
		until("the other member sees us leave", () -> o.saw(MessageType.ALSDKMsgExitChannelSucceed, me));
		click(R.id.LoginButton);
		until("the other member sees us go offline", () -> o.saw(MessageType.ALSDKMsgUserOffline, me));
	}

	@Test
	public void aSecondListenerHearsMembersUntilRemoved() throws Exception {
		join(id());
		List<String> heard = new ArrayList<String>();
		// A proxy listener: equals is answered by identity so that removeListener can find it, and
		// every other call is recorded as its name plus its first argument, with a MemberInfo
		// reduced to its userId.
		VoiChannelAPIListener listener = (VoiChannelAPIListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { VoiChannelAPIListener.class }, (proxy, method, args) -> {
					if (method.getName().equals("equals"))
						return proxy == args[0]; // the listener list's look-ups
					heard.add(method.getName() + " " + (args[0] instanceof MemberInfo ? ((MemberInfo) args[0]).userId : args[0]));
					return null;
				});
		VoiChannelAPI api = LoginInfoManager.getHelper().getVoichannelapi();
		api.addListener(listener);
		Other o = other();
		// Makes the other member talk from its service, without any widgets.
		o.service.bCanSpeak.set(true);
		o.service.setRecording(true);
		until("the second listener hears the member join and talk", () -> heard.contains("onGetChannelMember " + o.id)
				&& heard.contains("onStartTalking " + o.id));
		o.service.disconnect();
		until("the second listener hears the member leave", () -> heard.contains("onRemoveChannelMember " + o.id));
		// True means the listener was found and removed. After that, a member who joins and leaves
		// adds nothing to heard.
		assertTrue(api.removeListener(listener));
		heard.clear();
		Other p = other();
		p.service.disconnect();
		// Waiting until the row is gone lets the leave events arrive before heard is checked.
		until("the member gone from the list", () -> row(p.nick) == null);
		assertEquals(new ArrayList<String>(), heard);
	}

	@Test
	public void unknownAppKeyIsReported() throws Exception {
		// With an unknown app key the join still goes ahead, and each answer is reported as a
		// toast.
		LoginInfoManager.getHelper().setAppKey("no-such-app");
		((TextView) activity.findViewById(R.id.editTextUserID)).setText(id());
		click(R.id.JoinButton);
		ServiceHost.deliverStartedIntents();
		until("app not found", () -> ShadowToast.showedToast("App 不存在"));
		// five toasts: the join, and the answers about our nickname, the room's level, the members' nicknames and roles
		until("every answer reported", () -> ShadowToast.shownToastCount() >= 5);
		// No answer may fall into the unknown-error toast.
		assertFalse(ShadowToast.showedToast("未知的异常类型" + ErrorType.ErrorUnknown));
	}

	@Test
	public void lostConnectionResetsTheControls() throws Exception {
		String me = id();
		join(me);
		Other o = other();
		click(R.id.SelfMuteButton);
		until("muted", () -> text(R.id.SelfMuteButton).equals("恢复"));
		click(R.id.SpeakButton);
		// The other member's service kicks us, which drops our connection; mute, speak, mode and
		// list are all reset.
		o.service.kickMember(me); // the server drops our connection
		until("network error", () -> ShadowToast.showedToast("网络断开"));
		assertEquals("静音", text(R.id.SelfMuteButton));
		assertEquals("说话", text(R.id.SpeakButton));
		assertEquals("", text(R.id.textChannelStateView));
		assertEquals(0, list().getChildCount());
		assertFalse(LoginInfoManager.getHelper().isInChannel());
	}

	@Test
	public void kickMemberRemovesTheOtherMember() throws Exception {
		join(id());
		Other o = other();
		// Kicking from our side removes the row and sends the other member its kick event.
		LoginInfoManager.getHelper().getVoichannelapi().kickMember(o.id);
		until("the other member removed", () -> row(o.nick) == null && o.saw(MessageType.ALSDKMsgUserKickedByAdmin, o.id));
	}
}
