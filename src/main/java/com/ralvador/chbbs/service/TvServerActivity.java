/*
 * Gathers the device MAC address, software version and chassis prefix when the service is created,
 * then posts them once an hour to the configured server from a background thread. The values come
 * from TV platform classes through reflection, with the Wi-Fi MAC as a fallback. The thread is
 * started in onCreate and stopped by the interrupt sent from onDestroy.
 */
package com.ralvador.chbbs.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.ralvador.chbbs.entity.Config;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

import reco.frame.tv.TvHttp;
import reco.frame.tv.http.AjaxCallBack;

public class TvServerActivity extends Service {
	/**
	 * Set in onCreate and interrupted in onDestroy, so onDestroy relies on onCreate having run.
	 */
	private Thread thread;
	private TvHttp tvHttp;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.v("ZY", "service start ");
		// This default is sent if neither reflection nor Wi-Fi yields a MAC.
		String mac="testmac20160324";
		String swversion = "";
		String chassis="";
		try {
			Class<?> cls_TVManager = Class.forName("com.changhong.tvos.common.TVManager");
			Method method_getInstance = cls_TVManager.getDeclaredMethod("getInstance", new Class[] { Context.class });
			// getInstance is static, so the receiver is null; the service is the Context.
			Object tvManager = method_getInstance.invoke(null, this);
			Method method_getmiscManager = cls_TVManager.getDeclaredMethod("getMiscManager", new Class[] {});
			Object miscManager = method_getmiscManager.invoke(tvManager, new Object[] {});
			
			Class<?> cls_miscManager = Class.forName("com.changhong.tvos.common.MiscManager");
			Method method_mac = cls_miscManager.getDeclaredMethod("getMAC", new Class[]{});
			mac = (String) method_mac.invoke(miscManager, new Object[]{});
			mac = mac.toString();
			Method method_swversion = cls_miscManager.getDeclaredMethod("getSWVersion", new Class[]{});
			swversion = (String) method_swversion.invoke(miscManager, new Object[]{});
			swversion = swversion.toString();
			// Keeps the text before the first dash, e.g. "ABC-1.2" gives "ABC"; with no dash,
			// substring throws and the catch below runs with mac and swversion already set.
			chassis = swversion.substring(0, swversion.indexOf("-"));
		} catch (Throwable e1) {
			// Not a Changhong TV: fall back to the Wi-Fi MAC address
			WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			String wifimac = info.getMacAddress();
			// A null or empty Wi-Fi MAC keeps whatever mac already holds.
			if(wifimac!=null&&!wifimac.equals("")){
				mac = wifimac;
			}
		}
		// Built once, so every hourly post sends the same values.
		final String url = Config.ServerApi + "send_info_first" + "&mac="+mac+"&swversion="+swversion+"&chassis="+chassis+"&uid="+Config.getUserId(getApplicationContext());
		thread = new Thread(new Runnable() {
			public void run() {
				Looper.prepare();
				while (true) {
					Log.v("ZY", "boot service " + this + ";" + "url " + url);
					testPost(url, false);
					try {
						// 1000 * 60 * 60 ms is one hour; an interrupt during the sleep, or one
						// left pending from earlier, ends the loop.
						Thread.sleep(1000 * 60 * 60);
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
				// Only reached after the interrupt, and then blocks this thread handling Looper
				// messages.
				Looper.loop();
			}
		});
		thread.start();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void testPost(String url, final boolean show) {
		// A new client per post replaces the field each time.
		tvHttp = new TvHttp(getApplicationContext());
		tvHttp.post(url, new AjaxCallBack<Object>() {
			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
				
			}

			@Override
			public void onSuccess(Object t) {

				try {
					// Non-JSON text or a missing key throws JSONException, which is only printed.
					JSONObject jsonObject = new JSONObject(t.toString());
					
					// the response must carry an "api" field
					jsonObject.getString("api");
					String msg = jsonObject.getString("data");
					// The hourly loop passes false, so success stays silent.
					if (show) {
						Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				// Failures show a toast whatever show is.
				Toast.makeText(getApplicationContext(), "请求失败!!!", Toast.LENGTH_LONG).show();
				super.onFailure(t, errorNo, strMsg);
			}

		});
	}

	@Override
	public void onDestroy() {
		thread.interrupt();
		super.onDestroy();
		Log.v("ZY", "server service onDestroy");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.v("ZY", "server service on start command");
		// The system will not recreate this service after killing it unless start intents are
		// pending.
		return START_NOT_STICKY;
	}

}
