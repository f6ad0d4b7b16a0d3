package com.evsara.snsutils;

public interface SNSPushServiceListener
{
	public String getUserID();

	public String getPackageID();

	// the activity a push notification opens
	public Class getIntentClass();

	public String getAppID();

	public String getKHMACPrefix();
}
