/*
 * Drives the older TV screens under Robolectric against a stub server whose data sits in State:
 * the home, the thread lists, a single thread, the activity application form and the reply screen.
 * Tests find tiles as children of grid ViewGroups, read each tile's tv_title, and catch the intent
 * a click starts. For the two download tests, fileServer starts a local JDK HttpServer that serves
 * a byte array, honours a start offset, and can break each answer off halfway.
 * downloadBrokenOffThenAgain runs the same download once with the cut on and once with it off.
 * Several tests seed or read State collections directly, and withAction swaps one stub action's
 * reply for a block.
 */
package com.ralvador.chbbs.sample;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.AppTestCase;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.AppInfo;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.entity.DistrictInfo;
import com.ralvador.chbbs.service.TvServerActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import reco.frame.tv.TvDb;
import stubserver.State;
import stubserver.StubServer;

/** The older TV version's home, thread lists, thread, application and reply screens. */
public class OldTvScreensTest extends AppTestCase {

	/** Both thread screens write the one QR code file: a second opens once the first has shown its code. */
	private static void qrShown(Activity a) {
		// The check is only that iv_qrcode holds some drawable; nothing here compares it with the
		// QR file's contents.
		waitFor("qr code", () -> ((ImageView) a.findViewById(R.id.iv_qrcode)).getDrawable() != null);
	}

	/** The titles of a grid's tiles. */
	private static List<String> titles(Activity a, int grid) {
		// Each child must hold a TextView with id tv_title, or getText() throws a
		// NullPointerException; an empty grid gives an empty list, in child order otherwise.
		ViewGroup g = (ViewGroup) a.findViewById(grid);
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < g.getChildCount(); i++) {
			out.add(((TextView) g.getChildAt(i).findViewById(R.id.tv_title)).getText().toString());
		}
		return out;
	}

	/**
	 * The wait needs the exact count, so a grid that stops short or grows past it never satisfies
	 * it; the titles are read again afterwards because the condition's list is thrown away.
	 */
	private static List<String> waitTitles(Activity a, int grid, int count) {
		waitFor(count + " tiles", () -> titles(a, grid).size() == count);
		return titles(a, grid);
	}

	/**
	 * ViewGroup.getChildAt gives null for an index past the last child, so a caller that clicks
	 * before the tiles arrive gets a NullPointerException.
	 */
	private static View tile(Activity a, int grid, int i) {
		return ((ViewGroup) a.findViewById(grid)).getChildAt(i);
	}

	/**
	 * getNextStartedActivity takes the intent off the shadow's queue, so each click must be
	 * followed by its own read; null means the click started nothing.
	 */
	private static Intent clickTile(Activity a, int grid, int i) {
		tile(a, grid, i).performClick();
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Arrays.asList keeps the order, and List.equals compares element by element, so the
	 * assertions check tile order as well as titles.
	 */
	private static List<String> list(String... items) {
		return Arrays.asList(items);
	}

	/**
	 * The extras go to start as name/value pairs; the title is always the same fixed text.
	 */
	private static TvThreadListActivity threadList(int fid, int type, int kind) {
		return start(TvThreadListActivity.class, "fid", fid, "type", type, "kind", kind, "title", "列表");
	}


	/**
	 * Serves body (with "Range: bytes=N-") at any path of a server of its own; while cut is set,
	 * each answer breaks off halfway, as a dropped connection does. Returns the server's URL root.
	 */
	private static String fileServer(byte[] body, AtomicBoolean cut) throws Exception {
		// Port 0 lets the system pick a free port, and backlog 0 takes the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			String range = ex.getRequestHeaders().getFirst("Range");
			// Every non-digit is stripped from the header, so "bytes=32768-" gives 32768 and a
			// request without Range starts at 0.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
			boolean broken = cut.get();
			// A response length of 0 makes HttpServer send the body chunked, so a cut answer
			// declares no size; whole answers give the exact remainder, with 206 for a nonzero
			// offset.
			ex.sendResponseHeaders(from > 0 ? 206 : 200, broken ? 0 : body.length - from);
			OutputStream out = ex.getResponseBody();
			// For a 65536-byte body from 0 with the cut set, 32768 bytes go out; from 32768
			// without the cut, the last 32768 bytes go out.
			out.write(body, from, broken ? (body.length - from) / 2 : body.length - from);
			out.flush();
			// Throwing leaves ex.close() unreached, so the chunked body never gets its closing
			// chunk and the client sees the connection fail mid-body.
			if (broken) {
				throw new IOException("connection dropped");
			}
			ex.close();
		});
		server.start();
		// The URL is built from the port the server actually bound.
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	/** Runs a download that a dropped connection breaks off, then the same download once the connection holds. */
	private static void downloadBrokenOffThenAgain(AtomicBoolean cut, Runnable download) {
		// The count starts from zero so the wait below can demand exactly one toast, the one the
		// failed first run shows.
		ShadowToast.reset();
		download.run();
		waitFor("the broken-off download", () -> ShadowToast.shownToastCount() == 1);
		// That single toast must not be the success text, or the cut did not break the download.
		assertTrue(!"下载成功!!!".equals(ShadowToast.getTextOfLatestToast()));
		// With the cut off, the server sends the full remainder from whatever offset the client
		// asks for, so the callers' byte-for-byte checks pass only if the two runs together leave
		// the whole file.
		cut.set(false);
		download.run();
		waitToast("下载成功!!!");
	}

	// ---- the older home

	@Test
	public void homeShowsModuleGridAndHotTopics() throws Exception {
		logIn("zhangsan");
		TvIndexActivity home = start(TvIndexActivity.class);
		// The eight module tiles, in grid order; homeTilesOpenTheirScreens relies on this order.
		assertEquals(list("活动", "应用讨论", "影音讨论", "下载中心", "买用玩", "产品知识库", "帮帮团", "积分乐园"), titles(home, R.id.tgv_list));
		// list_diy&bid=392, the first five items
		assertEquals(list("手机投屏到电视的三种方法", "暑期观影打卡活动", "新手入门：遥控器的十个快捷键", "影视大全TV版", "如何连接家里的无线网络"),
				waitTitles(home, R.id.top_tgv_list, 5));
		// A logged-in header shows the user's name and logo and hides the login button.
		assertEquals("zhangsan", text(home, R.id.header_username));
		assertEquals(View.INVISIBLE, home.findViewById(R.id.header_login).getVisibility());
		assertEquals(View.VISIBLE, home.findViewById(R.id.header_headlogo).getVisibility());
		// The open_app entry is looked up in the stub's apilogs collection.
		waitFor("open_app log", () -> State.find("apilogs", "user_action", "open_app") != null);
	}

	@Test
	public void homeSignsInOnceADay() throws Exception {
		logIn("lisi");
		TvIndexActivity home = start(TvIndexActivity.class);
		home.findViewById(R.id.qiandao).performClick();
		waitToast("签到成功");
		// The stub records the sign-in as today's date in the user's signdates.
		assertTrue(State.userByName("lisi").getJSONArray("signdates").contains(State.today()));
		// the next start finds the sign-in done (check_qiandao): the button shows it and sends no more
		TvIndexActivity again = start(TvIndexActivity.class);
		// ConstantState objects are compared by identity, not pixels, so the wait passes only once
		// the button's background comes from R.drawable.signbary.
		Object signed = again.getDrawable(R.drawable.signbary).getConstantState();
		waitFor("check_qiandao", () -> again.findViewById(R.id.qiandao).getBackground().getConstantState() == signed);
	}

	@Test
	public void homeWithoutUserSendsSignInToLogin() {
		// No logIn here, so the header offers the login button.
		TvIndexActivity home = start(TvIndexActivity.class);
		assertEquals(View.VISIBLE, home.findViewById(R.id.header_login).getVisibility());
		home.findViewById(R.id.qiandao).performClick();
		Intent login = shadowOf(home).getNextStartedActivity();
		assertEquals(TvLoginActivity.class.getName(), login.getComponent().getClassName());
		// The login screen receives "qiandao" as its title extra.
		assertEquals("qiandao", login.getStringExtra("title"));
	}

	@Test
	public void homeStartsServerServiceThatReportsTheDevice() throws Exception {
		logIn("wangwu");
		// Robolectric only records a started service; the test builds and creates it from the
		// captured intent so that its work runs.
		Intent service = shadowOf(start(TvIndexActivity.class)).getNextStartedService();
		assertEquals(TvServerActivity.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(TvServerActivity.class, service).create();
		// Both a device record for uid 3 and its lastboot field must be present.
		waitFor("send_info_first", () -> State.find("devices", "uid", 3) != null && State.find("devices", "uid", 3).containsKey("lastboot"));
	}

	@Test
	public void homeTilesOpenTheirScreens() throws Exception {
		TvIndexActivity home = start(TvIndexActivity.class);
		// kinds follows the tile order asserted in homeShowsModuleGridAndHotTopics, so tile i must
		// carry kinds[i].
		int[] kinds = { Config.KIND_ACTIVITY, Config.KIND_DISCUS, Config.KIND_MOVIE, Config.KIND_DOWNLOAD, Config.KIND_BUY,
				Config.KIND_KNOWLEDGE, Config.KIND_HELP, Config.KIND_MALL };
		for (int i = 0; i < kinds.length; i++) {
			Intent next = clickTile(home, R.id.tgv_list, i);
			assertEquals(TvThreadListActivity.class.getName(), next.getComponent().getClassName());
			assertEquals(kinds[i], next.getIntExtra("kind", -1));
		}
		// The hot topics arrive after the module grid, so the test waits for all five before
		// clicking the first.
		waitTitles(home, R.id.top_tgv_list, 5);
		Intent thread = clickTile(home, R.id.top_tgv_list, 0);
		assertEquals(TvThreadActivity.class.getName(), thread.getComponent().getClassName());
		// The first hot topic opens thread 1003.
		assertEquals(1003, thread.getIntExtra("tid", 0));
	}

	@Test
	public void updateDownloadBrokenOffIsResumed() throws Exception {
		// A fixed seed gives the same 64 KiB each run.
		byte[] apk = new byte[64 * 1024];
		new Random(7).nextBytes(apk);
		AtomicBoolean cut = new AtomicBoolean(true);
		// The file name in the URL is the one the final check reads from getFilesDir().
		String url = fileServer(apk, cut) + "chsq9.9.apk";
		TvIndexActivity home = start(TvIndexActivity.class);
		downloadBrokenOffThenAgain(cut, () -> {
			// Each run calls check_version again, so each click goes to a new dialog's positive
			// button.
			home.check_version("发现新版本 9.9", "更新", url, "9.9");
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		});
		assertArrayEquals(apk, Files.readAllBytes(new File(home.getFilesDir(), "chsq9.9.apk").toPath()));
	}

	// ---- thread lists

	@Test
	public void homeMovieAndBuyTilesListTheirForums() {
		TvIndexActivity home = start(TvIndexActivity.class);
		// setup() takes the screen started from the clicked tile's intent through its lifecycle;
		// tile 2 is 影音讨论 and tile 4 is 买用玩 in the home grid order.
		TvThreadListActivity movie = Robolectric.buildActivity(TvThreadListActivity.class, clickTile(home, R.id.tgv_list, 2)).setup().get();
		assertEquals(list("最近看过最好的一部电影", "回音壁和电视音响怎么选"), waitTitles(movie, R.id.tgv_list, 2));
		// the buy list asks for its category 257 alone
		TvThreadListActivity buy = Robolectric.buildActivity(TvThreadListActivity.class, clickTile(home, R.id.tgv_list, 4)).setup().get();
		assertEquals(list("55寸电视选购心得", "电视挂架安装全记录"), waitTitles(buy, R.id.tgv_list, 2));
	}

	@Test
	public void threadListsShowEachKind() throws Exception {
		logIn("zhangsan");
		assertEquals(list("暑期观影打卡活动", "电视摄影大赛", "成都线下体验会"), waitTitles(threadList(682, 2, Config.KIND_ACTIVITY), R.id.tgv_list, 3));
		assertEquals(list("哪款影音应用片源最全", "直播应用卡顿怎么解决", "推荐一款好用的清理工具"), waitTitles(threadList(259, 1, Config.KIND_DISCUS), R.id.tgv_list, 3));
		assertEquals(list("开机后黑屏只有声音", "HDMI 无信号怎么处理", "信号源切换后画面卡住"), waitTitles(threadList(1, 1, Config.KIND_HELP), R.id.tgv_list, 3));
		TvThreadListActivity mall = threadList(1, 1, Config.KIND_MALL);
		// A mall list shows at most 12 goods at first, so the expected count is the smaller of 12
		// and the seeded goods.
		waitTitles(mall, R.id.tgv_list, Math.min(12, State.list("goods").size()));
		assertEquals(list("全部", "电视周边", "生活家电", "虚拟卡券"), titles(mall, R.id.footer_tgv_list));
		// The user's points appear in tv_hb.
		waitFor("points", () -> "150".equals(text(mall, R.id.tv_hb)));
		TvThreadListActivity downloads = threadList(134, 1, Config.KIND_DOWNLOAD);
		// Only downloads in forum 134 count toward the first page of up to 12.
		int count = (int) State.list("downloads").stream().filter(d -> ((JSONObject) d).getIntValue("fid") == 134).count();
		assertTrue(waitTitles(downloads, R.id.tgv_list, Math.min(12, count)).contains("影视大全TV版"));
		// an item opens its thread
		Intent open = clickTile(downloads, R.id.tgv_list, 0);
		assertEquals(TvThreadActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(Config.KIND_DOWNLOAD, open.getIntExtra("kind", 0));
	}

	@Test
	public void searchAndFooterNarrowThreadLists() {
		TvThreadListActivity help = threadList(1, 1, Config.KIND_HELP);
		// The search starts only after the first page is in.
		waitTitles(help, R.id.tgv_list, 3);
		((TextView) help.findViewById(R.id.et_search)).setText("信号");
		help.findViewById(R.id.tb_search).performClick();
		// Only the two help titles containing 信号 remain.
		assertEquals(list("HDMI 无信号怎么处理", "信号源切换后画面卡住"), waitTitles(help, R.id.tgv_list, 2));
		((TextView) help.findViewById(R.id.et_search)).setText("打印机");
		help.findViewById(R.id.tb_search).performClick();
		// A search with no match shows tv_empty and leaves the grid with no tiles.
		waitFor("empty list", () -> help.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
		assertEquals(0, titles(help, R.id.tgv_list).size());

		TvThreadListActivity discus = threadList(259, 1, Config.KIND_DISCUS);
		waitFor("footer", () -> titles(discus, R.id.footer_tgv_list).size() == 3);
		// Footer tile 2, the third category, narrows the discussion list to one thread.
		tile(discus, R.id.footer_tgv_list, 2).performClick();
		assertEquals(list("推荐一款好用的清理工具"), waitTitles(discus, R.id.tgv_list, 1));
	}

	@Test
	public void searchAfterPagingStartsAFreshList() {
		// 13 questions of type 1, four of them about the remote
		for (int i = 1; i <= 10; i++) {
			JSONObject q = (JSONObject) State.find("helps", "id", 5001).clone();
			q.put("id", 5100 + i);
			q.put("subject", (i <= 4 ? "遥控器问题" : "画面问题") + i);
			State.list("helps").add(q);
		}
		TvThreadListActivity help = threadList(1, 1, Config.KIND_HELP);
		waitTitles(help, R.id.tgv_list, 12);
		// Right from tile 11, the last of the first 12, brings in the 13th.
		tile(help, R.id.tgv_list, 11).requestFocus();
		press(help, KeyEvent.KEYCODE_DPAD_RIGHT);
		waitTitles(help, R.id.tgv_list, 13);
		((TextView) help.findViewById(R.id.et_search)).setText("遥控");
		help.findViewById(R.id.tb_search).performClick();
		// The search result replaces the paged list, so only the four matches remain rather than
		// being added to the 13.
		assertEquals(list("遥控器问题1", "遥控器问题2", "遥控器问题3", "遥控器问题4"), waitTitles(help, R.id.tgv_list, 4));
	}

	@Test
	public void knowledgeListPagesOnRightAndSwitchesCategory() {
		TvThreadListActivity kb = threadList(1585, 3, Config.KIND_KNOWLEDGE);
		// The knowledge list hides its search box.
		assertEquals(View.GONE, kb.findViewById(R.id.et_search).getVisibility());
		waitTitles(kb, R.id.tgv_list, 12);
		View last = tile(kb, R.id.tgv_list, 11);
		last.requestFocus();
		KeyEvent right = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT);
		// The key event goes straight to the grid rather than through press.
		kb.findViewById(R.id.tgv_list).dispatchKeyEvent(right);
		assertEquals("除湿季节的保养", waitTitles(kb, R.id.tgv_list, 13).get(12));
		tile(kb, R.id.footer_tgv_list, 1).performClick();
		// Footer tile 1 switches to a category holding two articles.
		assertEquals(list("如何设置开机信号源", "怎样恢复出厂设置"), waitTitles(kb, R.id.tgv_list, 2));
	}

	@Test
	public void knowledgePageThatFailedLoadsOnTheNextPress() throws Exception {
		TvThreadListActivity kb = threadList(1585, 3, Config.KIND_KNOWLEDGE);
		waitTitles(kb, R.id.tgv_list, 12);
		// While the block runs, every list_diy_recommend request answers 503.
		withAction("list_diy_recommend", r -> StubServer.Reply.status(503, "busy"), () -> {
			// right onto the seventh tile (load) and on the last one (touchLoadMore): both fail
			tile(kb, R.id.tgv_list, 5).requestFocus();
			press(kb, KeyEvent.KEYCODE_DPAD_RIGHT);
			waitToast("请求失败!!!");
			// Clearing toasts keeps the second wait from passing on the first failure's toast.
			ShadowToast.reset();
			tile(kb, R.id.tgv_list, 11).requestFocus();
			press(kb, KeyEvent.KEYCODE_DPAD_RIGHT);
			waitToast("请求失败!!!");
		});
		// Focus is still on tile 11 once the 503s stop, so one press must fetch the page that
		// failed.
		press(kb, KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals("除湿季节的保养", waitTitles(kb, R.id.tgv_list, 13).get(12));
	}

	@Test
	public void knowledgeListBackToTheFirstCategory() {
		TvThreadListActivity kb = threadList(1585, 3, Config.KIND_KNOWLEDGE);
		List<String> first = waitTitles(kb, R.id.tgv_list, 12);
		tile(kb, R.id.footer_tgv_list, 1).performClick();
		waitTitles(kb, R.id.tgv_list, 2);
		tile(kb, R.id.footer_tgv_list, 0).performClick();
		// Going back to category 0 must give the same 12 titles in the same order as the first
		// load.
		assertEquals(first, waitTitles(kb, R.id.tgv_list, 12));
	}

	// ---- a thread

	@Test
	public void threadShowsActivityStateAndOpensApplication() throws Exception {
		logIn("lisi");
		TvThreadActivity open = start(TvThreadActivity.class, "tid", 2002, "kind", Config.KIND_ACTIVITY);
		waitFor("activity", () -> "电视摄影大赛".equals(text(open, R.id.title)));
		// Thread 2002 is an online activity the user has not joined, so its button invites joining
		// and opens the application form.
		assertEquals("线上", text(open, R.id.activity_item3));
		assertEquals("参加活动", text(open, R.id.tb_posts_text));
		open.findViewById(R.id.tb_posts).performClick();
		assertEquals(TvThreadApplayActivity.class.getName(), shadowOf(open).getNextStartedActivity().getComponent().getClassName());
		// The QR code must be shown before the next thread screen starts, since both write the one
		// QR file.
		qrShown(open);

		logIn("zhangsan");
		TvThreadActivity applied = start(TvThreadActivity.class, "tid", 2001, "kind", Config.KIND_ACTIVITY);
		// zhangsan has already applied to 2001, so the button reads 已参加 and its click starts
		// nothing.
		waitFor("check_activity", () -> "已参加".equals(text(applied, R.id.tb_posts_text)));
		applied.findViewById(R.id.tb_posts).performClick();
		assertNull(shadowOf(applied).getNextStartedActivity());
		// its QR code is drawn off the main thread: let it land within this test
		qrShown(applied);
	}

	@Test
	public void threadDownloadsItsFile() throws Exception {
		logIn("zhangsan");
		TvThreadActivity open = start(TvThreadActivity.class, "tid", 3001, "kind", Config.KIND_DOWNLOAD);
		waitFor("download", () -> "影视大全TV版".equals(text(open, R.id.title)));
		assertEquals("版本：3.2.1", text(open, R.id.activity_item1));
		assertEquals(View.VISIBLE, open.findViewById(R.id.tb_download).getVisibility());
		int downloads = State.find("downloads", "tid", 3001).getIntValue("downloads");
		open.findViewById(R.id.tb_download).performClick();
		waitToast("下载成功!!!");
		assertTrue(new File(open.getFilesDir(), "yingshi_3.2.1.apk").length() > 0);
		// A finished download also raises the thread's download count by one.
		assertEquals(downloads + 1, State.find("downloads", "tid", 3001).getIntValue("downloads"));
	}

	@Test
	public void threadDownloadBrokenOffIsResumed() throws Exception {
		logIn("zhangsan");
		byte[] apk = new byte[64 * 1024];
		new Random(3).nextBytes(apk);
		AtomicBoolean cut = new AtomicBoolean(true);
		// The stub's download_url is changed before the screen loads, so the thread carries the
		// local server's URL.
		State.find("downloads", "tid", 3001).put("download_url", fileServer(apk, cut) + "yingshi_3.2.1.apk");
		TvThreadActivity open = start(TvThreadActivity.class, "tid", 3001, "kind", Config.KIND_DOWNLOAD);
		waitFor("download", () -> "影视大全TV版".equals(text(open, R.id.title)));
		downloadBrokenOffThenAgain(cut, () -> open.findViewById(R.id.tb_download).performClick());
		assertArrayEquals(apk, Files.readAllBytes(new File(open.getFilesDir(), "yingshi_3.2.1.apk").toPath()));
	}

	@Test
	public void threadShowsMallItemAndRefusesWithoutPoints() throws Exception {
		logIn("zhangsan");
		TvThreadActivity item = start(TvThreadActivity.class, "tid", 101, "kind", Config.KIND_MALL);
		waitFor("mall item", () -> "蓝牙语音遥控器".equals(text(item, R.id.title)));
		assertEquals("120", text(item, R.id.mall_item1));
		assertEquals("50", text(item, R.id.mall_item3));
		item.findViewById(R.id.tb_posts).performClick();
		// Item 101 opens the order screen.
		assertEquals(TvOrderActivity.class.getName(), shadowOf(item).getNextStartedActivity().getComponent().getClassName());
		qrShown(item);

		TvThreadActivity dear = start(TvThreadActivity.class, "tid", 103, "kind", Config.KIND_MALL);
		// Item 103 shows 积分不足, and its button starts nothing.
		waitFor("mall item", () -> "积分不足".equals(text(dear, R.id.mall_item8)));
		dear.findViewById(R.id.tb_posts).performClick();
		assertNull(shadowOf(dear).getNextStartedActivity());
	}

	@Test
	public void collectThreadIntoLocalDbAndFindItAgain() {
		TvThreadActivity open = start(TvThreadActivity.class, "tid", 1001, "kind", Config.KIND_DISCUS);
		waitFor("thread", () -> "新手入门：遥控器的十个快捷键".equals(text(open, R.id.title)));
		open.findViewById(R.id.tb_collect).performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// Collecting writes an AppInfo row to the local TvDb with num set to the tid.
		List<AppInfo> rows = TvDb.create(app()).findAllByWhere(AppInfo.class, "num=1001");
		qrShown(open);
		assertEquals("新手入门：遥控器的十个快捷键", rows.get(0).title);

		TvThreadActivity again = start(TvThreadActivity.class, "tid", 1001, "kind", Config.KIND_DISCUS);
		// Checked before the thread loads: the collected state is read at start, so the label
		// already offers to uncollect.
		assertEquals("取消收藏", text(again, R.id.tb_collect_title));
		waitFor("thread", () -> "新手入门：遥控器的十个快捷键".equals(text(again, R.id.title)));
		again.findViewById(R.id.tb_collect).performClick();
		assertEquals("收藏", text(again, R.id.tb_collect_title));
		// Uncollecting deletes the row.
		assertTrue(TvDb.create(app()).findAllByWhere(AppInfo.class, "num=1001").isEmpty());
	}

	// ---- application and replies

	private static void pick(Activity a, int button, int item) {
		// The click must open a new list dialog, or the latest dialog is an older one and
		// clickOnItem picks from that.
		a.findViewById(button).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(item);
	}

	@Test
	public void applicationFormWithDistricts() throws Exception {
		logIn("tvfan");
		TvThreadApplayActivity form = start(TvThreadApplayActivity.class, "tid", 2003, "kind", Config.KIND_ACTIVITY, "title", "成都线下体验会");
		waitFor("user info", () -> "tvfan".equals(text(form, R.id.username)));
		// The picks need districts stored in the local TvDb first.
		waitFor("district", () -> !TvDb.create(app()).findAll(DistrictInfo.class).isEmpty());
		form.findViewById(R.id.submit).performClick();
		// Submitting with an empty phone number is refused with a toast.
		assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
		((TextView) form.findViewById(R.id.userphone)).setText("13700000004");
		pick(form, R.id.tb_province, 1);
		pick(form, R.id.tb_city, 1);
		pick(form, R.id.tb_district, 1);
		// Index 1 at each level gives 四川省, then 绵阳市, then 游仙区.
		assertEquals("四川省 绵阳市 游仙区", text(form, R.id.province) + " " + text(form, R.id.city) + " " + text(form, R.id.district));
		((TextView) form.findViewById(R.id.address)).setText("临园路1号");
		form.findViewById(R.id.submit).performClick();
		waitToast("报名成功");
		JSONArray forms = State.find("activities", "tid", 2003).getJSONArray("applications");
		// The saved address joins province, city, district and street with no spaces.
		assertEquals("四川省绵阳市游仙区临园路1号", forms.getJSONObject(0).getString("address"));
		assertEquals("13700000004", forms.getJSONObject(0).getString("userphone"));
	}

	@Test
	public void applicationFormClearsCityWhenProvinceChanges() throws Exception {
		logIn("tvfan");
		TvThreadApplayActivity form = start(TvThreadApplayActivity.class, "tid", 2003, "kind", Config.KIND_ACTIVITY, "title", "成都线下体验会");
		waitFor("district", () -> !TvDb.create(app()).findAll(DistrictInfo.class).isEmpty());
		pick(form, R.id.tb_province, 1);
		pick(form, R.id.tb_city, 1);
		pick(form, R.id.tb_district, 1);
		pick(form, R.id.tb_province, 0);
		// Picking a province again resets city and district to their placeholders.
		assertEquals("城市 区县", text(form, R.id.city) + " " + text(form, R.id.district));
	}

	@Test
	public void repliesGridAndReplyQrCode() throws Exception {
		logIn("wangwu");
		int replies = State.find("threads", "tid", 1002).getIntValue("replies");
		TvThreadReplayActivity reply = start(TvThreadReplayActivity.class, "tid", 1002, "title", "如何连接家里的无线网络");
		assertEquals(list("谢谢分享！", "学习了。", "同问，求解答。", "已解决，感谢！"), waitTitles(reply, R.id.tgv_list, 4));
		// Empty content is refused before any request.
		reply.submit(null);
		assertEquals("回复内容不能为空", ShadowToast.getTextOfLatestToast());
		// Clicking a reply tile fills in its text, which the next submit posts as "学习了。".
		tile(reply, R.id.tgv_list, 1).performClick();
		reply.submit(null);
		waitToast("回复成功");
		assertTrue(reply.isFinishing());
		JSONObject post = (JSONObject) State.list("posts").get(State.list("posts").size() - 1);
		assertEquals("学习了。", post.getString("message"));
		assertEquals("wangwu", post.getString("author"));
		// A reply also raises the thread's reply count by one.
		assertEquals(replies + 1, State.find("threads", "tid", 1002).getIntValue("replies"));

		qrShown(reply);
		BufferedImage img = ImageIO.read(new File(reply.getFileRoot(reply), "qr_thread.jpg"));
		// getRGB fills a row-major array with a scan width equal to the image width, as qrText
		// takes it.
		int[] px = img.getRGB(0, 0, img.getWidth(), img.getHeight(), null, 0, img.getWidth());
		String url = qrText(img.getWidth(), img.getHeight(), px);
		// The QR code holds the forum's reply URL for thread 1002.
		assertEquals(Config.RootUrl + "forum.php?mod=post&action=reply&tid=1002", url);
	}

	@Test
	public void replyWithoutLoginIsRefused() {
		// No logIn, so the reply must be refused.
		TvThreadReplayActivity reply = start(TvThreadReplayActivity.class, "tid", 1002, "title", "t");
		waitTitles(reply, R.id.tgv_list, 4);
		((TextView) reply.findViewById(R.id.et_content)).setText("顶");
		int posts = State.list("posts").size();
		reply.submit(null);
		waitToast("请先登录");
		// No post is added, and the screen stays open.
		assertEquals(posts, State.list("posts").size());
		assertTrue(!reply.isFinishing());
	}
}
