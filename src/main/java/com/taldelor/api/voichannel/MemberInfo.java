/*
 * Mutable per-member record with public id, nickname and silenced fields.
 */
package com.taldelor.api.voichannel;

public class MemberInfo {
	public String userId = "";		// 用户ID
	public boolean silenced = false; // 是否被禁言
	public String nickname = ""; 	// 用户昵称	
}
