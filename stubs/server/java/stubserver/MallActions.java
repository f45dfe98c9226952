// Stand-in of the forum's web services for tests and runs: the points club (mall) calls of
// chbbsapi.php, computed from "categories", "goods", "orders" and "users" (their hb is the points
// that pay). Pictures are paths on Config.JF_SERVER_URL (the path of a good's "pic").
//   get_top_category                        {msg:{"0":{id,name},...}}
//   goods_list&categoryId=&p=&limit=        {msgone:{count}, msgtwo:{gid:{goods_id,goods_name,goods_thumb,goods_number,shop_cash,count}}}
//   goods_detail&id=                        {msgone:{goods_id,goods_name,name,goods_thumb,goods_desc,shop_cash,...}, msgtwo:[{img_url}]}
//   goods_buy&user_name=&id=&num=&pcode=&ccode=&dcode=&tel=&consignee=&address=   (session) {code:400,msg} placed,
//                                           else {status:false,msg}
//   my_order&user_name=&p=&limit=           (session) {msgone:[{order_id,order_sn,goods_name,goods_number,pay_time,
//                                           order_status,pay_status,shipping_status}], msgtwo:{max_page}}
// and the older TV screens' calls (forum-style replies): mall_info&gid= {vip, data:{name,pic,credit,vipcredit,
// count,sales,views,maxbuy,buytimes,hookcheck,hookstr,des,hb}}, mall_add_order&gid=&txt_addr= (session; an
// address id of the user's "addresses"), mall_get_order&page=&size= (session) {data:[{id,orderid,gname,count,
// creditid,dateline,status,goods_type}]}.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer.Req;

import static stubserver.ForumApi.fail;
import static stubserver.ForumApi.me;
import static stubserver.ForumApi.ok;

final class MallActions {

	/** The forum credit (extcredits) that pays in the mall: hb. */
	private static final int HB_CREDIT = 2;
	/** Order states as the older TV screens show them (index: orderStatus). */
	private static final String[] ORDER_STATES = { "未确认", "已确认", "已取消", "无效", "退货", "已完成" };

	private MallActions() {
	}

	static void register() {
		ForumApi.on("get_top_category", r -> {
			JSONObject msg = new JSONObject(true);
			for (Object o : State.list("categories")) {
				JSONObject c = (JSONObject) o;
				JSONObject item = new JSONObject(true);
				item.put("id", c.get("categoryId"));
				item.put("name", c.getString("name"));
				msg.put(String.valueOf(msg.size()), item);
			}
			return pc("msg", msg);
		});
		ForumApi.on("goods_list", MallActions::goodsList);
		ForumApi.on("goods_detail", MallActions::goodsDetail);
		ForumApi.onUser("goods_buy", MallActions::goodsBuy);
		ForumApi.onUser("my_order", MallActions::myOrder);
		ForumApi.on("mall_info", MallActions::mallInfo);
		ForumApi.onUser("mall_add_order", r -> {
			JSONObject u = me(r);
			JSONObject a = State.find("addresses", "id", r.param("txt_addr", ""));
			if (a == null || !u.getString("openId").equals(a.getString("openId"))) {
				return fail(r, 1, "请选择收货地址");
			}
			String address = a.getString("lProvince") + a.getString("lCity") + a.getString("lArea") + a.getString("street") + a.getString("addrDetail");
			Object placed = placeOrder(u, State.find("goods", "gid", r.param("gid")), 1, a.getString("linkmanName"), a.getString("linkmanTel"), address, a.getString("regionCodes"));
			return placed instanceof String ? fail(r, 2, (String) placed) : ok(r, "下单成功", ((JSONObject) placed).getString("orderId"));
		});
		ForumApi.onUser("mall_get_order", r -> {
			JSONArray data = new JSONArray();
			for (JSONObject o : ForumApi.page(ordersOf(me(r)), r.intParam("page", 1), r.intParam("size", 0))) {
				JSONObject g = good(o);
				JSONObject item = new JSONObject(true);
				item.put("id", o.get("id"));
				item.put("orderid", o.getString("orderId"));
				item.put("gname", g.getString("name"));
				item.put("count", o.getIntValue("num"));
				item.put("creditid", HB_CREDIT);
				item.put("dateline", o.getString("dateline"));
				item.put("status", ORDER_STATES[o.getIntValue("orderStatus")]);
				item.put("goods_type", g.getString("hb"));
				data.add(item);
			}
			return ok(r, "", data);
		});
	}

	/** A reply of the points club: the given keys and values. */
	private static JSONObject pc(Object... keysAndValues) {
		JSONObject o = new JSONObject(true);
		for (int i = 0; i < keysAndValues.length; i += 2) {
			o.put((String) keysAndValues[i], keysAndValues[i + 1]);
		}
		return o;
	}

	/** A refusal of the points club: PointClubHttpRequestCtrl takes status false as a failure with msg. */
	private static JSONObject refuse(String msg) {
		return pc("status", false, "msg", msg);
	}

	/** A good's picture as a path on the points server (the path of its pic). */
	private static String thumb(JSONObject g) {
		return g.getString("pic").replaceFirst("^[a-z]+://[^/]+/", "");
	}

	private static JSONObject good(JSONObject order) {
		return State.find("goods", "gid", order.get("gid"));
	}

	/** The session user, when user_name names that user; else null. */
	private static JSONObject buyer(Req r) {
		JSONObject u = me(r);
		return u.getString("username").equals(r.param("user_name")) ? u : null;
	}

	private static Object goodsList(Req r) {
		List<JSONObject> all = new ArrayList<JSONObject>();
		for (Object o : State.list("goods")) {
			JSONObject g = (JSONObject) o;
			if (g.getString("categoryId").equals(r.param("categoryId"))) {
				all.add(g);
			}
		}
		JSONObject list = new JSONObject(true);
		for (JSONObject g : ForumApi.page(all, r.intParam("p", 1), r.intParam("limit", 15))) {
			JSONObject item = new JSONObject(true);
			item.put("goods_id", g.get("gid"));
			item.put("goods_name", g.getString("name"));
			item.put("goods_thumb", thumb(g));
			item.put("goods_number", g.getIntValue("stock"));
			item.put("shop_cash", g.getIntValue("hb"));
			item.put("count", g.getIntValue("sold"));
			list.put(g.getString("gid"), item);
		}
		return pc("msgone", pc("count", all.size()), "msgtwo", list);
	}

	private static Object goodsDetail(Req r) {
		JSONObject g = State.find("goods", "gid", r.param("id"));
		if (g == null) {
			return refuse("商品不存在");
		}
		g.put("views", g.getIntValue("views") + 1);
		JSONObject d = new JSONObject(true);
		d.put("goods_id", g.get("gid"));
		d.put("goods_sn", "ECS" + g.getString("gid"));
		d.put("goods_name", g.getString("name"));
		d.put("name", g.getString("name"));
		d.put("cat_id", g.get("categoryId"));
		d.put("goods_thumb", thumb(g));
		d.put("goods_desc", "<p>" + g.getString("description") + "</p>");
		d.put("shop_cash", g.getIntValue("hb"));
		d.put("market_price", g.getString("price"));
		d.put("zhekou", 10);
		d.put("goods_number", g.getIntValue("stock"));
		d.put("selled_count", g.getIntValue("sold"));
		d.put("click_count", g.getIntValue("views"));
		d.put("creditid", String.valueOf(HB_CREDIT));
		d.put("is_real", g.getIntValue("categoryId") == 3 ? 0 : 1);
		d.put("is_hot", g.getIntValue("sold") >= 100 ? "1" : "0");
		d.put("dateline", "2016-06-01 00:00");
		JSONArray imgs = new JSONArray();
		imgs.add(pc("img_url", thumb(g)));
		return pc("msgone", d, "msgtwo", imgs);
	}

	private static Object goodsBuy(Req r) {
		JSONObject u = buyer(r);
		if (u == null) {
			return refuse("用户名不符");
		}
		if (r.param("pcode", "").isEmpty() || r.param("ccode", "").isEmpty()) {
			return refuse("请选择收货地址");
		}
		String codes = r.param("pcode") + "-" + r.param("ccode") + "-" + r.param("dcode", "");
		Object placed = placeOrder(u, State.find("goods", "gid", r.param("id")), r.intParam("num", 0), r.param("consignee", ""), r.param("tel", ""), r.param("address", ""), codes);
		if (placed instanceof String) {
			return refuse((String) placed);
		}
		return pc("status", true, "code", 400, "msg", "兑换成功", "order_sn", ((JSONObject) placed).getString("orderId"));
	}

	/** Places an order of num of good g for u, paid with hb: the new order, or why it is refused. */
	private static Object placeOrder(JSONObject u, JSONObject g, int num, String consignee, String tel, String address, String codes) {
		if (g == null) {
			return "商品不存在";
		}
		if (num < 1) {
			return "数量不正确";
		}
		if (consignee.isEmpty() || tel.isEmpty() || address.isEmpty()) {
			return "请选择收货地址";
		}
		if (g.getIntValue("stock") < num) {
			return "库存不足";
		}
		int cost = g.getIntValue("hb") * num;
		if (u.getIntValue("hb") < cost) {
			return "积分不足，需要" + cost + "积分";
		}
		u.put("hb", u.getIntValue("hb") - cost);
		g.put("stock", g.getIntValue("stock") - num);
		g.put("sold", g.getIntValue("sold") + num);
		int id = State.nextId("orders", "id");
		JSONObject o = new JSONObject(true);
		o.put("id", id);
		o.put("orderId", State.today().replace("-", "") + String.format("%03d", id));
		o.put("uid", u.get("uid"));
		o.put("gid", g.get("gid"));
		o.put("num", num);
		o.put("hb", cost);
		o.put("consignee", consignee);
		o.put("tel", tel);
		o.put("address", address);
		o.put("regionCodes", codes);
		o.put("orderStatus", 0);
		o.put("payStatus", 2);
		o.put("shippingStatus", 0);
		o.put("payTime", System.currentTimeMillis() / 1000);
		o.put("dateline", State.now());
		State.list("orders").add(o);
		return o;
	}

	/** The orders of u, newest first. */
	private static List<JSONObject> ordersOf(JSONObject u) {
		List<JSONObject> mine = new ArrayList<JSONObject>();
		for (Object o : State.list("orders")) {
			if (u.getString("uid").equals(((JSONObject) o).getString("uid"))) {
				mine.add((JSONObject) o);
			}
		}
		mine.sort((a, b) -> b.getIntValue("id") - a.getIntValue("id"));
		return mine;
	}

	private static Object myOrder(Req r) {
		JSONObject u = buyer(r);
		if (u == null) {
			return refuse("用户名不符");
		}
		List<JSONObject> mine = ordersOf(u);
		int limit = Math.max(1, r.intParam("limit", 10));
		JSONArray rows = new JSONArray();
		for (JSONObject o : ForumApi.page(mine, r.intParam("p", 1), limit)) {
			JSONObject row = new JSONObject(true);
			row.put("order_id", o.getString("id"));
			row.put("order_sn", o.getString("orderId"));
			row.put("goods_name", good(o).getString("name"));
			row.put("goods_number", o.getString("num"));
			row.put("pay_time", o.getString("payTime"));
			row.put("order_status", o.getString("orderStatus"));
			row.put("pay_status", o.getString("payStatus"));
			row.put("shipping_status", o.getString("shippingStatus"));
			rows.add(row);
		}
		return pc("msgone", rows, "msgtwo", pc("max_page", (mine.size() + limit - 1) / limit));
	}

	/** mall_info&gid=[&uid=]: a good for the older TV screens, and whether the user can buy it. */
	private static Object mallInfo(Req r) {
		JSONObject g = State.find("goods", "gid", r.param("gid"));
		if (g == null) {
			return fail(r, 1, "商品不存在");
		}
		JSONObject u = r.uid() != null ? me(r) : null;
		int hb = u == null ? 0 : u.getIntValue("hb");
		int bought = 0;
		if (u != null) {
			for (JSONObject o : ordersOf(u)) {
				bought += g.getString("gid").equals(o.getString("gid")) ? 1 : 0;
			}
		}
		String why = u == null ? "请先登录" : g.getIntValue("stock") < 1 ? "库存不足" : hb < g.getIntValue("hb") ? "积分不足" : "";
		JSONObject d = new JSONObject(true);
		d.put("gid", g.get("gid"));
		d.put("name", g.getString("name"));
		d.put("pic", g.getString("pic"));
		d.put("credit", g.getString("hb"));
		d.put("vipcredit", g.getString("hb"));
		d.put("count", g.getString("stock"));
		d.put("sales", g.getString("sold"));
		d.put("views", g.getString("views"));
		d.put("maxbuy", g.getString("stock"));
		d.put("buytimes", String.valueOf(bought));
		d.put("hookcheck", why.isEmpty() ? "true" : "false");
		d.put("hookstr", why.isEmpty() ? "可以兑换" : why);
		d.put("des", g.getString("description"));
		d.put("hb", String.valueOf(hb));
		JSONObject o = ok(r, "", d);
		o.put("vip", 0);
		return o;
	}
}
