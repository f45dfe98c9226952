package com.x.updatechecker;

import android.content.Context;
import android.content.pm.PackageManager;

import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.entity.Config;
import com.x.config.CompilationConfig;
import com.x.utils.Utils;

import java.io.File;

import reco.frame.tv.TvHttp;
import reco.frame.tv.http.AjaxCallBack;

/**
 * Fetches the browser that suits this device model. The version file (a JSON object) names, for
 * each model (Config.currentPlatformInfo), the version and the url of its apk, and may have an
 * entry "default" for the models it doesn't list:
 * <pre>{"628": {"version": "2.1.0", "url": "http://.../browser_628.apk"}, "default": {...}}</pre>
 * download() reads it and ends with RET_EXIST when the browser (Config.browser_pkg_name) is
 * installed at that version or a newer one; otherwise it downloads the apk to
 * files/browser.apk (through browser.apk.tmp) and ends with RET_OK.
 */
public class UpdateChecker {

	public enum Result {
		/** The apk was downloaded to files/browser.apk. */
		RET_OK,
		/** The installed browser is up to date. */
		RET_EXIST,
		/** The version file has no entry for this model. */
		RET_NO_MODEL_PATH,
		/** The version file could not be fetched. */
		RET_CHECK_FAILED,
		/** The version file could not be read. */
		RET_BAD_VERSION_FILE,
		/** The apk could not be downloaded. */
		RET_DOWNLOAD_FAILED
	}

	private final Context context;
	private final String model;
	private final String checkUrl;
	private OnUpdateCheckListener listener;

	/**
	 * @param model the device model to look up in the version file
	 * @param checkUrl url of the version file; null for CompilationConfig.UPDATE_CHECK_URL
	 */
	public UpdateChecker(Context context, String model, String checkUrl) {
		this.context = context.getApplicationContext();
		this.model = model;
		this.checkUrl = checkUrl != null ? checkUrl : CompilationConfig.UPDATE_CHECK_URL;
	}

	public void setCheckListener(OnUpdateCheckListener listener) {
		this.listener = listener;
	}

	/** Starts the check; the listener hears the outcome later, on the main thread. */
	public void download() {
		info(0, checkUrl);
		new TvHttp(context).get(checkUrl, new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				onVersionFile(t == null ? null : t.toString());
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				complete(Result.RET_CHECK_FAILED);
			}
		});
	}

	private void onVersionFile(String text) {
		JSONObject entry;
		try {
			JSONObject models = JSONObject.parseObject(text);
			if (models == null) {
				complete(Result.RET_BAD_VERSION_FILE);
				return;
			}
			entry = model != null ? models.getJSONObject(model) : null;
			if (entry == null) {
				entry = models.getJSONObject("default");
			}
		} catch (RuntimeException e) {
			complete(Result.RET_BAD_VERSION_FILE);
			return;
		}
		if (entry == null || entry.getString("url") == null || entry.getString("url").length() == 0) {
			complete(Result.RET_NO_MODEL_PATH);
			return;
		}
		String installed = installedVersion(Config.browser_pkg_name);
		if (installed != null && !Utils.compareVersionCode(installed, entry.getString("version"))) {
			complete(Result.RET_EXIST);
			return;
		}
		fetchApk(entry.getString("url"));
	}

	private void fetchApk(String url) {
		final File tmp = new File(context.getFilesDir(), Config.BROWSER_APK_TEMP_NAME);
		final File apk = new File(context.getFilesDir(), Config.BROWSER_APK_NAME);
		tmp.delete();
		info(1, url);
		new TvHttp(context).download(url, tmp.getPath(), false, new AjaxCallBack<File>() {
			@Override
			public void onLoading(long count, long current) {
				if (listener != null && count > 0) {
					listener.OnProgress((int) (current * 100 / count));
				}
			}

			@Override
			public void onSuccess(File t) {
				apk.delete();
				complete(tmp.renameTo(apk) ? Result.RET_OK : Result.RET_DOWNLOAD_FAILED);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				tmp.delete();
				complete(Result.RET_DOWNLOAD_FAILED);
			}
		});
	}

	/** versionName of the installed package, or null when it isn't installed. */
	private String installedVersion(String pkg) {
		try {
			String name = context.getPackageManager().getPackageInfo(pkg, 0).versionName;
			return name != null ? name : "";
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	private void info(int code, String msg) {
		if (listener != null) {
			listener.OnInfo(code, msg);
		}
	}

	private void complete(Result result) {
		if (listener != null) {
			listener.OnComplete(result);
		}
	}
}
