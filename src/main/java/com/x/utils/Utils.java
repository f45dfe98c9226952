package com.x.utils;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.login.LoginActivity;
import com.x.config.XConstants;

import java.io.File;

public class Utils {

	/**
	 * A phone is a device that is not in TV mode and can place calls; every other device is run
	 * as a TV (remote focus, TV browser).
	 */
	public static boolean isPhone(Context context) {
		UiModeManager uiMode = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
		if (uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
			return false;
		}
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	/**
	 * Folder that downloads are saved in, ending with a separator: the app's external files
	 * folder "download", or its internal files folder when there is no external storage.
	 */
	public static String getCommonSavePath(Context context) {
		File dir = context.getExternalFilesDir("download");
		if (dir == null) {
			dir = new File(context.getFilesDir(), "download");
		}
		return dir.getAbsolutePath() + File.separator;
	}

	/** True when the folder exists or could be made. */
	public static boolean isFolderExists(String path) {
		File dir = new File(path);
		return dir.isDirectory() || dir.mkdirs();
	}

	/** True when path names an existing file (not a folder). */
	public static boolean fileIsExists(String path) {
		if (path == null) {
			return false;
		}
		return new File(path).isFile();
	}

	/** The versionName of this app, or "" when it can't be read. */
	public static String getVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * True when newVersion is higher than curVersion. Versions are compared part by part on the
	 * numbers between the dots ("1.10" is higher than "1.9", a missing part counts as 0); a part
	 * that is not a number is compared as text. A null or empty version is never newer.
	 */
	public static boolean compareVersionCode(String curVersion, String newVersion) {
		if (newVersion == null || newVersion.trim().length() == 0) {
			return false;
		}
		if (curVersion == null || curVersion.trim().length() == 0) {
			return true;
		}
		String[] cur = curVersion.trim().split("\\.");
		String[] nev = newVersion.trim().split("\\.");
		for (int i = 0; i < Math.max(cur.length, nev.length); i++) {
			String c = i < cur.length ? cur[i] : "0";
			String n = i < nev.length ? nev[i] : "0";
			int diff;
			try {
				diff = Long.compare(Long.parseLong(n), Long.parseLong(c));
			} catch (NumberFormatException e) {
				diff = n.compareTo(c);
			}
			if (diff != 0) {
				return diff > 0;
			}
		}
		return false;
	}

	/** True when the package is installed on this device. */
	public static boolean checkInstall(String packageName, Context context) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Opens the login screen when no user is signed in and returns true; returns false, opening
	 * nothing, when one is. title and cid go to the login screen as its "title" and "cid" extras.
	 */
	public static boolean showLoginActivity(Activity activity, String title, int cid) {
		String uid = Config.getUserId(activity.getApplicationContext());
		if (uid != null && !uid.equals("null")) {
			return false;
		}
		showLoginActivityDirectly(activity, title, cid);
		return true;
	}

	/** Opens the login screen (for a result, ACTIVITY_RESULT_LOGIN_STATUS) whoever is signed in. */
	public static void showLoginActivityDirectly(Activity activity, String title, int cid) {
		Intent intent = new Intent(activity, LoginActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("title", title);
		bundle.putInt("cid", cid);
		intent.putExtras(bundle);
		activity.startActivityForResult(intent, XConstants.ACTIVITY_RESULT_LOGIN_STATUS);
	}
}
