// Stand-in for the Baidu location sample's log writer (com.baidu.location.service.WriteLog):
// once init() has run, LocationService's results go to the Android log at debug level.
package com.baidu.location.service;

import android.util.Log;

public class WriteLog {

	private static final WriteLog sInstance = new WriteLog();

	private boolean mInit = false;

	public static WriteLog getInstance() {
		return sInstance;
	}

	public void init() {
		mInit = true;
	}

	public void writeLog(String msg) {
		if (mInit) {
			Log.d("WriteLog", msg);
		}
	}
}
