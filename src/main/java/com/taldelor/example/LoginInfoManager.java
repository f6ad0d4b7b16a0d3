package com.taldelor.example;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;

import com.taldelor.api.voichannel.ErrorType;
import com.taldelor.api.voichannel.MemberInfo;
import com.taldelor.api.voichannel.MemberType;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.api.voichannel.VoiChannelAPI;
import com.taldelor.api.voichannel.VoiChannelAPIListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Process-wide state between VoiChannelAPI and the screens. Its own listener keeps the member list
 * and the channel state current, then forwards every callback to the screen's proxy.
 */
public class LoginInfoManager {
	private static LoginInfoManager helper;

	private String appKey;
	private String username = "";
	private String nickname = "";
	private String channelID = "";
	private boolean online = false;
	private boolean speak = false;
	private boolean mute = false;
	private boolean inChannel = false;
	private TalkMode talkMode = TalkMode.Freedom;
	private VoiChannelAPIListener mProxy;
	private final List<Map<String, Object>> userList = new ArrayList<Map<String, Object>>();

	public static LoginInfoManager getHelper() {
		if (helper == null) {
			helper = new LoginInfoManager();
		}
		return helper;
	}

	/**
	 * Keeps the application context and the app key from the manifest's TALDELOR_APP_KEY, and
	 * registers the state listener with the API.
	 */
	public void init(Application app) {
		try {
			appKey = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("TALDELOR_APP_KEY");
		} catch (Exception e) {
			appKey = null;
		}
		getVoichannelapi().addListener(stateListener);
	}

	public void init(Activity activity, String appKey) {
		this.appKey = appKey;
		getVoichannelapi().init(activity, appKey);
	}

	public VoiChannelAPI getVoichannelapi() {
		return VoiChannelAPI.getInstance();
	}

	public void setmProxy(VoiChannelAPIListener proxy) {
		mProxy = proxy;
	}

	public List<Map<String, Object>> getUserList() {
		return userList;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getChannelID() {
		return channelID;
	}

	public void setChannelID(String channelID) {
		this.channelID = channelID;
	}

	public boolean isOnline() {
		return online;
	}

	public void setOnline(boolean online) {
		this.online = online;
	}

	public boolean isSpeak() {
		return speak;
	}

	public void setSpeak(boolean speak) {
		this.speak = speak;
	}

	public boolean isMute() {
		return mute;
	}

	public boolean isInChannel() {
		return inChannel;
	}

	/**
	 * Returns the talk-mode label the example shows, which is empty outside a channel.
	 */
	public String getMode() {
		if (!inChannel)
			return "";
		return talkMode == TalkMode.AdministratorOnly ? "仅管理员发言" : "自由发言";
	}

	public boolean isbChannelTalkMode() {
		return inChannel && talkMode == TalkMode.AdministratorOnly;
	}

	private Map<String, Object> findMember(String userId) {
		for (Map<String, Object> member : userList) {
			if (member.get("UserId").equals(userId))
				return member;
		}
		return null;
	}

	private Map<String, Object> addMember(String userId, String name) {
		Map<String, Object> member = findMember(userId);
		if (member == null) {
			member = new HashMap<String, Object>();
			member.put("UserId", userId);
			userList.add(member);
		}
		member.put("Nickname", name == null || name.length() == 0 ? userId : name);
		updateInformation(member);
		return member;
	}

	/**
	 * Builds the information text: the nickname or id, then the speaking, silenced and admin
	 * marks.
	 */
	private void updateInformation(Map<String, Object> member) {
		StringBuilder text = new StringBuilder((String) member.get("Nickname"));
		if (Boolean.TRUE.equals(member.get("SpeakState")))
			text.append(" [说话中]");
		if (Boolean.TRUE.equals(member.get("Silence")))
			text.append(" [禁言]");
		Object type = member.get("MemberType");
		if (type == MemberType.President)
			text.append(" [创建者]");
		else if (type == MemberType.Administrator)
			text.append(" [管理员]");
		member.put("Information", text.toString());
	}

	private void setMemberValue(String userId, String key, Object value) {
		Map<String, Object> member = findMember(userId);
		if (member != null) {
			member.put(key, value);
			updateInformation(member);
		}
	}

	private void leaveChannel() {
		inChannel = false;
		speak = false;
		talkMode = TalkMode.Freedom;
		userList.clear();
	}

	private final VoiChannelAPIListener stateListener = new VoiChannelAPIListener() {
		@Override
		public void onMuteStateChanged(boolean isMute) {
			mute = isMute;
			if (mProxy != null)
				mProxy.onMuteStateChanged(isMute);
		}

		@Override
		public void onSilencedStateChanged(boolean isSilence, String userId) {
			setMemberValue(userId, "Silence", isSilence);
			if (mProxy != null)
				mProxy.onSilencedStateChanged(isSilence, userId);
		}

		@Override
		public void onError(ErrorType error) {
			if (error == ErrorType.ErrorNetworkInvalid) {
				leaveChannel();
				mute = false;
			}
			if (mProxy != null)
				mProxy.onError(error);
		}

		@Override
		public void onJoinChannel(boolean success) {
			if (success) {
				userList.clear();
				inChannel = true;
				addMember(username, nickname);
			}
			if (mProxy != null)
				mProxy.onJoinChannel(success);
		}

		@Override
		public void onExitChannel(boolean success) {
			leaveChannel();
			if (mProxy != null)
				mProxy.onExitChannel(success);
		}

		@Override
		public void onExit(boolean success) {
			leaveChannel();
			mute = false;
			if (mProxy != null)
				mProxy.onExit(success);
		}

		@Override
		public void onGetChannelMember(MemberInfo member) {
			Map<String, Object> entry = addMember(member.userId, member.nickname);
			entry.put("Silence", member.silenced);
			updateInformation(entry);
			if (mProxy != null)
				mProxy.onGetChannelMember(member);
		}

		@Override
		public void onRemoveChannelMember(String userID) {
			userList.remove(findMember(userID));
			if (mProxy != null)
				mProxy.onRemoveChannelMember(userID);
		}

		@Override
		public void onStartTalking(String userID) {
			setMemberValue(userID, "SpeakState", true);
			if (mProxy != null)
				mProxy.onStartTalking(userID);
		}

		@Override
		public void onStopTalking(String userID) {
			setMemberValue(userID, "SpeakState", false);
			if (mProxy != null)
				mProxy.onStopTalking(userID);
		}

		@Override
		public void notifyChannelMemberTypes(Map<String, MemberType> types) {
			for (Map<String, Object> member : userList) {
				MemberType type = types.get(member.get("UserId"));
				member.put("MemberType", type == null ? MemberType.Common : type);
				updateInformation(member);
			}
			if (mProxy != null)
				mProxy.notifyChannelMemberTypes(types);
		}

		@Override
		public void notifyChannelTalkMode(TalkMode mode) {
			talkMode = mode;
			if (mProxy != null)
				mProxy.notifyChannelTalkMode(mode);
		}
	};
}
