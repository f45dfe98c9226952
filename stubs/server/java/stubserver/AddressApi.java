// Stand-in of the forum's web services for tests and runs: the delivery address service of the
// account hosts (uapi.*.example, api.mall*.example, https). A call carries token (from the forum
// login) and openId; a wrong pair gets {"code":401,"msg":...}, which the client (that expects a
// JSON array) takes as a failure.
//   /v2/user/getDeliveryAddrList?token=&openId=&livemode=1   the user's addresses, a JSON array of
//       {id,linkmanName,linkmanTel,regionCodes,isDefault,lPostcode,alias,email,lProvince,lCity,
//        lArea,street,addrDetail,mark,tel}
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import stubserver.StubServer.Req;

public final class AddressApi {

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
