// Stand-in of the forum's web services for tests and runs: the in-memory state of the stand-in
// server. It is seeded from stubs/server/data.json (one top-level object, one key per kind:
// users, forums, threads, ...), and the writes of the actions change it. Callers hold the lock
// of State.class (StubServer runs every action under it).
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public final class State {

	/** The data, as read from data.json and changed since. */
	public static JSONObject data = new JSONObject();
	/** Forum sessions: session cookie value to uid. */
	public static final Map<String, Integer> sessions = new HashMap<String, Integer>();
	/** Tokens of the account and address services (handed out by login): token to uid. */
	public static final Map<String, Integer> tokens = new HashMap<String, Integer>();
	/** Phone codes sent by "auth": phone to code. */
	public static final Map<String, String> smsCodes = new HashMap<String, String>();
	/** QR code tokens: token to the uid that signed it in on the phone, 0 while nobody has. */
	public static final Map<String, Integer> qrcodes = new HashMap<String, Integer>();

	private static final SecureRandom RANDOM = new SecureRandom();

	private State() {
	}

	/** (Re)reads data.json and forgets sessions, tokens, codes and changes. */
	public static synchronized void load() {
		try {
			byte[] raw = Files.readAllBytes(Paths.get(StubServer.DIR, "data.json"));
			data = JSON.parseObject(new String(raw, StandardCharsets.UTF_8), Feature.OrderedField);
		} catch (Exception e) {
			throw new IllegalStateException("cannot read " + StubServer.DIR + "/data.json: " + e, e);
		}
		sessions.clear();
		tokens.clear();
		smsCodes.clear();
		qrcodes.clear();
	}

	/** The items of a kind (an empty list, kept, when data.json has none). */
	public static synchronized JSONArray list(String kind) {
		JSONArray a = data.getJSONArray(kind);
		if (a == null) {
			a = new JSONArray();
			data.put(kind, a);
		}
		return a;
	}

	/** The object of a kind that is not a list (e.g. "version"), or an empty one. */
	public static synchronized JSONObject object(String kind) {
		JSONObject o = data.getJSONObject(kind);
		return o != null ? o : new JSONObject();
	}

	/** The first item of kind whose key equals value (compared as text), or null. */
	public static synchronized JSONObject find(String kind, String key, Object value) {
		if (value == null) {
			return null;
		}
		for (Object o : list(kind)) {
			JSONObject item = (JSONObject) o;
			if (String.valueOf(value).equals(item.getString(key))) {
				return item;
			}
		}
		return null;
	}

	/** One more than the largest key among the items of kind. */
	public static synchronized int nextId(String kind, String key) {
		int max = 0;
		for (Object o : list(kind)) {
			max = Math.max(max, ((JSONObject) o).getIntValue(key));
		}
		return max + 1;
	}

	/** The user with this uid, or null. */
	public static JSONObject user(Object uid) {
		return find("users", "uid", uid);
	}

	/** The user whose user name or phone is name, or null. */
	public static JSONObject userByName(String name) {
		if (name == null || name.isEmpty()) {
			return null;
		}
		JSONObject u = find("users", "username", name);
		return u != null ? u : find("users", "phone", name);
	}

	/** A new account and address service token for uid. */
	public static synchronized String newToken(Object uid) {
		String token = randomHex(16);
		tokens.put(token, num(uid));
		return token;
	}

	/** The phone code last sent to phone, or null (for tests that play the phone). */
	public static synchronized String smsCode(String phone) {
		return smsCodes.get(phone);
	}

	/** Size in bytes of a file served at key (host + path): from "files" in data.json, else 100 KB. */
	public static synchronized int fileSize(String key) {
		JSONObject f = find("files", "path", key);
		return f != null ? f.getIntValue("size") : 100 * 1024;
	}

	public static String today() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	public static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	public static String randomHex(int bytes) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes; i++) {
			sb.append(String.format("%02x", RANDOM.nextInt(256)));
		}
		return sb.toString();
	}

	public static String randomDigits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(RANDOM.nextInt(10));
		}
		return sb.toString();
	}

	/** A uid given as number or text, as Integer. */
	public static Integer num(Object v) {
		return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(String.valueOf(v).trim());
	}
}
