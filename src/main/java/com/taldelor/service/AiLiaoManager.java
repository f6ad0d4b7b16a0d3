/*
 * Process-wide singleton that sends voice-channel requests two ways: server-side user, room and
 * permission calls go through the VoiceApiClient, and in-channel voice actions go to a bound local
 * AiLiaoService. bindService stores the context and callback, gives the callback to the client,
 * and starts an asynchronous bind. The serviceConnection then fills the service field and
 * registers the callback as an observer, and undoes both when the service is lost. setRegInfo must
 * run before any call that reads regInfo, and the binding must finish before any call that uses
 * the service.
 */
package com.taldelor.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.taldelor.api.voichannel.MemberInfo;
import com.taldelor.set.Globals;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class AiLiaoManager {

	private Context context;

	/**
	 * Created on the first getInstance call and kept in the static field for the life of the
	 * process.
	 */
	private static AiLiaoManager instance = null;

	/**
	 * Set only in onServiceConnected and cleared in onServiceDisconnected; every method except
	 * disconnect uses it without a null check.
	 */
	private AiLiaoService service;
	private final VoiceApiClient protocolClient = new VoiceApiClient(this);// 客户端初始化代码
	private ApiEventBridge callback;
	/**
	 * Only modifyNickName checks this for null; connectChannel, queryMember, updateRoomMember,
	 * enterRoom and manageChannelMember read its fields directly.
	 */
	private SdkProtocol.ServerInfo regInfo;

	private AiLiaoManager() {
	};

	public void setRegInfo(SdkProtocol.ServerInfo regInfo) {
		this.regInfo = regInfo;
	}

	public static AiLiaoManager getInstance() {
		if (instance == null) {
			instance = new AiLiaoManager();
		}
		return instance;
	}

	/**
	 * The callback is stored before binding so onServiceConnected can register it.
	 * BIND_AUTO_CREATE creates the service if it is not running, and the service field stays null
	 * until the connection callback fires.
	 */
	public void bindService(Context ctx, ApiEventBridge callback) {
		this.context = ctx;
		this.callback = callback;
		this.protocolClient.setDataCallback(callback);

		Intent intent = new Intent(context, AiLiaoService.class);
		ctx.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
	}

	public void setCanSpeak(boolean bCanSpeak) {
		// The value getAndSet returns is discarded, so this only stores the new flag on the
		// service.
		service.bCanSpeak.getAndSet(bCanSpeak);// 设置说话权限
	}

	public void modifyNickName(String nickName) {
		Globals.logError(this, "SDKModifyUserInformation:   " + nickName);
		if (regInfo == null) {
			Globals.logError(this, "reg info is null");
		} else {
			this.protocolClient.modifyUserInfo(regInfo.appKey, regInfo.userId, regInfo.packageName, regInfo.platform, nickName);
		}
	}

	/**
	 * The registration fields and room are packed into a JSON string that travels as the PASSWORD
	 * extra, and the raw passWord is also sent separately as the channel password.
	 */
	public void connectChannel(String host, int port, String userName, String passWord, int channelId, long roomID) {
		String keystoreFile = "";
		String keystorePassword = "";
		String jsonPassword;
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("appKey", regInfo.appKey);
			jsonObject.put("voichannel_pwd", passWord);
			jsonObject.put("platform", regInfo.platform);
			jsonObject.put("packageName", regInfo.packageName);
			jsonObject.put("mobileId", regInfo.mobileId);
			jsonObject.put("roomId", roomID);
			// If any put fails, the method returns and no connect intent is sent.
			jsonPassword = jsonObject.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return;
		}
		Intent connectionIntent = new Intent(context, AiLiaoService.class);
		connectionIntent.setAction("client.action.CONNECT");
		connectionIntent.putExtra("client.extra.USERNAME", userName);
		connectionIntent.putExtra("client.extra.PASSWORD", jsonPassword);
		connectionIntent.putExtra("client.extra.HOST", host);
		connectionIntent.putExtra("client.extra.PORT", port);
		connectionIntent.putExtra("client.extra.KEYSTORE_FILE", keystoreFile);
		connectionIntent.putExtra("client.extra.KEYSTORE_PASSWORD", keystorePassword);
		connectionIntent.putExtra("clien.extra.CHANNEL_ID", channelId);
		connectionIntent.putExtra("clien.extra.CHANNEL_PASSWORD", passWord);
		// startService delivers the CONNECT action and extras to AiLiaoService whether or not the
		// service is bound.
		context.startService(connectionIntent);
	}

	public List<String> getChannelMemberNames(int channelId) {
		return service.getChannelMemberNames(channelId);
	}

	public MemberInfo getChannelMember(String userId) {
		return service.getChannelMember(userId);
	}

	public void joinChannel(int channelId) {
		service.joinChannel(channelId);
	}

	public void queryMember(String userId) {
		// getUserInfo takes a list, so the single id is wrapped in a one-element list.
		List<String> userNames = new LinkedList<String>();
		userNames.add(userId);
		this.protocolClient.getUserInfo(regInfo.appKey, regInfo.userId, regInfo.packageName, regInfo.platform, userNames);
	}

	public void updateRoomMember(SdkProtocol.ChannelDetail detail, long roomID) {
		// Uses the appKey from detail, not from regInfo, and sends roomID as a decimal string,
		// e.g. 42 becomes "42".
		this.protocolClient.getUsersPermission(detail.appKey, Long.toString(roomID), regInfo.packageName, regInfo.platform, detail.userIds);
	}

	public void enterRoom(long roomID) {
		this.protocolClient.getRoomPermission(regInfo.appKey, Long.toString(roomID), regInfo.packageName, regInfo.platform);
	}

	/**
	 * 成员语音频道权限管理
	 * 
	 * @param manageType
	 *            权限管理类型
	 * @param roomID
	 *            房间ID
	 * @param userInfo
	 *            目标用户
	 */
	public void manageChannelMember(SdkProtocol.ChannelManageType manageType, long roomID, SdkProtocol.UserInfo userInfo) {
		// Kick, mute and deaf types act on the bound service by user id. ElevateAdmin,
		// CancelAdmin, FreedomTalk and AdminTalk call rootOperation with codes "0", "1", "2" and
		// "3". The last two send an empty target user and never read userInfo. Any other type does
		// nothing.
		switch (manageType) {
		case ALSDKChannelManageKickMember: {
			service.kickMember(userInfo.userId);
		}
			break;
		case ALSDKChannelManageElevateAdmin: {
			this.protocolClient.rootOperation(regInfo.appKey, regInfo.userId, Long.toString(roomID), regInfo.packageName, regInfo.platform, "0", userInfo.userId);
		}
			break;
		case ALSDKChannelManageCancelAdmin: {
			this.protocolClient.rootOperation(regInfo.appKey, regInfo.userId, Long.toString(roomID), regInfo.packageName, regInfo.platform, "1", userInfo.userId);
		}
			break;
		case ALSDKChannelManageFreedomTalk: {
			this.protocolClient.rootOperation(regInfo.appKey, regInfo.userId, Long.toString(roomID), regInfo.packageName, regInfo.platform, "2", "");
		}
			break;
		case ALSDKChannelManageAdminTalk: {
			this.protocolClient.rootOperation(regInfo.appKey, regInfo.userId, Long.toString(roomID), regInfo.packageName, regInfo.platform, "3", "");
		}
			break;
		case ALSDKChannelManageMakeMemberMute: {
			service.makeMemberMute(userInfo.userId);
		}
			break;
		case ALSDKChannelManageMakeMemberUnMute: {
			service.makeMemberUnMute(userInfo.userId);
		}
			break;
		case ALSDKChannelManageMakeMemberDeaf: {
			service.makeMemberDeaf(userInfo.userId);
		}
			break;
		case ALSDKChannelManageMakeMemberUndeaf: {
			service.makeMemberUnDeaf(userInfo.userId);
		}
			break;
		case ALSDKChannelManageMakeMemberMuteAndDeaf: {
			service.makeMemberMuteAndDeaf(userInfo.userId);
		}
			break;
		case ALSDKChannelManageMakeMemberUnMuteAndDeaf: {
			service.makeMemberUnMuteAndDeaf(userInfo.userId);
		}
			break;
		default:
			break;
		}
	}

	/**
	 * 自身语音管理
	 * 
	 * @param voiceManage
	 *            管理类型
	 */
	public void setVoiceManage(SdkProtocol.VoiceManageType voiceManage) {
		// Each of the eight types maps to one service call, and any other value is ignored.
		if (voiceManage == SdkProtocol.VoiceManageType.ALSDKVoiceManageStartTalking) {
			service.setRecording(true);
		} else if (voiceManage == SdkProtocol.VoiceManageType.ALSDKVoiceManageStopTalking) {
			service.setRecording(false);
		} else if (voiceManage == SdkProtocol.VoiceManageType.ALSDKVoiceManageSelfDeaf) {
			service.selfDeaf();
		} else if (voiceManage == SdkProtocol.VoiceManageType.ALSDKVoiceManageSelfUnDeaf) {
			service.selfUnDeaf();
		} else if (voiceManage == SdkProtocol.VoiceManageType.ALSDKVoiceManageSelfMute) {
			service.selfMute();
		} else if (voiceManage == SdkProtocol.VoiceManageType.ALSDKVoiceManageSelfUnMute) {
			service.selfUnMute();
		} else if (voiceManage == SdkProtocol.VoiceManageType.ALSDKVoiceManageSelfMuteAndDeaf) {
			service.selfMuteAndDeaf();
		} else if (voiceManage == SdkProtocol.VoiceManageType.ALSDKVoiceManageSelfUnMuteAndDeaf) {
			service.selfUnMuteAndDeaf();
		}
	}

	public void disconnect() {
		// Does nothing when the service is not bound.
		if (service != null) {
			service.disconnect();
		}

	}

	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The cast works only because the binder comes from binding AiLiaoService, whose
			// LocalBinder returns the service itself.
			AiLiaoService service = ((AiLiaoService.LocalBinder) binder).getService();// 连接到服务
			AiLiaoManager.this.service = service;
			AiLiaoManager.this.service.registerObserver(callback);
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Android calls this when the service connection is lost unexpectedly; the same
			// callback registered on connect is removed before the reference is dropped.
			AiLiaoManager.this.service.unregisterObserver(callback);
			AiLiaoManager.this.service = null;
		}
	};

}
