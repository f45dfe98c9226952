/*
 * Wraps the TvHttp and TvHttpNoRetry clients to send GET and POST requests, turn each response
 * body into a fastjson object and deliver it to an HttpRequestInterface together with the caller's
 * type tag, and download files into a save folder. Each request builds its own client and shuts it
 * down on every exit path of its callback. Any JSON response whose "error" field is "not_login"
 * while a user id is stored is reported as a failure and then triggers loginWithOldAPI, which
 * clears the session and posts the stored credentials again. Downloads report progress through a
 * Handler and keep the shared XConstants.downloadingArray in step by removing the task id when
 * they finish.
 */
package com.ralvador.chbbs.service;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ralvador.chbbs.R;
import com.ralvador.chbbs.entity.Config;
import com.x.config.XConstants;
import com.x.utils.Utils;

import java.io.File;
import java.io.IOException;

import reco.frame.tv.TvHttp;
import reco.frame.tv.TvHttpNoRetry;
import reco.frame.tv.http.AjaxCallBack;
import reco.frame.tv.http.AjaxParams;
import reco.frame.tv.util.SessionConstant;

public class HttpRequestCtrl {

	public static final int DOWNLOAD_PROGRESS = 0x6F;

	/**
	 * GET with the retrying client and a 10000 ms timeout; the result arrives later on the
	 * callback, not as a return value.
	 */
	public static void httpRequest(final Context con,String url,final HttpRequestInterface intf,final String type){

		final TvHttp tvHttp = new TvHttp(con);
		tvHttp.configTimeout(10000);
		tvHttp.get(url, new AjaxCallBack<Object>(){
			@Override
			public void onSuccess(Object t) {
				if(null != intf){
					try{
						// A null, blank or literal "null" body is reported as "failed" before any
						// parsing, so callers never receive an empty object.
						if (t==null){
							intf.onHttpFailed("failed",type);
							tvHttp.shutdownHttpClient();
							return;
						}
						String info = t.toString();
						if(info == null){
							intf.onHttpFailed("failed",type);
							tvHttp.shutdownHttpClient();
							return;
						}
						info = info.trim();
						if(info == null || info.isEmpty()){
							intf.onHttpFailed("failed",type);
							tvHttp.shutdownHttpClient();
							return;
						}
						// The body was already trimmed by String.trim above; trimSN returns null
						// only when given null, which cannot happen here.
						info = trimSN(info);
						
						if(info.equals("null")){	//明明是字符串的“null”值
							intf.onHttpFailed("failed",type);
							tvHttp.shutdownHttpClient();
							return;
						}
						
						// These types answer with a JSON array, so it is wrapped as
						// {"status":0,"data":[...]} to give every listener a JSONObject.
						if (("mall_get_address".equals(type))||((type!=null)&&(type.startsWith("ofclist")))){
							JSONArray jsonArray = JSONArray.parseArray(info);
							JSONObject jObject = new JSONObject();
							jObject.put("status", 0);
							jObject.put("data", jsonArray);
							intf.onHttpSuccess(jObject, type);	
						}else {
							JSONObject jsonObj = JSONObject.parseObject(info);
							try{
								// This inner try swallows any exception from the field lookup or
								// Config, so a response without an "error" field still reaches
								// onHttpSuccess below.
								String error = jsonObj.getString("error");
								String userid = Config.getUserId(con);
								// Re-login runs only when a user id is stored; a missing id or the
								// text "null" in any case lets the response through as a success.
								if ((error!=null)&&(error.equals("not_login"))&&(userid!=null)&&(!userid.equalsIgnoreCase("null"))){
									intf.onHttpFailed("server not login",type);
									Log.v("ZY", "server not login");
									tvHttp.shutdownHttpClient();
									// The client is shut down before re-login starts because that
									// sends its own separate request.
									loginWithOldAPI(con);
									return;
								}
							}catch(Exception e){}
							intf.onHttpSuccess(jsonObj, type);
						}
					}catch(Exception e){
						intf.onHttpFailed("Error Happened",type);
						tvHttp.shutdownHttpClient();
						return;
					}
					// Reached only after onHttpSuccess, so the client is shut down exactly once on
					// this path as well.
					tvHttp.shutdownHttpClient();
					super.onSuccess(t);
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				if(null != intf){
					intf.onHttpFailed(strMsg,type);
				}
				tvHttp.shutdownHttpClient();
			}
		});	
	}
	
	/**
	 * Same flow as httpRequest but with the non-retrying client and a shorter 6000 ms timeout.
	 */
	public static void httpRequestNoRetry(final Context con,String url,final HttpRequestInterface intf,final String type){

		final TvHttpNoRetry tvHttp = new TvHttpNoRetry(con);
		tvHttp.configTimeout(6000);
		tvHttp.get(url, new AjaxCallBack<Object>(){
			@Override
			public void onSuccess(Object t) {
				if(null == intf){
					tvHttp.shutdownHttpClient();
				}else{
					try{
						// A null response makes toString throw; the outer catch turns that into
						// "Error Happened".
						String info = t.toString();
						if(info == null){
							intf.onHttpFailed("failed",type);
							tvHttp.shutdownHttpClient();
							return;
						}
						info = info.trim();
						if(info == null || info.isEmpty()){
							intf.onHttpFailed("failed",type);
							tvHttp.shutdownHttpClient();
							return;
						}
						info = trimSN(info);
						
						if(info.equals("null")){	//明明是字符串的“null”值
							intf.onHttpFailed("failed",type);
							tvHttp.shutdownHttpClient();
							return;
						}
						
						if (("mall_get_address".equals(type))||((type!=null)&&(type.startsWith("ofclist")))){
							JSONArray jsonArray = JSONArray.parseArray(info);
							JSONObject jObject = new JSONObject();
							jObject.put("status", 0);
							jObject.put("data", jsonArray);
							intf.onHttpSuccess(jObject, type);
						} else{
							JSONObject jsonObj = JSONObject.parseObject(info);
							try{
								String error = jsonObj.getString("error");
								String userid = Config.getUserId(con);
								if ((error!=null)&&(error.equals("not_login"))&&(userid!=null)&&(!userid.equalsIgnoreCase("null"))){
									intf.onHttpFailed("server not login",type);
									Log.v("ZY", "server not login");
									tvHttp.shutdownHttpClient();
									loginWithOldAPI(con);
									return;
								}
							}catch(Exception e){}
							intf.onHttpSuccess(jsonObj, type);
						}
					}catch(Exception e){
						intf.onHttpFailed("Error Happened",type);
						tvHttp.shutdownHttpClient();
						return;
					}
					tvHttp.shutdownHttpClient();
					super.onSuccess(t);
				}
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				if(null != intf){
					intf.onHttpFailed(strMsg,type);
				}
				tvHttp.shutdownHttpClient();
			}
		});	
	}

	
	/**
	 * Yields null only for a null source; otherwise it passes the text through leftTrim and then
	 * rightTrim.
	 */
	private static String trimSN(String src){
		String leftTrimmed ;
		String trim = null;
		if (src!=null){
			leftTrimmed = leftTrim(src);
			if (leftTrimmed != null)
			 trim = rightTrim(leftTrimmed);		
		}
		return trim;
	}
	private static String leftTrim(String str){
        return str.replace("/(^/s*)/g", "");
    }
	/**
	 * Checks that savePath + fileName, after resolving "..", ".", and links through canonical
	 * paths, still lies within the save folder.
	 */
	private static boolean isInsideSavePath(String savePath, String fileName){
		try{
			// Adding "x" and taking the parent gives the canonical folder of savePath when it ends
			// with a separator, e.g. "/sdcard/dl/" becomes "/sdcard/dl".
			File base = new File(savePath + "x").getCanonicalFile().getParentFile();
			File target = new File(savePath + fileName).getCanonicalFile();
			if (base == null){
				return false;
			}
			String basePath = base.getPath();
			// The trailing separator stops a sibling such as "/sdcard/dl2/a" from matching the
			// prefix "/sdcard/dl".
			if (!basePath.endsWith(File.separator)){
				basePath = basePath + File.separator;
			}
			// Example: savePath "/sdcard/dl/", name "../a.apk" resolves to "/sdcard/a.apk", which
			// does not start with "/sdcard/dl/", so false.
			return target.getPath().startsWith(basePath);
		}catch(IOException e){
			return false;
		}
	}
    private static String rightTrim(String str){
        return str.replace("/(/s*$)/g", "");
    }
	
	/**
	 * POST of form parameters; unlike the GET methods it parses the body without blank or "null"
	 * checks, and intf must be non-null because it is called without a guard.
	 */
	public static void httpPost(final Context con,String url,final HttpRequestInterface intf,AjaxParams params,final String type){

		final TvHttp tvHttp = new TvHttp(con);
		tvHttp.configTimeout(10000);
		tvHttp.post(url,params, new AjaxCallBack<Object>(){
			@Override
			public void onSuccess(Object t) {
	
				try{
					// Any failure here, including a null response or a body that is not a JSON
					// object, is reported as "unreachable exception".
					JSONObject jsonObj = JSONObject.parseObject(t.toString());
					try{
						String error = jsonObj.getString("error");
						String userid = Config.getUserId(con);
						if ((error!=null)&&(error.equals("not_login"))&&(userid!=null)&&(!userid.equalsIgnoreCase("null"))){
							intf.onHttpFailed("server not login",type);
							Log.v("ZY", "server not login");
							tvHttp.shutdownHttpClient();
							loginWithOldAPI(con);
							return;
						}
					}catch(Exception e){}
					intf.onHttpSuccess(jsonObj, type);
				}catch(Exception e){
					intf.onHttpFailed("unreachable exception",type);
					tvHttp.shutdownHttpClient();
					return;
				}
				tvHttp.shutdownHttpClient();
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				intf.onHttpFailed(strMsg,type);
				tvHttp.shutdownHttpClient();
			}
		});	
	}
	
	/**
	 * Same as httpPost but sent with the non-retrying client; loginWithOldAPI uses this for its
	 * login post.
	 */
	public static void httpPostNoRetry(final Context con,String url,final HttpRequestInterface intf,AjaxParams params,final String type){

		final TvHttpNoRetry tvHttp = new TvHttpNoRetry(con);
		tvHttp.configTimeout(10000);
		tvHttp.post(url,params, new AjaxCallBack<Object>(){
			@Override
			public void onSuccess(Object t) {
	
				try{
					JSONObject jsonObj = JSONObject.parseObject(t.toString());
					try{
						String error = jsonObj.getString("error");
						String userid = Config.getUserId(con);
						if ((error!=null)&&(error.equals("not_login"))&&(userid!=null)&&(!userid.equalsIgnoreCase("null"))){
							intf.onHttpFailed("server not login",type);
							Log.v("ZY", "server not login");
							tvHttp.shutdownHttpClient();
							loginWithOldAPI(con);
							return;
						}
					}catch(Exception e){}
					intf.onHttpSuccess(jsonObj, type);
				}catch(Exception e){
					intf.onHttpFailed("unreachable exception",type);
					tvHttp.shutdownHttpClient();
					return;
				}
				tvHttp.shutdownHttpClient();
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				intf.onHttpFailed(strMsg,type);
				tvHttp.shutdownHttpClient();
			}
		});	
	}


	/**
	 * Handler messages: -1 means failure, 0 means started, 1 to 99 are percent progress and 100
	 * means the file is in place.
	 */
	public static void downloadFile(final Context con,final String tid,final String download_name, final String download_url, final String savePath, final Handler refreshHandler){

		// Rejects an empty name or one that would resolve outside savePath, and removes the task
		// id from downloadingArray so it is not left marked as running.
		if((download_name == null)||"".equals(download_name)||!isInsideSavePath(savePath, download_name)){
			Toast.makeText(con, "文件名异常，无法下载!!!", Toast.LENGTH_LONG).show();
			if(refreshHandler != null){
				refreshHandler.sendEmptyMessage(-1);
			}
			XConstants.downloadingArray.remove(tid);
			return;
		}
		String destFile = savePath + download_name;
		// An already existing target counts as done: 100 is sent at once and no request is made.
		if(Utils.fileIsExists(destFile)){
			if(null != refreshHandler){
				refreshHandler.sendEmptyMessage(100);
			}
			XConstants.downloadingArray.remove(tid);
			return;
		}
		
		final TvHttp http = new TvHttp(con);
		http.configTimeout(10000);
		
		// Data is written to "<name>.tmp" first, so the final name appears only for a finished
		// download; a leftover temp file from an earlier attempt is deleted first.
		final String tempName = savePath + download_name+".tmp";
		File tempFile = new File(tempName);
		if(tempFile.exists()){
			tempFile.delete();
		}
		
		if(refreshHandler != null){
			refreshHandler.sendEmptyMessage(0);
		}
		
		http.download(download_url, tempName, true, new AjaxCallBack<File>(){
			@Override
			public void onLoading(long count, long current) {
				super.onLoading(count, current);
				// Example: current 500 of count 2000 gives 25; a full transfer gives 100, which is
				// lowered to 99 so that 100 is sent only after the rename.
				int p = (int)(100*current/count);
				p = (p>=100)?99:p;
				if(refreshHandler != null){
					refreshHandler.sendEmptyMessage(p);
				}
			}

			@Override
			public void onSuccess(File t) {
				super.onSuccess(t);
				http.shutdownHttpClient();
				
				File tempFile = new File(tempName);
				tempFile.length();
				
				if(!t.exists()){
					http.shutdownHttpClient();
				}else{
					// Any existing target is deleted first so that renaming the temp file onto it
					// can take place.
					File f = new File(savePath + download_name);
					if(f.exists()){
						f.delete();
					}
					if(tempFile.exists()){
						tempFile.renameTo(f);
					}
					if(refreshHandler != null){
						refreshHandler.sendEmptyMessage(100);
					}
					// The task id is removed only after the file is renamed and 100 is sent.
					XConstants.downloadingArray.remove(tid);
					http.shutdownHttpClient();
				}
				
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				
				if(refreshHandler != null){
					refreshHandler.sendEmptyMessage(-1);
				}
				
				// A partial temp file is deleted so that the next attempt starts clean.
				File f = new File(tempName);
				if(f.exists() && f.isFile()){
					f.delete();
				}
				XConstants.downloadingArray.remove(tid);
				
				http.shutdownHttpClient();
			}
		});	
	}

/**
 * 本函数从网络下载文件，下载到指定的名字中，同时判断是否已存在，若存在就不进行下载，否则下载并重命名.
 * 
 * <p>从网络下载的文件数据并不直接以指定名字保存，而是以{@code .tmp}后缀保存在同路径，下载成功后重命名为最终文件名.
 * 
 * @param con 上下文
 * @param tid 下载任务标识
 * @param download_name 文件名
 * @param download_url 下载路径
 * @param refreshHandler 用于报告下载结果
 */
	public static void downloadFile(final Context con,final String tid,final String download_name, final String download_url, final Handler refreshHandler){

		// Resolves the common save folder and only registers the task id in downloadingArray once
		// that folder exists; the six-argument overload removes it again when it finishes.
		final String savePath = Utils.getCommonSavePath(con)	;
    	boolean exists = Utils.isFolderExists(savePath);                                 		
		if (!exists)
		{
			Toast.makeText(con, R.string.dir_create_failed, Toast.LENGTH_SHORT).show();
			if(refreshHandler != null){
				refreshHandler.sendEmptyMessage(-1);
			}
		}else{
			XConstants.downloadingArray.add(tid);	//目录建立成功才加入
			
			HttpRequestCtrl.downloadFile(con, tid, download_name, download_url, savePath, refreshHandler);
		}
	}
	
	/*
	 * 旧式的带session的登陆方式
	 */
	private static void loginWithOldAPI(Context context){
		String userId = null;
		String password = null;
		userId = Config.getUserId(context);	//事实上获取的是user id，而不是用户的登陆名
		password = Config.getUserPassword(context);
		Log.v("ZY", "clear sesion ");
		// The session id is cleared before anything else, even when no credentials are stored.
		SessionConstant.clearSessionID(context);
		// Credentials count as missing when they are null or the text "null" in any letter case.
		if ((userId!=null)&&(!userId.equalsIgnoreCase("null"))){
			if ((password!=null)&&(!password.equalsIgnoreCase("null"))){
				String url = Config.ServerApi+"login";
				url = url + "&mac="+Config.mac;
				url = url + "&ctype=" + "&cid="+"0";
				AjaxParams params = new AjaxParams();
				params.put("username", Config.getUserName(context));
				params.put("password", Config.getUserPassword(context));

				// The login response is ignored; the cleared session is expected to be replaced by
				// whatever the client records from this request.
				httpPostNoRetry(context, url, new HttpRequestInterface(){	//不准备带回调处理
					public void onHttpSuccess(JSONObject obj, String type) {}
					public void onHttpFailed(String errorInfo, String type) {}
				}, params, "login");
			}else if (context instanceof Activity){
				Utils.showLoginActivityDirectly((Activity)context, "nologin", 1);
			}
		}
		
	}

	/**
	 * 以JSON字符串作为请求体发送POST请求，不重试
	 * @param con
	 * @param url
	 * @param intf
	 * @param params
	 * @param type
	 * @param contentType
	 */
	public static void httpPostNoRetryWithJSon(final Context con,String url,final HttpRequestInterface intf,JSONObject params,final String type, String contentType){

		// params must be non-null, because toJSONString is called on it before the request is
		// sent; contentType is passed through for the JSON body.
		final TvHttpNoRetry tvHttp = new TvHttpNoRetry(con);
		tvHttp.configTimeout(10000);
		tvHttp.postWithJson(url,params.toJSONString(), contentType, new AjaxCallBack<Object>(){
			@Override
			public void onSuccess(Object t) {
	
				try{
					JSONObject jsonObj = JSONObject.parseObject(t.toString());
					try{
						String error = jsonObj.getString("error");
						String userid = Config.getUserId(con);
						if ((error!=null)&&(error.equals("not_login"))&&(userid!=null)&&(!userid.equalsIgnoreCase("null"))){
							intf.onHttpFailed("server not login",type);
							Log.v("ZY", "server not login");
							tvHttp.shutdownHttpClient();
							loginWithOldAPI(con);
							return;
						}
					}catch(Exception e){}
					intf.onHttpSuccess(jsonObj, type);
				}catch(Exception e){
					intf.onHttpFailed("unreachable exception",type);
					tvHttp.shutdownHttpClient();
					return;
				}
				tvHttp.shutdownHttpClient();
				super.onSuccess(t);
			}

			@Override
			public void onFailure(Throwable t, int errorNo, String strMsg) {
				super.onFailure(t, errorNo, strMsg);
				intf.onHttpFailed(strMsg,type);
				tvHttp.shutdownHttpClient();
			}
		});	
	}	
	
}
