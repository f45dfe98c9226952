package com.x.utils;

import android.util.Log;

import com.x.config.CompilationConfig;

/**
 * Debug log of the x libraries under the tag "XLog". It writes only when the build switches debug
 * output on (CompilationConfig.LOG_DEBUG).
 */
public class XLog {

	private static final String TAG = "XLog";

	public static void d(String msg) {
		if (CompilationConfig.LOG_DEBUG) {
			Log.d(TAG, msg);
		}
	}

	public static void v(String msg) {
		if (CompilationConfig.LOG_DEBUG) {
			Log.v(TAG, msg);
		}
	}
}
