/*
 * Shows the detail screen of one event thread and lets the user mark it as a favorite, open its
 * comments and apply for it, driven by touch or remote D-pad keys. onCreate reads the thread id
 * and related extras, binds the views and calls load; onResume, while no user profile is held,
 * also requests the apply status, the profile and the favorite state. Every server reply returns
 * through onHttpSuccess or onHttpFailed keyed by a request-type string, which fill the views and
 * update shared flags such as threadInfo, mUserInfo, isFavorite, isFavRequest and check_applay.
 * Applying is a chain: startApplay needs a login, a loaded thread and a profile, then fetches the
 * delivery addresses, whose reply picks one and posts the application, whose reply marks the
 * button as applied.
 */
package com.ralvador.chbbs.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.WaitProgressDialog;
import com.ralvador.chbbs.detail.CommentsActivity;
import com.ralvador.chbbs.entity.AppInfo;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.login.LoginActivity;
import com.ralvador.chbbs.pointsclub.AddressItemInfo;
import com.ralvador.chbbs.pointsclub.UserInfo;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.ralvador.chbbs.trial.TrialSuccessActivity;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;
import com.x.views.LeftBar;
import com.x.views.RightBar;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.lang.StringEscapeUtils;

import reco.frame.tv.http.AjaxParams;
import reco.frame.tv.view.TvButton;
import reco.frame.tv.view.TvImageView;

/**
 * Acts as its own HTTP callback, so each request passes this activity plus a type tag that
 * onHttpSuccess and onHttpFailed switch on.
 */
public class ActivityDetail extends Activity implements HttpRequestInterface{
	/**
	 * Thread id from the launching intent; 0 means none was given, and load then sends no request.
	 */
	private int tid = 0;
	private int kind = 0;
	private WebView mContentWebView = null;
	private LeftBar mCollect;
	private RightBar mShowComments;
	private TvImageView mCover;
	private TextView mTvTitle, mTvCount, mTvType, mTvAddr, mTvSex, mTvTimeLine, mTvPrize, mTvRule, mTvContinueTime;
	private TvButton mTvbOK;
	private AppInfo threadInfo = null;
	private WaitProgressDialog waitDialog;
	private LinearLayout mBottomView;
	private NormalScrollView mScrollView;
	private UserInfo mUserInfo = null;
	/**
	 * Set once the server or the apply flow reports this user already applied; startApplay then
	 * only shows a toast.
	 */
	private boolean check_applay = false;
	/**
	 * Applicant count passed in by the caller, shown until the loaded thread supplies its own
	 * count.
	 */
	private String applay_num = "0";
	/**
	 * 0 means the event is still open; any other value, passed in or set when a favorite's end
	 * time has passed, shows the button as finished and stops the bottom bar from toggling.
	 */
	private int activity_type = 0;
	/**
	 * Reads the extras before setContentView, so the fields are set before any listener or request
	 * uses them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if(bundle != null){
	        tid = bundle.getInt("tid");
	        kind = bundle.getInt("kind");
	        applay_num = bundle.getString("applaynum");
	        activity_type = bundle.getInt("activity_type");
	        // Only the exact extra value "favorite" enables the end-time check done after the
	        // thread loads.
	        if(bundle.getString("from") != null && bundle.getString("from").equals("favorite")) {
				fromFavorite = true;
			}
        }
        setContentView(R.layout.ac_activity_detail);

        mContentWebView = (WebView)findViewById(R.id.content);
        // Color 0 has zero alpha, so the web content is drawn over the layout background.
        mContentWebView.setBackgroundColor(0);        
        mCollect = (LeftBar)findViewById(R.id.leftbar);
        mCollect.setUpText(getString(R.string.press_left));
        mCollect.setDownText(getString(R.string.vote));
        mShowComments = (RightBar)findViewById(R.id.rightbar);
        mShowComments.setUpText(getString(R.string.press_right));
        mShowComments.setDownText(getString(R.string.show_comments));
        mShowComments.getDownImage().setVisibility(View.GONE);
        mShowComments.setVisibility(View.VISIBLE);
        mCover = (TvImageView)findViewById(R.id.cover);
        mTvTitle = (TextView)findViewById(R.id.title);
        mTvTimeLine = (TextView)findViewById(R.id.activity_timeline);
        mTvType = (TextView)findViewById(R.id.activity_type);
        mTvAddr = (TextView)findViewById(R.id.activity_addr);
        mTvPrize = (TextView)findViewById(R.id.activity_prize);
        mTvRule = (TextView)findViewById(R.id.activity_rule);
        mTvSex = (TextView)findViewById(R.id.activity_sex_txt);
        mTvCount = (TextView)findViewById(R.id.activity_count);
        mTvContinueTime = (TextView)findViewById(R.id.continue_time);
        mTvbOK = (TvButton)findViewById(R.id.applay_btn);
        mTvbOK.setBoarder(XConstants.NORMAL_BORDER);
        mScrollView = (NormalScrollView)findViewById(R.id.scrollView);
        mBottomView = (LinearLayout)findViewById(R.id.bottom_view);
        // The bottom apply bar starts hidden; the scroll listener shows it only once the scroll
        // has stopped with the apply button out of view.
        mBottomView.setVisibility(View.GONE);
        
        mScrollView.setOnScrollListener(new NormalScrollView.OnScrollListener() {
			
			@Override
			public void onScrollChanged(int l, int t, int oldl, int oldt) {
			}
			
			// The else below binds to the inner if, so nothing is toggled unless activity_type is
			// 0 and the reported state is 0.
			@Override
			public void onScrollStateChanged(NormalScrollView view, int scrollState) {
				// show the bottom apply bar only while the apply button is scrolled out of view
				if(activity_type == 0 && scrollState == 0)
				if(isViewVisible(mTvbOK)) {
					if(mBottomView.getVisibility() == View.VISIBLE) {
						mBottomView.setVisibility(View.GONE);
					}
				}else {
					if(mBottomView.getVisibility() != View.VISIBLE) {
						mBottomView.setVisibility(View.VISIBLE);
					}
				}
			}
			
			@Override
			public void onBottomArrived() {
			}
		});
        
        // The apply button stays hidden until the viewthread reply has filled the screen.
        mTvbOK.setVisibility(View.GONE);
        mTvCount.setText(applay_num);
        load();
	}
	
	/**
	 * isFavorite is the last known server state; isFavoriteGet turns true after the first
	 * favorite_is reply, and pressCollect refuses to act before that.
	 */
	private boolean isFavorite = false;
	private boolean isFavoriteGet = false;
	private boolean fromFavorite = false;
	
	/**
	 * Asks the server whether this thread is a favorite only for a logged-in user; a stored id of
	 * null or the text "null" counts as logged out.
	 */
	public void checkIsFavorite(){
    	String uid = Config.getUserId(getApplicationContext());
    	if(uid != null && !uid.equals("null")){
    		String url = Config.ServerApi + "favorite_is&type=tid&id=" + tid;
    		HttpRequestCtrl.httpRequest(this, url, this, "favorite_is");
    	}
	}

	/**
	 * Picks the profile endpoint by whether a password is stored; the two replies use different
	 * field names and are parsed by separate branches of onHttpSuccess.
	 */
	private void getUserInfo(){
		String uid = Config.getUserId(getApplicationContext());		
		if(uid != null && !uid.equals("null")){
			String password = Config.getUserPassword(getApplicationContext());
			if(password != null && !password.equals("null")){
				String url = XConstants.X_NEW_USERINFO_GET;
				HttpRequestCtrl.httpRequest(this, url, this, "user_info_new");
				
			}else{
				String url = Config.ServerApi + "user_info";
				HttpRequestCtrl.httpRequest(this, url, this, "user_info");
			}
		}
	}
	
	/**
	 * Shows the wait dialog before requesting the thread; the viewthread branches of both
	 * callbacks dismiss it.
	 */
	private void load(){
		if(tid != 0){
			if(waitDialog == null){
				waitDialog = new WaitProgressDialog(this);
			}
			if(waitDialog != null && !waitDialog.isShowing()){
				waitDialog.show();
			}
			String url = Config.ServerApi + "viewthread&tid=" + tid + "&mac=" + Config.mac + "&kind=" + kind;
			HttpRequestCtrl.httpRequest(this, url, this, "viewthread");
		}
	}
	
	/**
	 * A status of 1 in the reply marks the user as already applied and disables the apply button.
	 */
	private void checkActivityApply(){
		String id = Config.getUserId(this.getApplicationContext());
		if(id != null && ! id.equals("null")){
			String url = Config.ServerApi + "check_activity&tid=" + tid;
			HttpRequestCtrl.httpRequest(this, url, this, "check_activity");
		}
	}
	
	/**
	 * Click handler dispatching by view id; the apply button and the bottom bar both lead to
	 * startApplay.
	 */
	public void onButton(View v){
		switch(v.getId()){
		case R.id.leftbar:
			pressCollect(v);
			break;
		case R.id.applay_btn:
			startApplay();
			break;
		case R.id.bottom_view:
			startApplay();
			break;
		case R.id.rightbar:
			showComments(v);
			break;
		}
	}

	/**
	 * Compares the view's hit rectangle with the visible window of the scroll view, both in
	 * scrolled-content coordinates. Example: scrollY 300 and height 600 give a window from 300 to
	 * 900, so a button whose top is at 950 does not intersect and counts as hidden.
	 */
	private boolean isViewVisible(View view) {
		Rect bounds = new Rect();
		view.getHitRect(bounds);
		Rect scrollBounds = new Rect(mScrollView.getScrollX(), mScrollView.getScrollY(), mScrollView.getScrollX() + mScrollView.getWidth(), mScrollView.getScrollY() + mScrollView.getHeight());
		return Rect.intersects(scrollBounds, bounds);
	}

	/**
	 * Reuses or creates the wait dialog, which stays up through the address reply and the
	 * application post until a final reply or failure dismisses it.
	 */
	private void getAddressList(){
		if(waitDialog == null){
			waitDialog = new WaitProgressDialog(this);
		}
		if(waitDialog != null && !waitDialog.isShowing())
			waitDialog.show();
		// The mall token and openId from XConstants identify the user to the address service.
		String uri = "https://api.mall.example/v2/user/getDeliveryAddrList?" +
				"token=" + XConstants.getCHUToken() + 
				"&openId=" + XConstants.getCHUOpenId() + 
				"&livemode=1";
		HttpRequestCtrl.httpRequestNoRetry(this, uri, this, "mall_get_address");
	}
	
	/**
	 * Checks in order: login, loaded thread, not yet applied, profile present; only when all pass
	 * does the address lookup start.
	 */
	private void startApplay(){
		String id = Config.getUserId(this.getApplicationContext());
		if(id != null && ! id.equals("null")){
			if(threadInfo == null){
				Toast.makeText(this, R.string.product_detail_none, Toast.LENGTH_SHORT).show();
			}else{
				if(check_applay){
					Toast.makeText(this, R.string.applayed, Toast.LENGTH_SHORT).show();
				}else{
					// Without a profile the request is sent and the user is told; a later press,
					// once the profile has arrived, proceeds to the address lookup.
					if(mUserInfo == null){
						getUserInfo();
						Toast.makeText(this, R.string.user_info_null, Toast.LENGTH_SHORT).show();
					}else{
						getAddressList();
					}
					
				}
			}
		}else{
			//if not login, start LoginScreen fist
			Intent toNextIntent = new Intent();
			toNextIntent.setClass(this, LoginActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", "activity_applay");
			bundle.putInt("cid", tid);
			toNextIntent.putExtras(bundle);
			startActivityForResult(toNextIntent, 0);
		}
	}
	
	/**
	 * Maps remote keys: left toggles the favorite, right opens comments, center or enter applies
	 * only while the bottom bar is visible.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch(keyCode){
		case KeyEvent.KEYCODE_DPAD_LEFT:
			pressCollect(mCollect);
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			showComments(mShowComments);
			break;
		// When the bottom bar is hidden these keys fall through to the default case, so the
		// framework handles them, for example to click the focused button.
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			if(mBottomView.getVisibility() == View.VISIBLE) {
				startApplay();
				break;
			}
		default:
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
	
	/**
	 * Author id and hide-reply flag copied from the loaded thread and passed on to the comments
	 * screen.
	 */
	private String mAuthorId = null;
	private boolean mHideReply = false;
	public void showComments(View v){
		Intent toNextIntent = new Intent();
		toNextIntent.setClass(this, CommentsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("tid", tid);
		if(mAuthorId != null)
			bundle.putString("author", mAuthorId);
		bundle.putBoolean("hideReply", mHideReply);
		toNextIntent.putExtras(bundle);
		startActivityForResult(toNextIntent, 0);
	}
	
	/**
	 * True while a favorite add or delete is pending; every outcome of those requests clears it,
	 * so double presses cannot send two requests.
	 */
	private boolean isFavRequest = false;
	/**
	 * Sends favorite_del or favorite_add depending on the current state; the button text and icon
	 * change only after the server confirms.
	 */
	public void pressCollect(View v){
		String uid = Config.getUserId(getApplicationContext());
		if(uid != null && !uid.equals("null")){
			//if has loggin
			if(!isFavoriteGet){
				Toast.makeText(this, R.string.favorite_check_not_finish, Toast.LENGTH_SHORT).show();
			}else if(threadInfo == null){
				Toast.makeText(this, R.string.detail_not_get_yet, Toast.LENGTH_SHORT).show();
			}else if(isFavRequest){
				
			}else{
				isFavRequest = true;
				if(isFavorite){
					String url = Config.ServerApi + "favorite_del&type=tid&id=" + tid;
					HttpRequestCtrl.httpRequest(this, url, this, "favorite_del");
				}else{
					String url = Config.ServerApi + "favorite_add&type=tid&id=" + tid;
					HttpRequestCtrl.httpRequest(this, url, this, "favorite_add");
				}
			}
			
		}else{
			Intent toNextIntent = new Intent();
			toNextIntent.setClass(this, LoginActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", "activity_is_favorite");
			bundle.putInt("cid", tid);
			toNextIntent.putExtras(bundle);
			startActivityForResult(toNextIntent, 0);
		}
	}
	
	/**
	 * Handles only the apply result request code; other codes and non-OK results are ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
		    Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK){
			switch(requestCode){
			case XConstants.ACTIVITY_RESULT_APLAY_ACTIVITY:
				boolean isApplayed = data.getBooleanExtra("aplay", false);
				String msgString = data.getStringExtra("result");
				if(isApplayed){
					mTvbOK.setEnabled(false);
					mTvbOK.setText(R.string.applayed_activity);
					// Adds one to the count currently shown, so applying from "12" shows "13"
					// without reloading the thread.
					String oldcount = mTvCount.getText().toString();
					if(oldcount != null){
						int count = Integer.parseInt(oldcount);
						count = count + 1;
						mTvCount.setText("" + count);
					}
					check_applay = true;
					if(msgString == null) msgString = getString(R.string.activity_aplay_success);
					Toast.makeText(this, msgString, Toast.LENGTH_SHORT).show();
				}else{
					if(msgString == null) msgString = getString(R.string.activity_aplay_failed);
					Toast.makeText(this, msgString, Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				
				break;
			}
		}
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	/**
	 * Runs the checks on every resume until a profile arrives, so returning from the login screen
	 * repeats them with the new login.
	 */
	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
		if(mUserInfo == null){
			checkActivityApply();
			getUserInfo();
			checkIsFavorite();
		}		
	}

	/**
	 * Any exception thrown while parsing a reply is caught at the bottom, which cleans up only for
	 * the thread, apply, favorite and address types.
	 */
	@Override
	public void onHttpSuccess(JSONObject obj, String type) {
		if(type != null){
			try{
				// Builds the profile from the older endpoint, which also returns the user id and
				// email.
				if(type.equals("user_info")){
					int status = obj.getIntValue("status");
					if(status == 0){
						JSONObject jsonObjs = obj.getJSONObject("data");
						
						mUserInfo = new UserInfo();
						String hb = jsonObjs.getString("hb");
						mUserInfo.setHB(Integer.parseInt(hb));
						mUserInfo.setUserId(jsonObjs.getString("uid"));
						mUserInfo.setUserName(jsonObjs.getString("username"));
						mUserInfo.setEmail(jsonObjs.getString("email"));
						mUserInfo.setIntegral(jsonObjs.getString("credits"));
						mUserInfo.setPhone(jsonObjs.getString("userphone"));						
						mUserInfo.setProvince(jsonObjs.getString("resideprovince"));
						mUserInfo.setCity(jsonObjs.getString("residecity"));
						mUserInfo.setDistrict(jsonObjs.getString("residedist"));
						mUserInfo.setCommunity(jsonObjs.getString("residecommunity"));
						mUserInfo.setDetailAddr(jsonObjs.getString("residesuite"));
					}
				}else if(type.equals("user_info_new")){
					int status = obj.getIntValue("status");
					if(status == 0){
						JSONObject jsonObjs = obj.getJSONObject("data");
						
						String hb = jsonObjs.getString("hb");
						mUserInfo = new UserInfo();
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
					}
				}else if(type.equals("viewthread")){
					if(waitDialog != null && waitDialog.isShowing()){
						waitDialog.dismiss();
					}
					JSONObject jsonObjs = obj.getJSONObject("data");
					String aTitle = jsonObjs.getString("subject");
					if(aTitle != null && !aTitle.isEmpty()) {
						aTitle = StringEscapeUtils.unescapeHtml(aTitle);
					}
					if(aTitle == null){
						aTitle = "";
					}
					mTvTitle.setText(aTitle);
					threadInfo = new AppInfo();
					threadInfo.id = jsonObjs.getIntValue("tid");
					threadInfo.num = jsonObjs.getIntValue("tid");
					threadInfo.title = jsonObjs.getString("subject");
					threadInfo.name = jsonObjs.getString("name");
					threadInfo.views = jsonObjs.getIntValue("views");
					threadInfo.replies = jsonObjs.getIntValue("replies");
					threadInfo.dateline = jsonObjs.getString("dateline");
					threadInfo.authorId = jsonObjs.getString("authorid");
					// hideReply comes from XConstants.getStatus applied to the top-level status
					// with argument 2.
					threadInfo.hideReply = XConstants.getStatus(obj.getIntValue("status"), 2);
					mAuthorId = threadInfo.authorId;
					mHideReply = threadInfo.hideReply;
					threadInfo.imageUrl = jsonObjs.getString("avatar");
					threadInfo.kind = kind;
					JSONObject specialObjs = obj.getJSONObject("special");
					mTvType.setText(specialObjs.getString("class"));
					mTvTimeLine.setText(specialObjs.getString("date"));
					mTvAddr.setText(specialObjs.getString("place"));
					// The event thumbnail replaces the avatar as the stored image URL and is shown
					// as the cover.
					threadInfo.imageUrl = specialObjs.getString("thumb");
					mCover.configImageUrl(threadInfo.imageUrl);
					String applyNum = specialObjs.getString("applynumber");
					mTvCount.setText(applyNum);
					String gender = specialObjs.getString("gender");
					mTvSex.setText(gender);
					String contentString = jsonObjs.getString("message");
					// The post body is wrapped by XConstants.configWholeWebThings and loaded
					// without a base URL; the web view is made non-focusable so D-pad focus stays
					// on the native controls.
					String wholeString = XConstants.configWholeWebThings(contentString);
					mContentWebView.loadDataWithBaseURL(null, wholeString, "text/html", "utf-8", null);
					mContentWebView.setFocusable(false);
					// If the favorite state is already known as true the bar is updated now;
					// otherwise it is requested again.
					if(isFavorite){
						mCollect.setDownText(getString(R.string.cancel_vote));
						mCollect.setDownImg(R.drawable.x_icon_good_light);
					}else{
						checkIsFavorite();
					}
					// when opened from favorites, mark the activity finished once its end time has passed
					if(fromFavorite) {
						long currentTime = System.currentTimeMillis();
						String dateString = specialObjs.getString("date");
						if(dateString != null) {
							// Finds the end time in the date text. For "YYYY-MM-DD
							// hh:mm-YYYY-MM-DD hh:mm" the first dash precedes the first colon, so
							// the start time's colon is kept; cutting after the next dash leaves
							// the end time. With a label such as "x: " in front, the first colon
							// is the label's, so the search moves to the first colon after the
							// first dash.
							int index = dateString.indexOf(":");
							int index2 = dateString.indexOf("-");
							if(index2 > index) {
								index = dateString.indexOf(":",index2);
							}
							if(index >= 0) {
								dateString = dateString.substring(index);
								if(dateString != null && dateString.length() > 0) {
									index = dateString.indexOf("-");
									if(index >= 0) {
										dateString = dateString.substring(index+1);
										// parse reads only the leading part matching the pattern;
										// a parse failure is caught and printed, leaving
										// activity_type unchanged.
										SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
										Date date = new Date();
										try {
											date = sdf.parse(dateString);
											if(System.currentTimeMillis() > date.getTime()) {
												activity_type = 1;
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}
							}
						}						
					}
					// A finished event keeps its button visible but disabled, with the duration
					// label hidden.
					if(activity_type != 0) {
						mTvbOK.setText(R.string.activity_finished);
						mTvbOK.setEnabled(false);
						mTvContinueTime.setVisibility(View.GONE);
					}
					// Showing and focusing the button last gives the remote an initial target once
					// content exists.
					mTvbOK.setVisibility(View.VISIBLE);
					mTvbOK.requestFocus();
				}else if(type.equals("check_activity")){
					int status = obj.getIntValue("status");
					if(status == 1){
						mTvbOK.setEnabled(false);
						mTvbOK.setText(R.string.applayed_activity);
						check_applay = true;
					}
				}else if(type.equals("applay_activity")){
					if(waitDialog != null && waitDialog.isShowing()){
						waitDialog.dismiss();
					}
					try{
						String msg = obj.getString("data");
						if (obj.getIntValue("status") == 0) {
							// 转发到申请成功页面
							Intent i = new Intent(this, TrialSuccessActivity.class);
							startActivity(i);
							
							mTvbOK.setEnabled(false);
							mTvbOK.setText(R.string.applayed_activity);
							check_applay = true;
						} else {
							if(msg == null || msg.isEmpty())
								msg = getString(R.string.aplay_failed);
							Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}else if(type.equals("favorite_is")){
					isFavoriteGet = true;
					String result = obj.getString("isFav");
					if(result != null && result.equals("1")){
						isFavorite = true;
					}else{
						isFavorite = false;
					}
					if(isFavorite){
						mCollect.setDownText(getString(R.string.cancel_vote));
						mCollect.setDownImg(R.drawable.x_icon_good_light);
					}
				}else if(type.equals("favorite_del")){
	    			int status = obj.getIntValue("status");
	    			if(status == 0){
	    				mCollect.setDownText(getString(R.string.vote));
	    				mCollect.setDownImg(R.drawable.x_icon_good);
	    				isFavorite = false;
	    			}else{
	    				String cause = obj.getString("data");
	    				if(cause != null && !cause.isEmpty()){
	    					Toast.makeText(this, cause, Toast.LENGTH_SHORT).show();
	    				}
	    			}
	    			isFavRequest = false;
				}else if(type.equals("favorite_add")){
					int status = obj.getIntValue("status");
					if(status == 0){
						mCollect.setDownText(getString(R.string.cancel_vote));
						mCollect.setDownImg(R.drawable.x_icon_good_light);
						isFavorite = true;
					}else{
						String cause = obj.getString("data");
						if(cause != null && !cause.isEmpty()){
							Toast.makeText(this, cause, Toast.LENGTH_SHORT).show();
						}
					}
					isFavRequest = false;
				}else if("mall_get_address".equalsIgnoreCase(type)) {
					JSONArray jsonObjs = obj.getJSONArray("data");
					JSONObject jsonObj;
					AddressItemInfo addr;
					ArrayList<AddressItemInfo> mAddrList = new ArrayList<AddressItemInfo>();
					mAddrList.clear();
					// Entries that are null or not JSON objects are skipped rather than aborting
					// the list.
					for(int i=0; i<jsonObjs.size(); i++){
						try{
							jsonObj = (JSONObject) jsonObjs.get(i);
							if(jsonObj == null) continue;
						}catch(Exception e){
							continue;
						}

						addr = new AddressItemInfo();
						addr.setName(jsonObj.getString("linkmanName"));
						addr.setPhone(jsonObj.getString("linkmanTel"));
						addr.setId(jsonObj.getString("id"));
						addr.setRegionCodes(jsonObj.getString("regionCodes"));
						addr.setIsDefault(jsonObj.getIntValue("isDefault"));
						addr.setPostCode(jsonObj.getString("lPostcode"));
						addr.setAlias(jsonObj.getString("alias"));
						addr.setEmail(jsonObj.getString("email"));
						
						addr.setProvice(jsonObj.getString("lProvince"));
						addr.setCity(jsonObj.getString("lCity"));
						addr.setDistrict(jsonObj.getString("lArea"));						
						addr.setStreet(jsonObj.getString("street"));
						addr.setAddrDetail(jsonObj.getString("addrDetail"));
						addr.setMark(jsonObj.getIntValue("mark"));
						addr.setTel("" + jsonObj.getString("tel"));

						mAddrList.add(addr);
					}		
					
					// Scans from the end, so the last entry flagged default wins. Example: flags
					// 0, 1, 1 give index 2; flags all 0 fall back to the last entry; an empty list
					// leaves no choice.
					int defaultIndex = -1;
					for(int i=mAddrList.size()-1; i>=0; i--) {
						if(mAddrList.get(i).getIsDefault() == 1) {
							defaultIndex = i;
							break;
						}
					}
					AddressItemInfo choosenAddr = null;
					if(defaultIndex >= 0 && defaultIndex < mAddrList.size()) {
						choosenAddr = mAddrList.get(defaultIndex);
					} else {
						defaultIndex = mAddrList.size() - 1;
						if(defaultIndex >= 0) {
							choosenAddr = mAddrList.get(defaultIndex);
						}
					}
					
					String addrString;
					String uName = null, uPhone = null;
					
					Log.v("ZY", "default addr " + XConstants.getDefaultAddr() + ";choose " + (choosenAddr==null ? "" : choosenAddr.getAddress()));

					if(choosenAddr != null) {
						addrString = choosenAddr.getAddress();
						uName = choosenAddr.getName();
						uPhone = choosenAddr.getPhone();
					} else {
						// With no stored address, the address comes from XConstants.getDefaultAddr
						// and the contact from the profile, preferring the real name unless it is
						// empty or "null".
						addrString = XConstants.getDefaultAddr();
						if(mUserInfo != null) {
							uName = mUserInfo.getRealName();
							if(uName == null || uName.isEmpty() || uName.equalsIgnoreCase("null"))
								uName = mUserInfo.getUserName();
							uPhone = mUserInfo.getPhone();
						}
					}
					
					// All three values are required; if any is missing the dialog is closed and
					// the user is told the info is incomplete, with no post sent.
					if(uName == null || uName.isEmpty() || uPhone == null || uPhone.isEmpty() || 
							addrString == null || addrString.isEmpty()) {
						if(waitDialog != null && waitDialog.isShowing()){
							waitDialog.dismiss();
						}
						Toast.makeText(this, getString(R.string.info_short), Toast.LENGTH_SHORT).show();
						return;
					}

					// threadInfo is non-null here because startApplay only starts the address
					// lookup after the thread has loaded.
					String url = Config.ServerApi + "applay_activity&tid=" + threadInfo.getId() + "&mac=" + Config.mac;

					// Each value is URL-encoded before being put in the form parameters.
					AjaxParams params = new AjaxParams();
					params.put("username", URLEncoder.encode(uName));
					params.put("userphone", URLEncoder.encode(uPhone));
					params.put("address", URLEncoder.encode(addrString));				
					HttpRequestCtrl.httpPost(this, url, this, params, "applay_activity");
				}
				
			}catch(Exception e){
				// For user_info, check_activity and favorite_is a parse error is dropped silently,
				// leaving the previous state.
				if(type.equals("viewthread")){
					if(waitDialog != null && waitDialog.isShowing()){
						waitDialog.dismiss();
					}
					Toast.makeText(this, R.string.detail_load_failed, Toast.LENGTH_LONG).show();
				}else if(type.equals("applay_activity")){
					if(waitDialog != null && waitDialog.isShowing()){
						waitDialog.dismiss();
					}
					Toast.makeText(this, getString(R.string.aplay_failed), Toast.LENGTH_SHORT).show();
				}else if(type.equals("favorite_add") || type.equals("favorite_del")){
					isFavRequest = false;
				}else if(type.equals("mall_get_address")) {
					if(waitDialog != null && waitDialog.isShowing()){
						waitDialog.dismiss();
					}
					Toast.makeText(this, getString(R.string.aplay_failed), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}




	/**
	 * Network failures mirror the parse-error cleanup; apply failures prefer the message supplied
	 * by the request layer.
	 */
	@Override
	public void onHttpFailed(String strMsg, String type) {
		if(type != null){
			if(type.equals("viewthread")){
				if(waitDialog != null && waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				Toast.makeText(this, R.string.detail_load_failed, Toast.LENGTH_LONG).show();
			}else if(type.equals("applay_activity")){
				if(waitDialog != null && waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				Toast.makeText(this, strMsg!=null && !strMsg.isEmpty() ? strMsg : getString(R.string.aplay_failed), Toast.LENGTH_SHORT).show();
			}else if(type.equals("favorite_add") || type.equals("favorite_del")){
				isFavRequest = false;
			}else if(type.equals("mall_get_address")) {
				if(waitDialog != null && waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				Toast.makeText(this, getString(R.string.aplay_failed), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * When the favorite state is known and false, back returns RESULT_OK with favorite=false so
	 * the launching screen can learn that the item is no longer a favorite; otherwise back behaves
	 * normally.
	 */
	@Override
	public void onBackPressed() {
		if(!isFavorite && isFavoriteGet) {
			Intent resultIntent = new Intent();
            resultIntent.putExtra("favorite", isFavorite);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
		} else {
			super.onBackPressed();
		}
		
	}

}
