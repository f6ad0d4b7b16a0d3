/*
 * Gives one shared entry point that hands each call straight on to a single ChannelService, which
 * it creates along with itself. Events come back through the VoiChannelAPIListener objects
 * registered here, which are stored by that service. Only joinChannel changes its argument first:
 * it Base64-decodes the channel text before passing it on. The other methods only forward to the
 * service.
 */
package com.taldelor.api.voichannel;

import android.content.Context;
import android.util.Base64;

import com.taldelor.service.ChannelService;

import java.io.UnsupportedEncodingException;

public class VoiChannelAPI {
	private ChannelService service = new ChannelService();	
	/**
	 * Set on the first getInstance call; later calls return this same object and so share one
	 * ChannelService.
	 */
	private static VoiChannelAPI instance;
	
	private VoiChannelAPI() {}
	
	public static VoiChannelAPI getInstance() {
		if (instance == null) {
			instance = new VoiChannelAPI();
		}
		return instance;
	}
	
	/**
	 * 初始化
	 */
	public void init(Context context, String appKey)
	{
		service.init(context, appKey);
	}
	
	/**
	 * 设置用户登录到电台的信息
	 */
	public void setLoginInfo(LoginInfo userInfo) {		
		service.login(userInfo);
	}	
	
	/**
	 * 注销
	 */
	public void exit(){
		service.leave();
	}
	
	/**
	 * 加入频道
	 */
	public void joinChannel(String channelInfo) {
		// Starts as the raw argument, so if UTF-8 is reported unsupported the undecoded text is
		// what gets joined.
		String tmpStr = channelInfo;
		try {
			// Treats the argument as Base64 of UTF-8 text; for example "aGk=" becomes "hi" before
			// reaching the service.
			tmpStr = new String(Base64.decode(channelInfo.getBytes("utf-8"), Base64.DEFAULT),
					"utf-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		service.joinChannel(tmpStr);
	}
	
	/**
	 * 离开频道
	 */
	public void exitChannel() {
		service.exitChannel();
	}
	
	/**
	 * 踢人
	 */
	public void kickMember(String userID) {
		service.kickMember(userID);
	}
	
	/**
	 * 开始说话
	 */
	public void startTalking(){
		service.startTalking();
	}
	
	/**
	 * 停止说话
	 */
	public void stopTalking(){
		service.stopTalking();
	}
	
	/**
	 * 解除用户禁言
	 */
	public void unsilence(String userid){
		service.unmuteMember(userid);
	}
	
	/**
	 * 禁止用户发言
	 */
	public void silence(String userid){
		service.muteMember(userid);
	}	

	/**
	 * 静音自己
	 */
	public void mute(){
		service.muteAndDeafenSelf();
	}		
	
	/**
	 * 取消静音
	 */
	public void restore(){
		service.unmuteAndUndeafenSelf();
	}	
	
	/**
	 * 设置用户为管理员
	 */
	public void elevate(String userid){
		service.elevateAdmin(userid);
	}		

	/**
	 * 取消用户管理员权限
	 */
	public void demote(String userid){
		service.cancelAdmin(userid);
	}	
	
	/**
	 * 设置频道对讲模式
	 */
	public void setChannelTalkMode(TalkMode talkmode){
		this.service.setTalkMode(talkmode);
	}
	
	/**
	 * 添加到事件回调队列
	 */
	public void addListener(VoiChannelAPIListener listener) {
		this.service.addListener(listener);
	}
	
	/**
	 * 从事件回调队列种移除指定回调接口
	 */
	public boolean removeListener(VoiChannelAPIListener listener) {
		// Returns whatever the service reports for the removal, passed through unchanged.
		return this.service.removeListener(listener);
	}
	
	/**
	 * 清空事件回调队列
	 */
	public boolean removeAllListeners() {
		return this.service.removeAllListeners();
	}
}
