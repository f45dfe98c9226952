// Stand-in for reco.frame.tv.util.SessionConstant of the TV framework library (not available):
// the session cookie store. TvHttp keeps the Set-Cookie cookies a host sends and sends them back
// to that host; they live in the SharedPreferences "tv_session" (key: host, value: Cookie header),
// so a session outlives an Activity.
package reco.frame.tv.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpCookie;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SessionConstant {

	private static final String PREFS = "tv_session";

	private static SharedPreferences prefs(Context context) {
		Context app = context.getApplicationContext();
		return (app != null ? app : context).getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/** The Cookie header to send to host, or null when no cookie is kept for it. */
	public static synchronized String getCookieHeader(Context context, String host) {
		return prefs(context).getString(host.toLowerCase(), null);
	}

	/** Keeps the cookies of the Set-Cookie headers among the response headers of host (an expired one is removed). */
	public static synchronized void saveCookies(Context context, String host, Map<String, List<String>> headers) {
		host = host.toLowerCase();
		Map<String, String> cookies = new LinkedHashMap<String, String>();
		String old = prefs(context).getString(host, null);
		if (old != null) {
			for (String pair : old.split("; ")) {
				int eq = pair.indexOf('=');
				cookies.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		boolean changed = false;
		for (Map.Entry<String, List<String>> h : headers.entrySet()) {
			if (!"Set-Cookie".equalsIgnoreCase(h.getKey())) {
				continue;
			}
			for (String value : h.getValue()) {
				List<HttpCookie> parsed;
				try {
					parsed = HttpCookie.parse(value);
				} catch (IllegalArgumentException e) {
					continue;
				}
				for (HttpCookie c : parsed) {
					if (c.hasExpired()) {
						cookies.remove(c.getName());
					} else {
						cookies.put(c.getName(), c.getValue());
					}
					changed = true;
				}
			}
		}
		if (!changed) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> c : cookies.entrySet()) {
			if (sb.length() > 0) {
				sb.append("; ");
			}
			sb.append(c.getKey()).append('=').append(c.getValue());
		}
		SharedPreferences.Editor editor = prefs(context).edit();
		if (sb.length() > 0) {
			editor.putString(host, sb.toString());
		} else {
			editor.remove(host);
		}
		editor.commit();
	}

	/** Forgets every kept cookie (log-out). */
	public static synchronized void clearSessionID(Context context) {
		prefs(context).edit().clear().commit();
	}
}
