package com.taldelor.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;
import com.taldelor.api.voichannel.MemberInfo;
import com.taldelor.audio.AecProcessor;
import com.taldelor.audio.AudioDecoder;
import com.taldelor.audio.AudioSender;
import com.taldelor.audio.TalkStateListener;
import com.taldelor.model.Channel;
import com.taldelor.model.PlaybackControl;
import com.taldelor.service.SdkProtocol.ChannelInfo;
import com.taldelor.service.SdkProtocol.ErrorMsgType;
import com.taldelor.service.SdkProtocol.LoginFailedReason;
import com.taldelor.service.SdkProtocol.MessageType;
import com.taldelor.service.SdkProtocol.PermissionDenyType;
import com.taldelor.service.SdkProtocol.UserInfo;
import com.taldelor.set.AppPrefs;
import com.taldelor.set.Globals;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The voice service AiLiaoManager binds: a Mumble client over TLS. Every message is a u16 type, a
 * u32 length and a protobuf payload (voice goes through the TCP tunnel, type 1). Server events
 * become observer calls, posted to the main looper in arrival order through
 * ServiceBase.StateBroadcaster.
 */
public class AiLiaoService extends Service implements TalkStateListener {
	// These are the Mumble message types.
	private static final int VERSION = 0;
	private static final int UDP_TUNNEL = 1;
	private static final int AUTHENTICATE = 2;
	private static final int PING = 3;
	private static final int REJECT = 4;
	private static final int SERVER_SYNC = 5;
	private static final int CHANNEL_REMOVE = 6;
	private static final int CHANNEL_STATE = 7;
	private static final int USER_REMOVE = 8;
	private static final int USER_STATE = 9;
	private static final int PERMISSION_DENIED = 12;
	private static final int PERMISSION_QUERY = 20;
	// These are the bits of PlaybackControl.status, the user's Mumble flags (UserState fields 6, 7,
	// 9 and 10).
	private static final int MUTE = 1;
	private static final int DEAF = 2;
	private static final int SELF_MUTE = 4;
	private static final int SELF_DEAF = 8;
	private static final int FRAME = 160; // One frame is 20 ms at 8000 Hz.

	private static final TrustManager[] TRUST_ALL = { new X509TrustManager() {
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) {
		}

		// Voice servers use self-signed certificates.
		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) {
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	} };

	/**
	 * One echo canceller for the process, shared by the playback thread and AudioSender.
	 */
	public static AecProcessor m_ec;

	public final AtomicBoolean bCanSpeak = new AtomicBoolean(false);

	private final LocalBinder binder = new LocalBinder();
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ServiceBase base = new ServiceBase() {
	};
	private final List<ServiceObserver2> observers = new CopyOnWriteArrayList<ServiceObserver2>();
	private final Map<Integer, PlaybackControl> users = new ConcurrentHashMap<Integer, PlaybackControl>();
	private final Map<Integer, Channel> channels = new ConcurrentHashMap<Integer, Channel>();
	/**
	 * Holds the talking members' decoders by session. The playback thread drops each when its
	 * stream ends.
	 */
	private final Map<Integer, AudioDecoder> decoders = new ConcurrentHashMap<Integer, AudioDecoder>();
	private final AudioDecoder.ReadyListener ready = new AudioDecoder.ReadyListener() {
		@Override
		public void onReady(AudioDecoder decoder) {
			synchronized (decoders) {
				decoders.notifyAll();
			}
		}
	};
	private AppPrefs prefs;
	private volatile Connection connection;
	private volatile int selfSession = -1;
	private volatile Thread recorder;

	public class LocalBinder extends Binder {
		public AiLiaoService getService() {
			return AiLiaoService.this;
		}
	}

	private interface Call {
		void on(ServiceObserver2 observer) throws RemoteException;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		prefs = new AppPrefs(this);
		synchronized (AiLiaoService.class) {
			if (m_ec == null) {
				AecProcessor ec = new AecProcessor();
				ec.init();
				m_ec = ec;
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "client.action.CONNECT".equals(intent.getAction())) {
			// The override points the fixed address of the channel string at a server of our own.
			String host = prefs.getVoiceHost();
			if (host == null)
				host = intent.getStringExtra("client.extra.HOST");
			connect(host, intent.getIntExtra("client.extra.PORT", 64738), intent.getStringExtra("client.extra.USERNAME"),
					intent.getStringExtra("client.extra.PASSWORD"), intent.getIntExtra("clien.extra.CHANNEL_ID", 1),
					intent.getStringExtra("clien.extra.CHANNEL_PASSWORD"));
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		disconnect();
		super.onDestroy();
	}

	/**
	 * A logged-in connection of the same user to the same server is kept and only moves to the
	 * channel; anything else replaces it.
	 */
	private void connect(String host, int port, String userName, String password, int channelId, String channelPassword) {
		Connection c = connection;
		if (c != null && selfSession >= 0 && c.key.equals(host + ":" + port + "/" + userName)) {
			joinChannel(channelId);
			return;
		}
		disconnect();
		Globals.logInfo(this, "connecting to " + host + ":" + port + " as " + userName);
		connection = new Connection(host, port, userName, password, channelId, channelPassword);
		connection.start();
	}

	public void disconnect() {
		setRecording(false);
		Connection c = connection;
		connection = null;
		if (c != null)
			c.close();
		reset();
	}

	private void reset() {
		selfSession = -1;
		users.clear();
		channels.clear();
		decoders.clear();
	}

	public void registerObserver(ServiceObserver2 observer) {
		observers.add(observer);
	}

	public void unregisterObserver(ServiceObserver2 observer) {
		observers.remove(observer);
	}

	/**
	 * Returns 4, which is Opus, the codec number in the voice packet header.
	 */
	public int getCodec() {
		return 4;
	}

	/**
	 * Sends a voice packet through the TCP tunnel.
	 */
	public void sendUdpMessage(byte[] buffer, int length) {
		Connection c = connection;
		if (c != null)
			c.write(UDP_TUNNEL, buffer, length);
	}

	/**
	 * Takes the own talk state from AudioSender, where 1 means started and 0 means ended.
	 */
	public void setTalkState(int state) {
		PlaybackControl self = users.get(selfSession);
		if (self != null)
			onTalkState(self, state);
	}

	@Override
	public void onTalkState(PlaybackControl user, int state) {
		user.talkState = state;
		final UserInfo info = info(user);
		post(new Call() {
			@Override
			public void on(ServiceObserver2 o) throws RemoteException {
				o.onUserStateChanged(MessageType.ALSDKMsgUserTalkStateChange, info, null);
			}
		});
	}

	public synchronized void setRecording(boolean recording) {
		if (recording && recorder == null) {
			recorder = new Thread(new AudioSender(this, getCodec()), "AudioSender");
			recorder.start();
		} else if (!recording && recorder != null) {
			recorder.interrupt();
			recorder = null;
		}
	}

	/**
	 * Returns the user names in the channel, the own name included.
	 */
	public List<String> getChannelMemberNames(int channelId) {
		List<String> names = new ArrayList<String>();
		for (PlaybackControl u : users.values())
			if (u.channelId == channelId)
				names.add(u.userName);
		return names;
	}

	/**
	 * Returns the member of the own channel with this user name, or null.
	 */
	public MemberInfo getChannelMember(String userId) {
		PlaybackControl self = users.get(selfSession);
		PlaybackControl u = find(userId);
		if (self == null || u == null || u.channelId != self.channelId)
			return null;
		MemberInfo member = new MemberInfo();
		member.userId = u.userName;
		member.silenced = u.muted | u.deafened;
		return member;
	}

	/**
	 * The server ignores a move into an unknown channel, so that is reported here.
	 */
	public void joinChannel(int channelId) {
		if (channels.containsKey(channelId))
			send(USER_STATE, 1, selfSession, 5, channelId);
		else
			postError(ErrorMsgType.ALSDKErrorMsgChannelPermissionDenied, PermissionDenyType.ALSDKPermissionDenied_DenyTypeChannelNotExist);
	}

	public void kickMember(String userName) {
		PlaybackControl u = find(userName);
		if (u != null)
			send(USER_REMOVE, 1, u.sessionId);
	}

	public void makeMemberMute(String userName) {
		setMember(userName, 6, true);
	}

	public void makeMemberUnMute(String userName) {
		setMember(userName, 6, false);
	}

	public void makeMemberDeaf(String userName) {
		setMember(userName, 7, true);
	}

	public void makeMemberUnDeaf(String userName) {
		setMember(userName, 7, false);
	}

	public void makeMemberMuteAndDeaf(String userName) {
		setMember(userName, 6, true, 7, true);
	}

	public void makeMemberUnMuteAndDeaf(String userName) {
		setMember(userName, 6, false, 7, false);
	}

	public void selfMute() {
		send(USER_STATE, 1, selfSession, 9, true);
	}

	public void selfUnMute() {
		send(USER_STATE, 1, selfSession, 9, false);
	}

	public void selfDeaf() {
		send(USER_STATE, 1, selfSession, 10, true);
	}

	public void selfUnDeaf() {
		send(USER_STATE, 1, selfSession, 10, false);
	}

	public void selfMuteAndDeaf() {
		send(USER_STATE, 1, selfSession, 9, true, 10, true);
	}

	public void selfUnMuteAndDeaf() {
		send(USER_STATE, 1, selfSession, 9, false, 10, false);
	}

	/**
	 * Sends UserState for another member, which is its session followed by field / value pairs.
	 */
	private void setMember(String userName, Object... fields) {
		PlaybackControl u = find(userName);
		if (u == null)
			return;
		Object[] all = new Object[fields.length + 2];
		all[0] = 1;
		all[1] = u.sessionId;
		System.arraycopy(fields, 0, all, 2, fields.length);
		send(USER_STATE, all);
	}

	private PlaybackControl find(String userName) {
		for (PlaybackControl u : users.values())
			if (u.userName != null && u.userName.equals(userName))
				return u;
		return null;
	}

	private void send(int type, Object... fields) {
		Connection c = connection;
		if (c != null) {
			byte[] data = encode(fields);
			c.write(type, data, data.length);
		}
	}

	/**
	 * Field number / value pairs to protobuf: String, Boolean, Long (uint64), Integer (int32, so
	 * CELT_VERSION goes out sign-extended as protobuf does). Null values are left out.
	 */
	private static byte[] encode(Object... fields) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			CodedOutputStream out = CodedOutputStream.newInstance(bytes);
			for (int i = 0; i < fields.length; i += 2) {
				int field = (Integer) fields[i];
				Object v = fields[i + 1];
				if (v instanceof String)
					out.writeString(field, (String) v);
				else if (v instanceof Boolean)
					out.writeBool(field, (Boolean) v);
				else if (v instanceof Long)
					out.writeUInt64(field, (Long) v);
				else if (v != null)
					out.writeInt32(field, (Integer) v);
			}
			out.flush();
			return bytes.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Maps each field number to its last value, a Long for varints and a ByteString for
	 * length-delimited fields.
	 */
	private static Map<Integer, Object> parse(byte[] data) throws IOException {
		Map<Integer, Object> m = new HashMap<Integer, Object>();
		CodedInputStream in = CodedInputStream.newInstance(data);
		for (int tag; (tag = in.readTag()) != 0;) {
			int wireType = WireFormat.getTagWireType(tag);
			if (wireType == WireFormat.WIRETYPE_VARINT)
				m.put(WireFormat.getTagFieldNumber(tag), in.readUInt64());
			else if (wireType == WireFormat.WIRETYPE_LENGTH_DELIMITED)
				m.put(WireFormat.getTagFieldNumber(tag), in.readBytes());
			else
				in.skipField(tag);
		}
		return m;
	}

	private static int num(Map<Integer, Object> m, int field, int def) {
		Object v = m.get(field);
		return v instanceof Long ? (int) (long) (Long) v : def;
	}

	private static String str(Map<Integer, Object> m, int field) {
		Object v = m.get(field);
		return v instanceof ByteString ? ((ByteString) v).toStringUtf8() : null;
	}

	/**
	 * Returns the bit as the message sets it, or as it was when the field is absent.
	 */
	private static int flag(Map<Integer, Object> m, int field, int bit, int old) {
		int v = num(m, field, -1);
		return v < 0 ? old & bit : v != 0 ? bit : 0;
	}

	private static UserInfo info(PlaybackControl u) {
		if (u == null)
			return null;
		UserInfo info = new UserInfo();
		info.updateFrom(u);
		return info;
	}

	private ChannelInfo channelInfo(int channelId) {
		ChannelInfo info = new ChannelInfo();
		info.updateFrom(channels.get(channelId));
		return info;
	}

	private void post(final Call call) {
		handler.post(base.new StateBroadcaster() {
			@Override
			protected void beforeBroadcast() {
			}

			@Override
			protected void notifyObserver(ServiceObserver2 observer) throws RemoteException {
				call.on(observer);
			}

			@Override
			protected Iterable<ServiceObserver2> getObservers() {
				return observers;
			}
		});
	}

	/**
	 * Runs on the connection's reader thread.
	 */
	private void handle(Connection c, int type, byte[] data) throws IOException {
		if (type == UDP_TUNNEL) {
			receiveVoice(data);
			return;
		}
		Map<Integer, Object> m = parse(data);
		switch (type) {
		case REJECT: {
			// The server closes the connection after it; that close is not reported again.
			c.closing = true;
			int t = num(m, 1, 0);
			LoginFailedReason[] reasons = LoginFailedReason.values();
			LoginFailedReason reason = t < reasons.length ? reasons[t] : reasons[0];
			postError(ErrorMsgType.ALSDKErrorMsgLoginRejected, reason);
			break;
		}
		case SERVER_SYNC: {
			selfSession = num(m, 1, -1);
			final UserInfo self = info(users.get(selfSession));
			post(new Call() {
				@Override
				public void on(ServiceObserver2 o) throws RemoteException {
					o.onMessage(MessageType.ALSDKMsgLoginSucceed, self);
				}
			});
			joinChannel(c.channelId);
			break;
		}
		case CHANNEL_STATE: {
			int id = num(m, 1, 0);
			Channel channel = channels.get(id);
			if (channel == null) {
				channel = new Channel();
				channel.id = id;
				channels.put(id, channel);
			}
			if (m.containsKey(3))
				channel.name = str(m, 3);
			break;
		}
		case CHANNEL_REMOVE:
			channels.remove(num(m, 1, -1));
			break;
		case USER_STATE:
			userState(m);
			break;
		case USER_REMOVE: {
			int session = num(m, 1, -1);
			PlaybackControl u = users.remove(session);
			decoders.remove(session);
			if (u == null)
				break;
			MessageType t = !m.containsKey(2) ? MessageType.ALSDKMsgUserOffline
					: num(m, 4, 0) != 0 ? MessageType.ALSDKMsgUserBannedByAdmin : MessageType.ALSDKMsgUserKickedByAdmin;
			userChanged(t, info(u), info(users.get(num(m, 2, -1))));
			break;
		}
		case PERMISSION_DENIED: {
			// PermissionDenyType is Unknown followed by Mumble's deny types.
			int t = num(m, 5, 0) + 1;
			PermissionDenyType[] types = PermissionDenyType.values();
			PermissionDenyType deny = t < types.length ? types[t] : types[0];
			postError(ErrorMsgType.ALSDKErrorMsgChannelPermissionDenied, deny);
			break;
		}
		case PERMISSION_QUERY:
			// A flush means that the server's ACL changed.
			if (num(m, 3, 0) != 0)
				post(new Call() {
					@Override
					public void on(ServiceObserver2 o) throws RemoteException {
						o.onChannelEvent(MessageType.ALSDKMsgChannelACLMessage, null);
					}
				});
			break;
		default:
			break;
		}
	}

	/**
	 * A missing field means unchanged; a new user without a channel is in Root (0). The user list
	 * the server sends before ServerSync is only recorded.
	 */
	private void userState(Map<Integer, Object> m) {
		int session = num(m, 1, -1);
		PlaybackControl u = users.get(session);
		boolean added = u == null;
		if (added) {
			u = new PlaybackControl();
			u.sessionId = session;
			users.put(session, u);
		}
		if (m.containsKey(3))
			u.userName = str(m, 3);
		int from = u.channelId;
		if (m.containsKey(5))
			u.channelId = num(m, 5, 0);
		int old = u.status;
		u.status = flag(m, 6, MUTE, old) | flag(m, 7, DEAF, old) | flag(m, 9, SELF_MUTE, old) | flag(m, 10, SELF_DEAF, old);
		u.muted = (u.status & (MUTE | SELF_MUTE)) != 0;
		u.deafened = (u.status & (DEAF | SELF_DEAF)) != 0;
		if (m.containsKey(19))
			u.recording = num(m, 19, 0) != 0;
		PlaybackControl self = users.get(selfSession);
		if (self == null)
			return;

		UserInfo user = info(u);
		ChannelInfo channel = channelInfo(self.channelId);
		if (u != self) {
			if ((added || u.channelId != from) && u.channelId == self.channelId)
				channelJoined(MessageType.ALSDKMsgJoinedChannelUserState, channel, user);
			else if (!added && u.channelId != from && from == self.channelId)
				channelJoined(MessageType.ALSDKMsgExitChannelSucceed, channel, user);
		} else if (u.channelId != from && u.channelId == 1) {
			// The user is back in the lobby.
			channelJoined(MessageType.ALSDKMsgExitChannelSucceed, channel, user);
		} else if (u.channelId != from) {
			channelJoined(MessageType.ALSDKMsgJoinChannelSucceed, channel, user);
			for (PlaybackControl p : users.values()) {
				if (p != self && p.channelId == self.channelId) {
					channelJoined(MessageType.ALSDKMsgJoinedChannelUserState, channel, info(p));
				}
			}
		}
		if (added)
			return;
		UserInfo actor = info(users.get(num(m, 2, session)));
		if (((old ^ u.status) & MUTE) != 0)
			userChanged((u.status & MUTE) != 0 ? MessageType.ALSDKMsgUserMutedByAdmin : MessageType.ALSDKMsgUserUnMutedByAdmin, user, actor);
		boolean wasSelfSilenced = (old & (SELF_MUTE | SELF_DEAF)) != 0;
		boolean selfSilenced = (u.status & (SELF_MUTE | SELF_DEAF)) != 0;
		if (wasSelfSilenced != selfSilenced)
			userChanged(selfSilenced ? MessageType.ALSDKMsgUserSelfMutedOrDeafened : MessageType.ALSDKMsgUserRemovedSelfMuteOrDeafen, user, actor);
	}

	private void channelJoined(final MessageType type, final ChannelInfo channel, final UserInfo user) {
		post(new Call() {
			@Override
			public void on(ServiceObserver2 o) throws RemoteException {
				o.onChannelJoined(type, channel, user);
			}
		});
	}

	private void userChanged(final MessageType type, final UserInfo user, final UserInfo actor) {
		post(new Call() {
			@Override
			public void on(ServiceObserver2 o) throws RemoteException {
				o.onUserStateChanged(type, user, actor);
			}
		});
	}

	private void postError(final ErrorMsgType type, final Object detail) {
		post(new Call() {
			@Override
			public void on(ServiceObserver2 o) throws RemoteException {
				o.onError(type, detail);
			}
		});
	}

	/**
	 * Tunnelled voice: header, sender session, then the sender's sequence, length and Opus data.
	 * A member's first packet creates its decoder and starts its talk state.
	 */
	private void receiveVoice(byte[] data) {
		PacketBuffer pds = new PacketBuffer(data);
		pds.next();
		int session = (int) pds.readLong();
		PlaybackControl u = users.get(session);
		if (u == null)
			return;
		AudioDecoder decoder = decoders.get(session);
		if (decoder == null) {
			decoder = new AudioDecoder(u, getCodec(), true, prefs.isFecEnabled() ? 1 : 0);
			decoders.put(session, decoder);
			onTalkState(u, 1);
		}
		decoder.decodePacket(new PacketBuffer(data), data, ready);
	}

	/**
	 * Mixes the talking members' decoders 20 ms at a time into an AudioTrack and, while recording,
	 * hands each mixed frame to the echo canceller. Paced by the clock as well, since a write may
	 * return at once. Written as bytes (native order), which a Robolectric ShadowAudioTrack passes
	 * on to its listeners.
	 */
	private void playback() {
		int size = AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		AudioTrack track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(size, FRAME * 2 * 4), AudioTrack.MODE_STREAM);
		float[] mix = new float[FRAME];
		short[] frame = new short[FRAME];
		ByteBuffer pcm = ByteBuffer.allocate(FRAME * 2).order(ByteOrder.nativeOrder());
		try {
			track.play();
			long next = System.nanoTime();
			while (true) {
				synchronized (decoders) {
					while (decoders.isEmpty()) {
						decoders.wait();
						next = System.nanoTime();
					}
				}
				Arrays.fill(mix, 0);
				for (Map.Entry<Integer, AudioDecoder> e : decoders.entrySet()) {
					AudioDecoder decoder = e.getValue();
					boolean alive = decoder.fillOutput(FRAME);
					float[] out = decoder.getOutput();
					for (int i = 0; i < FRAME; i++)
						mix[i] += out[i];
					if (!alive && decoders.remove(e.getKey(), decoder))
						onTalkState(decoder.getPlayback(), 0);
				}
				for (int i = 0; i < FRAME; i++)
					frame[i] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, mix[i] * 32767));
				pcm.asShortBuffer().put(frame);
				track.write(pcm.array(), 0, FRAME * 2);
				// The far end matters, and speexdsp takes it, only while the microphone runs.
				if (recorder != null)
					synchronized (m_ec) {
						m_ec.feedPlayback(frame);
					}
				next += FRAME * 1000000000L / 8000;
				long wait = next - System.nanoTime();
				if (wait > 0)
					Thread.sleep(wait / 1000000, (int) (wait % 1000000));
			}
		} catch (InterruptedException e) {
			// The connection was closed.
		} finally {
			track.release();
		}
	}

	/**
	 * One server connection. It reads in its own thread, its writes and pings go through io in
	 * order, and a playback thread lives as long as it does.
	 */
	private class Connection extends Thread {
		final String host;
		final String userName;
		final String password;
		final String channelPassword;
		final String key;
		final int port;
		final int channelId;
		final ScheduledExecutorService io = Executors.newSingleThreadScheduledExecutor();
		volatile boolean closing;
		volatile Socket socket;
		DataOutputStream out;

		Connection(String host, int port, String userName, String password, int channelId, String channelPassword) {
			super("AiLiaoConnection");
			this.host = host;
			this.port = port;
			this.userName = userName;
			this.password = password;
			this.channelId = channelId;
			this.channelPassword = channelPassword;
			this.key = host + ":" + port + "/" + userName;
		}

		@Override
		public void run() {
			Thread player = new Thread(new Runnable() {
				@Override
				public void run() {
					playback();
				}
			}, "AiLiaoPlayback");
			try {
				socket = new Socket();
				socket.connect(new InetSocketAddress(host, port), 10000);
				SSLContext ssl = SSLContext.getInstance("TLS");
				ssl.init(null, TRUST_ALL, null);
				SSLSocket tls = (SSLSocket) ssl.getSocketFactory().createSocket(socket, host, port, true);
				socket = tls;
				tls.startHandshake();
				out = new DataOutputStream(new BufferedOutputStream(tls.getOutputStream()));
				DataInputStream in = new DataInputStream(new BufferedInputStream(tls.getInputStream()));
				post(new Call() {
					@Override
					public void on(ServiceObserver2 o) throws RemoteException {
						o.onMessage(MessageType.ALSDKMsgConnected, null);
					}
				});
				byte[] version = encode(1, Globals.PROTOCOL_VERSION, 2, "AiLiao", 3, "Android");
				write(VERSION, version, version.length);
				// The channel password goes as an access token, which Mumble checks against channel ACLs.
				byte[] auth = encode(1, userName, 2, password, 3, channelPassword == null || channelPassword.isEmpty() ? null : channelPassword,
						4, Globals.CELT_VERSION, 5, true);
				write(AUTHENTICATE, auth, auth.length);
				io.scheduleAtFixedRate(new Runnable() {
					@Override
					public void run() {
						byte[] ping = encode(1, System.currentTimeMillis());
						write(PING, ping, ping.length);
					}
				}, 5, 5, TimeUnit.SECONDS);
				player.start();
				while (!closing) {
					int type = in.readUnsignedShort();
					byte[] data = new byte[in.readInt()];
					in.readFully(data);
					if (!closing)
						handle(this, type, data);
				}
			} catch (Exception e) {
				if (!closing) {
					Globals.logError(this, "voice connection lost", e);
					postError(ErrorMsgType.ALSDKErrorMsgConnection, e);
				}
			} finally {
				close();
				player.interrupt();
				if (connection == this) {
					connection = null;
					setRecording(false);
					reset();
				}
			}
		}

		void write(final int type, final byte[] data, final int length) {
			try {
				io.execute(new Runnable() {
					@Override
					public void run() {
						try {
							out.writeShort(type);
							out.writeInt(length);
							out.write(data, 0, length);
							out.flush();
						} catch (Exception e) {
							Globals.logWarn(Connection.this, "write failed", e);
						}
					}
				});
			} catch (RejectedExecutionException e) {
				// The connection is closed.
			}
		}

		void close() {
			closing = true;
			io.shutdownNow();
			try {
				if (socket != null)
					socket.close();
			} catch (IOException e) {
				// The socket is already closed.
			}
		}
	}
}
