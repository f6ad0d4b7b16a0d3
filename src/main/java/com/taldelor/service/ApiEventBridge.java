/*
 * Turns SDK callbacks into calls to channelService.dispatchMessage, each with an integer code and
 * a payload, and ignores the events it doesn't override. The codes are: login 0, channel joined 2,
 * member nickname 3, exit, kick or offline 4, admin mute 5, admin unmute 6, self mute 7, self
 * unmute 8, talk passive 9, talk active 10, member types 11, talk mode 12 and error 13. ACL
 * messages and successful role or talk-mode changes dispatch nothing and instead call refreshRoom
 * and then syncMembers. The manager is consulted only to find an existing MemberInfo when
 * nicknames arrive.
 */
package com.taldelor.service;

import com.taldelor.api.voichannel.ErrorType;
import com.taldelor.api.voichannel.MemberInfo;
import com.taldelor.api.voichannel.MemberType;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.service.SdkProtocol.ChannelInfo;
import com.taldelor.service.SdkProtocol.ErrorMsgType;
import com.taldelor.service.SdkProtocol.LoginFailedReason;
import com.taldelor.service.SdkProtocol.MessageType;
import com.taldelor.service.SdkProtocol.PermissionDenyType;
import com.taldelor.service.SdkProtocol.TalkState;
import com.taldelor.service.SdkProtocol.UserInfo;
import com.taldelor.service.SdkProtocol.WebManageType;
import com.taldelor.set.Globals;

import java.util.Map;

/**
 * Translates SDK events into numeric callback codes dispatched through the
 * channel service.
 */
public class ApiEventBridge extends NullEventListener {
	/**
	 * Receives every dispatch code and payload, and answers the room refresh, member sync,
	 * membership check and member query calls; set once in the constructor.
	 */
	private ChannelService channelService;
	/**
	 * Used only to look up an existing MemberInfo by user id when member nicknames arrive.
	 */
	private AiLiaoManager manager;

	public ApiEventBridge(ChannelService channelService, AiLiaoManager manager) {
		this.channelService = channelService;
		this.manager = manager;
	}

	@Override
	public void onMessage(MessageType type, Object info) {
		if (type == MessageType.ALSDKMsgRegSucceed) {
			Globals.logError(this, "Registr WebServer successfully.");
		}

		if (type == MessageType.ALSDKMsgConnected) {
			Globals.logError(this, "Connected VoiceChannel successfully.");
		}

		if (type == MessageType.ALSDKMsgLoginSucceed) {
			channelService.dispatchMessage(0, info);
		}
	}

	@Override
	public void onChannelEvent(MessageType type, Object info) {
		if (type == MessageType.ALSDKMsgChannelGetMembersType) {
			@SuppressWarnings("unchecked")
			Map<String, MemberType> memberTypes = (Map) info;
			channelService.dispatchMessage(11, memberTypes);
		}

		else if (type == MessageType.ALSDKMsgChannelGetMembersInfo) {
			@SuppressWarnings("unchecked")
			Map<String, String> memberInfo = (Map) info;
			// Each id the manager knows gets its nickname written onto that MemberInfo and its own
			// code 3 dispatch; ids it returns null for are skipped, so a map of three ids with one
			// unknown gives two dispatches.
			for (String userId : memberInfo.keySet()) {
				MemberInfo member = manager.getChannelMember(userId);
				if (member != null) {
					member.nickname = memberInfo.get(userId);
					channelService.dispatchMessage(3, member);
				}
			}
		}

		else if (type == MessageType.ALSDKMsgChannelTalkingModeState) {
			// Freedom is the fallback: only AdminTalk selects AdministratorOnly, while
			// ElevateAdmin, CancelAdmin or a null info all end as Freedom, so code 12 is sent for
			// every talking-mode event.
			TalkMode talkMode = TalkMode.Freedom;
			WebManageType webManageType = (WebManageType) info;
			if (webManageType == WebManageType.AiLiaoSDKWebManageTypeAdminTalk)
				talkMode = TalkMode.AdministratorOnly;
			else if (webManageType == WebManageType.AiLiaoSDKWebManageTypeFreedomTalk)
				talkMode = TalkMode.Freedom;

			channelService.dispatchMessage(12, talkMode);
		}

		else if (type == MessageType.ALSDKMsgChannelACLMessage
				|| type == MessageType.ALSDKMsgChannelManageElevateAdmin
				|| type == MessageType.ALSDKMsgChannelManageCancelAdmin
				|| type == MessageType.ALSDKMsgChannelFreedomTalkModeSucceed
				|| type == MessageType.ALSDKMsgChannelAdminTalkModeSucceed) {
			// An ACL message, or a successful web-API role or talk-mode change, refreshes the room
			// and dispatches no code. refreshRoom runs before syncMembers.
			channelService.refreshRoom();
			channelService.syncMembers();
		}
	}

	@Override
	public void onChannelJoined(MessageType type, ChannelInfo chlInfo,
			UserInfo user) {
		// The user is read before the type is checked, so user must be non-null for every message
		// type; silenced is true when the user is muted, deafened or both.
		MemberInfo member;
		member = new MemberInfo();
		member.userId = user.userId;
		member.silenced = (user.muted | user.deafened);

		if (type == MessageType.ALSDKMsgJoinChannelSucceed) {
			// Code 2 carries only the channel id, not the ChannelInfo object; the room is
			// refreshed before the joining user is looked up.
			channelService.dispatchMessage(2, chlInfo.channelId);
			channelService.refreshRoom();

			if (!channelService.containsMember(member.userId))
				channelService.queryMember(member.userId); // 加入频道信息
		}

		else if (type == MessageType.ALSDKMsgJoinedChannelUserState) {
			if (!channelService.containsMember(member.userId))
				channelService.queryMember(member.userId); // 加入频道信息
		}

		else if (type == MessageType.ALSDKMsgExitChannelSucceed) { // 退出频道信息
			// Leaving sends code 4 with the member built above, the same code used for kicks and
			// going offline.
			channelService.dispatchMessage(4, member);
		}
	}

	@Override
	public void onUserStateChanged(MessageType type, UserInfo user,
			UserInfo actor) {
		MemberInfo member;
		member = new MemberInfo();
		member.userId = user.userId;
		member.silenced = (user.muted | user.deafened);

		// Each handled type maps to one code; other types, including admin deafen and the combined
		// mute-or-deafen messages, dispatch nothing.
		switch (type) {

		case ALSDKMsgUserTalkStateChange:
			// Only Passive gives code 9; Talking, Whispering, Shouting or a null talkState all
			// give code 10.
			if (user.talkState == TalkState.ALSDKTalkStatePassive)
				channelService.dispatchMessage(9, member);
			else
				channelService.dispatchMessage(10, member);
			break;

		case ALSDKMsgUserSelfMutedOrDeafened:
			channelService.dispatchMessage(7, member);
			break;

		case ALSDKMsgUserRemovedSelfMuteOrDeafen:
			channelService.dispatchMessage(8, member);
			break;

		case ALSDKMsgUserMutedByAdmin:
			channelService.dispatchMessage(5, member);
			break;

		case ALSDKMsgUserUnMutedByAdmin:
			channelService.dispatchMessage(6, member);
			break;

		// Kick and offline reuse code 4, so a receiver sees them the same way as a normal channel
		// exit.
		case ALSDKMsgUserKickedByAdmin:
			channelService.dispatchMessage(4, member);
			break;
			
		case ALSDKMsgUserOffline:
			channelService.dispatchMessage(4, member);
			break;	
			
		default:
			break;
		}

	}

	@Override
	public void onError(ErrorMsgType errorType, Object detail) {
		// Stays ErrorUnknown when no branch below matches, so each call dispatches exactly one
		// code 13; for example, PermissionDenied with DenyTypeText still reports ErrorUnknown.
		ErrorType errorReason = ErrorType.ErrorUnknown;

		if (errorType == ErrorMsgType.ALSDKErrorMsgChannelPermissionDenied) {
			PermissionDenyType denyType = (PermissionDenyType) detail;
			if (denyType == PermissionDenyType.ALSDKPermissionDenied_DenyTypePermission)
				errorReason = ErrorType.ErrorPermissionDenial;
			else if (denyType == PermissionDenyType.ALSDKPermissionDenied_DenyTypeChannelFull)
				errorReason = ErrorType.ErrorChannelIsFull;
			else if (denyType == PermissionDenyType.ALSDKPermissionDenied_DenyTypeChannelNotExist)
				errorReason = ErrorType.ErrorChannelIsNotExist;
		}

		if (errorType == ErrorMsgType.ALSDKErrorMsgLoginRejected) {
			LoginFailedReason failReason = (LoginFailedReason) detail;
			if (failReason == LoginFailedReason.ALSDKLoinFailedReasonInvalidUsername)
				errorReason = ErrorType.ErrorInvalidUserID;
			else if (failReason == LoginFailedReason.ALSDKLoinFailedReasonUsernameInUse)
				errorReason = ErrorType.ErrorUserIDInUse;
			else if (failReason == LoginFailedReason.ALSDKLoinFailedReasonServerIsFull)
				errorReason = ErrorType.ErrorServerIsFull;
			else if (failReason == LoginFailedReason.ALSDKLoinFailedReasonWrongUserPassword)
				errorReason = ErrorType.ErrorWrongUserPassword;
		}

		if (errorType == ErrorMsgType.ALSDKErrorMsgConnectionTrust
				|| errorType == ErrorMsgType.ALSDKErrorMsgGetChannelMemberType
				|| errorType == ErrorMsgType.ALSDKErrorMsgGetChannelElevateCancelAdmin
				|| errorType == ErrorMsgType.ALSDKErrorMsgChannelGetTalkingModeType
				|| errorType == ErrorMsgType.ALSDKErrorMsgChannelTalkModeType) {
			// Here detail must be a non-null Integer or the cast or unboxing throws; 1003 maps to
			// ErrorChannelIsNotExist, while 500 and any unlisted value, such as 9999, leave
			// ErrorUnknown.
			int iReason = (Integer) detail;
			if (iReason == 500)
				errorReason = ErrorType.ErrorUnknown;
			else if (iReason == 1003)
				errorReason = ErrorType.ErrorChannelIsNotExist;
			else if (iReason == 2001)
				errorReason = ErrorType.ErrorAppNotExsit;
			else if (iReason == 3001)
				errorReason = ErrorType.ErrorUserNotExsit;
			else if (iReason == 4001)
				errorReason = ErrorType.ErrorPermissionDenial;
		}

		// A plain connection error always becomes ErrorNetworkInvalid, whatever its detail.
		if (errorType == ErrorMsgType.ALSDKErrorMsgConnection)
			errorReason = ErrorType.ErrorNetworkInvalid;

		channelService.dispatchMessage(13, errorReason);
	}

}
