/*
 * Drives the points club screens under Robolectric against a stub forum server whose State holds
 * the goods, users, orders and addresses, and checks both what the screens show and what the
 * server's data becomes afterwards. Most tests log in, open a screen with open, wait for its data
 * to arrive and then act through clicks. A screen that another screen starts is opened from the
 * Intent that started reports, so its extras are the ones the app put there. Results go back
 * through returnResult, which replays the finished screen's result code and data onto the screen
 * that started it. Tests that need slow, failing or recorded replies give withAction a wrapper
 * that still calls the action kept from ForumApi.ACTIONS.
 */
package com.ralvador.chbbs.pointsclub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.AppTestCase;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.login.LoginActivity;
import com.x.config.XConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.ForumApi;
import stubserver.State;
import stubserver.StubServer;

/** The points club: goods by category, a good's detail, the order, the order list and the delivery addresses. */
public class PointsClubTest extends AppTestCase {

	/**
	 * A copy of the intent gets the screen's class, so the caller's Intent is left as it was;
	 * setup takes the activity through create, start and resume before it is returned.
	 */
	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		return Robolectric.buildActivity(screen, new Intent(intent).setClass(app(), screen)).setup().get();
	}

	/**
	 * The detail screen gets the good's id under "tid" and the mall kind from Config, the same
	 * extras the club grid passes.
	 */
	private static Intent good(int gid) {
		return new Intent().putExtra("tid", gid).putExtra("kind", Config.KIND_MALL);
	}

	/** Hands the result that screen from set to the screen to that started it with request. */
	private static void returnResult(Activity from, Activity to, Intent request) {
		// Must run after the finishing screen has set its result; request must be the very Intent
		// the starter used, so the shadow can match the result to that request.
		shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	private static String toast() {
		// Null until a toast has shown, which the server-refusal test waits on before checking the
		// text.
		return ShadowToast.getTextOfLatestToast();
	}

	/** Names of the goods of a category in the server's data. */
	private static Set<String> goodsOf(int categoryId) {
		// A set, so the order of goods and repeated names don't matter when compared with the
		// grid's titles; a category with no goods gives an empty set.
		Set<String> names = new HashSet<String>();
		for (Object o : State.list("goods")) {
			if (((JSONObject) o).getIntValue("categoryId") == categoryId) {
				names.add(((JSONObject) o).getString("name"));
			}
		}
		return names;
	}

	/** The order screen of good gid as its detail screen opens it, with the user's coins and address shown. */
	private static OrderActivity order(int gid, boolean withAddress) {
		// Goes through the detail screen's buy button, so the OrderActivity gets the extras the
		// app itself puts in.
		CommodityDetailActivity detail = open(CommodityDetailActivity.class, good(gid));
		// The button turns visible only once the good has loaded; clicking earlier would not start
		// the order screen.
		waitFor("the good", () -> detail.findViewById(R.id.applay_btn).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.applay_btn).performClick();
		OrderActivity order = open(OrderActivity.class, started(detail, OrderActivity.class));
		// Passing withAddress as false skips the address wait, for a user who has no address and
		// whose deliver_name would never fill.
		waitFor("the user's coins", () -> text(order, R.id.user_name).length() > 0);
		if (withAddress) {
			waitFor("the address", () -> text(order, R.id.deliver_name).length() > 0);
		}
		return order;
	}

	/** The user's address list, loaded from the address service. */
	private static AddressListActivity addressList(int rows) {
		// rows is the count the server's data should give; waiting for it keeps later row lookups
		// off a half-filled grid.
		AddressListActivity list = open(AddressListActivity.class, new Intent());
		GridView grid = (GridView) list.findViewById(R.id.list_addr);
		waitFor("the addresses", () -> count(grid) == rows);
		return list;
	}

	/** The address screen that a long press on row i of the list opens. */
	private static AddressActivity editAddress(AddressListActivity list, int i, Intent[] request) {
		GridView grid = (GridView) list.findViewById(R.id.list_addr);
		// The long-click listener is called directly, with i as both position and id.
		grid.getOnItemLongClickListener().onItemLongClick(grid, row(grid, i), i, i);
		// The request goes back through the array because the caller needs this same Intent for
		// returnResult, while the method already returns the screen.
		request[0] = started(list, AddressActivity.class);
		return open(AddressActivity.class, request[0]);
	}

	/** Opens the area picker of a row once its areas have come; the dialog. */
	private static AlertDialog picker(Activity a, int rowId) {
		// The row is clicked on each try, and a dialog that has no items yet is dismissed before
		// the next one, so the dialog returned is showing and has at least one area.
		waitFor("the areas of the picker", () -> {
			a.findViewById(rowId).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			if (d != null && d.isShowing() && shadowOf(d).getItems().length > 0) {
				return true;
			}
			if (d != null) {
				d.dismiss();
			}
			return false;
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static List<String> items(AlertDialog d) {
		List<String> names = new ArrayList<String>();
		for (CharSequence c : shadowOf(d).getItems()) {
			names.add(c.toString());
		}
		return names;
	}

	private static void choose(Activity a, int rowId, String name) {
		AlertDialog d = picker(a, rowId);
		// Picks by the shown name rather than by position, so the test does not depend on the
		// order in which the server lists the areas.
		shadowOf(d).clickOnItem(items(d).indexOf(name));
	}

	private static JSONObject address(String id) {
		// Tests change a stored address before a screen loads it, or read it after a save or
		// delete; null means the address is gone.
		return State.find("addresses", "id", id);
	}

	/**
	 * After logging in, the first page holds 15 goods, the user's points read 150, and the first
	 * category's name is in tv_second.
	 */
	@Test
	public void pointsClubShowsPointsAndTheGoodsOfEachCategoryPaged() throws Exception {
		logIn("zhangsan");
		PointsClubActivity club = open(PointsClubActivity.class, new Intent());
		GridView grid = (GridView) club.findViewById(R.id.grid_points);
		waitFor("the first page", () -> count(grid) == 15);
		waitFor("the points", () -> "150".equals(text(club, R.id.tv_coin_num)));
		assertEquals("电视周边", text(club, R.id.tv_second));

		// Selecting row 10 of 15 lets the grid fetch its next page; once the count reaches 16,
		// every good of category 1 must be in the grid, which the set comparison checks.
		grid.setSelection(10);
		waitFor("the second page", () -> count(grid) == 16);
		assertEquals(goodsOf(1), new HashSet<String>(column(grid, R.id.title)));

		// The slide menu lists three categories; clicking row 1 must swap in category 2's goods
		// and its name.
		ListView categories = slideMenuList(club);
		assertEquals(3, count(categories));
		categories.performItemClick(row(categories, 1), 1, 1);
		waitFor("the goods of the second category", () -> count(grid) > 0);
		assertEquals(goodsOf(2), new HashSet<String>(column(grid, R.id.title)));
		assertEquals("生活家电", text(club, R.id.tv_second));

		// The detail Intent carries the clicked good's id and the user info, whose HB is the 150
		// points shown on the club screen.
		grid.performItemClick(row(grid, 0), 0, 0);
		Intent detail = started(club, CommodityDetailActivity.class);
		assertEquals(((PointsItemInfo) grid.getAdapter().getItem(0)).getId(), detail.getIntExtra("tid", 0));
		assertEquals(150, ((UserInfo) detail.getSerializableExtra("udata")).getHB());
	}

	/**
	 * Only requests for category 1 sleep 1500 ms, so the reply for category 2, asked for while
	 * category 1 is still loading, comes back first.
	 */
	@Test
	public void goodsOfACategoryLeftWhileTheyLoadStayOutOfTheNewOne() throws Exception {
		StubServer.Action goods = ForumApi.ACTIONS.get("goods_list");
		AtomicInteger served = new AtomicInteger();
		withAction("goods_list", r -> {
			if ("1".equals(r.param("categoryId"))) {
				Thread.sleep(1500);
			}
			served.incrementAndGet();
			return goods.run(r);
		}, () -> {
			PointsClubActivity club = open(PointsClubActivity.class, new Intent());
			ListView categories = slideMenuList(club);
			waitFor("the categories", () -> count(categories) == 3);
			// the first category's goods are still on their way
			categories.performItemClick(row(categories, 1), 1, 1);
			// served counts both replies. settle then gives the late category 1 reply time to
			// reach the screen, and the grid must still show only category 2.
			waitFor("both replies", () -> served.get() == 2);
			settle(500);
			GridView grid = (GridView) club.findViewById(R.id.grid_points);
			assertEquals(goodsOf(2), new HashSet<String>(column(grid, R.id.title)));
		});
	}

	@Test
	public void goodsThatFailedToLoadLoadOnTheEmptyView() throws Exception {
		StubServer.Action goods = ForumApi.ACTIONS.get("goods_list");
		AtomicInteger calls = new AtomicInteger();
		// Only the first goods_list call gets a 503, so the screen shows its empty view; clicking
		// that view must ask again and get the real first page of 15.
		withAction("goods_list", r -> calls.incrementAndGet() == 1 ? StubServer.Reply.status(503, "busy") : goods.run(r), () -> {
			PointsClubActivity club = open(PointsClubActivity.class, new Intent());
			waitFor("the empty view", () -> club.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
			club.findViewById(R.id.empty).performClick();
			GridView grid = (GridView) club.findViewById(R.id.grid_points);
			waitFor("the first page", () -> count(grid) == 15);
		});
	}

	/**
	 * With no one logged in, the points read 0, and both the order list button and the buy button
	 * start LoginActivity instead of their own screens.
	 */
	@Test
	public void guestIsSentToLoginForOrdersAndBuying() {
		PointsClubActivity club = open(PointsClubActivity.class, new Intent());
		waitFor("the goods", () -> count((GridView) club.findViewById(R.id.grid_points)) > 0);
		waitFor("no points", () -> "0".equals(text(club, R.id.tv_coin_num)));
		club.findViewById(R.id.mall_order).performClick();
		started(club, LoginActivity.class);

		CommodityDetailActivity detail = open(CommodityDetailActivity.class, good(101));
		waitFor("the good", () -> detail.findViewById(R.id.applay_btn).getVisibility() == View.VISIBLE);
		detail.findViewById(R.id.applay_btn).performClick();
		started(detail, LoginActivity.class);
	}

	/**
	 * The title, the price of 480 and the 10 in activity_addr come from good 103's data;
	 * afterwards, the server's view count for the good must read 611.
	 */
	@Test
	public void commodityDetailShowsTheGoodAndLeadsToTheOrder() throws Exception {
		logIn("zhangsan");
		CommodityDetailActivity detail = open(CommodityDetailActivity.class, good(103));
		waitFor("the good", () -> "迷你空气净化器".equals(text(detail, R.id.title)));
		assertTrue(text(detail, R.id.activity_type).startsWith("480 "));
		assertTrue(text(detail, R.id.activity_addr).startsWith("10 "));
		assertEquals(611, State.find("goods", "gid", 103).getIntValue("views"));

		detail.findViewById(R.id.applay_btn).performClick();
		// The order screen gets the whole detail as a serializable extra, so its id, price and
		// picture URL must come through intact.
		ComodityDetailInfo info = (ComodityDetailInfo) started(detail, OrderActivity.class).getSerializableExtra("data");
		assertEquals(103, info.id);
		assertEquals(480, info.vipCredit);
		assertEquals("https://points.forum.example/data/attachment/mall/air.jpg", info.picUrl);
	}

	@Test
	public void buyingWithoutTokenLogsInAgainWithThePasswordInTheBody() throws Exception {
		logIn("zhangsan");
		// Clearing the openId and the token makes the buy button log in again before it starts the
		// order. The wrapped login records every request body, and there must be exactly one,
		// carrying the password as a form field in the body.
		XConstants.setCHUOpenId(null);
		XConstants.setCHUToken(null);
		StubServer.Action login = ForumApi.ACTIONS.get("login");
		List<String> bodies = new CopyOnWriteArrayList<String>();
		withAction("login", r -> {
			bodies.add(r.body);
			return login.run(r);
		}, () -> {
			CommodityDetailActivity detail = open(CommodityDetailActivity.class, good(102));
			waitFor("the good", () -> detail.findViewById(R.id.applay_btn).getVisibility() == View.VISIBLE);
			detail.findViewById(R.id.applay_btn).performClick();
			waitFor("the order", () -> shadowOf(detail).peekNextStartedActivity() != null);
			started(detail, OrderActivity.class);
			assertEquals(1, bodies.size());
			assertTrue(bodies.get(0), bodies.get(0).contains("password=123456"));
		});
	}

	@Test
	public void orderPlacedLowersThePointsAndShowsInTheOrderList() throws Exception {
		// Address 1001's detail is given a '#', so the order request must encode it; the stored
		// order has to keep the whole detail.
		logIn("zhangsan");
		// an address with a character that a URL query reserves
		address("1001").put("addrDetail", "红星路三段1号2#楼");
		OrderActivity order = order(102, true);
		assertEquals("张三", text(order, R.id.deliver_name));
		// modify_num and then num_add raise the count from 1 to 2, so the total is 2 × 40 = 80
		// coins.
		order.findViewById(R.id.modify_num).performClick();
		order.findViewById(R.id.num_add).performClick();
		assertEquals("80", text(order, R.id.total));

		order.findViewById(R.id.submit_order).performClick();
		waitFor("the order list", () -> shadowOf(order).peekNextStartedActivity() != null);
		assertEquals("兑换成功", toast());
		// The coins fall from 150 to 70 (150 − 80).
		assertEquals(70, State.user(1).getIntValue("hb"));
		assertEquals(198, State.find("goods", "gid", 102).getIntValue("stock"));
		// The newest order is the last one in the server's list.
		JSONObject placed = (JSONObject) State.list("orders").get(State.list("orders").size() - 1);
		assertEquals("红星路三段1号2#楼", placed.getString("address"));

		OrderListActivity list = open(OrderListActivity.class, started(order, OrderListActivity.class));
		ListView rows = (ListView) list.findViewById(R.id.order_list);
		// Three orders: the user's two plus the new one, which comes first with a count of 2.
		waitFor("the orders", () -> count(rows) == 3);
		View newest = row(rows, 0);
		assertEquals("HDMI 2.0 高清线 1.5米", text(newest, R.id.name));
		assertEquals("2", text(newest, R.id.count));
		assertEquals("Unconfirmed", text(newest, R.id.order_status));
	}

	/**
	 * The second user has too few coins for good 101, so a warning shows and submit is refused on
	 * the screen. A user with no address is refused for that reason. Neither request reaches the
	 * server: orders stay at 4, and user 2's coins stay at 20.
	 */
	@Test
	public void orderRefusedForTooFewPointsOrWithoutAddress() throws Exception {
		logIn("lisi");
		OrderActivity poor = order(101, true);
		assertEquals(View.VISIBLE, poor.findViewById(R.id.hb_not_enough).getVisibility());
		poor.findViewById(R.id.submit_order).performClick();
		assertEquals("Not enough coins", toast());

		logIn("tvfan");
		OrderActivity homeless = order(118, false);
		homeless.findViewById(R.id.submit_order).performClick();
		assertEquals("No address yet: please add one", toast());
		assertEquals(4, State.list("orders").size());
		assertEquals(20, State.user(2).getIntValue("hb"));
	}

	@Test
	public void orderRefusedByTheServerShowsItsReason() throws Exception {
		logIn("zhangsan");
		OrderActivity order = order(102, true);
		// the points were spent elsewhere after the screen had shown them
		State.user(1).put("hb", 10);
		// Lowering the coins on the server after the screen showed them gets past the screen's own
		// check, so the refusal comes from the server's reply. That reply's message is the toast;
		// no screen starts and no order is stored.
		order.findViewById(R.id.submit_order).performClick();
		waitFor("the refusal", () -> toast() != null);
		assertEquals("积分不足，需要40积分", toast());
		assertNull(shadowOf(order).peekNextStartedActivity());
		assertEquals(4, State.list("orders").size());
	}

	/**
	 * Rows come newest first, and the three status fields show as words; pay_time starts with the
	 * payment's date.
	 */
	@Test
	public void orderListShowsTheOrdersWithTheirStates() throws Exception {
		logIn("zhangsan");
		OrderListActivity list = open(OrderListActivity.class, new Intent());
		ListView rows = (ListView) list.findViewById(R.id.order_list);
		waitFor("the orders", () -> count(rows) == 2);
		assertEquals(Arrays.asList("20160711001", "20160620001"), column(rows, R.id.order_sn));
		assertEquals(Arrays.asList("视频会员月卡", "HDMI 2.0 高清线 1.5米"), column(rows, R.id.name));
		assertEquals(Arrays.asList("Confirmed", "Finished"), column(rows, R.id.order_status));
		assertEquals(Arrays.asList("Paid", "Paid"), column(rows, R.id.pay_status));
		assertEquals(Arrays.asList("Shipped", "Received"), column(rows, R.id.shipping_status));
		assertTrue(text(row(rows, 0), R.id.pay_time).startsWith("2016/07/11"));
		assertEquals(View.GONE, list.findViewById(R.id.empty).getVisibility());

		((OrderItemAdapter) rows.getAdapter()).clear();
		// Clearing the adapter must leave the list with no rows.
		assertEquals(0, rows.getCount());
	}

	/**
	 * For a user without orders, the hint shows and the list itself is GONE.
	 */
	@Test
	public void orderListOfAUserWithoutOrdersShowsTheEmptyHint() throws Exception {
		logIn("tvfan");
		OrderListActivity list = open(OrderListActivity.class, new Intent());
		waitFor("the empty hint", () -> list.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, list.findViewById(R.id.order_list).getVisibility());
	}

	/**
	 * modify_addr starts the address list for a result. Clicking row 1 finishes that list, and
	 * replaying its result must show the chosen address on the order screen.
	 */
	@Test
	public void addressListChoosesTheDeliveryAddress() throws Exception {
		logIn("zhangsan");
		OrderActivity order = order(102, true);
		order.findViewById(R.id.modify_addr).performClick();
		Intent request = started(order, AddressListActivity.class);
		AddressListActivity list = open(AddressListActivity.class, request);
		GridView grid = (GridView) list.findViewById(R.id.list_addr);
		assertEquals(Arrays.asList("四川省成都市锦江区春熙路街道红星路三段1号", "四川省成都市武侯区天府大道中段100号"), column(grid, R.id.user_addr));

		grid.performItemClick(row(grid, 1), 1, 1);
		assertTrue(list.isFinishing());
		returnResult(list, order, request);
		assertEquals("Address: 四川省成都市武侯区天府大道中段100号", text(order, R.id.deliver_addr));
	}

	@Test
	public void addressAddedShowsInTheList() throws Exception {
		logIn("zhangsan");
		AddressListActivity list = addressList(2);
		list.findViewById(R.id.add_addr).performClick();
		Intent request = started(list, AddressActivity.class);
		AddressActivity edit = open(AddressActivity.class, request);
		// Each picker waits for its level's areas before choosing, and each level depends on the
		// one above it.
		choose(edit, R.id.tb_province, "四川省");
		choose(edit, R.id.tb_city, "成都市");
		choose(edit, R.id.tb_district, "锦江区");
		choose(edit, R.id.tb_community, "督院街街道");
		type(edit, R.id.name_editor, "赵六");
		type(edit, R.id.tel_editor, "13912345678");
		type(edit, R.id.addr_editor, "东大街100号");
		edit.findViewById(R.id.save_addr).performClick();
		waitFor("the address saved", edit::isFinishing);
		assertEquals("Address added", toast());

		// After the edit screen's result is replayed, the list loads again and now has 3 rows,
		// with the new address last.
		returnResult(edit, list, request);
		GridView grid = (GridView) list.findViewById(R.id.list_addr);
		waitFor("the new address in the list", () -> count(grid) == 3);
		assertEquals("赵六", text(row(grid, 2), R.id.name));
		assertEquals("四川省成都市锦江区督院街街道东大街100号", text(row(grid, 2), R.id.user_addr));
		JSONObject added = State.find("addresses", "linkmanName", "赵六");
		// regionCodes joins the codes of the four chosen areas with '-', and openId is the
		// logged-in user's.
		assertEquals("510000-510100-510104-510104002", added.getString("regionCodes"));
		assertEquals("oid7a1c0001", added.getString("openId"));
	}

	@Test
	public void addressEditedShowsTheChange() throws Exception {
		logIn("zhangsan");
		AddressListActivity list = addressList(2);
		Intent[] request = new Intent[1];
		AddressActivity edit = editAddress(list, 1, request);
		assertEquals("天府大道中段100号", text(edit, R.id.addr_editor));
		// save needs the province, city and district lists of the address's area
		picker(edit, R.id.tb_province).dismiss();
		picker(edit, R.id.tb_city).dismiss();
		picker(edit, R.id.tb_district).dismiss();
		// After the three pickers have loaded the address's own areas, only the street detail is
		// changed.
		edit.findViewById(R.id.addr_txt_area).performClick();
		type(edit, R.id.addr_editor, "天府大道中段200号");
		edit.findViewById(R.id.save_addr).performClick();
		waitFor("the address saved", edit::isFinishing);
		assertEquals("Address saved", toast());

		returnResult(edit, list, request[0]);
		GridView grid = (GridView) list.findViewById(R.id.list_addr);
		waitFor("the change in the list", () -> text(row(grid, 1), R.id.user_addr).endsWith("200号"));
		assertEquals("四川省成都市武侯区天府大道中段200号", text(row(grid, 1), R.id.user_addr));
		assertEquals("天府大道中段200号", address("1002").getString("addrDetail"));
		// The alias was never touched on the form, yet the save must keep it.
		assertEquals("公司", address("1002").getString("alias"));
	}

	/**
	 * del_addr asks for confirmation in a dialog; its positive button deletes address 1001 on the
	 * server, and the list keeps only the other address.
	 */
	@Test
	public void addressDeletedIsGone() throws Exception {
		logIn("zhangsan");
		AddressListActivity list = addressList(2);
		Intent[] request = new Intent[1];
		AddressActivity edit = editAddress(list, 0, request);
		edit.findViewById(R.id.del_addr).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the address deleted", edit::isFinishing);
		assertEquals("Address deleted", toast());
		assertNull(address("1001"));

		returnResult(edit, list, request[0]);
		GridView grid = (GridView) list.findViewById(R.id.list_addr);
		assertEquals(Arrays.asList("四川省成都市武侯区天府大道中段100号"), column(grid, R.id.user_addr));
	}

	/**
	 * Choosing a city before a province is refused with a toast. Each level then lists only the
	 * children of the area chosen above it, in the order shown here, and choosing a district also
	 * writes its name into the district field.
	 */
	@Test
	public void areaPickersListEachLevelByDeepThenParentCode() throws Exception {
		logIn("zhangsan");
		AddressActivity edit = open(AddressActivity.class, new Intent());
		edit.findViewById(R.id.tb_city).performClick();
		assertEquals("Choose a province first", toast());

		AlertDialog provinces = picker(edit, R.id.tb_province);
		assertEquals(Arrays.asList("北京市", "四川省"), items(provinces));
		shadowOf(provinces).clickOnItem(1);
		assertEquals(Arrays.asList("成都市", "绵阳市"), items(picker(edit, R.id.tb_city)));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(Arrays.asList("锦江区", "武侯区"), items(picker(edit, R.id.tb_district)));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(Arrays.asList("春熙路街道", "督院街街道"), items(picker(edit, R.id.tb_community)));
		assertEquals("锦江区", text(edit, R.id.district));
	}

	/**
	 * Everything is filled in, but the 11-digit phone is refused; after that an empty name is
	 * refused. The screen stays open and the server keeps its 4 addresses.
	 */
	@Test
	public void invalidPhoneOrEmptyNameIsRefused() throws Exception {
		logIn("zhangsan");
		AddressActivity edit = open(AddressActivity.class, new Intent());
		choose(edit, R.id.tb_province, "北京市");
		choose(edit, R.id.tb_city, "北京市");
		choose(edit, R.id.tb_district, "朝阳区");
		type(edit, R.id.addr_editor, "工体北路9号");
		type(edit, R.id.name_editor, "赵六");
		type(edit, R.id.tel_editor, "12345678901");
		edit.findViewById(R.id.save_addr).performClick();
		assertEquals("The phone number is not valid", toast());

		type(edit, R.id.tel_editor, "13912345678");
		// With the phone corrected, the name check is the only one left to fail.
		type(edit, R.id.name_editor, "");
		edit.findViewById(R.id.save_addr).performClick();
		assertEquals("Enter the name", toast());
		assertFalse(edit.isFinishing());
		assertEquals(4, State.list("addresses").size());
	}
}
