/*
 * Holds app-wide constants and shared static state: browser package names, build-ID strings,
 * update and forum endpoints, item kind codes, and the device type and browser package chosen at
 * startup. initPlatformInfo has to run before devType, browser_pkg_name or currentPlatformInfo
 * carry a detected value. Until it runs they hold COMMON_TV, the TV browser package and null.
 * Login details go into a private SharedPreferences file named "user" through userAdd and come
 * back through three getters.
 */
package com.ralvador.chbbs.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemProperties;

import com.x.utils.Utils;

import java.lang.reflect.Method;

public class Config {
		
	
	/**
	 * initPlatformInfo copies one of these into browser_pkg_name, depending on the detected
	 * device.
	 */
	public static final String tv_browser_pkg = "com.x.tv";
	public static final String tv_browser_default_pkg = "com.android.browser";
	public static final String phone_browser_pkg = "com.x.phone";
	
	/**
	 * Compared case-insensitively with the ro.build.id property in initPlatformInfo, branch by
	 * branch from top to bottom, so the first equal string decides the platform.
	 */
	public static final String PLATFORM_5502 = "IMM76D";
	public static final String PLATFORM_5505 = "IMM76L";
	public static final String PLATFORM_5326 = "IMM76D";
	public static final String PLATFORM_5327 = "JDQ39";
	public static final String PLATFORM_818 = "JDQ39E";
	public static final String PLATFORM_901 = "JOP40D";
	public static final String PLATFORM_628 = "KOT49H";	
	public static final String PLATFORM_5508 = "KTU84M";

	
	public static final String BROWSER_APK_NAME = "browser.apk";
	public static final String BROWSER_APK_TEMP_NAME = BROWSER_APK_NAME + ".tmp";
	
	public static final String COMMON_TV_URL_VER_CHECK = "http://www.vendor.example/update/tv/update.txt";	
	public static final String PHONE_URL_VER_CHECK = "http://www.vendor.example/update/phone/update.txt";	
	
	public static final String PHONE_UPDATE_CHECK_JSON = "http://www.vendor.example/update/phone/update.json";
	public static final String PHONE_UPDATE_HOME = "http://www.vendor.example/update/phone/home.json";
	
	// user bbs
	public static String Cookie = "Cookie";
	public static String RootUrl = "http://bbs.forum.example/";
	public static String JF_SERVER_URL = "https://points.forum.example/";
	/**
	 * Callers append an action and its parameters to this prefix; FocusActivity appends
	 * "list_diy&bid=392".
	 */
	public static String ServerApi = "http://bbs.forum.example/chbbsapi.php?mod=app&action=";
	
	public static String TEST_DATA_API = "http://tv.reco.cn/api/app/?action=search_keyword&per_num=100&page=1";
	public static String TEST_GET_API = "http://tv.reco.cn/api/app/?action=get_product_by_package&package=com.reco.tv";
	public static String TEST_POST_API = "http://tv.reco.cn/api/video/?action=video_play&id=134";
	
	public static String TEST_FILE_URL = "";
	public static String TEST_IMAGE_URL = "";
	
	public static final int PAGE_SIZE = 12;

	/**
	 * Codes 1 to 9 are written in hex and 10 to 12 in decimal, giving one run from 1 to 12, while
	 * KIND_TRIAL is 0x50, which is 80.
	 */
	public static int KIND_ACTIVITY = 0x0001;
	public static int KIND_DISCUS = 0x0002;
	public static int KIND_MOVIE = 0x0003;
	public static int KIND_KNOWLEDGE = 0x0004;
	public static int KIND_HELP = 0x0005;
	public static int KIND_COLLECT = 0x0006;
	public static int KIND_MESSAGE = 0x0007;
	public static int KIND_MALL = 0x0008;
	public static int KIND_MALL_ORDER = 0x0009;
	public static int KIND_DOWNLOAD = 10;
	public static int KIND_BUY = 11;
	public static int KIND_POST_REPLAY = 12;
	
	public static int KIND_TRIAL = 0x0050;
	
	public static String mac = "";
	public static String chassis = "";
	public static boolean addresslocation = false;
	
	
	/**
	 * Null until initPlatformInfo runs; then either a platform number such as "5505" or the build
	 * ID and board name joined by an underscore.
	 */
	public static String currentPlatformInfo = null;
	
	/**
	 * Reaches a vendor TV manager by reflection and asks it for a software version. If that yields
	 * a version, the build ID picks the platform and the method returns early. Any failure on the
	 * way, such as a missing class or method, is caught as a Throwable and falls through to the
	 * generic path.
	 */
	public static void initPlatformInfo(Context context)
	{	
		String os_version = SystemProperties.get("ro.build.id");
		
		try {
			
			Class<?> TVManager = Class.forName("com.changhong.tvos.common.TVManager");
			Method getInstance = TVManager.getDeclaredMethod("getInstance", Context.class);
			Object tvObj = getInstance.invoke(null, context);
			// A null parameter-type array looks up the no-argument method, and invoking with null
			// passes no arguments.
			Method getMiscManager = TVManager.getDeclaredMethod("getMiscManager", null);
			Object miscManagerObj = getMiscManager.invoke(tvObj, null);
			
			Class<?> MiscManager = Class.forName("com.changhong.tvos.common.MiscManager");
			Method getSWVersion = MiscManager.getDeclaredMethod("getSWVersion", null);
			String tvVersion;
			tvVersion = (String) getSWVersion.invoke(miscManagerObj, null);	
			
		   // A null version makes toString() throw here, and the catch then sends it to the
		   // generic path instead of a platform match.
		   if(tvVersion.toString() != null) {
			 if(os_version.equalsIgnoreCase(PLATFORM_5502)) {				
				currentPlatformInfo = "5502";
				devType = DEVICE_TYPE.CH_TV_5502;
				browser_pkg_name = tv_browser_default_pkg;
			} else if(os_version.equalsIgnoreCase(PLATFORM_5505)) {
				currentPlatformInfo = "5505";
				devType = DEVICE_TYPE.CH_TV_5505;
				browser_pkg_name = tv_browser_default_pkg;
			} else if(os_version.equalsIgnoreCase(PLATFORM_5326)) {
				currentPlatformInfo = "5326";
				devType = DEVICE_TYPE.CH_TV_5326;
				browser_pkg_name = tv_browser_default_pkg;
			} else if(os_version.equalsIgnoreCase(PLATFORM_5327)) {
				currentPlatformInfo = "5327";
				devType = DEVICE_TYPE.CH_TV_5327;
				browser_pkg_name = tv_browser_default_pkg;
			} else if(os_version.equalsIgnoreCase(PLATFORM_818)) {
				currentPlatformInfo = "818";
				devType = DEVICE_TYPE.CH_TV_818;
				browser_pkg_name = tv_browser_default_pkg;
			} else if(os_version.equalsIgnoreCase(PLATFORM_901)) {
				currentPlatformInfo = "901";
				devType = DEVICE_TYPE.CH_TV_901;
				browser_pkg_name = tv_browser_default_pkg;
			} else if(os_version.equalsIgnoreCase(PLATFORM_628)) {
				currentPlatformInfo = "628";
				devType = DEVICE_TYPE.CH_TV_628;
				browser_pkg_name = tv_browser_pkg;				
			} else if(os_version.equalsIgnoreCase(PLATFORM_5508)) {
				currentPlatformInfo = "5508";
				devType = DEVICE_TYPE.CH_TV_5508;
				browser_pkg_name = tv_browser_pkg;				
			} else {
				currentPlatformInfo = os_version + "_" + SystemProperties.get("ro.product.board"); 
				devType = DEVICE_TYPE.COMMON_TV;
				browser_pkg_name = tv_browser_pkg;
			}
			return;	   
		   }		
		} catch (Throwable e) {
			
		}
		
		// Reached when reflection fails or returns no version; Utils.isPhone then picks the phone
		// or the generic TV settings.
		currentPlatformInfo = os_version + "_" +SystemProperties.get("ro.product.board");
		
		if(Utils.isPhone(context)) {
			devType = DEVICE_TYPE.PHONE;
			browser_pkg_name = phone_browser_pkg;
		}
		else
		{
		  devType = DEVICE_TYPE.COMMON_TV;
		  browser_pkg_name = tv_browser_pkg;
		}
		
	}

	public enum DEVICE_TYPE {
		PHONE,
		CH_TV_5502,
		CH_TV_5505,
		CH_TV_5326,
		CH_TV_5327,
		CH_TV_818,
		CH_TV_901,
		CH_TV_628,
		CH_TV_5508,
		COMMON_TV,
		
	}
	
	/**
	 * These defaults stay in place until initPlatformInfo overwrites them.
	 */
	public static DEVICE_TYPE devType = DEVICE_TYPE.COMMON_TV;
	
	public static String browser_pkg_name = tv_browser_pkg;
	
	public enum DOWNLOAD_STATU {
		IDLE,
		DOWNLOADING,
		EXIST,
		SUCCESS,
		FAILED
	} 
	
	/**
	 * Writes all three keys in one edit, overwriting earlier values; commit() writes synchronously
	 * and its result is ignored.
	 */
	public static void userAdd(Context appContext,String id,String name,String pwd){
		
		SharedPreferences m_settings = appContext.getSharedPreferences("user",
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = m_settings.edit();
        editor.putString("user_id", id);
        editor.putString("user_name", name);
        editor.putString("user_password", pwd);
        editor.commit();
		
		
	}
	
	/**
	 * Returns the text "null", not a Java null, when nothing is stored, so callers have to compare
	 * against that string.
	 */
	public static String getUserId(Context appContext){
		
		SharedPreferences m_settings = appContext.getSharedPreferences("user",
                Context.MODE_PRIVATE);
		String id=m_settings.getString("user_id", "null");
		return id;
		
	}
	
	/**
	 * Uses the same "null" text default as getUserId.
	 */
	public static String getUserName(Context appContext){
		
		SharedPreferences m_settings = appContext.getSharedPreferences("user",
                Context.MODE_PRIVATE);
		String name=m_settings.getString("user_name", "null");
		return name;
		
	}
	
	/**
	 * Uses the same "null" text default as getUserId.
	 */
	public static String getUserPassword(Context appContext){
		
		SharedPreferences m_settings = appContext.getSharedPreferences("user",
                Context.MODE_PRIVATE);
		String password=m_settings.getString("user_password", "null");
		return password;
		
	}
	
}
