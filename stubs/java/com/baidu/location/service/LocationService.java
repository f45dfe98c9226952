// Stand-in for the Baidu location service (com.baidu.location.service.LocationService) and the
// device it asks. The device's position is given by system properties: location.latitude (a
// number; it says there is a fix), location.address, location.province, location.city. Without
// location.latitude (or with one that is no number) there is no fix and the result's type is
// BDLocation.TypeServerError. start() reports one result to the registered listeners on the main
// thread, unless stop() comes first.
package com.baidu.location.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClientOption;

import java.util.ArrayList;
import java.util.List;

public class LocationService {

	private final List<BDLocationListener> mListeners = new ArrayList<BDLocationListener>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	private LocationClientOption mDefaultOption;

	private LocationClientOption mOption = new LocationClientOption();

	private boolean mStarted = false;

	public LocationService(Context context) {
	}

	public boolean registerListener(BDLocationListener listener) {
		if (listener == null || mListeners.contains(listener)) {
			return false;
		}
		return mListeners.add(listener);
	}

	public void unregisterListener(BDLocationListener listener) {
		mListeners.remove(listener);
	}

	public boolean setLocationOption(LocationClientOption option) {
		if (option == null) {
			return false;
		}
		mOption = option;
		return true;
	}

	public LocationClientOption getOption() {
		return mOption;
	}

	public LocationClientOption getDefaultLocationClientOption() {
		if (mDefaultOption == null) {
			mDefaultOption = new LocationClientOption();
		}
		return mDefaultOption;
	}

	public void start() {
		mStarted = true;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				if (!mStarted) {
					return;
				}
				BDLocation location = locate();
				WriteLog.getInstance().writeLog("location type " + location.getLocType() + " "
						+ location.getAddrStr());
				for (BDLocationListener listener : new ArrayList<BDLocationListener>(mListeners)) {
					listener.onReceiveLocation(location);
				}
			}
		});
	}

	public void stop() {
		mStarted = false;
	}

	/** Asks the device (the system properties) for its position. */
	private BDLocation locate() {
		try {
			Double.parseDouble(System.getProperty("location.latitude"));
		} catch (RuntimeException e) {
			return new BDLocation(BDLocation.TypeServerError, null, null, null);
		}
		return new BDLocation(BDLocation.TypeNetWorkLocation, System.getProperty("location.address"),
				System.getProperty("location.province"), System.getProperty("location.city"));
	}
}
