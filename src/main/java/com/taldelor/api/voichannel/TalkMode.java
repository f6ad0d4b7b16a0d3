package com.taldelor.api.voichannel;

/**
 * Who may talk in a channel, delivered through notifyChannelTalkMode.
 */
public enum TalkMode {
	Freedom,			/* 自由发言 */
	AdministratorOnly;	/* 仅管理员发言 */
}
