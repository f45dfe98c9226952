// Stand-in of the forum's web services for tests and runs: the forum API
// chbbsapi.php?mod=app&action=NAME. ACTIONS maps each action name to its reply; the module
// classes (UserActions, HomeActions, ...) register theirs with on/onUser from register().
// Replies: {"status":0,"api":NAME,"msg":...,"data":...}; a failure has status != 0 and the
// message as data; an action that needs a session answers {"error":"not_login",...} without one
// (HttpRequestCtrl then logs in again). New-style actions (user_*, tryout_*) reply without "api".
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import stubserver.StubServer.Action;
import stubserver.StubServer.Req;

public final class ForumApi {

	public static final Map<String, Action> ACTIONS = new ConcurrentHashMap<String, Action>();

	private ForumApi() {
	}

	static void register() {
		StubServer.route("*", "/chbbsapi.php", ForumApi::dispatch);
		UserActions.register();
		HomeActions.register();
	}

	/** Registers an action anyone may call. */
	public static void on(String name, Action action) {
		ACTIONS.put(name, action);
	}

	/** Registers an action that needs a forum session; without one it answers not_login. */
	public static void onUser(final String name, final Action action) {
		ACTIONS.put(name, r -> r.uid() == null ? notLogin(r) : action.run(r));
	}

	private static Object dispatch(Req r) throws Exception {
		String name = r.param("action", "");
		Action action = "app".equals(r.param("mod")) ? ACTIONS.get(name) : null;
		if (action == null) {
			JSONObject o = fail(r, -2, "unknown action: " + name);
			o.put("error", "unknown_action");
			return o;
		}
		return action.run(r);
	}

	/** {"status":0,"api":action,"msg":msg,"data":data}. */
	public static JSONObject ok(Req r, String msg, Object data) {
		return reply(r.param("action"), 0, msg, data);
	}

	/** {"status":status,"api":action,"msg":msg,"data":msg}. */
	public static JSONObject fail(Req r, int status, String msg) {
		return reply(r.param("action"), status, msg, msg);
	}

	/** A reply without "api" (new-style actions). */
	public static JSONObject plain(int status, String msg, Object data) {
		return reply(null, status, msg, data);
	}

	/** The answer to a call that needs a session and has none. */
	public static JSONObject notLogin(Req r) {
		JSONObject o = reply(r.param("action"), -1, "not_login", "请先登录");
		o.put("error", "not_login");
		return o;
	}

	private static JSONObject reply(String api, int status, String msg, Object data) {
		JSONObject o = new JSONObject(true);
		o.put("status", status);
		if (api != null) {
			o.put("api", api);
		}
		o.put("msg", msg == null ? "" : msg);
		o.put("data", data);
		return o;
	}

	/** The logged-in user of the request (call from onUser actions), never null there. */
	public static JSONObject me(Req r) {
		return State.user(r.uid());
	}

	/** Items from..from+size of a list (page counted from 1; size 0 means all). */
	public static <T> java.util.List<T> page(java.util.List<T> all, int page, int size) {
		if (size <= 0) {
			return all;
		}
		int from = Math.max(0, (Math.max(page, 1) - 1) * size);
		if (from >= all.size()) {
			return new java.util.ArrayList<T>();
		}
		return all.subList(from, Math.min(all.size(), from + size));
	}

	/** The page of a list that the request's page and size parameters ask for, as a JSON array. */
	public static JSONArray paged(Req r, java.util.List<JSONObject> all) {
		return new JSONArray(new java.util.ArrayList<Object>(page(all, r.intParam("page", 1), r.intParam("size", 0))));
	}
}
