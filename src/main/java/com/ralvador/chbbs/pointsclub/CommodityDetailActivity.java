/*
 * Shows one points-mall item on a TV screen and lets the user buy it. onResume calls load, which
 * requests the item by tid. onHttpSuccess fills threadInfo and the views from the "mall_info"
 * reply, and the buy button appears only after that succeeds. A buy press goes through startApply,
 * whether it comes from either button or from centre/enter while the bottom bar shows. startApply
 * then sends the user to the login screen, posts a background password login, or opens
 * OrderActivity with threadInfo and mUserInfo. The scroll listener swaps between the in-page
 * button and a fixed bottom bar so that one of them is in view.
 */
package com.ralvador.chbbs.pointsclub;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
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
import com.ralvador.chbbs.sample.TvCommonActivity;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.ralvador.chbbs.service.PointClubHttpRequestCtrl;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;
import com.x.views.LeftBar;
import com.x.views.RightBar;

import java.util.ArrayList;

import org.apache.commons.lang.StringEscapeUtils;

import reco.frame.tv.http.AjaxParams;
import reco.frame.tv.view.TvButton;
import reco.frame.tv.view.TvImageView;

public class CommodityDetailActivity extends TvCommonActivity implements HttpRequestInterface {
	private int tid = 0;
	private int kind = 0;
	private WaitProgressDialog waitDialog;
	private WebView mContentWebView = null;
	/**
	 * Null until the first "mall_info" reply is parsed; startApply returns early while it is null,
	 * and load uses it to decide whether to show the wait dialog.
	 */
	private ComodityDetailInfo threadInfo = null;
	private TextView mTvTitle, mPrice, mPayType, mCount, mStatus, mMyCoin;
	private LeftBar mCollect;
	private RightBar mShowComments;
	private TvImageView mCover;
	private TextView mTvSex, mTvCount;
	private TvButton mTvbOK;
	private TextView mPricePre = null;
	private TextView mPayTypePre = null;
	private TextView mCountPre = null;
	private TextView mStatusPre = null;
	/**
	 * Taken from the "udata" extra and may be null; it supplies the login phone and the balance
	 * text in mMyCoin, and is passed on to OrderActivity.
	 */
	private UserInfo mUserInfo = null;
	private TextView mEndTimePre = null;
	private TextView mEndTime = null;
	private NormalScrollView mScrollView;
	private LinearLayout mBottomView;
	/**
	 * Rebuilt on each "mall_info" reply from the "msgtwo" array, each entry being
	 * Config.JF_SERVER_URL followed by that image's img_url.
	 */
	private ArrayList<String> imageList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without extras tid stays 0, so load never sends a request and the detail views stay
		// unfilled.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			tid = bundle.getInt("tid");
			kind = bundle.getInt("kind");
			mUserInfo = (UserInfo) bundle.getSerializable("udata");
		}
		setContentView(R.layout.ac_activity_detail);

		mContentWebView = (WebView) this.findViewById(R.id.content);
		mContentWebView.setBackgroundColor(0);
		mPricePre = (TextView) this.findViewById(R.id.activity_type_txt);
		mPayTypePre = (TextView) this.findViewById(R.id.activity_timeline_txt);
		mCountPre = (TextView) this.findViewById(R.id.activity_addr_txt);
		mEndTimePre = (TextView) this.findViewById(R.id.activity_rule_txt);
		mStatusPre = (TextView) this.findViewById(R.id.activity_prize_txt);
		mPricePre.setText(R.string.detail_price);
		mPayTypePre.setText(R.string.detail_pay_type);
		mCountPre.setText(R.string.detail_count);
		mStatusPre.setText(R.string.detail_status);
		mEndTimePre.setText("");

		mTvTitle = (TextView) this.findViewById(R.id.title);

		mPayType = (TextView) this.findViewById(R.id.activity_timeline);
		mPayType.setText(R.string.ch_coin);
		mPrice = (TextView) this.findViewById(R.id.activity_type);

		mCount = (TextView) this.findViewById(R.id.activity_addr);
		mEndTime = (TextView) this.findViewById(R.id.activity_rule);

		mStatus = (TextView) this.findViewById(R.id.activity_prize);
		mCollect = (LeftBar) this.findViewById(R.id.leftbar);
		mCollect.setVisibility(View.GONE);
		mShowComments = (RightBar) this.findViewById(R.id.rightbar);
		mShowComments.setUpText(R.string.press_right);
		mShowComments.setDownText(R.string.show_detail);
		mShowComments.getDownImage().setVisibility(View.GONE);

		mCover = (TvImageView) this.findViewById(R.id.cover);
		mTvSex = (TextView) this.findViewById(R.id.activity_sex);
		mTvCount = (TextView) this.findViewById(R.id.activity_count);
		mTvSex.setVisibility(View.GONE);
		mTvCount.setVisibility(View.GONE);
		findViewById(R.id.activity_sex_txt).setVisibility(View.GONE);
		findViewById(R.id.activity_count_txt).setVisibility(View.GONE);
		findViewById(R.id.activity_countunit_txt).setVisibility(View.GONE);

		TextView btnSubText = (TextView) findViewById(R.id.bottom_btn_sub);
		btnSubText.setText(R.string.buy_now);
		mMyCoin = (TextView) findViewById(R.id.continue_time);
		mTvbOK = (TvButton) this.findViewById(R.id.applay_btn);
		mTvbOK.setBoarder(XConstants.NORMAL_BORDER);
		mTvbOK.setText(R.string.buy_now);
		// Kept invisible until an item reply is parsed, so the in-page button cannot be pressed
		// before threadInfo exists.
		mTvbOK.setVisibility(View.INVISIBLE);

		mScrollView = (NormalScrollView) findViewById(R.id.scrollView);
		mBottomView = (LinearLayout) findViewById(R.id.bottom_view);
		// Hidden at start; the scroll listener below shows it only once the in-page buy button has
		// scrolled out of the visible window.
		mBottomView.setVisibility(View.GONE);
		mScrollView.setOnScrollListener(new NormalScrollView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(NormalScrollView view, int scrollState) {
				// 0: scrolling has stopped
				if (scrollState == 0) {
					// The bar changes only when its state differs: button visible and bar shown
					// gives bar hidden, button off screen and bar hidden gives bar shown.
					if (isViewVisible(mTvbOK)) {
						if (mBottomView.getVisibility() == View.VISIBLE) {
							mBottomView.setVisibility(View.GONE);
						}
					} else {
						if (mBottomView.getVisibility() != View.VISIBLE) {
							mBottomView.setVisibility(View.VISIBLE);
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
	}

	private void load() {
		if (tid != 0) {
			// The dialog is shown only for the first fetch; later fetches on resume refresh the
			// data without it.
			if (threadInfo == null) {
				if (waitDialog == null) {
					waitDialog = new WaitProgressDialog(this);
				}
				if (waitDialog != null) {
					if (!waitDialog.isShowing()) {
						waitDialog.show();
					}
				}
			}

			String url = Config.ServerApi;
			url += "goods_detail&id=" + tid;
			// The reply comes back through onHttpSuccess or onHttpFailed with type "mall_info".
			PointClubHttpRequestCtrl.httpRequest(this, url, this, "mall_info");
		}

	}

	@Override
	public void onButton(View v) {
		// The in-page button and the bottom bar both lead to the same purchase path.
		switch (v.getId()) {
			case R.id.applay_btn:
			case R.id.bottom_view:
				startApply();
				break;
		}
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
		// Runs after every resume, so coming back from the login or order screen fetches the item
		// again.
		load();
	}

	/**
	 * Compares the view's hit rect, in its parent's coordinates, with the scroll window [scrollX,
	 * scrollY, scrollX+width, scrollY+height]. Any overlap counts as visible. For example, scrollY
	 * 400 and height 600 give a window of 400..1000, so a button whose top is at 950 is visible. A
	 * button whose top is at exactly 1000 is not, because Rect.intersects needs strict overlap.
	 */
	private boolean isViewVisible(View view) {
		Rect bounds = new Rect();
		view.getHitRect(bounds);
		Rect scrollBounds = new Rect(mScrollView.getScrollX(), mScrollView.getScrollY(), mScrollView.getScrollX() + mScrollView.getWidth(), mScrollView.getScrollY()
				+ mScrollView.getHeight());
		if (Rect.intersects(scrollBounds, bounds)) {
			return true;
		} else {
			return false;
		}
	}

	private void startLoginActivity() {
		Intent toNextIntent = new Intent();
		toNextIntent.setClass(this, LoginActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("title", "mall_order");
		bundle.putInt("cid", tid);
		toNextIntent.putExtras(bundle);
		// Request code 0; no result is read here, and onResume reloads the item when this screen
		// comes back.
		startActivityForResult(toNextIntent, 0);
	}

	/**
	 * Checks run in order: stored user id, loaded item, then open id and token. A missing id
	 * therefore sends the user to login even before the item has loaded.
	 */
	private synchronized void startApply() {

		String uid = Config.getUserId(this.getApplicationContext());
		// The stored id may be the literal string "null", which is treated as logged out.
		if (uid == null || uid.equals("null")) {
			startLoginActivity();
			return;
		}

		// Nothing happens if no item reply has been parsed yet.
		if (threadInfo == null) {
			return;
		}

		String pwd = Config.getUserPassword(this.getApplicationContext());
		if ((XConstants.getCHUOpenId() == null || XConstants.getCHUOpenId().isEmpty()) || (XConstants.getCHUToken() == null || XConstants.getCHUToken().isEmpty())) {
			// Without a usable stored password the login screen is needed; with one, the login
			// runs in the background and onHttpSuccess opens the order screen.
			if (pwd == null || pwd.isEmpty() || pwd.equalsIgnoreCase("null")) {
				startLoginActivity();
				return;
			} else {
				if (waitDialog == null) {
					waitDialog = new WaitProgressDialog(this);
				}
				if (waitDialog != null) {
					if (!waitDialog.isShowing()) {
						waitDialog.show();
					}
				}

				String username = "";
				// The phone from the user data is preferred as the login name; a missing or empty
				// phone falls back to the stored user name.
				if (mUserInfo != null && mUserInfo.getPhone() != null && !mUserInfo.getPhone().isEmpty()) {
					username = mUserInfo.getPhone();
				} else {
					username = Config.getUserName(this.getApplicationContext());
				}
				AjaxParams params = new AjaxParams();
				params.put("username", username);
				params.put("password", pwd);
				// Posted with type "login"; the wait dialog shown above is dismissed in
				// onHttpSuccess or onHttpFailed.
				HttpRequestCtrl.httpPost(this, Config.ServerApi + "login&mac=" + Config.mac, this, params, "login");
			}
		} else {
			// Open id and token are both present, so the order screen opens directly with the item
			// and the user data.
			Intent in = new Intent(this, OrderActivity.class);
			in.putExtra("data", threadInfo);
			in.putExtra("udata", mUserInfo);
			this.startActivity(in);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Defaults to consumed; only the default branch asks the superclass.
		boolean ret = true;
		switch (keyCode) {
			// Right is consumed and does nothing here.
			case KeyEvent.KEYCODE_DPAD_RIGHT: {
				break;
			}
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER: {
				// The break sits inside this if, so when the bottom bar is hidden the key falls
				// through to default and the superclass handles it.
				if (mBottomView.getVisibility() == View.VISIBLE) {
					startApply();
					break;
				}
			}
			default:
				ret = super.onKeyDown(keyCode, event);
				break;
		}
		return ret;
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	public void onHttpSuccess(JSONObject obj, String type) {
		// The dialog is dismissed for every reply type before parsing.
		if (waitDialog != null) {
			if (waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
		}
		try {
			if ("chULogin".equals(type)) {
				// This reply carries open id and token at the top level, while the "login" reply
				// nests them under "data".
				String openId = obj.getString("openId");
				String token = obj.getString("token");
				if (openId != null && token != null) {
					XConstants.setCHUOpenId(openId);
					XConstants.setCHUToken(token);
					Intent in = new Intent(this, OrderActivity.class);
					in.putExtra("data", threadInfo);
					in.putExtra("udata", mUserInfo);
					this.startActivity(in);
				} else {
					Toast.makeText(this, this.getString(R.string.ch_user_login_failed), Toast.LENGTH_LONG).show();
				}
			} else if ("login".equals(type)) {
				// Only status 0 counts as success; fastjson's getIntValue also yields 0 when the
				// key is absent.
				if (obj.getIntValue("status") == 0) {
					JSONObject jsonObjs = obj.getJSONObject("data");
					String openId = jsonObjs.getString("openId");
					String token = jsonObjs.getString("token");
					XConstants.setCHUOpenId(openId);
					XConstants.setCHUToken(token);
					Intent in = new Intent(this, OrderActivity.class);
					in.putExtra("data", threadInfo);
					in.putExtra("udata", mUserInfo);
					this.startActivity(in);
				} else {
					Toast.makeText(this, this.getString(R.string.ch_user_login_failed), Toast.LENGTH_LONG).show();
				}
			} else if ("mall_info".equals(type)) {
				JSONObject jsonObjs = obj.getJSONObject("msgone");
				JSONArray imgObjs = obj.getJSONArray("msgtwo");
				imageList.clear();
				// A missing or empty image array leaves imageList empty.
				if ((imgObjs != null) && (imgObjs.size() > 0)) {
					for (int i = 0; i < imgObjs.size(); i++) {
						JSONObject imgObj = imgObjs.getJSONObject(i);
						String imgUrl = Config.JF_SERVER_URL + imgObj.getString("img_url");
						imageList.add(imgUrl);
					}
				}

				String title = jsonObjs.getString("goods_name");
				if (title != null && !title.isEmpty()) {
					// HTML entities in the name are decoded, e.g. "&amp;" becomes "&".
					title = StringEscapeUtils.unescapeHtml(title);
				}
				if (title == null) {
					title = "";
				}
				mTvTitle.setText(title);

				// isExist records whether an earlier reply was already shown. It gates the cover
				// image and web content so they load only once, while the text fields refresh
				// every time.
				boolean isExist = false;
				if (this.threadInfo == null) {
					isExist = false;
				} else {
					isExist = true;
				}
				// A new object replaces any previous one, so OrderActivity receives the data from
				// the latest reply.
				this.threadInfo = new ComodityDetailInfo();
				if (this.threadInfo == null) {
					mTvbOK.setBackgroundResource(R.drawable.btn_disable);
					return;
				}
				threadInfo.des = jsonObjs.getString("goods_desc");
				// Numeric fields missing from the reply become 0 through fastjson's getFloatValue
				// and getIntValue.
				threadInfo.discount = jsonObjs.getFloatValue("zhekou");
				threadInfo.serialNumber = jsonObjs.getString("goods_sn");
				threadInfo.marketPrice = jsonObjs.getString("market_price");
				threadInfo.isReal = jsonObjs.getIntValue("is_real");
				threadInfo.count = jsonObjs.getIntValue("goods_number");
				threadInfo.creditId = jsonObjs.getString("creditid");
				threadInfo.picUrl = Config.JF_SERVER_URL + jsonObjs.getString("goods_thumb");
				threadInfo.dateline = jsonObjs.getString("dateline");
				if (mUserInfo == null) {
					// -1 marks an unknown balance and makes mMyCoin blank below.
					threadInfo.userChCoin = -1;
				} else {
					threadInfo.userChCoin = mUserInfo.getHB();
				}
				threadInfo.id = jsonObjs.getIntValue("goods_id");
				threadInfo.soldNum = jsonObjs.getIntValue("selled_count");
				threadInfo.viewNum = jsonObjs.getIntValue("click_count");
				threadInfo.name = jsonObjs.getString("name");
				threadInfo.hot = jsonObjs.getString("is_hot");
				// vipCredit and credit both come from shop_cash; vipCredit is the one shown as the
				// price.
				threadInfo.vipCredit = jsonObjs.getIntValue("shop_cash");
				threadInfo.credit = jsonObjs.getIntValue("shop_cash");
				threadInfo.sortId = jsonObjs.getIntValue("cat_id");

				mTvbOK.setBackgroundResource(R.drawable.btn_ok);

				if (!isExist) {
					mCover.configImageUrl(threadInfo.picUrl);
				}

				mCount.setText(threadInfo.count + " " + getString(R.string.club_item_unit));
				mPrice.setText(threadInfo.vipCredit + " " + getString(R.string.ch_coin));
				mStatusPre.setVisibility(View.GONE);

				if (threadInfo.userChCoin < 0) {
					mMyCoin.setText("");
				} else {
					mMyCoin.setText(getString(R.string.my_ch_coin, threadInfo.userChCoin));
				}

				if (!isExist) {
					// The description is passed through XConstants.configWholeWebThings, and
					// nothing is loaded if that returns null or empty.
					String wholeString = XConstants.configWholeWebThings(threadInfo.des);
					if (wholeString != null && !wholeString.isEmpty()) {
						mContentWebView.loadDataWithBaseURL(null, wholeString, "text/html", "utf-8", null);
					}
				}
				// An unfocusable web view leaves D-pad focus on the other views.
				mContentWebView.setFocusable(false);

				// Reached only when parsing succeeds; on a first load, an exception above leaves
				// the button invisible, and the catch gives it the disabled background.
				mTvbOK.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			e.printStackTrace();
			mTvbOK.setBackgroundResource(R.drawable.btn_disable);
		}
	}

	@Override
	public void onHttpFailed(String strMsg, String type) {
		// Login failures dismiss the dialog and show an error toast, item failures dismiss it and
		// give the buy button the disabled background, and any other type is ignored.
		if ("chULogin".equals(type) || "login".equals(type)) {
			if (waitDialog != null) {
				if (waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
			}
			Toast.makeText(this, R.string.ch_usystem_error_happen, Toast.LENGTH_SHORT).show();
		} else if ("mall_info".equals(type)) {
			if (waitDialog != null) {
				if (waitDialog.isShowing()) {
					waitDialog.dismiss();
				}
			}
			mTvbOK.setBackgroundResource(R.drawable.btn_disable);
		}
	}
}
