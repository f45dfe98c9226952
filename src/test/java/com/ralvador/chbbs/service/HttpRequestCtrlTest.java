/*
 * Runs HttpRequestCtrl.httpRequest against the server whose data stubserver.State holds, and
 * checks what each request hands back through its callback. The get helper builds an Answer,
 * starts the request and gives done() to waitFor, so each test reads a finished reply or failure.
 * Within a test, the calls depend on their order: a login sets up the session that the next
 * user_info call uses. The address test builds its https query from the token and openId that
 * XConstants holds after logIn.
 */
package com.ralvador.chbbs.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.AppTestCase;
import com.ralvador.chbbs.entity.Config;
import com.x.config.XConstants;

import org.junit.Test;

import stubserver.State;

/** The app's HttpRequestCtrl against the stand-in server: forum login, and an https address call. */
public class HttpRequestCtrlTest extends AppTestCase {

	/** Keeps the one answer of a request. */
	static class Answer implements HttpRequestInterface {
		/**
		 * Set by onHttpSuccess; stays null when the request failed.
		 */
		JSONObject reply;
		String failure;

		@Override
		public void onHttpSuccess(JSONObject obj, String type) {
			reply = obj;
		}

		@Override
		public void onHttpFailed(String strMsg, String type) {
			// String.valueOf on a null message gives the text "null", so done() still turns true
			// when a failure has no message.
			failure = String.valueOf(strMsg);
		}

		boolean done() {
			// Either callback ends the wait; a success that hands over a null object would leave
			// this false.
			return reply != null || failure != null;
		}
	}

	private static Answer get(String url, String type) {
		Answer a = new Answer();
		HttpRequestCtrl.httpRequest(app(), url, a, type);
		// The type goes to the callbacks and also labels the wait.
		waitFor(type + " answer", a::done);
		return a;
	}

	@Test
	public void registeredUserLogsInAndGetsASession() {
		Answer before = get(Config.ServerApi + "user_info", "user_info");
		assertEquals("not_login", before.reply.getString("error"));

		Answer login = get(Config.ServerApi + "login&username=zhangsan&password=123456&mac=&ctype=&cid=0", "login");
		assertNull(login.failure);
		assertEquals(0, login.reply.getIntValue("status"));
		JSONObject data = login.reply.getJSONObject("data");
		assertEquals("1", data.getString("uid"));
		assertEquals("zhangsan", data.getString("userName"));
		assertEquals("oid7a1c0001", data.getString("openId"));
		assertNotNull(data.getString("token"));

		// the session cookie of the login goes with the next call
		Answer info = get(Config.ServerApi + "user_info", "user_info");
		assertEquals(0, info.reply.getIntValue("status"));
		assertEquals("zhangsan", info.reply.getJSONObject("data").getString("username"));
	}

	@Test
	public void expiredSessionLogsInAgainWithSavedPassword() {
		// The server's password and the app's saved password are both set to a value holding '&'.
		// A new session for uid 1 can only show up if the re-login sends that saved value whole.
		State.userByName("zhangsan").put("password", "12&34");
		Config.userAdd(app(), "1", "zhangsan", "12&34");
		Answer expired = get(Config.ServerApi + "user_info", "user_info");
		assertEquals("server not login", expired.failure);
		waitFor("the new session", () -> State.sessions.containsValue(1));
	}

	@Test
	public void wrongPasswordIsRefused() {
		Answer login = get(Config.ServerApi + "login&username=zhangsan&password=wrong&mac=&ctype=&cid=0", "login");
		// The reply status tells the cases apart: 2 with the message in data for a wrong password,
		// 1 below for an unknown user.
		assertEquals(2, login.reply.getIntValue("status"));
		assertEquals("密码错误", login.reply.getString("data"));

		Answer nobody = get(Config.ServerApi + "login&username=nobody&password=123456&mac=&ctype=&cid=0", "login");
		assertEquals(1, nobody.reply.getIntValue("status"));
	}

	@Test
	public void addressListComesOverHttps() throws Exception {
		logIn("zhangsan");
		String url = "https://uapi.service.example/v2/user/getDeliveryAddrList?token=" + XConstants.getCHUToken()
				+ "&openId=" + XConstants.getCHUOpenId() + "&livemode=1";
		Answer list = get(url, "mall_get_address");
		assertNull(list.failure);
		JSONArray addrs = list.reply.getJSONArray("data");
		assertEquals(2, addrs.size());
		assertEquals("张三", addrs.getJSONObject(0).getString("linkmanName"));
		assertEquals(1, addrs.getJSONObject(0).getIntValue("isDefault"));

		// Putting an x in front of the token makes it unknown to the server, so the same request
		// must end in onHttpFailed.
		Answer denied = get(url.replace("token=", "token=x"), "mall_get_address");
		assertNotNull(denied.failure);
	}
}
