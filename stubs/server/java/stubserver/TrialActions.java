// Stand-in of the forum's web services for tests and runs: the product trials (data keys trials,
// reports, comments). New-style replies {"status","msg","data","errno","errmsg"}, errno 0 on
// success; a call that needs a session answers errno -1 and "error":"not_login" without one.
//   tryout_prodList&status=S&page&pagesize     products (S 1 coming, 2 applying, 3 finished; none: all)
//   tryout_prodListByStatus&status=S&...       the same, S required
//       data {count, prodList:[{id,title,article,pic,status,amount,applys,extcredits,days,
//             buyurl,enddate,report,prices,applaydate}]}
//   tryout_prodDetails&proid=P                 data {prodList:[the product]}
//   tryout_isApply&proid=P                     (logged in) data {isApply:"true"|"false"}
//   tryout_insertApply&aid=P&username&mobile&address&planinfo   (logged in) applies for an
//       applying product once, paying its extcredits from the user's hb
//   tryout_reportList[&proid=P][&catid=C][&type=T]&page&pagesize   reports, T 1 newest, 2/3 most
//       liked; data {count, reportList:[{id,proid,title,article,pic,status,dateline,comments,
//       likes,grade,url,avatar,username}]}
//   tryout_reportDetails&reportid=R            data {reportList:{the report}}
//   tryout_commentList&reportid=R&page&pagesize   newest first; data {count, commentList:[{id,
//       message,dateline,agree,disagree,avatar,username}]}
//   tryout_agree&replyid=C&type=1|2            (logged in) agrees (2: disagrees) once per user
// and the page plugin.php?id=tryout&ac=report&cid=R (host bbs.trialforum.example) that the
// comment QR code opens: a form (username, password, message) whose POST adds a comment.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

import stubserver.StubServer.Action;
import stubserver.StubServer.Reply;
import stubserver.StubServer.Req;

final class TrialActions {

	private TrialActions() {
	}

	static void register() {
		ForumApi.on("tryout_prodList", r -> products(r, false));
		ForumApi.on("tryout_prodListByStatus", r -> products(r, true));
		ForumApi.on("tryout_prodDetails", r -> {
			JSONObject t = State.find("trials", "id", r.param("proid"));
			return t == null ? reply(1, "试用产品不存在", "试用产品不存在") : reply(0, "", list("prodList", product(t)));
		});
		onUser("tryout_isApply", r -> {
			JSONObject t = State.find("trials", "id", r.param("proid"));
			JSONObject d = new JSONObject(true);
			d.put("isApply", String.valueOf(t != null && applied(t, r.uid())));
			return t == null ? reply(1, "试用产品不存在", "试用产品不存在") : reply(0, "", d);
		});
		onUser("tryout_insertApply", TrialActions::apply);
		ForumApi.on("tryout_reportList", TrialActions::reports);
		ForumApi.on("tryout_reportDetails", r -> {
			JSONObject rep = State.find("reports", "id", r.param("reportid"));
			JSONObject d = new JSONObject(true);
			d.put("reportList", rep == null ? null : report(rep));
			return rep == null ? reply(1, "报告不存在", "报告不存在") : reply(0, "", d);
		});
		ForumApi.on("tryout_commentList", TrialActions::comments);
		onUser("tryout_agree", TrialActions::agree);
		StubServer.route("bbs.trialforum.example", "/plugin.php", TrialActions::page);
	}

	/** A new-style reply: status and errno errno, msg and errmsg errmsg. */
	private static JSONObject reply(int errno, String errmsg, Object data) {
		JSONObject o = ForumApi.plain(errno, errmsg, data);
		o.put("errno", errno);
		o.put("errmsg", errmsg);
		return o;
	}

	private static void onUser(String name, Action action) {
		ForumApi.on(name, r -> {
			if (r.uid() != null) {
				return action.run(r);
			}
			JSONObject o = reply(-1, "请先登录", "请先登录");
			o.put("error", "not_login");
			return o;
		});
	}

	/** {key: [item]}. */
	private static JSONObject list(String key, Object item) {
		JSONObject d = new JSONObject(true);
		d.put(key, new JSONArray(Collections.singletonList(item)));
		return d;
	}

	/** The items of kind that keep, sorted, as one page {count, key: [each shown]}. */
	private static JSONObject page(Req r, String kind, Predicate<JSONObject> keep, Comparator<JSONObject> order,
			String key, Function<JSONObject, JSONObject> shown) {
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (Object o : State.list(kind)) {
			if (keep.test((JSONObject) o)) {
				all.add((JSONObject) o);
			}
		}
		if (order != null) {
			all.sort(order);
		}
		JSONArray items = new JSONArray();
		for (JSONObject o : ForumApi.page(all, r.intParam("page", 1), r.intParam("pagesize", 0))) {
			items.add(shown.apply(o));
		}
		JSONObject d = new JSONObject(true);
		d.put("count", all.size());
		d.put(key, items);
		return d;
	}

	private static Object products(Req r, boolean statusNeeded) {
		String status = r.param("status", "");
		if (statusNeeded ? !status.matches("[123]") : !status.matches("[123]?")) {
			return reply(1, "试用状态不正确", "试用状态不正确");
		}
		String catid = r.param("catid", "");
		return reply(0, "", page(r, "trials", t -> (status.isEmpty() || status.equals(t.getString("status")))
				&& (catid.isEmpty() || catid.equals(t.getString("catid"))), null, "prodList", TrialActions::product));
	}

	private static JSONObject product(JSONObject t) {
		JSONObject p = new JSONObject(true);
		for (String k : new String[] { "id", "title", "article", "pic", "status", "amount", "extcredits", "days", "buyurl", "enddate", "prices", "applaydate" }) {
			p.put(k, t.get(k));
		}
		p.put("applys", applies(t).size());
		int reports = 0;
		for (Object o : State.list("reports")) {
			reports += t.getString("id").equals(((JSONObject) o).getString("proid")) ? 1 : 0;
		}
		p.put("report", reports);
		return p;
	}

	private static JSONArray applies(JSONObject t) {
		JSONArray a = t.getJSONArray("applies");
		if (a == null) {
			a = new JSONArray();
			t.put("applies", a);
		}
		return a;
	}

	private static boolean applied(JSONObject t, Integer uid) {
		for (Object o : applies(t)) {
			if (uid.equals(((JSONObject) o).getInteger("uid"))) {
				return true;
			}
		}
		return false;
	}

	private static Object apply(Req r) {
		JSONObject t = State.find("trials", "id", r.param("aid"));
		JSONObject u = ForumApi.me(r);
		String error = t == null ? "试用产品不存在"
				: t.getIntValue("status") != 2 ? "该产品不在申请期内"
				: applied(t, r.uid()) ? "您已经申请过该产品了"
				: r.param("username", "").isEmpty() || r.param("mobile", "").isEmpty() || r.param("address", "").isEmpty() ? "申请信息不完整"
				: u.getIntValue("hb") < t.getIntValue("extcredits") ? "虹币不足" : null;
		if (error != null) {
			return reply(1, error, error);
		}
		u.put("hb", u.getIntValue("hb") - t.getIntValue("extcredits"));
		JSONObject a = new JSONObject(true);
		a.put("uid", r.uid());
		for (String k : new String[] { "username", "mobile", "address", "planinfo" }) {
			a.put(k, r.param(k, ""));
		}
		a.put("dateline", State.now());
		applies(t).add(a);
		return reply(0, "申请成功", product(t));
	}

	private static Object reports(Req r) {
		String proid = r.param("proid", "");
		String catid = r.param("catid", "");
		if (!proid.isEmpty() && State.find("trials", "id", proid) == null) {
			return reply(1, "试用产品不存在", "试用产品不存在");
		}
		Comparator<JSONObject> newest = (a, b) -> b.getString("dateline").compareTo(a.getString("dateline"));
		Comparator<JSONObject> liked = (a, b) -> b.getIntValue("likes") - a.getIntValue("likes");
		int type = r.intParam("type", 0);
		return reply(0, "", page(r, "reports", rep -> (proid.isEmpty() || proid.equals(rep.getString("proid")))
				&& (catid.isEmpty() || trialOf(rep) != null && catid.equals(trialOf(rep).getString("catid"))),
				type >= 2 ? liked.thenComparing(newest) : newest, "reportList", TrialActions::report));
	}

	private static JSONObject trialOf(JSONObject report) {
		return State.find("trials", "id", report.get("proid"));
	}

	private static JSONObject report(JSONObject rep) {
		JSONObject o = new JSONObject(true);
		for (String k : new String[] { "id", "proid", "title", "article", "pic", "status", "dateline", "likes", "grade" }) {
			o.put(k, rep.get(k));
		}
		o.put("comments", commentsOf(rep.getString("id")).size());
		o.put("url", "http://bbs.trialforum.example/plugin.php?id=tryout&ac=report&cid=" + rep.get("id"));
		author(o, rep);
		return o;
	}

	/** Puts username and avatar of the writer (uid) of item into o. */
	private static void author(JSONObject o, JSONObject item) {
		JSONObject u = State.user(item.get("uid"));
		o.put("username", u == null ? "" : u.getString("username"));
		o.put("avatar", "http://bbs.forum.example/uc_server/avatar.php?uid=" + item.get("uid") + "&size=middle");
	}

	private static List<Object> commentsOf(String reportId) {
		List<Object> mine = new ArrayList<Object>();
		for (Object o : State.list("comments")) {
			if (reportId.equals(((JSONObject) o).getString("reportid"))) {
				mine.add(o);
			}
		}
		return mine;
	}

	private static Object comments(Req r) {
		String reportId = r.param("reportid", "");
		if (State.find("reports", "id", reportId) == null) {
			return reply(1, "报告不存在", "报告不存在");
		}
		Comparator<JSONObject> newest = (a, b) -> b.getString("dateline").compareTo(a.getString("dateline"));
		return reply(0, "", page(r, "comments", c -> reportId.equals(c.getString("reportid")),
				newest.thenComparing((a, b) -> b.getIntValue("id") - a.getIntValue("id")), "commentList", c -> {
					JSONObject o = new JSONObject(true);
					for (String k : new String[] { "id", "message", "dateline", "agree", "disagree" }) {
						o.put(k, c.get(k));
					}
					author(o, c);
					return o;
				}));
	}

	private static Object agree(Req r) {
		JSONObject c = State.find("comments", "id", r.param("replyid"));
		String type = r.param("type", "");
		JSONArray voters = c == null ? null : c.getJSONArray("voters");
		String error = c == null ? "评论不存在" : !type.matches("[12]") ? "参数错误"
				: voters != null && voters.contains(r.uid()) ? "您已经评价过了" : null;
		if (error != null) {
			return reply(1, error, error);
		}
		if (voters == null) {
			voters = new JSONArray();
			c.put("voters", voters);
		}
		voters.add(r.uid());
		String key = type.equals("1") ? "agree" : "disagree";
		c.put(key, c.getIntValue(key) + 1);
		return reply(0, "", c.getIntValue(key));
	}

	/** plugin.php?id=tryout&ac=report&cid=R: the comment form of report R; its POST adds the comment. */
	private static Object page(Req r) {
		if (!"tryout".equals(r.param("id")) || !"report".equals(r.param("ac"))) {
			return Reply.status(404, "no such plugin page on the stand-in");
		}
		JSONObject rep = State.find("reports", "id", r.param("cid"));
		if (rep == null) {
			return MemberPages.page("评论报告", "<p class=\"error\">报告不存在</p>");
		}
		String title = "评论：" + MemberPages.esc(rep.getString("title"));
		String form = MemberPages.form("发表评论", "plugin.php?id=tryout&ac=report&cid=" + rep.get("id"),
				"username", "用户名", "password", "密码", "message", "评论内容");
		if (!"POST".equals(r.method)) {
			return MemberPages.page(title, form);
		}
		JSONObject u = State.userByName(r.param("username", ""));
		String message = r.param("message", "").trim();
		String error = u == null ? "用户不存在" : !r.param("password", "").equals(u.getString("password")) ? "密码错误"
				: message.isEmpty() ? "评论内容不能为空" : null;
		if (error != null) {
			return MemberPages.page(title, "<p class=\"error\">" + error + "</p>" + form);
		}
		JSONObject c = new JSONObject(true);
		c.put("id", State.nextId("comments", "id"));
		c.put("reportid", rep.get("id"));
		c.put("uid", u.get("uid"));
		c.put("message", MemberPages.esc(message));
		c.put("dateline", State.now());
		c.put("agree", 0);
		c.put("disagree", 0);
		State.list("comments").add(c);
		return MemberPages.page(title, "<p class=\"ok\">评论成功，请在电视上查看。</p>");
	}
}
