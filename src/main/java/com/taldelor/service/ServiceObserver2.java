/*
 * Declares the five callbacks an observer receives: plain messages, channel events, a join
 * carrying both channel and user, a user's state change with the acting user, and errors with a
 * detail object. Each one may throw RemoteException, which callers must handle.
 */
package com.taldelor.service;

import android.os.RemoteException;

import com.taldelor.service.SdkProtocol.ChannelInfo;
import com.taldelor.service.SdkProtocol.ErrorMsgType;
import com.taldelor.service.SdkProtocol.MessageType;
import com.taldelor.service.SdkProtocol.UserInfo;

/**
 * The events AiLiaoService reports to its observers.
 */
public interface ServiceObserver2 {

	void onMessage(MessageType type, Object info) throws RemoteException;

	void onChannelEvent(MessageType type, Object info) throws RemoteException;

	void onChannelJoined(MessageType type, ChannelInfo chlInfo, UserInfo user) throws RemoteException;

	void onUserStateChanged(MessageType type, UserInfo user, UserInfo actor) throws RemoteException;

	void onError(ErrorMsgType errorType, Object detail) throws RemoteException;
}
