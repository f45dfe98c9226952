// Stand-in for the Baidu map SDK's initializer (com.baidu.mapapi.SDKInitializer): no key check and
// no network; it only keeps the application context. The broadcast actions are the ones the app
// registers for; this stand-in never sends them.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

	public static final String SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR = "com.baidu.mapapi.action.PERMISSION_CHECK_ERROR";

	public static final String SDK_BROADCAST_ACTION_STRING_NETWORK_ERROR = "com.baidu.mapapi.action.NETWORK_ERROR";

	private static Context sContext;

	public static void initialize(Context context) {
		sContext = context.getApplicationContext();
	}

	public static Context getContext() {
		return sContext;
	}
}
