/*
 * Wraps a voice-chat SDK behind a lazily created singleton. init registers the activity and a
 * Listener with LoginInfoManager once, and the other public methods pass talk and channel commands
 * through to its API. joinChannel sets the login info and joins one fixed channel. SDK events come
 * back through Listener, which shows toasts, forwards join, exit and mute results to the game data
 * listener, and updates entries in LoginInfoManager's shared user list.
 */
package com.evsara.snsutils;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.taldelor.api.voichannel.ErrorType;
import com.taldelor.api.voichannel.LoginInfo;
import com.taldelor.api.voichannel.MemberInfo;
import com.taldelor.api.voichannel.MemberType;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.api.voichannel.VoiChannelAPIListener;
import com.taldelor.example.LoginInfoManager;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SNSVoiChannelHelper extends SNSPluginBase
{
	private static SNSVoiChannelHelper helper = null;
	private Activity context = null;
	/**
	 * Makes init one-shot, so later calls keep the first activity.
	 */
	private boolean isInitialized = false;
	
	public static SNSVoiChannelHelper getHelper()
	{
		if(helper == null)
		{
			helper = new SNSVoiChannelHelper();
		}
		
		return helper;
	}

	public void init(Activity cxt)
	{
		if(!isInitialized)
		{
			context = cxt;
			
			String appKey = "YOUR_TALDELOR_APP_KEY";
			
			LoginInfoManager.getHelper().init(cxt, appKey);
			
			// The listener registered here reads the activity stored just above when it shows
			// toasts or checks isFinishing.
			LoginInfoManager.getHelper().setmProxy(new Listener());
			
			Log.d("VoiChannel", "VoiChannel init appkey:"+appKey);
			
			isInitialized = true;
		}
	}
	
	/**
	 * startTalking, stopTalking and exitChannel forward directly to the SDK object held by
	 * LoginInfoManager.
	 */
	public void startTalking()
	{
		LoginInfoManager.getHelper().getVoichannelapi().startTalking();
	}
	
	public void stopTalking()
	{
		LoginInfoManager.getHelper().getVoichannelapi().stopTalking();
	}
	
	public void exitChannel()
	{
		LoginInfoManager.getHelper().getVoichannelapi().exitChannel();
	}
	
	public void joinChannel()
	{
		LoginInfo info = new LoginInfo();
		
		String appKey = LoginInfoManager.getHelper().getAppKey();
		Random random = new Random(System.currentTimeMillis());
		// Fallback ID for users without one, e.g. a nextInt of -123456 gives 456 + 1 = 457.
		int    randomId = Math.abs(random.nextInt()) % 1000 + 1;
		
		String userid = SNSConfigManager.getConfigManager().getCurrentUserID();
		
		if(userid == null || userid.length() == 0)
		{
			userid = ""+ randomId;
		}
		
		info.setUserId(userid);
		// The user ID also serves as the nickname.
		info.setNickname(userid);

		// Sets back the same app key that was read above.
		LoginInfoManager.getHelper().setAppKey(appKey);
		LoginInfoManager.getHelper().setUsername(userid);
		LoginInfoManager.getHelper().setNickname(userid);
		
		LoginInfoManager.getHelper().getVoichannelapi().setLoginInfo(info);
		
		// The channel ID is a fixed string, so every caller joins the same channel.
		String currentChannel = "MjNAMTA0QDU0LjE5MS4yNy4yMzdANjQ3NDI=";
		
		LoginInfoManager.getHelper().setChannelID(currentChannel);
		
		LoginInfoManager.getHelper().getVoichannelapi().joinChannel(currentChannel);
	}
	
	public class Listener implements VoiChannelAPIListener
	{
		public void onExit(boolean success) 
		{
		
		}

		public void onGetChannelMember(MemberInfo member) 
		{
		
		}

		public void onJoinChannel(boolean success) 
		{
			// A toast shows for either outcome, and then the game data listener is told the
			// result.
			if(success)
			{
				Toast.makeText(context,"You have joined the chat channel. If you are in the top 3, you will" +
						" be able to speak to other players using your device's microphone.",Toast.LENGTH_SHORT).show();
			    
			}
			else 
			{
				Toast.makeText(context,"joined channel: "+success,Toast.LENGTH_SHORT).show();
			}
			
			SNSGameDataListener lsn = SNSConfigManager.getConfigManager().getGameDataListener();
			lsn.onJoinVoiChannel(success);
		}

		public void onRemoveChannelMember(String userId) 
		{
			if(context.isFinishing()) return;
		}

		public void onSilencedStateChanged(boolean isSilence,
				String userId) 
		{
			if(context.isFinishing()) return;
			// Iterate through user list and update the specified user
			List<Map<String, Object>> userlist = LoginInfoManager.getHelper().getUserList();
			Iterator<Map<String, Object>> it = userlist.iterator();
			while(it.hasNext()) {
				Map<String, Object> user = it.next();
				String uid = (String) user.get("UserId");
				if( uid.equals(userId) ) {
					user.put("Silence", isSilence);
					break;
				}
			}
		}

		public void onMuteStateChanged(boolean isMute) 
		{
			if(context.isFinishing()) return;
			
			SNSGameDataListener lsn = SNSConfigManager.getConfigManager().getGameDataListener();
			lsn.onVoiMuteStateChanged(isMute);
		}

		public void onStartTalking(String userId) 
		{
			Log.d("VoiceChannel", "onStartTalking "+userId);

			if(context.isFinishing()) return;
			
			// Iterate through user list and update the specified user
			List<Map<String, Object>> userlist = LoginInfoManager.getHelper().getUserList();
			// Same lookup as onSilencedStateChanged; the first matching user is marked as
			// speaking.
			Iterator<Map<String, Object>> it = userlist.iterator();
			
			while(it.hasNext()) 
			{
				Map<String, Object> user = it.next();
				String uid = (String) user.get("UserId");
				
				if( uid.equals(userId) ) 
				{
					user.put("SpeakState", true);
					break;
				}
			}
		}

		public void onStopTalking(String userId) 
		{
			Log.d("VoiceChannel", "onStopTalking "+userId);

			if(context.isFinishing()) return;
			
			// Iterate through user list and update the specified user
			List<Map<String, Object>> userlist = LoginInfoManager.getHelper().getUserList();
			// Clears the SpeakState that onStartTalking set, for the first matching user.
			Iterator<Map<String, Object>> it = userlist.iterator();
			
			while(it.hasNext()) 
			{
				Map<String, Object> user = it.next();
				String uid = (String) user.get("UserId");
				
				if (uid.equals(userId)) 
				{
					user.put("SpeakState", false);
					break;
				}
			}
		}

		public void notifyChannelMemberTypes(Map<String, MemberType> typeMap) 
		{
			if(context.isFinishing()) return;
			
			// Assign MemberType to user list
			List<Map<String, Object>> userlist = LoginInfoManager.getHelper().getUserList();
			// Unlike the talk callbacks, this visits every entry: listed users get their type and
			// all others are reset to Common.
			Iterator<Map<String, Object>> it = userlist.iterator();
			while(it.hasNext()) 
			{
				Map<String, Object> user = it.next();
				String uid = (String) user.get("UserId");
				
				if( typeMap.containsKey(uid) ) 
				{
					user.put("MemberType", typeMap.get(uid));
				}
				else 
				{
					user.put("MemberType", MemberType.Common);
				}
			}
		}

		public void notifyChannelTalkMode(TalkMode talkMode) 
		{
			if(context.isFinishing()) return;
		}

		/**
		 * Once the activity is finishing, this skips everything, including the game callback.
		 */
		@Override
		public void onExitChannel(boolean success) 
		{
			if(context.isFinishing()) return;
			
			if(success)
			{
				Toast.makeText(context,"You have exited channel.",Toast.LENGTH_SHORT).show();
			}
			else 
			{
				Toast.makeText(context,"Exit channel: "+success,Toast.LENGTH_SHORT).show();
			}
			
			SNSGameDataListener lsn = SNSConfigManager.getConfigManager().getGameDataListener();
			lsn.onExitChannel(success);
		}
		
		public void onError(ErrorType errorType) 
		{
			if(context.isFinishing()) return;
			
			// Known error types show their name in a toast; any other type shows "Error" followed
			// by the enum's text.
			if (errorType == ErrorType.ErrorAppNotExsit) {
				Toast.makeText(context.getApplicationContext(),"ErrorAppNotExsit",Toast.LENGTH_SHORT).show();
			} else if (errorType == ErrorType.ErrorChannelIsFull) {
				Toast.makeText(context.getApplicationContext(),"ErrorChannelIsFull",Toast.LENGTH_SHORT).show();
			} else if (errorType == ErrorType.ErrorInvalidUserID) {
				Toast.makeText(context.getApplicationContext(),"ErrorInvalidUserID",Toast.LENGTH_SHORT).show();
			} else if (errorType == ErrorType.ErrorUserIDInUse) {
				Toast.makeText(context.getApplicationContext(),"ErrorUserIDInUse",Toast.LENGTH_SHORT).show();
			} else if (errorType == ErrorType.ErrorNetworkInvalid) {
				Toast.makeText(context.getApplicationContext(),"ErrorNetworkInvalid",Toast.LENGTH_SHORT).show();
			} else if (errorType == ErrorType.ErrorServerIsFull) {
				Toast.makeText(context.getApplicationContext(),"ErrorServerIsFull",Toast.LENGTH_SHORT).show();
			} else if (errorType == ErrorType.ErrorPermissionDenial) {
				Toast.makeText(context.getApplicationContext(),"ErrorPermissionDenial",Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(context.getApplicationContext(),"Error"+errorType,Toast.LENGTH_SHORT).show();
			} 
		}
	}
}
