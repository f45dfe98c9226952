/*
 * Holds app-wide constants and shared static state: endpoint URLs, result and status codes, and
 * focus-border sizes that scale with the index_focus drawable. It also has helpers for
 * phone-number checks, connectivity checks, reading server time and background HTTP posts. The
 * mutable static fields (default address, open id and token, global user info, login-thread state,
 * downloading list) are plain statics seen by every caller. chUSystemLogin uses chLoginThread and
 * isLoginThreadAlive together: a new call stops the previous reader loop and waits for that thread
 * to clear the reference, then starts its own thread.
 */
package com.x.config;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.Config;
import com.ralvador.chbbs.pointsclub.UserInfo;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class XConstants {
	
	public static final String UpdateTIDStr = "self_update";
	
	public static final String IMG_PREFIX = "http://bbs.forum.example/data/attachment/common/";
	
	/**
	 * URLs built by concatenating onto Config.ServerApi take that value once, when this class is
	 * initialized, so a later change to Config.ServerApi does not reach them.
	 */
	public static final String X_EPK_URL = Config.ServerApi+"sitesearch_epk";
	
	public static final String LOTTERY_TRY_URL = "http://www.lottery.example/choujiang.php?op=do_lottery";
	
	public static final String LOTTERY_DETAIL_URL = "http://www.lottery.example/choujiang.php?op=now_activity";
	
	public static final String LOTTERY_TIMES_GET = "http://www.lottery.example/choujiang.php?op=get_activity_times";
	
	public static final String LOTTERY_SUBMIT_ADDR = "http://www.lottery.example/choujiang.php?op=address";
	
	public static final String PRIZE_NO = "X";
	
	public static final String PRIZE_REAL = "S";
	
	public static final String PRIZE_HB = "H";
	
	public static final String ADDR_ADD_OK = "add_ok";
	
	public static final String ADDR_EDIT_OK = "edit_ok";
	
	public static final String ADDR_DEL_OK = "del_ok";
	
	public static final int ORDER_CODE_OK = 400;
	
	public static final String NO_ADDR_ID = "-10000";
	
	/**
	 * The activity result codes run from 10001 to 10006 with no two alike, so a receiver can tell
	 * them apart; a new code must not reuse one of these values.
	 */
	public static final int ACTIVITY_RESULT_ADDR_CHOOSE = 10001;
	
	public static final int ACTIVITY_RESULT_APLAY_ACTIVITY = 10004;
	
	public static final int ACTIVITY_RESULT_ADDR_EDIT = 10002;
	
	public static final int ACTIVITY_RESULT_LOGIN_STATUS = 10003;
	
	public static final int ACTIVITY_RESULT_FAVORITE_CHANGE = 10005;
	
	public static final int ACTIVITY_RESULT_FOCUSREPORT = 10006;
	
	public static final String TRIAL_MODIFY_USERINFO = "http://bbs.forum.example/home.php?mod=spacecp";
	
	public static final String X_TRIAL_LIST_REQUEST =  Config.ServerApi+"tryout_prodList";
	
	public static final String X_TRIAL_REPORT_REQUEST = Config.ServerApi + "tryout_reportList";
	
	public static final String X_TRIAL_PRO_STATUS_LIST_REQUEST = Config.ServerApi +"tryout_prodListByStatus";
	
	public static final String X_TRIAL_REPORT_DETAIL = Config.ServerApi + "tryout_reportDetails";
	
	public static final String X_TRIAL_PRODUCT_DETAIL = Config.ServerApi + "tryout_prodDetails";
	
	public static final String X_TRIAL_PRODUCT_CHECK = Config.ServerApi + "tryout_isApply";
	
	public static final String X_TRIAL_REPORT_COMMENT = Config.ServerApi + "tryout_commentList";
	
	public static final String X_TRIAL_COMMENT_AGREE = Config.ServerApi + "tryout_agree";
	
	public static final String X_TRIAL_APPLY = Config.ServerApi + "tryout_insertApply";
	
	public static final String X_NEW_LOGIN_URL = Config.ServerApi + "user_login";
	
	public static final String X_NEW_USERINFO_GET = Config.ServerApi + "user_getUserInfo";
	
	// 防止focus图片边框和图片两边有空白，调整时必须修改对应img图片
	public static final int BORDER_PADDING_BLANK = 9; 
	
	public static final int BORDER_FOCUS_PADDING_BLANK = 6; 
	public static final int NORMAL_BORDER = 12; 
	
	/**
	 * Starts at 54 and is overwritten with the drawable-scaled value whenever getBorderMargin or
	 * getBtnBorder runs, so its value depends on whether either has been called.
	 */
	private static int BTN_BORDER = 54; 
	
	/**
	 * The margin is 30/129 of the focus drawable's width, so it grows with the drawable on denser
	 * screens instead of being a fixed pixel count.
	 */
	public static final int SCROLL_BORDER_IMG_WIDTH=129;
	public static final int SCROLL_BORDER_MARGIN_FACTOR=30;
	
	public static boolean isCHUSystemLogin = false;
	
	public static Thread chLoginThread = null;
	
	public static boolean isLoginThreadAlive = false;
	
	/**
	 * Also refreshes BTN_BORDER as a side effect, then returns the margin minus the transparent
	 * padding. With an intrinsic width of 129 this gives BTN_BORDER 30 and a return value of
	 * 129*21/129 = 21.
	 */
	public static float getBorderMargin(final Context context) {
		Drawable d = context.getResources().getDrawable(R.drawable.index_focus);
		BTN_BORDER = d.getIntrinsicWidth()*SCROLL_BORDER_MARGIN_FACTOR/SCROLL_BORDER_IMG_WIDTH;
		// The product and division are done in int before widening to float, so any fraction is
		// dropped. A width of 200 gives 200*21/129 = 32, not 32.56.
		return (d.getIntrinsicWidth()*(SCROLL_BORDER_MARGIN_FACTOR-BORDER_PADDING_BLANK)/SCROLL_BORDER_IMG_WIDTH);
	}
	
	public static int getBtnBorder(final Context context) {
		Drawable d = context.getResources().getDrawable(R.drawable.index_focus);
		BTN_BORDER = d.getIntrinsicWidth()*SCROLL_BORDER_MARGIN_FACTOR/SCROLL_BORDER_IMG_WIDTH;
		
		return BTN_BORDER;
	}
	
	/**
	 * Same scaling as getBtnBorder without subtracting padding; a width of 129 yields 30.
	 */
	public static float getNoBlankSrcBorderMargin(final Context context) {
		Drawable d = context.getResources().getDrawable(R.drawable.index_focus);
		return (d.getIntrinsicWidth()*SCROLL_BORDER_MARGIN_FACTOR
				/SCROLL_BORDER_IMG_WIDTH);
	}
	
	/**
	 * Subtracts the smaller focus padding (6) instead of 9, so a width of 129 yields 24 rather
	 * than 21.
	 */
	public static float getFocusBorderMargin(final Context context) {
		Drawable d = context.getResources().getDrawable(R.drawable.index_focus);
		return (d.getIntrinsicWidth()*(SCROLL_BORDER_MARGIN_FACTOR-BORDER_FOCUS_PADDING_BLANK)
				/SCROLL_BORDER_IMG_WIDTH);
	}
	
	public static final int MAX_ADDR_SIZE = 10;
	
	/**
	 * Holds an address id; it stays null until setDefaultAddress is called and is shared by all
	 * screens.
	 */
	public static String  defaultAddress = null;
	
	public static void setDefaultAddress(String addrID) {
		defaultAddress = addrID;
	}
	
	public static String getDefaultAddr() {
		return defaultAddress;
	}
	
	public static String configWholeWebThings(String html) {
		return html;
		}
	
	public static  boolean isMobileNO(String mobile){  
	    
	       /*
	       第一位必定为1，第二位必定为3或5或8，其他位置的可以为0-9
	       */  
	     String telRegex = "[1][358]\\d{9}";//"[1]"代表第1位为数字1，"[358]"代表第二位可以为3、5、8中的一个，"\\d{9}"代表后面是可以是0～9的数字，有9位。  
	      // String.matches must cover the whole string, so only exactly 11 digits pass, with no
	      // spaces, dashes or country prefix. "13800000000" is true and "12800000000" is false.
	      if (mobile == null || mobile.isEmpty()) return false;  
	     else return mobile.matches(telRegex);  
	 }  
	
	/**
	 * Returns true only when a connectivity service exists, it reports an active network, and that
	 * network is both connected and in the CONNECTED state; every other case falls through to
	 * false.
	 */
	public static boolean isNetworkAvailable(final Context context) {  
	            ConnectivityManager mgr = (ConnectivityManager) context  
	                    .getSystemService(Context.CONNECTIVITY_SERVICE);  
	            if (mgr != null) {  
	                NetworkInfo info = mgr.getActiveNetworkInfo();  
	                if (info != null && info.isConnected()
	                        && info.getState() == NetworkInfo.State.CONNECTED) {  
	                    return true;  
	                }  
	            }  
			return false;  
		 }  
	
	/**
	 * Returns the HTTP Date header of a remote page in milliseconds since the epoch. It does a
	 * blocking network call of up to 4 s to connect plus 4 s to read, so it must run off the
	 * Android main thread.
	 */
	public static long getNetworkTime () {
		try {
			URL url = new URL("http://www.baidu.com");//取得资源对象
	        URLConnection uc = url.openConnection();//生成连接对象
	        uc.setConnectTimeout(4000); //连接时间4秒断开连接
	        uc.setReadTimeout(4000);  //读取时间4秒 断开连接
	        uc.connect(); //发出连接
	        // getDate yields 0 when the response has no Date header, the same value returned on
	        // failure. A caller therefore cannot tell a missing header from an error.
	        long ld = uc.getDate(); //取得网站日期时间
	        Date date = new Date(ld);
	        Log.d("multicast", date +", " + date.getHours() + "时" + date.getMinutes() +"分"
	  					+date.getSeconds() + "秒" );
	        return ld;
		} catch (MalformedURLException e){
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 0;
	}
		
	/**
	 * Returns at once; the POST runs on a new thread each call. The body is the JSON text of
	 * jObject, and nothing from the response reaches the caller. Failures are only printed.
	 */
	public static void httpPostData( final String url, final JSONObject jObject) {
		new Thread (new Runnable() {
			@Override
			public void run() {
				
				try {
					HttpClient httpclient = new DefaultHttpClient();
					System.out.println("bbbbbbbb"); 
					HttpPost httppost = new HttpPost(url);
					// add headers
					httppost.addHeader("Content-Type", "application/json");
					
					System.out.println("test111111");
					
					StringEntity se = new StringEntity(jObject.toJSONString());
					
					System.out.println("bbbbbbbbb");
					
					httppost.setEntity(se);
					
					System.out.println("eeeeeeeeee");
					System.out.println("rrrrrrrr");
					
					HttpResponse response = httpclient.execute(httppost);
					System.out.println("mmmmmmmmm"); 
					//检验状态码，如果成功接收数据
					int code = response.getStatusLine().getStatusCode();
					System.out.println(code+"qqqqqqqq"+";");
					// The body is read only for status 200 and then discarded; other status codes
					// leave the entity unread.
					if (code == 200)
					{
						String rev = EntityUtils.toString(response.getEntity());
						System.out.println("wawawawa");
					}
	
					} 
				catch (ClientProtocolException e) {
						e.printStackTrace();
					} 
				catch (IOException e) {
						e.printStackTrace();
					}
				catch (Exception e) {
					e.printStackTrace();
				}	
			}
		}).start();
	}
	
	public static void chUSystemLogin(final String url, final String param) {
		// Blocks the calling thread in 1 s steps until the previous login thread sets
		// chLoginThread to null. Setting isLoginThreadAlive to false each round makes that
		// thread's read loop stop after its current line, so the wait ends soon after.
		while (null != chLoginThread) {
			isLoginThreadAlive = false;
			try {
				Thread.sleep(1000); // 空转， 等待上次请求结束
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		chLoginThread = new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				String reValue = "";
				String readLine = null;
				DataOutputStream dos = null;
				BufferedReader in = null;
				boolean exception = false;
				try {
					URL loginUrl = new URL(url);
					
					conn = (HttpURLConnection) loginUrl.openConnection();
					conn.setConnectTimeout(8000);
					conn.setReadTimeout(8000);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type","application/json");
					conn.setRequestProperty("Accept","application/json");
					conn.connect();
					
					dos = new DataOutputStream(conn.getOutputStream());
					byte[] writebytes = param.getBytes("utf-8"); 
					dos.write(writebytes, 0,writebytes.length); 
					dos.flush();  
					dos.close();
					// The normal path has already closed dos, so the flag stays false here and
					// finally does not close it a second time.
					exception = false;
					
					in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
					// Each line is appended with no separator, so line breaks in the response are
					// lost. Reading stops early if another call clears isLoginThreadAlive.
					while (((readLine = in.readLine()) != null) && isLoginThreadAlive) {
						try {
							Thread.sleep(10);
						} catch(Exception e){
						}
						reValue += readLine;
					}
				} catch (Exception e) {
					exception = true;
					e.printStackTrace();
					try {
						if (conn != null) {
							in = new BufferedReader(new InputStreamReader(conn.getErrorStream(), "utf-8"));
							while (((readLine = in.readLine()) != null) &&  isLoginThreadAlive) {
								try {
									Thread.sleep(10);
								} catch(Exception ex){
								}
								reValue += readLine;
							}
						}
					} catch (Exception exc) {
						exc.printStackTrace();
					}
				} finally {
					// dos is closed here only when an exception may have skipped the close on the
					// normal path.
					if (exception && null != dos) {
						try{
							dos.close(); 
						} catch(IOException e) {
							e.printStackTrace();
						}
					}
					if (null != in) {
						try {
							in.close();
						 } catch(IOException e) {
							 e.printStackTrace();
						 }
					}
					if (conn != null){
						conn.disconnect();
					}
				}
				
				// The response text is used only for its logged length; nothing is returned or
				// stored.
				Log.v("ZY", "output ch user login length is " + reValue.length());
				
				// Clearing both fields lets a waiting chUSystemLogin call leave its sleep loop and
				// start the next request.
				isLoginThreadAlive = false;
				chLoginThread = null;
			}
		});
		
		// The flag must be true before start(); otherwise the new thread's read loop would exit at
		// once.
		isLoginThreadAlive = true;
		chLoginThread.start();
	}
	
	public static UserInfo globalUserInfo = null;
	
	private static String mUOpenId = null;
	private static String mUToken = null;
	
	/**
	 * Open id and token are plain statics, set and read from anywhere, and null until set.
	 */
	public static void setCHUOpenId(String openId) {
		mUOpenId = openId;
	}
	
	public static void setCHUToken(String token) {
		mUToken = token;
	}
	
	public static String getCHUOpenId() {
		return mUOpenId;
	}
	
	public static String getCHUToken() {
		return mUToken;
	}
	public enum ON_TRIAL_TYPE {
		COMING, ///即将开始
		APPLYING,  ///免费试用中
		FINISHED ///试用结束
	}
	
	/**
	 * Tests bit number offset of status, counting from 1. For status 5 (binary 101), offset 3
	 * gives mask 4 and returns true, while offset 2 gives mask 2 and returns false. Offset 0 gives
	 * pow(2,-1) = 0.5, cast to mask 0, so it is always false.
	 */
	public static boolean getStatus(final int status, final int offset){
		int mask=1;
		mask = mask * (int)Math.pow(2,(offset-1));
		int result = status & mask;
		if(result > 0){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Shared mutable list, created once for the whole process and reachable by any caller.
	 */
	public static ArrayList<String> downloadingArray = new ArrayList<String>();
}
