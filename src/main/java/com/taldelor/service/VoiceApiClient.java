/*
 * Runs a small set of user and room requests against one HTTP endpoint on a background pool and
 * turns each JSON reply into callback events. Each public request method wraps its arguments in a
 * Runnable task and submits it to a shared four-thread executor. The task builds a parameter map
 * with a method name and sends it through postRequest. It then reads the reply's status field and
 * reports a result through onChannelEvent on 200, or through onError otherwise. postRequest and
 * every task report through the same callback field, so setDataCallback has to be called before
 * any request is submitted. Results arrive on pool threads, not the caller's thread, and in no
 * fixed order.
 */
package com.taldelor.service;

import com.taldelor.api.voichannel.MemberType;
import com.taldelor.service.SdkProtocol.ErrorMsgType;
import com.taldelor.service.SdkProtocol.MessageType;
import com.taldelor.service.SdkProtocol.WebManageType;
import com.taldelor.set.Globals;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VoiceApiClient {
	/**
	 * Static, so it is shared by every instance; each constructor call overwrites it with its own
	 * argument.
	 */
	public static AiLiaoManager sdk;
	private ApiEventBridge callback;
	/**
	 * Four worker threads: up to four requests are in flight at once, and later submissions wait
	 * in the executor's queue.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(4);
	/**
	 * Asks the server for a room's level and translates it into a talking-mode event.
	 */
	public class RoomPermissionTask implements Runnable {
		private String appKey;
		private String packageName;
		private String roomId;
        private String platform;
		public RoomPermissionTask(String appKey,String roomId,String packageName, String platform) {
			this.appKey = appKey;
			this.packageName = packageName;
			this.roomId = roomId;
			this.platform = platform;
		}

		@Override
		public final void run() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("method", "getRoomPermission");
			params.put("appKey", appKey);
			params.put("roomId", roomId);
            params.put("packageName", packageName);
            params.put("platform", platform);

			String strUrl = "https://voice-api.example:8080/respApi/user";
			String retData = postRequest(strUrl, params, RequestType.GetRoomPermission);
			if (retData != null) {
                int iStatus;
				// Stays -1 unless the reply has status 200, so a non-200 reply never reaches the
				// level checks.
				int iRoomLevel = -1;
                try {
                    JSONObject jsonObject = new JSONObject(retData);
                    String status = jsonObject.getString("status");
                    iStatus = Integer.parseInt(status);
                    if(iStatus == 200) {
                        String roomLevel = jsonObject.getString("roomLevel");
                        iRoomLevel = Integer.parseInt(roomLevel);
                    }
                } catch (JSONException e1) {
					// A reply that is not JSON, or lacks status or roomLevel, is reported as error
					// 500 and ends the task.
					callback.onError(ErrorMsgType.ALSDKErrorMsgConnectionTrust,500);
					return;
                }
				if(iStatus == 200) {
					// Level 3 maps to admin talk and level 2 to freedom talk; any other level
					// sends no event at all.
					if(iRoomLevel == 3)
						callback.onChannelEvent(MessageType.ALSDKMsgChannelTalkingModeState, WebManageType.AiLiaoSDKWebManageTypeAdminTalk);
					else if(iRoomLevel == 2)
						callback.onChannelEvent(MessageType.ALSDKMsgChannelTalkingModeState, WebManageType.AiLiaoSDKWebManageTypeFreedomTalk);
				} else {
					callback.onError(ErrorMsgType.ALSDKErrorMsgChannelGetTalkingModeType, iStatus);
				}

			}
		}
	}

	/**
	 * Fetches the level of each listed user in a room and delivers them as a map from user name to
	 * MemberType.
	 */
	public class UsersPermissionTask implements Runnable {
		private String appKey;
		private String roomId;
		private JSONArray userIds = new JSONArray();
		String platform;
		String packageName;
		public UsersPermissionTask(String appKey,String roomId,String packageName,
								   String platform, JSONArray userIds) {
			this.appKey = appKey;
			this.roomId = roomId;
			this.userIds = userIds;
			this.packageName = packageName;
			this.platform = platform;
		}

		@Override
		public final void run() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("method", "getUsersPermission");
			params.put("appKey", appKey);
			params.put("roomId", roomId);
            params.put("platform", platform);
            params.put("packageName", packageName);
			// The ids are sent as one JSON array text, e.g. ["a","b"], which postRequest then
			// URL-encodes like any other value.
			params.put("userList", userIds.toString());

			String strUrl = "https://voice-api.example:8080/respApi/user";
			String retData = postRequest(strUrl, params, RequestType.RootOperation);
			if (retData != null) {
				Map<String, MemberType> memberTypes = new HashMap<>();
                int iStatus;
				try {
                    JSONObject jsonObject = new JSONObject(retData);
                    String status = jsonObject.getString("status");
                    // userLevels is read before the status is checked, so a reply without it falls
                    // into the JSON catch and reports 500 even when the status is not 200.
                    String userData = jsonObject.getString("userLevels");
                    iStatus = Integer.parseInt(status);
                    if(iStatus == 200) {
                        JSONArray userListPermission = new JSONArray(userData);
                        for(int index = 0; index < userListPermission.length();index++){
                            JSONObject userPermission = userListPermission.getJSONObject(index);
                            String userGameName = userPermission.getString("userGameName");
                            int type = Integer.parseInt(userPermission.getString("userLevel"));
                            // Level 0 is President, 1 Administrator and 2 Common; other levels are
                            // skipped, and a repeated name keeps the last level seen.
                            if(type == 0)
                                memberTypes.put(userGameName, MemberType.President);
                            else if(type == 2)
                                memberTypes.put(userGameName, MemberType.Common);
                            else if(type == 1)
                                memberTypes.put(userGameName, MemberType.Administrator);
                        }
                    }
                } catch (JSONException e1) {
					callback.onError(ErrorMsgType.ALSDKErrorMsgConnectionTrust,500);
					return;
                }
				if(iStatus == 200) {
					// On 200 the map is delivered even when it is empty, e.g. when the server
					// returns no entries.
					callback.onChannelEvent(MessageType.ALSDKMsgChannelGetMembersType, memberTypes);
				} else {
					callback.onError(ErrorMsgType.ALSDKErrorMsgGetChannelMemberType, iStatus);
				}
			}
		}
	}

	/**
	 * Sends a new nickname for one user; only failures are reported, and success produces no
	 * callback.
	 */
	public class ModifyUserInfoTask implements Runnable {
		String appKey;
		String userGameName;
		String packageName;
		String platform;
		String nickname;

		public ModifyUserInfoTask(String appKey, String userGameName, String packageName,
								  String platform, String nickname) {
			this.appKey = appKey;
			this.userGameName = userGameName;
			this.packageName = packageName;
			this.platform = platform;
			this.nickname = nickname;
		}

		@Override
		public final void run() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("method", "modifyUserInfo");
			params.put("appKey", appKey);
			params.put("userGameName", userGameName);
			params.put("platform", platform);
			params.put("packageName", packageName);
			params.put("nickname", nickname);

			String strUrl = "https://voice-api.example:8080/respApi/user";
			String retData = postRequest(strUrl, params, RequestType.RootOperation);
			if (retData != null) {
				int iStatus;
				try {
					JSONObject jsonObject = new JSONObject(retData);
					String status = jsonObject.getString("status");
					iStatus = Integer.parseInt(status);
					// Success needs no event, so this branch is empty and only a non-200 status
					// reaches onError.
					if (iStatus == 200) {

					}else {
						callback.onError(ErrorMsgType.ALSDKErrorMsgConnectionTrust, iStatus);
					}
				} catch (JSONException e1) {
					callback.onError(ErrorMsgType.ALSDKErrorMsgConnectionTrust,500);
					return;
				}
			}
		}
	}

	/**
	 * Fetches nicknames for the listed users and delivers them as a map from user name to
	 * nickname.
	 */
	public class UserInfoTask implements Runnable {
		String appKey;
		String userGameName;
		String packageName;
		String platform;
		JSONArray userIds;
		public UserInfoTask(String appKey,String userGameName,String packageName,
							String platform,JSONArray userIds) {
			this.appKey = appKey;
			this.userGameName = userGameName;
			this.packageName = packageName;
			this.platform = platform;
			this.userIds = userIds;
		}

		@Override
		public final void run() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("method", "getUserInfo");
			params.put("appKey", appKey);
			params.put("userGameName", userGameName);
			params.put("platform", platform);
			params.put("packageName", packageName);

			params.put("userList", userIds.toString());

			String strUrl = "https://voice-api.example:8080/respApi/user";
			String retData = postRequest(strUrl, params, RequestType.RootOperation);
			if (retData != null) {
				// Logs the raw reply text before parsing.
				Globals.logDebug(this, "get userinfo: " + retData);
				Map<String, String> memberInfo = new HashMap<> ();
				int iStatus;
				try {
					JSONObject jsonObject = new JSONObject(retData);
					String status = jsonObject.getString("status");
					String userData = jsonObject.getString("userinfoList");
					iStatus = Integer.parseInt(status);
					if(iStatus == 200) {
						JSONArray userinfoList = new JSONArray(userData);
						// An empty list ends the task silently: neither onChannelEvent nor onError
						// is called.
						if(userinfoList.length() < 1)
							return;
						for(int index = 0; index < userinfoList.length();index++){
							JSONObject userEntry = userinfoList.getJSONObject(index);
							String userGameName = userEntry.getString("userGameName");
							String nickname = userEntry.getString("nickname");
							memberInfo.put(userGameName, nickname);
						}
					}
				} catch (JSONException e1) {
					callback.onError(ErrorMsgType.ALSDKErrorMsgConnectionTrust,500);
					return;
				}
				if(iStatus == 200) {
					callback.onChannelEvent(MessageType.ALSDKMsgChannelGetMembersInfo, memberInfo);
				} else {
					callback.onError(ErrorMsgType.ALSDKErrorMsgConnectionTrust,iStatus);
				}
			}
		}
	}

	/**
	 * Performs one admin action on a target user or on the room, chosen by the operation code
	 * string.
	 */
	public class RootOperationTask implements Runnable {
		private String appKey;
		private String userGameName;
		private String roomId;
		private String operation;
		private String targetUserGameName;
		String platform;
		String packageName;
		public RootOperationTask(String appKey,String userGameName,String roomId,
								 String packageName,String platform,
								 String operation,String targetUserGameName) {
			this.appKey = appKey;
			this.userGameName = userGameName;
			this.roomId = roomId;
			this.operation = operation;
			this.targetUserGameName = targetUserGameName;
			this.packageName = packageName;
			this.platform = platform;
		}

		@Override
		public final void run() {
			Map<String, String> params = new HashMap<String, String>();
			params.put("method", "rootOperation");
			params.put("appKey", appKey);
			params.put("roomId", roomId);
			params.put("userGameName", userGameName);
			params.put("operation", operation);
			params.put("platform", platform);
			params.put("packageName", packageName);
			params.put("tartgetUserGameName", targetUserGameName);

			String strUrl = "https://voice-api.example:8080/respApi/user";
			String retData = postRequest(strUrl, params, RequestType.RootOperation);
			if (retData != null) {
                int iStatus;
				try {
                    JSONObject jsonObject = new JSONObject(retData);
                    String status = jsonObject.getString("status");
                    iStatus = Integer.parseInt(status);
                } catch (JSONException e1) {
					callback.onError(ErrorMsgType.ALSDKErrorMsgConnectionTrust,500);
					return;
                }
				if(iStatus == 200) {
					// Codes map to events: 0 elevate admin, 1 cancel admin, 2 freedom talk mode, 3
					// admin talk mode; any other code produces no event, and the event payload
					// here is always null.
					if ("0".equals(operation)) {
						callback.onChannelEvent(
								MessageType.ALSDKMsgChannelManageElevateAdmin, null);
					} else if ("1".equals(operation)) {
						callback.onChannelEvent(
								MessageType.ALSDKMsgChannelManageCancelAdmin, null);
					} else if ("2".equals(operation)) {
						callback.onChannelEvent(
								MessageType.ALSDKMsgChannelFreedomTalkModeSucceed, null);
					} else if ("3".equals(operation)) {
						callback.onChannelEvent(
								MessageType.ALSDKMsgChannelAdminTalkModeSucceed, null);
					}
				} else {
					// Failures are grouped: codes 0 and 1 share the elevate/cancel admin error, 2
					// and 3 share the talk-mode error, and any other code reports nothing.
					if ("0".equals(operation) || "1".equals(operation)) {
						callback.onError(ErrorMsgType.ALSDKErrorMsgGetChannelElevateCancelAdmin, iStatus);
					} else if ("2".equals(operation) || "3".equals(operation)) {
						callback.onError(ErrorMsgType.ALSDKErrorMsgChannelTalkModeType, iStatus);
					}
				}
			}
		}
	}

	/**
	 * Queues the task and returns at once; the outcome arrives later through the callback on a
	 * pool thread.
	 */
	public void rootOperation(
			String appKey,  String userGameName, String roomId,
			String packageName,String platform,String operation,String targetUserGameName) {
		RootOperationTask task = new RootOperationTask(appKey, userGameName, roomId,
				packageName, platform, operation, targetUserGameName);
		executor.submit(task);
	}

	public void getRoomPermission(String appKey,String roomId,String packageName,String platform) {
		RoomPermissionTask task = new RoomPermissionTask(appKey,roomId,packageName,platform);
		executor.submit(task);
	}

	public void getUsersPermission(
			String appKey,String roomId,String packageName,
			String platform, List<String> userIds) {
		// The list is wrapped in a JSONArray here so the task can serialise it as JSON text.
		JSONArray users = new JSONArray(userIds);
		UsersPermissionTask task = new UsersPermissionTask(appKey, roomId, packageName, platform, users);
		executor.submit(task);
	}

	public void modifyUserInfo(String appKey,String userGameName,String packageName,
							   String platform,String nickname){
		ModifyUserInfoTask task = new ModifyUserInfoTask(appKey, userGameName, packageName, platform, nickname);
		executor.submit(task);
	}

	public void getUserInfo(
			String appKey,String userGameName,String packageName,
			String platform,List<String> userIds){
		JSONArray users = new JSONArray(userIds);
		UserInfoTask task = new UserInfoTask(appKey,userGameName,packageName,platform,users);
		executor.submit(task);
	}

	/**
	 * Stores the manager in the static sdk field; the callback stays null until setDataCallback is
	 * called.
	 */
	public VoiceApiClient(AiLiaoManager ailiaosdk) {
		sdk = ailiaosdk;
	}

	public void setDataCallback(ApiEventBridge dataCallback) {
		callback = dataCallback;
	}

	public enum RequestType {
		RegisteUser, RootOperation,GetUsersPermission,GetRoomPermission,
	}


	// Sends the params as a form-encoded POST body; returns the response text, or reports the failure
	// to the callback and returns null.
	public String postRequest(String strUrl, Map<String, String> params, RequestType requestType) {
		HttpURLConnection conn = null;

		// Builds key=value pairs joined by &, in whatever order the HashMap yields them; e.g.
		// {a=1, b=x y} becomes a=1&b=x+y.
		StringBuffer param = new StringBuffer();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()){
				param.append(entry.getKey());
				param.append("=");
				try {
					// Only values are encoded; keys go in as given. String.valueOf turns a null
					// value into the text null.
					param.append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					param.append(entry.getValue());
				}
				param.append("&");
			}
			// Drops the trailing & left by the loop.
			param.setLength(param.length()-1);
		}

		try {
			URL url = new URL(strUrl);
			conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The body is written, flushed and closed before getInputStream, which sends the
			// request and waits for the reply.
			OutputStreamWriter output = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
			output.write(param.toString());
			output.flush();
			output.close();

			// For an HTTP error status getInputStream throws, so the failure goes to the catch
			// below instead of returning the error body.
			InputStream is = conn.getInputStream();

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int len = -1;
			// Reads the reply in 1024-byte chunks until end of stream. It then decodes the whole
			// byte array at once as UTF-8, so multi-byte characters split across chunks stay
			// intact.
			while ((len = is.read(buffer)) != -1) {
				baos.write(buffer, 0, len);
			}
			byte[] data = baos.toByteArray();
			String ret = new String(data, "utf-8");
			return ret;
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception, such as a malformed URL or an I/O error, is reported with the
			// exception object, and the method returns null. Each task treats null as no reply and
			// skips its own handling.
			callback.onError(ErrorMsgType.ALSDKErrorMsgTranferException, e);
		} finally {
			// Runs on both the return path and the error path, releasing the connection.
			if (conn != null)
				conn.disconnect();
		}
		return null;
	}

}
