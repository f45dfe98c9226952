// Stand-in of the forum's web services for tests and runs: the address and help-answer calls of
// the older TV screens (sample/TvOrderActivity, sample/TvOrderAddressActivity, sample/TvPostActivity).
// The addresses are the user's items of "addresses" (those of the address service, AddressApi).
//   mall_get_address                        the user's addresses {id,realname,tel,address}
//   mall_add_address (POST resideprovince, residecity, residedist, residecommunity, txt_address,
//       txt_realname, txt_tel; URL-encoded by the caller)   adds an address for the user
//   mall_del_address&addrid=A               deletes the user's address A
//   bangbangtuan_info&wid=W&size&page       the answers to help question W
//       {id,message,author,dateline,bestnum (1 = the best answer),cainalv (% of the author's answers that were best)}
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer.Req;

import static stubserver.ForumApi.fail;
import static stubserver.ForumApi.me;
import static stubserver.ForumApi.ok;

final class OldTvMallActions {

	private OldTvMallActions() {
	}

	static void register() {
		ForumApi.onUser("mall_get_address", r -> {
			JSONArray list = new JSONArray();
			for (JSONObject a : addresses(me(r))) {
				JSONObject item = new JSONObject(true);
				item.put("id", a.getString("id"));
				item.put("realname", a.getString("linkmanName"));
				item.put("tel", a.getString("linkmanTel"));
				item.put("address", a.getString("lProvince") + a.getString("lCity") + a.getString("lArea") + a.getString("street") + a.getString("addrDetail"));
				list.add(item);
			}
			return ok(r, "", list);
		});
		ForumApi.onUser("mall_add_address", OldTvMallActions::addAddress);
		ForumApi.onUser("mall_del_address", r -> {
			for (JSONObject a : addresses(me(r))) {
				if (a.getString("id").equals(r.param("addrid"))) {
					State.list("addresses").remove(a);
					return ok(r, "", "删除地址成功");
				}
			}
			return fail(r, 1, "地址不存在");
		});
		ForumApi.on("bangbangtuan_info", OldTvMallActions::answers);
	}

	private static List<JSONObject> addresses(JSONObject u) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (Object o : State.list("addresses")) {
			if (u.getString("openId").equals(((JSONObject) o).getString("openId"))) {
				out.add((JSONObject) o);
			}
		}
		return out;
	}

	private static Object addAddress(Req r) {
		String province = r.encodedParam("resideprovince");
		String city = r.encodedParam("residecity");
		String dist = r.encodedParam("residedist");
		String detail = r.encodedParam("txt_address");
		String name = r.encodedParam("txt_realname");
		String tel = r.encodedParam("txt_tel");
		String error = province.isEmpty() || city.isEmpty() || dist.isEmpty() ? "请选择省市区"
				: detail.isEmpty() ? "详细地址不能为空" : name.isEmpty() ? "联系人不能为空"
				: !tel.matches("1\\d{10}|0\\d{2,3}-?\\d{7,8}") ? "手机号码格式不正确" : null;
		if (error != null) {
			return fail(r, 1, error);
		}
		String community = r.encodedParam("residecommunity");
		String codes = "";
		String parent = "0";
		for (String area : new String[] { province, city, dist, community }) {
			JSONObject a = area(area, parent);
			if (a == null) {
				break;
			}
			parent = a.getString("code");
			codes += (codes.isEmpty() ? "" : "-") + parent;
		}
		JSONObject u = me(r);
		JSONObject a = new JSONObject(true);
		a.put("id", String.valueOf(State.nextId("addresses", "id")));
		a.put("openId", u.getString("openId"));
		a.put("linkmanName", name);
		a.put("linkmanTel", tel);
		a.put("regionCodes", codes);
		a.put("isDefault", addresses(u).isEmpty() ? 1 : 0);
		a.put("lPostcode", "");
		a.put("alias", "");
		a.put("email", "");
		a.put("lProvince", province);
		a.put("lCity", city);
		a.put("lArea", dist);
		a.put("street", community);
		a.put("addrDetail", detail);
		a.put("mark", 0);
		a.put("tel", "");
		State.list("addresses").add(a);
		return ok(r, "", "添加地址成功");
	}

	/** The area named name under the area with code parent, or null. */
	private static JSONObject area(String name, String parent) {
		for (Object o : State.list("areas")) {
			JSONObject a = (JSONObject) o;
			if (a.getString("name").equals(name) && a.getString("parentCode").equals(parent)) {
				return a;
			}
		}
		return null;
	}

	private static Object answers(Req r) {
		int wid = r.intParam("wid", 0);
		if (State.find("helps", "id", wid) == null) {
			JSONObject o = fail(r, 1, "问题不存在");
			o.put("data", new JSONArray());
			return o;
		}
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Object o : State.list("helpanswers")) {
			JSONObject a = (JSONObject) o;
			if (a.getIntValue("wid") != wid) {
				continue;
			}
			int all = 0;
			int best = 0;
			for (Object p : State.list("helpanswers")) {
				JSONObject b = (JSONObject) p;
				if (b.getString("author").equals(a.getString("author"))) {
					all++;
					best += b.getIntValue("best");
				}
			}
			JSONObject item = new JSONObject(true);
			item.put("id", a.get("id"));
			item.put("message", a.getString("message"));
			item.put("author", a.getString("author"));
			item.put("dateline", a.getString("dateline"));
			item.put("bestnum", a.getIntValue("best"));
			item.put("cainalv", best * 100 / all);
			list.add(item);
		}
		return ok(r, "", ForumApi.paged(r, list));
	}
}
