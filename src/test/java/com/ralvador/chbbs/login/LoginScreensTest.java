/*
 * Exercises the login, registration, password reset, settings, account and about screens under
 * Robolectric against the server data in State. The phone's part is played by decoding the QR
 * bitmap a screen shows and posting a form to the URL it encodes, after which the test waits for
 * the screen to react. Results are checked on the app side (Config, XConstants, the session
 * cookie, started Intents, toasts) and on the server side through State's users, sessions, devices
 * and logs. Several tests chain screens by building the next activity from the Intent the previous
 * one started, so extras set by the first reach the second.
 */
package com.ralvador.chbbs.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.AppTestCase;
import com.ralvador.chbbs.IndexActivity;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.pointsclub.OrderListActivity;
import com.ralvador.chbbs.setting.AboutUsActivity;
import com.ralvador.chbbs.setting.AccountActivity;
import com.ralvador.chbbs.setting.FavoriteActivity;
import com.ralvador.chbbs.setting.MessageActivity;
import com.ralvador.chbbs.setting.SettingActivity;
import com.x.config.XConstants;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import reco.frame.tv.util.SessionConstant;
import stubserver.State;

/** Login, register, password reset, settings, account and about screens against the stand-in server. */
public class LoginScreensTest extends AppTestCase {

	private static <T extends Activity> T start(Class<T> screen) {
		// setup runs create, start and resume, so the screen is ready for clicks when returned.
		return Robolectric.buildActivity(screen, new Intent(app(), screen)).setup().get();
	}

	/** Logs in on the login screen that intent starts, with the password, and waits for it to close. */
	private static LoginActivity passwordLogin(Intent intent, String name, String password) {
		// Takes the Intent from the caller so a login started by another screen keeps that
		// screen's extras.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		type(login, R.id.username, name);
		type(login, R.id.password, password);
		click(login, R.id.login);
		// The login screen finishes only on success, so this wait doubles as the success check.
		waitFor("the login to finish", login::isFinishing);
		return login;
	}

	/** Plays the phone: reads the QR code that the screen shows. */
	private static String scan(Activity a) throws Exception {
		ImageView qr = (ImageView) a.findViewById(R.id.qrcode);
		// The QR image is set later; the wait ends once a bitmap drawable is shown, which qrText
		// then decodes.
		waitFor("the QR code", () -> qr.getDrawable() instanceof BitmapDrawable);
		return qrText(((BitmapDrawable) qr.getDrawable()).getBitmap());
	}

	/** Plays the phone: submits the form of the page at url; the page that answers. */
	private static String submit(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		// The form is sent as is, so callers must pass it already URL-encoded.
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		ByteArrayOutputStream page = new ByteArrayOutputStream();
		// getInputStream throws for an error status, so a page that fails fails the test here.
		try (InputStream in = c.getInputStream()) {
			in.transferTo(page);
		}
		return page.toString("UTF-8");
	}

	private static boolean qrKnown(String token) {
		// Reads the map under the State.class monitor, so the read is ordered with any writer that
		// holds the same monitor.
		synchronized (State.class) {
			return State.qrcodes.containsKey(token);
		}
	}

	private static String startedScreen(Activity a) {
		// Expects a started Intent; with none this throws a NullPointerException.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void passwordLoginReturnsToHomeAndReportsDevice() {
		ActivityController<IndexActivity> homeScreen = Robolectric.buildActivity(IndexActivity.class).setup();
		IndexActivity home = homeScreen.get();
		click(home, R.id.settings);
		Intent asked = shadowOf(home).getNextStartedActivity();
		// Home is paused while login runs, as it would be behind a started screen, and resumed
		// after the result is handed back.
		homeScreen.pause();
		LoginActivity login = passwordLogin(asked, "zhangsan", "123456");

		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("login", false));
		// zhangsan is uid "1" on the server.
		assertEquals("1", Config.getUserId(app()));
		assertEquals("zhangsan", Config.getUserName(app()));
		assertEquals("oid7a1c0001", XConstants.getCHUOpenId());
		shadowOf(home).receiveResult(asked, Activity.RESULT_OK, shadowOf(login).getResultIntent());
		homeScreen.resume();
		assertEquals("zhangsan", text(home, R.id.head_name));
		// The device row keyed by the app's MAC must get uid 1 and a report time once logged in.
		waitFor("the device report", () -> {
			JSONObject device = State.find("devices", "mac", Config.mac);
			return device != null && device.getIntValue("uid") == 1 && device.getString("lastreport") != null;
		});
	}

	@Test
	public void emptyFieldsAndWrongPasswordShowMessages() {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.login);
		// Empty fields are refused on the click itself, so the toast is read without waiting; the
		// wrong password needs the server, hence waitToast.
		assertEquals("手机号码或用户名不能为空", ShadowToast.getTextOfLatestToast());
		type(login, R.id.username, "zhangsan");
		click(login, R.id.login);
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		type(login, R.id.password, "654321");
		click(login, R.id.login);
		waitToast("密码错误");
		assertFalse(login.isFinishing());
		// With no one logged in the stored user id reads as the string "null".
		assertEquals("null", Config.getUserId(app()));
	}

	@Test
	public void qrLoginCompletesAfterPhoneSubmitsPage() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		String url = scan(login);
		String prefix = Config.RootUrl + "member.php?mod=app&action=login&token=";
		assertTrue(url, url.startsWith(prefix));
		// The token runs from the end of the prefix to the next '&': "abc&x=1" after the prefix
		// gives "abc"; without a later '&' indexOf returns -1 and substring throws.
		String token = url.substring(prefix.length(), url.indexOf('&', prefix.length()));
		// The screen must still be open once the server knows the token and before the phone
		// submits.
		pollUntil("the QR code to be announced", () -> qrKnown(token));
		assertFalse(login.isFinishing());

		assertTrue(submit(url, "username=lisi&password=abc123").contains("登录成功"));
		pollUntil("the QR login", login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("login", false));
		assertEquals("2", Config.getUserId(app()));
		assertEquals("lisi", Config.getUserName(app()));
		assertEquals("oid7a1c0002", XConstants.getCHUOpenId());
		// lisi is uid 2, and the server must now hold a session for that user.
		assertTrue(State.sessions.containsValue(2));
	}

	@Test
	public void logoutClearsSession() throws Exception {
		logIn("zhangsan");
		SettingActivity settings = start(SettingActivity.class);
		click(settings, R.id.logout);
		// Logout finishes the screen on the click itself, with login false in the result; the
		// default true makes a missing extra fail.
		assertTrue(settings.isFinishing());
		assertFalse(shadowOf(settings).getResultIntent().getBooleanExtra("login", true));
		assertEquals("null", Config.getUserId(app()));
		assertNull(SessionConstant.getCookieHeader(app(), "bbs.forum.example"));
		// The server ends its session later, so this one is waited for.
		waitFor("the server session to end", () -> State.sessions.isEmpty());
	}

	@Test
	public void registerWithPhoneCodeGoesHome() {
		RegisterActivity register = start(RegisterActivity.class);
		type(register, R.id.username, "13912345678");
		click(register, R.id.send_code);
		waitToast(register.getString(R.string.verify_code_send_ok));
		// a password with a character that a URL query reserves
		type(register, R.id.password, "tv&1234");
		// The code is read from what the server recorded as sent to this phone.
		type(register, R.id.code, State.smsCode("13912345678"));
		click(register, R.id.register);
		waitFor("the registration", register::isFinishing);

		assertEquals(IndexActivity.class.getName(), startedScreen(register));
		assertEquals("13912345678", Config.getUserName(app()));
		// The password is stored unchanged, so the '&' reached the server encoded and not as a
		// field separator.
		assertEquals("tv&1234", State.userByName("13912345678").getString("password"));

		// The new account must then log in with the same password.
		LoginActivity login = passwordLogin(new Intent(app(), LoginActivity.class), "13912345678", "tv&1234");
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
	}

	@Test
	public void registerRefusesMissingFieldsBadPhoneAndWrongCode() {
		RegisterActivity register = start(RegisterActivity.class);
		click(register, R.id.send_code);
		// Send code and register each refuse an empty phone on the click; format and
		// already-registered checks need the server, hence waitToast.
		assertEquals(register.getString(R.string.phone_cannot_be_null), ShadowToast.getTextOfLatestToast());
		click(register, R.id.register);
		assertEquals("手机号码不能为空", ShadowToast.getTextOfLatestToast());
		type(register, R.id.username, "12345");
		click(register, R.id.send_code);
		waitToast("手机号码格式不正确");
		type(register, R.id.username, "13800000001");
		click(register, R.id.send_code);
		waitToast("该手机号已注册");

		type(register, R.id.username, "13912345678");
		// A password of spaces only is refused the same way as an empty one.
		type(register, R.id.password, "   ");
		click(register, R.id.register);
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		type(register, R.id.password, "tv1234");
		click(register, R.id.register);
		assertEquals("手机验证码不能为空", ShadowToast.getTextOfLatestToast());
		type(register, R.id.code, "000000");
		click(register, R.id.register);
		waitToast("验证码错误");
		assertFalse(register.isFinishing());
		// After all refusals no user with that phone exists on the server.
		assertNull(State.userByName("13912345678"));
	}

	@Test
	public void qrRegistrationMakesAnAccountThatLogsIn() throws Exception {
		RegisterActivity register = start(RegisterActivity.class);
		String url = scan(register);
		assertTrue(url, url.startsWith(Config.RootUrl + "member.php?mod=register&token=tvapp"));
		assertTrue(submit(url, "username=newfan&password=pw2017").contains("注册成功"));

		// The button taken after the phone has registered leads on to the login screen.
		click(register, R.id.reged);
		Intent next = shadowOf(register).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		passwordLogin(next, "newfan", "pw2017");
		assertEquals("newfan", Config.getUserName(app()));
	}

	@Test
	public void passwordResetThroughPageAndNewPasswordLogsIn() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		click(login, R.id.forgetpw);
		ForgetActivity forget = Robolectric.buildActivity(ForgetActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
		String url = scan(forget);
		assertTrue(url, url.startsWith(Config.RootUrl + "member.php?mod=getpasswd&action=forgetpasswd&token=tvapp"));
		// The reset page takes user name, phone and the new password; the old password then no
		// longer applies.
		assertTrue(submit(url, "username=zhangsan&phone=13800000001&password=new2016").contains("密码已重设"));

		passwordLogin(new Intent(app(), LoginActivity.class), "zhangsan", "new2016");
		assertEquals("zhangsan", Config.getUserName(app()));
	}

	@Test
	public void settingsEntriesOpenTheirScreensOrLoginForGuest() throws Exception {
		logIn("zhangsan");
		SettingActivity settings = start(SettingActivity.class);
		View account = settings.findViewById(R.id.item_account);
		account.requestFocus();
		// The focused entry is drawn scaled above 1.
		assertTrue("the focus border grows the focused entry", account.getScaleX() > 1f);
		int[] entries = { R.id.item_account, R.id.item_msg, R.id.item_favourite, R.id.item_about, R.id.mall_order };
		Class<?>[] screens = { AccountActivity.class, MessageActivity.class, FavoriteActivity.class, AboutUsActivity.class, OrderListActivity.class };
		// The two arrays pair by index, so entry i must open screen i and both must keep the same
		// length.
		for (int i = 0; i < entries.length; i++) {
			click(settings, entries[i]);
			assertEquals(screens[i].getName(), startedScreen(settings));
		}

		// Clearing the stored user makes the app a guest; the mall entry then opens login with
		// title "mall".
		Config.userAdd(app(), null, null, null);
		click(settings, R.id.mall_order);
		Intent login = shadowOf(settings).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		assertEquals("mall", login.getStringExtra("title"));
	}

	@Test
	public void versionCheckMarksUpdateAndAboutDownloadsIt() {
		SettingActivity settings = start(SettingActivity.class);
		View mark = settings.findViewById(R.id.iv_update);
		// The update mark appears once the server's version is newer than the app's.
		waitFor("the update mark", () -> mark.getVisibility() == View.VISIBLE);
		click(settings, R.id.item_about);
		AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
		JSONObject version = State.object("version");
		assertEquals(about.getString(R.string.new_version) + "2.0", text(about, R.id.tv_new_version));
		assertEquals(version.getString("message"), text(about, R.id.tv_hint1));

		click(about, R.id.btn_update);
		waitFor("the update log", () -> State.find("apilogs", "user_action", "update_app") != null);
		// Pressing update logs update_app with the new version "2.0" before the installer starts.
		assertEquals("2.0", State.find("apilogs", "user_action", "update_app").getString("fields"));
		waitFor("the installer", () -> shadowOf(about).peekNextStartedActivity() != null);
		Intent install = shadowOf(about).getNextStartedActivity();
		// The installer is given the file saved for version 2.0.
		assertTrue(install.getData().getPath().endsWith("chsq2.0.apk"));
	}

	@Test
	public void aboutWithoutNewerVersionOffersNoUpdate() {
		Intent intent = new Intent(app(), AboutUsActivity.class).putExtra("VERSION", "1.0").putExtra("URL", "http://bbs.forum.example/download/chsq1.0.apk");
		AboutUsActivity about = Robolectric.buildActivity(AboutUsActivity.class, intent).setup().get();
		// With version "1.0" passed in, no newer version is reported, the hint is hidden and
		// update only toasts.
		assertEquals(about.getString(R.string.new_version) + about.getString(R.string.no_report_yet), text(about, R.id.tv_new_version));
		assertEquals(View.GONE, about.findViewById(R.id.tv_hint1).getVisibility());
		click(about, R.id.btn_update);
		assertEquals(about.getString(R.string.newest_version_now), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(about).getNextStartedActivity());
	}

	@Test
	public void accountShowsUserPoints() throws Exception {
		logIn("wangwu");
		AccountActivity account = start(AccountActivity.class);
		// Points arrive from the server after setup, so they are waited for; name, coins and phone
		// are read after.
		waitFor("the points", () -> text(account, R.id.tv_integral).equals("1200"));
		assertEquals("wangwu", text(account, R.id.tv_name));
		assertEquals("600", text(account, R.id.tv_coin));
		assertEquals("13900000003", text(account, R.id.tv_phone));
	}

	@Test
	public void aboutShowsVersionAndAboutText() {
		AboutUsActivity about = start(AboutUsActivity.class);
		// The current version is shown as 1.0, and the about text is fetched from State's about
		// object.
		assertEquals(about.getString(R.string.current_version) + "1.0", text(about, R.id.tv_version));
		String aboutText = State.object("about").getString("text");
		waitFor("the about text", () -> text(about, R.id.about_content).contains(aboutText));
	}
}
