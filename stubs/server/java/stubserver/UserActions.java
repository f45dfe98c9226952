// Stand-in of the forum's web services for tests and runs: the forum's user calls (login,
// logout, register, phone code, user info, QR code login, device reports, API log) and the
// avatars (uc_server/avatar.php).
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import static stubserver.ForumApi.fail;
import static stubserver.ForumApi.me;
import static stubserver.ForumApi.ok;
import static stubserver.ForumApi.plain;

final class UserActions {

	private UserActions() {
	}

	static void register() {
		ForumApi.on("login", r -> login(r, true));
		ForumApi.on("user_login", r -> login(r, false));
		ForumApi.on("logout", r -> {
			r.logout();
			return ok(r, "", "已退出登录");
		});
		ForumApi.on("auth", UserActions::auth);
		ForumApi.on("register", UserActions::register);
		ForumApi.onUser("user_info", r -> ok(r, "", userInfo(me(r))));
		ForumApi.onUser("user_getUserInfo", r -> plain(0, "", userInfoNew(me(r))));
		ForumApi.on("send_qrcode", r -> {
			String token = r.param("token", "");
			if (token.isEmpty()) {
				return fail(r, 1, "缺少token");
			}
			if (!State.qrcodes.containsKey(token)) {
				State.qrcodes.put(token, 0);
			}
			return ok(r, "", "ok");
		});
		ForumApi.on("check_qrcode", UserActions::checkQrcode);
		ForumApi.on("send_info", r -> ok(r, "", device(r, "lastreport")));
		ForumApi.on("send_info_first", r -> ok(r, "", device(r, "lastboot")));
		ForumApi.on("add_api_log", r -> {
			JSONObject log = new JSONObject(true);
			log.put("mac", r.param("mac", ""));
			log.put("uid", r.uid() != null ? r.uid() : r.param("uid", ""));
			log.put("user_action", r.param("user_action", ""));
			log.put("fields", r.param("fields", ""));
			log.put("time", State.now());
			State.list("apilogs").add(log);
			return ok(r, "", "ok");
		});
		StubServer.route("*", "/uc_server/avatar.php", r -> {
			String size = r.param("size", "middle");
			int px = "small".equals(size) ? 48 : "big".equals(size) ? 200 : 120;
			return Reply.png("avatar" + r.param("uid", "0"), px, px);
		});
	}

	/** login (forum, sets the session) and user_login (same, new-style reply without "api"). */
	private static Object login(Req r, boolean withApi) {
		String name = r.param("username", "");
		String password = r.param("password", "");
		JSONObject u = State.userByName(name);
		String error = name.isEmpty() ? "用户名不能为空" : u == null ? "用户不存在" : !password.equals(u.getString("password")) ? "密码错误" : null;
		if (error != null) {
			int status = u == null ? 1 : 2;
			return withApi ? fail(r, status, error) : plain(status, error, error);
		}
		r.login(u.get("uid"));
		String msg = "欢迎您回来，" + u.getString("username");
		return withApi ? ok(r, msg, loginData(u)) : plain(0, msg, loginData(u));
	}

	/** uid, userName (and username), openId and a new service token. */
	static JSONObject loginData(JSONObject u) {
		JSONObject d = new JSONObject(true);
		d.put("uid", u.get("uid"));
		d.put("userName", u.getString("username"));
		d.put("username", u.getString("username"));
		d.put("openId", u.getString("openId"));
		d.put("token", State.newToken(u.get("uid")));
		return d;
	}

	/** Sends a phone code (kept in State.smsCodes, and printed) to a mobile number not yet registered. */
	private static Object auth(Req r) {
		String phone = r.param("phone", "");
		if (!phone.matches("[1][358]\\d{9}")) {
			return fail(r, 1, "手机号码格式不正确");
		}
		if (State.userByName(phone) != null) {
			return fail(r, 2, "该手机号已注册");
		}
		String code = State.randomDigits(6);
		State.smsCodes.put(phone, code);
		System.out.println("[stand-in] phone code for " + phone + ": " + code);
		return ok(r, "", "验证码已发送至" + phone);
	}

	/** register: username (the phone), password and the phone code from auth; logs the new user in. */
	private static Object register(Req r) {
		String name = r.param("username", "");
		String password = r.param("password", "");
		String code = r.param("code", "");
		if (name.isEmpty() || password.trim().isEmpty()) {
			return fail(r, 1, "用户名和密码不能为空");
		}
		if (State.userByName(name) != null) {
			return fail(r, 2, "该用户已存在");
		}
		if (code.isEmpty() || !code.equals(State.smsCodes.get(name))) {
			return fail(r, 3, "验证码错误");
		}
		State.smsCodes.remove(name);
		JSONObject u = newUser(name, password, name.matches("[1][358]\\d{9}") ? name : "", "");
		r.login(u.get("uid"));
		return ok(r, "注册成功", loginData(u));
	}

	/** Adds a user to the state. */
	static JSONObject newUser(String name, String password, String phone, String email) {
		JSONObject u = new JSONObject(true);
		u.put("uid", State.nextId("users", "uid"));
		u.put("username", name);
		u.put("password", password);
		u.put("phone", phone);
		u.put("email", email);
		u.put("openId", "oid" + State.randomHex(8));
		u.put("realname", "");
		u.put("credits", 0);
		u.put("hb", 0);
		u.put("province", "");
		u.put("city", "");
		u.put("dist", "");
		u.put("community", "");
		u.put("suite", "");
		u.put("regdate", State.now());
		u.put("signdates", new JSONArray());
		State.list("users").add(u);
		return u;
	}

	/** check_qrcode: status 1 while the phone has not signed the token in, 2 for an unknown token. */
	private static Object checkQrcode(Req r) {
		String token = r.param("token", "");
		Integer uid = State.qrcodes.get(token);
		if (uid == null) {
			return fail(r, 2, "二维码已失效");
		}
		if (uid == 0) {
			return fail(r, 1, "等待手机扫码登录");
		}
		JSONObject u = State.user(uid);
		State.qrcodes.remove(token);
		r.login(uid);
		JSONObject d = new JSONObject(true);
		d.put("uid", uid);
		d.put("username", u.getString("username"));
		d.put("openid", u.getString("openId"));
		d.put("token", State.newToken(uid));
		return ok(r, "欢迎您，" + u.getString("username"), d);
	}

	/** The forum profile (user_info). */
	static JSONObject userInfo(JSONObject u) {
		JSONObject d = new JSONObject(true);
		d.put("uid", u.get("uid"));
		d.put("username", u.getString("username"));
		d.put("email", u.getString("email"));
		d.put("credits", u.getString("credits"));
		d.put("hb", u.getString("hb"));
		d.put("userphone", u.getString("phone"));
		d.put("realname", u.getString("realname"));
		d.put("resideprovince", u.getString("province"));
		d.put("residecity", u.getString("city"));
		d.put("residedist", u.getString("dist"));
		d.put("residecommunity", u.getString("community"));
		d.put("residesuite", u.getString("suite"));
		return d;
	}

	/** The account profile (user_getUserInfo). */
	static JSONObject userInfoNew(JSONObject u) {
		JSONObject d = new JSONObject(true);
		d.put("uid", u.get("uid"));
		d.put("username", u.getString("username"));
		d.put("realname", u.getString("realname"));
		d.put("userphone", u.getString("phone"));
		d.put("email", u.getString("email"));
		d.put("hb", u.getString("hb"));
		d.put("credits", u.getString("credits"));
		d.put("province", u.getString("province"));
		d.put("city", u.getString("city"));
		d.put("dist", u.getString("dist"));
		d.put("community", u.getString("community"));
		d.put("suite", u.getString("suite"));
		return d;
	}

	/** Records what a device reports (mac, versions, ip, place, user) in "devices". */
	private static String device(Req r, String timeField) {
		String mac = r.param("mac", "");
		JSONObject d = State.find("devices", "mac", mac);
		if (d == null) {
			d = new JSONObject(true);
			d.put("mac", mac);
			State.list("devices").add(d);
		}
		for (String k : new String[] { "swversion", "chassis", "ip", "province", "city" }) {
			if (r.param(k) != null && !r.param(k).isEmpty()) {
				d.put(k, r.param(k));
			}
		}
		if (r.uid() != null) {
			d.put("uid", r.uid());
		}
		d.put(timeField, State.now());
		return "ok";
	}
}
