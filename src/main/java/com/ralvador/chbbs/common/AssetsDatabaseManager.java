package com.ralvador.chbbs.common;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Opens the SQLite databases that ship in the app's assets (address.db). A database is copied
 * once into the app's databases folder, the first time it is asked for, and then opened from
 * there; the opened database is kept and handed to every later caller.
 */
public class AssetsDatabaseManager {

	private static final String TAG = "AssetsDatabaseManager";

	private static AssetsDatabaseManager mInstance = null;

	private final Context context;
	private final Map<String, SQLiteDatabase> databases = new HashMap<String, SQLiteDatabase>();

	private AssetsDatabaseManager(Context context) {
		this.context = context.getApplicationContext();
	}

	/** Makes the manager; later calls keep the one already made. */
	public static synchronized void initManager(Context context) {
		if (mInstance == null) {
			mInstance = new AssetsDatabaseManager(context);
		}
	}

	/** The manager, or null before initManager. */
	public static AssetsDatabaseManager getManager() {
		return mInstance;
	}

	/** The database of the asset file dbfile, opened read-only; null when it can't be had. */
	public synchronized SQLiteDatabase getDatabase(String dbfile) {
		SQLiteDatabase db = databases.get(dbfile);
		if (db != null && db.isOpen()) {
			return db;
		}
		File file = context.getDatabasePath(dbfile);
		if (!file.isFile() && !copyAsset(dbfile, file)) {
			return null;
		}
		db = SQLiteDatabase.openDatabase(file.getPath(), null,
				SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		databases.put(dbfile, db);
		return db;
	}

	/** Copies the asset to a temporary file first, so that a broken copy is never opened. */
	private boolean copyAsset(String name, File target) {
		File dir = target.getParentFile();
		if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
			Log.w(TAG, "can't make " + dir);
			return false;
		}
		File tmp = new File(target.getPath() + ".tmp");
		try {
			InputStream in = context.getAssets().open(name);
			OutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1) {
					out.write(buf, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
			return tmp.renameTo(target);
		} catch (IOException e) {
			Log.w(TAG, "copy " + name + ": " + e);
			tmp.delete();
			return false;
		}
	}
}
