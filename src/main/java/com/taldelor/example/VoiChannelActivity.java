/*
 * Runs a single-screen voice channel client on top of the voice channel API, with all session
 * state kept in the LoginInfoManager helper. Button handlers push commands through the helper's
 * API object. The inner Listener receives the API's callbacks, edits the per-member maps in the
 * helper's user list in place, and then refreshes the list adapter. onCreate registers that
 * listener with the helper, and onDestroy detaches it. onResume rebuilds every label and field
 * from the helper through updateUI, which also creates the adapter the first time it runs.
 */
package com.taldelor.example;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.taldelor.api.voichannel.ErrorType;
import com.taldelor.api.voichannel.LoginInfo;
import com.taldelor.api.voichannel.MemberInfo;
import com.taldelor.api.voichannel.MemberType;
import com.taldelor.api.voichannel.TalkMode;
import com.taldelor.api.voichannel.VoiChannelAPIListener;

import java.util.Map;
import java.util.Random;

public class VoiChannelActivity extends Activity {
	private Button loginButton;
	private Button joinChannelButton;
	private Button exitChannelButton;
	private Button speakButton;
	private Button muteButton;
	private Button setTalkModeButton;
	private EditText appIDEdit;
	private EditText userIDEdit;
	private EditText nickNameEdit;
	private EditText channelIDEdit;
	private TextView talkModeText;
	private ListView list;
	private SimpleAdapter listItemAdapter;
	/**
	 * This one instance is handed to the helper in onCreate and removed again in onDestroy.
	 */
	private Listener listener = new Listener();
	private String nickname = "";	
	private String userId = "";
	private String appKey = "";
	/**
	 * A single LoginInfo is reused across joins, and each join click overwrites its user id and
	 * nickname before passing it to setLoginInfo.
	 */
	private LoginInfo info;
	
	/**
	 * Every callback first checks isFinishing, so no view is touched once the activity has started
	 * to finish.
	 */
	public class Listener implements VoiChannelAPIListener{

		@Override
		public void onExit(boolean success) {
			// Puts the mute and speak labels back to their idle texts and clears the mode label,
			// then redraws the list from whatever the helper now holds.
			if( !VoiChannelActivity.this.isFinishing() ){
				muteButton.setText("静音");
				speakButton.setText("说话");
				talkModeText.setText("");
				listItemAdapter.notifyDataSetChanged();
				closeContextMenu();
			}
		}

		@Override
		public void onJoinChannel(boolean success) {
			if( !VoiChannelActivity.this.isFinishing() ){
				Toast.makeText(VoiChannelActivity.this, "加入频道: " + success, Toast.LENGTH_SHORT).show();
				// The channel id is read back from the helper, which the join click sets before
				// calling joinChannel; concatenating with "" turns any value, null included, into
				// text.
				channelIDEdit.setText(""+LoginInfoManager.getHelper().getChannelID());
			}
		}

		@Override
		public void onGetChannelMember(MemberInfo userinfo) {
			if( !VoiChannelActivity.this.isFinishing() ){
				listItemAdapter.notifyDataSetChanged();
				closeContextMenu();
			}
		}

		
		@Override
		public void onExitChannel(boolean success) {
			if( !VoiChannelActivity.this.isFinishing() ){
				Toast.makeText(VoiChannelActivity.this, "退出频道: " + success, Toast.LENGTH_SHORT).show();
				speakButton.setText("说话");
				talkModeText.setText("");			
				// The join click stores the channel id and onJoinChannel shows it, so leaving the
				// channel blanks the field again.
				channelIDEdit.setText("");
				listItemAdapter.notifyDataSetChanged();
				closeContextMenu();
			}
		}

		@Override
		public void onRemoveChannelMember(String userId) {
			if( !VoiChannelActivity.this.isFinishing() ){
				listItemAdapter.notifyDataSetChanged();
				closeContextMenu();
			}
		}

		@Override
		public void onSilencedStateChanged(boolean silenced, String userId) {
			if( !VoiChannelActivity.this.isFinishing() ){
				// Scans the shared list for the first map whose "UserId" equals the id and stores
				// the flag under "Silence", which the context menu reads; an id not in the list
				// changes nothing and triggers no redraw.
				boolean bFind = false;
				for( Map<String,Object> member : LoginInfoManager.getHelper().getUserList() )
				{
					String memberIdString = (String)member.get("UserId");
					if( memberIdString.equals(userId))
					{
						member.put("Silence", silenced);
						bFind = true;
						break;
					}
				}
				
				if(bFind){
					listItemAdapter.notifyDataSetChanged();
					closeContextMenu();
				}
			}
		}

		@Override
		public void onMuteStateChanged(boolean muted) {
			if( !VoiChannelActivity.this.isFinishing() ){
				// The button label follows the mute state the API reports: it shows "恢复" (restore)
				// while muted and "静音" (mute) otherwise.
				if( muted )
		            muteButton.setText("恢复");
		        else{
		            muteButton.setText("静音");
		        }
			}
		}

		@Override
		public void onStartTalking(String userId) {
			Log.d("VoiceChannel", "onStartTalking "+userId);
			if( !VoiChannelActivity.this.isFinishing() ){
				boolean bFind = false;
				for( Map<String,Object> member : LoginInfoManager.getHelper().getUserList() )
				{
					String memberIdString = (String)member.get("UserId");
					if( memberIdString.equals(userId))
					{
						// Sets the "SpeakState" flag on the first matching member only;
						// onStopTalking below clears the same key.
						member.put("SpeakState", true);
						bFind = true;
						break;
					}
				}
				
				if(bFind){
					listItemAdapter.notifyDataSetChanged();
					closeContextMenu();
				}
			}
		}

		@Override
		public void onStopTalking(String userId) {
			Log.d("VoiceChannel", "onStopTalking "+userId);
			if( !VoiChannelActivity.this.isFinishing() ){
				boolean bFind = false;
				for( Map<String,Object> member : LoginInfoManager.getHelper().getUserList() )
				{
					String memberIdString = (String)member.get("UserId");
					if( memberIdString.equals(userId))
					{
						member.put("SpeakState", false);
						bFind = true;
						break;
					}
				}
				
				if(bFind){
					listItemAdapter.notifyDataSetChanged();
					closeContextMenu();
				}
			}
		}

		@Override
		public void notifyChannelTalkMode(TalkMode talkMode) {
			if( !VoiChannelActivity.this.isFinishing() ){
				// The text comes from the helper's getMode rather than from the talkMode argument.
				talkModeText.setText(LoginInfoManager.getHelper().getMode());
			}
		}

		@Override
		public void onError(ErrorType errorType) {
			if( !VoiChannelActivity.this.isFinishing() ){
				// Each known error type maps to its own toast; only the network-loss case also
				// resets the labels and the list, the same way onExit does.
				if(errorType == ErrorType.ErrorAppNotExsit)
					Toast.makeText(getApplicationContext(), "App 不存在", Toast.LENGTH_SHORT).show();
				else if(errorType == ErrorType.ErrorChannelIsFull)
					Toast.makeText(getApplicationContext(), "频道的用户已达上限", Toast.LENGTH_SHORT).show();
				else if(errorType == ErrorType.ErrorInvalidUserID)
					Toast.makeText(getApplicationContext(), "无效的用户ID", Toast.LENGTH_SHORT).show();
				else if(errorType == ErrorType.ErrorUserIDInUse)
					Toast.makeText(getApplicationContext(), "用户ID已在使用", Toast.LENGTH_SHORT).show();
				else if(errorType == ErrorType.ErrorNetworkInvalid)
				{
					muteButton.setText("静音");
					speakButton.setText("说话");
					talkModeText.setText("");
					listItemAdapter.notifyDataSetChanged();
					closeContextMenu();
					Toast.makeText(getApplicationContext(), "网络断开", Toast.LENGTH_SHORT).show();
				}
				else if(errorType == ErrorType.ErrorServerIsFull)
					Toast.makeText(getApplicationContext(), "语音服务的用户已达上限", Toast.LENGTH_SHORT).show();
				else if(errorType == ErrorType.ErrorPermissionDenial)
					Toast.makeText(getApplicationContext(), "权限不够", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(getApplicationContext(), "未知的异常类型" + errorType, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void notifyChannelMemberTypes(Map<String, MemberType> typeMap) {
			if( !VoiChannelActivity.this.isFinishing() ){
				
				// Members missing from typeMap are set to Common, so the context menu offers
				// promotion for them. The redraw and the menu close run once per member inside the
				// loop, and not at all when the list is empty.
				for( Map<String,Object> member : LoginInfoManager.getHelper().getUserList() )
				{
					String memberIdString = (String)member.get("UserId");
					if( typeMap.containsKey(memberIdString))
					{
						member.put("MemberType", typeMap.get(memberIdString));
					}
					else
					{
						member.put("MemberType", MemberType.Common);
					}
					listItemAdapter.notifyDataSetChanged();
					closeContextMenu();
				}
			}
		}
		
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.main);
		
		loginButton = findViewById(R.id.LoginButton);
		joinChannelButton = findViewById(R.id.JoinButton);
		exitChannelButton = findViewById(R.id.exitChannelButton);
		speakButton = findViewById(R.id.SpeakButton);
		muteButton = findViewById(R.id.SelfMuteButton);
		setTalkModeButton = findViewById(R.id.SetTalkModeButton);
		// The click listeners are final fields set when the activity is constructed, so they
		// already exist when onCreate runs.
		loginButton.setOnClickListener(loginButtonClickEvent);
		joinChannelButton.setOnClickListener(joinChannelButtonClickEvent);
		exitChannelButton.setOnClickListener(exitChannelButtonClickEvent);
		speakButton.setOnClickListener(speakButtonClickEvent);
		muteButton.setOnClickListener(selfMuteButtonClickEvent);
		setTalkModeButton.setOnClickListener(setTalkModeButtonClickEvent);
		
		appIDEdit = this.findViewById(R.id.editTextAppID);
		userIDEdit = this.findViewById(R.id.editTextUserID);
		nickNameEdit = this.findViewById(R.id.editTextNickname);
		channelIDEdit = this.findViewById(R.id.editTextChanneID);
		talkModeText = this.findViewById(R.id.textChannelStateView);
		
		info = new LoginInfo();
		
        // Builds a numeric name: for example, nextInt() = -12345 becomes 12345 after abs, 345
        // after %1000, and 346 after +1.
        Random random = new Random(System.currentTimeMillis());
        int randomId    =    Math.abs(random.nextInt())%1000+1;   
        // onResume runs after onCreate, and updateUI replaces this text with the helper's app key.
        appIDEdit.setText("123");
        // Seeding the helper with these values lets updateUI fill the user id and nickname fields
        // on first resume.
        LoginInfoManager.getHelper().setUsername(Integer.toString(randomId));
		LoginInfoManager.getHelper().setNickname(Integer.toString( randomId));
				
		list = findViewById(R.id.ListView01);
		// The list's tag is the only thing that carries the long-pressed position to the context
		// menu builder below.
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				VoiChannelActivity.this.list.setTag(position);
				VoiChannelActivity.this.list.showContextMenu();
				return true;
			}				
		});
		
		list.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener(){
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v,
					ContextMenu.ContextMenuInfo menuInfo) {
				// The tag position indexes the helper's user list, which is the list the adapter
				// was built on, so it points to the row that was pressed.
				Map<String,Object> member = LoginInfoManager.getHelper().getUserList().get((Integer)VoiChannelActivity.this.list.getTag());
				final String userId = (String)member.get("UserId");
				// A member with no "Silence" key counts as not silenced and gets the silence item.
				boolean bSilence = false;
				MenuItem item;
				if( member.containsKey("Silence") ){
					bSilence = (Boolean)member.get("Silence");
				}
				
				// Item id 0 is the silence toggle, and its label and API call follow the member's
				// current flag.
				if( bSilence ){
					item = menu.add(0,0,0,"取消禁言");					
					item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							LoginInfoManager.getHelper().getVoichannelapi().unsilence(userId);
							return false;
						}							
					});
				}	
				else{
					item = menu.add(0,0,0,"禁言");					
					item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							LoginInfoManager.getHelper().getVoichannelapi().silence(userId);
							return false;
						}							
					});	
				}
				// Item id 1 is the admin toggle. A missing "MemberType" is treated as Common, and
				// any type other than Administrator or Common leaves the menu with only the
				// silence item.
				boolean bManager = false;
				if( member.containsKey("MemberType")){
					MemberType type = (MemberType)member.get("MemberType");
					if( type == MemberType.Administrator ){
						item = menu.add(0,1,0,"取消管理员");	
						bManager = true;
					}
					else if( type == MemberType.Common){
						item = menu.add(0,1,0,"提升管理员");	
					}
					else
					{
						return;
					}
				}
				else
				{
					item = menu.add(0,1,0,"提升管理员");	
				}
				
				// Returning false from onMenuItemClick lets the menu's default handling go on
				// after the API call.
				if( bManager ){
					item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							LoginInfoManager.getHelper().getVoichannelapi().demote(userId);
							return false;
						}							
					});
				}
				else
				{
					item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener(){
						@Override
						public boolean onMenuItemClick(MenuItem item) {
							LoginInfoManager.getHelper().getVoichannelapi().elevate(userId);
							return false;
						}							
					});	
				}
				
			}				
		});
		
		// Registration comes last, once every view the callbacks touch has been looked up.
		LoginInfoManager.getHelper().setmProxy(listener);
		
	}
	
	@Override
	protected final void onDestroy(){		
		// Detaches the listener registered in onCreate before the activity is torn down.
		LoginInfoManager.getHelper().setmProxy(null);
		super.onDestroy();		
	}
	@Override
	protected void onResume() {
		super.onResume();		
		// Labels and fields are rebuilt from the helper on every resume, so changes made while the
		// screen was hidden are shown.
		updateUI();
	}
	
	/**
	 * Reads mute, speak, mode, app key, user, nickname and channel from the helper, then refreshes
	 * the member list.
	 */
	public void updateUI(){
		LoginInfoManager.getHelper().isOnline();
		
		if( LoginInfoManager.getHelper().isMute() )
            muteButton.setText("恢复");
        else{
            muteButton.setText("静音");
        }
		if( LoginInfoManager.getHelper().isSpeak() ){
			speakButton.setText("暂停");			
		}
		else{
			speakButton.setText("说话");
		}
		
		talkModeText.setText(LoginInfoManager.getHelper().getMode());
		
		
		appIDEdit.setText(""+LoginInfoManager.getHelper().getAppKey());
		userIDEdit.setText(""+LoginInfoManager.getHelper().getUsername());
		nickNameEdit.setText(""+LoginInfoManager.getHelper().getNickname());
		channelIDEdit.setText(""+LoginInfoManager.getHelper().getChannelID());
		
		// The adapter is built only once and binds each map's "Information" value to the row's
		// text view; later redraws show only changes made to the list object it was given.
		if( listItemAdapter == null )
		{
			listItemAdapter = new SimpleAdapter(	
					this,	//上下文
					LoginInfoManager.getHelper().getUserList(),//listItem装载的数据列表
					R.layout.memberlist_item,//listItem的UI布局文件
					new String[]{"Information"},//listItem中的键名
					new int[]{R.id.textInformation}//映射的ID
			);
			
			list.setAdapter(listItemAdapter);
		}
		listItemAdapter.notifyDataSetChanged();
		// Closes any open menu because it was built for a row position that the refreshed list may
		// no longer match.
		closeContextMenu();
	}
	
	/* 登出 */
	private final View.OnClickListener loginButtonClickEvent = new View.OnClickListener()  
    {  

        @Override  
        public void onClick(View v)  
        {  
        	// Only calls the API's exit; the labels are reset later, when onExit arrives.
        	LoginInfoManager.getHelper().getVoichannelapi().exit();
        }
    };
    
    /* 退出频道 */
    private final View.OnClickListener exitChannelButtonClickEvent = new View.OnClickListener()  
    {  

        @Override  
        public void onClick(View v)  
        {  
        	// Clears the helper's channel id before asking the API to leave; onExitChannel blanks
        	// the field.
        	LoginInfoManager.getHelper().setChannelID("");
			LoginInfoManager.getHelper().getVoichannelapi().exitChannel();
        }
    };
   
    int index = 0;

    /* 加入频道 */
    private final View.OnClickListener joinChannelButtonClickEvent = new View.OnClickListener()  
    {  

        @Override  
        public void onClick(View v)  
        {  
        	// The app key comes from the helper, not from the App ID field. The API is initialised
        	// before the login info is set and the channel is joined, and the user id and nickname
        	// are trimmed and saved to the helper as well.
        	appKey = LoginInfoManager.getHelper().getAppKey(); 
        	
        	userId = userIDEdit.getText().toString().trim();
        	nickname = nickNameEdit.getText().toString().trim();
			LoginInfoManager.getHelper().getVoichannelapi().init(VoiChannelActivity.this, appKey);
			info.setUserId(userId);
			info.setNickname(nickname);
			LoginInfoManager.getHelper().setAppKey(appKey);
			LoginInfoManager.getHelper().setUsername(userId);
			LoginInfoManager.getHelper().setNickname(nickname);
			LoginInfoManager.getHelper().getVoichannelapi().setLoginInfo(info);
			String[] channelIds = {"MjBAMTAwQDU0LjE5MS4yNy4yMzdANjQ3Mzg=",
									"MjNAMTAzQDU0LjE5MS4yNy4yMzdANjQ3Mzg="
        					};
			// The channel id is stored in the helper before joining so that onJoinChannel and
			// updateUI can display it.
			String channelID = "MjNAMTA0QDU0LjE5MS4yNy4yMzdANjQ3NDI=";
			LoginInfoManager.getHelper().setChannelID(channelID);
			LoginInfoManager.getHelper().getVoichannelapi().joinChannel(channelID);
        }
    };
    
    /* 静音/恢复 */
    private final View.OnClickListener selfMuteButtonClickEvent = new View.OnClickListener()  
    {  
   
        @Override  
        public void onClick(View v)  
        {  
        	// Decides by the helper's mute flag; the label changes only when onMuteStateChanged
        	// reports the result.
        	if( ! LoginInfoManager.getHelper().isMute() )
				LoginInfoManager.getHelper().getVoichannelapi().mute();
			else
				LoginInfoManager.getHelper().getVoichannelapi().restore();
        }
    };    

    /* 说话/暂停 */
    private final View.OnClickListener speakButtonClickEvent = new View.OnClickListener()  
    {  

        @Override  
        public void onClick(View v)  
        {  
        	// Does nothing outside a channel. Inside one, it flips the helper's speak flag and the
        	// label at once, without waiting for a callback, while the per-member "SpeakState" is
        	// set by onStartTalking and onStopTalking.
        	if( LoginInfoManager.getHelper().isInChannel() ){
				if( ! LoginInfoManager.getHelper().isSpeak() ){
					LoginInfoManager.getHelper().getVoichannelapi().startTalking();
					LoginInfoManager.getHelper().setSpeak(true);
					speakButton.setText("暂停");
				}
				else{
					LoginInfoManager.getHelper().getVoichannelapi().stopTalking();
					LoginInfoManager.getHelper().setSpeak(false);
					speakButton.setText("说话");
				}
        	}
        }
    };
    
    /* 设置频道模式 */
    private final View.OnClickListener setTalkModeButtonClickEvent = new View.OnClickListener()  
    {  

        @Override  
        public void onClick(View v)  
        {  
        	
        	// Switches to AdministratorOnly when the helper's flag is false and to Freedom
        	// otherwise; the mode label updates when notifyChannelTalkMode arrives.
        	if( ! LoginInfoManager.getHelper().isbChannelTalkMode() )
        		LoginInfoManager.getHelper().getVoichannelapi().setChannelTalkMode(TalkMode.AdministratorOnly);
        	else
        		LoginInfoManager.getHelper().getVoichannelapi().setChannelTalkMode(TalkMode.Freedom);
        }
    };
}
