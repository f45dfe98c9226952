package com.ralvador.chbbs.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 本地 SQLite 数据库帮助类
 */
public class ChDBHelper extends SQLiteOpenHelper {

	public static final int VERSION = 1;// 版本号
	private static final String da_name = "address";// 数据库名
	private static final String TAG = "chSQLite";

	public ChDBHelper(Context context) {
		super(context, da_name, null, VERSION);
		this.getWritableDatabase();
	}

	@Override
	public void onCreate(SQLiteDatabase db) {// 如果数据库不存在，则该方法创建数据库
		String sql = "create table IF NOT EXISTS ch_table(id INTEGER PRIMARY KEY AUTOINCREMENT "
				+ ",tid TEXT" + ",title TEXT" + ",date TEXT" + ")";
		Log.i(TAG, "create Database------------->");
		db.execSQL(sql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {// 升级时只记录日志
		Log.i(TAG, "update Database------------->");

	}

	public void addData(String wl_code, String wl_name, String WL_LGPPHONE) {
		String sql = "insert into ch_table(tid,title,date) values(?,?,?)";
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(sql, new Object[] { wl_code, wl_name, WL_LGPPHONE });
		db.close();
	}

	public ArrayList<HashMap<String, String>> getData() {
		ArrayList<HashMap<String, String>> res = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor c = db.query("ch_table", null, null, null, "tid", null, "ID DESC", "5");
		while (c.moveToNext()) {
			HashMap<String, String> item = new HashMap<String, String>();
			String wl_code = c.getString(c.getColumnIndex("tid"));
			String wl_name = c.getString(c.getColumnIndex("title"));
			String WL_LGPPHONE = c.getString(c.getColumnIndex("date"));
			item.put("wl_code", wl_code);
			item.put("wl_name", wl_name);
			item.put("WL_LGPPHONE", WL_LGPPHONE);
			res.add(item);
		}
		c.close();
		db.close();
		return res;
	}

}
