/*
 * Groups the enums and plain data holders passed between the SDK layer and its listeners. The
 * enums classify voice, web and channel management actions, messages, talk states, permission
 * denials, login failures and errors, while ServerInfo, ChannelDetail, ChannelInfo and UserInfo
 * carry payloads as public mutable fields. ChannelInfo and UserInfo fill themselves from model
 * objects through updateFrom, which does nothing when given null.
 */
package com.taldelor.service;

import com.taldelor.model.Channel;
import com.taldelor.model.PlaybackControl;

import java.util.LinkedList;
import java.util.List;

public class SdkProtocol {

	public enum VoiceManageType {
		ALSDKVoiceManageStartTalking, ALSDKVoiceManageStopTalking, ALSDKVoiceManageSelfMuteAndDeaf, ALSDKVoiceManageSelfUnMuteAndDeaf, ALSDKVoiceManageSelfMute, ALSDKVoiceManageSelfUnMute, ALSDKVoiceManageSelfDeaf, ALSDKVoiceManageSelfUnDeaf;
	}

	/**
	 * In the bridge only AdminTalk yields a distinct talk mode; the other three values are read as
	 * Freedom.
	 */
	public enum WebManageType {
		AiLiaoSDKWebManageTypeElevateAdmin, AiLiaoSDKWebManageTypeCancelAdmin, AiLiaoSDKWebManageTypeFreedomTalk, AiLiaoSDKWebManageTypeAdminTalk;
	}

	public enum ChannelManageType {
		ALSDKChannelManageKickMember, ALSDKChannelManageElevateAdmin, ALSDKChannelManageCancelAdmin, ALSDKChannelManageMakeMemberMute, ALSDKChannelManageMakeMemberUnMute, ALSDKChannelManageMakeMemberDeaf, ALSDKChannelManageMakeMemberUndeaf, ALSDKChannelManageMakeMemberMuteAndDeaf, ALSDKChannelManageMakeMemberUnMuteAndDeaf, ALSDKChannelManageFreedomTalk, ALSDKChannelManageAdminTalk, ALSDKChannelManageChangeName, ALSDKChannelManageSetPassword, ALSDKChannelManageMaxUnknow;
	}

	public enum MessageType {
		ALSDKMsgConnected, ALSDKMsgRegSucceed, ALSDKMsgLoginSucceed, ALSDKMsgJoinChannelSucceed, ALSDKMsgExitChannelSucceed, ALSDKMsgJoinedChannelUserState, ALSDKMsgGetChannelPermissionSucceed, ALSDKMsgChannelGetPermission, ALSDKMsgChannelACLMessage, ALSDKMsgChannelGetMembersType, ALSDKMsgChannelGetMembersInfo, ALSDKMsgChannelFreedomTalkModeSucceed, ALSDKMsgChannelAdminTalkModeSucceed, ALSDKMsgChannelTalkingModeState, ALSDKMsgChannelManageElevateAdmin, ALSDKMsgChannelManageCancelAdmin, ALSDKMsgUserTalkStateChange, ALSDKMsgUserSelfMutedOrDeafened, ALSDKMsgUserRemovedSelfMuteOrDeafen, ALSDKMsgUserMutedOrDeafenedByAdmin, ALSDKMsgUserRemovedMuteOrDeafenedByAdmin, ALSDKMsgUserStateRecordingChanged, ALSDKMsgUserMutedByAdmin, ALSDKMsgUserUnMutedByAdmin, ALSDKMsgUserDeafByAdmin, ALSDKMsgUserUnDeafByAdmin, ALSDKMsgUserKickedByAdmin, ALSDKMsgUserBannedByAdmin, ALSDKMsgUserRenamed, ALSDKMsgUserOnline, ALSDKMsgUserOffline, ALSDKMsgUnkown
	}

	/**
	 * Passive is the one state the bridge reports as not talking; the other three are treated
	 * alike.
	 */
	public enum TalkState {
		ALSDKTalkStatePassive, ALSDKTalkStateTalking, ALSDKTalkStateWhispering, ALSDKTalkStateShouting
	}

	public enum PermissionDenyType {
		ALSDKPermissionDenied_DenyTypeUnkown, ALSDKPermissionDenied_DenyTypeText, ALSDKPermissionDenied_DenyTypePermission, ALSDKPermissionDenied_DenyTypeSuperUser, ALSDKPermissionDenied_DenyTypeChannelName, ALSDKPermissionDenied_DenyTypeTextTooLong, ALSDKPermissionDenied_DenyTypeH9K, ALSDKPermissionDenied_DenyTypeTemporaryChannel, ALSDKPermissionDenied_DenyTypeMissingCertificate, ALSDKPermissionDenied_DenyTypeUserName, ALSDKPermissionDenied_DenyTypeChannelFull, ALSDKPermissionDenied_DenyTypeChannelNotExist
	}

	public enum LoginFailedReason {
		ALSDKLoinFailedReasonNone, ALSDKLoinFailedReasonWrongVersion, ALSDKLoinFailedReasonInvalidUsername, ALSDKLoinFailedReasonWrongUserPassword, ALSDKLoinFailedReasonWrongServerPassword, ALSDKLoinFailedReasonUsernameInUse, ALSDKLoinFailedReasonServerIsFull, ALSDKLoinFailedReasonNoCertificate
	}

	public enum ErrorMsgType {
		ALSDKErrorMsgConnection, ALSDKErrorMsgConnectionTrust, ALSDKErrorMsgTranferException, ALSDKErrorMsgReg, ALSDKErrorMsgRegParamter, ALSDKErrorMsgRegSystem, ALSDKErrorMsgLoginRejected, ALSDKErrorMsgChannelPermissionDenied, ALSDKErrorMsgGetChannelMemberType, ALSDKErrorMsgGetChannelElevateCancelAdmin, ALSDKErrorMsgChannelTalkModeType, ALSDKErrorMsgChannelGetTalkingModeType
	}

	/**
	 * Has no constructor, so every field stays null until a caller assigns it.
	 */
	public static class ServerInfo {
		public String appKey;
		public String packageName;
		public String userId;
		public String mobileId;
		public String platform;
	}

	public static class ChannelDetail {
		public String appKey;
		public int channelId;
		public List<String> userIds;
		public List<UserInfo> users;

		/**
		 * Both lists start as empty LinkedLists rather than null, so callers can add to them
		 * without a null check.
		 */
		public ChannelDetail() {
			userIds = new LinkedList<String>();
			users = new LinkedList<UserInfo>();
		}
	}

	public static class ChannelInfo {
		public int channelId;
		public String channelName;

		/**
		 * A new ChannelInfo reports channel 1 with an empty name until updateFrom copies a
		 * non-null Channel.
		 */
		public ChannelInfo() {
			channelId = 1;
			channelName = "";
		}

		/**
		 * A null channel leaves both fields as they were, whether defaults or values from an
		 * earlier call.
		 */
		public void updateFrom(Channel channel) {
			if (channel != null) {
				channelId = channel.id;
				channelName = channel.name;
			}
		}
	}

	public static class UserInfo {
		public int sessionId;
		public String userId;
		/**
		 * Starts at -1 and is never set by updateFrom, so it keeps -1 unless a caller assigns it
		 * directly.
		 */
		public int slot;
		public TalkState talkState; // 语音状态
		public int status;
		public boolean muted;
		public boolean deafened;
		public boolean recording;
		public boolean elevated;

		public UserInfo() {
			slot = -1;
		}

		public void updateFrom(PlaybackControl user) {
			if (user != null) {
				sessionId = user.sessionId;
				// The user id is taken from the playback control's userName field.
				userId = user.userName;
				status = user.status;
				muted = user.muted;
				deafened = user.deafened;
				recording = user.recording;
				elevated = user.elevated;

				// The integer states 0 to 3 map in order to Passive, Talking, Whispering and
				// Shouting; for example, 2 gives Whispering. Any other number leaves talkState
				// unchanged, which is null on a fresh UserInfo.
				switch (user.talkState) {
				case 0:
					talkState = TalkState.ALSDKTalkStatePassive;
					break;
				case 1:
					talkState = TalkState.ALSDKTalkStateTalking;
					break;
				case 2:
					talkState = TalkState.ALSDKTalkStateWhispering;
					break;
				case 3:
					talkState = TalkState.ALSDKTalkStateShouting;
					break;
				}
			}
		}
	}
}
