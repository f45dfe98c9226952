/*
 * Splash screen. On creation it sets up analytics, re-sends a stored login, pauses a second,
 * requests an advertisement, and three seconds later opens IndexActivity and finishes. Both
 * replies arrive in onHttpSuccess, told apart by the type string passed with each request. A
 * successful login stores openId and token in XConstants, and an advertisement reply loads its
 * image into tiv_icon at a size capped at 1920x1080.
 */
package com.ralvador.chbbs.sample;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.IndexActivity;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;

import reco.frame.tv.http.AjaxParams;
import reco.frame.tv.view.TvImageView;

public class TvStartActivity extends Activity implements HttpRequestInterface{
	private String TAG = "TvListViewActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tvstart);
		
		MobclickAgent.setDebugMode(false);
		MobclickAgent.setScenarioType(this, MobclickAgent.EScenarioType.E_UM_NORMAL);
		
		loginWithOldAPI();
		
		// Blocks the creating thread for one second between issuing the login request and the
		// advertisement request.
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		load();
	
	    // Navigation runs on a fixed timer, whether or not either reply has arrived.
	    new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
					goAdmin();
			}
	    }, 3000);
	}
	
	/**
	 * Back does nothing, so the splash stays until the timer fires.
	 */
	@Override
	public void onBackPressed() {
	}
	
	@Override
	protected void onResume() {		
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	protected void goAdmin() {
		Intent intentgui = new Intent(this, IndexActivity.class);
		startActivity(intentgui);
		finish();
	}
	
	private void load() {
		String url = Config.ServerApi + "get_advertisement";
		HttpRequestCtrl.httpRequest(this, url,  this,"get_advertisement");
	}
	
	private void loginWithOldAPI() {
		String userid = Config.getUserId(getApplicationContext());
		String userpwd = Config.getUserPassword(getApplicationContext());
		// A value counts as absent when it is null or the text "null" in any case. A stored id
		// with no password makes the code call Config.userAdd with nulls.
		if (userid != null && !userid.equalsIgnoreCase("null")) {
			if (userpwd != null && !userpwd.equalsIgnoreCase("null")) {
					String url = Config.ServerApi + "login&mac="+ Config.mac
							+ "&ctype=&cid=" + 0;
					AjaxParams params = new AjaxParams();
					params.put("username", Config.getUserName(this));
					params.put("password", userpwd);
					HttpRequestCtrl.httpPost(this, url,  this, params, "login");
			} else {
				Config.userAdd(getApplicationContext(), null, null, null);
			}
		}
	}

	@Override
	public void onHttpSuccess(JSONObject obj, String type) {	
		// A null type is ignored, and types match without regard to case.
		if (type == null)
			return;
		if (type.equalsIgnoreCase("get_advertisement")) {
			try {
				JSONObject data_obj = obj.getJSONObject("data");
				String imgUrl = data_obj.getString("img");
				if (imgUrl != null) {
					TvImageView tiv_icon = (TvImageView) findViewById(R.id.tiv_icon);
					if(tiv_icon != null) {
						DisplayMetrics displayMetrics = getResources().getDisplayMetrics(); 
						int defaultWidth = displayMetrics.widthPixels; 
						int defaultHeight = displayMetrics.heightPixels; 
						// One dimension over the limit caps both, e.g. 2560x1440 becomes
						// 1920x1080, while 1280x720 is passed unchanged.
						if (defaultWidth > 1920 || defaultHeight > 1080) { 
							defaultWidth = 1920; 
							defaultHeight = 1080; 
						} 
						tiv_icon.configImageWH(defaultWidth, defaultHeight);
						tiv_icon.configImageUrl(imgUrl);
					}
					
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}else if (type.equalsIgnoreCase("login")) {
			
			int ret = obj.getIntValue("status");
			// Only status 0 stores the openId and token; other statuses are ignored.
			if (ret == 0){
				JSONObject data_obj = obj.getJSONObject("data");
				String msg = obj.getString("msg");
				String uid = data_obj.getString("uid");
				String userName = data_obj.getString("userName");
				
				String openid = data_obj.getString("openId");
				String token = data_obj.getString("token");
				
				XConstants.setCHUOpenId(openid);
				XConstants.setCHUToken(token);
				
				Log.v("ZY", "start login openId " + openid);
				
				
			}
		}
	}

	@Override
	public void onHttpFailed(String strMsg, String jsonStr) {
		
	}
}
