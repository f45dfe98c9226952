/*
 * Drives the app's start screens under Robolectric against the stub server's seed data, and checks
 * both what each screen shows and what it changes in the server's State. Each test builds the
 * splash (TvStartActivity) or the home screen (IndexActivity), then waits for replies through the
 * base class's waitFor. Expected values come from State lists, such as counts, titles and message
 * flags, not from fixed numbers. Tests that need a user call logIn before the home screen is
 * built, so its first requests already carry the session.
 */
package com.ralvador.chbbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.login.LoginActivity;
import com.ralvador.chbbs.sample.TvStartActivity;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.ralvador.chbbs.service.TvServerService;
import com.x.utils.Utils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import stubserver.State;

/** The start path: splash, home screen, its sign-in, version check, location report and device report. */
public class StartScreensTest extends AppTestCase {

	/**
	 * Runs after every test so that the latitude set by the location test does not reach later
	 * tests' home screens.
	 */
	@After
	public void clearLocation() {
		System.clearProperty("location.latitude");
	}

	/**
	 * setup() runs create, start and resume, so the screen's requests are sent here; their replies
	 * arrive only when a test idles the looper.
	 */
	private static IndexActivity home() {
		return Robolectric.buildActivity(IndexActivity.class).setup().get();
	}

	/** The home screen of zhangsan, signed in for today by its sign button. */
	private static IndexActivity signedInHome() throws Exception {
		// Logging in before the screen is built means the screen's first requests already carry
		// zhangsan's session cookie.
		logIn("zhangsan");
		IndexActivity home = home();
		waitFor("the sign-in check", () -> State.sessions.size() > 0);
		// Delivers the replies that are already queued, so the sign button reflects the server's
		// answer before it is clicked.
		ShadowLooper.idleMainLooper();
		home.findViewById(R.id.sign).performClick();
		waitFor("signed", () -> text(home, R.id.tv_sign).equals(home.getString(R.string.signed)));
		return home;
	}

	/** Title of the item with this id in any list of the server's data. */
	private static String titleOf(int id) {
		// The four lists are searched in this order and the first tid match wins; an id found in
		// none of them fails the test.
		for (String kind : new String[] { "threads", "activities", "downloads", "goods" }) {
			for (Object o : State.list(kind)) {
				if (((JSONObject) o).getIntValue("tid") == id) {
					return ((JSONObject) o).getString("title");
				}
			}
		}
		throw new AssertionError("no item " + id);
	}

	@Test
	public void splashShowsAdvertAndHandsOverToHome() {
		TvStartActivity splash = Robolectric.buildActivity(TvStartActivity.class).setup().get();
		ImageView advert = (ImageView) splash.findViewById(R.id.tiv_icon);
		waitFor("the advert image", () -> advert.getDrawable() != null);
		// Advancing the splash's clock by 3 s lets its delayed hand-over run, which starts the
		// home screen and finishes the splash.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(IndexActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void splashLogsTheSavedUserInAgain() throws Exception {
		JSONObject u = State.userByName("lisi");
		// a password with a character that a URL query reserves
		u.put("password", "abc&123");
		Config.userAdd(app(), u.getString("uid"), "lisi", u.getString("password"));
		Robolectric.buildActivity(TvStartActivity.class).setup();
		waitFor("the session of the saved user", () -> !State.sessions.isEmpty());
		assertTrue(State.sessions.containsValue(u.getIntValue("uid")));
	}

	@Test
	public void homeShowsUserBannerAndCounters() throws Exception {
		logIn("zhangsan");
		IndexActivity home = home();
		// The banner shows the items of diy block 392 in order, so the first title appears first.
		JSONArray ids = State.find("diy", "bid", 392).getJSONArray("ids");
		waitFor("the banner", () -> text(home, R.id.focus_title).equals(titleOf(ids.getIntValue(0))));
		waitFor("the counters", () -> text(home, R.id.activity_count).length() > 0);
		assertEquals(String.valueOf(State.list("activities").size()), text(home, R.id.activity_count));
		assertEquals(String.valueOf(State.list("trials").size()), text(home, R.id.trial_count));
		assertEquals(String.valueOf(State.list("goods").size()), text(home, R.id.points_count));
		assertEquals("zhangsan", text(home, R.id.head_name));
		RadioGroup dots = (RadioGroup) home.findViewById(R.id.ad_radio_group);
		// One dot per banner item, capped at 5; for example, 7 ids give 5 dots.
		assertEquals(Math.min(5, ids.size()), dots.getChildCount());

		// After 5 s of the screen's clock the banner has moved to the second item, and the test
		// expects checked radio id 1.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals(titleOf(ids.getIntValue(1)), text(home, R.id.focus_title));
		assertEquals(1, dots.getCheckedRadioButtonId());
	}

	@Test
	public void homeShowsUnreadMessageCount() throws Exception {
		logIn("zhangsan");
		IndexActivity home = home();
		waitFor("the unread badge", () -> text(home, R.id.msg_unread_count).length() > 0);
		int unread = 0;
		for (Object o : State.list("messages")) {
			JSONObject m = (JSONObject) o;
			int to = m.getIntValue("touid");
			// The count assumes zhangsan is uid 1. A message counts when it is sent to everyone
			// (touid 0) or to uid 1, and uid 1 is in neither readby nor deletedby.
			if ((to == 0 || to == 1) && !m.getJSONArray("readby").contains(1) && !m.getJSONArray("deletedby").contains(1)) {
				unread++;
			}
		}
		assertEquals(String.valueOf(unread), text(home, R.id.msg_unread_count));
	}

	@Test
	public void signInMarksTodayAndServerRefusesASecond() throws Exception {
		IndexActivity home = signedInHome();
		assertTrue(State.userByName("zhangsan").getJSONArray("signdates").contains(State.today()));

		JSONObject[] reply = new JSONObject[1];
		// Sends a second sign-in request directly rather than through the button. The server
		// replies status 1 and keeps a single entry in signdates.
		HttpRequestCtrl.httpRequestNoRetry(home, Config.ServerApi + "qiandao&mac=" + Config.mac, new HttpRequestInterface() {
			public void onHttpSuccess(JSONObject obj, String type) {
				reply[0] = obj;
			}

			public void onHttpFailed(String msg, String type) {
			}
		}, null);
		waitFor("the second sign-in's reply", () -> reply[0] != null);
		assertEquals(1, reply[0].getIntValue("status"));
		assertEquals(1, State.userByName("zhangsan").getJSONArray("signdates").size());
	}

	@Test
	public void anotherAccountFromSettingsSeesItsOwnSignIn() throws Exception {
		IndexActivity home = signedInHome();

		click(home, R.id.settings);
		// The settings screen is only recorded, not run, so the test performs the account switch
		// itself with logIn("lisi") and then returns a result with login=true.
		Intent settings = shadowOf(home).getNextStartedActivity();
		logIn("lisi");
		shadowOf(home).receiveResult(settings, Activity.RESULT_OK, new Intent().putExtra("login", true));
		// The home screen checks the sign-in again for the new user and shows the unsigned label,
		// because lisi has not signed today.
		waitFor("lisi not yet signed", () -> text(home, R.id.tv_sign).equals(home.getString(R.string.sign)));
	}

	@Test
	public void guestSignInOpensLogin() {
		IndexActivity home = home();
		assertEquals(home.getString(R.string.guests), text(home, R.id.head_name));
		home.findViewById(R.id.sign).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void tilesOpenTheirModules() throws Exception {
		logIn("zhangsan");
		IndexActivity home = home();
		// tiles and screens are read in pairs: the tile at index i must open the screen at index
		// i.
		int[] tiles = { R.id.activities, R.id.classes, R.id.focus, R.id.download, R.id.lottery, R.id.points, R.id.trial, R.id.settings };
		String[] screens = { "activities.ActivitiesActivity", "classes.ClassesActivity", "focus.FocusActivity",
				"download.DownloadActivity", "lottery.LotteryActivity", "pointsclub.PointsClubActivity",
				"trial.TrialsActivity", "setting.SettingActivity" };
		for (int i = 0; i < tiles.length; i++) {
			assertTrue(home.findViewById(tiles[i]).isFocusable());
			home.findViewById(tiles[i]).performClick();
			assertEquals("com.ralvador.chbbs." + screens[i], shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void newerVersionRaisesUpdateDialogAndDownloads() {
		IndexActivity home = home();
		JSONObject version = State.object("version");
		waitFor("the update dialog", () -> {
			// Each round advances the clock by 1 s, so the delayed version check can run and raise
			// its dialog.
			ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
			return ShadowAlertDialog.getLatestAlertDialog() != null;
		});
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(version.getString("title"), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// the stand-in's package is no signed build of this app, so the installer is not opened
		waitFor("the download's end", () -> home.getString(R.string.version_check_failed).equals(ShadowToast.getTextOfLatestToast()));
		// The save path is built from the version; for example, version "2.0" gives <save
		// path>chsq2.0.apk. Its size must match the server's file.
		File apk = new File(Utils.getCommonSavePath(home) + "chsq" + version.getString("version") + ".apk");
		assertEquals(State.fileSize("bbs.forum.example/download/chsq2.0.apk"), apk.length());
	}

	@Test
	public void locationIsReportedWithProvinceAndCity() {
		System.setProperty("location.latitude", "30.66");
		System.setProperty("location.province", "四川省");
		System.setProperty("location.city", "成都市");
		home();
		waitFor("the reported place", () -> State.find("devices", "city", "成都市") != null);
		assertEquals("四川省", State.find("devices", "city", "成都市").getString("province"));
		// Config.addresslocation is static, so it is set back to false so that later tests start
		// with no place reported.
		assertTrue(Config.addresslocation);
		Config.addresslocation = false;
	}

	@Test
	public void homeStartsTheServiceThatReportsTheDevice() throws Exception {
		logIn("wangwu");
		IndexActivity home = home();
		Intent started = shadowOf(home.getApplication()).getNextStartedService();
		assertEquals(TvServerService.class.getName(), started.getComponent().getClassName());
		// Robolectric only records the service start, so the test creates the service itself from
		// the recorded Intent.
		Robolectric.buildService(TvServerService.class, started).create();
		// The report has landed once any device entry carries a "lastboot" key.
		waitFor("the boot report", () -> {
			for (Object o : State.list("devices")) {
				if (((JSONObject) o).containsKey("lastboot")) {
					return true;
				}
			}
			return false;
		});
		assertNotNull(State.find("devices", "uid", State.userByName("wangwu").get("uid")));
	}
}
