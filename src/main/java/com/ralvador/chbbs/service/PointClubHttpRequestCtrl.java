/*
 * Provides the same GET and POST wrappers as HttpRequestCtrl, but judges failure by the response's
 * "status" field instead of "error". A body whose status reads "false" is reported through
 * onHttpFailed, and there is no re-login and no array wrapping. Each request creates its own
 * TvHttp or TvHttpNoRetry client and shuts it down on every exit of its callback.
 */
package com.ralvador.chbbs.service;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;

import reco.frame.tv.TvHttp;
import reco.frame.tv.TvHttpNoRetry;
import reco.frame.tv.http.AjaxCallBack;
import reco.frame.tv.http.AjaxParams;

public class PointClubHttpRequestCtrl {

	public static final int DOWNLOAD_PROGRESS = 0x6F;

	/**
	 * GET with the retrying client and a 10000 ms timeout; null, blank or literal "null" bodies
	 * are reported as "failed".
	 */
	public static void httpRequest(final Context con,String url,final HttpRequestInterface intf,final String type){

		final TvHttp tvHttp = new TvHttp(con);
		tvHttp.configTimeout(10000);
		tvHttp.get(url, new AjaxCallBack<Object>(){
			@Override
			public void onSuccess(Object t) {
				if(null != intf){
					JSONObject jsonObj;
					try{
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
						info = trimSN(info);
						
						if(info.equals("null")){	//明明是字符串的“null”值
							intf.onHttpFailed("failed",type);
							tvHttp.shutdownHttpClient();
							return;
						}
						
						jsonObj = JSONObject.parseObject(info);
						try{
							// The lookup is wrapped in its own try, so a body without a status
							// field falls through to success.
							String error = jsonObj.getString("status");
							if ((error!=null)&&(error.equals("false"))){
								// Only this method forwards the server's "msg" text; an absent or
								// empty message is sent as "".
								String cause = jsonObj.getString("msg");
								if (cause != null && !cause.isEmpty())
									intf.onHttpFailed(cause,type);
								else
								    intf.onHttpFailed("",type);
								tvHttp.shutdownHttpClient();
								return;
							}
						}catch(Exception e){}
					}catch(Exception e){
						intf.onHttpFailed("Error Happened",type);
						tvHttp.shutdownHttpClient();
						return;
					}
					// Called after the try block, so exceptions from the listener are not turned
					// into onHttpFailed.
					intf.onHttpSuccess(jsonObj, type);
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
	 * Non-retrying variant with a 6000 ms timeout; with a null listener the client is just shut
	 * down.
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
					JSONObject jsonObj;
					try{
						// A null response makes toString throw, which the outer catch reports as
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
						
						jsonObj = JSONObject.parseObject(info);
						try{
							String error = jsonObj.getString("status");
							// Unlike httpRequest, a false status is reported as the fixed text
							// "failed".
							if ((error!=null)&&(error.equals("false"))){
								intf.onHttpFailed("failed",type);
								tvHttp.shutdownHttpClient();
								return;
							}
						}catch(Exception e){}
					}catch(Exception e){
						intf.onHttpFailed("Error Happened",type);
						tvHttp.shutdownHttpClient();
						return;
					}
					intf.onHttpSuccess(jsonObj, type);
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
    private static String rightTrim(String str){
        return str.replace("/(/s*$)/g", "");
    }
	
	/**
	 * POST of form parameters; intf must be non-null because it is called without a guard.
	 */
	public static void httpPost(final Context con,String url,final HttpRequestInterface intf,AjaxParams params,final String type){

		final TvHttp tvHttp = new TvHttp(con);
		tvHttp.configTimeout(10000);
		tvHttp.post(url,params, new AjaxCallBack<Object>(){
			@Override
			public void onSuccess(Object t) {
	
				JSONObject jsonObj;
				try{
					// A null response or a body that is not a JSON object is reported as
					// "unreachable exception".
					jsonObj = JSONObject.parseObject(t.toString());
					try{
						String error = jsonObj.getString("status");
						if ((error!=null)&&(error.equals("false"))){
							intf.onHttpFailed("failed",type);
							tvHttp.shutdownHttpClient();
							return;
						}
					}catch(Exception e){}
				}catch(Exception e){
					intf.onHttpFailed("unreachable exception",type);
					tvHttp.shutdownHttpClient();
					return;
				}
				intf.onHttpSuccess(jsonObj, type);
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
	 * Same as httpPost but sent with the non-retrying client.
	 */
	public static void httpPostNoRetry(final Context con,String url,final HttpRequestInterface intf,AjaxParams params,final String type){

		final TvHttpNoRetry tvHttp = new TvHttpNoRetry(con);
		tvHttp.configTimeout(10000);
		tvHttp.post(url,params, new AjaxCallBack<Object>(){
			@Override
			public void onSuccess(Object t) {
	
				JSONObject jsonObj;
				try{
					jsonObj = JSONObject.parseObject(t.toString());
					try{
						String error = jsonObj.getString("status");
						if ((error!=null)&&(error.equals("false"))){
							intf.onHttpFailed("failed",type);
							tvHttp.shutdownHttpClient();
							return;
						}
					}catch(Exception e){}
				}catch(Exception e){
					intf.onHttpFailed("unreachable exception",type);
					tvHttp.shutdownHttpClient();
					return;
				}
				intf.onHttpSuccess(jsonObj, type);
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
