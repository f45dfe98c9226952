/*
 * Shows one forum thread, mall item or download entry, chosen by the "tid" and "kind" intent
 * extras, and switches which layout blocks and bottom buttons are visible according to kind.
 * onCreate starts two asynchronous server requests: load() fills the page and threadInfo, and
 * testGet() checks whether the user has already joined. It then wires the return, post and collect
 * buttons, restores the collect label from the local TvDb, and renders a QR code for the thread
 * URL on a worker thread. The click handlers read threadInfo and check_applay, which only the
 * network callbacks set, so a click made before a response arrives sees null or false. Login-gated
 * actions open TvLoginActivity for a result, and every activity result calls load() again.
 */
package com.ralvador.chbbs.sample;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.OpenFileUtil;
import com.ralvador.chbbs.common.QRCodeUtil;
import com.ralvador.chbbs.entity.AppInfo;
import com.ralvador.chbbs.entity.Config;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import reco.frame.tv.TvDb;
import reco.frame.tv.TvHttp;
import reco.frame.tv.http.AjaxCallBack;
import reco.frame.tv.view.TvImageView;
import reco.frame.tv.view.TvProgressBar;
import reco.frame.tv.view.TvRelativeLayout;

public class TvThreadActivity extends TvCommonActivity {
	private String TAG = "TvListViewActivity";
	/**
	 * Thread id, or goods id in mall mode. It stays 0 when there are no extras, and load() then
	 * sends no request.
	 */
	private int tid = 0;
	/**
	 * Compared against Config.KIND_ACTIVITY, KIND_MALL and KIND_DOWNLOAD. Any other value keeps
	 * the layout's default visibility and the plain thread behaviour.
	 */
	private int kind = 0;
	private ImageView iv_qrcode;
	private TvProgressBar tpb_progress;
	private TvDb tvDb;
	/**
	 * Stays null until load() parses a response. In mall mode only title and name are set, and
	 * they hold the server's "hookcheck" and "hookstr" values rather than a thread title.
	 */
	private AppInfo threadInfo = null;
	/**
	 * Filled by the get_download response in download(), then read by testDownload() to build the
	 * save path and request.
	 */
	private String download_name = "";
	private String download_url = "";
	/**
	 * Set to true by testGet() when the user has already joined, or by load() when a mall item
	 * cannot be exchanged. Nothing resets it, and while it is true the posts button does nothing
	 * for activity and mall kinds.
	 */
	private boolean check_applay = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// With no extras, tid and kind both stay 0.
		Bundle args = getIntent().getExtras();
		if (args != null) {
			tid = args.getInt("tid");
			kind = args.getInt("kind");
		}

		setContentView(R.layout.activity_tvthread);

		// Views are looked up after setContentView because findViewById only searches the inflated
		// layout.
		if (kind == Config.KIND_ACTIVITY) {
			LinearLayout block = (LinearLayout) findViewById(R.id.block_activity);
			block.setVisibility(View.VISIBLE);
			TextView sub_title_text = (TextView) findViewById(R.id.tb_posts_text);
			sub_title_text.setText("参加活动");
			ImageView sub_title_img = (ImageView) findViewById(R.id.tb_posts_img);
			sub_title_img.setImageResource(R.drawable.icon_join);

		} else if (kind == Config.KIND_MALL) {
			// Mall mode restyles the posts button as the exchange button and hides the collect
			// button, so the collect handler below is not reachable for goods.
			LinearLayout block = (LinearLayout) findViewById(R.id.block_mall);
			block.setVisibility(View.VISIBLE);
			TextView content_title = (TextView) findViewById(R.id.mall_content_title);
			content_title.setVisibility(View.VISIBLE);
			TextView sub_title_text = (TextView) findViewById(R.id.tb_posts_text);
			sub_title_text.setText("立刻兑换");
			ImageView sub_title_img = (ImageView) findViewById(R.id.tb_posts_img);
			sub_title_img.setImageResource(R.drawable.icon_shopcar);
			TvRelativeLayout sub_item = (TvRelativeLayout) findViewById(R.id.tb_posts);
			sub_item.setBackgroundResource(R.drawable.buttonshap_c_blue_t);
			TvRelativeLayout tb_collect = (TvRelativeLayout) findViewById(R.id.tb_collect);
			tb_collect.setVisibility(View.GONE);
		} else if (kind == Config.KIND_DOWNLOAD) {
			// Download mode reuses the activity block. The posts button is made INVISIBLE rather
			// than GONE, so it still takes up its space in the layout.
			LinearLayout block = (LinearLayout) findViewById(R.id.block_activity);
			block.setVisibility(View.VISIBLE);

			TextView content_title = (TextView) findViewById(R.id.mall_content_title);
			content_title.setVisibility(View.VISIBLE);
			content_title.setText("软件介绍");

			TvRelativeLayout tb_download = (TvRelativeLayout) findViewById(R.id.tb_download);
			tb_download.setVisibility(View.VISIBLE);

			TvRelativeLayout sub_item = (TvRelativeLayout) findViewById(R.id.tb_posts);
			sub_item.setVisibility(View.INVISIBLE);
		}

		iv_qrcode = (ImageView) findViewById(R.id.iv_qrcode);

		// Created before the collect handler and the collect-state query below, both of which use
		// it.
		tvDb = TvDb.create(getApplicationContext());

		tpb_progress = (TvProgressBar) findViewById(R.id.tpb_progress);

		load();

		// Sent for every kind. If getUserId returns null, string concatenation puts the text
		// "null" into the URL.
		String gg_url = Config.ServerApi + "check_activity&tid=" + tid + "&uid="
				+ Config.getUserId(getApplicationContext());
		testGet(gg_url);

		TvRelativeLayout bottom_btn_1 = (TvRelativeLayout) findViewById(R.id.tb_return);
		bottom_btn_1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TvRelativeLayout bottom_btn_2 = (TvRelativeLayout) findViewById(R.id.tb_posts);
		bottom_btn_2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent toNextIntents;
				// Activity kind: a logged-out user is sent to login with title "activity_applay"
				// and cid = tid. A user who has already joined gets no response. Anyone else falls
				// through to open the apply screen.
				if (kind == Config.KIND_ACTIVITY) {
					String uid = Config.getUserId(getApplicationContext());
					// A user counts as logged out when the stored id is null or is the literal
					// text "null".
					if ((uid == null) || uid.equals("null")) {
						Intent toNextIntent = new Intent();
						toNextIntent.setClass(TvThreadActivity.this, TvLoginActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("title", "activity_applay");
						bundle.putInt("cid", tid);
						toNextIntent.putExtras(bundle);
						TvThreadActivity.this.startActivityForResult(toNextIntent, 0);
						return;
					} else {
						if (check_applay) {
							return;
						}
					}
				} else if (kind == Config.KIND_MALL) {

					// Mall kind always returns from this branch. The checks run in order: login,
					// already blocked, details not yet loaded, hookcheck not "true" (shows the
					// hookstr text). Only when every check passes does it open TvOrderActivity,
					// keyed by "gid".
					String uid = Config.getUserId(getApplicationContext());
					if ((uid == null) || uid.equals("null")) {
						Intent toNextIntent = new Intent();
						toNextIntent.setClass(TvThreadActivity.this, TvLoginActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("title", "mall_exchange");
						bundle.putInt("cid", tid);
						toNextIntent.putExtras(bundle);
						TvThreadActivity.this.startActivityForResult(toNextIntent, 0);
						return;
					} else if (check_applay) {

						return;
					} else if (threadInfo == null) {
						Toast toast = Toast.makeText(getApplicationContext(), "加载中，稍后再试", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						return;
					} else if (!threadInfo.title.equals("true")) {
						Toast toast = Toast.makeText(getApplicationContext(), threadInfo.name, Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						return;
					} else {
					      Intent toNextIntent = new Intent();
				        toNextIntent.setClass(TvThreadActivity.this, TvOrderActivity.class);
				        Bundle bundle = new Bundle();
				        bundle.putString("title", "创建兑换订单");
				        bundle.putInt("gid", tid);
				        toNextIntent.putExtras(bundle);
				        TvThreadActivity.this.startActivityForResult(toNextIntent, 0);
				        return;
						
					}
				}
				// Reached by the activity kind after its checks and by any kind other than mall.
				// Activity opens TvThreadApplayActivity; every other kind opens TvPostActivity.
				toNextIntents = new Intent();
				if (kind == Config.KIND_ACTIVITY) {
					toNextIntents.setClass(TvThreadActivity.this, TvThreadApplayActivity.class);
				} else {
					toNextIntents.setClass(TvThreadActivity.this, TvPostActivity.class);
				}
				Bundle bundle = new Bundle();
				bundle.putInt("tid", tid);
				bundle.putInt("kind", kind);
				// Before load() succeeds, the next screen receives an empty title.
				if (threadInfo != null) {
					bundle.putString("title", threadInfo.title);
				} else {
					bundle.putString("title", "");
				}
				toNextIntents.putExtras(bundle);
				TvThreadActivity.this.startActivityForResult(toNextIntents, 0);
			}
		});

		TvRelativeLayout bottom_btn_3 = (TvRelativeLayout) findViewById(R.id.tb_collect);
		// Toggles a local favourite keyed by num == tid. It does nothing until threadInfo is
		// loaded. An existing row is deleted and the label goes back to "collect"; otherwise
		// threadInfo is inserted. Either way an add_api_log request records collect_post or
		// collect_post_del.
		bottom_btn_3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (threadInfo != null) {
					List<AppInfo> list = tvDb.findAllByWhere(AppInfo.class, "num=" + tid);
					if (list != null && !list.isEmpty()) {
						tvDb.deleteByWhere(AppInfo.class, "num=" + tid);
						TextView tb_collect_title = (TextView) findViewById(R.id.tb_collect_title);
						tb_collect_title.setText("收藏");
						String gurl = Config.ServerApi + "add_api_log&mac=" + Config.mac + "&tid=" + tid
								+ "&user_action=collect_post_del&uid=" + Config.getUserId(getApplicationContext());
						gHttpGet(gurl, false);
					} else {
						tvDb.insert(threadInfo);
						Toast toast = Toast.makeText(getApplicationContext(), "收藏成功", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						TextView tb_collect_title = (TextView) findViewById(R.id.tb_collect_title);
						tb_collect_title.setText("取消收藏");
						String gurl = Config.ServerApi + "add_api_log&mac=" + Config.mac + "&tid=" + tid
								+ "&user_action=collect_post&uid=" + Config.getUserId(getApplicationContext());
						gHttpGet(gurl, false);
					}
				}
			}
		});

		// Restores the collect label from the local database, so it is correct even before the
		// network responds.
		List<AppInfo> list = tvDb.findAllByWhere(AppInfo.class, "num=" + tid);
		if (list != null && !list.isEmpty()) {
			TextView tb_collect_title = (TextView) findViewById(R.id.tb_collect_title);
			tb_collect_title.setText("取消收藏");
		}

		// The QR image is written to disk on a plain Thread. Only the bitmap decode and
		// setImageBitmap are posted to the UI thread, because views may only be touched there.
		final String filePath = getFileRoot(TvThreadActivity.this) + File.separator + "qr_thread.jpg";
		new Thread(new Runnable() {
			public void run() {
				boolean success = QRCodeUtil.createQRImage(Config.RootUrl + "forum.php?mod=viewthread&tid=" + tid, 600,
						600, null, filePath);
				// If QR creation fails, the image view keeps whatever the layout gave it.
				if (success) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							iv_qrcode.setImageBitmap(BitmapFactory.decodeFile(filePath));
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Ignores the request and result codes and simply reloads. This way login, apply or order
	 * screens that changed server state are reflected when the user comes back.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		load();
	}

	/**
	 * Paired with onPause so the Umeng analytics agent sees this page's visible lifetime.
	 */
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	/**
	 * A logged-out user is routed to login with title "setting" and cid 1. Otherwise the settings
	 * screen opens.
	 */
	public void setting(View view) {
		String uid = Config.getUserId(getApplicationContext());
		if ((uid == null) || uid.equals("null")) {
			Intent toNextIntents = new Intent();
			toNextIntents.setClass(this, TvLoginActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", "setting");
			bundle.putInt("cid", 1);
			toNextIntents.putExtras(bundle);
			startActivityForResult(toNextIntents, 0);
		} else {
			Intent toNextIntents = new Intent();
			toNextIntents.setClass(this, TvSettingActivity.class);
			startActivityForResult(toNextIntents, 0);
		}
	}

	/**
	 * Does nothing when a user is already logged in.
	 */
	public void login(View view) {
		Log.i(TAG, "click=login");
		String uid = Config.getUserId(getApplicationContext());
		if ((uid == null) || uid.equals("null")) {
			Intent toNextIntents = new Intent();
			toNextIntents.setClass(this, TvLoginActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", "login");
			bundle.putInt("cid", 1);
			toNextIntents.putExtras(bundle);
			startActivityForResult(toNextIntents, 0);
		}
	}

	public void return_index(View view) {
		finish();
	}

	/**
	 * A logged-out user is routed to login. Otherwise the server is asked for the file. A nonzero
	 * status means "data" is a message string to show; status 0 means "data" is an object with
	 * name and url, which are stored before testDownload() runs. Malformed JSON is only logged.
	 */
	public void download(View view) {
		String uid = Config.getUserId(getApplicationContext());
		if ((uid == null) || uid.equals("null")) {
			Intent toNextIntents = new Intent();
			toNextIntents.setClass(this, TvLoginActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", "download");
			bundle.putInt("cid", tid);
			toNextIntents.putExtras(bundle);
			startActivityForResult(toNextIntents, 0);
		} else {

			TvHttp http = new TvHttp(this);
			String url = Config.ServerApi + "get_download&tid=" + tid + "&mac=" + Config.mac + "&uid="
					+ Config.getUserId(getApplicationContext());
			http.get(url, new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					try {
						JSONObject jsonObject = new JSONObject(t.toString());
						int status = jsonObject.getInt("status");
						if (status != 0) {
							String msg = jsonObject.getString("data");
							Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
						} else {
							JSONObject jsonObjs = jsonObject.getJSONObject("data");
							download_name = jsonObjs.getString("name");
							download_url = jsonObjs.getString("url");
							testDownload();
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					super.onSuccess(t);
				}
			});
		}
	}

	/**
	 * Canonicalising resolves ".." segments and symlinks before the prefix test. For example, name
	 * "../shared_prefs/a.xml" resolves outside the files directory and returns false. Adding the
	 * separator keeps a sibling such as ".../files2/x" and the directory itself from matching.
	 */
	private boolean isInsideFilesDir(String path) {
		try {
			String base = getFilesDir().getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Requires a non-empty name that stays inside the files directory. An existing file is opened
	 * directly without downloading again. Otherwise the data goes to savePath + ".tmp" and is
	 * opened once the download finishes.
	 */
	private void testDownload() {
		if ((download_name != null) && !"".equals(download_name)
				&& isInsideFilesDir(getFilesDir() + "/" + download_name)) {
			TvHttp http = new TvHttp(this);
			final String savePath = getFilesDir() + "/" + download_name;

			if (fileIsExists(savePath)) {
				Intent intent = OpenFileUtil.openFile(savePath);
				startActivity(intent);
			} else {
				tpb_progress.setVisibility(View.VISIBLE);
				http.download(download_url, savePath + ".tmp", true, new AjaxCallBack<File>() {
					@Override
					public void onLoading(long count, long current) {
						// Multiplies before dividing, using long arithmetic, to keep precision.
						// For example, current 512 of count 2048 gives 51200 / 2048 = 25 percent.
						int progress = (int) (current * 100 / count);
						tpb_progress.setProgress(progress);
						super.onLoading(count, current);
					}

					@Override
					public void onSuccess(File t) {
						t.renameTo(new File(savePath)); // 下载完整后才放到 savePath
						Toast.makeText(getApplicationContext(), "下载成功!!!", Toast.LENGTH_LONG).show();
						tpb_progress.setVisibility(View.INVISIBLE);
						Intent intent = OpenFileUtil.openFile(savePath);
						startActivity(intent);
						super.onSuccess(t);
					}

					@Override
					public void onFailure(Throwable t, int errorNo, String strMsg) {
						// Shows the library's error message and hides the progress bar. No file is
						// opened.
						Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_LONG).show();
						tpb_progress.setVisibility(View.INVISIBLE);
						super.onFailure(t, errorNo, strMsg);
					}
				});
			}

		} else {
			// Shown when the name is empty, null, or would resolve outside the files directory.
			Toast.makeText(getApplicationContext(), "下载文件不村在!!!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Does nothing for tid 0. Mall kind asks mall_info by gid, and other kinds ask viewthread.
	 * Both requests send the kind. Any missing key throws JSONException, which is only logged, so
	 * views after the missing key and possibly threadInfo stay unset.
	 */
	private void load() {
		if (tid != 0) {
			TvHttp http = new TvHttp(this);
			String url = Config.ServerApi + "viewthread&tid=" + tid + "&uid=" + Config.getUserId(getApplicationContext())
					+ "&mac=" + Config.mac + "&kind=" + kind;
			if (kind == Config.KIND_MALL) {
				url = Config.ServerApi + "mall_info&gid=" + tid + "&uid=" + Config.getUserId(getApplicationContext())
						+ "&mac=" + Config.mac + "&kind=" + kind;
			}
			http.get(url, new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					try {
						JSONObject jsonObject = new JSONObject(t.toString());
						// All kinds read their main fields from the "data" object. The activity
						// and download branches also read a top-level "special" object beside it.
						JSONObject jsonObjs = jsonObject.getJSONObject("data");
						if (kind == Config.KIND_MALL) {
							TvImageView mall_logo = null;
							TextView item1 = null;
							TextView item2 = null;
							TextView item3 = null;
							TextView item4 = null;
							TextView item5 = null;
							TextView item6 = null;
							TextView item7 = null;
							TextView item8 = null;
							((TextView) findViewById(R.id.title)).setText(jsonObjs.getString("name"));
							mall_logo = (TvImageView) findViewById(R.id.mall_logo);
							mall_logo.configImageUrl(jsonObjs.getString("pic"));
							item1 = (TextView) findViewById(R.id.mall_item1);
							item1.setText(jsonObjs.getString("credit"));
							item2 = (TextView) findViewById(R.id.mall_item2);
							item2.setText(jsonObjs.getString("vipcredit"));
							item3 = (TextView) findViewById(R.id.mall_item3);
							item3.setText(jsonObjs.getString("count"));
							item4 = (TextView) findViewById(R.id.mall_item4);
							item4.setText(jsonObjs.getString("sales"));
							item5 = (TextView) findViewById(R.id.mall_item5);
							item5.setText(jsonObjs.getString("views"));
							item6 = (TextView) findViewById(R.id.mall_item6);
							item6.setText(jsonObjs.getString("maxbuy"));
							item7 = (TextView) findViewById(R.id.mall_item7);
							item7.setText(jsonObjs.getString("buytimes"));
							item8 = (TextView) findViewById(R.id.mall_item8);
							item8.setText(jsonObjs.getString("hookstr"));
							// Reuses AppInfo as a holder: title carries the exchangeability flag
							// that the posts handler compares with "true", and name carries the
							// text shown when exchange is refused.
							threadInfo = new AppInfo();
							threadInfo.title = jsonObjs.getString("hookcheck");
							threadInfo.name = jsonObjs.getString("hookstr");
							// Greys out the exchange button and blocks it through check_applay
							// whenever hookcheck is not "true".
							if (!threadInfo.title.equals("true")) {
								check_applay = true;
								TvRelativeLayout sub_btn = (TvRelativeLayout) findViewById(R.id.tb_posts);
								sub_btn.setBackgroundResource(R.drawable.buttonshap_c_gray_t);
							}
							WebView wb = (WebView) findViewById(R.id.content);
							// Renders server-provided HTML with a null base URL.
							// setFocusable(false) keeps the WebView out of focus navigation, so
							// focus stays on the buttons.
							wb.loadDataWithBaseURL(null, jsonObjs.getString("des"), "text/html", "utf-8", null);
							wb.setFocusable(false);
						} else {
							TvImageView header_headlogo = null;
							((TextView) findViewById(R.id.title)).setText(jsonObjs.getString("subject"));
							((TextView) findViewById(R.id.username)).setText(jsonObjs.getString("author"));
							((TextView) findViewById(R.id.forumnmae)).setText(jsonObjs.getString("name"));
							((TextView) findViewById(R.id.dateline)).setText(jsonObjs.getString("dateline"));
							header_headlogo = (TvImageView) findViewById(R.id.headlogo);
							// Guarded because findViewById returns null when the inflated layout
							// lacks the id.
							if (header_headlogo != null) {
								header_headlogo.configImageUrl(jsonObjs.getString("avatar"));
							}
							// This object is what the collect handler inserts into TvDb, with num
							// = tid so the "num=" lookups find it.
							threadInfo = new AppInfo();
							threadInfo.id = jsonObjs.getInt("tid");
							threadInfo.num = jsonObjs.getInt("tid");
							threadInfo.title = jsonObjs.getString("subject");
							threadInfo.name = jsonObjs.getString("name");
							threadInfo.views = jsonObjs.getInt("views");
							threadInfo.replies = jsonObjs.getInt("replies");
							threadInfo.dateline = jsonObjs.getString("dateline");
							threadInfo.imageUrl = jsonObjs.getString("avatar");
							threadInfo.kind = kind;
							if (kind == Config.KIND_ACTIVITY) {
								JSONObject specialObjs = jsonObject.getJSONObject("special");
								TextView item1 = null;
								TextView item2 = null;
								TextView item3 = null;
								item1 = (TextView) findViewById(R.id.activity_item1);
								item1.setText(specialObjs.getString("class"));
								item2 = (TextView) findViewById(R.id.activity_item2);
								item2.setText(specialObjs.getString("date"));
								item3 = (TextView) findViewById(R.id.activity_item3);
								item3.setText(specialObjs.getString("place"));
								TvImageView activity_logo = null;
								activity_logo = (TvImageView) findViewById(R.id.activity_logo);
								if (activity_logo != null) {
									activity_logo.configImageUrl(specialObjs.getString("thumb"));
								}
							} else if (kind == Config.KIND_DOWNLOAD) {
								// Download kind fills seven generic text slots, item1 through
								// item7, straight from "special".
								JSONObject specialObjs = jsonObject.getJSONObject("special");
								TvImageView activity_logo = null;
								activity_logo = (TvImageView) findViewById(R.id.activity_logo);
								if (activity_logo != null) {
									activity_logo.configImageUrl(specialObjs.getString("thumb"));
								}
								TextView item1 = (TextView) findViewById(R.id.activity_item1);
								item1.setText(specialObjs.getString("item1"));
								TextView item2 = (TextView) findViewById(R.id.activity_item2);
								item2.setText(specialObjs.getString("item2"));
								TextView item3 = (TextView) findViewById(R.id.activity_item3);
								item3.setText(specialObjs.getString("item3"));
								TextView item4 = (TextView) findViewById(R.id.activity_item4);
								item4.setText(specialObjs.getString("item4"));
								TextView item5 = (TextView) findViewById(R.id.activity_item5);
								item5.setText(specialObjs.getString("item5"));
								TextView item6 = (TextView) findViewById(R.id.activity_item6);
								item6.setText(specialObjs.getString("item6"));
								TextView item7 = (TextView) findViewById(R.id.activity_item7);
								item7.setText(specialObjs.getString("item7"));
							}
							WebView wb = (WebView) findViewById(R.id.content);
							wb.loadDataWithBaseURL(null, jsonObjs.getString("message"), "text/html", "utf-8", null);
							wb.setFocusable(false);
						}
					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					super.onSuccess(t);
				}

			});
		}
	}

	/**
	 * Uses the application context. The response only changes the UI when its "api" field echoes
	 * "check_activity" and status is 1; the posts button is then greyed, relabelled as joined, and
	 * blocked.
	 */
	private void testGet(String url) {
		TvHttp tvHttp = new TvHttp(getApplicationContext());
		tvHttp.get(url, new AjaxCallBack<Object>() {
			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}

			@Override
			public void onSuccess(Object t) {

				try {
					JSONObject jsonObject = new JSONObject(t.toString());
					int status = jsonObject.getInt("status");
					String api = jsonObject.getString("api");
					if (api.equals("check_activity") && (status == 1)) {
						TvRelativeLayout relativeLayout = (TvRelativeLayout) findViewById(R.id.tb_posts);
						relativeLayout.setBackgroundResource(R.drawable.buttonshap_c_gray_t);
						TextView tb_posts_text = (TextView) findViewById(R.id.tb_posts_text);
						tb_posts_text.setText("已参加");
						check_applay = true;
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}

				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {

				// Any transport failure shows a generic failure toast, and the posts button stays
				// active.
				Toast.makeText(getApplicationContext(), "请求失败!!!", Toast.LENGTH_LONG).show();
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
}
