// Stand-in of the forum's web services for tests and runs: the pages of the account screens that
// are no forum API call. about.php (R.string.abount_url) is the about text that the About screen
// loads with Ion: the "about" entry of data.json, with the newest version of "version" added.
package stubserver;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

import stubserver.StubServer.Reply;

final class AccountActions {

	private AccountActions() {
	}

	static void register() {
		StubServer.route("bbs.forum.example", "/about.php", r -> {
			JSONObject about = State.object("about");
			String text = about.getString("text") + "\n" + about.getString("contact") + "\n最新版本：" + State.object("version").getString("version");
			return Reply.bytes(text.getBytes(StandardCharsets.UTF_8), "text/plain; charset=utf-8");
		});
	}
}
