/*
 * Builds the TV home screen: a fixed grid of forum sections, a server-fed top row of up to five
 * featured threads, a header showing the signed-in user, and a sign-in button. onCreate reads the
 * device MAC and software version through reflection, falling back to Wi-Fi, and stores them in
 * Config. It then fires several server requests whose JSON replies testGet and testPost route by
 * their "api" field to fill the notice lines, the sign-in state and the update prompt. onStart
 * starts a location lookup that reports province and city, and downloadStatus carries the browser
 * package state from checkBrowserState to enter_browser. At launch the activity also restarts
 * TvServerActivity as a service when it is not already running.
 */
package com.ralvador.chbbs.sample;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.service.LocationService;
import com.baidu.location.service.WriteLog;
import com.baidu.mapapi.SDKInitializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.adapter.TvIndexGridAdapter;
import com.ralvador.chbbs.adapter.TvIndexTopGridAdapter;
import com.ralvador.chbbs.common.OpenFileUtil;
import com.ralvador.chbbs.common.WaitProgressDialog;
import com.ralvador.chbbs.entity.AppInfo;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.service.TvServerActivity;
import com.umeng.analytics.MobclickAgent;
import com.x.updatechecker.OnUpdateCheckListener;
import com.x.updatechecker.UpdateChecker;
import com.x.utils.Utils;
import com.x.utils.XLog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import reco.frame.tv.TvHttp;
import reco.frame.tv.http.AjaxCallBack;
import reco.frame.tv.view.TvButton;
import reco.frame.tv.view.TvHorizontalGridView;
import reco.frame.tv.view.TvImageView;
import reco.frame.tv.view.TvProgressBar;
import reco.frame.tv.view.TvRelativeLayout;

public class TvIndexActivity extends TvCommonActivity {
	/**
	 * tgv_list holds the fixed section tiles built in load; top_tgv_list holds the featured
	 * threads that load_top fetches from the server.
	 */
	private TvHorizontalGridView tgv_list, top_tgv_list;
	private TvIndexGridAdapter adapter;
	private TvIndexTopGridAdapter top_adapter;
	private TvButton browserButton;
	private TvProgressBar tpb_progress;
	/**
	 * Reassigned to a new instance before each request in load_top, testPost and testGet, so after
	 * onCreate it refers only to the most recent request's instance.
	 */
	private TvHttp tvHttp;
	private String TAG = "TvGridViewActivity";
	/**
	 * Set once the server reports that the user has signed in, by a check_qiandao reply with
	 * status 1 or by any qiandao reply; while true, qiandao ignores clicks.
	 */
	private boolean isqiandao = false;
	/**
	 * True only until the first onActivityResult. load_top moves focus to the first featured tile
	 * only while it is true, so a refresh after returning from a child screen leaves focus where
	 * it was.
	 */
	private boolean showFocus = true;
	private TvButton qiandaoButton;
	private TextView userNameTV;

	/**
	 * Installed versionName, read in onCreate. testGet compares it with the server's get_version
	 * reply as text, so any difference, older or newer, brings up the update prompt.
	 */
	String mversion = "";
	/**
	 * Set by the update dialog's confirm button, the file name from the server version and the URL
	 * of the package; testDownload reads both.
	 */
	private String download_name = "";
	private String download_url = "";
	/**
	 * IDLE means no check is running or the last one failed, DOWNLOADING while checkBrowserState
	 * runs, SUCCESS once the package file was fetched, EXIST once the package is installed.
	 * enter_browser branches on this value.
	 */
	private Config.DOWNLOAD_STATU downloadStatus = Config.DOWNLOAD_STATU.IDLE;

	/**
	 * Created lazily by enter_browser. checkBrowserState's completion launches or installs only if
	 * this dialog is still showing, which is how a tap made during a check gets its answer.
	 */
	private WaitProgressDialog waitDialog = null;
	
	// 百度地图相关
	private SDKReceiver mReceiver;
	/**
	 * Started in onStart, and stopped both in onStop and after the first usable location result.
	 */
	public LocationService locationService;
	public Vibrator mVibrator;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//如果系统版本小于4.0，提示系统版本过低
		int currentapiVersion = Build.VERSION.SDK_INT;
		// API level 14 is Android 4.0. The toast only warns; setup continues on older systems too.
		if(currentapiVersion < 14){
			Toast.makeText(getApplicationContext(), "对不起，该App适配Android 4.0版本以上的系统，请先升级系统后再运行。", Toast.LENGTH_LONG).show();
		}
		
		setContentView(R.layout.activity_tvindex);
		Config.initPlatformInfo(this);

		tpb_progress = (TvProgressBar) findViewById(R.id.tpb_progress);
		browserButton = (TvButton) findViewById(R.id.browser_entry);
		qiandaoButton = (TvButton) findViewById(R.id.qiandao);
		userNameTV = (TextView) this.findViewById(R.id.header_username);

		// Asynchronous. Its callback changes the layout of qiandaoButton, userNameTV and
		// browserButton, so those three fields must be looked up before this call.
		getBrowserEntry();
		
		String mac = "testmac20160324";
		String swversion = "";
		String chassis = "";
		
		// Reaches the TV system API through reflection, so the app still runs where those classes
		// are absent. Any failure, whether a missing class, a null result or a version text with
		// no dash, lands in the catch below.
		try {
			Class<?> cls_TVManager = Class.forName("com.changhong.tvos.common.TVManager");
		    Method method_getInstance = cls_TVManager.getDeclaredMethod("getInstance", Context.class);
		    Object tvManager = method_getInstance.invoke(null, this);
		    Method method_getmiscManager = cls_TVManager.getDeclaredMethod("getMiscManager", null);
		    Object miscManager = method_getmiscManager.invoke(tvManager, null);
		    
		    Class<?> cls_miscManager = Class.forName("com.changhong.tvos.common.MiscManager");
			Method method_mac = cls_miscManager.getDeclaredMethod("getMAC", null);
			mac = ((String)method_mac.invoke(miscManager, null)).toString();
			
			Method method_swversion = cls_miscManager.getDeclaredMethod("getSWVersion", null);
			swversion = ((String)method_swversion.invoke(miscManager, null)).toString();
			// chassis is the text before the first dash; for example "ABC-1.2" gives "ABC". With
			// no dash, substring(0, -1) throws, the catch runs, and swversion keeps the value it
			// already read while chassis stays empty.
			chassis = swversion.substring(0, swversion.indexOf("-"));
			Log.d(TAG, "api returns " + mac);
		}
		catch (Throwable e) {
			// The Wi-Fi MAC replaces mac only when it is non-null and non-empty; otherwise mac
			// keeps whatever it already holds.
			WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE); 
			String wifimac = wifiManager.getConnectionInfo().getMacAddress(); 
			if (wifimac != null && !wifimac.equals("")) {
				mac = wifimac;
			}
		}
		// Stored in Config because later request URLs, including those built in listeners and
		// dialogs, read Config.mac.
		Config.mac = mac;
		Config.chassis = chassis;

		//取得WifiManager 
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE); 
		
		//检查wifi是否开启  
		if (!wifiManager.isWifiEnabled()) { 
		    wifiManager.setWifiEnabled(true);   
		} 
		
		//取得WifiInfo 
		WifiInfo wifiInfo = wifiManager.getConnectionInfo(); 
		
		int ipAddress = wifiInfo.getIpAddress();
		String ip = intToIp(ipAddress);
		
		Log.i(TAG, "ip=" + ip);

		tgv_list = (TvHorizontalGridView) findViewById(R.id.tgv_list);
		top_tgv_list = (TvHorizontalGridView) findViewById(R.id.top_tgv_list);

		TvRelativeLayout tb_return_index = (TvRelativeLayout) findViewById(R.id.tb_return_index);
		tb_return_index.setVisibility(View.GONE);
		// load builds the fixed tiles synchronously, while load_top and updateInfo fill the
		// featured row and the header; onActivityResult repeats those last two.
		load();
		load_top();
		updateInfo();

		// Reports device details and the user id to the server. show is false, so the reply's data
		// text is not toasted.
		String url = Config.ServerApi + "send_info&mac=" + mac + "&swversion=" + swversion + "&chassis=" + chassis + "&ip=" + ip + "&uid=" + Config.getUserId(getApplicationContext());
		testPost(url,false);

		// These three GETs share testGet, which tells the replies apart by their api field, so the
		// order in which they return does not matter.
		String gg_url = Config.ServerApi + "article_list&size=2&catid=24";
		testGet(gg_url);
		
		String qd_url = Config.ServerApi + "check_qiandao&uid="	+ Config.getUserId(getApplicationContext());
		testGet(qd_url);

		String version_url = Config.ServerApi + "get_version&uid="	+ Config.getUserId(getApplicationContext());
		testGet(version_url);

	    locationService = new LocationService(getApplicationContext());
        mVibrator =(Vibrator)getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        
        WriteLog.getInstance().init();

        //在使用 SDK 各组件之前初始化 context 信息，传入 ApplicationContext
        SDKInitializer.initialize(getApplicationContext());

        //注册 SDK 广播监听者
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(SDKInitializer.SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR);
        iFilter.addAction(SDKInitializer.SDK_BROADCAST_ACTION_STRING_NETWORK_ERROR);
        mReceiver = new SDKReceiver();
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mReceiver, iFilter);

		try {
			PackageManager manager = this.getPackageManager();
			// On NameNotFoundException mversion stays empty, so any non-empty version from the
			// server differs from it and triggers the update prompt.
			mversion = manager.getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		String gurl = Config.ServerApi + "add_api_log&mac=" + Config.mac + "&user_action=open_app&uid=" + Config.getUserId(getApplicationContext());
		gHttpGet(gurl,false);

		// Starts the browser package check at launch and sets downloadStatus to DOWNLOADING until
		// it completes, so a later tap on the entry can act on a finished result.
		checkBrowserState();

		// Searches the running services for this class name and starts the service only when it is
		// not in that list.
		if(!serviceIsWorked(TvServerActivity.class.getCanonicalName(),this)){
			Log.v("ZY", "service not worked,start it again");
			Intent serviceIntent = new Intent(this, TvServerActivity.class);
			this.startService(serviceIntent);
		}
		else{
			Log.v("ZY", "service is worked,do nothing");
		}
	}

	@Override
	public void onBackPressed() {
		// Confirming logs exit_app and then ends the whole process with System.exit(0) instead of
		// finishing the activity; cancel only closes the dialog.
		new AlertDialog.Builder(this)
				.setTitle("您确定退出星河社区？")
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int which) {
								String gurl = Config.ServerApi + "add_api_log&mac=" + Config.mac + "&user_action=exit_app&uid=" + Config.getUserId(getApplicationContext());
								gHttpGet(gurl,false);
								
								System.exit(0);
							}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								
							}
				}).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every child screen here is started with startActivityForResult, so this runs on each
		// return whatever the codes. The featured row and the header refresh to reflect any login
		// change, and clearing showFocus keeps focus where the user left it.
		showFocus = false;
		load_top();
		updateInfo();

		String gurl = Config.ServerApi + "add_api_log&mac=" + Config.mac + "&user_action=return_app&uid=" + Config.getUserId(getApplicationContext());
		gHttpGet(gurl,false);
	}
	
	/**
	 * Applies a stored id or name only when it is neither null nor the string "null". The name
	 * check runs last, so a missing name hides the avatar and shows the login button even when a
	 * user id exists. Each view is null-checked, so a layout that lacks one of them is skipped
	 * without error.
	 */
	protected  void updateInfo(){
		String uid = Config.getUserId(getApplicationContext());
		if (uid != null && !uid.equals("null")) {
			TvImageView header_headlogo = (TvImageView) findViewById(R.id.header_headlogo);
			if (header_headlogo != null) {
				header_headlogo.setVisibility(View.VISIBLE);
				header_headlogo.configImageUrl(Config.RootUrl + "uc_server/avatar.php?uid=" + uid + "&size=big");
			}
			ImageView header_headlogo_border = (ImageView) findViewById(R.id.header_headlogo_border);
			if (header_headlogo_border != null) {
				header_headlogo_border.setVisibility(View.VISIBLE);
			}
		}

		String username = Config.getUserName(getApplicationContext());
		if (username != null && !username.equals("null")) {
			TextView header_username = (TextView) findViewById(R.id.header_username);
			if (header_username != null) {
				header_username.setText(username);
			}
			TvButton header_login = (TvButton) findViewById(R.id.header_login);
			if (header_login != null) {
				header_login.setVisibility(View.INVISIBLE);
			}
		} else {
			TvButton header_login = (TvButton) findViewById(R.id.header_login);
			if (header_login != null) {
				header_login.setVisibility(View.VISIBLE);
			}
			TvImageView header_headlogo = (TvImageView) findViewById(R.id.header_headlogo);
			if (header_headlogo != null) {
				header_headlogo.setVisibility(View.INVISIBLE);
			}
			ImageView header_headlogo_border = (ImageView) findViewById(R.id.header_headlogo_border);
			if (header_headlogo_border != null) {
				header_headlogo_border.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	/**
	 * Formats the Wi-Fi address as dotted text, low byte first, which is the order WifiInfo uses.
	 * For example, 0x0101A8C0 gives 192.168.1.1. The mask on the last part removes the sign bits
	 * that the arithmetic shift copies in.
	 */
	private String intToIp(int i) { 
		return (i & 0xFF) + "." + 
		((i >> 8) & 0xFF) + "." + 
		((i >> 16) & 0xFF) + "." + 
		( i >> 24 & 0xFF) ; 
	} 
	
	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
	@Override
	protected void onPause() {
		// Closes the wait dialog when the screen is left. A later OnComplete then finds it not
		// showing and launches nothing.
		if(waitDialog!=null&&waitDialog.isShowing()){
			waitDialog.dismiss();
		}
		MobclickAgent.onPause(this);
		super.onPause();
	}
	
	/**
	 * Opens settings when signed in; otherwise it opens login with the title "setting" and cid 1.
	 * Both paths come back through onActivityResult.
	 */
	public void setting(View v) {
		Log.i(TAG, "click=setting");
		String uid = Config.getUserId(getApplicationContext());
		if (uid != null && !uid.equals("null")) {
			Intent toNextIntent = new Intent();
			toNextIntent.setClass(this, TvSettingActivity.class);
			// 打开新Activity
			startActivityForResult(toNextIntent, 0);
		} else {
			Intent toNextIntent = new Intent();
			toNextIntent.setClass(this, TvLoginActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", "setting");
			bundle.putInt("cid", 1);
			toNextIntent.putExtras(bundle);
			// 打开新Activity
			startActivityForResult(toNextIntent, 0);
		}
	}

	/**
	 * Builds eight fixed section tiles. A click passes the tile's id as fid, num as type and views
	 * as kind to TvThreadListActivity, and reads the tile back from the adapter by position.
	 */
	private void load() {
		List<AppInfo> appList = new ArrayList<AppInfo>();

		AppInfo app = new AppInfo();
		app.title = "活动";
		app.id = 682;
		app.num = 2;
		app.views = Config.KIND_ACTIVITY;
		app.imageId = R.drawable.icon_active;
		appList.add(app);

		AppInfo app1 = new AppInfo();
		app1.title = "应用讨论";
		app1.id = 259;
		app1.num = 1;
		app1.views = Config.KIND_DISCUS;
		app1.imageId = R.drawable.icon_discus;
		appList.add(app1);

		AppInfo app2 = new AppInfo();
		app2.title = "影音讨论";
		app2.id = 260;
		app2.num = 1;
		app2.views = Config.KIND_MOVIE;
		app2.imageId = R.drawable.icon_movie;
		appList.add(app2);

		AppInfo app3 = new AppInfo();
		app3.title = "下载中心";
		app3.id = 134;
		app3.num = 1;
		app3.views = Config.KIND_DOWNLOAD;
		app3.imageId = R.drawable.icon_update;
		appList.add(app3);

		AppInfo app4 = new AppInfo();
		app4.title = "买用玩";
		app4.id = 131;
		app4.num = 1;
		app4.views = Config.KIND_BUY;
		app4.imageId = R.drawable.icon_buy;
		appList.add(app4);

		AppInfo app5 = new AppInfo();
		app5.title = "产品知识库";
		app5.id = 1585;
		app5.num = 3;
		app5.views = Config.KIND_KNOWLEDGE;
		app5.imageId = R.drawable.icon_knowledge;
		appList.add(app5);

		AppInfo app6 = new AppInfo();
		app6.title = "帮帮团";
		app6.id = 1;
		app6.num = 1;
		app6.views = Config.KIND_HELP;
		app6.imageId = R.drawable.icon_help;
		appList.add(app6);

		AppInfo app7 = new AppInfo();
		app7.title = "积分乐园";
		app7.id = 1;
		app7.num = 1;
		app7.views = Config.KIND_MALL;
		app7.imageId = R.drawable.icon_score;
		appList.add(app7);
		
		adapter = new TvIndexGridAdapter(getApplicationContext(), appList);

		tgv_list.setAdapter(adapter);
		tgv_list.setOnItemSelectListener(new TvHorizontalGridView.OnItemSelectListener() {
			@Override
			public void onItemSelect(View item, int position) {
				Log.i(TAG, "select=" + position);
			}
		});
		tgv_list.setOnItemClickListener(new TvHorizontalGridView.OnItemClickListener() {
			@Override
			public void onItemClick(View item, int position) {
				AppInfo app = (AppInfo) adapter.getItem(position);
				Log.i(TAG, "click=" + app.title);
				Intent toNextIntent = new Intent();
				toNextIntent.setClass(TvIndexActivity.this, TvThreadListActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("fid", app.id);
				bundle.putString("title", app.title);
				bundle.putInt("type", app.num);
				bundle.putInt("kind", app.views);
				toNextIntent.putExtras(bundle);
				// 打开新Activity
				startActivityForResult(toNextIntent, 0);
			}
		});
	}

	/**
	 * getChildAt(0) is null while the row has no child views, and in that case no focus is
	 * requested.
	 */
	public void updateFocus() {
		View item = top_tgv_list.getChildAt(0);
		if (item != null) {
			item.requestFocus();
		}
	}
	
	private void load_top() {
		// The adapter and listeners are created only on the first call. Later calls only refetch,
		// so repeated returns do not stack listeners.
		if (top_adapter == null) {
			top_adapter = new TvIndexTopGridAdapter(getApplicationContext(), new ArrayList<AppInfo>());
			top_tgv_list.setAdapter(top_adapter);
			top_tgv_list.setOnItemSelectListener(new TvHorizontalGridView.OnItemSelectListener() {
				@Override
				public void onItemSelect(View item, int position) {
					Log.i(TAG, "select=" + position);
				}
			});
			top_tgv_list.setOnItemClickListener(new TvHorizontalGridView.OnItemClickListener() {
				@Override
				public void onItemClick(View item, int position) {
					AppInfo app = (AppInfo) top_adapter.getItem(position);
					Log.i(TAG, "click=" + app.title);
					Intent toNextIntent = new Intent();
					toNextIntent.setClass(TvIndexActivity.this,	TvThreadActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("tid", app.id);
					toNextIntent.putExtras(bundle);
					// 打开新Activity
					startActivityForResult(toNextIntent, 0);
				}
			});
		}
		
		tvHttp = new TvHttp(getApplicationContext());
		// Takes at most five entries from data. The adapter is cleared first, so a refresh
		// replaces the row rather than appending to it. A null or non-object entry stops the loop
		// and keeps the entries read so far. A missing title, pic or id throws JSONException,
		// which skips notifyDataSetChanged after the clear.
		tvHttp.get(Config.ServerApi + "list_diy&bid=392", new AjaxCallBack<Object>() {
			@Override
			public void onSuccess(Object t) {
				try {
					JSONObject jsonMaster = new JSONObject(t.toString());

					JSONArray jsonObjs = jsonMaster.getJSONArray("data");
					top_adapter.clear();
					for (int i = 0; i < jsonObjs.length() && i < 5; i++) {
						JSONObject jsonObj;
						try {
							jsonObj = (JSONObject) jsonObjs.opt(i);
							if (jsonObj == null) {
								break;
							}
						} catch (Exception e) {
							System.out.println("Jsons parse error !");
							e.printStackTrace();
							break;
						}
						AppInfo app = new AppInfo();
						app.title = jsonObj.getString("title");
						app.imageUrl = jsonObj.getString("pic");
						app.id = jsonObj.getInt("id");
						top_adapter.addItem(app);
					}
					top_adapter.notifyDataSetChanged();
					if (showFocus) {
						// The one-second delay lets the new tiles be added to the row before
						// updateFocus reads child 0.
						new Handler().postDelayed(new Runnable() {
							public void run() {
								updateFocus();
							}
						}, 1000);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}
		});	
	}
	
	/**
	 * Appends five more tiles, titled with the suffixes 0 to 4, to the fixed section grid each
	 * time it is called.
	 */
	public void add(View v) {
		for (int i = 0; i < 5; i++) {
			AppInfo app = new AppInfo();
			app.title = "活动" + i;
			adapter.addItem(app);
		}
		adapter.notifyDataSetChanged();
	}

	public void logout(View v) {
		Log.i(TAG, "click=logout");
	}

	/**
	 * Confirming stores the file name and the URL, logs update_app with the version, and calls
	 * testDownload; for example, version "2.1" gives "chsq2.1.apk". Cancel leaves both fields
	 * unchanged.
	 */
	public void check_version(final String title, final String message, final String url, final String version) {
		new AlertDialog.Builder(this).setTitle(title)
				.setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton("立即更新",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
								download_name = "chsq" + version + ".apk";
								download_url = url;
								
								String gurl = Config.ServerApi + "add_api_log&mac=" + Config.mac + "&user_action=update_app&fields="+ version + "&uid=" + Config.getUserId(getApplicationContext());
								gHttpGet(gurl,false);

								testDownload();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {

					}
				}).show();
	}

	/**
	 * A file already at savePath is opened directly, without downloading. New downloads go to
	 * savePath plus ".tmp" and are renamed only on success, so an unfinished file never sits at
	 * savePath, where the existence check would take it for complete.
	 */
	private void testDownload() {
		if (download_name != null && !"".equals(download_name)) {
			TvHttp http = new TvHttp(this);
			final String savePath = this.getFilesDir() + "/" + download_name;
			if(fileIsExists(savePath)){
				Intent intent = OpenFileUtil.openFile(savePath);
				startActivity(intent);
			} else {		
				tpb_progress.setVisibility(View.VISIBLE);
				http.download(download_url, savePath + ".tmp", true, new AjaxCallBack<File>() {
					@Override
					public void onLoading(long count, long current) {
						// Percentage from bytes; for example, 512 of 2048 gives 51200 / 2048 = 25.
						// Multiplying before dividing in long arithmetic keeps small fractions
						// from truncating to 0.
						int progress = (int) (100*current/count);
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
						Toast.makeText(getApplicationContext(), strMsg, Toast.LENGTH_LONG).show();
						tpb_progress.setVisibility(View.INVISIBLE);
						super.onFailure(t, errorNo, strMsg);
					}
				});
			}
		} else {
			// Reached when no version has been confirmed in the update dialog, so download_name is
			// still empty.
			Toast.makeText(getApplicationContext(), "下载文件不村在!!!", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Does nothing when already signed in; otherwise it opens login with the title "login".
	 */
	public void login(View v) {
		Log.i(TAG, "click=login");
		String uid = Config.getUserId(getApplicationContext());
		if (uid == null || uid.equals("null")) {
			Intent toNextIntent = new Intent();
			toNextIntent.setClass(this, TvLoginActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("title", "login");
			bundle.putInt("cid", 1);
			toNextIntent.putExtras(bundle);
			// 打开新Activity
			startActivityForResult(toNextIntent, 0);
		}
	}

	public void qiandao(View v) {
		Log.i(TAG, "click=qiandao");
		// Without a user, it opens login with the title "qiandao". With one, it posts the sign-in
		// with show set to true, so the server's data text is toasted and testPost updates the
		// button.
		if (!isqiandao) {
			String uid = Config.getUserId(getApplicationContext());
			if (uid == null || uid.equals("null")) {
				Intent toNextIntent = new Intent();
				toNextIntent.setClass(this, TvLoginActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("title", "qiandao");
				bundle.putInt("cid", 1);
				toNextIntent.putExtras(bundle);
				// 打开新Activity
				startActivityForResult(toNextIntent, 0);
			} else {
				String url = Config.ServerApi + "qiandao&uid=" + uid + "&mac=" + Config.mac;
				testPost(url,true);
			}
		}
	}
	
	/**
	 * Both api and data must be present; a reply missing either throws JSONException, and nothing
	 * is shown. Only an api value of qiandao changes state, swapping the button background and
	 * setting isqiandao. send_info replies are parsed and otherwise ignored.
	 */
	private void testPost(String url,final boolean show) {		
		tvHttp = new TvHttp(getApplicationContext());
		tvHttp.post(url, new AjaxCallBack<Object>() {
			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}
			@Override
			public void onSuccess(Object t) {
				try {
					JSONObject jsonObject = new JSONObject(t.toString());
					String api = jsonObject.getString("api");
					String msg = jsonObject.getString("data");
					if(show){
						Toast.makeText(getApplicationContext(), msg,Toast.LENGTH_LONG).show();
					}
					if (api.equals("qiandao")) {
						TvButton qiandao = (TvButton) findViewById(R.id.qiandao);
						if (qiandao != null) {
							qiandao.setBackgroundResource(R.drawable.signbary);
						}
						isqiandao = true;
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	
	private void testGet(String url) {
		tvHttp = new TvHttp(getApplicationContext());
		tvHttp.get(url, new AjaxCallBack<Object>() {
			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
			}
			@Override
			public void onSuccess(Object t) {
				try {
					JSONObject jsonObject = new JSONObject(t.toString());

					// status is read before the dispatch on every reply, so a reply without it is
					// dropped entirely, even though only check_qiandao uses it.
					int status = jsonObject.getInt("status");
					String api = jsonObject.getString("api");
					if (api.equals("article_list")) {
						JSONArray jsonObjs = jsonObject.getJSONArray("data");
						List<AppInfo> appList = new ArrayList<AppInfo>();
						for (int i = 0; i < jsonObjs.length(); i++) {
							JSONObject jsonObj;
							try {
								jsonObj = (JSONObject) jsonObjs.opt(i);
								if (jsonObj == null) {
									break;
								}
							} catch (Exception e) {
								System.out.println("Jsons parse error !");
								e.printStackTrace();
								break;
							}
							AppInfo app = new AppInfo();
							app.title = jsonObj.getString("title");
							app.id = jsonObj.getInt("aid");
							appList.add(app);
						}

						// With one article, both notice lines show it. With none or more than two,
						// both lines keep their previous text.
						if (appList.size() == 1) {
							TextView tv_1 = (TextView) findViewById(R.id.guanggao_text_1);
							tv_1.setText(appList.get(0).title);
							TextView tv_2 = (TextView) findViewById(R.id.guanggao_text_2);
							tv_2.setText(appList.get(0).title);
						} else if (appList.size() == 2) {
							TextView tv_1 = (TextView) findViewById(R.id.guanggao_text_1);
							tv_1.setText(appList.get(0).title);
							TextView tv_2 = (TextView) findViewById(R.id.guanggao_text_2);
							tv_2.setText(appList.get(1).title);
						}
					} else if (api.equals("check_qiandao")) {
						if (status == 1) {
							TvButton qiandao = (TvButton) findViewById(R.id.qiandao);
							if (qiandao != null) {
								qiandao.setBackgroundResource(R.drawable.signbary);
							}
							isqiandao = true;
						}
					} else if (api.equals("get_version")) {
						// data is reread from its string form, so the version fields parse whether
						// the server sends data as a nested object or as a JSON string.
						JSONObject jsonObjs = new JSONObject(jsonObject.getString("data").toString());
						final String version = jsonObjs.getString("version");
						final String url = jsonObjs.getString("url");
						final String title = jsonObjs.getString("title");
						final String message = jsonObjs.getString("message");
						
						// The prompt is posted one second later rather than built inside this
						// callback.
						if (!version.equals(mversion)) {
							new Handler().postDelayed(new Runnable() {
								public void run() {
									check_version(title, message, url, version);
								}
							}, 1000);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
			}
		});
	}
	
	/**
	 * 接收 SDK 广播并记录错误
	 *
	 */
	public class SDKReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String s = intent.getAction();
			// Compared against the two actions registered in onCreate; any other action falls
			// through both branches with no effect.
			if (s.equals(SDKInitializer.SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR)) {
				Log.d(TAG,"key 验证出错! 请在 AndroidManifest.xml 文件中检查 key 设置");
			} else if (s .equals(SDKInitializer.SDK_BROADCAST_ACTION_STRING_NETWORK_ERROR)) {
				Log.d(TAG,"网络出错");
			
			}
		}
	}
	
    @Override
    protected void onDestroy() {
        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
    	// Location runs only between onStart and onStop. onStart starts it again on each visit
    	// until a lookup reports a city.
    	locationService.unregisterListener(mListener); //注销掉监听
        locationService.stop(); //停止定位服务
        super.onStop();
    }
	
    @Override
	protected void onStart() {
		super.onStart();
		// Config.addresslocation is read through the class and set by mListener once the province
		// and city are sent. After that, later starts, including those of new instances of this
		// activity, skip location.
		if(!Config.addresslocation){
			locationService.registerListener(mListener); //注册监听
	        // The "from" extra picks the options: 0 or absent uses the default option, 1 uses
	        // getOption, and any other value keeps the service's current option.
	        int type = getIntent().getIntExtra("from", 0);
	        if (type == 0) {
	            locationService.setLocationOption(locationService.getDefaultLocationClientOption());
	        } else if (type == 1) {
	            locationService.setLocationOption(locationService.getOption());
	        }
	        locationService.start();
		}	
	}

	/*****
     * 定位结果回调，重写onReceiveLocation方法
     *
     */
    private BDLocationListener mListener = new BDLocationListener() {
        
        @Override
        public void onReceiveLocation(BDLocation location) {
            // Any result that is not a server error stops the service. Province and city are sent,
            // and addresslocation set, only when both are non-null, so a result without them ends
            // this run but the next onStart tries again.
            if (location != null && location.getLocType() != BDLocation.TypeServerError) {
                StringBuffer sb = new StringBuffer(256);
                locationService.stop(); //定位SDK
                //返回结果
                final String city = location.getCity();
                final String province = location.getProvince();
                if(city != null && province != null){
                	Config.addresslocation = true;
                	String url = Config.ServerApi + "send_info&mac="+Config.mac+"&province="+ province +"&city="+city;
            		testPost(url,false);
                }
            }
        }
        
    };
	
	public void enter_browser(View v) {
		Log.i(TAG, "click=enter browser");
		String uid = Config.getUserId(getApplicationContext());
			// IDLE starts a new check and then falls through to show the wait dialog. DOWNLOADING
			// matches no branch and only shows the dialog. EXIST launches the installed package.
			// SUCCESS launches it if it is now installed, marking EXIST, and otherwise opens the
			// installer for browser.apk in the files directory.
			if(downloadStatus == Config.DOWNLOAD_STATU.IDLE){
				checkBrowserState();
			}else if(downloadStatus == Config.DOWNLOAD_STATU.EXIST){
				if(waitDialog!=null&&waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				
				PackageManager manager = getPackageManager();
				Intent openBrowser = manager.getLaunchIntentForPackage(Config.browser_pkg_name);
				startActivity(openBrowser);
				return;
			}else if(downloadStatus == Config.DOWNLOAD_STATU.SUCCESS){
				if(waitDialog!=null&&waitDialog.isShowing()){
					waitDialog.dismiss();
				}
				
				if(Utils.checkInstall(Config.browser_pkg_name, this)){
					downloadStatus = Config.DOWNLOAD_STATU.EXIST;
					PackageManager manager = getPackageManager();
					Intent openBrowser = manager.getLaunchIntentForPackage(Config.browser_pkg_name);
					startActivity(openBrowser);	
					return;
				}
				Intent intent = OpenFileUtil.getApkFileIntent(this.getFilesDir()+File.separator+ "browser.apk");
				startActivity(intent);
				return;
			
			}
			//show wait_download_bar
			if(waitDialog == null){
	    		waitDialog = new WaitProgressDialog(this, R.string.download_browser);
	    	}else{
	    		waitDialog.setHint(R.string.download_browser);
	    	}
			
			if(waitDialog!=null&&!waitDialog.isShowing()){
	    		waitDialog.show();
	    	}
	}
	
	private void checkBrowserState(){
		// In OnComplete, the launch or install happens only if the wait dialog is showing, meaning
		// the user tapped the entry and is waiting. A check started at launch only records the
		// status. Results other than RET_EXIST and RET_OK set IDLE, so the next tap starts a new
		// check.
		UpdateChecker checker = new UpdateChecker(this, Config.currentPlatformInfo, null);
		checker.setCheckListener(new OnUpdateCheckListener() {
			
			@Override
			public void OnProgress(int progress) {
				XLog.d(" progress "+progress);
			}
			
			@Override
			public void OnInfo(int code, String msg) {
				XLog.d(" code "+code+" "+msg);
				// Code 1 only logs that a download has started; other codes are only logged as
				// received.
				if(code == 1){
					XLog.v("start download("+msg+")");
				}
			}
			
			@Override
			public void OnComplete(UpdateChecker.Result result) {
				XLog.d(" result "+result);
				if(result == UpdateChecker.Result.RET_EXIST){
					downloadStatus = Config.DOWNLOAD_STATU.EXIST;
					if(waitDialog!=null&&waitDialog.isShowing()){
						waitDialog.dismiss();
						PackageManager manager = getPackageManager();
						Intent openBrowser = manager.getLaunchIntentForPackage(Config.browser_pkg_name);
						startActivity(openBrowser);	
					}
				}else if(result == UpdateChecker.Result.RET_OK){
					downloadStatus = Config.DOWNLOAD_STATU.SUCCESS;
					if(waitDialog!=null&&waitDialog.isShowing()){
						waitDialog.dismiss();
						Intent intent = OpenFileUtil.getApkFileIntent(TvIndexActivity.this.getFilesDir()+File.separator+ "browser.apk");
						startActivity(intent);
					}
				}else if(result == UpdateChecker.Result.RET_NO_MODEL_PATH){
					downloadStatus = Config.DOWNLOAD_STATU.IDLE;
					XLog.v("device not recognized["+Config.currentPlatformInfo+"]!");
					if(waitDialog!=null&&waitDialog.isShowing()){
						waitDialog.dismiss();
						Toast.makeText(TvIndexActivity.this, getString(R.string.download_browser_failed), Toast.LENGTH_SHORT).show();
					}
				}else{
					downloadStatus = Config.DOWNLOAD_STATU.IDLE;
					XLog.v("download failed["+Config.currentPlatformInfo+"]"+result);
					if(waitDialog!=null&&waitDialog.isShowing()){
						waitDialog.dismiss();
						Toast.makeText(TvIndexActivity.this, getString(R.string.download_browser_failed), Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		// Set before download() starts, so a tap during the check only shows the wait dialog and
		// does not start a second check.
		downloadStatus = Config.DOWNLOAD_STATU.DOWNLOADING;
		checker.download();
	}
	
	public static boolean serviceIsWorked(String className, Context context){
		// Only the first 100 running services returned are compared, each by its class name
		// against className.
		List<ActivityManager.RunningServiceInfo> runningService = 		((ActivityManager)context.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(100);
		for(int i = 0;i<runningService.size();i++){
		   if(runningService.get(i).service.getClassName().toString().equals(className)){
		        return true;
		       }
		 }
		
		return false;
	}
	
	
	private void getBrowserEntry() {
		// Fetched with noCache, so each launch reads the switch value from the server.
		Ion.with(this).load(getString(R.string.browser_switcher_url)).noCache().asJsonObject().setCallback(
				new FutureCallback<JsonObject>() {
			@Override
			public void onCompleted(Exception e, final JsonObject result) {
				try{
					// On a request error or a missing browser_entry key, the header keeps its
					// inflated layout. Any exception in here, such as a value that is not a
					// boolean, is caught and ignored.
					if(e == null){
						JsonElement jElement = result.get("browser_entry");
						if(jElement != null){
							Boolean showEntry = result.get("browser_entry").getAsBoolean();
							// true shows the browser button and gives the sign-in button and user
							// name the wider margin set; false hides the button and uses the
							// narrower margins.
							if (showEntry) {
								RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) qiandaoButton.getLayoutParams();
								params1.rightMargin = (int)getResources().getDimension(R.dimen.px388);
								qiandaoButton.setLayoutParams(params1);
								
								RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) userNameTV.getLayoutParams();
								params2.rightMargin = (int)getResources().getDimension(R.dimen.px604);
								userNameTV.setLayoutParams(params2);
								
								RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) browserButton.getLayoutParams();
								params3.rightMargin = (int)getResources().getDimension(R.dimen.px124);
								browserButton.setLayoutParams(params3);
								browserButton.setVisibility(View.VISIBLE);
							} else {
								RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) qiandaoButton.getLayoutParams();
								params1.rightMargin = (int)getResources().getDimension(R.dimen.px124);
								qiandaoButton.setLayoutParams(params1);
								
								RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) userNameTV.getLayoutParams();
								params2.rightMargin = (int)getResources().getDimension(R.dimen.px340);
								userNameTV.setLayoutParams(params2);
								
								RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) browserButton.getLayoutParams();
								params3.rightMargin = (int)getResources().getDimension(R.dimen.px1);
								browserButton.setLayoutParams(params3);
								browserButton.setVisibility(View.GONE);
							}
						}
					}
				}catch(Exception ex){
					
				}
			}
		});
	}
	
}
