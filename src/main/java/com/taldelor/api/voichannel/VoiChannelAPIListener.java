/*
 * Callback set through which the channel service reports results and channel changes to the app.
 * Listeners are registered with VoiChannelAPI.addListener.
 */
package com.taldelor.api.voichannel;

import java.util.Map;

public interface VoiChannelAPIListener {
	public abstract void onMuteStateChanged(boolean isMute);
	/**
	 * Besides the new silenced state, passes the user id of whoever made the change.
	 */
	public abstract void onSilencedStateChanged(boolean isSilence, String operator);
	public abstract void onError(ErrorType error);
	public abstract void onJoinChannel(boolean success);
	public abstract void onExitChannel(boolean success);
	public abstract void onExit(boolean success);
	public abstract void onGetChannelMember(MemberInfo member);
	public abstract void onRemoveChannelMember(String userID);
	public abstract void onStartTalking(String userID);
	public abstract void onStopTalking(String userID);
	/**
	 * Passes a map from user id to that member's role.
	 */
	public abstract void notifyChannelMemberTypes(Map<String, MemberType> memberTypes);
	public abstract void notifyChannelTalkMode(TalkMode talkMode);
}
