/*
 * Exercises the activity screens under Robolectric against the data held in the stub server's
 * State: the current-activities list, the history grid, the detail screen, the application form
 * and the award announcements. Most tests build a screen with Robolectric, wait for its
 * asynchronous load to fill views, then click, press keys or change the selection. They then check
 * the started Intent, toasts, the form's result Intent or the JSON records on the server side.
 * Tests that need longer lists append cloned records with moreActivities before the screen is
 * built, since the screen reads the data only while loading. The helpers detail, aplay and pick
 * open a screen or dialog and wait for its data, so callers can assert straight away.
 */
package com.ralvador.chbbs.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.AppTestCase;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.AppInfo;
import com.ralvador.chbbs.login.LoginActivity;
import com.ralvador.chbbs.trial.TrialSuccessActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import reco.frame.tv.view.TvButton;
import stubserver.State;
import stubserver.StubServer;

public class ActivitiesScreensTest extends AppTestCase {

	@Test
	public void activitiesListShowsCurrentActivitiesAndOpensDetail() {
		// setup() runs the activity through create, start and resume, so loading begins here; the
		// rows arrive later, which is why the next step waits.
		ActivitiesActivity list = Robolectric.buildActivity(ActivitiesActivity.class).setup().get();
		RecyclerView rv = list.findViewById(R.id.recyclerView);
		// the three activities of the current block (not the past ones), then the history entry
		waitFor("the list", () -> rv.getAdapter() != null && rv.getChildCount() == 4);
		// Only the first three children are activities; child 3 is the history entry, checked on
		// its own below.
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < 3; i++) {
			titles.add(text(rv.getChildAt(i), R.id.title));
		}
		assertEquals(List.of("暑期观影打卡活动", "电视摄影大赛", "成都线下体验会"), titles);
		// Child 1 is the second current activity, the one with tid 2002 that the click below
		// opens; its count reads 58 joined.
		assertEquals("58 joined", text(rv.getChildAt(1), R.id.count));
		assertEquals(View.VISIBLE, rv.getChildAt(3).findViewById(R.id.historyImg).getVisibility());

		// Clicking an activity row starts ActivityDetail with that row's tid, while clicking the
		// trailing entry starts HistoryActivity instead.
		rv.getChildAt(1).performClick();
		Intent next = shadowOf(list).getNextStartedActivity();
		assertEquals(ActivityDetail.class.getName(), next.getComponent().getClassName());
		assertEquals(2002, next.getIntExtra("tid", 0));
		// getNextStartedActivity removes the Intent it returns, so the next call sees only what
		// the history click started.
		rv.getChildAt(3).performClick();
		assertEquals(HistoryActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void activitiesListPagesToTheEndOnDpadRight() {
		// 16 current activities: a full first page of 12 (plus the history entry), then 4 more
		moreActivities(2003, 682, 13, 2100);
		ActivitiesActivity list = Robolectric.buildActivity(ActivitiesActivity.class).setup().get();
		RecyclerView rv = list.findViewById(R.id.recyclerView);
		// A first page is 12 activities plus the history entry, 13 items; waiting for a focused
		// child as well gives the key presses a starting point.
		until("the first page", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 13 && rv.getFocusedChild() != null);
		// Thirteen DPAD_RIGHT presses walk the focus across the whole first page to its end, where
		// the next page is asked for.
		pressScrolling(list, rv, KeyEvent.KEYCODE_DPAD_RIGHT, 13);
		// 17 is the 16 activities plus the history entry, which stays last once the new page is
		// merged in.
		until("the second page", () -> rv.getAdapter().getItemCount() == 17);
		ActivitiesItemAdapter adapter = (ActivitiesItemAdapter) rv.getAdapter();
		// Index 15 is the last activity: the three original ones come first, then copies 活动1 to
		// 活动13, so 活动13 lands at 3 + 12 = 15.
		assertEquals("活动13", adapter.getItem(15).title);
		// The history entry is recognised by an id of -1.
		assertEquals(-1, adapter.getItem(16).id);
	}

	@Test
	public void detailShowsActivityAndAppliedState() throws Exception {
		// zhangsan has already applied to 2001 on the server, so once the applied state is known
		// the button is disabled and shows applayed_activity.
		logIn("zhangsan");
		ActivityDetail detail = detail(2001, 0);
		assertEquals("线上", text(detail, R.id.activity_addr));
		assertEquals("126", text(detail, R.id.activity_count));
		// The timeline joins the start and end times with " - ", both in yyyy-MM-dd HH:mm form.
		assertEquals("2016-07-10 08:00 - 2016-08-31 23:59", text(detail, R.id.activity_timeline));
		TvButton apply = detail.findViewById(R.id.applay_btn);
		waitFor("the applied state", () -> !apply.isEnabled());
		assertEquals(detail.getString(R.string.applayed_activity), apply.getText().toString());
	}

	@Test
	public void applyingTurnsDetailToApplied() throws Exception {
		logIn("zhangsan");
		ActivityDetail detail = detail(2002, 0);
		TvButton apply = detail.findViewById(R.id.applay_btn);
		// the apply press needs the user's data: the user presses again until it has come
		waitFor("the application", () -> {
			// Resetting before each click means a shown toast can only come from this click, that
			// is, from a press refused because the user's data has not yet arrived.
			ShadowToast.reset();
			apply.performClick();
			return ShadowToast.shownToastCount() == 0;
		});
		waitFor("the applied state", () -> !apply.isEnabled());
		// A successful application starts TrialSuccessActivity and turns the button into its
		// disabled applied state.
		assertEquals(TrialSuccessActivity.class.getName(), shadowOf(detail).getNextStartedActivity().getComponent().getClassName());
		assertEquals(detail.getString(R.string.applayed_activity), apply.getText().toString());
		JSONObject a = activity(2002);
		// The server's count rose from 58, as the list shows it, to 59, and the first stored
		// application holds zhangsan's name, phone and saved address.
		assertEquals("59", a.getString("applynumber"));
		JSONObject form = a.getJSONArray("applications").getJSONObject(0);
		assertEquals("张三 13800000001 四川省成都市锦江区春熙路街道红星路三段1号",
				form.getString("username") + " " + form.getString("userphone") + " " + form.getString("address"));

		// A second press is refused on the screen with the applayed toast, and the server count
		// stays at 59, so nothing was sent.
		apply.performClick();
		assertEquals(detail.getString(R.string.applayed), ShadowToast.getTextOfLatestToast());
		assertEquals("59", activity(2002).getString("applynumber"));
	}

	@Test
	public void guestApplyingOpensLogin() {
		ActivityDetail detail = detail(2002, 0);
		// No logIn was done, so the user is a guest: the press starts LoginActivity with the title
		// key activity_applay and the activity id as cid.
		detail.findViewById(R.id.applay_btn).performClick();
		Intent next = shadowOf(detail).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("activity_applay", next.getStringExtra("title"));
		assertEquals(2002, next.getIntExtra("cid", 0));
	}

	@Test
	public void aplayFormSubmitsPickedAddressAndReturnsResult() throws Exception {
		logIn("lisi");
		ActivityAplay form = aplay(2002);
		// The pickers are chosen province, then city, then district, each by clicking the named
		// entry in the dialog that the picker opens.
		pick(form, R.id.tb_province, "广东省");
		pick(form, R.id.tb_city, "深圳市");
		pick(form, R.id.tb_district, "福田区");
		// The chosen district has no community list, so the community picker stays GONE and needs
		// no choice.
		assertEquals(View.GONE, form.findViewById(R.id.tb_community).getVisibility());
		((EditText) form.findViewById(R.id.addr_editor)).setText(" 深南大道1号 ");
		// The street was typed with spaces around it; the stored address below shows them trimmed.
		form.findViewById(R.id.submit_aplay).performClick();
		// The form finishes itself once the server has answered the submission.
		waitFor("the result", form::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
		Intent result = shadowOf(form).getResultIntent();
		// The result Intent carries the outcome as aplay true and the server's message text as
		// result.
		assertTrue(result.getBooleanExtra("aplay", false));
		assertEquals("报名成功", result.getStringExtra("result"));
		JSONObject sent = activity(2002).getJSONArray("applications").getJSONObject(0);
		// The sent address is province, city and district as picked, followed by the trimmed
		// street, with no separators.
		assertEquals("lisi 13800000002 广东省深圳市福田区深南大道1号",
				sent.getString("username") + " " + sent.getString("userphone") + " " + sent.getString("address"));
	}

	@Test
	public void aplayFormSubmitsTheSavedAddressUnchanged() throws Exception {
		// a saved district without communities
		JSONObject u = State.userByName("lisi");
		u.put("province", "广东省");
		u.put("city", "广州市");
		u.put("dist", "天河区");
		// An empty community leaves the community picker hidden even for a saved address.
		u.put("community", "");
		u.put("suite", "体育西路101号");
		logIn("lisi");
		ActivityAplay form = aplay(2002);
		assertEquals(View.GONE, form.findViewById(R.id.tb_community).getVisibility());
		// Nothing is picked or typed, so the submission uses the saved values exactly as the form
		// filled them in.
		form.findViewById(R.id.submit_aplay).performClick();
		waitFor("the result", form::isFinishing);
		// The stored address is the saved province, city, district and suite joined with nothing
		// between them.
		assertEquals("广东省广州市天河区体育西路101号", activity(2002).getJSONArray("applications").getJSONObject(0).getString("address"));
	}

	@Test
	public void aplayFormRefusesEmptyFields() throws Exception {
		logIn("tvfan");
		// tvfan has no phone number, so the form stops at the phone check and shows
		// phone_cannot_be_null.
		ActivityAplay noPhone = aplay(2002);
		noPhone.findViewById(R.id.submit_aplay).performClick();
		assertEquals(noPhone.getString(R.string.phone_cannot_be_null), ShadowToast.getTextOfLatestToast());

		logIn("lisi");
		ActivityAplay noDistrict = aplay(2002);
		// lisi has a phone, but with only province and city picked the form stops at the district
		// check.
		pick(noDistrict, R.id.tb_province, "广东省");
		pick(noDistrict, R.id.tb_city, "深圳市");
		noDistrict.findViewById(R.id.submit_aplay).performClick();
		assertEquals(noDistrict.getString(R.string.district_cannot_be_null), ShadowToast.getTextOfLatestToast());
		// Neither refused form finished, and the server count is still 58, so no refused
		// submission reached the server.
		assertFalse(noPhone.isFinishing() || noDistrict.isFinishing());
		assertEquals("58", activity(2002).getString("applynumber"));
	}

	@Test
	public void secondApplicationIsRefusedByServer() throws Exception {
		logIn("zhangsan");
		// zhangsan has applied to 2001 before, so the server refuses; the form still finishes and
		// hands the refusal back.
		ActivityAplay form = aplay(2001);
		form.findViewById(R.id.submit_aplay).performClick();
		waitFor("the result", form::isFinishing);
		Intent result = shadowOf(form).getResultIntent();
		// The default of true makes a missing extra fail the assertion, so only an explicit false
		// passes.
		assertFalse(result.getBooleanExtra("aplay", true));
		assertEquals("您已经报名过了", result.getStringExtra("result"));
		// The refusal leaves the count of 2001 at 126.
		assertEquals("126", activity(2001).getString("applynumber"));
	}

	@Test
	public void historyListOpensDetail() {
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		GridView grid = history.findViewById(R.id.grid_history);
		// Block 685 lists two past activities; the grid waits until both are laid out.
		waitFor("the past activities", () -> grid.getAdapter() != null && grid.getChildCount() == 2);
		assertEquals("春节晒年夜饭", text(grid.getChildAt(0), R.id.title));
		assertEquals("五一旅行随手拍", text(grid.getChildAt(1), R.id.title));

		// performItemClick is given the view, position and id the grid would pass; position 1 is
		// the second past activity, tid 2005.
		grid.performItemClick(grid.getChildAt(1), 1, grid.getAdapter().getItemId(1));
		Intent next = shadowOf(history).getNextStartedActivity();
		assertEquals(ActivityDetail.class.getName(), next.getComponent().getClassName());
		assertEquals(2005, next.getIntExtra("tid", 0));
		// activity_type 1 marks a past activity, the same value detail(2004, 1) passes below to
		// reach the closed state.
		assertEquals(1, next.getIntExtra("activity_type", 0));
	}

	@Test
	public void pastActivityDetailIsClosedForApplying() {
		ActivityDetail detail = detail(2004, 1);
		TvButton apply = detail.findViewById(R.id.applay_btn);
		// A past activity's button is disabled and reads activity_finished, whoever is logged in.
		assertFalse(apply.isEnabled());
		assertEquals(detail.getString(R.string.activity_finished), apply.getText().toString());
	}

	@Test
	public void emptyHistoryShowsNotice() {
		// Clearing the id list of block 685 before the screen starts leaves the history with
		// nothing to load.
		State.find("diy", "bid", 685).getJSONArray("ids").clear();
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		View empty = history.findViewById(R.id.empty);
		waitFor("the empty notice", () -> empty.getVisibility() == View.VISIBLE);
		// The empty notice shows and the grid holds no items.
		assertEquals(0, ((GridView) history.findViewById(R.id.grid_history)).getCount());
	}

	@Test
	public void awardListShowsAnnouncements() {
		AwardListActivity awards = Robolectric.buildActivity(AwardListActivity.class).setup().get();
		ListView list = awards.findViewById(R.id.result_list);
		waitFor("the rows", () -> list.getChildCount() > 0);
		// The first page holds 10 announcements, while only the rows that fit on screen exist as
		// children.
		assertEquals(10, list.getCount());
		View row = list.getChildAt(0);
		assertEquals("测试用，活动获奖公告，20160722活动", text(row, R.id.title));
		assertEquals("抢楼", text(row, R.id.type));
		// The winners are joined with ", " into small_content.
		assertTrue(text(row, R.id.small_content).startsWith("测试用户 大白驱蚊灯, 测试用户 大白驱蚊灯"));
		assertEquals(awards.getString(R.string.award_annoucement), text(awards, R.id.tv_second));
	}

	/** n copies of activity of in block bid, titled 活动1 ..., with tids after firstTid. */
	private static void moreActivities(int of, int bid, int n, int firstTid) {
		// Each copy clones the template record so it keeps the template's other fields, then gets
		// tid firstTid + i and title 活动i; n 13 and firstTid 2100 give tids 2101 to 2113.
		for (int i = 1; i <= n; i++) {
			JSONObject copy = (JSONObject) activity(of).clone();
			copy.put("tid", firstTid + i);
			copy.put("title", "活动" + i);
			// Both steps are needed: the record goes into the activities list and its tid into the
			// block's ids, so the block lists it.
			State.list("activities").add(copy);
			State.find("diy", "bid", bid).getJSONArray("ids").add(firstTid + i);
		}
	}

	@Test
	public void activitiesListAsksAFailedPageAgain() throws Exception {
		// 13 more current activities (16 in all): a full first page of 12 and 4 on the second
		moreActivities(2003, 682, 13, 2100);
		ActivitiesActivity list = Robolectric.buildActivity(ActivitiesActivity.class).setup().get();
		RecyclerView rv = list.findViewById(R.id.recyclerView);
		// The first page is 12 activities plus the history entry; the wait for a focused child
		// gives the key presses a start.
		until("the first page", () -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 13 && rv.getFocusedChild() != null);
		// the server fails while the user scrolls to the end
		withAction("list_diy", r -> StubServer.Reply.status(503, "busy"), () -> {
			// While this block runs, every list_diy request gets a 503 reply, so the request made
			// at the end of the page fails.
			pressScrolling(list, rv, KeyEvent.KEYCODE_DPAD_RIGHT, 13);
			// The pause lets the failing request come back before normal replies resume.
			settle(500);
		});
		// Still 13 items: the failed page added nothing.
		assertEquals(13, rv.getAdapter().getItemCount());
		// back again: scrolling off the end and back asks for the second page once more
		pressScrolling(list, rv, KeyEvent.KEYCODE_DPAD_LEFT, 4);
		// After four presses back and four forward the focus reaches the end again and the page is
		// asked for a second time.
		pressScrolling(list, rv, KeyEvent.KEYCODE_DPAD_RIGHT, 4);
		until("the second page", () -> rv.getAdapter().getItemCount() == 17);
		assertEquals("活动13", ((ActivitiesItemAdapter) rv.getAdapter()).getItem(15).title);
	}

	@Test
	public void firstFocusGoesToTheFirstActivity() {
		ActivitiesActivity list = Robolectric.buildActivity(ActivitiesActivity.class).setup().get();
		RecyclerView rv = list.findViewById(R.id.recyclerView);
		// Four children: three current activities and the history entry.
		until("the list", () -> rv.getAdapter() != null && rv.getChildCount() == 4 && rv.getFocusedChild() != null);
		press(list, KeyEvent.KEYCODE_DPAD_RIGHT);
		until("the second row focused", () -> rv.getChildAdapterPosition(rv.getFocusedChild()) == 1);
		((ActivitiesItemAdapter) rv.getAdapter()).setFirstFocus();
		// setFirstFocus moves the focus back to position 0 at once, with no wait needed before
		// this check.
		assertEquals(0, rv.getChildAdapterPosition(rv.getFocusedChild()));
	}

	@Test
	public void favouriteDetailStaysOpenUntilItsNoonEnd() {
		// the clock of a place where it is six in the morning now; the activity ends at half past twelve today
		TimeZone saved = TimeZone.getDefault();
		long day = 24 * 3600000L;
		// offset is the zone offset in 0 to one day that makes the local time 06:00; at 22:00 UTC,
		// millis % day is 22 h, 6 h − 22 h = −16 h, adding a day gives 8 h, so UTC+8 reads 06:00.
		long offset = ((6 * 3600000L - System.currentTimeMillis() % day) % day + day) % day;
		// Offsets above half a day are made negative to stay within ±12 hours; at 10:00 UTC the
		// offset is 20 h, which becomes −4 h, still giving 06:00.
		TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "morning"));
		try {
			// Today's date is formatted in the new default zone, so the end is 12:30 local, six
			// and a half hours after now, and the activity must count as open.
			activity(2002).put("endtime", new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 12:30");
			// The from extra set to favorite takes the path a favourite opens; the apply button
			// must still be enabled and read aplay_activity.
			Intent i = new Intent(app(), ActivityDetail.class).putExtra("tid", 2002).putExtra("kind", 1)
					.putExtra("activity_type", 0).putExtra("applaynum", "0").putExtra("from", "favorite");
			ActivityDetail detail = Robolectric.buildActivity(ActivityDetail.class, i).setup().get();
			TvButton apply = detail.findViewById(R.id.applay_btn);
			waitFor("the activity", () -> apply.getVisibility() == View.VISIBLE);
			assertTrue(apply.isEnabled());
			assertEquals(detail.getString(R.string.aplay_activity), apply.getText().toString());
		} finally {
			// The default zone is JVM-wide, so it is restored even when an assertion fails.
			TimeZone.setDefault(saved);
		}
	}

	@Test
	public void historyAsksAFailedPageAgain() throws Exception {
		// 17 more past activities (19 in all): a full first page of 18 and one more
		moreActivities(2004, 685, 17, 2200);
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		GridView grid = history.findViewById(R.id.grid_history);
		// 18 is a full history page.
		waitFor("the first page", () -> grid.getAdapter() != null && grid.getCount() == 18);
		// the server fails when the focus reaches the last row
		withAction("list_diy", r -> StubServer.Reply.status(503, "busy"), () -> {
			// Selecting row 17, the last of the page, asks for the next page, which fails and
			// shows data_get_failed.
			grid.setSelection(17);
			waitToast(history.getString(R.string.data_get_failed));
		});
		// Selecting row 16 and so moving near the end again asks for the page once more; 19 is 18
		// + 1.
		grid.setSelection(16);
		waitFor("the second page", () -> grid.getCount() == 19);
	}

	@Test
	public void awardRowWithoutWinnersShowsNoneWhenRecycled() {
		AwardListActivity awards = Robolectric.buildActivity(AwardListActivity.class).setup().get();
		ListView list = awards.findViewById(R.id.result_list);
		// The screen is not awaited: the test drives the adapter directly with an item whose
		// winner list is empty.
		AwardItemAdapter adapter = (AwardItemAdapter) list.getAdapter();
		Award_Item none = new Award_Item();
		none.setTitle("无人中奖");
		none.setType("抢楼");
		none.setInfoList(new ArrayList<Award_Couple>());
		adapter.addData(new ArrayList<Award_Item>(List.of(none)));
		// The view built for row 0 is passed as the convertView of the appended row 10, so the
		// checks show that a row with no winners clears text a reused view still holds.
		View recycled = adapter.getView(10, adapter.getView(0, null, list), list);
		assertEquals("无人中奖", text(recycled, R.id.title));
		assertEquals("", text(recycled, R.id.small_content));
		assertEquals("", text(recycled, R.id.big_content));
	}

	/**
	 * Opens the detail of tid with activityType 0 for current or 1 for past, waits until the apply
	 * button is shown, which follows the load, and checks the title against the server record.
	 */
	private static ActivityDetail detail(int tid, int activityType) {
		Intent i = new Intent(app(), ActivityDetail.class).putExtra("tid", tid).putExtra("kind", 1)
				.putExtra("activity_type", activityType).putExtra("applaynum", "0");
		ActivityDetail detail = Robolectric.buildActivity(ActivityDetail.class, i).setup().get();
		waitFor("the activity", () -> detail.findViewById(R.id.applay_btn).getVisibility() == View.VISIBLE);
		assertEquals(activity(tid).getString("title"), text(detail, R.id.title));
		return detail;
	}

	/** The application form for an activity, once the user's data has filled it. */
	private static ActivityAplay aplay(int tid) {
		AppInfo info = new AppInfo();
		// Only id and title are set on the AppInfo handed over as activityInfo; the form fetches
		// the rest itself.
		info.id = tid;
		info.title = activity(tid).getString("title");
		Intent i = new Intent(app(), ActivityAplay.class).putExtra("activityInfo", info);
		ActivityAplay form = Robolectric.buildActivity(ActivityAplay.class, i).setup().get();
		// A non-empty name field shows that the user's data has arrived and filled the form.
		waitFor("the user's data", () -> !text(form, R.id.name_editor).isEmpty());
		assertEquals(info.title, text(form, R.id.title));
		return form;
	}

	/** Opens a picker of the form and chooses the entry named name. */
	private static void pick(ActivityAplay form, int picker, String name) {
		form.findViewById(picker).performClick();
		// The picker opens an AlertDialog; the latest one is read and its items are matched by
		// exact text.
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		int index = List.of(dialog.getItems()).indexOf(name);
		// The name is the assertion message, so a missing entry names itself in the failure.
		assertTrue(name, index >= 0);
		dialog.clickOnItem(index);
	}

	private static JSONObject activity(int tid) {
		// Tests use the record both as the source of expected values and to change data before a
		// screen loads.
		return State.find("activities", "tid", tid);
	}

}
