package com.taldelor.api.voichannel;

/**
 * Role per user ID, delivered as a map through notifyChannelMemberTypes.
 */
public enum MemberType {
	President,			/* 超级管理员 */
	Administrator,		/* 管理员 */
	Common;				/* 普通成员 */
}
