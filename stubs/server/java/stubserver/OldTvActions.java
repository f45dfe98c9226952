// Stand-in of the forum's web services for tests and runs: the calls of the older TV screens
// (sample/TvThreadListActivity, sample/TvThreadReplayActivity) that no other module answers:
//   list_diy_recommend&bid=B&size&page    knowledge items of block B {id,title,avatar_big,author,views,replies,time}
//   bangbangtuan&type=T&keywords=K&size&page   help questions of type T whose subject holds K
//                                          {id,subject,author,views,replies,price}, "type": the help types
//   mall_list&sortid=C&size&page           goods of category C (0 = all) {id,name,pic,credit,vipcredit (both the hb price),
//                                          count (stock),sales (sold)},
//                                          "type": the categories {id,name}
//   post_replay_tag                        the reply phrases {id,name}
//   replay_post&tid=T (POST content, URL-encoded by the caller)   adds a reply to thread T (logged in)
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer.Req;

import static stubserver.ForumApi.fail;
import static stubserver.ForumApi.me;
import static stubserver.ForumApi.ok;

final class OldTvActions {

	private OldTvActions() {
	}

	static void register() {
		ForumApi.on("list_diy_recommend", r -> ok(r, "", ForumApi.paged(r, matching("knowledge", "bid", r.intParam("bid", 0), null, null))));
		ForumApi.on("bangbangtuan", r -> {
			String keywords = r.param("keywords", "");
			JSONObject o = ok(r, "", ForumApi.paged(r, matching("helps", "type", r.intParam("type", 0), "subject", keywords)));
			o.put("type", State.list("helptypes"));
			return o;
		});
		ForumApi.on("mall_list", OldTvActions::mallList);
		ForumApi.on("post_replay_tag", r -> ok(r, "", State.list("replytags")));
		ForumApi.onUser("replay_post", OldTvActions::replayPost);
	}

	/** Items of kind whose key equals value (0 = any) and whose field holds text (null = any). */
	private static List<JSONObject> matching(String kind, String key, int value, String field, String text) {
		List<JSONObject> out = new ArrayList<JSONObject>();
		for (Object o : State.list(kind)) {
			JSONObject item = (JSONObject) o;
			if ((value == 0 || item.getIntValue(key) == value)
					&& (text == null || item.getString(field).contains(text))) {
				out.add(item);
			}
		}
		return out;
	}

	private static Object mallList(Req r) {
		List<JSONObject> goods = new ArrayList<JSONObject>();
		for (JSONObject g : matching("goods", "categoryId", r.intParam("sortid", 0), null, null)) {
			JSONObject item = new JSONObject(true);
			item.put("id", g.get("gid"));
			item.put("name", g.getString("name"));
			item.put("pic", g.getString("pic"));
			item.put("credit", g.getIntValue("hb"));
			item.put("vipcredit", g.getIntValue("hb"));
			item.put("count", g.getString("stock"));
			item.put("sales", g.getString("sold"));
			goods.add(item);
		}
		JSONArray types = new JSONArray();
		for (Object o : State.list("categories")) {
			JSONObject c = (JSONObject) o;
			JSONObject t = new JSONObject(true);
			t.put("id", c.get("categoryId"));
			t.put("name", c.getString("name"));
			types.add(t);
		}
		JSONObject o = ok(r, "", ForumApi.paged(r, goods));
		o.put("type", types);
		return o;
	}

	private static Object replayPost(Req r) {
		String content = r.encodedParam("content");
		String tid = r.param("tid", "");
		JSONObject thread = ForumActions.thread(tid);
		if (thread == null) {
			return fail(r, 2, "主题不存在");
		}
		if (content.isEmpty()) {
			return fail(r, 1, "回复内容不能为空");
		}
		ForumActions.addPost(thread, me(r), content);
		return ok(r, "回复成功", "回复成功");
	}
}
