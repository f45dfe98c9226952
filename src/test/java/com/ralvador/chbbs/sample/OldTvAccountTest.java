/*
 * Exercises the older TV screens under Robolectric against the stub forum server: password and QR
 * login, registration, post and favourite lists, mall orders and addresses, settings, about, a
 * sample list and a tab host. Screens are opened with start and driven by clicks, typed text and
 * remote key presses, then checked against their views, toasts and the server's State. QR codes
 * are read back from the image file each screen writes, and the phone's part is played by posting
 * a form to the decoded URL. Favourites live in the local TvDb, so tests that need them insert
 * rows first. Tests that need failing or counted replies wrap a ForumApi action through
 * withAction.
 */
package com.ralvador.chbbs.sample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.AppTestCase;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.AppInfo;
import com.ralvador.chbbs.entity.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import reco.frame.tv.TvDb;
import stubserver.ForumApi;
import stubserver.State;
import stubserver.StubServer;

/** The older TV version's login, register, post lists, order, address, setting, about, list and tab screens. */
public class OldTvAccountTest extends AppTestCase {

	/** Moves to a field and types into it (Robolectric's getCurrentFocus reports the focus only when told). */
	private static void typeInFocus(Activity a, int id, String value) {
		TextView v = (TextView) a.findViewById(id);
		v.requestFocus();
		shadowOf(a).setCurrentFocus(v);
		v.setText(value);
	}

	/** What the QR code says that an ImageView of the screen shows (read from the image file the screen made for it). */
	private static String qr(TvCommonActivity a, ImageView v, String file) throws Exception {
		// A drawable on the ImageView is taken as the sign that the file is written; file must be
		// the name the screen uses under its file root.
		waitFor("QR code", () -> v.getDrawable() != null);
		BufferedImage img = ImageIO.read(new File(a.getFileRoot(a), file));
		int w = img.getWidth();
		int h = img.getHeight();
		// With a stride of w, getRGB reads every pixel row by row into one array, which qrText
		// decodes.
		return qrText(w, h, img.getRGB(0, 0, w, h, null, 0, w));
	}

	/** Plays the phone: submits the form of a page that a QR code opens. */
	private static String post(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// setDoOutput makes this a POST. The form must already be URL-encoded by the caller, as
		// the reply test does for its message.
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// The page is read as UTF-8 so tests can look for its confirmation text; a status of 400
		// or more makes getInputStream throw.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The texts that a view shows (visible, non-empty text views and the HTML of web views), joined by " | ". */
	private static String shown(View v) {
		// A hidden view adds nothing, and neither do its children.
		if (v.getVisibility() != View.VISIBLE) {
			return "";
		}
		if (v instanceof WebView) {
			// A WebView gives the data last loaded into it, tags included, which is why the help
			// answer keeps its HTML.
			return shadowOf((WebView) v).getLastLoadDataWithBaseURL() == null ? "" : shadowOf((WebView) v).getLastLoadDataWithBaseURL().data + " | ";
		}
		if (v instanceof TextView) {
			// Each piece ends with " | ", so expected rows end with it too; an empty text adds
			// nothing at all.
			return ((TextView) v).length() == 0 ? "" : ((TextView) v).getText() + " | ";
		}
		StringBuilder sb = new StringBuilder();
		// Other groups recurse into their children in layout order; a view that is neither text
		// nor group gives "".
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			sb.append(shown(((ViewGroup) v).getChildAt(i)));
		}
		return sb.toString();
	}

	/** What each row of a list shows, once it has count rows (header rows not counted). */
	private static List<String> rows(ListView list, int count) {
		// Header views are subtracted, so count is the number of data rows.
		waitFor(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() - list.getHeaderViewsCount() == count);
		List<String> out = new ArrayList<String>();
		// Each row is built fresh by getView with nothing to reuse, so it shows the data and not
		// what is on screen.
		for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount(); i++) {
			out.add(shown(list.getAdapter().getView(i, null, list)));
		}
		return out;
	}

	private static TvPostActivity posts(int kind, int tid) {
		// The post list reads its thread or list id as tid, the list kind, and a title.
		return start(TvPostActivity.class, "tid", tid, "kind", kind, "title", "列表");
	}

	private static ListView list(Activity a) {
		return (ListView) a.findViewById(R.id.tlv_list);
	}

	private static String started(Activity a) {
		// getNextStartedActivity also takes the Intent off the queue, so two calls read two
		// different starts.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	/** Favourites as the thread screen saves them in TvDb. */
	private static void saveFavourites(int... tids) {
		for (int tid : tids) {
			// The thread id is both id and num, and the title is the server thread's title, so the
			// list and the server agree.
			AppInfo f = new AppInfo();
			f.id = tid;
			f.num = tid;
			f.kind = Config.KIND_DISCUS;
			f.title = State.find("threads", "tid", tid).getString("title");
			TvDb.create(app()).insert(f);
		}
	}

	// ---- login and register

	@Test
	public void loginWithPassword() {
		// a password with a character that a URL query reserves
		State.userByName("zhangsan").put("password", "12&34");
		TvLoginActivity login = start(TvLoginActivity.class);
		typeInFocus(login, R.id.username, "zhangsan");
		typeInFocus(login, R.id.password, "12&34");
		// Login finishing and storing user id 1 shows that the '&' reached the server intact.
		click(login, R.id.login);
		waitFor("login", login::isFinishing);
		assertEquals("1", Config.getUserId(app()));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("用户登录成功!"));
	}

	/**
	 * A wrong password leaves the screen open and no user stored; the user id is read through
	 * String.valueOf so that null compares as "null".
	 */
	@Test
	public void loginWithWrongPasswordIsRefused() {
		TvLoginActivity login = start(TvLoginActivity.class);
		typeInFocus(login, R.id.username, "zhangsan");
		typeInFocus(login, R.id.password, "654321");
		click(login, R.id.login);
		waitToast("密码错误");
		assertFalse(login.isFinishing());
		assertEquals("null", String.valueOf(Config.getUserId(app())));
	}

	@Test
	public void qrLoginAfterThePhoneSignsIn() throws Exception {
		TvLoginActivity login = start(TvLoginActivity.class);
		// The QR code holds the login page URL. Once send_qrcode has registered the token, the
		// phone signs in by posting the form, and the screen's polled check must then finish with
		// the phone's user.
		String url = qr(login, (ImageView) login.findViewById(R.id.qrcode), "qr_login.jpg");
		assertTrue(url, url.startsWith(Config.RootUrl + "member.php?mod=app&action=login&token=tvapp"));
		waitFor("send_qrcode", () -> !State.qrcodes.isEmpty());
		assertTrue(post(url, "username=lisi&password=abc123").contains("登录成功"));
		pollUntil("check_qrcode", login::isFinishing);
		assertEquals("lisi", Config.getUserName(app()));
	}

	@Test
	public void qrLoginStoresNoPasswordOfThePreviousUser() throws Exception {
		// A stored user fills the password field in advance. After a QR login as another user, the
		// stored password must read "null" and not the previous user's.
		Config.userAdd(app(), "1", "zhangsan", "123456");
		TvLoginActivity login = start(TvLoginActivity.class);
		assertEquals("123456", text(login, R.id.password));
		String url = qr(login, (ImageView) login.findViewById(R.id.qrcode), "qr_login.jpg");
		waitFor("send_qrcode", () -> !State.qrcodes.isEmpty());
		post(url, "username=lisi&password=abc123");
		pollUntil("check_qrcode", login::isFinishing);
		assertEquals("lisi", Config.getUserName(app()));
		assertEquals("null", Config.getUserPassword(app()));
	}

	@Test
	public void leavingLoginStopsTheQrCheck() throws Exception {
		AtomicInteger checks = new AtomicInteger();
		StubServer.Action own = ForumApi.ACTIONS.get("check_qrcode");
		withAction("check_qrcode", r -> {
			checks.incrementAndGet();
			return own.run(r);
		}, () -> {
			TvLoginActivity login = start(TvLoginActivity.class);
			// More than one check must have happened, so polling has surely started before the
			// screen is left.
			pollUntil("check_qrcode polling", () -> checks.get() > 1);
			login.onBackPressed();
			int left = checks.get();
			// three seconds of screen time a round: a check still polling would be asked many times
			long end = System.currentTimeMillis() + 3000;
			pollUntil("three seconds", () -> System.currentTimeMillis() > end);
			// At most one check may follow the back press, allowing for a request already under
			// way.
			assertTrue(checks.get() + " checks after " + left, checks.get() <= left + 1);
		});
	}

	@Test
	public void qrPasswordReset() throws Exception {
		// The forget button opens a dialog whose view is the QR image; posting a new password on
		// its page must change the stored password.
		TvLoginActivity login = start(TvLoginActivity.class);
		click(login, R.id.forget);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("使用手机扫描二维码找回密码", shadowOf(dialog).getTitle().toString());
		String url = qr(login, (ImageView) shadowOf(dialog).getView(), "qr_forget.jpg");
		assertTrue(url, url.startsWith(Config.RootUrl + "member.php?mod=getpasswd&action=forgetpasswd&token=tvapp"));
		assertTrue(post(url, "username=zhangsan&phone=13800000001&password=newpw1").contains("密码已重设"));
		assertEquals("newpw1", State.userByName("zhangsan").getString("password"));
	}

	@Test
	public void registerWithPhoneCode() {
		TvRegisterActivity reg = start(TvRegisterActivity.class);
		typeInFocus(reg, R.id.username, "13512345678");
		click(reg, R.id.send_code);
		waitToast("验证码发送成功！");
		// The SMS code is read from the server's State, as the phone would receive it.
		typeInFocus(reg, R.id.code, State.smsCode("13512345678"));
		// a password with a character that a URL query reserves
		typeInFocus(reg, R.id.password, "pw&2016");
		click(reg, R.id.register);
		waitFor("register", reg::isFinishing);
		// Registering finishes the screen, starts the index screen and logs the new user in under
		// the phone number; the '&' password must be stored intact.
		assertEquals(TvIndexActivity.class.getName(), started(reg));
		assertEquals("13512345678", Config.getUserName(app()));
		assertEquals("pw&2016", State.userByName("13512345678").getString("password"));
	}

	@Test
	public void registerWithWrongCodeOrRegisteredPhoneIsRefused() {
		// A phone that is already registered is refused when a code is asked for. A wrong code
		// then refuses the registration: no user is created and the screen stays open.
		TvRegisterActivity reg = start(TvRegisterActivity.class);
		typeInFocus(reg, R.id.username, "13800000001");
		click(reg, R.id.send_code);
		waitToast("该手机号已注册");
		typeInFocus(reg, R.id.username, "13512345678");
		typeInFocus(reg, R.id.password, "pw2016");
		typeInFocus(reg, R.id.code, "000000");
		click(reg, R.id.register);
		waitToast("验证码错误");
		assertNull(State.userByName("13512345678"));
		assertFalse(reg.isFinishing());
	}

	@Test
	public void qrRegistration() throws Exception {
		TvRegisterActivity reg = start(TvRegisterActivity.class);
		String url = qr(reg, (ImageView) reg.findViewById(R.id.qrcode), "qr_register.jpg");
		assertTrue(url, url.startsWith(Config.RootUrl + "member.php?mod=register&token=tvapp"));
		// The whole QR registration happens on the phone's side; the server must then hold the new
		// user with the given phone.
		assertTrue(post(url, "username=tvnew&password=pw1&phone=13612345678").contains("注册成功"));
		assertEquals("13612345678", State.userByName("tvnew").getString("phone"));
	}

	// ---- post lists (TvPostActivity, TvPostTvActivity)

	@Test
	public void postListOfMessages() throws Exception {
		logIn("zhangsan");
		// 24 is the tid of the message list, the same one the setting screen passes.
		List<String> rows = rows(list(posts(Config.KIND_MESSAGE, 24)), 4);
		// newest first; lisi's own message (504) is not among them
		assertEquals("社区升级公告：新版客户端上线 | 社区管理员 | 2016-07-12 09:00 | ", rows.get(0));
		assertEquals("您的试用申请已通过审核 | 社区管理员 | 2016-07-11 16:30 | ", rows.get(1));
	}

	@Test
	public void postListOfHelpAnswers() {
		TvPostActivity help = posts(Config.KIND_HELP, 5001);
		List<String> rows = rows(list(help), 3);
		// the best answer shows its author's adoption rate (wangwu: 2 best of 2)
		assertEquals("wangwu | 2016-07-02 09:30 | 采纳率：100% | 满意答案 | 先检查信号源是否选对，再试试<b>重启</b>电视。 | ", rows.get(0));
		assertEquals("zhangsan | 2016-07-02 10:05 | 可能是背光坏了，建议联系售后。 | ", rows.get(1));
		// On a help list the reply button is INVISIBLE rather than GONE, so it keeps its space.
		assertEquals(View.INVISIBLE, help.findViewById(R.id.tb_replay).getVisibility());
	}

	@Test
	public void postListOfReplies() {
		// Replies come oldest first, each row showing the author, the time and the message.
		List<String> rows = rows(list(posts(Config.KIND_DISCUS, 1001)), 2);
		assertTrue(rows.get(0), rows.get(0).startsWith("lisi | "));
		assertTrue(rows.get(0), rows.get(0).endsWith("2016-07-01 11:12 | 收藏了，很实用！ | "));
		assertTrue(rows.get(1), rows.get(1).contains("长按菜单键还能截屏。"));
	}

	@Test
	public void postListOfMallOrders() throws Exception {
		logIn("zhangsan");
		TvPostActivity orders = posts(Config.KIND_MALL_ORDER, 1);
		// The order list has one header view, which rows skips. Each row shows the number, name,
		// count, coins, time and state.
		assertEquals(1, list(orders).getHeaderViewsCount());
		List<String> rows = rows(list(orders), 2);
		assertEquals("20160711001 | 视频会员月卡 | 2 | 60 | 2016-07-11 20:40 | 已确认 | ", rows.get(0));
		assertEquals("20160620001 | HDMI 2.0 高清线 1.5米 | 1 | 40 | 2016-06-20 19:30 | 已完成 | ", rows.get(1));
	}

	@Test
	public void emptyListsShowTheEmptyLabel() throws Exception {
		logIn("tvfan");
		TvPostActivity orders = posts(Config.KIND_MALL_ORDER, 1);
		// A user without orders sees the empty label with its text.
		waitFor("empty label", () -> orders.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
		assertEquals("暂无订单", text(orders, R.id.tv_empty));
		// both screens write the same QR image file: the next one opens once this one has shown it
		waitFor("QR code", () -> ((ImageView) orders.findViewById(R.id.iv_qrcode)).getDrawable() != null);
		TvPostActivity answers = posts(Config.KIND_HELP, 5003);
		waitFor("empty label", () -> answers.findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE);
	}

	@Test
	public void postListOfLocalFavourites() {
		saveFavourites(1003, 1001);
		TvPostActivity favs = posts(Config.KIND_COLLECT, 0);
		ListView list = list(favs);
		assertEquals(2, rows(list, 2).size());
		assertEquals("手机投屏到电视的三种方法", ((AppInfo) list.getAdapter().getItem(1)).title);
		// moving down the list (which loads pages for the server's lists) keeps the screen up
		waitFor("rows laid out", () -> list.getChildCount() == 2);
		list.requestFocus();
		favs.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
		waitFor("second row selected", () -> list.getSelectedItemPosition() == 1);
	}

	/** The remote's way to the next page: down past the last row, then up to the sixth row from the end. */
	private static void nextPageByRemote(Activity a, ListView list) {
		// sixthFromEnd is taken before any new page can come, so it counts from the current end:
		// with 12 rows it is 6.
		int sixthFromEnd = list.getCount() - 6;
		list.setSelection(list.getCount() - 1);
		// The selection must reach the last row before the key presses start.
		waitFor("the last row", () -> list.getSelectedItemPosition() == list.getCount() - 1);
		while (list.canScrollVertically(1)) {
			press(a, KeyEvent.KEYCODE_DPAD_DOWN);
		}
		// One more down press after the list can scroll no further goes past the last row.
		press(a, KeyEvent.KEYCODE_DPAD_DOWN);
		// The up presses then stop at sixthFromEnd; rows added by a new page don't move that
		// target.
		while (list.getSelectedItemPosition() > sixthFromEnd) {
			press(a, KeyEvent.KEYCODE_DPAD_UP);
		}
	}

	@Test
	public void postPageThatFailedLoadsOnTheNextPress() throws Exception {
		// 12 more replies to 1001: 14 in all, a page of 12 and one of 2
		for (int i = 0; i < 12; i++) {
			// Each copy of reply 2 gets the next free pid, so every copy is a separate reply to
			// the same thread.
			JSONObject p = (JSONObject) State.find("posts", "pid", 2).clone();
			p.put("pid", State.nextId("posts", "pid"));
			State.list("posts").add(p);
		}
		TvPostActivity replies = posts(Config.KIND_DISCUS, 1001);
		ListView list = list(replies);
		rows(list, 12);
		list.requestFocus();
		// While list_post answers 503, the next-page attempt fails with a toast and the list keeps
		// its 12 rows.
		withAction("list_post", r -> StubServer.Reply.status(503, "busy"), () -> {
			nextPageByRemote(replies, list);
			waitToast("请求失败!!!");
		});
		// The same remote moves, made after the action is restored, must load the remaining 2
		// rows.
		nextPageByRemote(replies, list);
		rows(list, 14);
	}

	@Test
	public void replyQrCodeAddsAReply() throws Exception {
		// With no replies yet, the thread's QR code is the reply page URL. The phone posts a
		// URL-encoded message, and a fresh list of the thread must show the new reply by that
		// user.
		TvPostActivity replies = posts(Config.KIND_DISCUS, 1002);
		rows(list(replies), 0);
		String url = qr(replies, (ImageView) replies.findViewById(R.id.iv_qrcode), "qr_thread.jpg");
		assertEquals(Config.RootUrl + "forum.php?mod=post&action=reply&tid=1002", url);
		post(url, "username=wangwu&password=pass789&message=%E5%B7%B2%E8%A7%A3%E5%86%B3");
		List<String> rows = rows(list(posts(Config.KIND_DISCUS, 1002)), 1);
		assertTrue(rows.get(0), rows.get(0).startsWith("wangwu | ") && rows.get(0).contains("已解决"));
	}

	@Test
	public void repliesAfterReplyingShownOnce() throws Exception {
		// Submitting the reply screen and then replaying RESULT_OK onto the list must reload it
		// once: three rows, the new message last, none repeated.
		logIn("wangwu");
		TvPostActivity replies = posts(Config.KIND_DISCUS, 1001);
		ListView list = list(replies);
		rows(list, 2);
		click(replies, R.id.tb_replay);
		Intent replyScreen = shadowOf(replies).getNextStartedActivity();
		TvThreadReplayActivity reply = Robolectric.buildActivity(TvThreadReplayActivity.class, replyScreen).setup().get();
		((TextView) reply.findViewById(R.id.et_content)).setText("顶");
		reply.submit(null);
		waitToast("回复成功");
		shadowOf(replies).receiveResult(replyScreen, Activity.RESULT_OK, null);
		rows(list, 3);
		List<String> messages = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			messages.add(((AppInfo) list.getAdapter().getItem(i)).title);
		}
		assertEquals(List.of("收藏了，很实用！", "长按菜单键还能截屏。", "顶"), messages);
	}

	@Test
	public void favouritesAfterSettingsComeFromTheLocalDb() {
		saveFavourites(1003, 1001);
		TvPostActivity favs = posts(Config.KIND_COLLECT, 0);
		ListView list = list(favs);
		rows(list, 2);
		// setting starts the settings screen. A favourite deleted from TvDb meanwhile must be gone
		// when RESULT_OK comes back, so the list reloads from the local db; settle gives that
		// reload time to finish.
		favs.setting(null);
		Intent settings = shadowOf(favs).getNextStartedActivity();
		TvDb.create(app()).deleteById(AppInfo.class, ((AppInfo) list.getAdapter().getItem(0)).getId());
		shadowOf(favs).receiveResult(settings, Activity.RESULT_OK, null);
		settle(500);
		rows(list, 1);
		assertEquals("手机投屏到电视的三种方法", ((AppInfo) list.getAdapter().getItem(0)).title);
	}

	@Test
	public void tvPostListOpensAHelpFavouriteAsItsAnswers() {
		// A help favourite is stored by hand with the HELP kind; the centre key on it must open
		// that question's answer list and not a thread.
		AppInfo f = new AppInfo();
		f.id = 5001;
		f.num = 5001;
		f.kind = Config.KIND_HELP;
		f.title = "开机后黑屏只有声音";
		TvDb.create(app()).insert(f);
		TvPostTvActivity favs = start(TvPostTvActivity.class, "tid", 0, "kind", Config.KIND_COLLECT, "title", "收藏帖子");
		ListView list = list(favs);
		rows(list, 1);
		waitFor("rows laid out", () -> list.getChildCount() == 1);
		press(favs, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(5001, started(favs, TvPostActivity.class).getIntExtra("tid", 0));
	}

	@Test
	public void helpAnswerRowShowsItsExtrasAgainWhenReused() {
		// Row 1 is not the best answer, so its view hides tv_manyi; handing that view back to
		// getView for row 0 must show tv_manyi again.
		TvPostTvActivity help = start(TvPostTvActivity.class, "tid", 5001, "kind", Config.KIND_HELP, "title", "回答");
		ListView list = list(help);
		rows(list, 3);
		View reused = list.getAdapter().getView(1, null, list);
		assertEquals(View.GONE, reused.findViewById(R.id.tv_manyi).getVisibility());
		assertEquals(View.VISIBLE, list.getAdapter().getView(0, reused, list).findViewById(R.id.tv_manyi).getVisibility());
	}

	@Test
	public void tvPostListOfReplies() {
		// The newer list shows the same replies, row for row.
		TvPostTvActivity replies = start(TvPostTvActivity.class, "tid", 1001, "kind", Config.KIND_DISCUS, "title", "回复");
		List<String> rows = rows(list(replies), 2);
		assertEquals("lisi | 2016-07-01 11:12 | 收藏了，很实用！ | ", rows.get(0));
	}

	@Test
	public void tvPostListDeletesAFavourite() throws Exception {
		logIn("zhangsan");
		saveFavourites(1003, 1001, 1002);
		TvPostTvActivity favs = start(TvPostTvActivity.class, "tid", 0, "kind", Config.KIND_COLLECT, "title", "收藏帖子");
		ListView list = list(favs);
		// the highest id first
		assertEquals("手机投屏到电视的三种方法 | 删除 | ", rows(list, 3).get(0));
		waitFor("rows laid out", () -> list.getChildCount() == 3);
		// the remote: from the first row's title right to its 删除, then OK
		press(favs, KeyEvent.KEYCODE_DPAD_RIGHT);
		press(favs, KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(rows(list, 2).get(0).startsWith("如何连接家里的无线网络 | "));
		// Deleting removes the row from TvDb too, leaving 2, and logs collect_post_del in the
		// server's apilogs.
		assertEquals(2, TvDb.create(app()).findAll(AppInfo.class).size());
		waitFor("api log", () -> State.find("apilogs", "user_action", "collect_post_del") != null);
		// OK on a row's title opens its thread
		press(favs, KeyEvent.KEYCODE_DPAD_LEFT);
		press(favs, KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(1002, started(favs, TvThreadActivity.class).getIntExtra("tid", 0));
	}

	// ---- order and addresses

	@Test
	public void placeOrderThenSeeItInMallOrders() throws Exception {
		logIn("zhangsan");
		// The order screen shows the good's price and the user's coins: 120 due against 150 held.
		TvOrderActivity order = start(TvOrderActivity.class, "gid", 101, "title", "蓝牙语音遥控器");
		waitFor("mall_info", () -> "应付总额：120虹币".equals(text(order, R.id.tv_item_4_2)));
		assertEquals("您当前有：150虹币", text(order, R.id.tv_item_4_1));
		ListView addresses = (ListView) order.findViewById(R.id.lv_address);
		assertEquals("四川省成都市武侯区天府大道中段100号(张三:13800000001) | ", rows(addresses, 2).get(1));
		waitFor("rows laid out", () -> addresses.getChildCount() == 2);
		// Clicking address row 1 chooses it for the order.
		addresses.performItemClick(addresses.getChildAt(1), 1, 1);
		click(order, R.id.submit);
		waitToast("下单成功！");
		Intent next = shadowOf(order).getNextStartedActivity();
		assertEquals(Config.KIND_MALL_ORDER, next.getIntExtra("kind", 0));
		TvPostActivity orders = Robolectric.buildActivity(TvPostActivity.class, next).setup().get();
		assertTrue(rows(list(orders), 3).get(0).contains(" | 蓝牙语音遥控器 | 1 | 120 | "));
		// After submitting, the screen starts the mall order list, where the new order comes
		// first, and the coins drop to 30 (150 − 120).
		assertEquals(30, State.userByName("zhangsan").getIntValue("hb"));
	}

	@Test
	public void orderWithAnAddressFromTheScrolledList() throws Exception {
		logIn("zhangsan");
		// Twelve copies of address 1002 make 14 rows, more than fit at once, so the list has to
		// scroll before a pick.
		for (int i = 1; i <= 12; i++) {
			JSONObject a = (JSONObject) State.find("addresses", "id", "1002").clone();
			a.put("id", String.valueOf(1100 + i));
			a.put("addrDetail", "测试路" + i + "号");
			State.list("addresses").add(a);
		}
		TvOrderActivity order = start(TvOrderActivity.class, "gid", 101, "title", "蓝牙语音遥控器");
		ListView addresses = (ListView) order.findViewById(R.id.lv_address);
		rows(addresses, 14);
		addresses.setSelection(10);
		// The pick is the second visible child, and its adapter position is the first visible
		// position plus one.
		until("list scrolled", () -> addresses.getFirstVisiblePosition() > 1 && addresses.getChildCount() > 1);
		int pick = addresses.getFirstVisiblePosition() + 1;
		addresses.performItemClick(addresses.getChildAt(1), pick, pick);
		click(order, R.id.submit);
		waitToast("下单成功！");
		JSONObject placed = (JSONObject) State.list("orders").get(State.list("orders").size() - 1);
		String shown = ((Map<?, ?>) addresses.getAdapter().getItem(pick)).get("address").toString();
		// The stored order's address must be the start of that row's text, up to the '('.
		assertTrue(shown, shown.startsWith(placed.getString("address") + "("));
	}

	@Test
	public void orderWithoutAddressOrCoinsIsRefused() throws Exception {
		// Submitting with no address chosen is refused at once. With one chosen, the server
		// refuses the 480 coins of good 103 and stores no order.
		logIn("lisi");
		TvOrderActivity order = start(TvOrderActivity.class, "gid", 103, "title", "迷你空气净化器");
		ListView addresses = (ListView) order.findViewById(R.id.lv_address);
		rows(addresses, 1);
		click(order, R.id.submit);
		assertEquals("请选择地址", ShadowToast.getTextOfLatestToast());
		waitFor("rows laid out", () -> addresses.getChildCount() == 1);
		addresses.performItemClick(addresses.getChildAt(0), 0, 0);
		int before = State.list("orders").size();
		click(order, R.id.submit);
		waitToast("积分不足，需要480积分");
		assertEquals(before, State.list("orders").size());
	}

	/** Picks item i of the list that a picker button opens, once the list has loaded. */
	private static void pick(Activity a, int button, List<?> items, int i) {
		// items is the screen's own list for that level, so the wait ends once there is something
		// to pick.
		waitFor("areas", () -> !items.isEmpty());
		click(a, button);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
	}

	@Test
	public void addThenDeleteAnAddress() throws Exception {
		// The form shows the user's name once user_info has arrived. Province 1, then the first
		// entry of each lower level, gives the areas checked below.
		logIn("tvfan");
		TvOrderAddressActivity form = start(TvOrderAddressActivity.class, "title", "增加地址");
		waitFor("user_info", () -> "tvfan".equals(text(form, R.id.username)));
		pick(form, R.id.tb_province, form.province, 1);
		pick(form, R.id.tb_city, form.city, 0);
		pick(form, R.id.tb_district, form.district, 0);
		pick(form, R.id.tb_community, form.community, 0);
		assertEquals("四川省 成都市 锦江区 春熙路街道", text(form, R.id.province) + " " + text(form, R.id.city) + " " + text(form, R.id.district) + " " + text(form, R.id.community));
		typeInFocus(form, R.id.useraddress, "科华北路65号");
		typeInFocus(form, R.id.username, "唐小电");
		typeInFocus(form, R.id.userphone, "13600000000");
		click(form, R.id.submit);
		// The saved address shows in the first slot; its delete button must remove the address
		// from the server and make the slot INVISIBLE.
		waitFor("address shown", () -> form.findViewById(R.id.myaddress_1).getVisibility() == View.VISIBLE);
		assertEquals("四川省成都市锦江区春熙路街道科华北路65号(唐小电:13600000000)", text(form, R.id.myaddress_1));
		JSONObject saved = State.find("addresses", "linkmanName", "唐小电");
		assertEquals("510000-510100-510104-510104001", saved.getString("regionCodes"));
		click(form, R.id.myaddress_del_1);
		waitFor("address deleted", () -> form.findViewById(R.id.myaddress_1).getVisibility() == View.INVISIBLE);
		assertEquals("删除地址成功", ShadowToast.getTextOfLatestToast());
		assertNull(State.find("addresses", "linkmanName", "唐小电"));
	}

	@Test
	public void addressWithMissingFieldsOrBadPhoneIsRefused() throws Exception {
		// The form comes with a province already filled in, so the wait is on that field.
		logIn("lisi");
		TvOrderAddressActivity form = start(TvOrderAddressActivity.class, "title", "增加地址");
		waitFor("user_info", () -> "四川省".equals(text(form, R.id.province)));
		// An empty detail is refused on the screen at once; a five-digit phone is refused too, and
		// the address count stays the same.
		typeInFocus(form, R.id.useraddress, "");
		click(form, R.id.submit);
		assertEquals("详情地址不能为空", ShadowToast.getTextOfLatestToast());
		typeInFocus(form, R.id.useraddress, "临园路12号");
		typeInFocus(form, R.id.userphone, "12345");
		int before = State.list("addresses").size();
		click(form, R.id.submit);
		waitToast("手机号码格式不正确");
		assertEquals(before, State.list("addresses").size());
	}

	// ---- settings, about, list and tabs

	@Test
	public void settingVersionCheck() throws Exception {
		// The version check shows a dialog whose title and message come from the server's version
		// object.
		logIn("zhangsan");
		TvSettingActivity setting = start(TvSettingActivity.class);
		click(setting, R.id.version_check);
		pollUntil("new version dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("发现新版本 2.0", dialog.getTitle().toString());
		assertTrue(dialog.getMessage().toString().startsWith("1. 全新首页"));
	}

	@Test
	public void settingVersionCheckWhenNewest() {
		// With the server's version set to 1.0, the check shows only the newest-version toast and
		// no dialog.
		State.object("version").put("version", "1.0");
		TvSettingActivity setting = start(TvSettingActivity.class);
		click(setting, R.id.version_check);
		waitToast(setting.getString(R.string.newest_version_now));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void settingEntries() throws Exception {
		// Each entry starts its own screen: favourites as the newer post list of kind COLLECT, and
		// messages with tid 24. Logout goes back to the index and clears the stored user.
		logIn("zhangsan");
		TvSettingActivity setting = start(TvSettingActivity.class);
		assertEquals("zhangsan", text(setting, R.id.header_username));
		click(setting, R.id.collect);
		Intent collect = shadowOf(setting).getNextStartedActivity();
		assertEquals(TvPostTvActivity.class.getName(), collect.getComponent().getClassName());
		assertEquals(Config.KIND_COLLECT, collect.getIntExtra("kind", 0));
		click(setting, R.id.message);
		Intent message = shadowOf(setting).getNextStartedActivity();
		assertEquals(Config.KIND_MESSAGE, message.getIntExtra("kind", 0));
		assertEquals(24, message.getIntExtra("tid", 0));
		click(setting, R.id.settinginfo);
		assertEquals(TvSettingInfoActivity.class.getName(), started(setting));
		click(setting, R.id.about);
		assertEquals(TvAboutActivity.class.getName(), started(setting));
		click(setting, R.id.logout);
		assertEquals(TvIndexActivity.class.getName(), started(setting));
		assertEquals("null", String.valueOf(Config.getUserId(app())));
	}

	@Test
	public void settingInfoShowsUserMacAndChassis() throws Exception {
		logIn("zhangsan");
		// mac and chassis are static fields in Config that the info screen shows as they are; the
		// phone, e-mail and both counts come from user_info.
		Config.mac = "00:1a:2b:3c:4d:5e";
		Config.chassis = "MST6A938";
		TvSettingInfoActivity info = start(TvSettingInfoActivity.class);
		waitFor("user_info", () -> "13800000001".equals(text(info, R.id.userphone)));
		assertEquals("zhangsan@mail.example 320 150", text(info, R.id.useremail) + " " + text(info, R.id.userc1) + " " + text(info, R.id.userc2));
		assertEquals("00:1a:2b:3c:4d:5e", text(info, R.id.mac));
		assertEquals("MST6A938", text(info, R.id.chassis));
	}

	@Test
	public void settingInfoWithoutLoginSaysSo() {
		// With no user logged in, the info request fails with a toast.
		start(TvSettingInfoActivity.class);
		waitToast("获取失败");
	}

	@Test
	public void aboutTextThroughIon() {
		// The about text starts with the server's about text and goes on with the newest version.
		TvAboutActivity about = start(TvAboutActivity.class);
		waitFor("about text", () -> text(about, R.id.about_txt).contains("最新版本：2.0"));
		assertTrue(text(about, R.id.about_txt).startsWith(State.object("about").getString("text")));
	}

	@Test
	public void listViewItems() {
		// The sample list starts with 20 rows; add appends 20 more, numbered on from the first.
		TvListViewActivity a = start(TvListViewActivity.class);
		ListView list = list(a);
		assertEquals("全家盒框\ufffd?0 | ", rows(list, 20).get(0));
		click(a, R.id.add);
		assertEquals("全家盒框\ufffd?19 | ", rows(list, 40).get(39));
	}

	@Test
	public void tabHostPagesSwitchedByDpad() {
		// There are three fragments, one per tab, and only the page of the focused tab is shown.
		TvTabHostActivity a = start(TvTabHostActivity.class);
		List<Fragment> pages = a.getSupportFragmentManager().getFragments();
		waitFor("first page", () -> !pages.get(0).isHidden() && pages.get(1).isHidden());
		ViewGroup tabs = (ViewGroup) ((ViewGroup) a.findViewById(R.id.tth_container)).getChildAt(0);
		assertEquals("首页", ((TextView) tabs.getChildAt(0)).getText().toString());
		tabs.getChildAt(0).requestFocus();
		// Each right press moves the focus to the next tab and shows its page; a left press moves
		// back.
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		waitFor("middle page", () -> pages.get(0).isHidden() && !pages.get(1).isHidden());
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		waitFor("last page", () -> pages.get(1).isHidden() && !pages.get(2).isHidden());
		assertTrue(pages.get(2) instanceof FragmentC);
		a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		waitFor("middle page again", () -> !pages.get(1).isHidden() && pages.get(2).isHidden());
	}
}
