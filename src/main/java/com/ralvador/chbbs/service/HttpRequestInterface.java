/*
 * Callback receiving a request's parsed JSON or error text, plus its type tag.
 */
package com.ralvador.chbbs.service;

import com.alibaba.fastjson.JSONObject;

public interface HttpRequestInterface {

	public void onHttpSuccess(JSONObject obj,String type);
	public void onHttpFailed(String errorInfo,String type);
}
