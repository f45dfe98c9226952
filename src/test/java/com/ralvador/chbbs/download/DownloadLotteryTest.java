/*
 * Drives the download centre and the lottery screens under Robolectric against the server data
 * held in State, checking both what the screens show and what State holds afterwards. Download
 * tests build DownloadActivity and wait for its grid to fill. They then switch type through the
 * slide menu's list, page by selecting the last item, or open DownloadDetailActivity and press
 * download, comparing the saved file with the bytes served at its URL. Lottery tests log in and
 * set prize probabilities in State so only one prize can come out, then press draw, run the main
 * looper past the wheel's turn and read the result dialog and the wheel's stop angle. Many tests
 * change State before building a screen, so that order decides what the screen loads.
 */
package com.ralvador.chbbs.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.AppTestCase;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.login.LoginActivity;
import com.ralvador.chbbs.lottery.AccelerateDecelerateInterpolator;
import com.ralvador.chbbs.lottery.LotteryActivity;
import com.ralvador.chbbs.lottery.LotteryDetailInfo;
import com.x.utils.Utils;
import com.x.views.LeftBar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.State;

/** The download centre (list, detail, download, favourites) and the lottery with its dialogs. */
public class DownloadLotteryTest extends AppTestCase {

	// ---- downloads ----

	private static GridView grid(Activity a) {
		return a.findViewById(R.id.grid_download);
	}

	private static DownloadActivity downloads(int count) {
		DownloadActivity a = Robolectric.buildActivity(DownloadActivity.class).setup().get();
		// Returns only once the adapter exists and holds exactly count items, so callers always
		// start from a loaded first page; the tests use 20, one full page.
		waitFor(count + " downloads", () -> grid(a).getAdapter() != null && grid(a).getAdapter().getCount() == count);
		return a;
	}

	private static String subject(GridView g, int i) {
		// The grid's items must be DownloadItem, or this cast throws.
		return ((DownloadItem) g.getAdapter().getItem(i)).getSubject();
	}

	/** The list of the type menu (the names the SlideMenu shows). */
	private static ListView menuList(View v) {
		// isShown is true only when the view and every ancestor are visible, so a list that exists
		// but is hidden is skipped and the search goes on.
		if (v instanceof ListView && v.isShown()) {
			return (ListView) v;
		}
		// The loop condition re-checks instanceof on each pass, so for a leaf view the body never
		// runs and the method falls through to null; the search is depth-first and returns the
		// first shown list.
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ListView l = menuList(((ViewGroup) v).getChildAt(i));
			if (l != null) {
				return l;
			}
		}
		return null;
	}

	@Test
	public void downloadsByCategoryOfTheSlideMenu() {
		DownloadActivity a = downloads(20);
		ListView menu = menuList(a.findViewById(R.id.slide_menu));
		// Five menu entries; position 4 is the games type, whose items carry typeid 4 in State.
		assertEquals(5, menu.getAdapter().getCount());
		assertEquals("游戏", menu.getAdapter().getItem(4));
		menu.performItemClick(null, 4, 4);
		waitFor("the games", () -> count(grid(a)) == 5);
		assertEquals("游戏", ((TextView) a.findViewById(R.id.tv_second)).getText().toString());
		assertEquals("街机合集", subject(grid(a), 0));
		for (int i = 0; i < 5; i++) {
			// Each title shown is looked up in State's downloads, so the grid must hold only items
			// whose typeid matches the chosen position: position 4 gives typeid 4.
			assertEquals(4, State.find("downloads", "title", subject(grid(a), i)).getIntValue("typeid"));
		}
		menu.performItemClick(null, 3, 3);
		// Position 3 then gives typeid 3, and its first item replaces the games list.
		waitFor("the education apps", () -> count(grid(a)) == 5 && "儿童乐园".equals(subject(grid(a), 0)));
	}

	@Test
	public void switchingTypeWhileTheOldGridIsFocused() {
		DownloadActivity a = downloads(20);
		ListView menu = menuList(a.findViewById(R.id.slide_menu));
		menu.performItemClick(null, 4, 4);
		// before the games arrive the user moves to the grid and presses OK
		grid(a).requestFocus();
		// OK is pressed on the old grid while the games request is still pending; the late reply
		// must still replace the list.
		press(a, KeyEvent.KEYCODE_DPAD_CENTER);
		waitFor("the games", () -> count(grid(a)) == 5);
		assertEquals("街机合集", subject(grid(a), 0));
	}

	@Test
	public void replyOfTheEarlierTypeIsDropped() {
		DownloadActivity a = downloads(20);
		ListView menu = menuList(a.findViewById(R.id.slide_menu));
		// games chosen, then education before the games have come
		menu.performItemClick(null, 4, 4);
		// Two type requests are now in flight, and the games reply may arrive after the education
		// one.
		menu.performItemClick(null, 3, 3);
		waitFor("the education apps", () -> grid(a).getAdapter() != null && "儿童乐园".equals(subject(grid(a), 0)));
		// Leaves time for the earlier games reply to arrive; the grid must still hold five
		// typeid-3 items, so that reply is dropped rather than shown.
		settle(1000);
		assertEquals(5, grid(a).getAdapter().getCount());
		for (int i = 0; i < 5; i++) {
			assertEquals(3, State.find("downloads", "title", subject(grid(a), i)).getIntValue("typeid"));
		}
	}

	@Test
	public void downloadsPaged() {
		DownloadActivity a = downloads(20);
		// Selecting index 19, the last of a 20-item page, loads the next page; the grid then holds
		// 22, so the second page adds two items and index 21 is the last of them.
		grid(a).setSelection(19);
		waitFor("the second page", () -> grid(a).getAdapter().getCount() == 22);
		assertEquals("斗地主TV版", subject(grid(a), 21));
	}

	@Test
	public void openingTheDownloadDetail() {
		DownloadActivity a = downloads(20);
		// Position 1 with id 3002; the detail that opens must be the one for tid 3002.
		grid(a).performItemClick(null, 1, 3002);
		Intent in = shadowOf(a).getNextStartedActivity();
		assertEquals(DownloadDetailActivity.class.getName(), in.getComponent().getClassName());
		// The detail is built from the very Intent the grid started, so it reads the extras the
		// grid put in.
		DownloadDetailActivity d = Robolectric.buildActivity(DownloadDetailActivity.class, in).setup().get();
		// The download button becomes visible only once the detail reply has been applied, so it
		// serves as the loaded signal.
		waitFor("the detail", () -> d.findViewById(R.id.btn_download).getVisibility() == View.VISIBLE);
		assertEquals("电视文件管理器", text(d, R.id.tv_name));
		assertEquals("版本：1.8", text(d, R.id.tv_1));
		assertEquals("大小：4.2MB", text(d, R.id.tv_2));
	}

	private static DownloadDetailActivity detail(int tid) {
		// The item carries only tid and subject, so the detail screen must fetch version, size and
		// the file name itself.
		DownloadItem item = new DownloadItem();
		item.setTid(tid);
		item.setSubject(State.find("downloads", "tid", tid).getString("title"));
		Intent in = new Intent(app(), DownloadDetailActivity.class).putExtra("KEY", item);
		DownloadDetailActivity d = Robolectric.buildActivity(DownloadDetailActivity.class, in).setup().get();
		waitFor("the detail", () -> d.findViewById(R.id.btn_download).getVisibility() == View.VISIBLE);
		return d;
	}

	/** Presses download and waits for the file to be opened; the Intent that opens it. */
	private static Intent download(DownloadDetailActivity d) {
		d.findViewById(R.id.btn_download).performClick();
		// peek leaves the Intent queued, so the following getNextStartedActivity still returns it.
		waitFor("the file opened", () -> shadowOf(d).peekNextStartedActivity() != null);
		return shadowOf(d).getNextStartedActivity();
	}

	private static File saved(String name) {
		// The name is appended with no separator, so the save path must end in one for the file to
		// land inside that directory.
		return new File(Utils.getCommonSavePath(app()) + name);
	}

	private static byte[] served(String url) throws Exception {
		// Reads the whole body served at url; the test compares it byte for byte with the saved
		// file.
		try (InputStream in = new URL(url).openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		}
	}

	@Test
	public void downloadSavesTheServersFileWithProgress() throws Exception {
		DownloadDetailActivity d = detail(3001);
		Intent open = download(d);
		File f = saved("yingshi_3.2.1.apk");
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(f.getAbsolutePath(), open.getData().getPath());
		assertArrayEquals(served("http://bbs.forum.example/download/yingshi_3.2.1.apk"), Files.readAllBytes(f.toPath()));
		ProgressBar bar = d.findViewById(R.id.progress_bar);
		// The bar ends at 99, not 100, and is hidden once the file is complete.
		assertEquals(99, bar.getProgress());
		assertEquals(View.GONE, bar.getVisibility());
		// The server side counts the download too; State's downloads value for tid 3001 must read
		// 1831 afterwards.
		assertEquals(1831, State.find("downloads", "tid", 3001).getIntValue("downloads"));
	}

	@Test
	public void downloadedFileIsNotFetchedAgain() throws Exception {
		File f = saved("filemanager_1.8.apk");
		// The save directory may not exist yet, so it is created before the file is written.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), "kept".getBytes());
		Intent open = download(detail(3002));
		assertEquals(f.getAbsolutePath(), open.getData().getPath());
		// The file still holds "kept", so a file already saved under that name is opened as it is
		// rather than fetched again.
		assertEquals("kept", new String(Files.readAllBytes(f.toPath())));
	}

	@Test
	public void badFileNameIsRefused() {
		// Set before the detail is built, so the detail reads this name from the server.
		State.find("downloads", "tid", 3003).put("download_name", "../evil.apk");
		DownloadDetailActivity d = detail(3003);
		d.findViewById(R.id.btn_download).performClick();
		waitFor("the refusal", () -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, d.findViewById(R.id.progress_bar).getVisibility());
		// Nothing may be written at the path the name points to outside the save directory, and no
		// viewer is started.
		assertFalse(new File(Utils.getCommonSavePath(app()) + "../evil.apk").exists());
		assertNull(shadowOf(d).getNextStartedActivity());
	}

	@Test
	public void downloadThatTheServerNoLongerHasIsReportedFailed() {
		DownloadDetailActivity d = detail(3001);
		// Removed after the detail has loaded, so the button is shown but the server no longer has
		// the entry when it is pressed.
		State.list("downloads").remove(State.find("downloads", "tid", 3001));
		d.findViewById(R.id.btn_download).performClick();
		waitFor("the failure", () -> "Download failed".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, d.findViewById(R.id.progress_bar).getVisibility());
		assertNull(shadowOf(d).getNextStartedActivity());
	}

	private static String favText(Activity a) {
		// The LeftBar's lower text shows the favourite state: "Vote" or "Cancel vote".
		return ((LeftBar) a.findViewById(R.id.leftbar)).getDownText().getText().toString();
	}

	private static JSONObject favourite(int uid, int id) {
		// Linear scan of State's favourites for the pair; null when the user has none for that id.
		for (Object o : State.list("favourites")) {
			JSONObject f = (JSONObject) o;
			if (f.getIntValue("uid") == uid && f.getIntValue("id") == id) {
				return f;
			}
		}
		return null;
	}

	@Test
	public void favouritesOnTheDetail() throws Exception {
		logIn("lisi");
		DownloadDetailActivity d = detail(3001);
		// isFavoriteGet is a private flag read through reflection; the click is only meaningful
		// once the state is known.
		waitFor("the favourite state", () -> (boolean) ReflectionHelpers.getField(d, "isFavoriteGet"));
		// onResume and the detail's reply each ask favorite_is: the later reply must land first
		settle(1000);
		d.findViewById(R.id.leftbar).performClick();
		waitFor("added", () -> "Cancel vote".equals(favText(d)));
		// lisi is uid 2 on the server, so the added row is keyed by 2 and 3001; the second click
		// must remove it again.
		assertNotNull(favourite(2, 3001));
		d.findViewById(R.id.leftbar).performClick();
		waitFor("removed", () -> "Vote".equals(favText(d)));
		assertNull(favourite(2, 3001));
	}

	@Test
	public void guestFavouriteOpensTheLogin() {
		DownloadDetailActivity d = detail(3001);
		// A guest's click starts LoginActivity instead of changing any favourite.
		d.findViewById(R.id.leftbar).performClick();
		assertEquals(LoginActivity.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
	}

	// ---- lottery ----

	private static String times(Activity a) {
		return text(a, R.id.free_times_and_coin);
	}

	private static LotteryActivity lottery(String shown) throws Exception {
		logIn("zhangsan");
		LotteryActivity a = Robolectric.buildActivity(LotteryActivity.class).setup().get();
		// The label is complete only when both the lottery detail and the user's counts have
		// arrived.
		waitFor("draws left", () -> shown.equals(times(a)));
		return a;
	}

	/** Leaves only the prize with this id drawable. */
	private static void onlyPrize(int id) {
		for (Object o : State.list("prizes")) {
			JSONObject p = (JSONObject) o;
			// Probability 1 for the chosen id and 0 for every other prize left in State, so the
			// server's draw can return only that prize.
			p.put("probability", p.getIntValue("id") == id ? 1 : 0);
		}
	}

	private static JSONArray records() {
		return State.find("lotteries", "id", 1).getJSONArray("records");
	}

	/** A record of today's draw made elsewhere by the user: the day's chance is used up. */
	private static void dayUsedUpElsewhere() {
		JSONObject elsewhere = new JSONObject();
		elsewhere.put("recode_id", "1999");
		elsewhere.put("userphone", "13800000001");
		// Timestamped now with the phone that zhangsan's records carry, so the server counts a
		// draw already made today.
		elsewhere.put("create_time", State.now());
		records().add(elsewhere);
	}

	/** Draws, lets the wheel turn to its end; the dialog shown then. */
	private static Dialog draw(LotteryActivity a) {
		a.findViewById(R.id.try_lucky).performClick();
		// The animation is set as soon as the draw starts, before its end is known.
		waitFor("the wheel turning", () -> a.findViewById(R.id.wheel).getAnimation() != null);
		// mAddrString is read by reflection; a real prize's dialog shows the address, so it must
		// be in place before the wheel stops.
		waitFor("the delivery address", () -> ReflectionHelpers.getField(a, "mAddrString") != null);
		// Runs twelve seconds of main-looper time so the whole turn and its end callbacks run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		waitFor("the result", () -> ShadowDialog.getLatestDialog() != null);
		return ShadowDialog.getLatestDialog();
	}

	/** The angle the wheel stops at (0..359). */
	private static int wheelStop(Activity a) {
		Animation anim = a.findViewById(R.id.wheel).getAnimation();
		// mToDegrees is the private end angle of the wheel's animation.
		float to = ReflectionHelpers.getField(anim, "mToDegrees");
		// Brings any angle into 0..359, also for negative ones: -1260 % 360 is -180, plus 360 is
		// 180, and 180 % 360 stays 180.
		return (((int) to) % 360 + 360) % 360;
	}

	@Test
	public void currentLotteryUserAndDrawsLeft() throws Exception {
		// zhangsan starts with one free draw and 150 coins.
		LotteryActivity a = lottery("Free draws left: 1, coins: 150 coins");
		assertEquals(View.VISIBLE, a.findViewById(R.id.lottery_layout).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.empty).getVisibility());
		// the wheel holds the picture of each of the 4 prizes
		assertEquals(1 + 4, ((ViewGroup) a.findViewById(R.id.wheel)).getChildCount());
	}

	@Test
	public void drawDecidedByTheServerStopsOnThePrize() throws Exception {
		onlyPrize(2);
		LotteryActivity a = lottery("Free draws left: 1, coins: 150 coins");
		Dialog dialog = draw(a);
		assertEquals("50头币 coins", ((TextView) dialog.findViewById(R.id.award_virtual_detail)).getText().toString());
		// prizes on the wheel: nothing first, then the remote control, 50 and 10 coins
		assertEquals(360 - 2 * 90, wheelStop(a));
		assertEquals("2", records().getJSONObject(0).getString("prize_id"));
		// The drawn prize's stock drops from 100 to 99.
		assertEquals(99, State.find("prizes", "id", 2).getIntValue("num"));
		// The free draw is used and 50 coins are added: 150 becomes 200.
		waitFor("draws left lowered", () -> "Free draws left: 0, coins: 200 coins".equals(times(a)));
	}

	@Test
	public void noDrawsLeftIsRefused() throws Exception {
		// Set before the screen loads, so the client itself already shows zero draws.
		State.find("lotteries", "id", 1).put("freetimes", 0);
		LotteryActivity a = lottery("Free draws left: 0, coins: 150 coins");
		a.findViewById(R.id.try_lucky).performClick();
		// Checked without waiting: the refusal happens on the click, no wheel turns and no record
		// reaches the server.
		assertEquals("No draws left", ShadowToast.getTextOfLatestToast());
		assertNull(a.findViewById(R.id.wheel).getAnimation());
		assertTrue(records().isEmpty());
	}

	@Test
	public void serverRefusesADrawWhenTheDayIsUsedUp() throws Exception {
		onlyPrize(2);
		LotteryActivity a = lottery("Free draws left: 1, coins: 150 coins");
		// Added after the screen shows one draw, so the client allows the draw and the server must
		// refuse it.
		dayUsedUpElsewhere();
		Dialog dialog = draw(a);
		assertEquals("No draws left today", ((TextView) dialog.findViewById(R.id.award_detail)).getText().toString());
		assertEquals(1, records().size());
		// Only the earlier record exists and the stock stays at 100.
		assertEquals(100, State.find("prizes", "id", 2).getIntValue("num"));
	}

	@Test
	public void realPrizeAddressChosenAndStored() throws Exception {
		onlyPrize(1);
		LotteryActivity a = lottery("Free draws left: 1, coins: 150 coins");
		Dialog dialog = draw(a);
		// Index 1 stops at 360 minus 90, that is 270.
		assertEquals(360 - 90, wheelStop(a));
		assertEquals("蓝牙语音遥控器", ((TextView) dialog.findViewById(R.id.award_real_detail)).getText().toString());
		String addr = "四川省成都市锦江区春熙路街道红星路三段1号";
		// Address and name come prefilled from the user's stored details.
		assertEquals(addr, ((TextView) dialog.findViewById(R.id.addr)).getText().toString());
		assertEquals("张三", ((TextView) dialog.findViewById(R.id.name)).getText().toString());
		dialog.findViewById(R.id.submit).performClick();
		// award_detail may not exist until the dialog switches to its result view, hence the null
		// check inside the wait.
		waitFor("the address sent", () -> dialog.findViewById(R.id.award_detail) != null
				&& "Submitted".equals(((TextView) dialog.findViewById(R.id.award_detail)).getText().toString()));
		JSONObject rec = records().getJSONObject(0);
		assertEquals(addr, rec.getString("address_details"));
		assertEquals("张三", rec.getString("address_name"));
		assertEquals("13800000001", rec.getString("address_phone"));
		// The record gets the three address fields and is_get "1", and the prize stock reads 4.
		assertEquals("1", rec.getString("is_get"));
		assertEquals(4, State.find("prizes", "id", 1).getIntValue("num"));
	}

	@Test
	public void lotteryDetailWithItsPrizesSerializes() throws Exception {
		LotteryActivity a = lottery("Free draws left: 1, coins: 150 coins");
		LotteryDetailInfo info = ReflectionHelpers.getField(a, "mLotteryDetailInfo");
		assertEquals(4, info.getPrizeList().size());
		// writeObject throws NotSerializableException if anything reachable from the detail or its
		// prizes is not Serializable.
		new ObjectOutputStream(new ByteArrayOutputStream()).writeObject(info);
	}

	@Test
	public void refusedDrawWithoutANoPrizeSector() throws Exception {
		// a lottery of real prizes only, the day already used up elsewhere
		State.list("prizes").remove(State.find("prizes", "id", 4));
		// With prize 4 gone, the refused draw must still show its text even though no no-prize
		// sector exists to stop on.
		onlyPrize(2);
		LotteryActivity a = lottery("Free draws left: 1, coins: 150 coins");
		dayUsedUpElsewhere();
		Dialog dialog = draw(a);
		assertEquals("No draws left today", ((TextView) dialog.findViewById(R.id.award_detail)).getText().toString());
	}

	@Test
	public void wheelEaseNeverTurnsBack() {
		AccelerateDecelerateInterpolator ease = new AccelerateDecelerateInterpolator();
		float last = 0;
		// Samples 1001 points from 0 to 1 inclusive; last starts at 0, so the first value must not
		// be negative either.
		for (int i = 0; i <= 1000; i++) {
			float v = ease.getInterpolation(i / 1000f);
			assertTrue("at " + i / 1000f, v >= last);
			last = v;
		}
		// At input 1 the curve must end within 1e-6 of 1.
		assertEquals(1f, last, 1e-6f);
	}
}
