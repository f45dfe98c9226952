// Stand-in of the forum's web services for tests and runs: the lottery (the wheel of prizes).
// Lotteries are "lotteries" of data.json (id, title, starttime, endtime, freetimes = draws a user
// has a day, records = the draws made), their prizes "prizes" (activityId, name, type S real /
// H coins / X nothing, pic, hb, num = stock, probability = weight). Replies are
// {"success":"1","data":...} or {"success":"0","error_code":"N"} (1 no such lottery, 2 unknown
// phone, 3 lottery not running, 4 no prize, 5 no draws left, 7 no such record).
//   http://www.lottery.example/choujiang.php?op=now_activity            the running lottery and its prize_list
//   ...?op=get_activity_times&activity_id=A&userphone=P                 {times}: draws left today
//   ...?op=do_lottery&activity_id=A&userphone=P                         a draw: a prize in stock, chosen by
//       weight; stores the record, lowers the stock, adds the coins of an H prize to the user
//   https://www.prize-service.example/choujiang.php?op=address (POST recode_id, userphone,
//       address_name, address_phone, address_details, the last three URL-encoded by the caller)
//       stores where the real prize of the record is sent
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import stubserver.StubServer.Req;

final class LotteryActions {

	private static final String PIC_ROOT = "/data/attachment/common/";
	private static final Random RANDOM = new Random();

	private LotteryActions() {
	}

	static void register() {
		StubServer.route("www.lottery.example", "/choujiang.php", r -> {
			String op = r.param("op", "");
			if (op.equals("now_activity")) {
				return nowActivity();
			}
			JSONObject lottery = State.find("lotteries", "id", r.param("activity_id"));
			JSONObject user = State.find("users", "phone", r.param("userphone", "-"));
			if (lottery == null) {
				return error(1);
			}
			if (user == null) {
				return error(2);
			}
			if (op.equals("get_activity_times")) {
				JSONObject d = new JSONObject(true);
				d.put("times", timesLeft(lottery, user));
				return success(d);
			}
			return op.equals("do_lottery") ? draw(lottery, user) : error(0);
		});
		StubServer.route("www.prize-service.example", "/choujiang.php", r -> "address".equals(r.param("op")) ? address(r) : error(0));
	}

	private static JSONObject success(Object data) {
		JSONObject o = new JSONObject(true);
		o.put("success", "1");
		o.put("data", data);
		return o;
	}

	private static JSONObject error(int code) {
		JSONObject o = new JSONObject(true);
		o.put("success", "0");
		o.put("error_code", String.valueOf(code));
		return o;
	}

	private static boolean running(JSONObject lottery) {
		String now = State.now();
		return lottery.getString("starttime").compareTo(now) <= 0 && now.compareTo(lottery.getString("endtime")) <= 0;
	}

	private static List<JSONObject> prizes(JSONObject lottery) {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (Object o : State.list("prizes")) {
			if (lottery.getString("id").equals(((JSONObject) o).getString("activityId"))) {
				list.add((JSONObject) o);
			}
		}
		return list;
	}

	private static JSONArray records(JSONObject lottery) {
		JSONArray a = lottery.getJSONArray("records");
		if (a == null) {
			a = new JSONArray();
			lottery.put("records", a);
		}
		return a;
	}

	private static int timesLeft(JSONObject lottery, JSONObject user) {
		int used = 0;
		for (Object o : records(lottery)) {
			JSONObject rec = (JSONObject) o;
			if (user.getString("phone").equals(rec.getString("userphone")) && rec.getString("create_time").startsWith(State.today())) {
				used++;
			}
		}
		return Math.max(0, lottery.getIntValue("freetimes") - used);
	}

	private static Object nowActivity() {
		for (Object o : State.list("lotteries")) {
			JSONObject l = (JSONObject) o;
			if (!running(l)) {
				continue;
			}
			JSONObject d = new JSONObject(true);
			d.put("activity_id", l.getString("id"));
			d.put("name", l.getString("title"));
			d.put("text1", l.getString("description"));
			JSONArray list = new JSONArray();
			for (JSONObject p : prizes(l)) {
				JSONObject item = prize(p);
				item.put("prize_id", p.getString("id"));
				String pic = p.getString("pic");
				item.put("prize_img_dzp", pic.contains(PIC_ROOT) ? pic.substring(pic.indexOf(PIC_ROOT) + PIC_ROOT.length()) : null);
				list.add(item);
			}
			d.put("prize_list", list);
			return success(d);
		}
		return error(3);
	}

	private static JSONObject prize(JSONObject p) {
		JSONObject item = new JSONObject(true);
		item.put("prize_name", p.getString("name"));
		item.put("prize_type", p.getString("type"));
		item.put("prize_img", p.getString("pic"));
		return item;
	}

	/** A prize in stock (X prizes never run out), chosen with the weights "probability". */
	private static Object draw(JSONObject lottery, JSONObject user) {
		if (!running(lottery)) {
			return error(3);
		}
		if (timesLeft(lottery, user) <= 0) {
			return error(5);
		}
		List<JSONObject> open = new ArrayList<JSONObject>();
		int total = 0;
		for (JSONObject p : prizes(lottery)) {
			if (p.getIntValue("probability") > 0 && ("X".equals(p.getString("type")) || p.getIntValue("num") > 0)) {
				open.add(p);
				total += p.getIntValue("probability");
			}
		}
		if (open.isEmpty()) {
			return error(4);
		}
		int pick = RANDOM.nextInt(total);
		JSONObject won = open.get(0);
		for (JSONObject p : open) {
			pick -= p.getIntValue("probability");
			if (pick < 0) {
				won = p;
				break;
			}
		}
		if (!"X".equals(won.getString("type"))) {
			won.put("num", won.getIntValue("num") - 1);
		}
		if ("H".equals(won.getString("type"))) {
			user.put("hb", user.getIntValue("hb") + won.getIntValue("hb"));
		}
		JSONObject rec = prize(won);
		rec.put("recode_id", String.valueOf(lottery.getIntValue("id") * 1000 + records(lottery).size() + 1));
		rec.put("prize_id", won.getString("id"));
		rec.put("userphone", user.getString("phone"));
		rec.put("is_get", "S".equals(won.getString("type")) ? "0" : "1");
		rec.put("create_time", State.now());
		records(lottery).add(rec);
		return success(rec);
	}

	/** Stores the delivery address of a real prize's record; the values come URL-encoded twice. */
	private static Object address(Req r) throws Exception {
		JSONObject rec = null;
		for (Object o : State.list("lotteries")) {
			for (Object x : records((JSONObject) o)) {
				if (((JSONObject) x).getString("recode_id").equals(r.param("recode_id"))) {
					rec = (JSONObject) x;
				}
			}
		}
		if (rec == null) {
			return error(7);
		}
		if (!rec.getString("userphone").equals(r.param("userphone"))) {
			return error(2);
		}
		if (!"S".equals(rec.getString("prize_type"))) {
			return error(4);
		}
		String[] keys = { "address_name", "address_phone", "address_details" };
		for (String k : keys) {
			String v = r.param(k, "");
			if (v.isEmpty()) {
				return error(0);
			}
			rec.put(k, URLDecoder.decode(v, "UTF-8"));
		}
		rec.put("is_get", "1");
		return success(rec.getString("recode_id"));
	}
}
