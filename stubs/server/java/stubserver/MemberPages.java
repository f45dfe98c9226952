// Stand-in of the forum's web services for tests and runs: the pages member.php that the app's QR
// codes open on a phone. Each is a plain HTML form; its POST submit does the work, so that a test
// or run can play the phone:
//   member.php?mod=app&action=login&token=T            username + password: signs token T in
//                                                       (check_qrcode then logs the TV in)
//   member.php?mod=register&token=T                    username + password (+ phone, email):
//                                                       registers, and signs T in
//   member.php?mod=getpasswd&action=forgetpasswd&token=T   username + phone + password: sets a
//                                                       new password
package stubserver;

import com.alibaba.fastjson.JSONObject;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

final class MemberPages {

	private MemberPages() {
	}

	static void register() {
		StubServer.route("*", "/member.php", MemberPages::page);
	}

	private static Object page(Req r) {
		String mod = r.param("mod", "");
		String action = r.param("action", "");
		String token = r.param("token", "");
		boolean post = "POST".equals(r.method);
		if ("app".equals(mod) && "login".equals(action)) {
			String form = form("扫码登录", "member.php?mod=app&action=login&token=" + enc(token),
					"username", "用户名或手机号", "password", "密码");
			if (!State.qrcodes.containsKey(token)) {
				return page("扫码登录", "<p class=\"error\">二维码已失效，请在电视上重新打开登录页。</p>");
			}
			if (!post) {
				return page("扫码登录", form);
			}
			JSONObject u = State.userByName(r.param("username", ""));
			if (u == null || !r.param("password", "").equals(u.getString("password"))) {
				return page("扫码登录", "<p class=\"error\">" + (u == null ? "用户不存在" : "密码错误") + "</p>" + form);
			}
			State.qrcodes.put(token, State.num(u.get("uid")));
			return page("扫码登录", "<p class=\"ok\">登录成功，" + esc(u.getString("username")) + "，请在电视上继续。</p>");
		}
		if ("register".equals(mod)) {
			String form = form("注册", "member.php?mod=register&token=" + enc(token),
					"username", "用户名", "password", "密码", "phone", "手机号（可不填）", "email", "邮箱（可不填）");
			if (!post) {
				return page("注册", form);
			}
			String name = r.param("username", "").trim();
			String phone = r.param("phone", "").trim();
			String error = name.isEmpty() || r.param("password", "").trim().isEmpty() ? "用户名和密码不能为空"
					: State.userByName(name) != null ? "该用户已存在"
					: !phone.isEmpty() && !phone.matches("[1][358]\\d{9}") ? "手机号码格式不正确"
					: !phone.isEmpty() && State.userByName(phone) != null ? "该手机号已注册" : null;
			if (error != null) {
				return page("注册", "<p class=\"error\">" + error + "</p>" + form);
			}
			JSONObject u = UserActions.newUser(name, r.param("password"), phone, r.param("email", ""));
			if (!token.isEmpty()) {
				State.qrcodes.put(token, State.num(u.get("uid")));
			}
			return page("注册", "<p class=\"ok\">注册成功，" + esc(name) + "。</p>");
		}
		if ("getpasswd".equals(mod) && "forgetpasswd".equals(action)) {
			String form = form("找回密码", "member.php?mod=getpasswd&action=forgetpasswd&token=" + enc(token),
					"username", "用户名", "phone", "注册手机号", "password", "新密码");
			if (!post) {
				return page("找回密码", form);
			}
			JSONObject u = State.userByName(r.param("username", ""));
			String error = u == null ? "用户不存在"
					: u.getString("phone") == null || u.getString("phone").isEmpty() || !u.getString("phone").equals(r.param("phone", "").trim()) ? "手机号与账号不符"
					: r.param("password", "").trim().isEmpty() ? "新密码不能为空" : null;
			if (error != null) {
				return page("找回密码", "<p class=\"error\">" + error + "</p>" + form);
			}
			u.put("password", r.param("password"));
			return page("找回密码", "<p class=\"ok\">密码已重设，请用新密码登录。</p>");
		}
		return Reply.status(404, "no such member page on the stand-in");
	}

	/** A POST form with a text input for each (name, label) pair. */
	static String form(String submit, String action, String... fields) {
		StringBuilder sb = new StringBuilder("<form method=\"post\" action=\"" + esc(action) + "\">\n");
		for (int i = 0; i < fields.length; i += 2) {
			String type = fields[i].equals("password") ? "password" : "text";
			sb.append("<p><label>").append(fields[i + 1]).append(" <input type=\"").append(type)
					.append("\" name=\"").append(fields[i]).append("\"></label></p>\n");
		}
		return sb.append("<p><button type=\"submit\">").append(submit).append("</button></p>\n</form>").toString();
	}

	static Reply page(String title, String body) {
		return Reply.html("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + title
				+ "</title></head>\n<body>\n<h1>" + title + "</h1>\n" + body + "\n</body></html>\n");
	}

	static String esc(String s) {
		return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String enc(String s) {
		try {
			return java.net.URLEncoder.encode(s, "UTF-8");
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
