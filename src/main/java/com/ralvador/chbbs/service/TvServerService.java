/*
 * Reports this device to the server once an hour on a background thread while a user id is stored.
 * onCreate first reads the MAC and software version through reflection on platform classes loaded
 * by name. If any step throws, the Wi-Fi MAC replaces the default when one is available. The
 * request URL is built once from these values, so every later post repeats them. onDestroy
 * interrupts the reporting thread.
 */
package com.ralvador.chbbs.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.Looper;
import android.widget.Toast;

import com.ralvador.chbbs.entity.Config;

import java.lang.reflect.Method;

import org.json.JSONObject;

import reco.frame.tv.TvHttp;
import reco.frame.tv.http.AjaxCallBack;

/**
 * 
 * 描述：服务器服务
 * 
 * 
 */
public class TvServerService extends Service{
	private Thread thread;
	private TvHttp tvHttp;
	@Override
	public void onCreate() {
		super.onCreate();
		Class<?> cls_TVManager = null;
		// Default kept when neither reflection nor Wi-Fi yields a MAC.
		String mac = "testmac20160324";
		String swversion = "";
		String chassis = "";
		try {
			cls_TVManager = Class.forName("com.changhong.tvos.common.TVManager");
			Method method_getInstance = cls_TVManager.getDeclaredMethod("getInstance", Context.class);
			Object tvManager = method_getInstance.invoke(null, this);
			Method method_getmiscManager = cls_TVManager.getDeclaredMethod("getMiscManager", null);
			Object miscManager = method_getmiscManager.invoke(tvManager, null);
			Class<?> cls_miscManager = Class.forName("com.changhong.tvos.common.MiscManager");
			Method method_mac = cls_miscManager.getDeclaredMethod("getMAC", null);
			mac = (String) method_mac.invoke(miscManager, null);
			mac = mac.toString();
			Method method_swversion = cls_miscManager.getDeclaredMethod("getSWVersion", null);
			swversion = (String) method_swversion.invoke(miscManager, null);
			swversion = swversion.toString();
			// Chassis is the text before the first "-", so "AB12-3.4" gives "AB12". With no "-",
			// substring(0,-1) throws and the catch below runs; swversion keeps its value and
			// chassis stays empty.
			chassis = swversion.substring(0,swversion.indexOf("-"));
		} catch (Throwable e1) {
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			String wifimac = info.getMacAddress();
			if(wifimac != null && !wifimac.equals("")){
				mac = wifimac;
			}
		}
		final String url =Config.ServerApi+"send_info_first"+"&mac="+mac+"&swversion="+swversion+"&chassis="+chassis+"";
		// 首次发送开机
			thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Looper.prepare may run only once per thread, so it stays outside the loop.
				Looper.prepare();
				while(true){
					
					// Skips the post while no user id is stored or it is the text "null". The
					// first check happens at once, and later ones after each 3,600,000 ms sleep.
					if(Config.getUserId(getApplicationContext())!=null&&!Config.getUserId(getApplicationContext()).equals("null")){
						testPost(url,false);
					}
					try {
						Thread.sleep(1000*60*60);
					} catch (InterruptedException e) {
						e.printStackTrace();
						Looper.loop();
						break;
					}
				}
			}
		});
        thread.start();
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
    /**
     * Each call makes a new TvHttp with a 10 s timeout. A reply must be JSON with "api" and "data"
     * keys, or the exception is caught and nothing is shown; "data" is toasted only when show is
     * true.
     */
    private void testPost(String api,final boolean show){
        tvHttp = new TvHttp(getApplicationContext());
        tvHttp.configTimeout(10000);
        tvHttp.post(api, new AjaxCallBack<Object>() {
            @Override
            public void onLoading(long count, long current) {
                super.onLoading(count, current);
            }
  
            @Override
            public void onSuccess(Object t) {
                try {
                    JSONObject jsonObject = new JSONObject(t.toString());
                    jsonObject.getString("api");
                    String msg = jsonObject.getString("data");
                    if(show){
                    	Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                super.onSuccess(t);
            }
  
            @Override
            public void onFailure(Throwable t, int errorNo, String strMsg) {
                super.onFailure(t, errorNo, strMsg);
            }
        });
    }

    @Override
	public void onDestroy() {
		thread.interrupt();
		super.onDestroy();
	}
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Not sticky: after the system kills the service, it is not recreated until something
		// starts it again.
		return Service.START_NOT_STICKY;
	}
}
