/*
 * Shows one forum thread, fetched with the tid and kind from the launching intent, and lets the
 * user favorite it or open its comments. onCreate binds the views and sends a "viewthread"
 * request, and each onResume sends a "favorite_is" check when a user id is stored. Every reply
 * comes back through onHttpSuccess or onHttpFailed, which branch on the request tag and update the
 * shared flags isFavoriteGet, isFavorite and isFavRequest. pressCollect reads those flags to
 * choose between a toast, an add or delete request, or the login screen. The D-pad left and right
 * keys reach the same actions as the two bars.
 */
package com.ralvador.chbbs.detail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.WaitProgressDialog;
import com.ralvador.chbbs.entity.AppInfo;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.login.LoginActivity;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;
import com.x.view.CircularImage;
import com.x.views.LeftBar;
import com.x.views.RightBar;

import org.apache.commons.lang.StringEscapeUtils;

public class TopicDetailActivity extends Activity implements
		HttpRequestInterface {

	private WaitProgressDialog waitDialog;// 等待窗口
	/**
	 * Thread id from the intent extras; 0 means none was given, and load then sends nothing.
	 */
	private int tid = 0;
	private int kind = 0;
	private TextView mTitle = null;
	private TextView mAuthor = null;
	private TextView mPublishTime = null;
	private CircularImage mHeadLogo = null;
	private WebView mContentWebView = null;
	/**
	 * Set only after a viewthread reply parses; pressCollect refuses to act while it is still
	 * null.
	 */
	private AppInfo threadInfo = null;
	private LeftBar mCollect = null;
	private RightBar mShowComments = null;
	private boolean isFavorite = false;
	/**
	 * True once a favorite_is reply arrives; until then the favorite state is unknown and
	 * pressCollect only shows a toast.
	 */
	private boolean isFavoriteGet = false;
	private boolean isDetailGet = false;
	/**
	 * Blocks a second add or delete while one is pending; every outcome of those requests
	 * (success, server error, exception or network failure) clears it.
	 */
	private boolean isFavRequest = false;
	/**
	 * Filled from the viewthread reply and passed on by showComments; before that reply no author
	 * is sent and hideReply goes as false.
	 */
	private String mAuthorId = null;
	private boolean mHideReply = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		if(bundle != null){
			// Bundle.getInt returns 0 for a missing key, so an intent without tid leaves the
			// screen unloaded.
			tid = bundle.getInt("tid");
			kind = bundle.getInt("kind");
		}
		setContentView(R.layout.ac_topic_detail);
		initUI();
		load();
	}
	
	@SuppressWarnings("deprecation")
	private void initUI(){
		mTitle = (TextView)findViewById(R.id.title);
		mHeadLogo = (CircularImage)findViewById(R.id.author_photo);
		mAuthor = (TextView)findViewById(R.id.author_name);
		mPublishTime = (TextView)findViewById(R.id.publish_time);
		mContentWebView = (WebView)findViewById(R.id.content);
		// Transparent background so the layout behind shows through, and the page is kept out of
		// D-pad focus.
		mContentWebView.setBackgroundColor(0);
		mContentWebView.setFocusable(false);
		
		mCollect = (LeftBar)findViewById(R.id.collect);
		mCollect.setUpText(getString(R.string.press_left));
		mCollect.setDownText(getString(R.string.vote));
		mShowComments = (RightBar)findViewById(R.id.show_comment);
		mShowComments.setUpText(getString(R.string.press_right));
		mShowComments.setDownText(getString(R.string.show_comments));
		mShowComments.getDownImage().setVisibility(View.GONE);
	}
	
	private void load(){
		if(tid != 0){
			if (waitDialog == null) {
				waitDialog = new WaitProgressDialog(this);
			}
			// The dialog stays up until the viewthread reply or failure dismisses it.
			if (waitDialog != null && !waitDialog.isShowing()) {
				waitDialog.show();
			}
			String url = Config.ServerApi + "viewthread&tid=" + tid + "&mac="+ Config.mac + "&kind=" + kind;					
			HttpRequestCtrl.httpRequest(this, url, this, "viewthread");
		}
	}
	
	public void checkIsFavorite(){
		String uid = Config.getUserId(getApplicationContext());
		// A stored id that is null or the text "null" counts as logged out, and no check is sent.
		if(uid != null && !uid.equals("null")){
			String url = Config.ServerApi + "favorite_is&type=tid&id=" + tid;
			HttpRequestCtrl.httpRequest(this, url, this, "favorite_is");
		}
	}
	
	public void showComments(View v){
		Intent toNextIntent = new Intent();
		toNextIntent.setClass(this, CommentsActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("tid", tid);
		if(mAuthorId != null)
			bundle.putString("author", mAuthorId);
		bundle.putBoolean("hideReply", mHideReply);
		toNextIntent.putExtras(bundle);
		// Opened for result with request code 0.
		startActivityForResult(toNextIntent, 0);
	}
	
	public void pressCollect(View v){
		String uid = Config.getUserId(getApplicationContext());
		if(uid != null && !uid.equals("null")){
			// Checks run in order: favorite status known, detail loaded, no request pending; a
			// press while a request is pending does nothing.
			if(!isFavoriteGet){
				Toast.makeText(this, R.string.favorite_check_not_finish, Toast.LENGTH_SHORT).show();
			} else if(threadInfo == null){
				Toast.makeText(this, R.string.detail_not_get_yet, Toast.LENGTH_SHORT).show();
			} else if(!isFavRequest){
				isFavRequest = true;
				// Deletes when already a favorite, otherwise adds with the user id; the reply, not
				// this call, flips isFavorite.
				if(isFavorite){
					String url = Config.ServerApi + "favorite_del&type=tid&id=" + tid;
					HttpRequestCtrl.httpRequest(this, url, this, "favorite_del");
				} else{
					String url = Config.ServerApi + "favorite_add&type=tid&id=" + tid + "&userid=" + Config.getUserId(getApplicationContext());
					HttpRequestCtrl.httpRequest(this, url, this, "favorite_add");
				}
			}
		} else{
			// Logged out: opens login with the thread id as cid; onResume sends a new favorite
			// check on return.
			Intent toNextIntent = new Intent();
			toNextIntent.setClass(this, LoginActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", "artical_favorite");
			bundle.putInt("cid", tid);
			toNextIntent.putExtras(bundle);
			startActivityForResult(toNextIntent, 0);
		}
	}
	
	@Override
	public void onBackPressed() {
		// With the status known and not a favorite, the screen finishes with RESULT_OK and
		// favorite=false; otherwise the default back action applies and the result stays at
		// Activity's default.
		if(!isFavorite && isFavoriteGet){
			Intent resultIntent = new Intent();
			resultIntent.putExtra("favorite", isFavorite);
			this.setResult(RESULT_OK, resultIntent);
			this.finish();
		} else{
			super.onBackPressed();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// D-pad left and right are consumed here; every other key goes to the default handling.
		boolean ret = true;
		switch(keyCode){
			case KeyEvent.KEYCODE_DPAD_LEFT: 
				pressCollect(mCollect);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT: 
				showComments(mShowComments);
				break;
			default:
				ret = super.onKeyDown(keyCode, event);
				break;
		}
		
		return ret;
	}	
	
	@Override
	protected void onPause() {
		// Umeng analytics session end, paired with onResume.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
		// Runs on every return to the screen, the first one after onCreate included, so the
		// favorite state is refreshed after login or the comments screen.
		checkIsFavorite();
	}
	
	@Override
	public void onHttpSuccess(JSONObject obj, String type) {
		if(type != null) {
			// 关闭等待框
			if(type.equals("viewthread") && waitDialog != null && waitDialog.isShowing()){
				waitDialog.dismiss();
			}
			
			try{
				if(type.equals("viewthread")) {
					JSONObject jsonObjs = obj.getJSONObject("data");
					String title = jsonObjs.getString("subject");
					// The subject may hold HTML entities, decoded here; a null subject becomes
					// empty text.
					if(title != null && !title.isEmpty())
						title = StringEscapeUtils.unescapeHtml(title);
					if(title == null)
						title = "";
					mTitle.setText(title);
					mAuthor.setText(jsonObjs.getString("author"));
					mPublishTime.setText(jsonObjs.getString("dateline"));
					mHeadLogo.configImageUrl(jsonObjs.getString("avatar"), R.drawable.icon_storm);
					
					threadInfo = new AppInfo();
					threadInfo.id = jsonObjs.getIntValue("tid");
					// Both id and num take the thread id.
					threadInfo.num = jsonObjs.getIntValue("tid");
					threadInfo.title = jsonObjs.getString("subject");
					threadInfo.name = jsonObjs.getString("name");
					threadInfo.views = jsonObjs.getIntValue("views");
					threadInfo.replies = jsonObjs.getIntValue("replies");
					threadInfo.dateline = jsonObjs.getString("dateline");
					threadInfo.imageUrl = jsonObjs.getString("avatar");
					threadInfo.authorId = jsonObjs.getString("authorid");
					// 评论设置
					threadInfo.hideReply = XConstants.getStatus(obj.getIntValue("status"), 2);
					mAuthorId = threadInfo.authorId;
					mHideReply = threadInfo.hideReply;
					threadInfo.kind = kind;
					
					// Same view as mContentWebView; the message is wrapped by configWholeWebThings
					// into a page and loaded as UTF-8 HTML with no base URL.
					WebView wb = (WebView)findViewById(R.id.content);
					String objMsg = jsonObjs.getString("message");
					String wholeString = XConstants.configWholeWebThings(objMsg);
					wb.loadDataWithBaseURL(null, wholeString, "text/html", "utf-8", null);
					wb.setFocusable(false);
					isDetailGet = true;
					
					// If the favorite check has already answered true, the bar is lit now;
					// otherwise another check is sent.
					if(isFavorite){
						mCollect.setDownText(getString(R.string.cancel_vote));
						mCollect.setDownImg(R.drawable.x_icon_good_light);
					} else{
						checkIsFavorite();
					}
				} else if(type.equals("favorite_is")){
					isFavoriteGet = true;
					String result = obj.getString("isFav");
					// Only "1" means favorite; any other value or a missing key means not.
					if(result != null && result.equals("1")){
						isFavorite = true;
					} else{
						isFavorite = false;
					}
					
					// A false result leaves the bar as it is; the unlit look comes from initUI or
					// a successful delete.
					if(isFavorite){
						mCollect.setDownText(getString(R.string.cancel_vote));
						mCollect.setDownImg(R.drawable.x_icon_good_light);
					}
				} else if(type.equals("favorite_del")){
					int status = obj.getIntValue("status");
					// Status 0 is success; otherwise the server's data text, when not empty, is
					// shown as a toast.
					if(status == 0){
						mCollect.setDownText(getString(R.string.vote));
						mCollect.setDownImg(R.drawable.x_icon_good);
						isFavorite = false;
					} else{
						String cause = obj.getString("data");
						if(cause != null && !cause.isEmpty())
							Toast.makeText(this, cause, Toast.LENGTH_SHORT).show();
					}
					isFavRequest = false;
				} else if(type.equals("favorite_add")){
					int status = obj.getIntValue("status");
					// Same handling as delete, but success lights the bar.
					if(status == 0){
						mCollect.setDownText(getString(R.string.cancel_vote));
						mCollect.setDownImg(R.drawable.x_icon_good_light);
						isFavorite = true;
					} else{
						String cause = obj.getString("data");
						if(cause != null && !cause.isEmpty())
							Toast.makeText(this, cause, Toast.LENGTH_SHORT).show();
					}
					isFavRequest = false;
				}
			} catch (Exception e) {
				// A parse error on the detail shows the load-failed toast, one on favorite_is is
				// ignored, and one on add or delete only unblocks pressCollect.
				if(type.equals("viewthread")){
					Toast.makeText(this, R.string.detail_load_failed, Toast.LENGTH_LONG).show();
				} else if(type.equals("favorite_is")){
					
				} else if(type.equals("favorite_add")
						|| type.equals("favorite_del")){
					isFavRequest = false;
				}
				
				e.printStackTrace();
			}
		}				
	}

	@Override
	public void onHttpFailed(String strMsg, String type) {
		if (type != null) {
			// Network failure handled per tag like the parse errors above, with the dialog also
			// closed for the detail.
			if(type.equals("viewthread")) {
				Toast.makeText(this, R.string.detail_load_failed, Toast.LENGTH_LONG).show();
				if (waitDialog != null && waitDialog.isShowing())
					waitDialog.dismiss();
			} else if(type.equals("favorite_is")){
				
			} else if(type.equals("favorite_add")
					|| type.equals("favorite_del")){
				isFavRequest = false;
			}
		}
	}
}
