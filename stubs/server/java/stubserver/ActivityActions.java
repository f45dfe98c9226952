// Stand-in of the forum's web services for tests and runs: the calls of the activities screens
// (data key "activities": each activity lists the uids that applied in "applied" and their forms
// in "applications") and the address levels of "district" (from the key "areas").
//   check_activity&tid=T[&uid=U]   status 1 when the user (session, else uid) applied, else 0
//   applay_activity&tid=T  POST username, userphone, address (URL-encoded by the caller)
//   district[&upid=U]              the areas below U (0: the provinces) as [{id,name,upid}]
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;


import stubserver.StubServer.Req;

import static stubserver.ForumApi.fail;
import static stubserver.ForumApi.ok;

final class ActivityActions {

	private ActivityActions() {
	}

	static void register() {
		ForumApi.on("check_activity", r -> {
			JSONObject a = State.find("activities", "tid", r.param("tid"));
			if (a == null) {
				return fail(r, 2, "没有这个活动");
			}
			Object uid = r.uid() != null ? r.uid() : r.param("uid", "");
			return applied(a, uid) ? fail(r, 1, "您已报名") : ok(r, "", "未报名");
		});
		ForumApi.onUser("applay_activity", ActivityActions::apply);
		ForumApi.on("district", r -> {
			String upid = r.param("upid", "0");
			JSONArray list = new JSONArray();
			for (Object o : State.list("areas")) {
				JSONObject area = (JSONObject) o;
				if (upid.equals(area.getString("parentCode"))) {
					JSONObject d = new JSONObject(true);
					d.put("id", area.getIntValue("code"));
					d.put("name", area.getString("name"));
					d.put("upid", area.getIntValue("parentCode"));
					list.add(d);
				}
			}
			return ok(r, "", list);
		});
	}

	private static boolean applied(JSONObject activity, Object uid) {
		JSONArray a = activity.getJSONArray("applied");
		return a != null && a.stream().anyMatch(u -> String.valueOf(u).equals(String.valueOf(uid)));
	}

	private static Object apply(Req r) throws Exception {
		JSONObject a = State.find("activities", "tid", r.param("tid"));
		if (a == null) {
			return fail(r, 2, "没有这个活动");
		}
		if ("finished".equals(a.getString("status"))) {
			return fail(r, 3, "活动已结束");
		}
		if (applied(a, r.uid())) {
			return fail(r, 1, "您已经报名过了");
		}
		String name = r.encodedParam("username");
		String phone = r.encodedParam("userphone");
		String address = r.encodedParam("address");
		if (name.isEmpty() || phone.isEmpty() || address.isEmpty()) {
			return fail(r, 4, "请填写完整的报名信息");
		}
		int count = a.getIntValue("applynumber");
		if (a.getIntValue("limit") > 0 && count >= a.getIntValue("limit")) {
			return fail(r, 5, "报名人数已满");
		}
		JSONObject form = new JSONObject(true);
		form.put("uid", r.uid());
		form.put("username", name);
		form.put("userphone", phone);
		form.put("address", address);
		form.put("dateline", State.now());
		if (a.getJSONArray("applications") == null) {
			a.put("applications", new JSONArray());
		}
		a.getJSONArray("applications").add(form);
		if (a.getJSONArray("applied") == null) {
			a.put("applied", new JSONArray());
		}
		a.getJSONArray("applied").add(r.uid());
		a.put("applynumber", String.valueOf(count + 1));
		return ok(r, "报名成功", "报名成功");
	}
}
