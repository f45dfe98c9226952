// Stand-in of the forum's web services for tests and runs (the real servers can't be had here).
// One small HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1:80 and, for the https
// hosts, 127.0.0.1:443; both route the same way by Host header and path. The app's JVM finds it
// through -Djdk.net.hosts.file=stubs/server/hosts and trusts its certificate through
// -Djavax.net.ssl.trustStore=stubs/server/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit.
// Its state lives in memory (State), seeded from stubs/server/data.json.
//
// The key and trust stores were made once with (SAN = every host of stubs/server/hosts):
//   SAN="dns:localhost,dns:bbs.forum.example,dns:forum.example,dns:points.forum.example,dns:bbs.trialforum.example,dns:forum.trial-vendor.example,dns:www.lottery.example,dns:www.prize-service.example,dns:www.vendor.example,dns:www.app-updates.example,dns:uapi.account.example,dns:uapi.service.example,dns:uapi.shop-cloud.example,dns:uapi.trial-vendor.example,dns:api.mall.example,dns:api.mall-service.example,dns:img11.360buyimg.com,dns:rdn.135editor.com,dns:tv.reco.cn,dns:www.baidu.com,ip:127.0.0.1"
//   keytool -genkeypair -alias stubserver -keyalg RSA -keysize 2048 -validity 36500 -dname "CN=stand-in of the forum web services" -ext "san=$SAN" -keystore server.p12 -storetype PKCS12 -storepass changeit -keypass changeit
//   keytool -exportcert -alias stubserver -keystore server.p12 -storetype PKCS12 -storepass changeit -file /tmp/stubserver.crt
//   keytool -importcert -noprompt -alias stubserver -file /tmp/stubserver.crt -keystore trust.p12 -storetype PKCS12 -storepass changeit
//
// Modules register their routes in modules() below, one line each.
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StubServer {

	/** A route: computes the reply of one request. */
	public interface Action {
		/** Returns a Reply, or a JSON value (JSONObject, JSONArray, ...) sent as application/json. */
		Object run(Req r) throws Exception;
	}

	/** Folder of data.json and the key store (the JVM's working folder is the project root). */
	public static final String DIR = System.getProperty("stubserver.dir", "stubs/server");
	public static final String SESSION_COOKIE = "chbbs_sid";

	/** "host path" or "* path" (any host) to its action. */
	private static final Map<String, Action> ROUTES = new ConcurrentHashMap<String, Action>();
	/** The running servers are kept in the system properties, which every class loader of the JVM shares. */
	private static final String RUNNING = "stubserver.running";
	private static Object[] servers;

	private StubServer() {
	}

	/** The modules of the stand-in: each registers its routes (one line per module). */
	private static void modules() {
		ForumApi.register();
		ForumActions.register();
		OldTvActions.register();
		OldTvMallActions.register();
		MemberPages.register();
		AccountActions.register();
		AddressApi.register();
		MallActions.register();
		DownloadActions.register();
		LotteryActions.register();
		ActivityActions.register();
		TrialActions.register();
	}

	/** Registers an action for a host ("*" for any host) and a path such as "/chbbsapi.php". */
	public static void route(String host, String path, Action action) {
		ROUTES.put(host.toLowerCase() + " " + path, action);
	}

	/**
	 * Starts the server once per JVM: binds 127.0.0.1:80 (http) and 127.0.0.1:443 (https) and loads
	 * the state. A second call does nothing. (Robolectric loads this class anew in each sandbox; a
	 * copy that finds another copy's servers running stops them and serves in their place.)
	 */
	public static synchronized void start() {
		Properties props = System.getProperties();
		if (servers != null && props.get(RUNNING) == servers) {
			return;
		}
		System.setProperty("java.awt.headless", "true");
		try {
			Object[] old = (Object[]) props.get(RUNNING);
			if (old != null) {
				for (Object s : old) {
					((HttpServer) s).stop(0);
				}
			}
			if (ROUTES.isEmpty()) {
				modules();
			}
			State.load();
			ExecutorService pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stubserver");
				t.setDaemon(true);
				return t;
			});
			HttpHandler handler = StubServer::handle;
			InetAddress local = InetAddress.getByAddress("localhost", new byte[] { 127, 0, 0, 1 });
			HttpServer http = HttpServer.create(new InetSocketAddress(local, 80), 50);
			http.createContext("/", handler);
			http.setExecutor(pool);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(local, 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
			https.createContext("/", handler);
			https.setExecutor(pool);
			http.start();
			https.start();
			servers = new Object[] { http, https };
			props.put(RUNNING, servers);
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server could not start: " + e, e);
		}
	}

	/** Stops the servers (if this copy runs them). */
	public static synchronized void stop() {
		if (servers != null && System.getProperties().get(RUNNING) == servers) {
			for (Object s : servers) {
				((HttpServer) s).stop(0);
			}
			System.getProperties().remove(RUNNING);
		}
		servers = null;
	}

	/** Forgets every change and session: the state is read again from data.json. */
	public static void reset() {
		State.load();
	}

	private static SSLContext sslContext() throws Exception {
		// the JDK's own providers, also when another TLS provider is installed first
		KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
		char[] pass = "changeit".toCharArray();
		InputStream in = new FileInputStream(DIR + "/server.p12");
		try {
			ks.load(in, pass);
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		kmf.init(ks, pass);
		SSLContext ctx = SSLContext.getInstance("TLS", "SunJSSE");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	private static void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			Req r = new Req(ex);
			Action action = ROUTES.get(r.host + " " + r.path);
			if (action == null) {
				action = ROUTES.get("* " + r.path);
			}
			if (action != null) {
				Object o;
				synchronized (State.class) {
					o = action.run(r);
				}
				reply = o instanceof Reply ? (Reply) o : Reply.json(o);
			} else if (r.path.matches("(?i).*\\.(png|jpe?g|gif|bmp|webp)")) {
				reply = Reply.png(r.host + r.path, 320, 240);
			} else if (r.path.matches("(?i).*\\.(apk|zip)")) {
				reply = Reply.file(r.host + r.path, State.fileSize(r.host + r.path), ex.getRequestHeaders().getFirst("Range"));
			} else {
				reply = Reply.status(404, "no such page on the stand-in: " + r.host + r.path);
			}
			for (String c : r.setCookies) {
				ex.getResponseHeaders().add("Set-Cookie", c);
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = Reply.status(500, "stand-in error: " + e);
		}
		for (Map.Entry<String, String> h : reply.headers.entrySet()) {
			ex.getResponseHeaders().set(h.getKey(), h.getValue());
		}
		ex.getResponseHeaders().set("Content-Type", reply.type);
		boolean head = "HEAD".equals(ex.getRequestMethod());
		ex.sendResponseHeaders(reply.code, head ? -1 : reply.body.length == 0 ? -1 : reply.body.length);
		if (!head && reply.body.length > 0) {
			OutputStream out = ex.getResponseBody();
			out.write(reply.body);
			out.close();
		}
		ex.close();
	}

	/** Opens a forum session for a user; the value of the session cookie. */
	public static String openSession(Object uid) {
		synchronized (State.class) {
			String sid = State.randomHex(16);
			State.sessions.put(sid, State.num(uid));
			return sid;
		}
	}

	/** One request: method, host (no port), path, parameters (query, then form or JSON body), cookies, session. */
	public static final class Req {
		public final String method;
		public final String host;
		public final String path;
		public final Map<String, String> params = new LinkedHashMap<String, String>();
		public final Map<String, String> cookies = new LinkedHashMap<String, String>();
		public final String body;
		/** The body when it is a JSON object, else null. */
		public final JSONObject json;
		final List<String> setCookies = new ArrayList<String>();

		Req(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod().toUpperCase();
			String h = ex.getRequestHeaders().getFirst("Host");
			if (h == null) {
				h = "localhost";
			}
			host = h.replaceFirst(":\\d+$", "").toLowerCase();
			path = ex.getRequestURI().getRawPath();
			parseForm(latin1ToUtf8(ex.getRequestURI().getRawQuery()), params);
			byte[] raw = readAll(ex.getRequestBody());
			body = new String(raw, StandardCharsets.UTF_8);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			JSONObject j = null;
			if (body.trim().startsWith("{")) {
				try {
					j = JSON.parseObject(body);
				} catch (Exception e) {
					j = null;
				}
			}
			json = j;
			if (json != null) {
				for (String k : json.keySet()) {
					params.put(k, json.getString(k));
				}
			} else if (type == null || type.toLowerCase().contains("x-www-form-urlencoded")) {
				parseForm(body, params);
			}
			String cookie = ex.getRequestHeaders().getFirst("Cookie");
			if (cookie != null) {
				for (String pair : cookie.split(";")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
					}
				}
			}
		}

		/** A parameter, or null when absent. */
		public String param(String name) {
			return params.get(name);
		}

		/** A parameter, or def when absent or empty. */
		public String param(String name, String def) {
			String v = params.get(name);
			return v == null || v.isEmpty() ? def : v;
		}

		/** A value that the caller URL-encoded before the form encoding: decoded once more, trimmed. */
		public String encodedParam(String name) {
			return decode(param(name, "")).trim();
		}

		/** A number parameter, or def when absent or not a number. */
		public int intParam(String name, int def) {
			try {
				return Integer.parseInt(params.get(name).trim());
			} catch (Exception e) {
				return def;
			}
		}

		/** The uid of the forum session this request carries, or null without a (valid) session. */
		public Integer uid() {
			String sid = cookies.get(SESSION_COOKIE);
			return sid == null ? null : State.sessions.get(sid);
		}

		/** Starts a forum session for uid: the answer sets the session cookie. */
		public void login(Object uid) {
			setCookies.add(SESSION_COOKIE + "=" + openSession(uid) + "; Path=/");
		}

		/** Ends the forum session of this request: the answer clears the session cookie. */
		public void logout() {
			String sid = cookies.get(SESSION_COOKIE);
			if (sid != null) {
				State.sessions.remove(sid);
			}
			setCookies.add(SESSION_COOKIE + "=; Path=/; Max-Age=0");
		}
	}

	/** An answer: status code, content type, body and extra headers. */
	public static final class Reply {
		public final int code;
		public final String type;
		public final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		public Reply(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		public static Reply json(Object value) {
			return new Reply(200, "application/json; charset=utf-8", JSON.toJSONString(value).getBytes(StandardCharsets.UTF_8));
		}

		public static Reply html(String html) {
			return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
		}

		public static Reply status(int code, String text) {
			return new Reply(code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		public static Reply bytes(byte[] body, String type) {
			return new Reply(200, type, body);
		}

		/** A placeholder PNG of w x h in one solid colour chosen by the hash of key. */
		public static Reply png(String key, int w, int h) throws IOException {
			BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
			int rgb = Color.HSBtoRGB((key.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f);
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					img.setRGB(x, y, rgb);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return bytes(out.toByteArray(), "image/png");
		}

		/** A file of size bytes whose content follows from key; honours "Range: bytes=N-". */
		public static Reply file(String key, int size, String range) {
			byte[] all = new byte[size];
			new java.util.Random(key.hashCode()).nextBytes(all);
			int from = 0;
			if (range != null && range.matches("bytes=\\d+-")) {
				from = Math.min(size, Integer.parseInt(range.substring(6, range.length() - 1)));
			}
			byte[] part = java.util.Arrays.copyOfRange(all, from, size);
			Reply r = new Reply(from > 0 ? 206 : 200, "application/octet-stream", part);
			if (from > 0) {
				r.headers.put("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
			}
			return r;
		}
	}

	/** Parses a=1&b=2 (URL-encoded, UTF-8) into into; a value that is not valid %-encoding is kept as it is. */
	static void parseForm(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(k), decode(v));
		}
	}

	/** A client that sends UTF-8 bytes unencoded in the URL arrives here as one char per byte. */
	private static String latin1ToUtf8(String s) {
		if (s == null) {
			return null;
		}
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) > 0xff) {
				return s;
			}
		}
		return new String(s.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
