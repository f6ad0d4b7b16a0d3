/*
 * Callback contract that takes a channel ID and a user name.
 */
package com.taldelor.service;

public interface ServiceObserver {

	void setChannelId(int channelID);

	void setUserName(String userName);

}
