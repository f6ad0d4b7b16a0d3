package com.taldelor.api.voichannel;

/**
 * Delivered through VoiChannelAPIListener.onError; ErrorUnknown covers failures matching no other
 * value.
 */
public enum ErrorType {
	ErrorNetworkInvalid, 		/* 网络异常 */
	ErrorAppNotExsit,			/* 无效AppKey */
	ErrorUserNotExsit,			/* 无效userID */
	ErrorInvalidUserID,			/* 无效用户ID */	
	ErrorUserIDInUse,			/* userID已用 */
	ErrorChannelIsFull,			/* 当前频道已满 */
	ErrorServerIsFull,			/* 服务器已满 */ 
	ErrorPermissionDenial,		/* 无权限 */
	ErrorChannelIsNotExist,		/* 指定的频道不存在 */	
	ErrorWrongUserPassword,		/* 用户密码不匹配 */
	ErrorUnknown;				/* 未知错误 */	
}
