package com.evsara.snsutils;

import org.json.JSONObject;

public interface SNSFacebookListener
{
	public void onReceivedFrdRequest(String fid, String type);

	public void addFBMessage(String msgid, String uid, String data, String message, String name);

	public void clearFBMessage();

	public void onFacebookEachLoginFinished(boolean isSucceeded);

	public JSONObject getCustomInfoForFacebookRanking();

	public void onFacebookPublishFeedSuccess();

	public void setFacebookUserInfo(boolean success, String uid, String name, String token);

	public void setUserProfile(String name, String gender, String locale);

	public void setUserProfile(String fbid, String name, String gender, String locale);

	public void setFbPlayerInfo(String fid, String name);
}
