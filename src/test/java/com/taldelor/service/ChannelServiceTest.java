/*
 * Checks how ChannelService turns voice-service reports, delivered through ApiEventBridge, into
 * listener callbacks. Before each test the service logs in as user 7 and joins channel 23, with
 * two listener proxies attached. Every proxy call is recorded as the method name plus its
 * arguments. Callbacks are posted to the main looper, so each test idles it before counting, and
 * after each test both listeners must have recorded identical sequences.
 */
package com.taldelor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taldelor.api.voichannel.LoginInfo;
import com.taldelor.api.voichannel.MemberInfo;
import com.taldelor.api.voichannel.MemberType;
import com.taldelor.api.voichannel.VoiChannelAPIListener;
import com.taldelor.service.SdkProtocol.ChannelInfo;
import com.taldelor.service.SdkProtocol.ErrorMsgType;
import com.taldelor.service.SdkProtocol.MessageType;
import com.taldelor.service.SdkProtocol.TalkState;
import com.taldelor.service.SdkProtocol.UserInfo;
import com.taldelor.service.SdkProtocol.WebManageType;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** ChannelService driven through ApiEventBridge as the voice service reports to it. */
@RunWith(RobolectricTestRunner.class)
public class ChannelServiceTest {
	/**
	 * Entries look like "onStopTalking[7]"; count compares against this exact form.
	 */
	private final List<String> calls = new ArrayList<String>();
	/** What a second listener heard: every listener hears every event. */
	private final List<String> second = new ArrayList<String>();
	private ChannelService service;
	private ApiEventBridge bridge;

	@Before
	public void joinChannel() {
		// The order matters: the join needs the earlier init and login, and the bridge must exist
		// before any report is fed in.
		service = new ChannelService();
		service.init(RuntimeEnvironment.getApplication(), "taldelor-example-key");
		service.login(new LoginInfo("7"));
		service.addListener(listener(calls));
		service.addListener(listener(second));
		bridge = new ApiEventBridge(service, AiLiaoManager.getInstance());
		// Runs work queued on the main looper by setup so it is not mixed into the join.
		idle();
		service.joinChannel("23@104@127.0.0.1@64742");
		bridge.onMessage(MessageType.ALSDKMsgLoginSucceed, null);
		ChannelInfo channel = new ChannelInfo();
		channel.channelId = 23;
		// The join success is followed by user 7's own member entry and an empty member-type map,
		// which completes the joined state the tests start from.
		bridge.onChannelJoined(MessageType.ALSDKMsgJoinChannelSucceed, channel, user("7"));
		member("7");
		bridge.onChannelEvent(MessageType.ALSDKMsgChannelGetMembersType, new HashMap<String, MemberType>());
		idle();
	}

	/**
	 * A dynamic proxy records every interface call, so no listener method has to be written out.
	 */
	private VoiChannelAPIListener listener(List<String> heard) {
		return (VoiChannelAPIListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { VoiChannelAPIListener.class }, (proxy, method, args) -> {
					// equals returns a boolean primitive, so returning null here would throw;
					// identity keeps equality meaningful.
					if (method.getName().equals("equals"))
						return proxy == args[0];
					heard.add(method.getName() + Arrays.toString(args));
					// null is valid for the void callbacks that are recorded.
					return null;
				});
	}

	@After
	public void everyListenerHeardTheSame() {
		// Runs after every test, so each test also checks that callbacks reach all listeners
		// alike.
		assertEquals(calls, second);
	}

	private static UserInfo user(String id) {
		UserInfo user = new UserInfo();
		user.userId = id;
		return user;
	}

	private void member(String id) {
		MemberInfo member = new MemberInfo();
		member.userId = id;
		service.dispatchMessage(3, member);
	}

	private void talk(String id) {
		UserInfo user = user(id);
		user.talkState = TalkState.ALSDKTalkStateTalking;
		bridge.onUserStateChanged(MessageType.ALSDKMsgUserTalkStateChange, user, null);
	}

	private static void idle() {
		// Delivers the callbacks the service posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private long count(String call) {
		return calls.stream().filter(call::equals).count();
	}

	@Test
	public void memberAddedAndRemovedReachTheListenerOnce() {
		// Adding the same member twice, then reporting its exit twice, must each yield a single
		// callback.
		member("8");
		member("8");
		idle();
		bridge.onChannelJoined(MessageType.ALSDKMsgExitChannelSucceed, null, user("8"));
		bridge.onChannelJoined(MessageType.ALSDKMsgExitChannelSucceed, null, user("8"));
		idle();
		assertEquals(1, calls.stream().filter(c -> c.startsWith("onGetChannelMember")).count());
		assertEquals(1, count("onRemoveChannelMember[8]"));
	}

	@Test
	public void silencingSelfWhileTalkingReportsAStop() {
		talk("7");
		idle();
		assertEquals(1, count("onStartTalking[7]"));
		// Being muted by an admin while talking must produce both a stop and a silenced-state
		// change.
		bridge.onUserStateChanged(MessageType.ALSDKMsgUserMutedByAdmin, user("7"), null);
		idle();
		assertEquals(1, count("onStopTalking[7]"));
		assertEquals(1, count("onSilencedStateChanged[true, 7]"));
	}

	@Test
	public void adminOnlyModeStopsACommonMemberTalking() {
		talk("7");
		idle();
		// Switching to admin-only talk stops user 7's talk and reports the mode change.
		bridge.onChannelEvent(MessageType.ALSDKMsgChannelTalkingModeState, WebManageType.AiLiaoSDKWebManageTypeAdminTalk);
		idle();
		assertEquals(1, count("notifyChannelTalkMode[AdministratorOnly]"));
		assertEquals(1, count("onStopTalking[7]"));
		// The count stays at 1, so talking again in this mode is not reported.
		talk("7");
		idle();
		assertEquals(1, count("onStartTalking[7]"));
	}

	@Test
	public void networkErrorResetsTheStateAndFurtherCallsReportIt() {
		// After the connection error, the kick and talk together raise the error count to 2 and
		// start no talk.
		bridge.onError(ErrorMsgType.ALSDKErrorMsgConnection, null);
		idle();
		assertEquals(1, count("onError[ErrorNetworkInvalid]"));
		service.kickMember("8");
		talk("7");
		idle();
		assertEquals(2, count("onError[ErrorNetworkInvalid]"));
		assertEquals(0, count("onStartTalking[7]"));
	}

	@Test
	public void aFailedWebApiRequestReachesTheListener() {
		VoiceApiClient client = new VoiceApiClient(AiLiaoManager.getInstance());
		client.setDataCallback(bridge);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("method", "getRoomPermission");
		// The request goes to a reserved example host on port 1, returns null, and the failure
		// surfaces as ErrorUnknown.
		assertNull(client.postRequest("https://voice-api.example:1/respApi/user", params, null));
		idle();
		assertEquals(1, count("onError[ErrorUnknown]"));
	}
}
