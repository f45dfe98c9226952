/*
 * Drives the product trial screens under Robolectric against server data kept in stubserver.State.
 * Each test first shapes State by clearing lists, cloning rows with copies or changing fields. It
 * then starts a screen, waits with until for the replies to reach its views, and compares what is
 * shown with State rows and with the intents the screen starts. Helpers rebuild, from State rows,
 * the TrialProductInfo and TrialReportInfo objects that the lists pass to the next screen, and
 * read screen fields by reflection. Others play the user's phone and hand: decoding QR codes,
 * posting the comment form over HTTP, swiping and pressing keys. The paging tests rest on the
 * first page sizes seen here (15 products or product reports, 9 reports, 12 comments) and on a
 * page refused with a 503 being asked for again on the next scroll.
 */
package com.ralvador.chbbs.trial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.AppTestCase;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.login.LoginActivity;
import com.x.views.LeftBar;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import stubserver.State;
import stubserver.StubServer;

/** The product trial screens: trials, products, detail and application, reports, comments. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrialScreensTest extends AppTestCase {

	/** The titles that the children of a list show, in order. */
	private static List<String> titles(ViewGroup list) {
		// Only the children laid out at the moment are read, so rows scrolled out of view are not
		// in the result.
		List<String> shown = new ArrayList<String>();
		for (int i = 0; i < list.getChildCount(); i++) {
			shown.add(text(list.getChildAt(i), R.id.title));
		}
		return shown;
	}

	/**
	 * Gives the titles of the State rows with these ids, in argument order, to match against
	 * titles().
	 */
	private static List<String> titlesOf(String kind, Object... ids) {
		List<String> all = new ArrayList<String>();
		for (Object id : ids) {
			all.add(State.find(kind, "id", id).getString("title"));
		}
		return all;
	}

	private static void click(AdapterView<?> list, int position) {
		// Children are indexed from the first visible position. For example, position 14 with
		// position 10 first on screen clicks child 4.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, 0);
	}

	/** Holds once the screen's field name is set (neither null nor false): what a reply left. */
	private static BooleanSupplier arrived(Object screen, String name) {
		// The field is read again each time the supplier is asked, so until can poll it. A Boolean
		// field counts only once true; any other type counts once it is non-null.
		return () -> {
			try {
				Field f = screen.getClass().getDeclaredField(name);
				f.setAccessible(true);
				return f.get(screen) != null && !Boolean.FALSE.equals(f.get(screen));
			} catch (ReflectiveOperationException e) {
				// A field name the screen's class does not declare fails the test here.
				throw new AssertionError(e);
			}
		};
	}

	/** n more items of kind, copies of item id with new ids and the given changes (key, value...). */
	private static void copies(String kind, int id, int n, Object... changes) {
		for (int i = 0; i < n; i++) {
			JSONObject copy = (JSONObject) State.find(kind, "id", id).clone();
			// Each copy gets a fresh id from State.nextId, so lookups by the source id still find
			// the source row.
			copy.put("id", State.nextId(kind, "id"));
			// The changes are read in pairs, changes[k] as key and changes[k + 1] as value. For
			// example ("title", "第1周", "dateline", d) sets two fields; an odd count fails at the
			// last key.
			for (int k = 0; k < changes.length; k += 2) {
				copy.put((String) changes[k], changes[k + 1]);
			}
			State.list(kind).add(copy);
		}
	}

	/** A product as the lists hand it on to the next screen. */
	private static TrialProductInfo product(int id) {
		JSONObject t = State.find("trials", "id", id);
		TrialProductInfo p = new TrialProductInfo();
		p.setId(id);
		p.setTitle(t.getString("title"));
		p.setDesc(t.getString("article"));
		p.setImageUrl(t.getString("pic"));
		p.setStatus(t.getIntValue("status"));
		p.setAmount(t.getIntValue("amount"));
		p.setCHCoinPrice(t.getIntValue("extcredits"));
		// reportNum is counted from the reports list by proid. For example, product 3 gets 3, the
		// three reports its reports screen shows.
		int reports = 0;
		for (Object o : State.list("reports")) {
			reports += ((JSONObject) o).getIntValue("proid") == id ? 1 : 0;
		}
		p.setReportNum(reports);
		return p;
	}

	private static TrialReportInfo report(int id) {
		JSONObject r = State.find("reports", "id", id);
		TrialReportInfo info = new TrialReportInfo();
		info.setId(id);
		info.setTitle(r.getString("title"));
		info.setImage(r.getString("pic"));
		info.setTimeLine(r.getString("dateline"));
		return info;
	}

	/** The product detail of a logged-in user, once the product and the user's data have arrived. */
	private static TrialProductDetailActivity detailWithUser(int id) {
		TrialProductDetailActivity d = start(TrialProductDetailActivity.class, "data", product(id));
		// Two waits are needed: the user's data comes in one reply and the product in another, and
		// the price shows only once the product is there.
		until("the user's data", arrived(d, "mUserInfo"));
		until("the product", () -> text(d.getWindow().getDecorView(), R.id.real_price).length() > 0);
		return d;
	}

	private static JSONObject applicationOf(int trial, int uid) {
		// Returns the trial's application whose uid matches, or null when that user has not
		// applied.
		for (Object o : State.find("trials", "id", trial).getJSONArray("applies")) {
			if (((JSONObject) o).getIntValue("uid") == uid) {
				return (JSONObject) o;
			}
		}
		return null;
	}

	/** Plays the phone: the text of the QR code that view shows. */
	private static String scan(ImageView view) throws Exception {
		// The bitmap can be read only once the view holds a BitmapDrawable.
		until("the QR code", () -> view.getDrawable() instanceof BitmapDrawable);
		return qrText(((BitmapDrawable) view.getDrawable()).getBitmap());
	}

	/** Plays the phone: posts the comment form of the page at url; the answer page. */
	private static String postComment(String url, String user, String password, String message) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setDoOutput(true);
		// Only the message is URL-encoded; user and password go as they are, so they must not hold
		// '&' or '='.
		c.getOutputStream().write(("username=" + user + "&password=" + password + "&message="
				+ URLEncoder.encode(message, "UTF-8")).getBytes(StandardCharsets.UTF_8));
		// getInputStream throws for an error status, so a refused post fails the test instead of
		// giving a page.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	private static TrialCommentsActivity comments(int report) {
		TrialCommentsActivity c = start(TrialCommentsActivity.class, "data", report(report));
		AdapterView<?> list = (AdapterView<?>) c.findViewById(R.id.tlv_list);
		// Waits for at least one comment row, so callers can read row 0 at once.
		until("the comments", () -> list.getChildCount() > 0);
		return c;
	}

	private static String commentHtml(AdapterView<?> list, int row) {
		// A comment's content is HTML shown in a WebView; the shadow gives the data last passed to
		// loadDataWithBaseURL.
		return shadowOf((WebView) list.getChildAt(row).findViewById(R.id.content)).getLastLoadDataWithBaseURL().data;
	}

	/** Plays a finger: drags the view's content by (dx, dy), slowly, and lets go, so it comes to rest. */
	private static void swipe(View view, int dx, int dy) {
		long t = SystemClock.uptimeMillis();
		// Starts at the centre and moves a quarter of the distance per step, 100 ms apart. For dx
		// = -200 the x offsets are -50, -100, -150 and -200.
		float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100 * i, MotionEvent.ACTION_MOVE, x + dx * i / 4f, y + dy * i / 4f, 0));
		}
		// The finger lifts at t + 1000, 600 ms after the last move, at the full offset.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	@Test
	public void trialsByStatusAndLatestReports() {
		TrialsActivity trials = start(TrialsActivity.class);
		AdapterView<?> wide = (AdapterView<?>) trials.findViewById(R.id.product_grid_wide);
		AdapterView<?> narrow = (AdapterView<?>) trials.findViewById(R.id.product_grid_narrow);
		// Five children are four products and the more tile.
		until("the products", () -> narrow.getChildCount() == 5);
		// applying products first, then the coming ones, seven in all, and the "more" tile
		assertEquals(titlesOf("trials", 1, 4, 5), titles(wide));
		assertEquals(titlesOf("trials", 6, 2, 7, 8), titles(narrow).subList(0, 4));
		assertEquals(View.VISIBLE, narrow.getChildAt(4).findViewById(R.id.more).getVisibility());
		until("the latest report images", () -> ((ImageView) trials.findViewById(R.id.report3)).getDrawable() != null);
		assertEquals(trials.getString(R.string.trial_report), text(trials.getWindow().getDecorView(), R.id.report_head));

		// Position 1 of the wide grid is trial 4, and a click opens its reports list.
		click(wide, 1);
		assertEquals(4, ((TrialProductInfo) started(trials, TrialProductReportsActivity.class).getSerializableExtra("data")).getId());
		// The more tile at position 4 opens the finished products with type 0.
		click(narrow, 4);
		assertEquals(0, started(trials, TrialProductFinishedActivity.class).getIntExtra("type", -1));
		trials.findViewById(R.id.report_head).performClick();
		started(trials, TrialReportActivity.class);
	}

	@Test
	public void trialsWithoutProductsOrReportsSayEmpty() {
		// Emptying both lists makes both replies come back with nothing, which the screen must
		// show as an empty view and a no-report head.
		State.list("trials").clear();
		State.list("reports").clear();
		TrialsActivity trials = start(TrialsActivity.class);
		until("the empty view", () -> trials.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
		until("the report head", () -> text(trials.getWindow().getDecorView(), R.id.report_head).endsWith(trials.getString(R.string.no_report_yet)));
	}

	@Test
	public void productsListWhenStartedByIntent() {
		TrialProductsActivity products = start(TrialProductsActivity.class);
		AdapterView<?> applying = (AdapterView<?>) products.findViewById(R.id.applying_trial);
		AdapterView<?> finished = (AdapterView<?>) products.findViewById(R.id.finished_trial);
		until("the grids", () -> finished.getChildCount() > 0);
		assertEquals(3, applying.getChildCount());
		assertEquals(1, ((AdapterView<?>) products.findViewById(R.id.coming_trial)).getCount());
		// The finished grid has 24 products in its adapter even though fewer are laid out.
		assertEquals(24, finished.getCount());
		assertEquals("得力A4打印纸", titles(applying).get(0));
		assertEquals(View.VISIBLE, products.findViewById(R.id.finished).getVisibility());
	}

	@Test
	public void productDetailApplicationTurnsItApplied() throws Exception {
		logIn("zhangsan");
		// an address with a character that a URL query reserves
		State.find("addresses", "id", "1001").put("addrDetail", "红星路三段1号2#楼");
		TrialProductDetailActivity detail = detailWithUser(1);
		// The price comes from the product reply, not from the TrialProductInfo passed in.
		assertEquals("4999", text(detail.getWindow().getDecorView(), R.id.real_price));
		detail.findViewById(R.id.applay_btn).performClick();
		until("the success screen", () -> shadowOf(detail).peekNextStartedActivity() != null);
		Intent success = started(detail, TrialSuccessActivity.class);
		JSONObject application = applicationOf(1, 1);
		// The stored address is the region parts followed by the detail, and the '#' arrives
		// intact.
		assertEquals("四川省成都市锦江区春熙路街道红星路三段1号2#楼", application.getString("address"));
		assertEquals("13800000001", application.getString("mobile"));
		// uid 1's hb after the application is 50.
		assertEquals(50, State.user(1).getIntValue("hb"));

		// The success screen is built from the very intent the detail started, so it gets the same
		// extras.
		TrialSuccessActivity done = Robolectric.buildActivity(TrialSuccessActivity.class, success).setup().get();
		assertEquals("http://bbs.forum.example/home.php?mod=spacecp", scan((ImageView) done.findViewById(R.id.qr_code)));

		// A fresh detail screen for the same product must learn from the server that uid 1 has
		// applied.
		TrialProductDetailActivity again = start(TrialProductDetailActivity.class, "data", product(1));
		TextView button = (TextView) again.findViewById(R.id.applay_btn);
		until("the applied state", () -> button.getText().toString().equals(again.getString(R.string.applied)));
	}

	@Test
	public void secondApplicationRefused() throws Exception {
		logIn("wangwu");
		// Both screens are open before either applies, so the second still offers the button and
		// the refusal has to come from the server.
		TrialProductDetailActivity first = detailWithUser(5);
		TrialProductDetailActivity second = detailWithUser(5);
		first.findViewById(R.id.applay_btn).performClick();
		until("the first application", () -> applicationOf(5, 3) != null);
		second.findViewById(R.id.applay_btn).performClick();
		until("the refusal", () -> "您已经申请过该产品了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(1, State.find("trials", "id", 5).getJSONArray("applies").size());
		// One application and uid 3's hb at 550 show that the refused second try took nothing.
		assertEquals(550, State.user(3).getIntValue("hb"));
	}

	@Test
	public void applicationNeedsLoginAndEnoughCoins() throws Exception {
		TrialProductDetailActivity guest = start(TrialProductDetailActivity.class, "data", product(1));
		guest.findViewById(R.id.applay_btn).performClick();
		Intent login = started(guest, LoginActivity.class);
		// A guest is sent to login with the title trial_order and cid 1 for product 1.
		assertEquals("trial_order", login.getStringExtra("title"));
		assertEquals(1, login.getIntExtra("cid", 0));
		// A saved user whose uid, name and password are empty is also sent to login.
		Config.userAdd(app(), "", "", "");
		TrialProductDetailActivity blank = start(TrialProductDetailActivity.class, "data", product(1));
		blank.findViewById(R.id.applay_btn).performClick();
		started(blank, LoginActivity.class);

		logIn("lisi");
		TrialProductDetailActivity poor = detailWithUser(1);
		poor.findViewById(R.id.applay_btn).performClick();
		// lisi is refused before any request, with ch_coin_not_enough filled with 100 and 20, and
		// no application for uid 2 is stored.
		assertEquals(poor.getString(R.string.ch_coin_not_enough, 100, 20), ShadowToast.getTextOfLatestToast());
		assertNull(applicationOf(1, 2));
	}

	@Test
	public void finishedProductsByStatusPaged() {
		// Twelve copies of trial 12 keep its status, so type 3 fills one page of 15 and a second
		// page brings 17.
		copies("trials", 12, 12);
		TrialProductFinishedActivity finished = start(TrialProductFinishedActivity.class, "type", 3);
		AdapterView<?> grid = (AdapterView<?>) finished.findViewById(R.id.finished_grid);
		until("the first page", () -> grid.getCount() == 15 && grid.getChildCount() > 0);
		assertEquals(titlesOf("trials", 3, 9, 10, 11, 12), titles(grid).subList(0, 5));
		// Selecting the last loaded item, 14, asks for the next page.
		grid.setSelection(14);
		until("the second page", () -> grid.getCount() == 17);
		// Position 0 is trial 3, which opens its reports.
		click(grid, 0);
		assertEquals(3, ((TrialProductInfo) started(finished, TrialProductReportsActivity.class).getSerializableExtra("data")).getId());
	}

	@Test
	public void productReportsOpenAReport() {
		TrialProductReportsActivity reports = start(TrialProductReportsActivity.class, "data", product(3));
		RecyclerView list = (RecyclerView) reports.findViewById(R.id.recyclerView);
		until("the reports", () -> list.getChildCount() == 3);
		// The three reports of product 3 come newest first: 3, 2, 1.
		assertEquals(titlesOf("reports", 3, 2, 1), titles(list));
		list.getChildAt(0).performClick();
		assertEquals(3, ((TrialReportInfo) started(reports, TrialReportDetailActivity.class).getSerializableExtra("data")).getId());
		// The cover opens the product's own detail.
		reports.findViewById(R.id.cover).performClick();
		assertEquals(3, ((TrialProductInfo) started(reports, TrialProductDetailActivity.class).getSerializableExtra("data")).getId());
	}

	@Test
	public void productReportsPageInServerOrderOnDpadRight() {
		// 17 reports of product 3, newest first: its three, then 第1周 ... 第14周
		for (int i = 1; i <= 14; i++) {
			// The datelines run from the 29th (i = 1) down to the 16th (i = 14), so newest first
			// puts 第1周 at index 3 and 第k周 at index k + 2.
			copies("reports", 1, 1, "title", "第" + i + "周", "dateline", String.format("2016-05-%02d 00:00", 30 - i));
		}
		TrialProductReportsActivity reports = start(TrialProductReportsActivity.class, "data", product(3));
		RecyclerView list = (RecyclerView) reports.findViewById(R.id.recyclerView);
		until("the first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 15 && list.getChildCount() > 0);
		list.getChildAt(0).requestFocus();
		// Presses right at most 16 times, waiting for each scroll to stop, and stops early once
		// all 17 are loaded.
		for (int i = 0; i < 16 && list.getAdapter().getItemCount() < 17; i++) {
			press(reports, KeyEvent.KEYCODE_DPAD_RIGHT);
			until("the scroll", () -> list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
		}
		// the second page may still be on its way after the last press
		until("the second page", () -> list.getAdapter().getItemCount() == 17);
		ReportRecyclerViewAdapter adapter = (ReportRecyclerViewAdapter) list.getAdapter();
		List<String> shown = new ArrayList<String>();
		// Indexes 13 to 16 are, by the trace above, 第11周 to 第14周; the check shows the second page
		// was appended in server order.
		for (int i = 13; i < 17; i++) {
			shown.add(adapter.getItem(i).getTitle());
		}
		assertEquals(List.of("第11周", "第12周", "第13周", "第14周"), shown);
	}

	@Test
	public void productReportsPageThatFailedLoadsOnTheNextScroll() throws Exception {
		// Fourteen unchanged copies of report 1 give product 3 seventeen reports, 15 on the first
		// page.
		copies("reports", 1, 14);
		TrialProductReportsActivity reports = start(TrialProductReportsActivity.class, "data", product(3));
		RecyclerView list = (RecyclerView) reports.findViewById(R.id.recyclerView);
		until("the first page", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 15 && list.getChildCount() > 0);
		list.getChildAt(0).requestFocus();
		// While the block runs, tryout_reportList answers 503. settle gives the refused request
		// time to come back before the check.
		withAction("tryout_reportList", r -> StubServer.Reply.status(503, "busy"), () -> {
			pressScrolling(reports, list, KeyEvent.KEYCODE_DPAD_RIGHT, 16);
			settle(1500);
		});
		// The refused page adds nothing.
		assertEquals(15, list.getAdapter().getItemCount());
		// Dragging 200 px left scrolls further, and that scroll must ask for the page again.
		swipe(list, -200, 0);
		until("the second page", () -> list.getAdapter().getItemCount() == 17);
	}

	@Test
	public void allReportsPaged() {
		// Six copies dated 2016-01-01 sort after the five existing reports, so 11 reports make a
		// page of 9 and a page of 2.
		copies("reports", 5, 6, "dateline", "2016-01-01 00:00");
		TrialReportActivity reports = start(TrialReportActivity.class);
		AdapterView<?> grid = (AdapterView<?>) reports.findViewById(R.id.report_grid);
		until("the first page", () -> grid.getCount() == 9 && grid.getChildCount() > 0);
		assertEquals(titlesOf("reports", 3, 2, 1, 4, 5), titles(grid).subList(0, 5));
		grid.setSelection(8);
		until("the second page", () -> grid.getCount() == 11);
		// Position 1 is report 2 in the order 3, 2, 1, 4, 5.
		click(grid, 1);
		assertEquals(2, ((TrialReportInfo) started(reports, TrialReportDetailActivity.class).getSerializableExtra("data")).getId());
	}

	@Test
	public void reportPageThatFailedLoadsOnTheNextScroll() throws Exception {
		copies("reports", 5, 6, "dateline", "2016-01-01 00:00");
		TrialReportActivity reports = start(TrialReportActivity.class);
		AdapterView<?> grid = (AdapterView<?>) reports.findViewById(R.id.report_grid);
		until("the first page", () -> grid.getCount() == 9 && grid.getChildCount() > 0);
		withAction("tryout_reportList", r -> StubServer.Reply.status(503, "busy"), () -> {
			grid.setSelection(8);
			settle(1500);
		});
		assertEquals(9, grid.getCount());
		swipe(grid, 0, -200);
		until("the second page", () -> grid.getCount() == 11);
	}

	@Test
	public void reportDetailWithFavourites() throws Exception {
		logIn("zhangsan");
		TrialReportDetailActivity detail = start(TrialReportDetailActivity.class, "data", report(2));
		WebView content = (WebView) detail.findViewById(R.id.content);
		// The wait looks for a phrase of report 2's content in the HTML the WebView got.
		until("the report", () -> String.valueOf(shadowOf(content).getLastLoadDataWithBaseURL().data).contains("按键回弹清脆"));
		// The first click must come only after isFavoriteGet is set, so that it adds the
		// favourite.
		until("the favourite state", arrived(detail, "isFavoriteGet"));
		LeftBar collect = (LeftBar) detail.findViewById(R.id.collect);
		collect.performClick();
		// Adding turns the label to cancel_vote and stores a favourite under the report's title;
		// the second click removes both.
		until("the favourite", () -> collect.getDownText().getText().toString().equals(detail.getString(R.string.cancel_vote)));
		assertNotNull(State.find("favourites", "title", "游戏手柄一周体验"));
		collect.performClick();
		until("the favourite removed", () -> collect.getDownText().getText().toString().equals(detail.getString(R.string.vote)));
		assertNull(State.find("favourites", "title", "游戏手柄一周体验"));
		// DPAD_RIGHT on the report opens the comments of the same report.
		detail.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(2, ((TrialReportInfo) started(detail, TrialCommentsActivity.class).getSerializableExtra("data")).getId());
	}

	@Test
	public void commentsPaged() {
		copies("comments", 1, 10);
		TrialCommentsActivity c = comments(1);
		AdapterView<?> list = (AdapterView<?>) c.findViewById(R.id.tlv_list);
		// With ten copies of comment 1, the first page holds 12.
		until("the first page", () -> list.getCount() == 12);
		assertTrue(commentHtml(list, 0).contains("支持蓝牙和2.4G两种连接。"));
		list.requestFocus();
		// Selecting the last of the 12 asks for the second page, which brings 14.
		list.setSelection(11);
		until("the second page", () -> list.getCount() == 14);
		// The counts line is comment_index_count filled with 12 and 14.
		assertEquals(c.getString(R.string.comment_index_count, 12, 14), text(c.getWindow().getDecorView(), R.id.counts));
	}

	@Test
	public void commentPageThatFailedLoadsOnTheNextScroll() throws Exception {
		copies("comments", 1, 10);
		TrialCommentsActivity c = comments(1);
		AdapterView<?> list = (AdapterView<?>) c.findViewById(R.id.tlv_list);
		until("the first page", () -> list.getCount() == 12);
		list.requestFocus();
		// While the block runs, tryout_commentList answers 503, so selecting the last row leaves
		// 12.
		withAction("tryout_commentList", r -> StubServer.Reply.status(503, "busy"), () -> {
			list.setSelection(11);
			settle(1500);
		});
		assertEquals(12, list.getCount());
		// Dragging up scrolls further, and that scroll must ask for the page again.
		swipe(list, 0, -200);
		until("the second page", () -> list.getCount() == 14);
	}

	@Test
	public void agreeRaisesTheCountOnce() throws Exception {
		logIn("lisi");
		TrialCommentsActivity c = comments(1);
		AdapterView<?> list = (AdapterView<?>) c.findViewById(R.id.tlv_list);
		View first = list.getChildAt(0);
		// Row 0 is comment 4 with 2 agrees.
		assertEquals(c.getString(R.string.agreed, 2), text(first, R.id.up_times));
		// Two clicks before the reply raise the count only once, from 2 to 3, both on screen and
		// in State.
		click(list, 0);
		click(list, 0);
		until("the agree", () -> text(list.getChildAt(0), R.id.up_times).equals(c.getString(R.string.agreed, 3)));
		assertEquals(3, State.find("comments", "id", 4).getIntValue("agree"));
		// A third click after the agree is refused by the server and leaves the count at 3.
		click(list, 0);
		until("the refusal", () -> "您已经评价过了".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(3, State.find("comments", "id", 4).getIntValue("agree"));
		assertEquals(c.getString(R.string.agreed, 3), text(list.getChildAt(0), R.id.up_times));
	}

	@Test
	public void commentPostedOnTheCommentPageIsShown() throws Exception {
		TrialCommentsActivity c = comments(2);
		c.findViewById(R.id.comment_btn).requestFocus();
		// The QR code is read after the comment button takes focus, and it carries the page
		// address for report 2.
		String page = scan((ImageView) c.findViewById(R.id.qrcode));
		assertEquals("http://bbs.trialforum.example/plugin.php?id=tryout&ac=report&cid=2", page);
		// A wrong password gets 密码错误 and stores nothing; the right one stores the comment, giving
		// report 2 two comments.
		assertTrue(postComment(page, "lisi", "wrong", "不算数").contains("密码错误"));
		assertTrue(postComment(page, "lisi", "abc123", "我也想试用这个手柄").contains("评论成功"));
		assertEquals(2, State.list("comments").stream().filter(o -> ((JSONObject) o).getIntValue("reportid") == 2).count());

		AdapterView<?> list = (AdapterView<?>) comments(2).findViewById(R.id.tlv_list);
		// A newly opened list shows the posted comment in row 0 and not in row 1, under lisi's
		// name.
		assertEquals(Arrays.asList(true, false), Arrays.asList(commentHtml(list, 0).contains("我也想试用这个手柄"), commentHtml(list, 1).contains("我也想试用这个手柄")));
		assertEquals("lisi", text(list.getChildAt(0), R.id.author_name));
	}

	@Test
	public void applyWithoutProductDoesNothing() throws Exception {
		logIn("zhangsan");
		// Started without a "data" extra; once the user's data has arrived, the click must start
		// nothing.
		TrialProductDetailActivity bare = start(TrialProductDetailActivity.class);
		until("the user's data", arrived(bare, "mUserInfo"));
		bare.findViewById(R.id.applay_btn).performClick();
		assertNull(shadowOf(bare).peekNextStartedActivity());
	}

	@Test
	public void countdownStopsWithTheScreen() {
		Intent intent = new Intent(app(), TrialProductDetailActivity.class).putExtra("data", product(1));
		ActivityController<TrialProductDetailActivity> screen = Robolectric.buildActivity(TrialProductDetailActivity.class, intent).setup();
		TrialProductDetailActivity detail = screen.get();
		// The placeholder is apply_endline filled with 0, 0, 1 and 30; a different text means the
		// countdown has ticked.
		String placeholder = detail.getString(R.string.apply_endline, 0, 0, 1, 30);
		until("the countdown", () -> !text(detail, R.id.end_timeline).equals(placeholder));
		// After destroy the text is saved and read again 1.5 s later; it must not have changed.
		screen.pause().stop().destroy();
		String shown = text(detail, R.id.end_timeline);
		long end = System.currentTimeMillis() + 1500;
		pollUntil("more than a second", () -> System.currentTimeMillis() > end);
		assertEquals(shown, text(detail, R.id.end_timeline));
	}

	@Test
	public void firstFocusGoesToTheFirstItem() {
		TrialProductReportsActivity reports = start(TrialProductReportsActivity.class, "data", product(3));
		RecyclerView list = (RecyclerView) reports.findViewById(R.id.recyclerView);
		until("the reports", () -> list.getChildCount() == 3);
		((ReportRecyclerViewAdapter) list.getAdapter()).setFirstFocus();
		assertTrue(list.getChildAt(0).isFocused());

		// A product adapter with products 1, 4 and 5 is swapped into the same list; the bind
		// listener makes each item focusable so that setFirstFocus can focus one.
		ProductRecylerViewAdapter products = new ProductRecylerViewAdapter(reports, new ArrayList<TrialProductInfo>(List.of(product(1), product(4), product(5))));
		products.setOnBindListener((item, position) -> item.setFocusable(true));
		list.setAdapter(products);
		until("the products", () -> list.getChildCount() == 3);
		products.setFirstFocus();
		assertEquals(titlesOf("trials", 1), titles(list).subList(0, 1));
		assertTrue(list.getChildAt(0).isFocused());
	}

	@Test
	public void reportsOfANewCategoryOnly() {
		copies("reports", 5, 6, "dateline", "2016-01-01 00:00");
		TrialReportActivity reports = start(TrialReportActivity.class);
		AdapterView<?> grid = (AdapterView<?>) reports.findViewById(R.id.report_grid);
		until("the first page", () -> count(grid) == 9);
		// the second page of all reports is asked for, and the category changes before it comes
		grid.getOnItemSelectedListener().onItemSelected(grid, null, 8, 8);
		slideMenuList(reports).performItemClick(null, 2, 2);
		until("the category's reports", () -> count(grid) >= 4);
		settle(500);
		assertEquals(titlesOf("reports", 3, 2, 1, 4), column(grid, R.id.title));
	}

	@Test
	public void finishedProductsOfANewTypeOnly() {
		copies("trials", 12, 12);
		TrialProductFinishedActivity finished = start(TrialProductFinishedActivity.class, "type", 3);
		AdapterView<?> grid = (AdapterView<?>) finished.findViewById(R.id.finished_grid);
		until("the first page", () -> count(grid) == 15);
		// the second page of finished products is asked for, and the type changes before it comes
		grid.getOnItemSelectedListener().onItemSelected(grid, null, 14, 14);
		slideMenuList(finished).performItemClick(null, 1, 1);
		until("the coming products", () -> count(grid) >= 3);
		settle(500);
		assertEquals(titlesOf("trials", 2, 7, 8), column(grid, R.id.title));
	}

	@Test
	public void reportCellOfAWriterWithoutNameShowsNoName() {
		// Report 2's writer is set to uid 99, a user that does not exist.
		State.find("reports", "id", 2).put("uid", 99);
		TrialReportActivity reports = start(TrialReportActivity.class);
		AdapterView<?> grid = (AdapterView<?>) reports.findViewById(R.id.report_grid);
		until("the reports", () -> count(grid) == 5);
		View cell = row(grid, 0);
		assertEquals("lisi", text(cell, R.id.name));
		// Row 0 is report 3, written by lisi. Binding position 1, report 2, into that same cell
		// must clear the old name and not keep "lisi".
		assertEquals("", text(grid.getAdapter().getView(1, cell, grid), R.id.name));
	}
}
