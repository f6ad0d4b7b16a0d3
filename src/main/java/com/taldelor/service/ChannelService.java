/*
 * Tracks one user's voice-channel session on top of a shared client object. Public action methods
 * check that init has stored an app key and, for most of them, that event 0 has marked the user as
 * logged in, and then forward the request to the client. dispatchMessage takes numbered events: it
 * changes the session fields at once on the calling thread, then posts listener callbacks to the
 * main looper. The fields channelId, loggedIn, the mute flags, members and talkingUsers are shared
 * by both paths. The calls must come in order: init, then login, then joinChannel; each step reads
 * what the one before it stored.
 */
package com.taldelor.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.taldelor.api.voichannel.ErrorType;
import com.taldelor.api.voichannel.LoginInfo;
import com.taldelor.api.voichannel.MemberInfo;
import com.taldelor.api.voichannel.MemberType;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.api.voichannel.VoiChannelAPIListener;
import com.taldelor.net.NetworkManager;
import com.taldelor.set.Globals;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class ChannelService
{
    /**
     * Set only by login, and only after init has run. joinChannel throws if it is still null, and
     * event 0 reads the user id and nickname from it, so event 0 arriving before a successful
     * login throws NullPointerException.
     */
    private LoginInfo loginInfo;
    
    /**
     * Holds the values parsed from the last join string; it has no connection to the channelId
     * field below, which changes only on event 2.
     */
    private ChannelParams channelParams;
    
    /**
     * Package-private; leave sets it to true.
     */
    boolean started = false;
    
    /**
     * Event 0 copies the login user id here. Events 3 to 12 compare member ids against it to tell
     * self from others. A network error (event 13) clears it.
     */
    private String selfUserId = "";
    /**
     * A channel id of 1 (the lobby) means there is no active channel. While it holds, talking,
     * room refresh and events 3, 5, 6, 9, 10, 11 and 12 are ignored. Event 2 sets it, and removal
     * of self or a network error puts it back to 1.
     */
    private int channelId = 1;
    /**
     * Silence put on self by another member: events 5 and 6 set and clear it only when the member
     * is self. It is reset by self-removal (event 4) and by a network error.
     */
    private boolean muted = false;
    /**
     * Set by muteAndDeafenSelf and unmuteAndUndeafenSelf before the client call. Self-removal in
     * event 4 leaves it as it is, and only a network error (event 13) resets it.
     */
    private boolean selfMuted = false;
    /**
     * Changed by event 12. Together with a Common memberType, AdministratorOnly blocks talking in
     * updateTalkPermission.
     */
    private TalkMode talkMode = TalkMode.Freedom;
    /**
     * Self's role, taken by event 11 from the entry for selfUserId, or Common when there is none.
     */
    private MemberType memberType = MemberType.Common;
    /**
     * Channel members keyed by user id. Event 3 fills it on the main thread, and self is stored
     * too. It is cleared by event 2, by self-removal and by a network error. Events 5, 6, 9 and 10
     * tell listeners about an id only when it is present here.
     */
    private Map<String,MemberInfo> members = new HashMap<String,MemberInfo>();
    /**
     * Ids already announced through onStartTalking; only the key matters, since the value is
     * always true. It suppresses duplicate start callbacks, and event 9 or notifyStopTalking drops
     * an id again. Event 2 clears it.
     */
    private Map<String,Boolean> talkingUsers = new HashMap<String,Boolean>();
    /**
     * Becomes true when event 10 for self passes the permission check. When self is later reported
     * talking without permission, it lets event 10 send exactly one stop notice.
     */
    private boolean wasTalking = false;
    /**
     * Recomputed and pushed to the client only by updateTalkPermission. Events 4 and 13 set it to
     * false directly, without telling the client.
     */
    private boolean canTalk = false;
    /**
     * Snapshot of canTalk taken by events 11 and 12 just before the recompute, so a stop notice
     * goes out only on a change from true to false.
     */
    private boolean previousCanTalk = false;
    /**
     * True after event 0, false after event 1 or a network error. Channel actions check it; when
     * it is false they dispatch event 13 with ErrorNetworkInvalid instead of calling the client.
     */
    private boolean loggedIn = false;
    /**
     * Bound to the main looper. Every listener callback in dispatchMessage is posted through it,
     * so callbacks run on the UI thread in the order they were dispatched.
     */
    private Handler handler = null;
    /**
     * Null until init. Most public methods do nothing while it is null, and login also needs it.
     */
    private String appKey = null;
    /**
     * Application context stored by init. login reads ANDROID_ID and the package name from it.
     */
    private Context context;
    /**
     * Shared instance taken from getInstance, so every ChannelService talks to the same client.
     */
    private AiLiaoManager client;
    /**
     * Vector that is changed under synchronized(this) by the add and remove methods. The posted
     * runnables iterate it on the main thread.
     */
    private List<VoiChannelAPIListener> listeners;
    /**
     * Built with this service and the client, and handed to bindService in init.
     */
    private ApiEventBridge callback;

    /**
     * Sets up the listener list, the client, the callback bridge and the main-thread handler, but
     * does not connect anything; init must still be called.
     */
    public ChannelService()
    {
        super();
        listeners = new Vector<VoiChannelAPIListener>();
        client = AiLiaoManager.getInstance();
        callback = new ApiEventBridge(this,client);
        
        if(handler == null)
        {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Log in the System, register the user with the app key, user id,
     * device id and package name
     *
     * @param loginfo
     */
    public void login(LoginInfo loginfo)
    {
        // Both values come from init. Without them the call returns silently and loginInfo stays
        // null, so a later joinChannel throws.
        if(appKey != null && context != null)
        {
            this.loginInfo = loginfo;
            SdkProtocol.ServerInfo regInfo = new SdkProtocol.ServerInfo();
            regInfo.appKey = appKey;
            regInfo.userId = loginfo.getUserId();
            // ANDROID_ID is the per-device identifier from Settings.Secure; it is sent as the
            // mobile id.
            regInfo.mobileId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
            regInfo.platform = "android";
            regInfo.packageName = context.getPackageName();
            client.setRegInfo(regInfo);
        }
    }

    /**
     * Check if the userId belongs to current channel
     *
     * @param userID
     */
    public boolean containsMember(String userID)
    {
        // Reads members, which event 3 fills on the main thread. Self counts once event 3 for self
        // has run, and the map is empty after a join, self-removal or a network error.
        return members.containsKey(userID);
    }

    /**
     * init Voip service with the appkey
     *
     * @param appKey
     */
    public void init(Context context,String appKey)
    {
        // init must come before login, because login returns silently while appKey or context is
        // null.
        this.appKey = appKey;
        // Keeps the application context, which outlives whatever Activity or Service is passed in.
        this.context = context.getApplicationContext();
        NetworkManager.getInstance(context).start();
        client.bindService(this.context, callback);
    }

    /**
     * Update whether you can talk, from talk mode, member type and mute states
     */
    public void updateTalkPermission()
    {
        // For example, AdministratorOnly mode with self Common gives false even with both mute
        // flags clear; the same mode with a non-Common role and no mutes gives true. The result is
        // pushed to the client on every call.
        canTalk = ((this.talkMode==TalkMode.AdministratorOnly && this.memberType==MemberType.Common) ||selfMuted || muted)?false:true;
        client.setCanSpeak(canTalk);
    }

    /**
     * Exit VOIP server
     */
    public void leave()
    {
        if(appKey !=null)
        {
            // started is set and the client disconnected; then event 1 runs synchronously, which
            // clears loggedIn and posts onExit(true). channelId and members are left as they are.
            started = true;
            client.disconnect();
            this.dispatchMessage(1, null);
        }
    }

    /**
     * join a channel, channel string makes up by channel id, access code,
     * server address and server port, separated by "@"
     *
     * @param channelInfo
     */
    public void joinChannel(String channelInfo)
    {
        if(this.loginInfo != null)
        {
            // The format is id@code@host@port, e.g. "25@900@host@7000" gives channelId 25,
            // accessCode 900, serverAddress "host" and serverPort 7000. Fewer than four parts
            // throw ArrayIndexOutOfBoundsException, non-numeric parts throw NumberFormatException,
            // and extra parts are ignored.
            String[] info = channelInfo.split("@");
            
            // channelParams is replaced before connecting. elevateAdmin, cancelAdmin, setTalkMode,
            // refreshRoom and syncMembers read it, and they throw NullPointerException if no join
            // has happened yet.
            channelParams = new ChannelParams();
            channelParams.channelId = Integer.parseInt(info[0]);
            // accessCode is a long but is parsed with parseInt, so the code must fit in an int. If
            // parsing throws here, channelParams is left partly filled.
            channelParams.accessCode = Integer.parseInt(info[1]);
            channelParams.serverAddress  = info[2];
            channelParams.serverPort = Integer.parseInt(info[3]);
            
            client.connectChannel(channelParams.serverAddress, channelParams.serverPort, this.loginInfo.getUserId(), this.loginInfo.getPassword(), channelParams.channelId,channelParams.accessCode);
        }
        else
        {
            throw new NullPointerException("LoginInfo is null");
        }
        
    }

    /**
     * Leaving a channel means asking the client to join channel 1, the lobby. The local reset of
     * channelId and members happens through events, not here.
     */
    public void exitChannel()
    {
        if(appKey !=null)
        {
            if(!loggedIn)
            {
                this.dispatchMessage(13, ErrorType.ErrorNetworkInvalid);
            }
            else
            {
                client.joinChannel(1);
            }
        }
    }

    /**
     * Kick the user out of the current channel
     *
     * @param userID
     */
    public void kickMember(String userID)
    {
        if(appKey !=null)
        {
            if(!loggedIn)
            {
                this.dispatchMessage(13, ErrorType.ErrorNetworkInvalid);
            }
            else
            {
                SdkProtocol.UserInfo userinfo = new SdkProtocol.UserInfo();
                userinfo.userId = userID;
                // Kick, mute and unmute pass an access code of 0, while the admin and talk-mode
                // requests pass the code of the joined channel.
                client.manageChannelMember(SdkProtocol.ChannelManageType.ALSDKChannelManageKickMember, 0, userinfo);
            }
        }
    }

    /**
     * Start talking
     */
    public void startTalking()
    {
        // Outside a channel this does nothing at all, even when logged out, so no error 13 is
        // dispatched in that case.
        if(appKey !=null&&channelId != 1)
        {
            if(!loggedIn)
            {
                this.dispatchMessage(13, ErrorType.ErrorNetworkInvalid);
            }
            else
            {
                client.setVoiceManage(SdkProtocol.VoiceManageType.ALSDKVoiceManageStartTalking);
            }
        }
        
    }

    /**
     * Forwards the query to the client without touching any local state.
     */
    public void queryMember(String userId)
    {
        if(appKey !=null)
        {
            if(!loggedIn)
            {
                this.dispatchMessage(13, ErrorType.ErrorNetworkInvalid);
            }
            else
            {
                client.queryMember(userId);
            }
        }
    }

    /**
     * stop talking
     */
    public void stopTalking()
    {
        // Event 4 calls this for self while channelId still holds the joined value; the same
        // channel guard as startTalking applies.
        if(appKey !=null&&channelId != 1)
        {
            if (!loggedIn)
            {
                this.dispatchMessage(13,ErrorType.ErrorNetworkInvalid);
            }
            else
            {
                client.setVoiceManage(SdkProtocol.VoiceManageType.ALSDKVoiceManageStopTalking);
            }
        }
    }
    
    /**
     * Unmute the specified user
     * @param userid
     */
    public void unmuteMember(String userid)
    {
        if(appKey !=null){
            if(!loggedIn)
            {
                this.dispatchMessage(13, ErrorType.ErrorNetworkInvalid);
            }
            else
            {
                SdkProtocol.UserInfo userinfo = new SdkProtocol.UserInfo();
                userinfo.userId = userid;
                client.manageChannelMember(SdkProtocol.ChannelManageType.ALSDKChannelManageMakeMemberUnMute, 0, userinfo);
            }
        }
    }

    /**
     * Mute the specified user
     *
     * @param userid
     */
    public void muteMember(String userid)
    {
        if(appKey !=null)
        {
            if(!loggedIn)
            {
                this.dispatchMessage(13, ErrorType.ErrorNetworkInvalid);
            }
            else
            {
                SdkProtocol.UserInfo userinfo = new SdkProtocol.UserInfo();
                userinfo.userId = userid;
                client.manageChannelMember(SdkProtocol.ChannelManageType.ALSDKChannelManageMakeMemberMute, 0, userinfo);
            }
        }
    }

    /**
     * Mute and deafen yourself until you unmute
     */
    public void muteAndDeafenSelf()
    {
        if(appKey !=null)
        {
            if(!loggedIn)
            {
                this.dispatchMessage(13, ErrorType.ErrorNetworkInvalid);
            }
            else
            {
                // canTalk is not recomputed here; the recompute happens when event 7 for self is
                // handled.
                selfMuted = true;
                
                client.setVoiceManage(SdkProtocol.VoiceManageType.ALSDKVoiceManageSelfMuteAndDeaf);
            }
        }
    }

    /**
     * unmute yourself
     */
    public void unmuteAndUndeafenSelf()
    {
        if(appKey !=null)
        {
            if(!loggedIn)
            {
                this.dispatchMessage(13, ErrorType.ErrorNetworkInvalid);
            }
            else
            {
                // canTalk is recomputed when event 8 for self is handled on the main thread.
                selfMuted = false;
                
                client.setVoiceManage(SdkProtocol.VoiceManageType.ALSDKVoiceManageSelfUnMuteAndDeaf);
            }
        }
    }

    /**
     * Set an user to be administrator.
     */
    public void elevateAdmin(String userid)
    {
        if(appKey !=null)
        {
            if(!loggedIn)
            {
                this.dispatchMessage(13, ErrorType.ErrorNetworkInvalid);
            }
            else
            {
                SdkProtocol.UserInfo userinfo = new SdkProtocol.UserInfo();
                userinfo.userId = userid;
                client.manageChannelMember(SdkProtocol.ChannelManageType.ALSDKChannelManageElevateAdmin, this.channelParams.accessCode, userinfo);
            }
        }
    }

    /**
     * Cancel a user's administrator role
     *
     * @param userid
     */
    public void cancelAdmin(String userid)
    {
        if(appKey !=null)
        {
            if(!loggedIn)
            {
                this.dispatchMessage(13, ErrorType.ErrorNetworkInvalid);
            }
            else
            {
                SdkProtocol.UserInfo userinfo = new SdkProtocol.UserInfo();
                userinfo.userId = userid;
                client.manageChannelMember(SdkProtocol.ChannelManageType.ALSDKChannelManageCancelAdmin, this.channelParams.accessCode, userinfo);
            }
        }
    }
    

    /**
     * Only AdministratorOnly and Freedom map to requests; any other value, including null, sends
     * nothing. The local talkMode changes only when event 12 arrives.
     */
    public void setTalkMode(TalkMode talkmode)
    {
        if(appKey !=null)
        {
            if(!loggedIn)
            {
                this.dispatchMessage(13, ErrorType.ErrorNetworkInvalid);
            }
            else
            {
                if(talkmode == TalkMode.AdministratorOnly)
                {
                    client.manageChannelMember(SdkProtocol.ChannelManageType.ALSDKChannelManageAdminTalk, this.channelParams.accessCode, null);
                }
                else if(talkmode == TalkMode.Freedom)
                {
                    client.manageChannelMember(SdkProtocol.ChannelManageType.ALSDKChannelManageFreedomTalk, this.channelParams.accessCode, null);
                }
            }
        }
        
    }
    

    public void refreshRoom()
    {
        if(appKey != null)
        {
            if(loggedIn == false)
            {
                this.dispatchMessage(13, ErrorType.ErrorNetworkInvalid);
            }
            else
            {
                // Outside a channel a logged-in call does nothing; inside one it re-enters using
                // the access code from joinChannel.
                if(channelId != 1)
                {
                    client.enterRoom(channelParams.accessCode);
                }
            }
        }
    }

    
    /**
     * Builds a ChannelDetail from the client's member names for the local channelId and sends it
     * with the app key and access code. Unlike refreshRoom, it does not check channelId.
     */
    public void syncMembers()
    {
        if(appKey != null)
        {
            if(loggedIn == false)
            {
                this.dispatchMessage(13, ErrorType.ErrorNetworkInvalid);
            }
            else
            {
                // When called from event 2, this runs once for each registered listener, and not
                // at all when there are none. Event 3 calls it once for each new member.
                SdkProtocol.ChannelDetail channeldetail = new SdkProtocol.ChannelDetail();
                channeldetail.userIds = client.getChannelMemberNames(this.channelId);
                channeldetail.appKey = appKey;
                channeldetail.channelId = channelId;
                client.updateRoomMember(channeldetail, this.channelParams.accessCode);
            }
        }
    }

    /**
     * Add a observer to receive notification when data changes
     *
     * @param l
     */
    public void addListener(VoiChannelAPIListener l)
    {
        synchronized (this)
        {
            // Null is ignored, and Vector.contains compares with equals, so a listener that is
            // equal to one already present is not added twice.
            if (l != null && listeners.contains(l) == false)
                listeners.add(l);
        }
    }

    /**
     * Remove a listener
     *
     * @param l
     */
    public boolean removeListener(VoiChannelAPIListener l)
    {
        synchronized (this)
        {
            // Returns false for null or an absent listener; otherwise it returns the result of
            // Vector.remove.
            return (l != null && listeners.contains(l)) ? listeners.remove(l) : false;
        }
    }

    /**
     * remove all listeners
     */
    public boolean removeAllListeners()
    {
        synchronized (this)
        {
            listeners.clear();
            // Always reports true, even when the list was already empty.
            return true;
        }
    }

    /**
     * notify user stop talking
     *
     * @param listener
     * @param userID
     */
    private void notifyStopTalking(VoiChannelAPIListener listener , final String userID)
    {
        if(listener != null)
        {
            listener.onStopTalking(userID);
        }
        // The id is removed even when the listener is null. Callers loop over listeners, so with
        // three listeners each gets onStopTalking; the first call removes the id and the next two
        // removals have no effect.
        talkingUsers.remove(userID);
    }

    /**
     * Dispatch events to every listener
     *
     * @param msgId
     * @param object
     */
    public void dispatchMessage(final int msgId, final Object object)
    {
        // The type of object depends on msgId. Event 2 takes an Integer channel id, events 3 to
        // 10 take a MemberInfo, event 11 takes a Map of user id to MemberType, event 12 takes a
        // TalkMode and event 13 takes an ErrorType. Events 0 and 1 ignore it. A mismatched type
        // throws ClassCastException. Flags that decide permission are changed on the calling
        // thread before the callbacks are posted.
        Globals.logDebug(this,"dispatchMessage: "+ msgId);
        switch (msgId)
        {
            // Only the local state and the nickname change; no listener is told about the login.
            case 0: // logged in
            {
                loggedIn = true;
                selfUserId = loginInfo.getUserId();
                client.modifyNickName(this.loginInfo.getNickname());
                break;
            }
            case 1: // exit
            {
                // Cleared on the calling thread, so actions made before the posted onExit runs
                // already report ErrorNetworkInvalid.
                loggedIn = false;
                
                handler.post(new Runnable(){
                    
                    @Override
                    public void run()
                    {
                        if(listeners != null)
                        {
                            Iterator<VoiChannelAPIListener> it = listeners.iterator();
                            while(it.hasNext())
                            {
                                VoiChannelAPIListener l = it.next();
                                l.onExit(true);
                            }
                        }
                    }
                });
                break;
            }
            case 2: // joined channel
            {
                // A null object throws NullPointerException when it is unboxed. Both maps are
                // cleared before the post, so the new channel starts with no members and no
                // talkers.
                channelId = (Integer) object;
                members.clear();
                talkingUsers.clear();
                
                handler.post(new Runnable(){
                    
                    @Override
                    public void run()
                    {
                        if(listeners != null)
                        {
                            Iterator<VoiChannelAPIListener> it = listeners.iterator();
                            while(it.hasNext())
                            {
                                VoiChannelAPIListener l = it.next();
                                l.onJoinChannel(true);
                                //after join channel sync members
                                syncMembers();
                            }
                        }
                    }
                });
                break;
            }
            case 3: // member added
            {
                // The channel check happens at dispatch time. The duplicate check and the store
                // happen later, on the main thread.
                if(channelId != 1)
                {
                    handler.post(new Runnable(){
                        
                        @Override
                        public void run()
                        {
                            MemberInfo member = (MemberInfo) object;
                            if(members.containsKey(member.userId))
                            {
                                // A repeated add for a known id returns before notifying anyone or
                                // syncing.
                                return;
                            }
                            members.put(member.userId, member);
                            if(selfUserId.equals(member.userId))
                            {
                                // Self is kept in members, so membership checks in later events
                                // include self, but listeners are not told about self and no sync
                                // follows.
                                return;
                            }
                            if(listeners != null)
                            {
                                Iterator<VoiChannelAPIListener> it = listeners.iterator();
                                while(it.hasNext())
                                {
                                    VoiChannelAPIListener l = it.next();
                                    l.onGetChannelMember(member);
                                }
                            }
                            //after get new member ,sync members
                            syncMembers();
                        }
                    });
                }
                break;
            }
            case 4: // member removed
            {
                // Event 4 has no channel guard, and the cast throws ClassCastException for
                // anything but a MemberInfo.
                MemberInfo user = (MemberInfo) object;
                // stopTalking is called while channelId still holds the joined value. After the
                // reset below, its guard would skip the call.
                if(user.userId.equals(selfUserId))
                {
                    //stop talking
                    stopTalking();
                    //reset
                    channelId = 1;
                    // talkingUsers and selfMuted are not touched by this reset.
                    muted = false;
                    wasTalking = false;
                    talkMode = TalkMode.Freedom;
                    memberType = MemberType.Common;
                    canTalk = false;
                    members.clear();
                }
                handler.post(new Runnable(){
                    
                    @Override
                    public void run()
                    {
                        MemberInfo user = (MemberInfo) object;
                        // Computed once before the loop because members.remove succeeds only once;
                        // asked inside the loop, only the first listener would see true. An
                        // unknown id gives false and no callbacks.
                        boolean removed = user.userId.equals(selfUserId) == false && members.remove(user.userId) != null;
                        if(listeners != null)
                        {
                            Iterator<VoiChannelAPIListener> it = listeners.iterator();
                            while(it.hasNext())
                            {
                                VoiChannelAPIListener l = it.next();
                                
                                if(user.userId.equals(selfUserId))
                                {
                                    // Removal of self becomes onExitChannel(true) for each
                                    // listener, not onRemoveChannelMember.
                                    l.onExitChannel(true);
                                    
                                }
                                else
                                {
                                    if(removed)
                                    {
                                        l.onRemoveChannelMember(user.userId);
                                    }
                                }
                                
                            }
                        }
                    }
                });
                break;
            }
            case 5: // member silenced
            {
                if(channelId != 1)
                {
                    MemberInfo member = (MemberInfo) object;
                    // Only silence on self changes a flag; silence on other members is only passed
                    // on to listeners.
                    if(member.userId.equals(selfUserId))
                    {
                        muted = true;
                    }
                    
                    handler.post(new Runnable(){
                        
                        @Override
                        public void run()
                        {
                            if(listeners != null)
                            {
                                Iterator<VoiChannelAPIListener> it = listeners.iterator();
                                while(it.hasNext())
                                {
                                    VoiChannelAPIListener l = it.next();
                                    MemberInfo user = (MemberInfo) object;
                                    if(user.userId.equals(selfUserId))
                                    {
                                        // The recompute sits inside the listener loop, so it runs
                                        // once per listener and not at all when no listener is
                                        // registered.
                                        updateTalkPermission();
                                        if(canTalk == false)
                                        {
                                            // A stop notice for self goes out whenever talking is
                                            // blocked, even if self was not marked as talking.
                                            notifyStopTalking(l,selfUserId);
                                        }
                                    }
                                    // Self passes this check once event 3 has stored self, so
                                    // listeners hear about self's silence too.
                                    if(members.containsKey(user.userId))
                                    {
                                        l.onSilencedStateChanged(true, user.userId);
                                    }
                                }
                            }
                        } 
                    });
                }
                break;
            }
            case 6: // member unsilenced
            {
                if(channelId != 1)
                {
                    MemberInfo user = (MemberInfo) object;
                    if(user.userId.equals(selfUserId))
                    {
                        muted = false;
                    }
                    
                    handler.post(new Runnable(){
                        
                        @Override
                        public void run()
                        {
                            if(listeners != null)
                            {
                                Iterator<VoiChannelAPIListener> it = listeners.iterator();
                                while(it.hasNext())
                                {
                                    VoiChannelAPIListener l = it.next();
                                    MemberInfo user = (MemberInfo) object;
                                    if(user.userId.equals(selfUserId))
                                    {
                                        // Unsilencing never sends a start notice; a new event 10
                                        // is needed for that.
                                        updateTalkPermission();
                                    }
                                    if(members.containsKey(user.userId))
                                    {
                                        l.onSilencedStateChanged(false, user.userId);
                                    }
                                }
                            }
                        } 
                    });
                }
                break;
            }
            case 7: // self muted
            {
                MemberInfo member = (MemberInfo) object;
                // Events 7 and 8 for other ids are dropped, and neither event is checked against
                // channelId.
                if(member.userId.equals(selfUserId))
                {
                    handler.post(new Runnable(){
                        
                        @Override
                        public void run()
                        {
                            if(listeners != null)
                            {
                                Iterator<VoiChannelAPIListener> it = listeners.iterator();
                                while(it.hasNext())
                                {
                                    VoiChannelAPIListener l = it.next();
                                    // Listeners hear of the mute before the recompute. Event 7
                                    // does not set selfMuted itself, so the recompute uses the
                                    // value set by muteAndDeafenSelf.
                                    l.onMuteStateChanged(true);
                                    updateTalkPermission();
                                    if(canTalk  == false)
                                    {
                                        notifyStopTalking(l,selfUserId);
                                    }
                                }
                            }
                        }
                    });
                }
                break;
            }
            case 8: // self unmuted
            {
                MemberInfo member = (MemberInfo) object;
                if(member.userId.equals(selfUserId))
                {
                    handler.post(new Runnable(){
                        
                        @Override
                        public void run()
                        {
                            if(listeners != null)
                            {
                                Iterator<VoiChannelAPIListener> it = listeners.iterator();
                                while(it.hasNext())
                                {
                                    VoiChannelAPIListener l = it.next();
                                    // Unlike event 7, the permission is recomputed before the
                                    // listener is told.
                                    updateTalkPermission();
                                    l.onMuteStateChanged(false);
                                }
                            }
                        }
                    });
                }
                break;
            }
            case 9: // member stopped talking
            {
                if(channelId != 1)
                {
                    // Removed on the calling thread, so a later event 10 for the same id passes
                    // the dispatch-time check and can announce it again.
                    talkingUsers.remove(((MemberInfo) object).userId);
                    handler.post(new Runnable(){
                        
                        @Override
                        public void run()
                        {
                            if(listeners != null)
                            {
                                Iterator<VoiChannelAPIListener> it = listeners.iterator();
                                while(it.hasNext())
                                {
                                    VoiChannelAPIListener l = it.next();
                                    MemberInfo user = (MemberInfo) object;
                                    // Only ids in members get a stop notice, so stops for unknown
                                    // ids are dropped after the removal above.
                                    if(members.containsKey(user.userId))
                                    {
                                        notifyStopTalking(l,user.userId);
                                    }
                                }
                            }
                        } 
                    });
                }
                break;
            }
            case 10: // member talking
            {
                if(channelId != 1)
                {
                    final String userID = ((MemberInfo) object).userId;
                    // This check runs on the calling thread, but the entry is added inside the
                    // runnable. Two talking events dispatched before the first runnable runs both
                    // get posted, so the check is repeated on the main thread.
                    if(talkingUsers.containsKey(userID) == false)
                    {
                        handler.post(new Runnable(){
                            
                            @Override
                            public void run()
                            {
                                MemberInfo user = (MemberInfo) object;
                                if(user.userId.equals(selfUserId))
                                {
                                    // Same test as updateTalkPermission, but canTalk is left alone
                                    // and nothing is pushed to the client.
                                    if((talkMode == TalkMode.AdministratorOnly  && memberType == MemberType.Common ) || selfMuted || muted)
                                    {
                                        // For example, in AdministratorOnly mode with self Common,
                                        // after an earlier permitted talk, each listener gets one
                                        // onStopTalking(self) and wasTalking turns false. Further
                                        // talking events for self then return silently.
                                        if(wasTalking)
                                        {
                                            wasTalking = false;
                                            if(listeners != null)
                                            {
                                                Iterator<VoiChannelAPIListener> it = listeners.iterator();
                                                while(it.hasNext())
                                                {
                                                    notifyStopTalking(it.next(),selfUserId);
                                                }
                                            }
                                        }
                                        return;
                                    }
                                    wasTalking = true;
                                }
                                // Self is announced even when not in members. Other ids not in
                                // members are never announced.
                                if((user.userId.equals(selfUserId) || members.containsKey(user.userId)) && talkingUsers.containsKey(user.userId) == false)
                                {
                                    // Marking the id before the callbacks keeps a duplicate posted
                                    // runnable from announcing it twice.
                                    talkingUsers.put(user.userId,true);
                                    if(listeners != null)
                                    {
                                        Iterator<VoiChannelAPIListener> it = listeners.iterator();
                                        while(it.hasNext())
                                        {
                                            VoiChannelAPIListener l = it.next();
                                            l.onStartTalking(user.userId);
                                        }
                                    }
                                }
                            } 
                        });
                    }
                   
                }
                break;
            }
            case 11: // member types
            {
                if(channelId != 1)
                {
                    // Unchecked cast: any object that is not a Map throws ClassCastException, and
                    // the key and value types are not checked.
                    final Map<String,MemberType> membertypes =  (Map<String,MemberType>)object;
                    if(membertypes.containsKey(selfUserId))
                    {
                        memberType = membertypes.get(selfUserId);
                    }
                    else
                    {
                        // A type list without self makes self Common, so a missing entry removes
                        // admin rights locally.
                        memberType = MemberType.Common;
                    }
                    handler.post(new Runnable(){
                        
                        @Override
                        public void run()
                        {
                            if(listeners != null)
                            {
                                // The snapshot and the recompute run once, before the loop, so
                                // every listener sees the same change. For example, in
                                // AdministratorOnly mode self going from admin to Common turns
                                // true into false, and each listener gets the types and then
                                // onStopTalking(self).
                                previousCanTalk = canTalk;
                                updateTalkPermission();
                                Iterator<VoiChannelAPIListener> it = listeners.iterator();
                                while(it.hasNext())
                                {
                                    VoiChannelAPIListener l = it.next();
                                    l.notifyChannelMemberTypes(membertypes);
                                    if(previousCanTalk  && !canTalk)
                                    {
                                        notifyStopTalking(l,selfUserId);
                                    }
                                }
                            }
                        } 
                    });
                }
                break;
            }
            case 12: // talk mode
            {
                if(channelId != 1)
                {
                    // Set on the calling thread; the recompute that uses it runs in the posted
                    // runnable.
                    talkMode = (TalkMode)object;
                    
                    handler.post(new Runnable(){
                        
                        @Override
                        public void run()
                        {
                            if(listeners != null)
                            {
                                // Same snapshot as event 11: a stop notice goes out only when a
                                // mode change removes permission self had, such as switching to
                                // AdministratorOnly while self is Common.
                                previousCanTalk = canTalk;
                                updateTalkPermission();
                                Iterator<VoiChannelAPIListener> it = listeners.iterator();
                                while(it.hasNext())
                                {
                                    VoiChannelAPIListener l = it.next();
                                    TalkMode talkmode = (TalkMode)object;
                                    l.notifyChannelTalkMode(talkmode);
                                    if(previousCanTalk  && !canTalk)
                                    {
                                        notifyStopTalking(l,selfUserId);
                                    }
                                }
                            }
                        } 
                    });
                }
                break;
            }
            case 13: // error
            {
                final ErrorType errorreason = (ErrorType) object;
                // Only ErrorNetworkInvalid resets the session; every other error type is only
                // forwarded to listeners. The reset leaves talkingUsers and channelParams as they
                // are.
                if(errorreason == ErrorType.ErrorNetworkInvalid)
                {
                    // Logged-out actions dispatch this same error, so the reset also runs on state
                    // that is already reset, and listeners still get onError each time.
                    selfUserId = "";
                    channelId = 1;
                    talkMode = TalkMode.Freedom;
                    memberType = MemberType.Common;
                    loggedIn = false;
                    muted = false;
                    selfMuted = false;
                    wasTalking = false;
                    members.clear();
                    canTalk = false;
                }
                handler.post(new Runnable(){
                    
                    @Override
                    public void run()
                    {
                        if(listeners != null)
                        {
                            Iterator<VoiChannelAPIListener> it = listeners.iterator();
                            while(it.hasNext())
                            {
                                VoiChannelAPIListener l = it.next();
                                l.onError(errorreason);
                            }
                        }
                    } 
                });
                break;
            }
            // Unknown ids are dropped after the debug log line, with no state change and no
            // callback.
            default:
                break;
        }
    }
    
    
    /**
     * Inner class holding the parsed join string. The access code is stored as a long but filled
     * from an int parse.
     */
    class ChannelParams
    {
        public int channelId;
        public long accessCode;
        public String serverAddress;
        public int serverPort;
    }
}
