/*
 * Shows the signed-in user's account. onCreate draws what it can from stored settings, then
 * requests "user_info" and, when a password is stored, a second profile call tagged
 * "user_info_new". onHttpSuccess fills one UserInfo from whichever replies arrive, in either
 * order, and publishes it as XConstants.globalUserInfo. Only the "user_info" reply redraws the
 * screen. Any exception while handling a reply is caught and ignored, and failures do nothing.
 */
package com.ralvador.chbbs.setting;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.pointsclub.UserInfo;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;
import com.x.view.CircularImage;

public class AccountActivity extends Activity implements HttpRequestInterface {
	private UserInfo mUserInfo = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_account);
		initTopbar();
		initUI();
		getUserInfo(); 
	}
   
	/**
	 * Before any reply mUserInfo is null, so only the avatar is drawn from the stored user id, and
	 * only if that id is not null or the text "null".
	 */
	private void initUI() {
		if(mUserInfo != null  ) {
			String name = null;
			// The name comes from the server data, with the stored name as fallback when it is
			// null, empty or "null". It is written back so the label shows the fallback.
			if( name == null || name.isEmpty() || name.equalsIgnoreCase("null") ) name = mUserInfo.getUserName();
			if(  name == null || name.isEmpty() || name.equalsIgnoreCase("null") ) name = Config.getUserName(getApplicationContext());   
			mUserInfo.setUserName(name);
			((TextView) findViewById(R.id.tv_name)).setText(mUserInfo.getUserName()+"")  ;
			((TextView) findViewById(R.id.tv_integral)).setText(mUserInfo.getIntegral()+""); 
			((TextView) findViewById(R.id.tv_coin)).setText(mUserInfo.getHB()+"" )  ;
			((TextView) findViewById(R.id.tv_phone)).setText(mUserInfo.getPhone()+"");
 			((TextView) findViewById(R.id.tv_email)).setText(mUserInfo.getEmail()+"");
			CircularImage logo = (CircularImage) findViewById(R.id.head_logo);
			// The avatar URL takes the uid and size=small; icon_storm is the placeholder.
			logo.configImageUrl(Config.RootUrl+"uc_server/avatar.php?uid="+mUserInfo.getUserId()+"&size="+"small", R.drawable.icon_storm, true);
		}else{
			String userid = Config.getUserId(this);
			if(userid != null && !userid.equals("null")){
				CircularImage logo = (CircularImage) findViewById(R.id.head_logo);
				logo.configImageUrl(Config.RootUrl+"uc_server/avatar.php?uid="+userid+"&size="+"small", R.drawable.icon_storm, true);
			}
		}
	}

	private void initTopbar() {
		((TextView) findViewById(R.id.tv_main)).setText(R.string.account_title);
		View secondView = findViewById(R.id.tv_second);
		secondView.setVisibility(View.GONE);
	}

	public void onButton(View v){
		switch (v.getId()) {
		case R.id.layout_topbar_left:
			finish();
			break;
		}
	}
	
	@Override
	protected void onPause() {
        MobclickAgent.onPause(this);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
        MobclickAgent.onResume(this);
		super.onResume();
	}

    
	/**
	 * 获取用户资料
	 * */
	public void getUserInfo(){
			// The type tag lets onHttpSuccess tell the two replies apart when a reply has no "api"
			// field.
			String url = Config.ServerApi+"user_info";
			HttpRequestCtrl.httpRequest(this, url, this,"user_info");
			
			String pwd = Config.getUserPassword(getApplicationContext());
			// The second request goes out only when a password is stored and is not the text
			// "null".
			if(pwd == null || pwd.equals("null")){}else{
				url = XConstants.X_NEW_USERINFO_GET;
				HttpRequestCtrl.httpRequest(this, url, this,"user_info_new");
			}
	  }
	
	@Override
	public void onHttpSuccess(JSONObject obj, String type) {
		try {
			obj.getIntValue("status");
			String api = obj.getString("api");
			
			// A reply with a non-empty "api" never reaches the user_info_new branch; it is used
			// only when it is "user_info" with status 0.
			if (api != null && !api.isEmpty()) {
				if (api.equalsIgnoreCase("user_info") && obj.getIntValue("status") == 0) {
				JSONObject jsonObjs = obj.getJSONObject("data");
				String hb = jsonObjs.getString("hb");
				if(mUserInfo == null){ mUserInfo = new UserInfo();}
				// parseInt throws on a missing or non-numeric "hb", and the catch below then
				// leaves the other fields unset.
				mUserInfo.setHB(Integer.parseInt(hb));
				mUserInfo.setUserId(jsonObjs.getString("uid"));
				mUserInfo.setUserName(jsonObjs.getString("username"));
				mUserInfo.setEmail(jsonObjs.getString("email"));
				mUserInfo.setIntegral(jsonObjs.getString("credits"));
				mUserInfo.setPhone(jsonObjs.getString("userphone"));
				XConstants.globalUserInfo = mUserInfo;
				initUI();
				}
				
			}else 
			if( type != null && type.equalsIgnoreCase("user_info_new") && obj.getIntValue("status") == 0) {
				JSONObject jsonObjs = obj.getJSONObject("data");
				String hb = jsonObjs.getString("hb");
				if(mUserInfo == null){ mUserInfo = new UserInfo();}
				mUserInfo.setHB(Integer.parseInt(hb));
				mUserInfo.setUserId(Config.getUserId(getApplicationContext()));
				mUserInfo.setUserName(jsonObjs.getString("username"));
				mUserInfo.setRealName(jsonObjs.getString("realname"));
				mUserInfo.setPhone(jsonObjs.getString("userphone"));
				mUserInfo.setProvince(jsonObjs.getString("province"));
				mUserInfo.setCity(jsonObjs.getString("city"));
				mUserInfo.setDistrict(jsonObjs.getString("dist"));
				
				mUserInfo.setCommunity(jsonObjs.getString("community"));
				mUserInfo.setDetailAddr(jsonObjs.getString("suite"));
				XConstants.globalUserInfo = mUserInfo;
			}
		} catch (Exception e) {

		}
	}

	@Override
	public void onHttpFailed(String strMsg , String type) {
		
	}
}
