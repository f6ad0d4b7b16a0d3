/*
 * Plain holder for the user id, nickname and password passed to VoiChannelAPI.setLoginInfo; each
 * field starts as an empty string until a constructor or setter replaces it.
 */
package com.taldelor.api.voichannel;

public class LoginInfo {
	private String userId = "";		// 开发者登录用户身份标识
	private String nickname = ""; 	// 用户昵称
	private String password = ""; 	// 用户密码
	
	public LoginInfo(String userID, String nickname, String password) {
		super();
		this.userId = userID;
		this.nickname = nickname;
		this.password = password;
	}

	/**
	 * Uses the user id as the nickname too, and leaves the password empty; for example,
	 * LoginInfo("u1") gives nickname "u1" and password "".
	 */
	public LoginInfo(String userID) {
		super();
		this.userId = userID;
		this.nickname = this.userId;
	}
	
	public LoginInfo(){	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
	
	
}
