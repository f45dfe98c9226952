// Stand-in for reco.frame.tv.TvDb of the TV framework library (not available): a small object
// store over SQLite (database "tvdb.db"). One table a class, named after the class's full name
// with '.' and '$' replaced by '_'; one column for each non-static field of type String, int,
// long, short, byte, boolean, double or float (boxed too). The field "id" (else "_id") is the
// primary key: an int/long id left at 0 (or null) is assigned on insert and set on the object.
// A class without such a field gets a hidden "_id" key. Tables are created on first use.
package reco.frame.tv;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TvDb {

	private static final String DB_NAME = "tvdb.db";
	private static final Map<String, TvDb> DBS = new HashMap<String, TvDb>();

	private final SQLiteDatabase db;
	private final Set<String> tables = new HashSet<String>();

	private TvDb(SQLiteDatabase db) {
		this.db = db;
	}

	public static synchronized TvDb create(Context context) {
		String path = context.getDatabasePath(DB_NAME).getAbsolutePath();
		TvDb tvDb = DBS.get(path);
		if (tvDb == null || !tvDb.db.isOpen()) {
			tvDb = new TvDb(context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null));
			DBS.put(path, tvDb);
		}
		return tvDb;
	}

	public <T> List<T> findAll(Class<T> clazz) {
		return findAllByWhere(clazz, null);
	}

	/** where is an SQL condition on the field names, e.g. "num=12". */
	public <T> List<T> findAllByWhere(Class<T> clazz, String where) {
		List<Field> fields = fields(clazz);
		String sql = "SELECT * FROM " + table(clazz) + (where != null ? " WHERE " + where : "")
				+ " ORDER BY " + quote(keyName(fields));
		List<T> list = new ArrayList<T>();
		Cursor c = db.rawQuery(sql, null);
		try {
			Constructor<T> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			while (c.moveToNext()) {
				T entity = constructor.newInstance();
				for (Field f : fields) {
					int i = c.getColumnIndex(f.getName());
					if (i >= 0 && !c.isNull(i)) {
						f.set(entity, read(c, i, f.getType()));
					}
				}
				list.add(entity);
			}
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException("TvDb cannot make a " + clazz.getName(), e);
		} finally {
			c.close();
		}
		return list;
	}

	public void insert(Object entity) {
		Class<?> clazz = entity.getClass();
		List<Field> fields = fields(clazz);
		Field key = key(fields);
		try {
			boolean assign = key != null && isIntegerKey(key)
					&& (key.get(entity) == null || ((Number) key.get(entity)).longValue() == 0);
			StringBuilder cols = new StringBuilder();
			StringBuilder marks = new StringBuilder();
			List<Object> values = new ArrayList<Object>();
			for (Field f : fields) {
				if (assign && f == key) {
					continue;
				}
				cols.append(cols.length() > 0 ? ", " : "").append(quote(f.getName()));
				marks.append(marks.length() > 0 ? ", ?" : "?");
				values.add(f.get(entity));
			}
			String sql = values.isEmpty() ? "INSERT INTO " + table(clazz) + " DEFAULT VALUES"
					: "INSERT INTO " + table(clazz) + " (" + cols + ") VALUES (" + marks + ")";
			SQLiteStatement st = db.compileStatement(sql);
			try {
				for (int i = 0; i < values.size(); i++) {
					DatabaseUtils.bindObjectToProgram(st, i + 1, values.get(i));
				}
				long rowId = st.executeInsert();
				if (assign && rowId != -1) {
					if (key.getType() == int.class || key.getType() == Integer.class) {
						key.set(entity, Integer.valueOf((int) rowId));
					} else {
						key.set(entity, Long.valueOf(rowId));
					}
				}
			} finally {
				st.close();
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	public void deleteById(Class<?> clazz, Object id) {
		db.execSQL("DELETE FROM " + table(clazz) + " WHERE " + quote(keyName(fields(clazz))) + " = ?", new Object[] { id });
	}

	/** where is an SQL condition on the field names, e.g. "num=12". */
	public void deleteByWhere(Class<?> clazz, String where) {
		db.delete(table(clazz), where, null);
	}

	public void deleteAll(Class<?> clazz) {
		db.delete(table(clazz), null, null);
	}

	/** The table of clazz, created when it is first used. */
	private synchronized String table(Class<?> clazz) {
		String name = clazz.getName().replace('.', '_').replace('$', '_');
		if (tables.add(name)) {
			List<Field> fields = fields(clazz);
			Field key = key(fields);
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (");
			if (key == null) {
				sql.append("_id INTEGER PRIMARY KEY AUTOINCREMENT");
			}
			for (Field f : fields) {
				if (sql.charAt(sql.length() - 1) != '(') {
					sql.append(", ");
				}
				sql.append(quote(f.getName())).append(' ').append(sqlType(f.getType()));
				if (f == key) {
					sql.append(isIntegerKey(f) ? " PRIMARY KEY AUTOINCREMENT" : " PRIMARY KEY");
				}
			}
			db.execSQL(sql.append(')').toString());
		}
		return name;
	}

	/** The stored fields of clazz and its superclasses. */
	private static List<Field> fields(Class<?> clazz) {
		List<Field> list = new ArrayList<Field>();
		Set<String> names = new HashSet<String>();
		for (Class<?> k = clazz; k != null && k != Object.class; k = k.getSuperclass()) {
			for (Field f : k.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) || Modifier.isTransient(m) || f.isSynthetic() || sqlType(f.getType()) == null
						|| !names.add(f.getName())) {
					continue;
				}
				f.setAccessible(true);
				list.add(f);
			}
		}
		return list;
	}

	private static Field key(List<Field> fields) {
		for (String name : new String[] { "id", "_id" }) {
			for (Field f : fields) {
				if (f.getName().equals(name)) {
					return f;
				}
			}
		}
		return null;
	}

	private static String keyName(List<Field> fields) {
		Field key = key(fields);
		return key != null ? key.getName() : "_id";
	}

	private static boolean isIntegerKey(Field f) {
		Class<?> t = f.getType();
		return t == int.class || t == Integer.class || t == long.class || t == Long.class;
	}

	private static String quote(String name) {
		return "\"" + name + "\"";
	}

	private static String sqlType(Class<?> t) {
		if (t == String.class) {
			return "TEXT";
		}
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == short.class
				|| t == Short.class || t == byte.class || t == Byte.class || t == boolean.class || t == Boolean.class) {
			return "INTEGER";
		}
		if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
			return "REAL";
		}
		return null;
	}

	private static Object read(Cursor c, int i, Class<?> t) {
		if (t == String.class) {
			return c.getString(i);
		}
		if (t == int.class || t == Integer.class) {
			return c.getInt(i);
		}
		if (t == long.class || t == Long.class) {
			return c.getLong(i);
		}
		if (t == short.class || t == Short.class) {
			return c.getShort(i);
		}
		if (t == byte.class || t == Byte.class) {
			return (byte) c.getInt(i);
		}
		if (t == boolean.class || t == Boolean.class) {
			return c.getInt(i) != 0;
		}
		if (t == float.class || t == Float.class) {
			return c.getFloat(i);
		}
		return c.getDouble(i);
	}
}
