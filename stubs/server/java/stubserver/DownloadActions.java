// Stand-in of the forum's web services for tests and runs: the download centre and the thread
// lists of a forum (chbbsapi.php actions list_thread and get_download). The files themselves are
// served by StubServer (any *.apk / *.zip path: bytes that follow from the path, size from
// "files" in data.json, else 100 KB).
//   list_thread&fid=F&typeid=T&page=P&size=N&kind=K   the items of forum F (of type T, 0 = all),
//       page P of N, and the forum's types {"data":[...],"type":[{id,name}]}; kind 10 (downloads)
//       lists "downloads" as {tid,subject,name,img,cd_size,cd_count,views,replies,dateline},
//       other kinds list "threads" as {tid,subject,name,author,avatar,views,replies,dateline}.
//   get_download&tid=T   the file of download T as {name,url}; counts one more download.
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer.Req;

import static stubserver.ForumApi.fail;
import static stubserver.ForumApi.ok;

final class DownloadActions {

	/** Config.KIND_DOWNLOAD of the client. */
	private static final int KIND_DOWNLOAD = 10;

	private DownloadActions() {
	}

	static void register() {
		ForumApi.on("list_thread", DownloadActions::listThread);
		ForumApi.on("get_download", r -> {
			JSONObject d = State.find("downloads", "tid", r.param("tid"));
			if (d == null) {
				return fail(r, 1, "下载资源不存在");
			}
			d.put("downloads", d.getIntValue("downloads") + 1);
			JSONObject o = new JSONObject(true);
			o.put("name", d.getString("download_name"));
			o.put("url", d.getString("download_url"));
			return ok(r, "", o);
		});
	}

	private static Object listThread(Req r) {
		JSONObject forum = State.find("forums", "fid", r.param("fid"));
		if (forum == null) {
			return fail(r, 1, "版块不存在");
		}
		boolean downloads = r.intParam("kind", 0) == KIND_DOWNLOAD;
		int typeid = r.intParam("typeid", 0);
		List<JSONObject> items = new ArrayList<JSONObject>();
		for (Object o : State.list(downloads ? "downloads" : "threads")) {
			JSONObject t = (JSONObject) o;
			if (!forum.getString("fid").equals(t.getString("fid")) || (typeid > 0 && t.getIntValue("typeid") != typeid)) {
				continue;
			}
			JSONObject item = new JSONObject(true);
			item.put("tid", t.get("tid"));
			item.put("subject", t.getString("title"));
			item.put("views", t.getIntValue("views"));
			item.put("replies", t.getIntValue("replies"));
			item.put("dateline", t.getString("dateline"));
			if (downloads) {
				item.put("name", t.getString("download_name"));
				item.put("img", t.getString("pic"));
				item.put("cd_size", t.getString("size"));
				item.put("cd_count", t.getString("downloads"));
			} else {
				item.put("name", t.getString("author"));
				item.put("author", t.getString("author"));
				item.put("avatar", t.getString("pic"));
			}
			items.add(item);
		}
		JSONObject o = ok(r, "", ForumApi.paged(r, items));
		JSONArray types = forum.getJSONArray("types");
		o.put("type", types != null ? types : new JSONArray());
		return o;
	}
}
