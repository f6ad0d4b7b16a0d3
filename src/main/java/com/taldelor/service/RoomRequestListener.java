/*
 * Callback contract for the outcome of a room request: success, failure, a user operation between
 * two users, an error with channel and user, and a result code.
 */
package com.taldelor.service;

public interface RoomRequestListener {

	void onRequestSuccess(SdkProtocol.MessageType retMsgType, Object data);

	void onRequestFailed(SdkProtocol.MessageType retMsgType, Object data);

	void onUserOperation(SdkProtocol.MessageType retMsgType, SdkProtocol.UserInfo userInfo1, SdkProtocol.UserInfo userInfo2);

	void onRequestError(SdkProtocol.MessageType retMsgType, SdkProtocol.ChannelInfo channelInfo, SdkProtocol.UserInfo userInfo);

	void onResult(SdkProtocol.ErrorMsgType nResult, Object objs);
}
