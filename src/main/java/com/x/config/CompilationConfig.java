/*
 * Build constants: analytics enabled (1), the update-check endpoint, and debug logging switched
 * off.
 */
package com.x.config;

public class CompilationConfig extends XConfig 
{
	/**
	 * 1：表示需要统计
	 */
	public static final int APP_STAT = 1;
	
	/**
	 * 软件更新检测url
	 */
	public static final String UPDATE_CHECK_URL = "http://www.app-updates.example/update/check.json";
	
	/**
	 * 是否输出调试信息
	 */
	public static final boolean LOG_DEBUG = false;
}
