/*
 * Shows the detail page for one downloadable item passed in the launching intent, loads its thread
 * content from the server, lets the user download or open its file, and toggles a favourite mark.
 * Every server call goes through HttpRequestCtrl with a string tag, and the replies come back to
 * onHttpSuccess or onHttpFailed, which branch on the reply's "api" field or on that tag. onCreate
 * must run initUI before getData, because mItem is read from the intent inside initUI. Three flags
 * (isFavorite, isFavoriteGet, isFavRequest) gate pressCollect and decide what onBackPressed
 * returns to the caller.
 */
package com.ralvador.chbbs.download;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.activities.NormalScrollView;
import com.ralvador.chbbs.common.OpenFileUtil;
import com.ralvador.chbbs.common.WaitProgressDialog;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.login.LoginActivity;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;
import com.x.utils.Utils;
import com.x.views.LeftBar;

import reco.frame.tv.view.TvButton;
import reco.frame.tv.view.TvImageView;

public class DownloadDetailActivity extends Activity implements
		HttpRequestInterface {
	private LeftBar mLeftBar = null;
	private LinearLayout mBottomView;
	private WebView mWeb = null;
	/**
	 * Taken from the intent's "KEY" extra; null when the extra is missing, in which case getData
	 * only shows a toast and sends no request.
	 */
	private DownloadItem mItem = null;
	private WaitProgressDialog waitDialog;

	private TextView mTv_1;
	private TextView mTv_2;
	private TextView mTv_3;
	private TextView mTv_4;
	private TextView mTv_5;
	private TextView mTv_6;
	private TextView mTv_7;

	private TextView mTvName;
	private TvButton mTvbOK;

	private ProgressBar mProgressBar;

	private TvImageView mTivIcon = null;
	private NormalScrollView mScrollView;

	/**
	 * True once the server reports the item as favourited or an add succeeds; reset by a
	 * successful delete.
	 */
	private boolean isFavorite = false;
	/**
	 * Set when the first favorite_is reply arrives; until then pressCollect refuses to toggle.
	 */
	private boolean isFavoriteGet = false;

	private LeftBar mCollect = null;
	
	/**
	 * True while a favorite_add or favorite_del request is outstanding; cleared on its reply or
	 * failure, so repeated presses send no duplicate request.
	 */
	private boolean isFavRequest = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ac_download_detail);
		initUI();
		getData();
	}

	private void initUI() {
		mLeftBar = (LeftBar) findViewById(R.id.leftbar);
		mLeftBar.setUpText(R.string.press_left);
		mLeftBar.setDownText(R.string.vote);
		mWeb = (WebView) findViewById(R.id.web_download);
		// Colour 0 is fully transparent, so the layout behind shows through the HTML.
		mWeb.setBackgroundColor(0);

		// Same view id as mLeftBar, so the favourite label and icon changes below appear on that
		// bar.
		mCollect = (LeftBar)findViewById(R.id.leftbar);
		mCollect.setUpText(getString(R.string.press_left));
		mCollect.setDownText(getString(R.string.vote));
		
		mTvbOK = (TvButton) findViewById(R.id.btn_download);
		mTvbOK.setBoarder(XConstants.NORMAL_BORDER);
		mTvbOK.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Once the download button itself has focus, the bottom bar is a redundant second
				// download target and is hidden.
				if (hasFocus) {
					if (mBottomView.getVisibility() == View.VISIBLE) {
						mBottomView.setVisibility(View.GONE);
					}
				}
			}
		});
		// Kept invisible until the thread details load; the viewthread branch of onHttpSuccess
		// shows it.
		mTvbOK.setVisibility(View.INVISIBLE);
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);

		mTv_1 = (TextView) findViewById(R.id.tv_1);
		mTv_2 = (TextView) findViewById(R.id.tv_2);
		mTv_3 = (TextView) findViewById(R.id.tv_3);
		mTv_4 = (TextView) findViewById(R.id.tv_4);
		mTv_5 = (TextView) findViewById(R.id.tv_5);
		mTv_6 = (TextView) findViewById(R.id.tv_6);
		mTv_7 = (TextView) findViewById(R.id.tv_7);
		mTvName = (TextView) findViewById(R.id.tv_name);
		
		mTivIcon = (TvImageView) findViewById(R.id.tiv_icon);

		mItem = (DownloadItem) getIntent().getSerializableExtra("KEY");

		mScrollView = (NormalScrollView) findViewById(R.id.scrollView);
		
		mBottomView = (LinearLayout) findViewById(R.id.bottom_view);
		mBottomView.setVisibility(View.GONE);
		mScrollView.setOnScrollListener(new NormalScrollView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(NormalScrollView view,
					int scrollState) {
				// 0: scrolling has stopped
				if (scrollState == 0 && mItem != null) {
					if (isViewVisible(mTvbOK)) {
						if (mBottomView.getVisibility() == View.VISIBLE) {
							mBottomView.setVisibility(View.GONE);
							mTvbOK.requestFocus();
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

	/**
	 * The wait dialog is created lazily and reused by getDownloadUrl; the reply, tagged
	 * "get_data", is parsed in the viewthread branch of onHttpSuccess.
	 */
	private void getData() {
		if (mItem == null) {
			Toast.makeText(this, "获取数据失败", Toast.LENGTH_SHORT).show();
		} else {
			if (waitDialog == null) {
				waitDialog = new WaitProgressDialog(this);
			}
			if (waitDialog != null && !waitDialog.isShowing()) {
				waitDialog.show();
			} 
			long tid = mItem.getTid();
			String url = Config.ServerApi + "viewthread&tid=" + tid
					+ "&mac=" + Config.mac + "&kind="
					+ Config.KIND_DOWNLOAD;
			HttpRequestCtrl.httpRequest(this, url, this, "get_data");
		}
	}

	public void onButton(View v) {
		switch (v.getId()) {
		case R.id.leftbar:
			pressCollect();
			break;
		case R.id.bottom_view:
			getDownloadUrl(mItem.getTid());
			break;
		case R.id.btn_download:
			getDownloadUrl(mItem.getTid());
			break;
		default:
			break;
		}
	}

	@Override
	public void onHttpSuccess(JSONObject obj, String type) {
		// Only these two tags show the wait dialog, so only they dismiss it.
		if (type != null
				&& (type.equals("get_download") || type.equals("get_data"))
				&& waitDialog != null && waitDialog.isShowing()) {
			waitDialog.dismiss();
		}
		if (obj != null) {
			try {
				// A reply without an "api" field throws on the next line and lands in the catch
				// block, so the favourite branches below run only when that field is present and
				// differs from the first two values.
				String apiFlag = obj.getString("api");
				if (apiFlag.equalsIgnoreCase("viewthread")) {
					JSONObject jsonData = JSONObject.parseObject(obj
							.getString("data"));
					JSONObject jsonSpecial = JSONObject.parseObject(obj
							.getString("special"));
					// The title comes from the item passed in the intent, not from the reply.
					mTvName.setText(mItem.getSubject());
					// The seven fixed text rows are filled from keys item1 to item7 of the
					// "special" object.
					mTv_1.setText(jsonSpecial.getString("item1"));
					mTv_2.setText(jsonSpecial.getString("item2"));
					mTv_3.setText(jsonSpecial.getString("item3"));
					mTv_4.setText(jsonSpecial.getString("item4"));
					mTv_5.setText(jsonSpecial.getString("item5"));
					mTv_6.setText(jsonSpecial.getString("item6"));
					mTv_7.setText(jsonSpecial.getString("item7"));
					mTivIcon.configImageUrl(jsonSpecial.getString("thumb"));
					String contentString = jsonData.getString("message");
					String wholeString = XConstants
							.configWholeWebThings(contentString);
					// The message HTML is wrapped by configWholeWebThings and loaded with no base
					// URL as UTF-8.
					mWeb.loadDataWithBaseURL(null, wholeString, "text/html",
							"utf-8", null);

					// Not focusable, so D-pad focus stays on the buttons instead of entering the
					// page.
					mWeb.setFocusable(false);
					mTvbOK.setVisibility(View.VISIBLE);
					
					// If the favourite state is already known to be true, only the bar is updated;
					// otherwise the server is asked again.
					if (isFavorite) {
						mCollect.setDownText(getString(R.string.cancel_vote));
						mCollect.setDownImg(R.drawable.x_icon_good_light);
					} else {
						checkIsFavorite();
					}
				} else if (apiFlag.equalsIgnoreCase("get_download")) {
					JSONObject jsonData = JSONObject.parseObject(obj
					.getString("data"));
					final String name = jsonData
							.getString("name");
					String url = jsonData.getString("url");
					final String savePath = Utils.getCommonSavePath(this);
					final String fullName = savePath + name;
					// The file name comes from the server, so the joined path must still resolve
					// inside the save folder; for example a name of "../x" resolves to the save
					// folder's parent and is rejected, as is a null name.
					if (name == null || !isInsideFolder(savePath, fullName)) {
						mProgressBar.setVisibility(View.GONE);
						Toast.makeText(this, R.string.download_failed,
								Toast.LENGTH_LONG).show();
					} else if (Utils.fileIsExists(fullName)) {
						mProgressBar.setProgress(100);
						mProgressBar.setVisibility(View.GONE);
						Intent intent = OpenFileUtil.openFile(fullName);
						startActivity(intent);
					} else {
						// The handler reads msg.what as a status: -1 means failure, 100 means
						// finished (the file is opened), and any other value is shown as the
						// progress percentage.
						HttpRequestCtrl.downloadFile(this, mItem.getTid()+"", name, url,
								new Handler() {
									public void handleMessage(Message msg) {
										switch (msg.what) {
										case -1:
											mProgressBar.setVisibility(View.GONE);
											Toast.makeText(DownloadDetailActivity.this,
													R.string.download_failed,
													Toast.LENGTH_LONG).show();
											break;
										case 100:
											Intent intent = OpenFileUtil.openFile(fullName);
											startActivity(intent);
											mProgressBar.setVisibility(View.GONE);
											break;
										default:
											if (mProgressBar.getVisibility() != View.VISIBLE) {
												mProgressBar.setVisibility(View.VISIBLE);
											}
											mProgressBar.setProgress(msg.what);
											break;
										}
									}
								});
					}
				} else if (type != null && type.equals("favorite_is")) {
					// Only the string "1" counts as favourited; a missing or other value means not
					// favourited, and in that case the bar label is left unchanged.
					isFavoriteGet = true;
					String result = obj.getString("isFav");
					if (result != null && result.equals("1")) {
						isFavorite = true;
					} else {
						isFavorite = false;
					}
					if (isFavorite) {
						mCollect.setDownText(getString(R.string.cancel_vote));
						mCollect.setDownImg(R.drawable.x_icon_good_light);
					}
				} else if (type != null && type.equals("favorite_del")) {
					// A status of 0 is success; otherwise the server's "data" text is shown when
					// it is non-empty.
					int status = obj.getIntValue("status");
					if (status == 0) { // 取消成功
						mCollect.setDownText(getString(R.string.vote));
						mCollect.setDownImg(R.drawable.x_icon_good);
						isFavorite = false;
					} else {
						String cause = obj.getString("data");
						if (cause != null && !cause.isEmpty()) {
							Toast.makeText(this, cause, Toast.LENGTH_SHORT).show();
						}
					}
					isFavRequest = false;
				} else if (type != null && type.equals("favorite_add")) {
					int status = obj.getIntValue("status");
					if (status == 0) { // 收藏成功
						mCollect.setDownText(getString(R.string.cancel_vote));
						mCollect.setDownImg(R.drawable.x_icon_good_light);
						isFavorite = true;
					} else { // 收藏失败
						String cause = obj.getString("data");
						if (cause != null && !cause.isEmpty()) {
							Toast.makeText(this, cause, Toast.LENGTH_SHORT).show();
						}
					}
					isFavRequest = false;
				}
			} catch (Exception e) {
				// Parse errors are reported for the detail and download requests; for the
				// favourite requests only the outstanding-request flag is cleared.
				if (type != null && type.equals("get_data")) {
					Toast.makeText(this, R.string.download_detail_failed,
							Toast.LENGTH_SHORT).show();
				} else if (type != null && type.equals("get_download")) {
					mProgressBar.setVisibility(View.GONE);
					Toast.makeText(this, R.string.download_failed,
							Toast.LENGTH_LONG).show();
				} else if (type != null && type.equals("favorite_add") || type.equals("favorite_del")) {
					isFavRequest = false;
				}
			}
		}
	}

	/**
	 * Does nothing while the progress bar is visible, since a download from this screen is already
	 * under way; it is also refused when this item is already in downloadingArray, or when that
	 * list holds three or more entries (for example, three running downloads make a fourth request
	 * show the too-many toast).
	 */
	private void getDownloadUrl(int tid) {
		if (mProgressBar.getVisibility() == View.VISIBLE) {

		} else {
			if (XConstants.downloadingArray.contains(mItem.getTid() + "")) {
				Toast.makeText(this, R.string.downloading_background,
						Toast.LENGTH_SHORT).show();
			} else {
				if (XConstants.downloadingArray.size() >= 3) {
					Toast.makeText(this, R.string.downloading_tomuch,
							Toast.LENGTH_SHORT).show();
					return;
				}
				if (waitDialog == null) {
					waitDialog = new WaitProgressDialog(this);
				}
				if (waitDialog != null && !waitDialog.isShowing()) {
					waitDialog.show();
				}
				String url = Config.ServerApi + "get_download&tid=" + tid
						+ "&mac=" + Config.mac;
				HttpRequestCtrl.httpRequest(this, url, this, "get_download");
				// Showing the bar right after sending the request makes the guard above ignore
				// further presses until the reply or failure hides it.
				if (mProgressBar.getVisibility() != View.VISIBLE) {
					mProgressBar.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	@Override
	public void onHttpFailed(String strMsg, String type) {
		if (type != null) {
			if ((type.equals("get_download") || type.equals("get_data"))
					&& waitDialog != null && waitDialog.isShowing()) {
				waitDialog.dismiss();
			}
			// Hiding the bar again lets the user retry the download.
			if (type.equals("get_download")) {
				mProgressBar.setVisibility(View.GONE);
			} else if (type.equals("get_data")) {
				Toast.makeText(this, R.string.download_detail_failed,
						Toast.LENGTH_SHORT).show();
			} else if (type.equals("favorite_add") || type.equals("favorite_del")) {
				isFavRequest = false;
			}
		}
	}

	/**
	 * Compares canonical paths, which resolve ".." and symbolic links, and appends a separator to
	 * the base so that a folder "/a/dl" does not match "/a/dl2/f"; a path equal to the folder
	 * itself, or any IOException, gives false.
	 */
	private static boolean isInsideFolder(String folder, String path) {
		try {
			String base = new File(folder == null ? "" : folder)
					.getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base
					+ File.separator;
			return target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Compares the view's hit rectangle, in its parent's coordinates, with the scroll view's
	 * visible window (scroll offset plus size); any overlap, even one pixel, counts as visible.
	 */
	private boolean isViewVisible(View view) {
		Rect viewBounds = new Rect();
		view.getHitRect(viewBounds);
		Rect scrollBounds = new Rect(mScrollView.getScrollX(),
				mScrollView.getScrollY(), mScrollView.getScrollX()
						+ mScrollView.getWidth(), mScrollView.getScrollY()
						+ mScrollView.getHeight());
		return Rect.intersects(scrollBounds, viewBounds);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = true;
		switch (event.getKeyCode()) {
		// The left key toggles the favourite and is consumed.
		case KeyEvent.KEYCODE_DPAD_LEFT:
			pressCollect();
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_ENTER:
			// Centre or Enter starts a download only while the bottom bar is shown; otherwise the
			// key falls through to the default handling.
			if (mBottomView.getVisibility() == View.VISIBLE) {
				getDownloadUrl(mItem.getTid());
				break;
			}
			// otherwise handled as an ordinary key
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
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
		// Rechecked on every resume, so the state is refreshed after returning from the login
		// screen.
		checkIsFavorite();
	}

	/**
	 * Sends nothing when no user id is stored; the literal string "null" is treated the same as no
	 * id.
	 */
	public void checkIsFavorite() {
		if (mItem != null) {
			String uid = Config.getUserId(getApplicationContext());
			if (uid != null && !uid.equals("null")) {
				String url = Config.ServerApi + "favorite_is&type=tid&id="
						+ mItem.getTid();
				HttpRequestCtrl.httpRequest(this, url, this, "favorite_is");
			}
		}
	}

	/**
	 * Checks run in this order: logged in, favourite state known, item present, no request
	 * outstanding; a user who is not logged in is sent to LoginActivity with the item's tid (or 0)
	 * as "cid".
	 */
	public void pressCollect() {
		String uid = Config.getUserId(getApplicationContext());
		if (uid != null && !uid.equals("null")) {
			if (!isFavoriteGet) { // isFavorite结果没有返回
				Toast.makeText(this, R.string.favorite_check_not_finish,
						Toast.LENGTH_SHORT).show();
			} else if (mItem == null) {
				Toast.makeText(this, R.string.detail_not_get_yet,
						Toast.LENGTH_SHORT).show();
			} else if (isFavRequest == false) {
				isFavRequest = true;
				if (isFavorite) {
					String url = Config.ServerApi
							+ "favorite_del&type=tid&id=" + mItem.getTid();
					HttpRequestCtrl.httpRequest(this, url, this, "favorite_del");
				} else {
					String url = Config.ServerApi
							+ "favorite_add&type=tid&id=" + mItem.getTid() + "&userid=" + Config.getUserId(getApplicationContext());
					HttpRequestCtrl.httpRequest(this, url, this, "favorite_add");
				}
			}
		} else {
			Intent toNextIntent = new Intent();
			toNextIntent.setClass(this, LoginActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", "artical_favorite");
			bundle.putInt("cid", (mItem == null ? 0 : mItem.getTid()));
			toNextIntent.putExtras(bundle);
			startActivityForResult(toNextIntent, 0);
		}
	}

	@Override
	public void onBackPressed() {
		// Returns an explicit "favorite" false result only when the server state is known and the
		// item is not favourited; otherwise the default back handling applies.
		if (isFavorite == false && isFavoriteGet == true) { // 已经取消收藏，返回不是被收藏的状态
			Intent resultIntent = new Intent();
			resultIntent.putExtra("favorite", isFavorite);
			setResult(RESULT_OK, resultIntent);
			finish();
		} else {
			super.onBackPressed();
		}
	}

}
