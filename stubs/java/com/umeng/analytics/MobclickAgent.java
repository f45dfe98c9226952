// Stand-in for the Umeng analytics SDK (com.umeng.analytics.MobclickAgent): keeps the calls the
// app makes, sends nothing anywhere and only logs them at debug level when debug mode is on.
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	private static final String TAG = "MobclickAgent";

	private static boolean sDebug = false;

	private static EScenarioType sScenario = EScenarioType.E_UM_NORMAL;

	/** The kind of app the statistics are for. */
	public enum EScenarioType {
		E_UM_NORMAL
	}

	public static void setDebugMode(boolean debug) {
		sDebug = debug;
	}

	public static void setScenarioType(Context context, EScenarioType type) {
		sScenario = type;
		log("scenario " + type);
	}

	/** A screen of the app comes to the front. */
	public static void onResume(Context context) {
		log("resume " + context.getClass().getName() + " (" + sScenario + ")");
	}

	/** A screen of the app leaves the front. */
	public static void onPause(Context context) {
		log("pause " + context.getClass().getName());
	}

	/** The app is about to kill its own process. */
	public static void onKillProcess(Context context) {
		log("kill process " + context.getPackageName());
	}

	private static void log(String msg) {
		if (sDebug) {
			Log.d(TAG, msg);
		}
	}
}
