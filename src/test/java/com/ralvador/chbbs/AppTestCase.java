package com.ralvador.chbbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.ralvador.chbbs.entity.Config;
import com.x.config.XConstants;

import java.io.Serializable;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewRootImpl;

import reco.frame.tv.util.SessionConstant;
import stubserver.ForumApi;
import stubserver.State;
import stubserver.StubServer;

/**
 * Base of the app's Robolectric tests: starts the stand-in of the web services (stubs/server)
 * once per JVM and gives each test its seed state again. A reply arrives on a background thread
 * and is delivered through the main looper, so a test waits for it with waitFor.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(sdk = 35)
@ConscryptMode(ConscryptMode.Mode.OFF)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTestCase {

	protected static final long WAIT_MS = 10000;

	@BeforeClass
	public static void startServer() {
		StubServer.start();
	}

	@Before
	public void resetServer() {
		StubServer.reset();
		XConstants.setCHUOpenId(null);
		XConstants.setCHUToken(null);
		// a TV starts out of touch mode: D-pad focus works as on the device
		((ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(false);
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Idles the main looper until cond holds; fails with what after WAIT_MS. */
	protected static void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + WAIT_MS;
		while (true) {
			ShadowLooper.idleMainLooper();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the main looper, its clock too (layout passes, delayed messages), until cond holds. */
	protected static void until(String what, BooleanSupplier cond) {
		advancing(what, 20, cond);
	}

	/** Like until, letting the screen's clock run a second each round (for its delayed polling and messages). */
	protected static void pollUntil(String what, BooleanSupplier cond) {
		advancing(what, 1000, cond);
	}

	private static void advancing(String what, long stepMillis, BooleanSupplier cond) {
		waitFor(what, () -> {
			ShadowLooper.idleMainLooper(stepMillis, TimeUnit.MILLISECONDS);
			return cond.getAsBoolean();
		});
	}

	/** Starts a screen by its Intent, the extras given as name, value pairs (int, String or Serializable). */
	protected static <T extends Activity> T start(Class<T> screen, Object... extras) {
		Intent intent = new Intent(app(), screen);
		for (int i = 0; i < extras.length; i += 2) {
			if (extras[i + 1] instanceof Integer) {
				intent.putExtra((String) extras[i], (int) (Integer) extras[i + 1]);
			} else {
				intent.putExtra((String) extras[i], (Serializable) extras[i + 1]);
			}
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Idles the main looper for this much real time, so that replies still on their way land. */
	protected static void settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		waitFor("the settled screen", () -> System.currentTimeMillis() > end);
	}

	/**
	 * Puts a user of data.json in the state that a login leaves: the user in Config's preferences,
	 * a forum session cookie, and the openId and token of the account services.
	 */
	protected static void logIn(String username) throws Exception {
		JSONObject u = State.userByName(username);
		Context c = app();
		Config.userAdd(c, u.getString("uid"), u.getString("username"), u.getString("password"));
		String cookie = StubServer.SESSION_COOKIE + "=" + StubServer.openSession(u.get("uid")) + "; Path=/";
		Map<String, List<String>> headers = Collections.singletonMap("Set-Cookie", Collections.singletonList(cookie));
		SessionConstant.saveCookies(c, new URL(Config.ServerApi).getHost(), headers);
		XConstants.setCHUOpenId(u.getString("openId"));
		XConstants.setCHUToken(State.newToken(u.get("uid")));
	}

	/**
	 * What a QR code image of w x h ARGB pixels says. The images are clean renderings, so the
	 * reader is told so (without that hint it misreads about one code in a hundred).
	 */
	protected static String qrText(int w, int h, int[] argb) throws Exception {
		BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, argb)));
		return new QRCodeReader().decode(image, Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
	}

	/** What the QR code that a screen's bitmap shows says. */
	protected static String qrText(Bitmap b) throws Exception {
		int[] argb = new int[b.getWidth() * b.getHeight()];
		b.getPixels(argb, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return qrText(b.getWidth(), b.getHeight(), argb);
	}

	protected static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** The number of items of a list, -1 before it has an adapter. */
	protected static int count(AdapterView<?> list) {
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	/** Row i of a list as its screen's adapter draws it. */
	protected static View row(AdapterView<?> list, int i) {
		return list.getAdapter().getView(i, null, list);
	}

	/** The text of the view with this id in each row of a list. */
	protected static List<String> column(AdapterView<?> list, int id) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < count(list); i++) {
			texts.add(text(row(list, i), id));
		}
		return texts;
	}

	protected static void type(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	/**
	 * A key of the remote, pressed and let go, delivered as the device delivers it: through the
	 * screen's window, which moves the focus when no view takes the key. Returns once handled.
	 */
	protected static void press(Activity a, int keyCode) {
		ViewRootImpl root = a.getWindow().getDecorView().getViewRootImpl();
		if (!a.hasWindowFocus()) {
			((ShadowViewRootImpl) Shadow.extract(root)).callWindowFocusChanged(true);
		}
		root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		root.dispatchInputEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		ShadowLooper.idleMainLooper();
	}

	/** The list of the main menu of a screen's slide menu. */
	protected static ListView slideMenuList(Activity a) {
		ViewGroup mainMenu = (ViewGroup) ((ViewGroup) a.findViewById(R.id.slide_menu)).getChildAt(1);
		return (ListView) mainMenu.getChildAt(1);
	}

	/** Presses a key of the remote times times, each time letting the list's scroll come to rest. */
	protected static void pressScrolling(Activity a, RecyclerView list, int keyCode, int times) {
		for (int i = 0; i < times; i++) {
			press(a, keyCode);
			until("the scroll", () -> list.getScrollState() == RecyclerView.SCROLL_STATE_IDLE);
		}
	}

	protected static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	/** The next screen that a screen started, which must be this one. */
	protected static Intent started(Activity a, Class<?> screen) {
		Intent next = shadowOf(a).getNextStartedActivity();
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	protected static void waitToast(String text) {
		waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Runs the test with the forum action name answered by action instead; the own answer after. */
	protected static void withAction(String name, StubServer.Action action, ThrowingRunnable test) throws Exception {
		StubServer.Action own = ForumApi.ACTIONS.get(name);
		ForumApi.ACTIONS.put(name, action);
		try {
			test.run();
		} finally {
			ForumApi.ACTIONS.put(name, own);
		}
	}

	protected interface ThrowingRunnable {
		void run() throws Exception;
	}
}
