// Stand-in for the servers that can't be had, for runs and tests on this machine: the voice web API
// (https://voice-api.example:8080/respApi/user, posted to by com.taldelor.service.VoiceApiClient) and
// the slots game's servers on port 80 (bonus.example, pay.example, stats.example, items.example).
// Started by stubs/stub-server.sh from the repo root; its data is seeded from stubs/stubserver/voice-api.txt
// and stubs/stubserver/items/.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

	public static void main(String[] args) throws IOException, GeneralSecurityException {
		HttpServer games = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		games.createContext("/", new GameServers("stubs/stubserver/items"));
		games.start();
		System.out.println("game servers on 127.0.0.1:80");
		// TLS with the certificate stub-server.sh made (the tests trust it: surefire's javax.net.ssl.trustStore).
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(new FileInputStream("target/stubserver/voice-api.p12"), "stubserver".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "stubserver".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer voiceApi = HttpsServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		voiceApi.setHttpsConfigurator(new HttpsConfigurator(tls));
		voiceApi.createContext("/respApi/user", new VoiceApi("stubs/stubserver/voice-api.txt"));
		voiceApi.start();
		System.out.println("voice web API on https://127.0.0.1:8080/respApi/user");
	}

	// Parses a form-encoded body ("a=1&b=2").
	static Map<String, String> parseForm(String body) {
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return params;
	}

	static void reply(HttpExchange exchange, int code, String text) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		reply(exchange, code, text.getBytes(StandardCharsets.UTF_8));
	}

	static void reply(HttpExchange exchange, int code, byte[] data) throws IOException {
		exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		OutputStream out = exchange.getResponseBody();
		out.write(data);
		out.close();
	}

	// The voice web API: every answer's status is a string ("200", "2001" unknown app key,
	// "4001" caller neither president nor admin); levels are kept as the strings the API sends.
	static class VoiceApi implements HttpHandler {
		Set<String> appKeys = new HashSet<String>();
		Map<String, String> roomLevels = new HashMap<String, String>();	// room -> 2 freedom, 3 admin-only
		Map<String, String> userLevels = new HashMap<String, String>();	// "room user" -> 0 president, 1 admin, 2 common
		Map<String, String> nicknames = new HashMap<String, String>();	// user -> nickname

		VoiceApi(String dataFile) throws IOException {
			for (String line : Files.readAllLines(Paths.get(dataFile))) {
				String[] f = line.trim().split("\\s+");
				if (f[0].equals("appkey"))
					appKeys.add(f[1]);
				else if (f[0].equals("room"))
					roomLevels.put(f[1], f[2]);
				else if (f[0].equals("user"))
					userLevels.put(f[1] + " " + f[2], f[3]);
				else if (f[0].equals("nickname"))
					nicknames.put(f[1], f[2]);
			}
		}

		String userLevel(String room, String user) {
			String level = userLevels.get(room + " " + user);
			return level != null ? level : "2";
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			Map<String, String> p = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			System.out.println("voice API: " + p);
			try {
				JSONObject answer = answer(p);
				if (answer == null)
					reply(exchange, 404, "");
				else
					reply(exchange, 200, answer.toString());
			} catch (JSONException e) {
				reply(exchange, 400, "");
			}
		}

		JSONObject answer(Map<String, String> p) throws JSONException {
			String method = String.valueOf(p.get("method"));
			String room = p.get("roomId");
			// VoiceApiClient reads these lists before the status: error answers carry them too, empty
			String list = method.equals("getUsersPermission") ? "userLevels" : method.equals("getUserInfo") ? "userinfoList" : null;
			JSONObject answer = new JSONObject().putOpt(list, "[]");
			if (!appKeys.contains(p.get("appKey")))
				return answer.put("status", "2001");
			if (method.equals("getRoomPermission")) {
				String level = roomLevels.get(room);
				return answer.put("status", "200").put("roomLevel", level != null ? level : "2");
			} else if (method.equals("getUsersPermission")) {
				JSONArray users = new JSONArray(p.get("userList"));
				JSONArray levels = new JSONArray();
				for (int i = 0; i < users.length(); i++)
					levels.put(new JSONObject().put("userGameName", users.getString(i))
							.put("userLevel", userLevel(room, users.getString(i))));
				return answer.put("status", "200").put("userLevels", levels.toString());
			} else if (method.equals("modifyUserInfo")) {
				nicknames.put(p.get("userGameName"), p.get("nickname"));
				return answer.put("status", "200");
			} else if (method.equals("getUserInfo")) {
				JSONArray users = new JSONArray(p.get("userList"));
				JSONArray infos = new JSONArray();
				for (int i = 0; i < users.length(); i++) {
					String nickname = nicknames.get(users.getString(i));
					infos.put(new JSONObject().put("userGameName", users.getString(i))
							.put("nickname", nickname != null ? nickname : users.getString(i)));
				}
				return answer.put("status", "200").put("userinfoList", infos.toString());
			} else if (method.equals("rootOperation")) {
				String callerLevel = userLevel(room, p.get("userGameName"));
				if (!callerLevel.equals("0") && !callerLevel.equals("1"))
					return answer.put("status", "4001");
				String operation = String.valueOf(p.get("operation"));
				String target = room + " " + p.get("tartgetUserGameName");
				if (operation.equals("0"))
					userLevels.put(target, "1");
				else if (operation.equals("1"))
					userLevels.put(target, "2");
				else if (operation.equals("2"))
					roomLevels.put(room, "2");
				else if (operation.equals("3"))
					roomLevels.put(room, "3");
				return answer.put("status", "200");
			}
			return null;
		}
	}

	// The slots game's servers, told apart by the Host header. bonus.example: the VIP, wheel, race and
	// gift requests of SNSGameHelperBase, whose form fields usezip and data carry
	// Base64(DES-CBC(zlib when usezip (JSON))) with the code's key and iv, answered {usezip, data} the
	// same way; pay.example/paySendAndroid.php (SNSPaymentSendRequest): answers with a nonce, which the
	// game core's check refuses; stats.example: the spin stats (signature checked) and the payment
	// report; items.example: GETs of the files in the items folder and of remote machine files (*.zip).
	static class GameServers implements HttpHandler {
		static final byte[] KEY = "KEY_HERE".getBytes(StandardCharsets.UTF_8);	// key and iv of the requests
		static final String STAT_SECRET = "STAT_SECRET_HERE";	// sendSessionSpinStat's signature secret
		final Path items;
		final Random random = new Random();
		Map<String, JSONObject> vips = new HashMap<String, JSONObject>();	// uid -> VIP info as posted
		Map<String, Double> gifts = new HashMap<String, Double>();	// uid -> gift collection count
		Map<String, Double> collections = new HashMap<String, Double>();	// machine -> world collection count
		Map<String, int[]> wheels = new HashMap<String, int[]>();	// uid -> {reward, seed} handed out, not applied yet
		List<JSONObject> records = new ArrayList<JSONObject>();	// applied wheel rewards, newest first
		Map<String, Integer> rewardTotals = new HashMap<String, Integer>();	// uid -> sum of applied rewards
		Map<String, Map<String, Double>> rooms = new HashMap<String, Map<String, Double>>();	// race: uid -> its room: scores by uid, bets under "pool"

		GameServers(String itemsDir) {
			items = Paths.get(itemsDir);
		}

		@Override
		public void handle(HttpExchange exchange) throws IOException {
			String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":.*", "");
			String path = exchange.getRequestURI().getPath().substring(1);
			Map<String, String> p = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			System.out.println(host + "/" + path + ": " + p);
			try {
				if (host.equals("items.example")) {
					Path file = items.resolve(path).normalize();
					if (path.endsWith(".zip"))
						reply(exchange, 200, machineFile(path));
					else if (file.startsWith(items) && Files.isRegularFile(file))
						reply(exchange, 200, Files.readAllBytes(file));
					else
						reply(exchange, 404, "");
				} else if (host.equals("pay.example") && path.equals("paySendAndroid.php")) {
					boolean order = p.containsKey("googleOrder") || p.containsKey("amazonOrder") || p.containsKey("otherOrder");
					reply(exchange, 200, new JSONObject().put("success", order && p.containsKey("tid") ? 1 : 0).put("nonce", p.get("nonce"))
							.put("tid", p.get("tid")).put("price", p.get("price")).put("userID", p.get("userID")).toString());
				} else if (host.equals("stats.example") && path.equals("api/statSpin.php")) {
					String sig = md5(String.format("%s-%s-%s-%s-%s-%s", p.get("hmac"), p.get("time"), p.get("userID"), p.get("clientVer"),
							STAT_SECRET, p.get("spinStat")));
					reply(exchange, 200, new JSONObject().put("status", sig.equals(p.get("sig")) ? 1 : 0).put("userID", p.get("userID")).toString());
				} else if (host.equals("stats.example") && path.equals("api/statPayment.php")) {
					reply(exchange, 200, new JSONObject().put("status", 1).put("received", new JSONObject(p)).toString());
				} else if (host.equals("bonus.example")) {
					String answer = answer(path, new JSONObject(new String(decode(p.get("data"), "1".equals(p.get("usezip"))), StandardCharsets.UTF_8)));
					if (answer == null) {
						reply(exchange, 404, "");
					} else {
						byte[] data = answer.getBytes(StandardCharsets.UTF_8);
						int usezip = data.length > 2048 ? 1 : 0;
						reply(exchange, 200, new JSONObject().put("usezip", usezip).put("data", encode(data, usezip == 1)).toString());
					}
				} else {
					reply(exchange, 404, "");
				}
			} catch (Exception e) {
				e.printStackTrace();
				reply(exchange, 400, "");
			}
		}

		// the JSON answer of a bonus.example path (null: unknown path), from the request and the state
		synchronized String answer(String path, JSONObject req) throws JSONException {
			String uid = req.optString("uid");
			Map<String, Double> room = rooms.get(uid);
			if (path.equals("info/sync")) {	// postVipInfo
				vips.put(uid, req);
				return req.toString();
			} else if (path.equals("info/get")) {	// Race_req(8)
				return vips.containsKey(uid) ? vips.get(uid).toString() : "{}";
			} else if (path.equals("slots_misc/info/repre")) {	// reqChrgifts
				gifts.merge(uid, Double.parseDouble(req.getString("num")), Double::sum);
				return new JSONObject().put("num", gifts.get(uid)).toString();
			} else if (path.equals("slots_misc/info/raise")) {	// reqChrgifts2
				String machine = req.getString("machine_id");
				collections.merge(machine, Double.parseDouble(req.getString("num")), Double::sum);
				return new JSONObject().put("num", collections.get(machine)).put("machine_id", machine).toString();
			} else if (path.equals("vip/sync")) {	// wheel 1: a reward (1..8) and its seed
				int[] wheel = {1 + random.nextInt(8), 1000 + random.nextInt(9000)};
				wheels.put(uid, wheel);
				return new JSONObject().put("reward", wheel[0]).put("seed", "" + wheel[1]).toString();
			} else if (path.equals("vip/apply")) {	// wheel 2: result 1 unless it is the reward and seed handed out
				int[] wheel = wheels.remove(uid);
				if (wheel == null || !req.optString("reward").equals("" + wheel[0]) || !req.optString("seed").equals("" + wheel[1]))
					return new JSONObject().put("result", 1).toString();
				JSONObject vip = vips.get(uid);
				records.add(0, new JSONObject().put("name", vip != null ? vip.optString("name") : uid).put("reward", wheel[0])
						.put("reward_at", System.currentTimeMillis() / 1000));
				rewardTotals.merge(uid, wheel[0], Integer::sum);
				return new JSONObject(answer("vip/sync", req)).put("result", 0).toString();
			} else if (path.equals("reward/recent")) {	// wheel 3: the latest ten records
				return new JSONArray(records.subList(0, Math.min(10, records.size()))).toString();
			} else if (path.equals("reward/rank")) {	// wheel 4: users by their reward total
				JSONArray ranks = new JSONArray();
				rewardTotals.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue()).forEach(e -> {
					JSONObject vip = vips.get(e.getKey());
					ranks.put(new JSONObject(Map.of("name", vip != null ? vip.optString("name") : e.getKey(), "reward_total", e.getValue())));
				});
				return ranks.toString();
			} else if (path.equals("reward/gets")) {	// buy cards: wheel 6 (uid given) keyed by id, Race_req(6) a list
				JSONArray cards = new JSONArray().put(new JSONObject().put("content", "Silver card").put("reward", 50000).put("status", 0))
						.put(new JSONObject().put("content", "Gold card").put("reward", 200000).put("status", 0));
				return new JSONObject().put("list", req.has("uid") ? new JSONObject().put("1", cards.get(0)).put("2", cards.get(1)) : cards).toString();
			} else if (path.equals("hall/join")) {	// Race_req(1): a room of its own with two house players
				room = new LinkedHashMap<String, Double>(Map.of("1001", 500.0, "1002", 200.0));
				room.put(uid, 0.0);
				rooms.put(uid, room);
				return new JSONObject(raceState(uid, room)).put("stage1", 1).put("stage2", 2).toString();
			} else if (path.startsWith("hall/") && room == null) {	// not in a race: an error status
				return null;
			} else if (path.equals("hall/spin")) {	// Race_req(2, 4): the win adds to the score, the bet to the pool
				room.merge(uid, Double.parseDouble(req.getString("win")), Double::sum);
				room.merge("pool", Double.parseDouble(req.optString("bet", "0")), Double::sum);
				return raceState(uid, room);
			} else if (path.equals("hall/reward")) {	// Race_req(3): prizes by rank, shares of the pool
				double pool = pool(room);
				return new JSONObject().put("list", new JSONObject().put("1", pool / 2).put("2", pool * 3 / 10).put("3", pool / 5)).toString();
			} else if (path.equals("hall/apply")) {	// Race_req(5): the entrance's big number, the pool
				return new JSONObject().put("reward", pool(room)).toString();
			} else if (path.equals("hall/rank")) {	// Race_req(9): the top players
				JSONArray list = new JSONObject(raceState(uid, room)).getJSONObject("rank").getJSONArray("list");
				JSONArray top = new JSONArray();
				for (int i = req.optInt("offset"); i < list.length() && top.length() < req.optInt("limit", 3); i++)
					top.put(list.get(i));
				return new JSONObject().put("list", top).toString();
			}
			return null;
		}

		static double pool(Map<String, Double> room) {
			return 1000000 + room.getOrDefault("pool", 0.0);
		}

		// the room (status, expiry, members, pool, flag) and its ranks by score
		static String raceState(String uid, Map<String, Double> room) throws JSONException {
			JSONArray list = new JSONArray();
			room.entrySet().stream().filter(e -> !e.getKey().equals("pool")).sorted((a, b) -> Double.compare(b.getValue(), a.getValue()))
					.forEach(e -> list.put(new JSONObject(Map.of("uid", e.getKey(), "fid", "0", "score", e.getValue(), "rank", list.length() + 1))));
			JSONObject state = new JSONObject().put("status", 1).put("expire", System.currentTimeMillis() / 1000 + 600)
					.put("member", list.length()).put("pool", pool(room)).put("flag", "room-" + uid);
			return new JSONObject().put("room", state).put("rank", new JSONObject().put("list", list)).toString();
		}

		static byte[] des(int mode, byte[] data) throws GeneralSecurityException {
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(mode, new SecretKeySpec(KEY, "DES"), new IvParameterSpec(KEY));
			return cipher.doFinal(data);
		}

		static byte[] decode(String data, boolean zip) throws Exception {
			byte[] plain = des(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(data));
			if (!zip)
				return plain;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InflaterOutputStream z = new InflaterOutputStream(out)) {
				z.write(plain);
			}
			return out.toByteArray();
		}

		static String encode(byte[] data, boolean zip) throws Exception {
			if (zip) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				try (DeflaterOutputStream z = new DeflaterOutputStream(out)) {
					z.write(data);
				}
				data = out.toByteArray();
			}
			return Base64.getEncoder().encodeToString(des(Cipher.ENCRYPT_MODE, data));
		}

		static String md5(String s) throws GeneralSecurityException {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
		}

		// a remote machine file: 40000 bytes of its name, so that a download reports some progress
		static byte[] machineFile(String name) {
			byte[] data = new byte[40000], line = (name + "\n").getBytes(StandardCharsets.UTF_8);
			for (int i = 0; i < data.length; i++)
				data[i] = line[i % line.length];
			return data;
		}
	}
}
