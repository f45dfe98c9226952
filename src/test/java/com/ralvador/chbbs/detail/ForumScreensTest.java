/*
 * Exercises the forum screens under Robolectric against the stub server's State: class tiles and
 * class thread lists, thread detail with favourites, comments and the HTML reply page, the focus
 * list, the favourites grid and the message list. Tests start a screen, wait for its asynchronous
 * load, then act through clicks, key events or selection changes, and check the started Intent,
 * the shown rows or the server records. The three paging tests share
 * failedPageLoadsOnTheNextScroll, which makes one page request fail and then scrolls again to load
 * it. Some helpers read private fields of a screen by reflection, and send and reply post to the
 * reply page over raw HTTP, without the app.
 */
package com.ralvador.chbbs.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.AppTestCase;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.activities.ActivityDetail;
import com.ralvador.chbbs.classes.ClassesActivity;
import com.ralvador.chbbs.classes.ClassesListActivity;
import com.ralvador.chbbs.common.ChDBHelper;
import com.ralvador.chbbs.download.DownloadDetailActivity;
import com.ralvador.chbbs.focus.FocusActivity;
import com.ralvador.chbbs.login.LoginActivity;
import com.ralvador.chbbs.setting.FavoriteActivity;
import com.ralvador.chbbs.setting.MessageActivity;
import com.ralvador.chbbs.trial.TrialReportDetailActivity;
import com.x.views.LeftBar;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.State;
import stubserver.StubServer;

/** The forum screens: classes, thread lists, thread detail, comments, focus, favourites and messages. */
public class ForumScreensTest extends AppTestCase {

	/**
	 * The reply page for one thread, completed by appending its tid.
	 */
	private static final String REPLY_PAGE = "http://bbs.forum.example/forum.php?mod=post&action=reply&tid=";

	private static String html(View parent, int id) {
		// Returns the HTML last loaded into the WebView through loadDataWithBaseURL, which is how
		// the screen shows post content.
		return shadowOf((WebView) parent.findViewById(id)).getLastLoadDataWithBaseURL().data;
	}

	private static JSONObject item(String kind, String key, Object id) {
		return State.find(kind, key, id);
	}

	private static TopicDetailActivity thread(int tid) {
		// The wait ends once the title view shows the record's title, which marks the thread as
		// loaded.
		TopicDetailActivity d = start(TopicDetailActivity.class, "tid", tid);
		String title = item("threads", "tid", tid).getString("title");
		waitFor("the thread", () -> text(d.getWindow().getDecorView(), R.id.title).equals(title));
		return d;
	}

	private static String favouriteBar(Activity d) {
		// The lower text of the LeftBar with id collect reads vote when the thread is not a
		// favourite and cancel_vote when it is, as the tests below expect.
		return ((LeftBar) d.findViewById(R.id.collect)).getDownText().getText().toString();
	}

	/** Presses the favourite bar once the screen knows the favourite state (before, it only toasts). */
	private static void pressFavouriteWhenKnown(TopicDetailActivity d) {
		// isFavoriteGet and threadInfo are private fields of the screen, read by reflection; both
		// must be set before a press can act.
		until("the favourite state", () -> (boolean) ReflectionHelpers.getField(d, "isFavoriteGet")
				&& ReflectionHelpers.getField(d, "threadInfo") != null);
		// onResume and the thread's reply each ask favorite_is: the later reply must land first
		settle(1000);
		// Counting toasts around the press checks that it took the acting branch, not the
		// toast-only one.
		int toasts = ShadowToast.shownToastCount();
		d.pressCollect(d.findViewById(R.id.collect));
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	/** The titles that the favourites screen lists. */
	private static List<String> favourites() {
		FavoriteActivity f = start(FavoriteActivity.class);
		AdapterView<?> grid = (AdapterView<?>) f.findViewById(R.id.grid_view);
		waitFor("the favourites", () -> count(grid) >= 0 || f.findViewById(R.id.tv_hint).getVisibility() == View.VISIBLE);
		// The favourite titles are the tv_content texts of the rows.
		return column(grid, R.id.tv_content);
	}

	private static String send(String url, String form) throws Exception {
		// Sends a POST with a URL-encoded form body when form is not null, otherwise a GET, and
		// returns the body decoded as UTF-8; an HTTP error status makes getInputStream throw.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static String reply(String user, String password, String message) throws Exception {
		// Always posts to thread 1001; only the message is URL-encoded, while user and password go
		// in as they stand.
		return send(REPLY_PAGE + 1001, "username=" + user + "&password=" + password + "&message=" + URLEncoder.encode(message, "UTF-8"));
	}

	/** Adds n replies of lisi to thread tid on the stand-in. */
	private static void addReplies(int tid, int n) {
		for (int i = 0; i < n; i++) {
			JSONObject p = new JSONObject();
			// Each reply takes the next free pid and is dated after the opening post, with
			// messages 回复0, 回复1 and so on.
			p.put("pid", State.nextId("posts", "pid"));
			p.put("tid", tid);
			p.put("first", 0);
			p.put("author", "lisi");
			p.put("authorid", 2);
			p.put("dateline", "2016-07-02 10:00");
			p.put("message", "回复" + i);
			State.list("posts").add(p);
		}
	}

	private static MessageActivity messages() throws Exception {
		// zhangsan's messages include 501 to 503; the wait ends at the first row.
		logIn("zhangsan");
		MessageActivity m = start(MessageActivity.class);
		waitFor("the messages", () -> count((AdapterView<?>) m.findViewById(R.id.list_msg)) > 0);
		return m;
	}

	private static boolean unread(AdapterView<?> list, int i) {
		// The unread flag of a row is shown only while its message is unread.
		return row(list, i).findViewById(R.id.unread_flag).getVisibility() == View.VISIBLE;
	}

	private static boolean readOnServer(int aid) {
		// A message is read on the server once its readby array holds user id 1, the id these
		// tests take for zhangsan.
		return item("messages", "aid", aid).getJSONArray("readby").contains(1);
	}

	@Test
	public void classTilesOpenTheirClassList() {
		ClassesActivity c = start(ClassesActivity.class);
		String[] names = app().getResources().getStringArray(R.array.classes_string_array);
		int[] tiles = { R.id.maintain, R.id.guide, R.id.trouble, R.id.term };
		// The four tiles map to catid 20 to 23 in order and pass the matching name of
		// classes_string_array as subtitle.
		for (int i = 0; i < tiles.length; i++) {
			c.findViewById(tiles[i]).performClick();
			Intent next = started(c, ClassesListActivity.class);
			assertEquals(20 + i, next.getIntExtra("catid", -1));
			assertEquals(names[i], next.getStringExtra("subtitle"));
		}
	}

	@Test
	public void classThreadsListedPagedAndOpened() {
		ClassesListActivity l = start(ClassesListActivity.class, "catid", 20, "subtitle", "Maintenance");
		AdapterView<?> grid = (AdapterView<?>) l.findViewById(R.id.grid_view);
		List<String> titles = new ArrayList<String>();
		// The expected titles are those of catid 20 in State order, which the list is expected to
		// follow.
		for (Object o : State.list("threads")) {
			if (((JSONObject) o).getIntValue("catid") == 20) {
				titles.add(((JSONObject) o).getString("title"));
			}
		}
		// 12 rows make one page.
		waitFor("the first page", () -> count(grid) == 12);
		assertEquals("Maintenance", text(l.getWindow().getDecorView(), R.id.tv_second));
		assertEquals(titles.subList(0, 12), column(grid, R.id.tv_title));

		// Selecting the last row of the first page asks for the next.
		grid.setSelection(11);
		until("the second page", () -> count(grid) == titles.size());
		assertEquals(titles, column(grid, R.id.tv_title));

		// Position 13 lies on the second page and opens tid 1019.
		grid.performItemClick(null, 13, 0);
		Intent next = started(l, TopicDetailActivity.class);
		assertEquals(1019, next.getIntExtra("tid", 0));
	}

	/**
	 * The page after the first (of size first) fails once; scrolling back and to the end again
	 * asks for it once more, and the list then holds all.
	 */
	private static void failedPageLoadsOnTheNextScroll(String action, AdapterView<?> list, int first, int all) throws Exception {
		waitFor("the first page", () -> count(list) == first);
		// While the block runs, action requests get a 503 reply; settle gives the request made on
		// reaching the end time to fail.
		withAction(action, r -> StubServer.Reply.status(503, "busy"), () -> {
			list.setSelection(first - 1);
			settle(1500);
		});
		// The failed page added no rows.
		assertEquals(first, count(list));
		// Going back to the top first and then to the end again gives the list a fresh scroll to
		// its end, which asks for the page once more.
		list.setSelection(0);
		until("the top row", () -> list.getFirstVisiblePosition() == 0);
		list.setSelection(first - 1);
		until("the second page", () -> count(list) == all);
	}

	@Test
	public void classPageThatFailedLoadsOnTheNextScroll() throws Exception {
		ClassesListActivity l = start(ClassesListActivity.class, "catid", 20, "subtitle", "Maintenance");
		// Class 20 holds 14 threads: a page of 12 and one of 2.
		failedPageLoadsOnTheNextScroll("sitesearch_epk", (AdapterView<?>) l.findViewById(R.id.grid_view), 12, 14);
	}

	@Test
	public void commentPageThatFailedLoadsOnTheNextScroll() throws Exception {
		// Twelve replies on top of the thread's two give 14: a page of 12 and one of 2.
		addReplies(1001, 12);
		CommentsActivity c = start(CommentsActivity.class, "tid", 1001);
		failedPageLoadsOnTheNextScroll("list_post", (AdapterView<?>) c.findViewById(R.id.tlv_list), 12, 14);
	}

	@Test
	public void favouritePageThatFailedLoadsOnTheNextScroll() throws Exception {
		logIn("zhangsan");
		// 10 more of zhangsan's favourites: 14 in all, a page of 12 and one of 2
		for (int i = 1; i <= 10; i++) {
			// The copies keep the owner and target of favid 1 and get new favids 101 to 110.
			JSONObject copy = (JSONObject) item("favourites", "favid", 1).clone();
			copy.put("favid", 100 + i);
			State.list("favourites").add(copy);
		}
		FavoriteActivity f = start(FavoriteActivity.class);
		failedPageLoadsOnTheNextScroll("favorite_list", (AdapterView<?>) f.findViewById(R.id.grid_view), 12, 14);
	}

	@Test
	public void localThreadTableKeepsAddedRows() {
		ChDBHelper db = new ChDBHelper(app());
		db.addData("1001", "快捷键", "2016-07-01");
		ArrayList<HashMap<String, String>> rows = db.getData();
		assertEquals(1, rows.size());
		// The values are compared as a set, so the check does not rest on the row's key names or
		// their order.
		assertEquals(new HashSet<String>(Arrays.asList("1001", "快捷键", "2016-07-01")), new HashSet<String>(rows.get(0).values()));
	}

	@Test
	public void threadDetailShowsContentAndLeadsToComments() {
		TopicDetailActivity d = thread(1001);
		View v = d.getWindow().getDecorView();
		assertEquals("zhangsan", text(v, R.id.author_name));
		assertEquals("2016-07-01 10:00", text(v, R.id.publish_time));
		String content = html(v, R.id.content);
		// The content must hold the opening post's message and the thread's pic as an img tag.
		assertTrue(content, content.contains(item("posts", "pid", 1).getString("message")));
		assertTrue(content, content.contains("<img src=\"" + item("threads", "tid", 1001).getString("pic") + "\">"));

		// DPAD_RIGHT on the detail opens the comments of the same thread.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		Intent next = started(d, CommentsActivity.class);
		assertEquals(1001, next.getIntExtra("tid", 0));
	}

	@Test
	public void favouriteAddedShowsInFavouritesAndIsGoneAfterRemoval() throws Exception {
		logIn("zhangsan");
		String title = item("threads", "tid", 1001).getString("title");
		TopicDetailActivity d = thread(1001);
		// The first press adds the thread as a favourite once the state is known.
		pressFavouriteWhenKnown(d);
		waitFor("the favourite mark", () -> favouriteBar(d).equals(d.getString(R.string.cancel_vote)));
		assertTrue(favourites().contains(title));

		// The second press removes it; favourites() starts a new FavoriteActivity each time, so
		// each list comes fresh from the server.
		d.pressCollect(d.findViewById(R.id.collect));
		waitFor("the favourite mark to go", () -> favouriteBar(d).equals(d.getString(R.string.vote)));
		assertFalse(favourites().contains(title));
	}

	@Test
	public void guestFavouriteOpensLogin() {
		TopicDetailActivity d = thread(1001);
		// DPAD_LEFT presses the favourite bar; for a guest it opens login with cid 1001 and leaves
		// the five favourite records unchanged.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		assertEquals(1001, started(d, LoginActivity.class).getIntExtra("cid", 0));
		assertEquals(5, State.list("favourites").size());
	}

	@Test
	public void commentsListedAndReplyFromReplyPageShown() throws Exception {
		CommentsActivity c = start(CommentsActivity.class, "tid", 1001);
		AdapterView<?> list = (AdapterView<?>) c.findViewById(R.id.tlv_list);
		waitFor("the replies", () -> count(list) == 2);
		assertEquals(Arrays.asList("lisi", "wangwu"), column(list, R.id.author_name));
		until("the list focused", list::hasFocus);
		// Once the list has focus the counter reads position 1 of 2.
		assertEquals(c.getString(R.string.comment_index_count, 1, 2), text(c.getWindow().getDecorView(), R.id.counts));
		c.findViewById(R.id.comment_btn).requestFocus();
		// Focusing the comment button shows the QR area.
		assertEquals(View.VISIBLE, c.findViewById(R.id.qr_area).getVisibility());

		// A plain GET of the reply page returns a form with a message field.
		assertTrue(send(REPLY_PAGE + 1001, null).contains("name=\"message\""));
		assertTrue(reply("lisi", "abc123", "我也来回复一条").contains("回复成功"));
		// A new screen is started so that the list is fetched again and holds the new reply as row
		// 2.
		CommentsActivity again = start(CommentsActivity.class, "tid", 1001);
		AdapterView<?> list2 = (AdapterView<?>) again.findViewById(R.id.tlv_list);
		waitFor("the new reply", () -> count(list2) == 3);
		assertTrue(html(row(list2, 2), R.id.content).contains("我也来回复一条"));
	}

	@Test
	public void replyPageRefusesWrongPasswordAndEmptyMessage() throws Exception {
		int posts = State.list("posts").size();
		assertTrue(reply("lisi", "wrong", "回复").contains("密码错误"));
		assertTrue(reply("lisi", "abc123", "  ").contains("回复内容不能为空"));
		// Neither refused reply adds a post.
		assertEquals(posts, State.list("posts").size());
	}

	@Test
	public void focusListOpensThread() {
		FocusActivity f = start(FocusActivity.class);
		RecyclerView list = (RecyclerView) f.findViewById(R.id.recyclerView);
		until("the focus items", () -> list.getChildCount() > 0);
		// Five focus items, the first showing thread 1003.
		assertEquals(5, list.getAdapter().getItemCount());
		assertEquals(item("threads", "tid", 1003).getString("title"), text(list.getChildAt(0), R.id.textView));
		list.getChildAt(0).performClick();
		assertEquals(1003, started(f, TopicDetailActivity.class).getIntExtra("tid", 0));
	}

	@Test
	public void favouritesOpenTheirOwnKindOfScreen() throws Exception {
		logIn("zhangsan");
		FavoriteActivity f = start(FavoriteActivity.class);
		AdapterView<?> grid = (AdapterView<?>) f.findViewById(R.id.grid_view);
		waitFor("the favourites", () -> count(grid) == 4);
		List<Class<?>> screens = Arrays.asList(ActivityDetail.class, TopicDetailActivity.class,
				DownloadDetailActivity.class, TrialReportDetailActivity.class);
		for (int i = 0; i < screens.size(); i++) {
			// The four favourites each open a different kind of screen, in this order: activity,
			// thread, download and trial report.
			grid.performItemClick(null, i, 0);
			started(f, screens.get(i));
		}
	}

	@Test
	public void alreadyFavouredThreadShowsItsMarkAndEmptyFavouritesShowHint() throws Exception {
		logIn("zhangsan");
		TopicDetailActivity d = thread(1003);
		// Thread 1003 is already a favourite of zhangsan, so the bar shows cancel_vote without any
		// press.
		waitFor("the favourite mark", () -> favouriteBar(d).equals(d.getString(R.string.cancel_vote)));

		logIn("tvfan");
		FavoriteActivity f = start(FavoriteActivity.class);
		// tvfan has no favourites: the hint shows and the grid is GONE.
		waitFor("the empty hint", () -> f.findViewById(R.id.tv_hint).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, f.findViewById(R.id.grid_view).getVisibility());
	}

	@Test
	public void unknownThreadAndEmptyClassAreShownAsSuch() {
		// 9999 matches no thread, so the screen toasts detail_load_failed; catid 99 has no
		// threads, so its list shows the empty view.
		start(TopicDetailActivity.class, "tid", 9999);
		waitFor("the load failure", () -> app().getString(R.string.detail_load_failed).equals(ShadowToast.getTextOfLatestToast()));
		ClassesListActivity l = start(ClassesListActivity.class, "catid", 99, "subtitle", "None");
		waitFor("the empty view", () -> l.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
	}

	@Test
	public void messageListLosingFocusBeforeItsFirstPageKeepsTheScreen() throws Exception {
		logIn("zhangsan");
		AdapterView<?> list;
		// the stand-in answers the first page only after this block
		synchronized (State.class) {
			MessageActivity m = start(MessageActivity.class);
			list = (AdapterView<?>) m.findViewById(R.id.list_msg);
			// The list gets the focus and loses it to the mark-read button while still empty; the
			// test then checks that the first page is still shown.
			assertTrue(list.requestFocus());
			m.findViewById(R.id.btn_mark_read).requestFocus();
		}
		waitFor("the messages", () -> count(list) > 0);
	}

	@Test
	public void messageReadIsNoLongerUnread() throws Exception {
		MessageActivity m = messages();
		AdapterView<?> list = (AdapterView<?>) m.findViewById(R.id.list_msg);
		// Row 1 shows message 503, unread both on screen and on the server.
		assertEquals(item("messages", "aid", 503).getString("title"), text(row(list, 1), R.id.tv_content));
		assertTrue(unread(list, 1));
		assertFalse(readOnServer(503));
		list.requestFocus();
		// Selecting row 1 while the list has focus marks it read on screen and on the server; row
		// 2 stays unread, so only the selected row changes.
		list.setSelection(1);
		until("the message read", () -> !unread(list, 1));
		assertTrue(readOnServer(503));
		assertTrue(unread(list, 2));
	}

	@Test
	public void messagesAllMarkedRead() throws Exception {
		MessageActivity m = messages();
		AdapterView<?> list = (AdapterView<?>) m.findViewById(R.id.list_msg);
		// The mark-read button clears every unread flag; the four rows stay, and 501 to 503 become
		// read on the server.
		m.findViewById(R.id.btn_mark_read).performClick();
		waitFor("all read", () -> {
			for (int i = 0; i < count(list); i++) {
				if (unread(list, i)) {
					return false;
				}
			}
			return true;
		});
		assertEquals(4, count(list));
		assertTrue(readOnServer(501) && readOnServer(502) && readOnServer(503));
	}

	@Test
	public void messageDeletedIsGone() throws Exception {
		MessageActivity m = messages();
		AdapterView<?> list = (AdapterView<?>) m.findViewById(R.id.list_msg);
		String title = text(row(list, 1), R.id.tv_content);
		list.requestFocus();
		list.setSelection(1);
		until("the selection", () -> list.getSelectedItemPosition() == 1);
		// DPAD_LEFT on the selected row asks for confirmation, and the positive button deletes it.
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the message gone", () -> count(list) == 3);
		assertFalse(column(list, R.id.tv_content).contains(title));
		// The record of 503 remains and lists user 1 in deletedby.
		assertTrue(item("messages", "aid", 503).getJSONArray("deletedby").contains(1));
	}
}
