/*
 * Shows the detail page for one trial product passed in through the launching Intent, and lets the
 * user apply for it. It fills the views from that product, then reloads details, the user's coin
 * balance and their apply status each time it resumes. All server replies come back through
 * onHttpSuccess or onHttpFailed and are told apart by the type tag given with each request. The
 * isDisable status gathers what those replies learn (not started, finished, already applied, too
 * few coins) and decides what the apply button does. Applying runs in a chain: check login and
 * status, fetch the delivery address list, choose an address, then send the apply request.
 */
package com.ralvador.chbbs.trial;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.ralvador.chbbs.activities.NormalScrollView;
import com.ralvador.chbbs.common.WaitProgressDialog;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.login.LoginActivity;
import com.ralvador.chbbs.pointsclub.AddressItemInfo;
import com.ralvador.chbbs.pointsclub.UserInfo;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;
import com.x.views.RightBar;

import java.net.URLEncoder;
import java.util.ArrayList;

import reco.frame.tv.view.TvButton;
import reco.frame.tv.view.TvImageView;

/**
 * Every request started here passes this activity as its callback together with a string tag, so
 * each reply is handled by the branch in onHttpSuccess or onHttpFailed that matches that tag.
 */
public class TrialProductDetailActivity extends Activity implements HttpRequestInterface {
	/**
	 * The message code used by both mHandler and startCountDown, so removeMessages with this code
	 * can cancel a pending tick.
	 */
	private final static int COUNT_DOWN_TIMER = 101;
	private TextView mTvTitle;
	private TextView mPrice;
	private TextView mApplyPrice;
	private TextView mCount;
	private TextView mAppliedCount;
	private TextView mEndTimeLine;
	private TextView mBottomTotal;
	private TextView mReportNum;
	private LinearLayout mBottomView;
	private WebView mContentWebView = null;
	/**
	 * The product being shown, read from the "data" extra. It stays null if the extra is missing,
	 * and most of the steps below then do nothing.
	 */
	private TrialProductInfo dataInfo = null;
	private TvImageView mCover;
	private RightBar mShowComments;
	private TvButton mTvbOK;
	private WaitProgressDialog waitDialog;
	private NormalScrollView mScrollView;
	/**
	 * Decides what pressing the apply button does. Only NORMAL lets startApplay go on to the
	 * address step. The other values each lead to their own toast.
	 */
	private TRIAL_STATUS isDisable = TRIAL_STATUS.NORMAL;
	/**
	 * Stays null until a user-info request succeeds. startApplay will not apply while it is null
	 * and sends a new request instead.
	 */
	private UserInfo mUserInfo = null;
	/**
	 * Holds the server's last isApply answer. A reply without that field leaves the earlier value
	 * in place.
	 */
	private boolean isApplied = false;
	/**
	 * Runs the once-a-second countdown to the product's apply date. Both sides of the comparison
	 * are in seconds: the current time is divided by 1000, and getApplyDate() is compared against
	 * it directly. While the date is still ahead, the handler re-posts itself after 1000 ms, until
	 * onDestroy removes the pending tick. Once the date is reached it stops re-posting and marks
	 * the trial FINISHED.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case COUNT_DOWN_TIMER:
				if (dataInfo != null) {
					long curTime = System.currentTimeMillis() / 1000;
					if (curTime < dataInfo.getApplyDate()) {
						// Example: if the apply date is 93784 seconds ahead, formatTime splits
						// that into 1 day, 2 hours, 3 minutes and 4 seconds.
						long leaseTime = dataInfo.getApplyDate() - curTime;
						String time = formatTime(leaseTime);
						mEndTimeLine.setText(time);
						Message msg1 = Message.obtain();
						msg1.what = COUNT_DOWN_TIMER;
						mHandler.sendMessageDelayed(msg1, 1000);
					} else {
						mEndTimeLine.setText(R.string.activity_finished);
						mTvbOK.setBackgroundResource(R.drawable.btn_disable);
						// This overwrites whatever status was set before, so after the date
						// passes, startApplay shows the trial_finished toast even if APPLIED or
						// COIN_NO_ENOUGH had been set.
						isDisable = TRIAL_STATUS.FINISHED;
					}
				}
				break;
			default:
				break;
			}
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_trial_product_detail);
		mContentWebView = (WebView) this.findViewById(R.id.content);
		// A colour of 0 is fully transparent ARGB, so the layout's background shows behind the
		// HTML content.
		mContentWebView.setBackgroundColor(0);
		Intent intent = getIntent();

		if (intent != null) {
			dataInfo = (TrialProductInfo) intent.getSerializableExtra("data");
		}

		mTvTitle = (TextView) this.findViewById(R.id.title);
		mPrice = (TextView) this.findViewById(R.id.real_price);
		mApplyPrice = (TextView) this.findViewById(R.id.apply_content);
		mCount = (TextView) this.findViewById(R.id.apply_count);
		mAppliedCount = (TextView) this.findViewById(R.id.applied_count_txt);
		mEndTimeLine = (TextView) this.findViewById(R.id.end_timeline);
		mBottomTotal = (TextView) this.findViewById(R.id.bottom_btn_total);
		mReportNum = (TextView) this.findViewById(R.id.report_num);
		mShowComments = (RightBar) this.findViewById(R.id.rightbar);
		mShowComments.setUpText(R.string.press_right);
		mShowComments.setDownText(R.string.show_detail);
		mShowComments.getDownImage().setVisibility(View.GONE);
		mShowComments.setVisibility(View.GONE);
		mCover = (TvImageView) this.findViewById(R.id.cover);
		mTvbOK = (TvButton) this.findViewById(R.id.applay_btn);
		// Gives the apply button the normal focus border used elsewhere in the app.
		mTvbOK.setBoarder(XConstants.NORMAL_BORDER);

		if (dataInfo != null) {
			mCover.configImageUrl(dataInfo.getImageUrl());
			mTvTitle.setText(dataInfo.getTitle());
			// Builds the price label as the coin price, a space, then the coin unit string; for
			// example 500 gives "500 " followed by that string.
			mApplyPrice.setText(new StringBuilder().append(dataInfo.getCHCoinePrice()).append(" ").append(getString(R.string.ch_coin)).toString());
			mEndTimeLine.setText(new StringBuilder().append(dataInfo.getDays()).toString());
			mAppliedCount.setText(getString(R.string.applied_count, dataInfo.getApplys()));
			mCount.setText(new StringBuilder().append(dataInfo.getAmount()).toString());
			String wholeString = XConstants.configWholeWebThings(dataInfo.getDesc());
			// A null base URL means the HTML is loaded as it is; configWholeWebThings wraps the
			// description before loading. The product_detail reply later replaces this with the
			// full article.
			mContentWebView.loadDataWithBaseURL(null, wholeString, "text/html", "utf-8", null);
			mContentWebView.setFocusable(false);
			// The real price is not sent with the intent data, so it stays empty until
			// product_detail fills it from "prices".
			mPrice.setText("");
			mBottomTotal.setText(getString(R.string.total_report, dataInfo.getReportNum()));

			// Any count of zero or below shows the no-report text instead of a number.
			if (dataInfo.getReportNum() <= 0) {
				mReportNum.setText(R.string.no_report_yet);
			} else {
				mReportNum.setText(getString(R.string.report_num, dataInfo.getReportNum()));
			}
		}

		mScrollView = (NormalScrollView) this.findViewById(R.id.scrollView);
		mBottomView = (LinearLayout) this.findViewById(R.id.bottom_view);
		// The bottom bar starts hidden; only the scroll listener below shows it, once the apply
		// button has scrolled out of view.
		mBottomView.setVisibility(View.GONE);
		mScrollView.setOnScrollListener(new NormalScrollView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(NormalScrollView view, int scrollState) {
				// 0: scrolling has stopped
				if (scrollState == 0 && dataInfo != null) {
					// If the apply button is within the visible part of the scroll view, the
					// bottom bar is hidden and focus goes back to the button, so the D-pad does
					// not land on a hidden view.
					if (isViewVisible(mTvbOK)) {
						if (mBottomView.getVisibility() == View.VISIBLE) {
							mBottomView.setVisibility(View.GONE);
							mTvbOK.requestFocus();
						}
					} else {
						// With no reports there is nothing for the bottom bar to lead to, so it
						// stays hidden even after scrolling past the button.
						if (dataInfo != null && dataInfo.getReportNum() <= 0) {
							if (mBottomView.getVisibility() == View.VISIBLE) {
								mBottomView.setVisibility(View.GONE);
							}
						} else {
							if (mBottomView.getVisibility() != View.VISIBLE) {
								// Focus is taken off the apply button before the bar appears. This
								// way Enter or centre reaches onKeyDown, which finishes the
								// activity while the bar is visible.
								mTvbOK.clearFocus();
								mBottomView.setVisibility(View.VISIBLE);
							}
						}
					}
				}

			}

			@Override
			public void onScrollChanged(int l, int t, int oldl, int oldt) {

			}

			@Override
			public void onBottomArrived() {

			}
		});
		if (dataInfo != null) {
			mCover.configImageUrl(dataInfo.getImageUrl());
			mContentWebView.setFocusable(false);
			mTvTitle.setText(dataInfo.getTitle());
			mCount.setText(new StringBuilder().append(dataInfo.getAmount()).toString());
			mAppliedCount.setText(getString(R.string.applied_count, dataInfo.getApplys()));
			mApplyPrice.setText(new StringBuilder().append(dataInfo.getCHCoinePrice()).append(" ").append(getString(R.string.ch_coin)).toString());
			// The end-line text is set again with the apply_endline format. A countdown tick
			// replaces it only after product_detail arrives and startCountDown runs.
			mEndTimeLine.setText(getString(R.string.apply_endline, 0, 0, 1, 30));

			// A status of 1 leads to INCOMING and 3 to FINISHED; both hide the end line and
			// disable the button. Any other value leaves the status NORMAL.
			if (dataInfo.getStatus() == 1) {
				isDisable = TRIAL_STATUS.INCOMING;
				mEndTimeLine.setVisibility(View.GONE);
				mTvbOK.setText(R.string.coming);
				mTvbOK.setBackgroundResource(R.drawable.btn_disable);
			} else if (dataInfo.getStatus() == 3) {
				isDisable = TRIAL_STATUS.FINISHED;
				mEndTimeLine.setVisibility(View.GONE);
				mTvbOK.setText(R.string.finished);
				mTvbOK.setBackgroundResource(R.drawable.btn_disable);
			} else {
				mTvbOK.setBackgroundResource(R.drawable.btn_ok);
			}
		}
	}

	/**
	 * Asks for the current user's data, including the coin balance "hb", only if a user id is
	 * stored and is not the text "null". If a password is stored (anything but null or "null", so
	 * an empty one counts), the newer endpoint is used, tagged get_userinfo_new. Otherwise the
	 * older ServerApi "user_info" endpoint is used, tagged get_userinfo.
	 */
	private void getUserInfo() {
		String userId = Config.getUserId(getApplicationContext());
		if (userId != null && !userId.isEmpty() && !userId.equalsIgnoreCase("null")) {
			String pwd = Config.getUserPassword(getApplicationContext());
			if (pwd != null && !pwd.equals("null")) {
				String url = XConstants.X_NEW_USERINFO_GET;
				HttpRequestCtrl.httpRequest(this, url, this, "get_userinfo_new");
			} else {
				String url = new StringBuilder().append(Config.ServerApi).append("user_info").toString();
				HttpRequestCtrl.httpRequest(this, url, this, "get_userinfo");
			}
		}
	}

	/**
	 * Asks the server whether the logged-in user has already applied for this product. The reply,
	 * tagged product_check, can switch the status to APPLIED.
	 */
	private void applyCheck() {
		String userId = Config.getUserId(this);
		if (dataInfo != null && userId != null && !userId.isEmpty() && !userId.equalsIgnoreCase("null")) {
			String url = new StringBuilder().append(XConstants.X_TRIAL_PRODUCT_CHECK).append("&proid=").append(dataInfo.getId()).toString();
			HttpRequestCtrl.httpRequest(this, url, this, "product_check");
		}
	}

	/**
	 * Shows the wait dialog and asks for the full product record. The dialog is created once and
	 * reused, and it is shown only if not already showing. The product_detail branch of either
	 * callback dismisses it.
	 */
	private void load() {
		if (dataInfo != null) {
			if (waitDialog == null) {
				waitDialog = new WaitProgressDialog(this);
			}
			if (waitDialog != null && !waitDialog.isShowing()) {
				waitDialog.show();
			}

			String url = new StringBuilder().append(XConstants.X_TRIAL_PRODUCT_DETAIL).append("&proid=").append(dataInfo.getId()).toString();
			HttpRequestCtrl.httpRequest(this, url, this, "product_detail");
		}
	}

	/**
	 * Sends clicks by view id: the apply button starts the apply chain, and the bottom bar closes
	 * the page the same way Enter does in onKeyDown.
	 */
	public void onButton(View v) {
		switch (v.getId()) {
		case R.id.applay_btn:
			startApplay();
			break;
		case R.id.bottom_view:
			setResult(Activity.RESULT_OK);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Step two of applying. It shows the wait dialog and fetches the user's delivery addresses
	 * with the stored token and open id. The dialog stays up through the trial_apply request that
	 * the reply starts, unless that reply ends early.
	 */
	private void getAddressList() {
		if (waitDialog == null) {
			waitDialog = new WaitProgressDialog(this);
		}
		if (waitDialog != null && !waitDialog.isShowing()) {
			waitDialog.show();
		}

		String url = new StringBuilder().append("https://uapi.trial-vendor.example/v2/user/getDeliveryAddrList?token=").append(XConstants.getCHUToken()).append("&openId=")
				.append(XConstants.getCHUOpenId()).append("&livemode=1").toString();
		HttpRequestCtrl.httpRequestNoRetry(this, url, this, "mall_get_address");
	}

	/**
	 * Checks in order: login, then status, then user info, then coin balance, and only after all
	 * of them fetches addresses. Each failed check shows a toast or opens login and stops there.
	 */
	private void startApplay() {

		String uid = Config.getUserId(getApplicationContext());
		// An empty id or the text "null" counts as logged out. Login opens for a result with the
		// product id as "cid", or -1 if no product is known. When login returns, onResume sends
		// all the requests again.
		if (uid == null || uid.isEmpty() || uid.equals("null")) {
			Intent toNextIntent = new Intent();
			toNextIntent.setClass(this, LoginActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", "trial_order");
			bundle.putInt("cid", dataInfo == null ? -1 : dataInfo.getId());
			toNextIntent.putExtras(bundle);
			startActivityForResult(toNextIntent, 0);
		} else if (isDisable != TRIAL_STATUS.NORMAL) {
			switch (isDisable) {
			case INCOMING:
				Toast.makeText(this, R.string.not_inapply_yet, Toast.LENGTH_SHORT).show();
				break;
			case FINISHED:
				Toast.makeText(this, R.string.trial_finished, Toast.LENGTH_SHORT).show();
				break;
			case APPLIED:
				Toast.makeText(this, R.string.applied_hint, Toast.LENGTH_SHORT).show();
				break;
			case COIN_NO_ENOUGH:
				Toast.makeText(this, getString(R.string.ch_coin_not_enough, dataInfo.getCHCoinePrice(), mUserInfo.getHB()), Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		} else {
			// Without user info the balance cannot be checked, so a new request is sent. The user
			// has to press the button again once it arrives.
			if (mUserInfo == null) {
				getUserInfo();
				Toast.makeText(this, R.string.user_info_null, Toast.LENGTH_SHORT).show();
			} else if (dataInfo != null && dataInfo.getCHCoinePrice() > mUserInfo.getHB()) {
				Toast.makeText(this, getString(R.string.ch_coin_not_enough, dataInfo.getCHCoinePrice(), mUserInfo.getHB()), Toast.LENGTH_SHORT).show();
			} else {
				String userId = Config.getUserId(this);
				if (dataInfo != null && userId != null && !userId.isEmpty() && !userId.equalsIgnoreCase("null")) {
					getAddressList();
				}
			}
		}

	}

	/**
	 * Runs every time the page comes back to the front, including after login. So details, balance
	 * and apply status are fetched again each time rather than only once.
	 */
	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
		load();
		getUserInfo();
		applyCheck();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cancels the pending countdown tick, so the handler no longer re-posts itself or writes
		// to views after the activity is destroyed.
		mHandler.removeMessages(COUNT_DOWN_TIMER);
		super.onDestroy();
	}

	/**
	 * NORMAL is the only value that allows applying; startApplay turns each other value into its
	 * own toast.
	 */
	private enum TRIAL_STATUS {
		NORMAL, APPLIED, COIN_NO_ENOUGH, FINISHED, INCOMING,
	}

	/**
	 * Tests the view's hit rectangle, in its parent's coordinates, against the part of the scroll
	 * content now on screen. For example, scrollY 400 and height 720 give a window from 400 to
	 * 1120. Rect.intersects needs a real overlap, so a view whose top is exactly 1120 counts as
	 * not visible.
	 */
	private boolean isViewVisible(View view) {
		Rect scrollBounds = new Rect();
		Rect itemBounds = new Rect();
		view.getHitRect(itemBounds);

		scrollBounds.left = mScrollView.getScrollX();
		scrollBounds.top = mScrollView.getScrollY();
		scrollBounds.right = mScrollView.getScrollX() + mScrollView.getWidth();
		scrollBounds.bottom = mScrollView.getScrollY() + mScrollView.getHeight();

		// True when the two rectangles overlap by at least one pixel on both axes.
		if (Rect.intersects(scrollBounds, itemBounds)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returning true marks the key as handled. Only the branches that call super may report it as
	 * unhandled.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		switch (keyCode) {
		// The right key is taken and does nothing, since ret is still true.
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			break;
		case KeyEvent.KEYCODE_ENTER:
		case KeyEvent.KEYCODE_DPAD_CENTER:
			if (mBottomView.getVisibility() == View.VISIBLE) {
				setResult(Activity.RESULT_OK);
				finish();
				break;
			}
			// otherwise falls through to the default handling
		default:
			ret = super.onKeyDown(keyCode, event);
			break;
		}
		return ret;
	}

	/**
	 * Fills the views with fixed sample HTML, title, counts and price, then starts the countdown.
	 * It uses neither dataInfo nor any server reply.
	 */
	private void loadTestContent() {
		String content = "<div style=\"font-size:35px\"><section class=\"135editor\" style=\"position: static; box-sizing: border-box; border: 0px none; padding: 0px; margin: 0px;\" data-id=\"85970\">    <section class=\"layout\" style=\"margin:0px auto;\">        <section style=\"margin-right:6%;\">            <section style=\"padding:10px 10px 6px 10px;text-align: center;\">                <span style=\"font-size: 18px; line-height: 28px;\">【星河绝不抛弃老用户之四】38i机芯内测招募中</span>            </section>            <section style=\"background-image:linear-gradient(to right, #4cd964, #5ac8fa, #007aff, #34aadc, #5856d6, #ff2d55);height:5px !important\"></section>            <section style=\"background-image: linear-gradient(rgb(234, 236, 238), transparent); height: 3em; width: 100%;\" data-width=\"100%\"></section>        </section>    </section><section class=\"135editor\" style=\"position: static; box-sizing: border-box; border: 0px none; padding: 0px; margin: 0px;\" data-id=\"85975\">    <p style=\"font-family: 微软雅黑; font-size: 16px; text-align: center;\">        <img src=\"http://rdn.135editor.com/cache/remote/aHR0cHM6Ly9tbWJpei5xbG9nby5jbi9tbWJpei95cVZBcW9adkRpYkdpY3MwUko4NVF3WTBTRnNRR210cktzTjJUc0NYT015azhqeUpsMFVsdzN5WjFpYm9iUURZSDRZV3hubm1vaWM1dk13RG5VQVhQVjBiaWNBLzA=\" style=\"width:auto;\"/>    </p>    <section style=\"line-height: 25px; margin: -0.75em auto 10px; padding:20px 15px; border: 2px solid rgb(222, 220, 222);\">        <section class=\"135brush\" data-style=\"font-size: 14px; line-height: 1.75em;text-align:center;\">            <p style=\"color: rgb(68, 68, 68); font-family: &#39;Lantinghei SC&#39;, &#39;Microsoft Yahei&#39;, &#39;Hiragino Sans GB&#39;, &#39;Helvetica Neue&#39;, Helvetica, Arial, sans-serif; font-size: 14px; line-height: 21px;\">                <span style=\"font-size: 16px; font-family: 微软雅黑, sans-serif; line-height: 25.6px; text-decoration: none;\">星河</span><span style=\"font-size: 16px; font-family: 微软雅黑, sans-serif; line-height: 25.6px;\">公司一直围绕“<span style=\"font-family: 微软雅黑, sans-serif; line-height: 25.6px; color: #FF0000;\">以用户为中心</span>”的理念，本着“<span style=\"font-family: 微软雅黑, sans-serif; line-height: 25.6px; color: #FF0000;\">不抛弃不放弃老用户<span style=\"font-family: 微软雅黑, sans-serif; line-height: 25.6px; color: #000000;\">”</span></span>的原则，内测升级活动已经进行到了第四期，本次我们将为38i机芯平台老用户免费升级，<span style=\"color: #444444; font-family: 微软雅黑, sans-serif; line-height: 24px; text-indent: 28px;\">欢迎大家申请报名升级新系统，体验反馈建议等可以拿超值礼品哟~</span></span>            </p>            <p style=\"color: rgb(68, 68, 68); font-family: &#39;Lantinghei SC&#39;, &#39;Microsoft Yahei&#39;, &#39;Hiragino Sans GB&#39;, &#39;Helvetica Neue&#39;, Helvetica, Arial, sans-serif; font-size: 14px; line-height: 21px;\">                <span style=\"font-family: 微软雅黑, sans-serif; line-height: inherit; text-indent: 28px; font-size: 16px;\"></span>            </p>            <p style=\"color: rgb(68, 68, 68); font-family: &#39;Lantinghei SC&#39;, &#39;Microsoft Yahei&#39;, &#39;Hiragino Sans GB&#39;, &#39;Helvetica Neue&#39;, Helvetica, Arial, sans-serif; font-size: 14px; line-height: 21px;\">                <span style=\"font-size: 16px;\">不要问我为什么每次的开场白都是这样，我是怕你错过这么好的回馈，请给我们一次感恩的机会吧！星河，感谢一路有您~</span>            </p>            <p style=\"font-size: 14px; line-height: 1.75em;text-align:center;\">                <br/>            </p>            <p style=\"font-size: 14px; line-height: 1.75em; text-align: center;\">                <span style=\"color: #FF0000; font-size: 18px;\"><strong>本次公测型号</strong></span>            </p>            <p style=\"font-size: 14px; line-height: 1.75em;\">                <span style=\"color: #FF0000; font-size: 18px;\"><strong><br/></strong></span>            </p>            <p style=\"font-size: 14px; line-height: 1.75em;\">                <span style=\"color: #FF0000;\"><strong><span style=\"font-size: 16px;\"></span></strong></span>            </p>         </div>  ";

		String content2 = "<div style=\"font-size:35px\"><section class=\"135editor\" style=\"position: static; box-sizing: border-box; border: 0px none; padding: 0px; margin: 0px;\" data-id=\"85970\">    <section class=\"layout\" style=\"margin:0px auto;\">        <section style=\"margin-right:6%;\">            <section style=\"padding:10px 10px 6px 10px;text-align: center;\">                <span style=\"font-size: 18px; line-height: 28px;\">【星河绝不抛弃老用户之四】38i机芯内测招募中</span>            </section>            <section style=\"background-image:linear-gradient(to right, #4cd964, #5ac8fa, #007aff, #34aadc, #5856d6, #ff2d55);height:5px !important\"></section>            <section style=\"background-image: linear-gradient(rgb(234, 236, 238), transparent); height: 3em; width: 100%;\" data-width=\"100%\"></section>        </section>    </section><section class=\"135editor\" style=\"position: static; box-sizing: border-box; border: 0px none; padding: 0px; margin: 0px;\" data-id=\"85975\">    <p style=\"font-family: 微软雅黑; font-size: 16px; text-align: center;\">        <img src=\"http://rdn.135editor.com/cache/remote/aHR0cHM6Ly9tbWJpei5xbG9nby5jbi9tbWJpei95cVZBcW9adkRpYkdpY3MwUko4NVF3WTBTRnNRR210cktzTjJUc0NYT015azhqeUpsMFVsdzN5WjFpYm9iUURZSDRZV3hubm1vaWM1dk13RG5VQVhQVjBiaWNBLzA=\" style=\"width:auto;\"/>    </p>    <section style=\"line-height: 25px; margin: -0.75em auto 10px; padding:20px 15px; border: 2px solid rgb(222, 220, 222);\">        <section class=\"135brush\" data-style=\"font-size: 14px; line-height: 1.75em;text-align:center;\">            <p style=\"color: rgb(68, 68, 68); font-family: &#39;Lantinghei SC&#39;, &#39;Microsoft Yahei&#39;, &#39;Hiragino Sans GB&#39;, &#39;Helvetica Neue&#39;, Helvetica, Arial, sans-serif; font-size: 14px; line-height: 21px;\">                <span style=\"font-size: 16px; font-family: 微软雅黑, sans-serif; line-height: 25.6px; text-decoration: none;\">星河</span><span style=\"font-size: 16px; font-family: 微软雅黑, sans-serif; line-height: 25.6px;\">公司一直围绕“<span style=\"font-family: 微软雅黑, sans-serif; line-height: 25.6px; color: #FF0000;\">以用户为中心</span>”的理念，本着“<span style=\"font-family: 微软雅黑, sans-serif; line-height: 25.6px; color: #FF0000;\">不抛弃不放弃老用户<span style=\"font-family: 微软雅黑, sans-serif; line-height: 25.6px; color: #000000;\">”</span></span>的原则，内测升级活动已经进行到了第四期，本次我们将为38i机芯平台老用户免费升级，<span style=\"color: #444444; font-family: 微软雅黑, sans-serif; line-height: 24px; text-indent: 28px;\">欢迎大家申请报名升级新系统，体验反馈建议等可以拿超值礼品哟~</span></span>            </p>            <p style=\"color: rgb(68, 68, 68); font-family: &#39;Lantinghei SC&#39;, &#39;Microsoft Yahei&#39;, &#39;Hiragino Sans GB&#39;, &#39;Helvetica Neue&#39;, Helvetica, Arial, sans-serif; font-size: 14px; line-height: 21px;\">                <span style=\"font-family: 微软雅黑, sans-serif; line-height: inherit; text-indent: 28px; font-size: 16px;\"></span>            </p>            <p style=\"color: rgb(68, 68, 68); font-family: &#39;Lantinghei SC&#39;, &#39;Microsoft Yahei&#39;, &#39;Hiragino Sans GB&#39;, &#39;Helvetica Neue&#39;, Helvetica, Arial, sans-serif; font-size: 14px; line-height: 21px;\">                <span style=\"font-size: 16px;\">不要问我为什么每次的开场白都是这样，我是怕你错过这么好的回馈，请给我们一次感恩的机会吧！星河，感谢一路有您~</span>            </p>            <p style=\"font-size: 14px; line-height: 1.75em;text-align:center;\">                <br/>            </p>            <p style=\"font-size: 14px; line-height: 1.75em; text-align: center;\">                <span style=\"color: #FF0000; font-size: 18px;\"><strong>本次公测型号</strong></span>            </p>            <p style=\"font-size: 14px; line-height: 1.75em;\">                <span style=\"color: #FF0000; font-size: 18px;\"><strong><br/></strong></span>            </p>            <p style=\"font-size: 14px; line-height: 1.75em;\">                <span style=\"color: #FF0000;\"><strong><span style=\"font-size: 16px;\"></span></strong></span>            </p>        </div>   ";

		mCover.configImageUrl("http://forum.trial-vendor.example/data/attachment/forum/201607/04/170713ekzkkiu525ytycfn.jpg");
		mContentWebView.loadDataWithBaseURL(null, new StringBuilder().append(content).append(content2).toString(), "text/html", "utf-8", null);
		mContentWebView.setFocusable(false);

		mTvTitle.setText("测试使用产品显示星河流云移动充电专家");
		mCount.setText("10");
		mAppliedCount.setText(getString(R.string.applied_count, 666));
		mApplyPrice.setText((new StringBuilder().append(500).append(" ").append(getString(R.string.ch_coin)).toString()));
		mEndTimeLine.setText(getString(R.string.apply_endline, 0, 0, 1, 30));
		// The first tick runs after one second. Because dataInfo is checked in the handler,
		// nothing changes if no product was passed in.
		startCountDown();

		mTvbOK.setBackgroundResource(R.drawable.btn_ok);
	}

	/**
	 * Removing any pending tick first keeps a single one-second chain running, even if
	 * product_detail arrives more than once.
	 */
	private void startCountDown() {
		mHandler.removeMessages(COUNT_DOWN_TIMER);
		Message msg = Message.obtain();
		msg.what = COUNT_DOWN_TIMER;
		mHandler.sendMessageDelayed(msg, 1000);
	}

	/**
	 * Despite the parameter name, the handler passes seconds: the units are 1, 60, 3600 and 86400.
	 * The four parts go into the apply_endline string in the order day, hour, minute, second.
	 */
	public String formatTime(Long ms) {
		Integer ss = 1;
		Integer mi = ss * 60;
		Integer hh = mi * 60;
		Integer dd = hh * 24;

		// Each part divides what is left after the larger units. For example, 3725 gives 0 days, 1
		// hour, 2 minutes (125 / 60) and 5 seconds.
		Long day = ms / dd;
		Long hour = (ms - day * dd) / hh;
		Long minute = (ms - day * dd - hour * hh) / mi;
		Long second = (ms - day * dd - hour * hh - minute * mi) / ss;

		return getString(R.string.apply_endline, day, hour, minute, second);
	}

	/**
	 * Handles every reply by its tag. Any exception thrown while reading a reply (a missing
	 * object, a failed cast, or a non-numeric "hb" in parseInt) goes to the catch below, which
	 * closes the dialog.
	 */
	@Override
	public void onHttpSuccess(JSONObject obj, String type) {
		if (type != null) {
			// The mall_get_address reply is left out here because it may start trial_apply, and
			// the dialog has to stay up until that reply arrives.
			if (type.equals("product_detail") || type.equals("trial_apply")) {
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
			}

			if (obj != null) {
				try {
					// Uses only the first element of data.prodList; an empty list changes nothing.
					// "article" replaces the intent's description in the web view.
					if (type.equals("product_detail")) {
						JSONObject jsonObject = obj.getJSONObject("data");
						JSONArray jsonObjs = jsonObject.getJSONArray("prodList");
						if (jsonObjs.size() > 0) {
							JSONObject jsonObj = null;
							try {
								jsonObj = (JSONObject) jsonObjs.get(0);
							} catch (Exception e) {
								e.printStackTrace();
							}
							if (dataInfo != null) {
								dataInfo.setDetail(jsonObj.getString("article"));
								String wholeString = XConstants.configWholeWebThings(dataInfo.getDetail());
								mContentWebView.loadDataWithBaseURL(null, wholeString, "text/html", "utf-8", null);

								dataInfo.setApplys(jsonObj.getIntValue("applys"));
								dataInfo.setPrice(jsonObj.getIntValue("prices"));
								// The apply date is stored in seconds, which matches the handler
								// comparing it to the current time divided by 1000.
								dataInfo.setApplyDate(jsonObj.getIntValue("applaydate"));
								dataInfo.setStatus(jsonObj.getIntValue("status"));

								mPrice.setText(new StringBuilder().append(dataInfo.getPrice()).toString());
								mAppliedCount.setText(getString(R.string.applied_count, dataInfo.getApplys()));

								// The countdown starts only after the real apply date is known;
								// before that, the handler would compare against the value from
								// the intent.
								startCountDown();

							}
						}
					} else if (type.equals("product_check")) {
						// Both the check reply and the apply reply use "errno" for success (0),
						// while the user-info replies use "status" instead.
						int status = obj.getIntValue("errno");
						if (status == 0) {
							JSONObject jsonObj = obj.getJSONObject("data");
							String apply = jsonObj.getString("isApply");
							// Any letter case of "true" means applied; any other non-null text
							// means not applied.
							if (apply != null) {
								if (apply.equalsIgnoreCase("true")) {
									isApplied = true;
								} else {
									isApplied = false;
								}
							}
							// Only NORMAL or COIN_NO_ENOUGH become APPLIED, so INCOMING and
							// FINISHED keep their own label and toast.
							if ((isDisable == TRIAL_STATUS.NORMAL || isDisable == TRIAL_STATUS.COIN_NO_ENOUGH) && isApplied) {
								isDisable = TRIAL_STATUS.APPLIED;

								mTvbOK.setText(R.string.applied);
								mTvbOK.setBackgroundResource(R.drawable.btn_disable);
							}

						}
					} else if (type.equals("trial_apply")) {
						// On success the user is taken to the success page; otherwise the server's
						// "errmsg" is shown as a toast.
						int errno = obj.getIntValue("errno");
						if (errno == 0) {
							Intent intent = new Intent(this, TrialSuccessActivity.class);
							startActivity(intent);
						} else {
							Toast.makeText(this, obj.getString("errmsg"), Toast.LENGTH_SHORT).show();
						}
					} else if (type.equals("get_userinfo")) {
						if (obj.getIntValue("status") == 0) {
							JSONObject jsonObjs = obj.getJSONObject("data");
							String hb = jsonObjs.getString("hb");
							mUserInfo = new UserInfo();
							if (mUserInfo != null) {
								// "hb" is the coin balance that startApplay compares with the
								// product's coin price. A balance strictly below the price marks
								// COIN_NO_ENOUGH and disables the button.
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
								if (dataInfo != null && mUserInfo.getHB() < dataInfo.getCHCoinePrice()) {
									mTvbOK.setBackgroundResource(R.drawable.btn_disable);
									isDisable = TRIAL_STATUS.COIN_NO_ENOUGH;
								}
							}
						}
					} else if (type.equals("get_userinfo_new")) {
						// Fills the same UserInfo as the older reply, but takes the user id from
						// local config instead of the reply, and also reads "realname". The
						// address fallback below prefers that real name.
						if (obj.getIntValue("status") == 0) {
							JSONObject jsonObjs = obj.getJSONObject("data");
							String hb = jsonObjs.getString("hb");
							mUserInfo = new UserInfo();
							if (mUserInfo == null) {
								mTvbOK.setBackgroundResource(R.drawable.btn_disable);
								isDisable = TRIAL_STATUS.COIN_NO_ENOUGH;
							} else {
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
								if (dataInfo != null && mUserInfo != null && mUserInfo.getHB() < dataInfo.getCHCoinePrice()) {
									mTvbOK.setBackgroundResource(R.drawable.btn_disable);
									isDisable = TRIAL_STATUS.COIN_NO_ENOUGH;
								}
							}
						}
					} else if ("mall_get_address".equalsIgnoreCase(type)) {
						JSONArray jsonObjs = obj.getJSONArray("data");
						ArrayList<AddressItemInfo> mAddrList = new ArrayList<AddressItemInfo>();
						mAddrList.clear();
						// Entries that cannot be read as JSON objects, or that are null, are
						// skipped. The others become AddressItemInfo records in the server's
						// order.
						for (int i = 0; i < jsonObjs.size(); i++) {
							JSONObject jsonObj = null;
							try {
								jsonObj = (JSONObject) jsonObjs.get(i);
							} catch (Exception e) {
								continue;
							}
							if (jsonObj == null) {
								continue;
							} else {
								AddressItemInfo addr = new AddressItemInfo();
								// 收件人姓名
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
						}

						// find default addr;
						if (mAddrList != null) {
							int index = -1;
							// Searching from the end picks the last entry marked default. For
							// example, with defaults at indexes 0 and 1 out of three, index 1 is
							// chosen.
							for (int i = mAddrList.size() - 1; i >= 0; --i) {
								if (mAddrList.get(i).getIsDefault() == 1) {
									index = i;
									break;
								}
							}
							AddressItemInfo choosenAddr = null;
							if (index >= 0 && index < mAddrList.size()) {
								choosenAddr = mAddrList.get(index);
							} else {
								// If no entry is marked default, the last address is used; an
								// empty list leaves choosenAddr null.
								int startIndex = mAddrList.size() - 1;
								if (startIndex >= 0) {
									choosenAddr = mAddrList.get(startIndex);
								}
							}

							String uName = null;
							String uPhone = null;

							Log.v("ZY", "default addr " + XConstants.getDefaultAddr() + ";" + "choose " + (choosenAddr == null ? "" : choosenAddr.getAddress()));
							String addrString = null;
							if (choosenAddr != null) {
								addrString = choosenAddr.getAddress();
								uName = choosenAddr.getName();
								uPhone = choosenAddr.getPhone();
							} else {
								// With no stored address, the app's default address string is
								// used, along with the name and phone from the user info, if it
								// was loaded.
								addrString = XConstants.getDefaultAddr();

								if (mUserInfo != null) {
									uName = mUserInfo.getRealName();
									// An empty real name, or the text "null", falls back to the
									// user name. The older get_userinfo reply never sets the real
									// name, so it always ends up here.
									if (uName == null || uName.isEmpty() || uName.equalsIgnoreCase("null")) {
										uName = mUserInfo.getUserName();
									}

									uPhone = mUserInfo.getPhone();
								}
							}

							// Name, phone and address must all be non-empty before applying. If
							// any is missing, the code falls through to the info_short toast and
							// closes the dialog.
							if (uName != null && !uName.isEmpty() && uPhone != null && !uPhone.isEmpty() && addrString != null && !addrString.isEmpty()) {
								String url = new StringBuilder().append(XConstants.X_TRIAL_APPLY).append("&aid=").append(dataInfo.getId()).append("&username=")
										.append(URLEncoder.encode(uName, "UTF-8")).append("&mobile=").append(URLEncoder.encode(uPhone, "UTF-8")).append("&planinfo=tvapp").append("&address=")
										.append(URLEncoder.encode(addrString, "UTF-8")).toString();
								// The product id goes in as "aid", and name, phone and address are
								// URL-encoded as UTF-8. The return leaves the dialog open until
								// the trial_apply reply arrives.
								HttpRequestCtrl.httpRequest(this, url, this, ("trial_apply"));
								return;
							}
						}
						// not enough contact info to apply
						if (waitDialog != null && waitDialog.isShowing()) {
							waitDialog.dismiss();
						}
						Toast.makeText(this, getString(R.string.info_short), Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					// After any parsing failure the dialog is closed; only the address and apply
					// tags show a toast.
					e.printStackTrace();

					if (waitDialog != null && waitDialog.isShowing()) {
						waitDialog.dismiss();
					}

					if ("mall_get_address".equalsIgnoreCase(type)) {
						Toast.makeText(this, R.string.info_short, Toast.LENGTH_SHORT).show();
					} else if ("trial_apply".equalsIgnoreCase(type)) {
						Toast.makeText(this, R.string.trial_apply_failed, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	/**
	 * Only the three tags that show the dialog need handling here. Failed user-info and
	 * product_check requests are left silent, and the status stays as it was.
	 */
	@Override
	public void onHttpFailed(String strMsg, String type) {
		if (type != null) {
			// product_detail closes the dialog without a toast, address failures show info_short,
			// and apply failures show trial_apply_failed.
			if (type.equals("product_detail") || type.equals("trial_apply") || "mall_get_address".equalsIgnoreCase(type)) {
				if (waitDialog != null && waitDialog.isShowing()) {
					waitDialog.dismiss();
				}

				if ("mall_get_address".equalsIgnoreCase(type)) {
					Toast.makeText(this, R.string.info_short, Toast.LENGTH_SHORT).show();
				} else if ("trial_apply".equalsIgnoreCase(type)) {
					Toast.makeText(this, R.string.trial_apply_failed, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
}
