/*
 * Runs a TV home screen that shows a clock, a rotating image carousel, the user's avatar and name,
 * a daily sign button, unread-message and per-module counters, and buttons that open the other
 * screens. onCreate gathers a device MAC, software version and chassis, reports them with the IP,
 * asks for the latest version, starts the location client and a background service. onResume sends
 * the requests that refresh the screen. Every reply comes back through onHttpSuccess, which picks
 * a branch by the reply's "api" field. mHandler keeps two self-rescheduling chains, the clock
 * every 10 s and the carousel every 5 s, which onPause cancels and onResume restarts.
 */
package com.ralvador.chbbs;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.service.LocationService;
import com.baidu.location.service.WriteLog;
import com.baidu.mapapi.SDKInitializer;
import com.ralvador.chbbs.activities.ActivitiesActivity;
import com.ralvador.chbbs.classes.ClassesActivity;
import com.ralvador.chbbs.common.OpenFileUtil;
import com.ralvador.chbbs.download.DownloadActivity;
import com.ralvador.chbbs.entity.AppInfo;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.focus.FocusActivity;
import com.ralvador.chbbs.login.LoginActivity;
import com.ralvador.chbbs.lottery.LotteryActivity;
import com.ralvador.chbbs.pointsclub.PointsClubActivity;
import com.ralvador.chbbs.sample.TvCommonActivity;
import com.ralvador.chbbs.service.HttpRequestCtrl;
import com.ralvador.chbbs.service.HttpRequestInterface;
import com.ralvador.chbbs.service.TvServerService;
import com.ralvador.chbbs.setting.SettingActivity;
import com.ralvador.chbbs.trial.TrialsActivity;
import com.umeng.analytics.MobclickAgent;
import com.x.config.XConstants;
import com.x.utils.Utils;
import com.x.view.CircularImage;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringEscapeUtils;
import org.evilbinary.tv.widget.BorderView;

import reco.frame.tv.view.TvImageView;
import reco.frame.tv.view.TvProgressBar;

/**
 * Passes itself as the callback of every HttpRequestCtrl call, so all replies land in
 * onHttpSuccess or onHttpFailed on this instance.
 */
public class IndexActivity extends TvCommonActivity implements
		HttpRequestInterface {

	private static final String TAG = "MainActivity";

	/**
	 * Created in onCreate, started in onStart while no location has been reported, and stopped in
	 * onStop or by mListener after its first usable result.
	 */
	public LocationService locationService;
	public Vibrator mVibrator;

	private ProgressBar mProgressBar;
	private TextView tvTime;
	/**
	 * What codes for mHandler: REFRESH_TIME reposts itself every 10 s, and HOT_SPOT_SWITCH is
	 * reposted every 5 s by flip() and by the other places that restart the carousel.
	 */
	private static final int REFRESH_TIME = 101;
	private static final int HOT_SPOT_SWITCH = 102;
	private static final int RE_GET_TOKEN = 103;
	private static final int CHECK_TOKEN_GET = 104;
	private AtomicBoolean isAnimating;
	private TextView mTvSign;
	/**
	 * Stops onButton from sending another sign request once a reply has marked today as signed;
	 * checkQiandao clears it when no user is logged in.
	 */
	private boolean isqiandao = false;
	/**
	 * Installed versionName, read in onCreate; stays empty if the package lookup fails; compared
	 * with the get_version reply.
	 */
	String mversion = "";
	private String download_name = "";
	private String download_url = "";
	private CircularImage mHeadLogo = null;
	private TvImageView mHotSpot;
	private TextView mFocusTitle;
	private TvImageView mBackHotSpot;
	/**
	 * Replaced on each list_diy reply with at most five items; flip() and the radio indicators
	 * index into it.
	 */
	private List<AppInfo> hotSpotList = new ArrayList<AppInfo>();
	/**
	 * Position of the image now shown, or -1 while the list is empty; it doubles as the id passed
	 * to mGroup.check, because the buttons added for the list get ids equal to their position.
	 */
	private int mCurrentItem = -1;
	private RadioGroup mGroup;
	private int unReadMsgCount = 0;
	private TextView mActivityCount = null;
	private TextView mSchoolCount = null;
	private TextView mTrialCount = null;
	private TextView mGoodsCount = null;
	private TvProgressBar tpb_progress;
	/**
	 * Both sides come from value_660 in onCreate and size the front and back carousel images.
	 */
	private int focusItemWidth = -1;
	private int focusItemHeight = -1;
	private ConnectivityManager manager;

	/**
	 * Built in a field initializer, so it binds to the thread that constructs the activity, and
	 * the view updates in its cases run there.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case REFRESH_TIME:

				// 24-hour hours and minutes; since the next refresh comes 10 s later, the shown
				// minute can trail the real one by up to about 10 s.
				SimpleDateFormat formatter = new SimpleDateFormat("HH:mm");
				Date curDate = new Date(System.currentTimeMillis());
				String str = formatter.format(curDate);
				tvTime.setText(str);
				Message msg2 = Message.obtain();
				msg2.what = REFRESH_TIME;
				mHandler.sendMessageDelayed(msg2, 10 * 1000);
				break;

			case HOT_SPOT_SWITCH:
				flip();
				break;
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Empties the static set of running downloads, so a "self_update" key already in it will
		// not make downloadNew report a background download.
		XConstants.downloadingArray.clear();
		int currentapiVersion = Build.VERSION.SDK_INT;
		// Below API 14 the screen only warns with a long toast and goes on starting.
		if (currentapiVersion < 14) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.system_version_toold), Toast.LENGTH_LONG)
					.show();
		}
		manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		setContentView(R.layout.activity_index);
		tvTime = (TextView) findViewById(R.id.head_time);
		mHeadLogo = (CircularImage) findViewById(R.id.cover_user_photo);
		mHotSpot = (TvImageView) findViewById(R.id.hot_spot_container);
		mBackHotSpot = (TvImageView) findViewById(R.id.hot_spot_backimage);
		mFocusTitle = (TextView) findViewById(R.id.focus_title);
		mGroup = (RadioGroup) findViewById(R.id.ad_radio_group);
		configAnimation();
		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mTvSign = (TextView) findViewById(R.id.tv_sign);
		mActivityCount = (TextView) findViewById(R.id.activity_count);
		mSchoolCount = (TextView) findViewById(R.id.school_count);
		mTrialCount = (TextView) findViewById(R.id.trial_count);
		mGoodsCount = (TextView) findViewById(R.id.points_count);

		// Draws the index_focus drawable around the focused child of R.id.list, kept off the item
		// by the margin from XConstants.
		BorderView border = new BorderView<View>(this);

		border.setBackgroundResource(R.drawable.index_focus);
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		float margin = XConstants.getBorderMargin(this);
		border.getEffect().setMargin((int) margin);

		ViewGroup list = (ViewGroup) findViewById(R.id.list);
		border.attachTo(list);

		Config.initPlatformInfo(this);
		focusItemWidth = getResources().getDimensionPixelSize(R.dimen.value_660);
		focusItemHeight = getResources().getDimensionPixelSize(R.dimen.value_660);

		// 获取MAC地址和软件版本
		String mac = "testmac20160324";
		// Both stay empty when the reflective lookup below fails before reading them.
		String swversion = "";
		String chassis = "";
		// Reaches a platform TV manager by reflection; a missing class or method, a null result or
		// a failed cast all throw and land in the catch. If swversion has no '-', indexOf returns
		// -1, substring throws, mac has already been set from the API but is then replaced by the
		// Wi-Fi MAC when that one is non-empty, and chassis stays empty.
		try {
			Class<?> cls_TVManager;

			cls_TVManager = Class.forName("com.changhong.tvos.common.TVManager");

			Method method_getInstance;
			method_getInstance = cls_TVManager.getDeclaredMethod("getInstance",
					new Class[] { Context.class });
			Object tvManager;
			// getInstance is invoked statically with this screen as its Context.
			tvManager = method_getInstance.invoke(null, this);
			Method method_getmiscManager = cls_TVManager.getDeclaredMethod(
					"getMiscManager", new Class[] {});
			Object miscManager = method_getmiscManager.invoke(tvManager,
					new Object[] {});
			Class<?> cls_miscManager = Class
					.forName("com.changhong.tvos.common.MiscManager");
			Method method_mac = cls_miscManager.getDeclaredMethod("getMAC",
					new Class[] {});
			mac = ((String) method_mac.invoke(miscManager, new Object[] {}))
					.toString();
			Method method_swversion = cls_miscManager.getDeclaredMethod(
					"getSWVersion", new Class[] {});
			swversion = ((String) method_swversion.invoke(miscManager,
					new Object[] {})).toString();
			// Keeps the part before the first dash, so a version "AB12-3.0" gives chassis "AB12".
			chassis = swversion.substring(0, swversion.indexOf("-"));

			Log.d(TAG, "api returns " + mac);
		} catch (Throwable e) {
			// Fallback: the Wi-Fi MAC replaces the default only when it is neither null nor empty.
			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
			String wifimac = wifi.getConnectionInfo().getMacAddress();
			if (wifimac != null && !wifimac.equals("")) {
				mac = wifimac;
			}
		}
		// Stored in static Config fields that the sign, log and location requests read later.
		Config.mac = mac;
		Config.chassis = chassis;
		// 获取ip地址
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		String ip = intToIp(ipAddress);
		Log.i(TAG, "ip=" + ip);

		initHotspotView();
		load();

		updateInfo();

		String apiString = Config.ServerApi;
		// The send_info reply is ignored, because its branch in onHttpSuccess is empty.
		String url = apiString + "send_info" + "&mac=" + mac + "&swversion="
				+ swversion + "&chassis=" + chassis + "&ip=" + ip;
		HttpRequestCtrl.httpRequest(this, url, this, "send_info");

		// Its reply is compared with mversion in the get_version branch of onHttpSuccess.
		String version_url = apiString + "get_version";
		HttpRequestCtrl.httpRequest(this, version_url, this, "get_version");

		// 在启动activity时完成百度初始化
		locationService = new LocationService(getApplicationContext());
		mVibrator = (Vibrator) getApplicationContext().getSystemService(
				Context.VIBRATOR_SERVICE);
		WriteLog.getInstance().init();
		SDKInitializer.initialize(getApplicationContext());
		// 注册 SDK 广播监听者
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction(SDKInitializer.SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR);
		iFilter.addAction(SDKInitializer.SDK_BROADCAST_ACTION_STRING_NETWORK_ERROR);
		mReceiver = new SDKReceiver();
		registerReceiver(mReceiver, iFilter);

		try {
			PackageManager packageManager = this.getPackageManager();
			PackageInfo info = packageManager.getPackageInfo(this.getPackageName(), 0);
			mversion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		String gurl = apiString + "add_api_log" + "&mac=" + Config.mac
				+ "&user_action=open_app";
		HttpRequestCtrl.httpRequest(this, gurl, this, "add_api_log");
		// Starts TvServerService only when serviceIsWorked does not find it among the running
		// services.
		if (!serviceIsWorked(TvServerService.class.getCanonicalName(), this)) {
			Intent serviceIntent = new Intent(this, TvServerService.class);
			startService(serviceIntent);
		}
	}

	/**
	 * 接收百度 SDK 的 key 校验错误和网络错误广播
	 * */
	public class SDKReceiver extends BroadcastReceiver {
		/**
		 * Only logs the two broadcast kinds it was registered for; a null intent or action is
		 * ignored.
		 */
		public void onReceive(Context context, Intent intent) {
			String action = null;
			if (intent == null) {
				return;
			}
			action = intent.getAction();
			if (action == null) {
				return;
			}
			if (action.equals(SDKInitializer.SDK_BROADTCAST_ACTION_STRING_PERMISSION_CHECK_ERROR)) {
				Log.d(TAG, "key 验证出错! 请在 AndroidManifest.xml 文件中检查 key 设置");
			} else if (action.equals(SDKInitializer.SDK_BROADCAST_ACTION_STRING_NETWORK_ERROR)) {
				Log.d(TAG, "网络出错");
			}
		}
	}

	private SDKReceiver mReceiver;

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		showSysTime();
		loadMessage();
		load_top();

		updateInfo();
		loadModuleCount();
		// Each resume asks the server again, so a new day or another account shows its own state.
		checkQiandao();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Removing both codes ends the clock and carousel chains while the screen is hidden.
		mHandler.removeMessages(REFRESH_TIME);
		mHandler.removeMessages(HOT_SPOT_SWITCH);
	}

	/***
	 * int转换成ip地址
	 * 
	 * @param ipInt
	 * @return
	 */
	private String intToIp(int ipInt) {
		StringBuilder sb = new StringBuilder();
		sb.append(ipInt & 0xFF).append(".");
		sb.append((ipInt >> 8) & 0xFF).append(".");
		sb.append((ipInt >> 16) & 0xFF).append(".");
		sb.append((ipInt >> 24) & 0xFF);
		return sb.toString();
	}

	/**
	 * Scans at most 100 running services and matches their class names; the caller passes
	 * getCanonicalName, which equals getClassName for a top-level class.
	 */
	public static boolean serviceIsWorked(String className, Context context) {

		boolean isWork = false;
		ActivityManager myManager = (ActivityManager) context
				.getApplicationContext().getSystemService(
						Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningService = myManager
				.getRunningServices(100);
		for (int i = 0; i < runningService.size(); i++) {
			if (runningService.get(i).service.getClassName()
					.equals(className)) {
				isWork = true;
				break;
			}
		}
		return isWork;
	}

	private void load() {
	}

	private void load_top() {
		// Passes a null type; the reply is still routed, because onHttpSuccess picks its branch
		// from the reply's "api" field ("list_diy"), not from the type.
		String url = Config.ServerApi + "list_diy" + "&bid=392";
		HttpRequestCtrl.httpRequest(this, url, this, null);
	}

	private void initHotspotView() {
	}

	/**
	 * 更新用户头像和用户名
	 */
	protected void updateInfo() {
		// The string "null" counts as no user, in the same way as a null value.
		String uid = Config.getUserId(getApplicationContext());

		if (uid != null && !uid.equals("null")) {
			if (mHeadLogo != null) {
				mHeadLogo.setVisibility(View.VISIBLE);
				// Loads the small avatar for this uid from RootUrl, with icon_storm shown while it
				// loads or on failure.
				mHeadLogo.configImageUrl(Config.RootUrl+"uc_server/avatar.php?uid="+uid+"&size=small", R.drawable.icon_storm, true);
			}
		}
		String username = Config.getUserName(getApplicationContext());
		if (username != null && !username.equals("null")) {
			TextView header_username = (TextView) findViewById(R.id.head_name);
			if (header_username != null) {
				header_username.setText(username);
			}
		} else {
			// Guest case: the label shows the guests string and the avatar is reset to icon_storm,
			// which also happens when a uid exists but no name does.
			TextView header_username = (TextView) findViewById(R.id.head_name);
			if (header_username != null) {
				if (username != null && !username.equals("null")) {
					header_username.setText(username);
				} else {
					header_username.setText(R.string.guests);
				}
			}
			mHeadLogo.setImageResource(R.drawable.icon_storm);
		}
	}

	/**
	 * 提示新版本更新
	 */
	public void check_version(final String title, final String message,
			final String url, final String version) {
		// The positive button hands url and version to downloadNew; the negative one only closes
		// the dialog.
		new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setPositiveButton(getString(R.string.update_now),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								downloadNew(url, version);
							}

						})
				.setNegativeButton(getString(R.string.cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
							}
						}).show();
	}
	
	private void downloadNew(String url, String version) {
		// The file name comes from the version, so a file already downloaded for the same version
		// is found again under the common save path.
		String download_name = "chsq" + version + ".apk";
		final String fullName = Utils.getCommonSavePath(this)+download_name;
		// An existing file is opened only when isSignedLikeThisApp accepts it; otherwise it is
		// downloaded again.
		if (Utils.fileIsExists(fullName) && isSignedLikeThisApp(fullName)) {
			Intent intent = OpenFileUtil.openFile(fullName);
			startActivity(intent);
		} else {
			// A visible progress bar means a download started from this screen is running, so a
			// second tap does nothing.
			if (mProgressBar.getVisibility() != View.VISIBLE) {
				// The check uses the same "self_update" key that is passed to downloadFile below.
				if (XConstants.downloadingArray.contains("self_update")) {
					Toast.makeText(this, R.string.downloading_background,
							Toast.LENGTH_SHORT).show();
				} else {
					mProgressBar.setVisibility(View.VISIBLE);
					HttpRequestCtrl.downloadFile(this, "self_update",
							download_name, url, new Handler() {
								@Override
								public void handleMessage(Message msg) {
									// Handler codes from downloadFile: -1 is failure, 100 is done,
									// and any other value is a percentage, so msg.what 42 sets the
									// bar to 42.
									switch (msg.what) {
									case -1:
										Toast.makeText(IndexActivity.this,
												R.string.version_check_failed,
												Toast.LENGTH_LONG).show();
										mProgressBar.setVisibility(View.GONE);
										break;
									case 100:
										// The signature is checked again on the new file before
										// the install screen opens.
										if (isSignedLikeThisApp(fullName)) {
											Intent intent = OpenFileUtil.openFile(fullName);
											startActivity(intent);
										} else {
											Toast.makeText(IndexActivity.this,
													R.string.version_check_failed,
													Toast.LENGTH_LONG).show();
										}
										mProgressBar.setVisibility(View.GONE);
										break;
									default:
										if (mProgressBar.getVisibility() != View.VISIBLE) {
											mProgressBar
													.setVisibility(View.VISIBLE);
										}
										mProgressBar.setProgress(msg.what);
										break;
									}
								}

								
							});
				}
			}
		}
	}

	/**
	 * Accepts the archive only if it parses, has at least one signature, declares this app's
	 * package name, and has a Signature array equal, element by element, to the installed one. Any
	 * exception returns false.
	 */
	private boolean isSignedLikeThisApp(String apkPath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath,
					PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo own = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			return own.signatures != null
					&& Arrays.equals(archive.signatures, own.signatures);
		} catch (Exception e) {
			return false;
		}
	}

	private void showSysTime() {
		// Sends REFRESH_TIME at once so the clock shows now, and removes any pending switch before
		// queuing one, so only one carousel chain runs.
		Message msg = Message.obtain();
		msg.what = REFRESH_TIME;
		mHandler.sendMessage(msg);
		mHandler.removeMessages(HOT_SPOT_SWITCH);
		Message switchMsg = Message.obtain();
		switchMsg.what = HOT_SPOT_SWITCH;
		mHandler.sendMessageDelayed(switchMsg, 5 * 1000);
	}

	/**
	 * Shows the current image on the back view, then moves forward with wrap-around: with three
	 * items the index goes 0, 1, 2, 0. The next image and its title go on the front view and its
	 * indicator is checked. With zero or one item only the next flip is scheduled.
	 */
	private void flip() {
		if (hotSpotList.size() > 1) {
			mBackHotSpot.configImageWH(focusItemWidth, focusItemHeight);
			mBackHotSpot.configImageUrl(hotSpotList.get(mCurrentItem).getImageUrl());
			if(mCurrentItem >= 0 && mCurrentItem <= hotSpotList.size() - 1){
				if (mCurrentItem < hotSpotList.size() - 1) {
					mCurrentItem++;
				} else if (mCurrentItem >= hotSpotList.size() - 1) {
					mCurrentItem = 0;
				}
				mHotSpot.configImageWH(focusItemWidth, focusItemHeight);
				mHotSpot.configImageUrl(hotSpotList.get(mCurrentItem).getImageUrl(),
						true);
				mFocusTitle.setText(hotSpotList.get(mCurrentItem).getTitle());
				mGroup.check(mCurrentItem);
			}else{
				mCurrentItem = 0;
			}

		}
		// The carousel is rescheduled on every call, whatever the list size.
		mHandler.removeMessages(HOT_SPOT_SWITCH);
		Message switchMsg = Message.obtain();
		switchMsg.what = HOT_SPOT_SWITCH;
		mHandler.sendMessageDelayed(switchMsg, 5 * 1000);
	}

	private void configAnimation() {
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a RESULT_OK coming back from the login or settings screens under
		// ACTIVITY_RESULT_LOGIN_STATUS refreshes the sign state.
		if(resultCode == RESULT_OK)
		{
			
			switch (requestCode) {
			case XConstants.ACTIVITY_RESULT_LOGIN_STATUS:
				// 主界面中不需要处理登陆逻辑
				data.getBooleanExtra("login", false);
				
				checkQiandao();
				
				break;
			}
		}
	}
	
	@Override
	public void onButton(View v) {
		// Dispatches clicks by view id; ids not listed here are ignored.
		switch(v.getId()){
		
		case R.id.sign:
			Log.i(TAG, "click=qiandao");
			// A logged-in user sends the sign request without retry; otherwise LoginActivity opens
			// for a result, and onActivityResult then asks for the sign state again.
			if (!isqiandao) {
				String uid = Config.getUserId(getApplicationContext());
				if (uid != null && !uid.equals("null")) {
					String url = Config.ServerApi + "qiandao" + "&mac="
							+ Config.mac;
					HttpRequestCtrl.httpRequestNoRetry(this, url, this, null);
				} else {
					Intent toNextIntent = new Intent();
					toNextIntent.setClass(IndexActivity.this, LoginActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("title", "qiandao");
					bundle.putInt("cid", 1);
					toNextIntent.putExtras(bundle);
					startActivityForResult(toNextIntent, XConstants.ACTIVITY_RESULT_LOGIN_STATUS);
				}
			}
			break;
		
		case R.id.lottery:
		{
			// Lottery and settings open only when Utils.showLoginActivity returns false; settings
			// is started for a result under the login code, so coming back from it re-checks the
			// sign state.
			if(!Utils.showLoginActivity(IndexActivity.this, "setting", 1))
			{
				Intent toNextIntent = new Intent();
				toNextIntent.setClass(IndexActivity.this, LotteryActivity.class);
				startActivity(toNextIntent);
			}
		}
		break;
		case R.id.settings:
		{
			if(!Utils.showLoginActivity(IndexActivity.this, "setting", 1))
			{
				Intent intent = new Intent(IndexActivity.this, SettingActivity.class);
				startActivityForResult(intent, XConstants.ACTIVITY_RESULT_LOGIN_STATUS);
			}
		}
			break;
			
		case R.id.focus:
		{
			Intent toNextIntent = new Intent();
			toNextIntent.setClass(IndexActivity.this, FocusActivity.class);
			startActivity(toNextIntent);
		}
			break;

		case R.id.activities:
		{
			Intent toNextIntent = new Intent();
			toNextIntent.setClass(IndexActivity.this, ActivitiesActivity.class);
			startActivity(toNextIntent);
		}
			break;

		case R.id.classes: {
			Intent toNextIntent = new Intent();
			toNextIntent.setClass(IndexActivity.this, ClassesActivity.class);
			startActivity(toNextIntent);
		}
			break;
		case R.id.download: {
			Intent toNextIntent = new Intent();
			toNextIntent.setClass(IndexActivity.this, DownloadActivity.class);
			startActivity(toNextIntent);
		}
			break;

		case R.id.trial:
		{
			Intent toNextIntent = new Intent();
			toNextIntent.setClass(IndexActivity.this, TrialsActivity.class);
			startActivity(toNextIntent);
		}
		break;
		case R.id.points:
		{
			Intent toNextIntent = new Intent();
			toNextIntent.setClass(IndexActivity.this, PointsClubActivity.class);
			startActivity(toNextIntent);
		}
		break;
		default:
			break;
		}
	}

	@Override
	public void onHttpSuccess(JSONObject obj, String type) {
		// Reads status once with getIntValue, which gives 0 when the field is absent, and then
		// picks the branch from "api", ignoring case; any exception thrown inside ends handling
		// silently.
		if (obj != null) {
			try {
				String apiFlag = obj.getString("api");
				if (apiFlag != null) {
					int status = obj.getIntValue("status");
					// Any qiandao reply shows its data text; status 0 (signed now) and 1 (already
					// signed today) mark today as signed.
					if (apiFlag.equalsIgnoreCase("qiandao")) {
						try {
							String jsonData = obj.getString("data");
							Toast.makeText(getApplicationContext(), jsonData,
									Toast.LENGTH_SHORT).show();
							if (status == 0 || status == 1) {
								mTvSign.setText(R.string.signed);
								isqiandao = true;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else if (apiFlag.equalsIgnoreCase("send_info")) {
					} else if (apiFlag.equalsIgnoreCase("list_diy")) {
						try {
							// Reads at most the first five entries (index 0 to 4) and stops at the
							// first null or non-object entry; each title has its HTML entities
							// unescaped and becomes "" when missing.
							JSONArray jsonObjs = obj.getJSONArray("data");
							hotSpotList = new ArrayList<AppInfo>();
							hotSpotList.clear();
							AppInfo app = null;

							for (int i = 0; i < jsonObjs.size(); i++) {
								if (i > 4) {
									break;
								}
								JSONObject jsonObj;
								try {
									jsonObj = (JSONObject) jsonObjs
											.get(i);
									if (jsonObj == null) {
										break;
									}
								} catch (Exception e) {
									System.out
											.println("Jsons parse error !");
									e.printStackTrace();
									break;
								}

								app = new AppInfo();
								String title = jsonObj.getString("title");
								if (title != null && !title.isEmpty()) {
									title = StringEscapeUtils
											.unescapeHtml(title);
								}
								if (title == null) {
									title = "";
								}

								String imageUrl = jsonObj.getString("pic");
								int id = jsonObj.getIntValue("id");
								app.title = title;
								app.imageUrl = imageUrl;
								app.id = id;
								hotSpotList.add(app);

							}
							// With no items the index goes to -1 and the indicators stay as they
							// are.
							if(hotSpotList.size() <= 0){
								mCurrentItem = -1;
							}else{
								mCurrentItem = 0;
								mHotSpot.configImageWH(focusItemWidth, focusItemHeight);
								mHotSpot.configImageUrl(hotSpotList.get(mCurrentItem).imageUrl);
								mFocusTitle.setText(hotSpotList.get(mCurrentItem).getTitle());
								
								int radioBtnSize = mGroup.getChildCount();
								int listSize = hotSpotList.size();
								
								// Matches the indicator count to the list: with two buttons and
								// four items, buttons with ids 2 and 3 are added; with surplus
								// buttons, the extra ones are removed from the end.
								if(radioBtnSize < listSize){
									RadioButton radioBtn = null;
									final int size = (int) getResources().getDimension(
											R.dimen.value_33);
									final int padding = (int) getResources().getDimension(
											R.dimen.value_9);
									for(int i = radioBtnSize ; i < listSize ; i ++){
										radioBtn = new RadioButton(this);
										radioBtn.setId(i);
										LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
												size,size); 
										radioBtn.setPadding(padding, padding, padding, padding);
										radioBtn.setLayoutParams(params); 
										radioBtn.setChecked(false);
										radioBtn.setClickable(false);
										radioBtn.setButtonDrawable(R.drawable.btn_radio_holo_light1);
										mGroup.addView(radioBtn);
									}
								}else if(radioBtnSize > listSize){
									for(int i = radioBtnSize - 1 ; i >= listSize ; i--){
										mGroup.removeViewAt(i);
									}
								}
								mGroup.check(mCurrentItem);
							}
							// Restarts the carousel timer, so the first flip comes 5 s after new
							// data arrives.
							mHandler.removeMessages(HOT_SPOT_SWITCH);
							Message switchMsg = Message.obtain();
							switchMsg.what = HOT_SPOT_SWITCH;
							mHandler.sendMessageDelayed(switchMsg, 5 * 1000);
							return;
						} catch (Exception e) {
							e.printStackTrace();
						}

					} else if (apiFlag.equalsIgnoreCase("article_list")) {
						// The unread badge changes only for status 0 and a logged-in user; a count
						// of 0 hides both the number and its background.
						JSONObject jsonInfo = obj.getJSONObject("data");
						if (jsonInfo != null) {
							if (status == 0) {
								unReadMsgCount = jsonInfo.getIntValue("unread");
								String uid = Config
										.getUserId(getApplicationContext());
								if (uid != null && !uid.equals("null")) {
									ImageView mView = (ImageView) findViewById(R.id.msg_unread_bg);
									TextView tView = (TextView) findViewById(R.id.msg_unread_count);
									if (tView != null) {
										if (unReadMsgCount > 0) {
											tView.setText(unReadMsgCount + "");
											tView.setVisibility(View.VISIBLE);
											mView.setVisibility(View.VISIBLE);
										} else {
											tView.setVisibility(View.GONE);
											mView.setVisibility(View.GONE);
										}
									}
								}
							}
						}

					} else if (apiFlag.equalsIgnoreCase("check_qiandao")) {
						// Status 1 shows the button as signed; any other value as not yet signed.
						if (status == 1) {
							mTvSign.setText(R.string.signed);
							isqiandao = true;
						} else {
							mTvSign.setText(R.string.sign);
							isqiandao = false;
						}
					} else if (apiFlag.equalsIgnoreCase("get_version")) {
						// The "data" field holds JSON text and is parsed a second time here.
						JSONObject jsonObjs = JSONObject.parseObject(obj
								.getString("data"));
						final String version = jsonObjs.getString("version");
						final String url = jsonObjs.getString("url");
						final String title = jsonObjs.getString("title");
						final String message = jsonObjs.getString("message");
						boolean hasNew = Utils.compareVersionCode(mversion,
								version);
						// Prompts only when the server version differs from the installed one and
						// compareVersionCode reports it as newer; the dialog appears 1 s later.
						if (!version.equals(mversion) && hasNew) {
							new Handler().postDelayed(new Runnable() {

								@Override
								public void run() {
									check_version(title, message, url, version);
								}

							}, 1000);

						}

					} else if (apiFlag.equalsIgnoreCase("stat_count")) {
						// Each module object may be missing; its "threads" text fills the matching
						// counter when it is present.
						JSONObject jsonObjs = obj.getJSONObject("data");
						JSONObject moduleObject = jsonObjs
								.getJSONObject("activity");
						if (moduleObject != null) {
							String activityCount = moduleObject
									.getString("threads");
							mActivityCount.setText(activityCount);
						}

						moduleObject = jsonObjs.getJSONObject("school");
						if (moduleObject != null) {
							String schoolCount = moduleObject
									.getString("threads");
							mSchoolCount.setText(schoolCount);
						}

						moduleObject = jsonObjs.getJSONObject("download");
						if (moduleObject != null) {
							String downloadCount = moduleObject
									.getString("threads");
						}

						moduleObject = jsonObjs.getJSONObject("tryout");
						if (moduleObject != null) {
							String tryoutCount = moduleObject
									.getString("threads");
							mTrialCount.setText(tryoutCount);
						}

						moduleObject = jsonObjs.getJSONObject("goods");
						if (moduleObject != null) {
							String goodsCount = moduleObject
									.getString("threads");
							mGoodsCount.setText(goodsCount);
						}

					} else if (apiFlag.equalsIgnoreCase("add_api_log")) {

					}
				}
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onHttpFailed(String strMsg, String type) {
	}

	/**
	 * True only when an active network reports available and checkNetworkAvailable then finds a
	 * mobile or Wi-Fi link; any exception gives false.
	 */
	private boolean isNetworkAvailable() {
		boolean flag = false;
		try {
			if (manager.getActiveNetworkInfo() != null) {
				flag = manager.getActiveNetworkInfo().isAvailable();
			}

			if (flag) {
				flag = checkNetworkAvailable();
			}
		} catch (Exception e) {
			flag = false;
		}

		return flag;
	}

	/**
	 * 检查是否有可用的网络连接
	 */
	private boolean checkNetworkAvailable() {
		// Checks mobile before Wi-Fi; CONNECTING counts as available just like CONNECTED.
		if (manager == null) {
			manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		if (manager != null) {
			try {
				NetworkInfo gprsNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				NetworkInfo wifiNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				
				NetworkInfo.State gprs = null;
				if(gprsNetworkInfo != null){
					gprs = gprsNetworkInfo.getState();
				}
				
				NetworkInfo.State wifi = null;
				if(wifiNetworkInfo != null){
					wifi = wifiNetworkInfo.getState();
				}
	
				if (gprs != null && (gprs == NetworkInfo.State.CONNECTED || gprs == NetworkInfo.State.CONNECTING)) {
					return true;
				} else if (wifi != null && (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING)) {
					return true;
				}
			} catch (Exception e) {
				return false;
			}
		}
		return false;
	}

	@Override
	protected void onStop() {
		// 退出时销毁定位
		locationService.unregisterListener(mListener); // 注销掉监听
		locationService.stop(); // 停止定位服务
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Config.addresslocation becomes true after one report with both city and province, so
		// later starts skip location entirely.
		if (!Config.addresslocation) {
			// 注册定位监听
			locationService.registerListener(mListener);
			// The "from" extra selects the client option: 0 (also used when the extra is absent)
			// gives the default option, 1 gives getOption, and any other value keeps the option
			// set before.
			int type = getIntent().getIntExtra("from", 0);
			if (type == 0) {
				locationService.setLocationOption(locationService
						.getDefaultLocationClientOption());
			} else if (type == 1) {
				locationService.setLocationOption(locationService.getOption());
			}
			locationService.start();
		}
	}

	/*****
	 * 
	 * 定位结果回调，得到省市后上报服务器
	 * 
	 */
	private BDLocationListener mListener = new BDLocationListener() {

		@Override
		public void onReceiveLocation(BDLocation location) {
			if (location != null) {
				if (location.getLocType() == BDLocation.TypeServerError) {
					return;
				}
				StringBuffer sb = new StringBuffer(256);
				locationService.stop();
				String city = location.getCity();
				String province = location.getProvince();

				if (location.getAddrStr() != null) {
					XConstants.setDefaultAddress(location.getAddrStr());
				}
				Log.v("ZY", "baidu location is " + location.getAddrStr()
						+ ";city " + city + ";province " + province);
				// Posts province and city with the MAC and sets the static flag only when both
				// values are present.
				if (city != null && province != null) {
					Config.addresslocation = true;
					String url = Config.ServerApi + "send_info"
							+ "&mac=" + Config.mac
							+ "&province=" + province + "&city=" + city;

					HttpRequestCtrl.httpPost(IndexActivity.this, url,
							IndexActivity.this, null, "send_info");
				}
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (System.currentTimeMillis() - exitTime > 2000) {
				Toast.makeText(this, getString(R.string.press_again_toexit),
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else {
				// Lets the analytics library finish its work before the process is killed.
				MobclickAgent.onKillProcess(this);
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(0);
			}
			flag = true;
		} else {
			flag = super.onKeyDown(keyCode, event);
		}
		return flag;

	}

	private long exitTime = 0;

	/**
	 * 站内信
	 */
	private void loadMessage() {
		String userId = Config.getUserId(this);
		// With no user both badge views are hidden and no request goes out.
		if (userId == null || userId.equalsIgnoreCase("null")) {
			findViewById(R.id.msg_unread_bg).setVisibility(View.GONE);
			findViewById(R.id.msg_unread_count).setVisibility(View.GONE);
			return;
		}
		String apiString = Config.ServerApi;
		String gg_url = apiString + "article_list&size=12&catid=24";
		HttpRequestCtrl.httpRequest(this, gg_url, this, "article_list");

	}
	
	private void loadModuleCount() {
		String apiString = Config.ServerApi;
		// Its reply fills the four module counters in the stat_count branch.
		String url = apiString + "stat_count";
		HttpRequestCtrl.httpRequest(this, url, this, "stat_count");
	}

	/**
	 * 检查是否已签到
	 */
	private void checkQiandao() {
		String userId = Config.getUserId(getApplicationContext());
		// With no user the button is reset to the unsigned text and the flag cleared locally,
		// without asking the server.
		if (userId == null || userId.equalsIgnoreCase("null")) {
			mTvSign.setText(R.string.sign);
			 isqiandao = false;
			return;
		}
		String apiString = Config.ServerApi;
		String qd_url = apiString + "check_qiandao";
		HttpRequestCtrl.httpRequest(this, qd_url, this, "check_qiandao");
		
	}
}
