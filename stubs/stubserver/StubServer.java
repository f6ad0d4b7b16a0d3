// Stand-in for the servers that can't be had, for runs and tests on this machine: the voice web API
// (http://voice-api.example:8080/respApi/user, posted to by com.taldelor.service.VoiceApiClient).
// Started by stubs/stub-server.sh from the repo root; its data is seeded from stubs/stubserver/voice-api.txt.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

	public static void main(String[] args) throws IOException {
		HttpServer voiceApi = HttpServer.create(new InetSocketAddress("127.0.0.1", 8080), 0);
		voiceApi.createContext("/respApi/user", new VoiceApi("stubs/stubserver/voice-api.txt"));
		voiceApi.start();
		System.out.println("voice web API on 127.0.0.1:8080/respApi/user");
	}

	// Parses a form-encoded body ("a=1&b=2&", the trailing '&' included).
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
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(code, data.length);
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
			JSONObject answer = new JSONObject();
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
}
