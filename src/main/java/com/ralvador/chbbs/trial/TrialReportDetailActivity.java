/*
 * Shows the detail of one trial report passed in through the launching Intent under "data". The
 * report's title, author, time, avatar and short description fill the views at once, then a
 * "report_detail" request replaces the WebView body with the full article. When a user id is
 * stored, a "favorite_is" request fetches the favorite state, and pressCollect sends
 * "favorite_add" or "favorite_del" from it. Every reply comes back through onHttpSuccess or
 * onHttpFailed and is routed by the tag string given with its request, while isFavoriteGet and
 * isFavorite carry the favorite state between replies.
 */
package com.ralvador.chbbs.trial;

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
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.login.LoginActivity;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;
import com.x.view.CircularImage;
import com.x.views.LeftBar;
import com.x.views.RightBar;

public class TrialReportDetailActivity extends Activity implements
		HttpRequestInterface {

	// 帖子信息
	private TrialReportInfo dataInfo;

	// 帖子详细内容
	private TextView mTitle = null;// 标题
	private TextView mAuthor = null;// 作者
	private TextView mPublishTime = null;// 发表时间
	private CircularImage mHeadLogo = null;

	// 正文信息
	private WebView mContentWebView =  null;

	// 收藏 & 评论
	private LeftBar mCollect = null;
	private RightBar mShowComments = null;
	
	// 加载中等待框
	private WaitProgressDialog waitDialog = null;

	/**
	 * Changed only by a "favorite_is", "favorite_add" or "favorite_del" reply with status 0, never
	 * optimistically on a press.
	 */
	private boolean isFavorite = false;
	/**
	 * Becomes true only when a "favorite_is" reply arrives; until then pressCollect refuses to add
	 * or remove the favorite.
	 */
	private boolean isFavoriteGet = false;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 获取前一个页面传递的参数
		Intent intent = getIntent();
		if (intent != null) {
			dataInfo = (TrialReportInfo) intent.getSerializableExtra("data");
		}

		// The layout must be set before initViews, because findViewById returns views from it.
		setContentView(R.layout.ac_topic_detail);

		initViews();
	}

	private void initViews() {
		mTitle = (TextView) findViewById(R.id.title);	

		mHeadLogo = (CircularImage) findViewById(R.id.author_photo);
		
		mAuthor = (TextView) findViewById(R.id.author_name);	
		
		mPublishTime = (TextView) findViewById(R.id.publish_time);
				
		mContentWebView = (WebView) findViewById(R.id.content);
		// Colour 0 is fully transparent, letting the layout background show through the page.
		mContentWebView.setBackgroundColor(0); // 透明背景
		
		if (dataInfo != null) {
			mPublishTime.setText(dataInfo.getTimeLine());
			
			mTitle.setText(dataInfo.getTitle());
			// The short description is a placeholder until the "report_detail" reply swaps in the
			// full article through the same wrapper.
			String wholeString = XConstants.configWholeWebThings(dataInfo.getDesc());
			mContentWebView.loadDataWithBaseURL(null,
					wholeString, "text/html", "utf-8",
					null);
			// 正文不获取焦点
			mContentWebView.setFocusable(false);
			
			mHeadLogo.configImageUrl(dataInfo.getHeadLogo(),
					R.drawable.icon_storm);
			mAuthor.setText(dataInfo.getName());
		}
		
		mCollect = (LeftBar) findViewById(R.id.collect);
		mCollect.setUpText(getString(R.string.press_left));
		mCollect.setDownText(getString(R.string.vote));
		// Nothing else in this class makes the favorite bar visible again.
		mCollect.setVisibility(View.INVISIBLE);// 隐藏点赞按钮
		
		mShowComments = (RightBar) findViewById(R.id.show_comment);
		mShowComments.setUpText(getString(R.string.press_right));
		mShowComments.setDownText(getString(R.string.show_comments));
		mShowComments.getDownImage().setVisibility(View.GONE);
		
		// Both requests go out together, and their replies may arrive in either order because each
		// is handled by its own tag.
		checkIsFavorite();
		
		load();
	}

	/**
	 * 判断帖子(文章)是否被收藏过
	 */
	private void checkIsFavorite() {
		String uid = Config.getUserId(getApplicationContext());
		// A stored id that is the literal text "null" counts as logged out, like a real null.
		if (uid == null || uid.equals("null")) {
			// 用户尚未登录，不需要检查收藏状态
			return;
		}
		if (dataInfo != null)
			HttpRequestCtrl.httpRequest(this, Config.ServerApi + "favorite_is&type=fid&id=" + dataInfo.getId(), this, "favorite_is");
	}

	private void load() {
		if (dataInfo != null) {
			// The dialog is created once and reused, and it is shown only if it is not already on
			// screen.
			if (waitDialog == null)
				waitDialog = new WaitProgressDialog(this);

			if (waitDialog != null && !waitDialog.isShowing())
				waitDialog.show();

			String url = XConstants.X_TRIAL_REPORT_DETAIL + "&reportid="
					+ dataInfo.getId();
			HttpRequestCtrl.httpRequest(TrialReportDetailActivity.this,
					url, TrialReportDetailActivity.this, "report_detail");
		}
	}

	/**
	 * Called both by views with this signature and by onKeyDown for the D-pad right key.
	 */
	public void showComments(View v) {
		if (dataInfo != null) {
			Intent toNextIntent = new Intent();
			toNextIntent.setClass(TrialReportDetailActivity.this,
					TrialCommentsActivity.class);
			toNextIntent.putExtra("data", dataInfo);
			startActivityForResult(toNextIntent, 0);
		}
	}

	/**
	 * 收藏/取消收藏
	 */
	public void pressCollect(View v) {
		String uid = Config.getUserId(getApplicationContext());
		if (uid == null || uid.equals("null")) {
			// 用户尚未登录，需要跳转到登录界面
			Intent toNextIntent = new Intent();
			toNextIntent.setClass(TrialReportDetailActivity.this,
					LoginActivity.class);
			Bundle bundle = new Bundle();
			// The login screen receives these extras with the request code 0.
			bundle.putString("title", "trial_report");
			bundle.putInt("cid", 0);
			toNextIntent.putExtras(bundle);
			startActivityForResult(toNextIntent, 0);
		} else {
			if (!isFavoriteGet) {
				Toast.makeText(this, R.string.favorite_check_not_finish,
						Toast.LENGTH_SHORT).show();
			} else {
				if (dataInfo == null) {
					Toast.makeText(this, R.string.detail_not_get_yet,
							Toast.LENGTH_SHORT).show();
				} else {
					// The current isFavorite picks the request; the button text and image change
					// only when the reply reports status 0.
					if (isFavorite) {
						// 取消收藏
						String url = Config.ServerApi
								+ "favorite_del&type=fid&favid=" + dataInfo.getId();
						HttpRequestCtrl.httpRequest(TrialReportDetailActivity.this, url,
								TrialReportDetailActivity.this, "favorite_del");
					} else {
						// 收藏该帖子\文章
						String url = Config.ServerApi
								+ "favorite_add&type=fid&id="+ dataInfo.getId();
						HttpRequestCtrl.httpRequest(TrialReportDetailActivity.this, url,
								TrialReportDetailActivity.this, "favorite_add");
					}
				}
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;
		switch (keyCode) {
		// D-pad right opens the comments, matching the press_right label on the comments bar;
		// returning true marks the key as consumed.
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			showComments(mShowComments);
			break;
		default:
			result = super.onKeyDown(keyCode, event);
			break;
		}
		return result;
	}

	@Override
	public void onHttpSuccess(JSONObject obj, String strType) {
		if (strType != null) {
			// Only load shows the dialog, so only the detail reply dismisses it here.
			if (strType.equals("report_detail")) {
				if (waitDialog != null && waitDialog.isShowing())
					waitDialog.dismiss();
			}

			if (obj != null) {
				try {
					if (strType.equals("report_detail")) {
						// 获取详细内容成功
						JSONObject jsonObj = obj.getJSONObject("data").getJSONObject("reportList");
						if (jsonObj != null && dataInfo != null) {
							dataInfo.setDetail(jsonObj
									.getString("article"));
							
							String wholeString = XConstants.configWholeWebThings(dataInfo.getDetail());
							mContentWebView.loadDataWithBaseURL(null,
									wholeString,
									"text/html", "utf-8", null);
						}
					} else if (strType.equals("favorite_is")) {
						// 判断是否已经收藏
						isFavoriteGet = true;

						// Only the exact value "1" counts as favorited; any other value or a
						// missing key gives false.
						String result = obj.getString("isFav");
						if (result != null && result.equals("1")) {
							// 已经收藏过
							isFavorite = true;
						} else {
							// 尚未收藏
							isFavorite = false;
						}

						// 更新状态
						if (isFavorite) {
							mCollect.setDownText(getString(R.string.cancel_vote));
							mCollect.setDownImg(R.drawable.x_icon_good_light);
						}
					} else if (strType.equals("favorite_del")) {
						// 删除收藏(取消收藏)成功
						int status = obj.getIntValue("status");
						// Status 0 means success; otherwise a non-empty "data" string is shown as
						// the reason.
						if (status == 0) {
							// 更新按钮显示状态
							mCollect.setDownText(getString(R.string.vote));
							mCollect.setDownImg(R.drawable.x_icon_good);

							isFavorite = false;
						} else {
							String cause = obj.getString("data");
							if (cause != null && !cause.isEmpty()) {
								Toast.makeText(this, cause, Toast.LENGTH_SHORT).show();
							}
						}
					} else if (strType.equals("favorite_add")) {
						// 收藏成功
						int status = obj.getIntValue("status");
						if (status == 0) {
							// 更新按钮显示状态
							mCollect.setDownText(getString(R.string.cancel_vote));
							mCollect.setDownImg(R.drawable.x_icon_good_light);

							isFavorite = true;
						} else {
							String cause = obj.getString("data");
							if (cause != null && !cause.isEmpty()) {
								Toast.makeText(this, cause, Toast.LENGTH_SHORT).show();
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public void onHttpFailed(String strMsg, String strType) {
		// 网络错误，失败，需要隐藏等待框，并提示"数据获取失败"
		if (waitDialog != null && waitDialog.isShowing())
			waitDialog.dismiss();

		// Every failed request, favorite calls included, ends here with the same message.
		Toast.makeText(this, R.string.data_get_failed, Toast.LENGTH_LONG)
				.show();
	}
	
	@Override
	public void onBackPressed() {
		// The caller gets RESULT_OK with favorite=false only once the check has finished and the
		// report is not favorited; otherwise default back handling runs and no result is set here.
		if (isFavoriteGet && !isFavorite) {
			Intent resultIntent = new Intent();			
			resultIntent.putExtra("favorite", isFavorite);
			setResult(Activity.RESULT_OK, resultIntent);
			finish();
		} else {
			super.onBackPressed();
		}
	}

	protected void onPause() {
		// The analytics pause and resume calls are paired, one in each of these lifecycle methods.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
}
