// Stand-in of the forum's web services for tests and runs: the calls of the start and home
// screens (start advert, diy blocks, module counters, daily sign-in, messages, version check).
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer.Req;

import static stubserver.ForumApi.fail;
import static stubserver.ForumApi.me;
import static stubserver.ForumApi.ok;

final class HomeActions {

	private HomeActions() {
	}

	static void register() {
		ForumApi.on("get_advertisement", r -> {
			JSONObject ad = State.find("adverts", "position", r.param("position", "start"));
			if (ad == null) {
				return fail(r, 1, "没有广告");
			}
			return ok(r, "", ad);
		});
		ForumApi.on("list_diy", HomeActions::listDiy);
		ForumApi.on("stat_count", r -> {
			JSONObject d = new JSONObject(true);
			d.put("activity", count(State.list("activities").size()));
			int school = 0;
			for (Object o : State.list("threads")) {
				JSONObject f = State.find("forums", "fid", ((JSONObject) o).get("fid"));
				if (f != null && "school".equals(f.getString("module"))) {
					school++;
				}
			}
			d.put("school", count(school));
			d.put("download", count(State.list("downloads").size()));
			d.put("tryout", count(State.list("trials").size()));
			d.put("goods", count(State.list("goods").size()));
			return ok(r, "", d);
		});
		ForumApi.onUser("check_qiandao", r -> signedToday(me(r)) ? fail(r, 1, "今天已签到") : ok(r, "", "今天还没有签到"));
		ForumApi.onUser("qiandao", r -> {
			JSONObject u = me(r);
			if (signedToday(u)) {
				return fail(r, 1, "今天已经签到过了，明天再来吧");
			}
			signdates(u).add(State.today());
			return ok(r, "", "签到成功");
		});
		ForumApi.onUser("article_list", HomeActions::articleList);
		ForumApi.on("get_version", r -> ok(r, "", State.object("version")));
	}

	private static JSONObject count(int threads) {
		JSONObject o = new JSONObject();
		o.put("threads", String.valueOf(threads));
		return o;
	}

	private static JSONArray signdates(JSONObject u) {
		JSONArray a = u.getJSONArray("signdates");
		if (a == null) {
			a = new JSONArray();
			u.put("signdates", a);
		}
		return a;
	}

	private static boolean signedToday(JSONObject u) {
		return signdates(u).contains(State.today());
	}

	/**
	 * list_diy&bid=B[&size=N&page=P&typeid=T]: the items of diy block B (its ids, tids of threads,
	 * activities or downloads), as {id,title,pic,views,replies,time,name (the author),applynumber,summary}.
	 */
	private static Object listDiy(Req r) {
		JSONObject block = State.find("diy", "bid", r.param("bid", ""));
		if (block == null) {
			JSONObject o = fail(r, 1, "没有这个模块");
			o.put("data", new JSONArray());
			return o;
		}
		// the block's kind, or else any kind of thread (threads, activities and downloads share tids)
		String[] kinds = block.containsKey("kind") ? new String[] { block.getString("kind") } : new String[] { "threads", "activities", "downloads" };
		String key = block.containsKey("key") ? block.getString("key") : "tid";
		int typeid = r.intParam("typeid", 0);
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (Object id : block.getJSONArray("ids")) {
			JSONObject t = null;
			for (int i = 0; i < kinds.length && t == null; i++) {
				t = State.find(kinds[i], key, id);
			}
			if (t == null || (typeid > 0 && t.getIntValue("typeid") != typeid)) {
				continue;
			}
			JSONObject item = new JSONObject(true);
			item.put("id", t.get(key));
			item.put("title", t.getString("title"));
			item.put("pic", t.getString("pic"));
			item.put("views", t.getIntValue("views"));
			item.put("replies", t.getIntValue("replies"));
			item.put("time", t.getString("dateline"));
			item.put("name", t.getString("author"));
			item.put("applynumber", t.getString("applynumber") != null ? t.getString("applynumber") : "0");
			item.put("summary", t.getString("summary"));
			items.add(item);
		}
		return ok(r, "", ForumApi.paged(r, items));
	}

	/**
	 * article_list[&catid=C&size=N&page=P]: the messages to the user (touid 0 = everyone, newest
	 * first) as {total, unread, message:[{aid,title,content,dateline,isread}]}.
	 */
	private static Object articleList(Req r) {
		int uid = r.uid();
		int catid = r.intParam("catid", 0);
		List<JSONObject> mine = new ArrayList<JSONObject>();
		int unread = 0;
		for (Object o : State.list("messages")) {
			JSONObject m = (JSONObject) o;
			int to = m.getIntValue("touid");
			JSONArray deleted = m.getJSONArray("deletedby");
			if ((to != 0 && to != uid) || (catid > 0 && m.getIntValue("catid") != catid)
					|| (deleted != null && deleted.contains(uid))) {
				continue;
			}
			JSONArray readby = m.getJSONArray("readby");
			boolean read = readby != null && readby.contains(uid);
			if (!read) {
				unread++;
			}
			JSONObject item = new JSONObject(true);
			item.put("aid", m.get("aid"));
			item.put("catid", m.get("catid"));
			item.put("title", m.getString("title"));
			item.put("content", m.getString("content"));
			item.put("dateline", m.getString("dateline"));
			item.put("isread", read ? 1 : 0);
			item.put("author", "社区管理员");
			mine.add(item);
		}
		mine.sort((a, b) -> b.getString("dateline").compareTo(a.getString("dateline")));
		JSONObject d = new JSONObject(true);
		d.put("total", mine.size());
		d.put("unread", unread);
		d.put("message", ForumApi.paged(r, mine));
		// the older TV screens (sample/TvPostActivity names the user with uid=) read the messages as the data list
		return ok(r, "", r.param("uid") != null ? d.get("message") : d);
	}
}
