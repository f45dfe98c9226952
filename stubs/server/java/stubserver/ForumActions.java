// Stand-in of the forum's web services for tests and runs: the forum's threads, replies,
// favourites and messages (data keys threads, posts, favourites, messages):
//   viewthread&tid=T                  a thread, activity or download: data {tid,fid,name,subject,
//                                     author,authorid,avatar,dateline,views,replies,message}, and
//                                     "special" for activities {class,date,place,thumb,applynumber,
//                                     gender} and downloads {thumb,item1..item7}
//   sitesearch_epk&catid=C&page&pagesize   the threads of class C, new-style reply (no "api"):
//                                     {total, threadlist:[{tid,title,summary}]}
//   list_post&tid=T&size&page         the replies of T (first post excluded): data [{pid,message,
//                                     author,authorid,avatar,dateline,grouptitle,threads,posts,
//                                     credits,hb}], "total"
//   favorite_is&type=K&id=I           (logged in) "isFav": "1" or "0"
//   favorite_add&type=K&id=I          (logged in) K is tid (thread, activity, download) or fid
//   favorite_del&type=K&id=I|favid=I  (trial report); a second add or a missing one is refused
//   favorite_list&size&page           (logged in) {total, message:[{id,idtype,title,date,special}]},
//                                     special 0 thread, 4 activity, 127 download
//   article_read&aid=A, article_read_all&catid=C, article_del&aid=A   (logged in) the user's messages
// and the page forum.php?mod=post&action=reply&tid=T that the reply QR code opens: a form
// (username, password, message) whose POST adds the reply; forum.php?mod=viewthread&tid=T shows it.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

import static stubserver.ForumApi.fail;
import static stubserver.ForumApi.me;
import static stubserver.ForumApi.ok;

final class ForumActions {

	/** The kinds that share tids, and the "special" value of each in favorite_list. */
	private static final String[] KINDS = { "threads", "activities", "downloads" };
	private static final int[] SPECIAL = { 0, 4, 127 };

	private ForumActions() {
	}

	static void register() {
		ForumApi.on("viewthread", ForumActions::viewthread);
		ForumApi.on("sitesearch_epk", ForumActions::sitesearch);
		ForumApi.on("list_post", ForumActions::listPost);
		ForumApi.onUser("favorite_is", r -> {
			JSONObject o = ok(r, "", "");
			o.put("isFav", favourite(r) != null ? "1" : "0");
			return o;
		});
		ForumApi.onUser("favorite_add", ForumActions::favoriteAdd);
		ForumApi.onUser("favorite_del", r -> {
			JSONObject f = favourite(r);
			if (f == null) {
				return fail(r, 1, "没有收藏过");
			}
			State.list("favourites").remove(f);
			return ok(r, "", "已取消收藏");
		});
		ForumApi.onUser("favorite_list", ForumActions::favoriteList);
		ForumApi.onUser("article_read", r -> {
			JSONObject m = message(r, r.param("aid", ""));
			return m == null ? fail(r, 1, "消息不存在") : ok(r, "", mark(m, "readby", r.uid()));
		});
		ForumApi.onUser("article_read_all", r -> {
			int n = 0;
			for (Object o : State.list("messages")) {
				JSONObject m = (JSONObject) o;
				if (visible(m, r.uid()) && m.getString("catid").equals(r.param("catid", m.getString("catid")))) {
					mark(m, "readby", r.uid());
					n++;
				}
			}
			return ok(r, "", n);
		});
		ForumApi.onUser("article_del", r -> {
			JSONObject m = message(r, r.param("aid", ""));
			return m == null ? fail(r, 1, "消息不存在") : ok(r, "", mark(m, "deletedby", r.uid()));
		});
		StubServer.route("*", "/forum.php", ForumActions::page);
	}

	/** The thread, activity or download with this tid, or null. */
	static JSONObject thread(Object tid) {
		for (String kind : KINDS) {
			JSONObject t = State.find(kind, "tid", tid);
			if (t != null) {
				return t;
			}
		}
		return null;
	}

	/** Adds a reply by user to thread and counts it; the new post. */
	static JSONObject addPost(JSONObject thread, JSONObject user, String message) {
		JSONObject post = new JSONObject(true);
		post.put("pid", State.nextId("posts", "pid"));
		post.put("tid", thread.getIntValue("tid"));
		post.put("first", 0);
		post.put("author", user.getString("username"));
		post.put("authorid", user.get("uid"));
		post.put("dateline", State.now());
		post.put("message", message);
		State.list("posts").add(post);
		thread.put("replies", thread.getIntValue("replies") + 1);
		return post;
	}

	private static String avatar(Object uid) {
		return "http://bbs.forum.example/uc_server/avatar.php?uid=" + uid + "&size=big";
	}

	private static Object viewthread(Req r) {
		JSONObject t = thread(r.param("tid"));
		if (t == null) {
			return fail(r, 1, "主题不存在或已被删除");
		}
		JSONObject forum = State.find("forums", "fid", t.get("fid"));
		JSONObject first = null;
		for (Object o : State.list("posts")) {
			JSONObject p = (JSONObject) o;
			if (p.getIntValue("first") == 1 && p.getString("tid").equals(t.getString("tid"))) {
				first = p;
			}
		}
		JSONObject author = State.userByName(t.getString("author"));
		JSONObject d = new JSONObject(true);
		d.put("tid", t.get("tid"));
		d.put("fid", t.get("fid"));
		d.put("name", forum != null ? forum.getString("name") : "");
		d.put("subject", t.getString("title"));
		d.put("author", t.containsKey("author") ? t.getString("author") : "");
		d.put("authorid", author != null ? author.get("uid") : 0);
		d.put("avatar", avatar(author != null ? author.get("uid") : 0));
		d.put("dateline", t.getString("dateline"));
		d.put("views", t.getIntValue("views"));
		d.put("replies", t.getIntValue("replies"));
		String pic = t.getString("pic") != null ? "<p><img src=\"" + t.getString("pic") + "\"></p>" : "";
		d.put("message", "<p>" + (first != null ? first.getString("message") : t.getString("summary")) + "</p>" + pic);
		JSONObject o = ok(r, "", d);
		JSONObject special = new JSONObject(true);
		if (State.list("activities").contains(t)) {
			special.put("class", d.getString("name"));
			special.put("date", t.getString("starttime") + " - " + t.getString("endtime"));
			special.put("place", t.getString("place"));
			special.put("thumb", t.getString("pic"));
			special.put("applynumber", t.getString("applynumber"));
			special.put("gender", t.getString("gender"));
			o.put("special", special);
		} else if (State.list("downloads").contains(t)) {
			special.put("thumb", t.getString("pic"));
			String[] items = { "版本：" + t.getString("version"), "大小：" + t.getString("size"),
					"下载：" + t.getIntValue("downloads") + "次", "浏览：" + t.getIntValue("views") + "次",
					"更新：" + t.getString("dateline"), "分类：" + d.getString("name"), "文件：" + t.getString("download_name") };
			for (int i = 0; i < items.length; i++) {
				special.put("item" + (i + 1), items[i]);
			}
			o.put("special", special);
		}
		return o;
	}

	private static Object sitesearch(Req r) {
		String catid = r.param("catid", "");
		List<JSONObject> found = new ArrayList<JSONObject>();
		for (Object o : State.list("threads")) {
			JSONObject t = (JSONObject) o;
			if (catid.equals(t.getString("catid"))) {
				JSONObject item = new JSONObject(true);
				item.put("tid", t.get("tid"));
				item.put("title", t.getString("title"));
				item.put("summary", t.getString("summary"));
				found.add(item);
			}
		}
		JSONObject d = new JSONObject(true);
		d.put("total", found.size());
		d.put("threadlist", new JSONArray(new ArrayList<Object>(ForumApi.page(found, r.intParam("page", 1), r.intParam("pagesize", 0)))));
		return ForumApi.plain(0, "", d);
	}

	private static Object listPost(Req r) {
		JSONObject t = thread(r.param("tid"));
		if (t == null) {
			JSONObject o = fail(r, 1, "主题不存在或已被删除");
			o.put("data", new JSONArray());
			return o;
		}
		List<JSONObject> replies = new ArrayList<JSONObject>();
		for (Object o : State.list("posts")) {
			JSONObject p = (JSONObject) o;
			if (p.getIntValue("first") == 0 && p.getString("tid").equals(t.getString("tid"))) {
				JSONObject u = State.user(p.get("authorid"));
				JSONObject item = new JSONObject(true);
				item.put("pid", p.get("pid"));
				item.put("message", p.getString("message"));
				item.put("author", p.getString("author"));
				item.put("authorid", p.get("authorid"));
				item.put("avatar", avatar(p.get("authorid")));
				item.put("dateline", p.getString("dateline"));
				item.put("grouptitle", u != null && u.getIntValue("credits") >= 1000 ? "中级会员" : "注册会员");
				item.put("threads", count("threads", "authorid", p.get("authorid")));
				item.put("posts", count("posts", "authorid", p.get("authorid")));
				item.put("credits", u != null ? u.getIntValue("credits") : 0);
				item.put("hb", u != null ? u.getIntValue("hb") : 0);
				replies.add(item);
			}
		}
		JSONObject o = ok(r, "", ForumApi.paged(r, replies));
		o.put("total", replies.size());
		return o;
	}

	private static int count(String kind, String key, Object value) {
		int n = 0;
		for (Object o : State.list(kind)) {
			if (String.valueOf(value).equals(((JSONObject) o).getString(key))) {
				n++;
			}
		}
		return n;
	}

	/** The item a favourite of type ("tid" or "fid", a trial report) and id stands for, or null. */
	private static JSONObject favoured(String type, String id) {
		return "tid".equals(type) ? thread(id) : "fid".equals(type) ? State.find("reports", "id", id) : null;
	}

	/** The user's favourite named by type and id (or favid), or null. */
	private static JSONObject favourite(Req r) {
		String type = r.param("type", "");
		String id = r.param("id", r.param("favid", ""));
		for (Object o : State.list("favourites")) {
			JSONObject f = (JSONObject) o;
			if (f.getIntValue("uid") == r.uid() && type.equals(f.getString("idtype")) && id.equals(f.getString("id"))) {
				return f;
			}
		}
		return null;
	}

	private static Object favoriteAdd(Req r) {
		JSONObject item = favoured(r.param("type", ""), r.param("id", ""));
		if (item == null) {
			return fail(r, 2, "收藏的内容不存在");
		}
		if (favourite(r) != null) {
			return fail(r, 1, "您已经收藏过了");
		}
		JSONObject f = new JSONObject(true);
		f.put("favid", State.nextId("favourites", "favid"));
		f.put("uid", r.uid());
		f.put("idtype", r.param("type"));
		f.put("id", item.getIntValue(State.list("reports").contains(item) ? "id" : "tid"));
		f.put("title", item.getString("title"));
		f.put("dateline", State.now());
		State.list("favourites").add(f);
		return ok(r, "", "收藏成功");
	}

	private static Object favoriteList(Req r) {
		List<JSONObject> mine = new ArrayList<JSONObject>();
		for (Object o : State.list("favourites")) {
			JSONObject f = (JSONObject) o;
			if (f.getIntValue("uid") != r.uid()) {
				continue;
			}
			JSONObject item = new JSONObject(true);
			item.put("id", f.get("id"));
			item.put("idtype", f.getString("idtype"));
			item.put("title", f.getString("title"));
			item.put("date", f.getString("dateline"));
			for (int i = 0; i < KINDS.length; i++) {
				if ("tid".equals(f.getString("idtype")) && State.find(KINDS[i], "tid", f.get("id")) != null) {
					item.put("special", SPECIAL[i]);
				}
			}
			mine.add(item);
		}
		mine.sort((a, b) -> b.getString("date").compareTo(a.getString("date")));
		JSONObject d = new JSONObject(true);
		d.put("total", mine.size());
		d.put("message", ForumApi.paged(r, mine));
		return ok(r, "", d);
	}

	/** Whether message m is for uid (to everyone or to uid) and not deleted by uid. */
	private static boolean visible(JSONObject m, int uid) {
		int to = m.getIntValue("touid");
		JSONArray deleted = m.getJSONArray("deletedby");
		return (to == 0 || to == uid) && (deleted == null || !deleted.contains(uid));
	}

	private static JSONObject message(Req r, String aid) {
		JSONObject m = State.find("messages", "aid", aid);
		return m != null && visible(m, r.uid()) ? m : null;
	}

	/** Adds uid to the list key (readby, deletedby) of message m; the message's aid. */
	private static Object mark(JSONObject m, String key, int uid) {
		JSONArray a = m.getJSONArray(key);
		if (a == null) {
			a = new JSONArray();
			m.put(key, a);
		}
		if (!a.contains(uid)) {
			a.add(uid);
		}
		return m.get("aid");
	}

	/** forum.php: the reply page (mod=post&action=reply&tid=T) and a plain thread page (mod=viewthread). */
	private static Object page(Req r) {
		String mod = r.param("mod", "");
		JSONObject t = thread(r.param("tid"));
		if (t == null || !("viewthread".equals(mod) || "post".equals(mod) && "reply".equals(r.param("action")))) {
			// This stub answers only two forum.php pages, a thread view and the reply form; any
			// other mod or action, or a tid that matches no thread, activity or download, gets a
			// plain 404 instead of a page of the real forum.
			return Reply.status(404, "no such thread or forum page on the stand-in");
		}
		String title = MemberPages.esc(t.getString("title"));
		if ("viewthread".equals(mod)) {
			return MemberPages.page(title, "<p>" + MemberPages.esc(t.getString("author")) + " " + t.getString("dateline") + "</p><p>" + MemberPages.esc(t.getString("summary")) + "</p>");
		}
		String form = "<form method=\"post\" action=\"forum.php?mod=post&amp;action=reply&amp;tid=" + t.get("tid") + "\">\n"
				+ "<p><label>用户名 <input type=\"text\" name=\"username\"></label></p>\n"
				+ "<p><label>密码 <input type=\"password\" name=\"password\"></label></p>\n"
				+ "<p><label>回复内容 <textarea name=\"message\"></textarea></label></p>\n"
				+ "<p><button type=\"submit\">发表回复</button></p>\n</form>";
		if (!"POST".equals(r.method)) {
			return MemberPages.page("回复：" + title, form);
		}
		JSONObject u = State.userByName(r.param("username", ""));
		String message = r.param("message", "").trim();
		String error = u == null ? "用户不存在" : !r.param("password", "").equals(u.getString("password")) ? "密码错误"
				: message.isEmpty() ? "回复内容不能为空" : null;
		if (error != null) {
			return MemberPages.page("回复：" + title, "<p class=\"error\">" + error + "</p>" + form);
		}
		addPost(t, u, message);
		return MemberPages.page("回复：" + title, "<p class=\"ok\">回复成功，请在电视上查看。</p>");
	}
}
