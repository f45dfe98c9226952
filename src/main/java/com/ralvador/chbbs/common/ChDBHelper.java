/*
 * Keeps a local SQLite table of tid, title and date rows and reads back the newest ones. The
 * constructor opens the writable database once, so onCreate runs on first use. addData and getData
 * each open and close the database on every call.
 */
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
	private static final String DB_NAME = "address";// 数据库名
	private static final String TAG = "chSQLite";

	public ChDBHelper(Context context) {
		super(context, DB_NAME, null, VERSION);
		// Opening the database here makes onCreate run during construction when the database file
		// is new.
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
		// A version change leaves the table and its rows unchanged.
		Log.i(TAG, "update Database------------->");

	}

	public void addData(String tid, String title, String date) {
		String sql = "insert into ch_table(tid,title,date) values(?,?,?)";
		SQLiteDatabase db = this.getWritableDatabase();
		db.execSQL(sql, new Object[] { tid, title, date });
		db.close();
	}

	public ArrayList<HashMap<String, String>> getData() {
		ArrayList<HashMap<String, String>> res = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase db = this.getWritableDatabase();
		// Groups by tid, orders by id descending and keeps at most 5 rows, so several inserts of
		// one tid yield one entry; SQLite picks which row's title and date stand for the group.
		Cursor c = db.query("ch_table", null, null, null, "tid", null, "ID DESC", "5");
		while (c.moveToNext()) {
			HashMap<String, String> item = new HashMap<String, String>();
			String tid = c.getString(c.getColumnIndex("tid"));
			String title = c.getString(c.getColumnIndex("title"));
			String date = c.getString(c.getColumnIndex("date"));
			// Values go out under the keys wl_code, wl_name and WL_LGPPHONE, and callers must read
			// them with exactly these keys.
			item.put("wl_code", tid);
			item.put("wl_name", title);
			item.put("WL_LGPPHONE", date);
			res.add(item);
		}
		c.close();
		db.close();
		return res;
	}

}
