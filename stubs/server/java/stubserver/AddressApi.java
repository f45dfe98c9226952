// Stand-in of the forum's web services for tests and runs: the delivery address service of the
// account hosts (uapi.*.example, api.mall*.example, https). A call carries token (from the forum
// login) and openId; a wrong pair gets {"code":401,"msg":...}, which the client (that expects a
// JSON array) takes as a failure.
//   /v2/user/getDeliveryAddrList?token=&openId=&livemode=1   the user's addresses, a JSON array of
//       {id,linkmanName,linkmanTel,regionCodes,isDefault,lPostcode,alias,email,lProvince,lCity,
//        lArea,street,addrDetail,mark,tel}
//   POST (JSON body) /v2/user/addDeliveryAddr, /v2/user/updateDeliveryAddr (with id),
//       /v2/user/deleteDeliveryAddr ({idList: "id,id"}) ?token=&openId=
//       {"result":{"code":"200"}} when done, else {"result":{"code":"400"|"401"|"404"},"info":why}
//   /v2/area/find?deep=N or ?parentCode=C &token=   the areas of "areas" of that level or parent,
//       a JSON array of {id,code,name,sort,region,parentId,parentCode}
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubserver.StubServer.Req;

public final class AddressApi {

	/** The fields of an address that add and update take from the request. */
	private static final String[] FIELDS = { "linkmanName", "linkmanTel", "regionCodes", "isDefault", "lPostcode", "alias", "email",
			"lProvince", "lCity", "lArea", "street", "addrDetail", "tel" };

	private AddressApi() {
	}

	static void register() {
		StubServer.route("*", "/v2/user/getDeliveryAddrList", r -> {
			JSONObject u = owner(r);
			if (u == null) {
				return denied();
			}
			JSONArray list = new JSONArray();
			for (Object o : State.list("addresses")) {
				JSONObject a = (JSONObject) o;
				if (u.getString("openId").equals(a.getString("openId"))) {
					JSONObject copy = new JSONObject(true);
					copy.putAll(a);
					copy.remove("openId");
					list.add(copy);
				}
			}
			return list;
		});
		StubServer.route("*", "/v2/user/addDeliveryAddr", r -> {
			JSONObject u = owner(r);
			String why = u == null ? "token invalid" : invalid(r);
			if (why != null) {
				return result(u == null ? 401 : 400, why);
			}
			JSONObject a = new JSONObject(true);
			a.put("id", String.valueOf(State.nextId("addresses", "id")));
			a.put("openId", u.getString("openId"));
			a.put("mark", 0);
			State.list("addresses").add(fill(a, r));
			return result(200, "");
		});
		StubServer.route("*", "/v2/user/updateDeliveryAddr", r -> {
			JSONObject u = owner(r);
			JSONObject a = u == null ? null : mine(u, r.param("id"));
			String why = u == null ? "token invalid" : a == null ? "no such address" : invalid(r);
			if (why != null) {
				return result(u == null ? 401 : a == null ? 404 : 400, why);
			}
			fill(a, r);
			return result(200, "");
		});
		StubServer.route("*", "/v2/user/deleteDeliveryAddr", r -> {
			JSONObject u = owner(r);
			if (u == null) {
				return result(401, "token invalid");
			}
			int deleted = 0;
			for (String id : r.param("idList", "").split(",")) {
				deleted += State.list("addresses").remove(mine(u, id.trim())) ? 1 : 0;
			}
			return deleted > 0 ? result(200, "") : result(404, "no such address");
		});
		StubServer.route("*", "/v2/area/find", r -> {
			if (!State.tokens.containsKey(r.param("token", ""))) {
				return denied();
			}
			String parent = r.param("parentCode");
			JSONArray list = new JSONArray();
			JSONArray areas = State.list("areas");
			for (int i = 0; i < areas.size(); i++) {
				JSONObject a = areas.getJSONObject(i);
				if (parent != null ? parent.equals(a.getString("parentCode")) : a.getString("deep").equals(r.param("deep"))) {
					JSONObject p = State.find("areas", "code", a.getString("parentCode"));
					JSONObject item = new JSONObject(true);
					item.put("id", i + 1);
					item.put("code", a.getString("code"));
					item.put("name", a.getString("name"));
					item.put("sort", i + 1);
					item.put("region", a.getString("name"));
					item.put("parentId", p == null ? 0 : areas.indexOf(p) + 1);
					item.put("parentCode", a.getString("parentCode"));
					list.add(item);
				}
			}
			return list;
		});
	}

	/** Why the address of an add or update request is refused, or null. */
	private static String invalid(Req r) {
		if (r.param("linkmanName", "").trim().isEmpty()) {
			return "linkmanName is empty";
		}
		if (!r.param("linkmanTel", "").matches("1\\d{10}")) {
			return "linkmanTel is not a mobile number";
		}
		if (r.param("lProvince", "").isEmpty() || r.param("lCity", "").isEmpty() || r.param("addrDetail", "").trim().isEmpty()) {
			return "the address is incomplete";
		}
		return null;
	}

	private static JSONObject fill(JSONObject a, Req r) {
		for (String f : FIELDS) {
			a.put(f, "isDefault".equals(f) ? r.intParam(f, 0) : r.param(f, ""));
		}
		return a;
	}

	/** The address id of user u, or null. */
	private static JSONObject mine(JSONObject u, String id) {
		JSONObject a = State.find("addresses", "id", id);
		return a != null && u.getString("openId").equals(a.getString("openId")) ? a : null;
	}

	private static JSONObject result(int code, String info) {
		JSONObject o = new JSONObject(true);
		JSONObject res = new JSONObject();
		res.put("code", String.valueOf(code));
		o.put("result", res);
		o.put("info", info);
		return o;
	}

	/** The user whom token and openId of the request name, or null when they don't match. */
	public static JSONObject owner(Req r) {
		Integer uid = State.tokens.get(r.param("token", ""));
		JSONObject u = uid == null ? null : State.user(uid);
		return u != null && u.getString("openId").equals(r.param("openId")) ? u : null;
	}

	/** The answer to a call with a wrong token or openId. */
	public static JSONObject denied() {
		JSONObject o = new JSONObject(true);
		o.put("code", 401);
		o.put("msg", "token invalid");
		return o;
	}
}
