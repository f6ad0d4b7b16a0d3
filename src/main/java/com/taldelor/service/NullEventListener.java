/*
 * Gives each of the five ServiceObserver2 callbacks an empty body, so a subclass such as
 * ApiEventBridge overrides only the events it handles and silently drops the rest.
 */
package com.taldelor.service;

import com.taldelor.service.SdkProtocol.ChannelInfo;
import com.taldelor.service.SdkProtocol.ErrorMsgType;
import com.taldelor.service.SdkProtocol.MessageType;
import com.taldelor.service.SdkProtocol.UserInfo;

public class NullEventListener implements ServiceObserver2 {

	@Override
	public void onMessage(MessageType type, Object info) {
	}

	@Override
	public void onChannelEvent(MessageType type, Object info) {

	}

	@Override
	public void onChannelJoined(MessageType type, ChannelInfo chlInfo,
			UserInfo user) {

	}

	@Override
	public void onUserStateChanged(MessageType type, UserInfo user,
			UserInfo actor) {

	}

	@Override
	public void onError(ErrorMsgType errorType, Object detail) {

	}

}
