/*
 * Runs the settings screen: it shows the stored user's avatar and name and opens the collection,
 * message, account and about screens. Logout clears the stored user. When started with a non-zero
 * "tid" it also loads that thread's details into the layout. The version check runs as a chain:
 * version_check shows a wait dialog, and getVersionAndCheck fetches the server version and
 * compares it with the installed versionName. On a mismatch it posts a delayed VERSION_CHECK_MSG,
 * which mHandler turns into check_version's update dialog. Confirming the update sets
 * download_name/download_url, then testDownload fetches the APK into the app files directory
 * through a .tmp file and opens it. onPause drops any pending version message.
 */
package com.ralvador.chbbs.sample;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.ralvador.chbbs.R;
import com.ralvador.chbbs.common.OpenFileUtil;
import com.ralvador.chbbs.common.WaitProgressDialog;
import com.ralvador.chbbs.entity.Config;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

import reco.frame.tv.TvHttp;
import reco.frame.tv.http.AjaxCallBack;
import reco.frame.tv.view.TvImageView;
import reco.frame.tv.view.TvProgressBar;

/**
 * 
 * 设置页面
 * 
 */
public class TvSettingActivity extends TvCommonActivity {

	private String TAG = "TvListViewActivity";
	private TvHttp tvHttp;
	private TvProgressBar tpb_progress;
	/**
	 * From the intent extras; tid 0 skips load() entirely, and kind equal to KIND_ACTIVITY adds
	 * the activity fields.
	 */
	private int tid = 0;
	private int kind = 0;
	/**
	 * Installed versionName; stays "" if the package lookup fails, so any server version then
	 * counts as different.
	 */
	String mversion = "";
	protected static final int VERSION_CHECK_MSG = 100;
	/**
	 * Set only by the update dialog's confirm button and read by testDownload.
	 */
	protected String download_url = "";
	protected String download_name = "";
	/**
	 * Created on the first check and reused afterwards, only changing its hint text.
	 */
	private WaitProgressDialog waitDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = this.getIntent().getExtras();
		if(bundle!=null){
			tid = bundle.getInt("tid");
			kind = bundle.getInt("kind");
		}
		setContentView(R.layout.activity_tvsetting);
		
		tpb_progress=(TvProgressBar)findViewById(R.id.tpb_progress);
		// load() only starts an asynchronous request; the thread views are filled later in its
		// callback.
		load();

		try {
			PackageManager manager = this.getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			mversion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		
		String uid = Config.getUserId(this.getApplicationContext());
		// The literal text "null" is treated as no logged-in user, so the default header stays.
		if (uid != null && !uid.equals("null")) {
			TvImageView header_headlogo = (TvImageView)findViewById(R.id.header_headlogo);
			if(header_headlogo!=null){
				header_headlogo.configImageUrl(Config.RootUrl+"uc_server/avatar.php?uid="+uid+"&size=big");
			}
		}
		
		String username = Config.getUserName(getApplicationContext());
		if (username != null && !username.equals("null")) {
			TextView header_username = (TextView)findViewById(R.id.header_username);
			if(header_username!=null){
				header_username.setText(username);
			}
		}
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		// Removes a pending delayed update message so the dialog is not raised while paused; a
		// response arriving after this can still post one.
		mHandler.removeMessages(VERSION_CHECK_MSG);
		MobclickAgent.onPause(this);
		super.onPause();
	}
	public void return_index(View v){
		finish();
	}
	public void logout(View v) {
		Log.i(TAG, "click=logout");
		// Passing nulls overwrites the stored uid, name and password.
		Config.userAdd(this.getApplicationContext(),null,null,null);
		Intent intentgui = new Intent(TvSettingActivity.this, TvIndexActivity.class);
		// CLEAR_TOP closes any activities above an existing index instance instead of stacking a
		// new screen on them.
		intentgui.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intentgui);
		finish();	
	}
	public void setting(View v){
		Log.i(TAG, "click=collect");
	}
	public void collect(View v){
		Log.i(TAG, "click=collect");
		Intent toNextIntent = new Intent();
		toNextIntent.setClass(this, TvPostTvActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("tid", 0);
		bundle.putString("title", "收藏帖子");
		bundle.putInt("kind", Config.KIND_COLLECT);
		toNextIntent.putExtras(bundle);
		this.startActivityForResult(toNextIntent, 0);
	}
	
	public void message(View v){
		Log.i(TAG, "click=message");
		Intent toNextIntent = new Intent();
		toNextIntent.setClass(this, TvPostActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("tid", 24);
		bundle.putString("title", "社区消息");
		bundle.putInt("kind", Config.KIND_MESSAGE);
		toNextIntent.putExtras(bundle);
		this.startActivityForResult(toNextIntent, 0);
	}
	public void settinginfo(View v){
		Log.i(TAG, "click=settinginfo");
		Intent toNextIntent = new Intent();
		toNextIntent.setClass(this, TvSettingInfoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putInt("tid", 6);
		bundle.putString("title", "账号消息");
		bundle.putInt("kind", Config.KIND_MESSAGE);
		toNextIntent.putExtras(bundle);
		this.startActivityForResult(toNextIntent, 0);
	}
	
	/**
	 * Fills title, author, forum name, date, avatar and HTML body from "data"; any missing key
	 * aborts the remaining fields through the JSONException.
	 */
	private void load(){
		if(tid!=0){
			TvHttp http = new TvHttp(this);
			http.get(Config.ServerApi+"viewthread&tid="+tid, new AjaxCallBack<Object>() {
				@Override
				public void onSuccess(Object t) {
					try {
						JSONObject jsonObject = new JSONObject(t.toString());
						JSONObject jsonObjs = jsonObject.getJSONObject("data");
						TextView title = (TextView)findViewById(R.id.title);
						title.setText(jsonObjs.getString("subject"));
						TextView username = (TextView)findViewById(R.id.username);
						username.setText(jsonObjs.getString("author"));
						TextView forumnmae = (TextView)findViewById(R.id.forumnmae);
						forumnmae.setText(jsonObjs.getString("name"));
						TextView dateline = (TextView)findViewById(R.id.dateline);
						dateline.setText(jsonObjs.getString("dateline"));
						TvImageView header_headlogo = (TvImageView)findViewById(R.id.headlogo);
						if(header_headlogo!=null){
							header_headlogo.configImageUrl(jsonObjs.getString("avatar"));
						}
						
						if(kind == Config.KIND_ACTIVITY){
							// "special" is read from the top-level object, not from "data".
							JSONObject specialObjs = jsonObject.getJSONObject("special");
							TextView activity_item1 = (TextView)findViewById(R.id.activity_item1);
							activity_item1.setText(specialObjs.getString("class"));
							TextView activity_item2 = (TextView)findViewById(R.id.activity_item2);
							activity_item2.setText(specialObjs.getString("date"));
							TextView activity_item3 = (TextView)findViewById(R.id.activity_item3);
							activity_item3.setText(specialObjs.getString("place"));
							
							TvImageView activity_logo = (TvImageView)findViewById(R.id.activity_logo);
							if(activity_logo!=null){
								activity_logo.configImageUrl(specialObjs.getString("thumb"));
							}
						}
						
						WebView wb = (WebView) findViewById(R.id.content);
						// Renders the post HTML with no base URL; the WebView is made unfocusable
						// so remote-control focus stays on the other views.
						wb.loadDataWithBaseURL(null, jsonObjs.getString("message"), "text/html", "utf-8", null); 
						wb.setFocusable(false);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					super.onSuccess(t);
				}
			});
		}
	}
	
	public void version_check(View view) {
		if(waitDialog == null){
			waitDialog = new WaitProgressDialog(this, R.string.version_check);
		}else{
			waitDialog.setHint(R.string.version_check);
		}
		if(waitDialog!=null&&!waitDialog.isShowing()){
			waitDialog.show();
		}
		// The stored uid is appended as-is, including when no user is stored.
		String version_url = Config.ServerApi+"get_version&uid="+Config.getUserId(this.getApplicationContext());
		getVersionAndCheck(version_url);
	}
	
	public void about(View view) {
		Log.i(TAG, "click=about");
		Intent toNextIntent = new Intent();
		toNextIntent.setClass(this, TvAboutActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("title", "关于");
		toNextIntent.putExtras(bundle);
		this.startActivityForResult(toNextIntent, 0);
	}
	
	private void getVersionAndCheck(String url){
		tvHttp = new TvHttp(this.getApplicationContext());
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
					
					// Only a response whose "api" is "get_version" is handled; other responses are
					// ignored.
					if(jsonObject.getString("api").equals("get_version")){
						// "data" is read as text and parsed again into its own object.
						JSONObject jsonObjs = new JSONObject(jsonObject.getString("data").toString());
						String version = jsonObjs.getString("version");
						String url = jsonObjs.getString("url");
						String title = jsonObjs.getString("title");
						String message = jsonObjs.getString("message");

						// Plain string inequality, so any difference, e.g. server "1.0.1" versus
						// installed "1.0.2", leads to the update dialog.
						if(!version.equals(mversion)){
							Message msg = Message.obtain();
							msg.what = VERSION_CHECK_MSG;
							Bundle bundle = new Bundle();
							bundle.putString("title", title);
							bundle.putString("message", message);
							bundle.putString("url", url);
							bundle.putString("version", version);
							msg.obj = bundle;
							// Delivered after 1000 ms; the wait dialog stays up until
							// check_version dismisses it.
							mHandler.sendMessageDelayed(msg, 1000);
						}else{
							if(waitDialog!=null&&waitDialog.isShowing()){
								waitDialog.dismiss();
							}
							Toast.makeText(TvSettingActivity.this, getString(R.string.newest_version_now), Toast.LENGTH_LONG).show();
						}
					}
				} catch (JSONException e) {
					// Malformed or incomplete JSON is handled like a network failure: dismiss the
					// wait dialog and show the failure toast.
					e.printStackTrace();
					if(waitDialog!=null&&waitDialog.isShowing()){
						waitDialog.dismiss();
					}
					Toast.makeText(TvSettingActivity.this, getString(R.string.version_check_failed), Toast.LENGTH_LONG).show();
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				if(waitDialog!=null&&waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				Toast.makeText(TvSettingActivity.this, getString(R.string.version_check_failed), Toast.LENGTH_LONG).show();
			}
			
		});
	}

	/**
	 * Created on the main thread during construction, so handleMessage and check_version run on
	 * the UI thread.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case VERSION_CHECK_MSG:
				Bundle bundle = (Bundle)msg.obj;
				String title = bundle.getString("title");
				String message = bundle.getString("message");
				String url = bundle.getString("url");
				String version = bundle.getString("version");
				check_version(title,message,url,version);
			default:
				break;
			}
		}
	};
	
	/**
	 * Dismisses the wait dialog and shows the update prompt; only the positive button starts
	 * anything, and Cancel just closes it.
	 */
	private void check_version(String title,String message,final String url,final String version){
		if(waitDialog!=null&&waitDialog.isShowing()){
			waitDialog.dismiss();
		}
		new AlertDialog.Builder(this).setTitle(title).setMessage(message).setIcon(android.R.drawable.ic_dialog_info).setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// For example, version "2.1" gives "chsq2.1.apk", which later names the saved
				// file.
				download_name = "chsq"+version+".apk";
				download_url = url;
				// Records the update_app action with the device mac, target version and uid as
				// query parameters before the download starts.
				String gurl = Config.ServerApi+"add_api_log&mac="+Config.mac+"&user_action=update_app&fields="+version+"&uid="+Config.getUserId(getApplicationContext());
				gHttpGet(gurl, false);
				testDownload();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		}).show();
	}
	
	private void testDownload(){
		if(download_name == null || "".equals(download_name)){
			Toast.makeText(this, getString(R.string.version_check_failed), Toast.LENGTH_LONG).show();
			return;
		}
		TvHttp http = new TvHttp(this);
		// The target path inside the app's private files directory, built from download_name.
		final String savePath = this.getFilesDir() + "/" + download_name;
		// A name whose path resolves outside the files directory, such as one containing "../",
		// makes the canonical check fail and stops the download.
		if (!isInsideDir(this.getFilesDir(), savePath)) {
			Toast.makeText(this, getString(R.string.version_check_failed), Toast.LENGTH_LONG).show();
			return;
		}
		// A file already saved under this name is opened directly without downloading again.
		if (fileIsExists(savePath)) {
			Intent intent = OpenFileUtil.openFile(savePath);
			this.startActivity(intent);
		} else {
			tpb_progress.setVisibility(View.VISIBLE);
			// Downloads into savePath plus ".tmp", so savePath exists only after a completed
			// download.
			http.download(download_url, savePath + ".tmp", true, new AjaxCallBack<File>() {
				@Override
				public void onLoading(long count, long current) {
					// Percentage from bytes so far; for example, 512 of 2048 gives 25.
					int progress=(int)(current*100/count);
					tpb_progress.setProgress(progress);
					super.onLoading(count, current);
				}
				@Override
				public void onSuccess(File t) {
					t.renameTo(new File(savePath)); // 下载完整后才放到 savePath
					Toast.makeText(TvSettingActivity.this, getString(R.string.new_version_download_ok), Toast.LENGTH_LONG).show();
					tpb_progress.setVisibility(View.INVISIBLE);
					Intent intent = OpenFileUtil.openFile(savePath);
					startActivity(intent);
					super.onSuccess(t);
				}

				@Override
				public void onFailure(Throwable t, int errorNo, String strMsg) {
					// Shows the library's error text and hides the progress bar; any partial .tmp
					// file is left as it is.
					Toast.makeText(getApplicationContext(),strMsg, Toast.LENGTH_LONG).show();
					tpb_progress.setVisibility(View.INVISIBLE);
					super.onFailure(t, errorNo, strMsg);
				}
			});
		}
	}

	/**
	 * Compares canonical paths against the directory plus a trailing separator, so a sibling such
	 * as "files2" does not pass as a prefix; any IOException counts as outside.
	 */
	private boolean isInsideDir(File dir, String path) {
		try {
			String base = dir.getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}
}
