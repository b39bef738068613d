/*
 * Exposes five SQLite tables through a ContentProvider under the authority
 * com.hi.baby.provider.location. Each URI code packs a table index in its high bits and a row flag
 * in its low bits. Code >> BASE_SHIFT picks the name from TABLE_NAMES. A low bit of 0 means the
 * whole table and 1 means one row by _id. Every operation first takes the shared database from
 * getDatabase, then matches the URI and resolves the table. It applies the filter for that code
 * and runs the SQL. Changes are reported to the ContentResolver so observing cursors refresh.
 */
package com.hi.baby.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.HashMap;

public class BabyProvider extends ContentProvider {

	private static final String TAG = "BabyProvider";

	// 数据库帮助
	private DBHelper mOpenHelper;

	private SQLiteDatabase mDatabase;

	private static final String TABLE_NAME_FENCE = "fence";
	private static final String TABLE_NAME_CONFIG = "config";
	private static final String TABLE_NAME_ACCOUNT = "account";
	private static final String TABLE_NAME_CALLHISTORY = "callhistory";
	private static final String TABLE_NAME_JTHISTORY = "jthistory";

	/**
	 * Order must match the base multipliers below: index 0 is fence, 1 config, 2 account, 3
	 * callhistory, 4 jthistory.
	 */
	private static final String[] TABLE_NAMES = { TABLE_NAME_FENCE, TABLE_NAME_CONFIG, TABLE_NAME_ACCOUNT,
			TABLE_NAME_CALLHISTORY, TABLE_NAME_JTHISTORY };

	/**
	 * Example: JTHISTORY_ID = (4 << 4) + 1 = 65, and 65 >> 4 = 4 selects "jthistory"; adding a
	 * table needs a new base and a new TABLE_NAMES entry at that index.
	 */
	private static final int BASE_SHIFT = 4;
	private static final int FENCE_BASE = 0 << BASE_SHIFT;
	private static final int CONFIGS_BASE = 1 << BASE_SHIFT;
	private static final int ACCOUNT_BASE = 2 << BASE_SHIFT;
	private static final int CALLHISTORY_BASE = 3 << BASE_SHIFT;
	private static final int JTHISTORY_BASE = 4 << BASE_SHIFT;

	private static final int FENCE = FENCE_BASE;
	private static final int FENCE_ID = FENCE_BASE + 1;
	private static final int CONFIGS = CONFIGS_BASE;
	private static final int CONFIG_ID = CONFIGS_BASE + 1;

	private static final int ACCOUNT = ACCOUNT_BASE;
	private static final int ACCOUNT_ID = ACCOUNT_BASE + 1;

	private static final int CALLHISTORY = CALLHISTORY_BASE;
	private static final int CALLHISTORY_ID = CALLHISTORY_BASE + 1;

	private static final int JTHISTORY = JTHISTORY_BASE;
	private static final int JTHISTORY_ID = JTHISTORY_BASE + 1;

	private static final String TABLE_SMS_LOG = "smslog";
	private static final UriMatcher sUriMatcher;

	private static HashMap<String, String> sProjectionMap;

	@Override
	public boolean onCreate() {
		// The database is opened through getDatabase, which builds its own
		// DBHelper.DatabaseHelper; the DBHelper created here is not used by the shown methods.
		mOpenHelper = new DBHelper();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		Context context = getContext();
		SQLiteDatabase db = getDatabase(context);

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		// findMatch throws on an unknown URI, so tableIndex is always a valid TABLE_NAMES index
		// below.
		int match = findMatch(uri, "query");
		int tableIndex = match >> BASE_SHIFT;
		final String tableName = TABLE_NAMES[tableIndex];
		qb.setTables(tableName);

		switch (match) {
		case FENCE:
			break;
		case FENCE_ID:
			// The "#" pattern in sUriMatcher only matches digits, so the id appended here is
			// numeric text.
			qb.appendWhere(
					BaseColumns._ID + "=" + uri.getPathSegments().get(1));
			break;
		case CONFIGS:
			break;
		case CONFIG_ID:
			qb.appendWhere(
					BaseColumns._ID + "=" + uri.getPathSegments().get(1));
			break;
		case ACCOUNT:
			break;
		case ACCOUNT_ID:
		case CALLHISTORY_ID:
		case JTHISTORY_ID:
			// The row id from the path goes in as a parameter, after the caller's own.
			selection = DatabaseUtils.concatenateWhere(selection, BaseColumns._ID + "=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs,
					new String[] { uri.getPathSegments().get(1) });
			break;
		case CALLHISTORY:
			break;
		case JTHISTORY:
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// If no sort order is specified use the default
		String orderBy;
		// When the caller gives no order, config rows come lowest _id first, and account and
		// history rows come highest _id first.
		if (TextUtils.isEmpty(sortOrder)) {
			switch (match) {
			case CONFIGS:
				orderBy = BaseColumns._ID + " ASC";
				break;
			case CONFIG_ID:
				orderBy = BaseColumns._ID + " ASC";
				break;
			case ACCOUNT:
			case ACCOUNT_ID:
			case CALLHISTORY:
			case CALLHISTORY_ID:
			case JTHISTORY:
			case JTHISTORY_ID:
				orderBy = BaseColumns._ID + " DESC";
				break;
			default:
				orderBy = BaseColumns._ID + " ASC";
				break;
			}
		} else {
			orderBy = sortOrder;
		}

		// 进行数据库的查询
		Cursor c = qb.query(db, projection, selection, selectionArgs, null,
				null, orderBy);
		// 再通知更新
		c.setNotificationUri(getContext().getContentResolver(), uri);
		// The cursor stays registered on the queried URI, so notifyChange on that URI from insert,
		// delete or update re-queries it.
		return c;
	}

	/**
	 * Synchronized so that concurrent first calls open the database only once; after that, every
	 * call returns the same writable instance, which this class never closes.
	 */
	synchronized SQLiteDatabase getDatabase(Context context) {
		// Always return the cached database, if we've got one
		if (mDatabase != null) {
			return mDatabase;
		}

		// Create a new database object and return it
		DBHelper.DatabaseHelper helper = new DBHelper.DatabaseHelper(context);
		mDatabase = helper.getWritableDatabase();

		return mDatabase;
	}

	@Override
	public String getType(Uri uri) {
		// Whole-table codes give a dir MIME type and single-row codes give an item type; an
		// unmatched URI throws.
		switch (sUriMatcher.match(uri)) {
		case FENCE:
		case CONFIGS:
		case ACCOUNT:
		case CALLHISTORY:
		case JTHISTORY:
			return "vnd.android.cursor.dir/vnd.google.note";

		case FENCE_ID:
		case CONFIG_ID:
		case ACCOUNT_ID:
		case CALLHISTORY_ID:
		case JTHISTORY_ID:
			return "vnd.android.cursor.item/vnd.google.note";
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		Context context = getContext();
		SQLiteDatabase db = getDatabase(context);

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		// For FENCE_ID and ACCOUNT_ID no insert runs, so rowId stays 0 and the method ends in the
		// SQLException below.
		long rowId = 0;

		int match = findMatch(uri, "insert");
		int tableIndex = match >> BASE_SHIFT;
		final String tableName = TABLE_NAMES[tableIndex];
		qb.setTables(tableName);

		ContentValues values;
		// Inserts use a copy of the caller's values, and a null argument becomes an empty set.
		if (initialValues != null) {
			values = new ContentValues(initialValues);
		} else {
			values = new ContentValues();
		}

		Long now = Long.valueOf(System.currentTimeMillis());
		switch (match) {
		case FENCE:
			rowId = db.insert(tableName, "", values);
			break;

		case FENCE_ID:
		case ACCOUNT_ID:
			break;
		case CONFIGS:
			// The second argument is SQLiteDatabase's null column hack: if values is empty, that
			// column is set to NULL so a row can still be inserted.
			rowId = db.insert(tableName, "phone_num", values);
			break;

		case CALLHISTORY:
			rowId = db.insert(tableName, "history_num",
					values);
			break;
		case JTHISTORY:
			rowId = db.insert(tableName, "history_num", values);
			break;
		case ACCOUNT:
			rowId = db.insert(tableName, "password", values);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// SQLiteDatabase.insert returns -1 on failure, so only a positive id yields the new row's
		// URI (for example config/12) and a change notice.
		if (rowId > 0) {
			Uri rowUri = ContentUris.withAppendedId(uri, rowId);
			getContext().getContentResolver().notifyChange(rowUri, null);
			return rowUri;
		}

		throw new SQLException("Failed to insert row into " + uri);
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		Context context = getContext();
		SQLiteDatabase db = getDatabase(context);

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		int match = findMatch(uri, "delete");
		int tableIndex = match >> BASE_SHIFT;
		final String tableName = TABLE_NAMES[tableIndex];
		qb.setTables(tableName);

		int count;
		// This matches the URI again and gets the same code as match; CONFIG_ID, CALLHISTORY_ID
		// and JTHISTORY_ID reach the default and throw.
		switch (sUriMatcher.match(uri)) {
		case FENCE:
			count = db.delete(tableName, where, whereArgs);
			break;

		case FENCE_ID:
			String rowIdText = uri.getPathSegments().get(1);
			// For fence/7 with where "status=?", the clause becomes "_id=7 AND (status=?)", and
			// whereArgs still binds the caller's placeholders.
			count = db.delete(tableName, BaseColumns._ID + "=" + rowIdText
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;
		case CONFIGS:
			count = db.delete(tableName, where, whereArgs);
			break;
		case ACCOUNT:
			count = db.delete(tableName, where, whereArgs);
			break;
		case ACCOUNT_ID:
			String accId = uri.getPathSegments().get(1);
			count = db.delete(tableName, BaseColumns._ID + "=" + accId
					+ (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""),
					whereArgs);
			break;
		case CALLHISTORY:
			count = db.delete(tableName, where, whereArgs);
			break;
		case JTHISTORY:
			count = db.delete(tableName, where, whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		// Observers are notified even when count is 0.
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
		Context context = getContext();
		SQLiteDatabase db = getDatabase(context);

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();

		int match = findMatch(uri, "query");
		int tableIndex = match >> BASE_SHIFT;
		final String tableName = TABLE_NAMES[tableIndex];
		qb.setTables(tableName);

		int count;
		// update only accepts FENCE, CONFIGS, ACCOUNT and FENCE_ID; the other single-row codes and
		// both history tables throw.
		switch (sUriMatcher.match(uri)) {
		case FENCE:
			count = db.update(tableName, values, where, whereArgs);
			break;

		case CONFIGS:
			count = db.update(tableName, values, where, whereArgs);
			break;

		case ACCOUNT:
			count = db.update(tableName, values, where, whereArgs);
			break;
		case FENCE_ID:
			String rowIdText = uri.getPathSegments().get(1);
			count = db.update(tableName, values,
					BaseColumns._ID + "=" + rowIdText
							+ (!TextUtils.isEmpty(where) ? " AND (" + where
									+ ')' : ""),
					whereArgs);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return count;
	}

	private static int findMatch(Uri uri, String methodName) {
		int match = sUriMatcher.match(uri);
		// UriMatcher.match returns NO_MATCH, which is -1, for any path not registered in the
		// static block below.
		if (match < 0) {
			throw new IllegalArgumentException("Unknown uri: " + uri);
		}
		return match;
	}

	/**
	 * 这里是入口的定义
	 */
	static {
		// Each table is registered twice, as a bare path for the collection and with "/#" for one
		// numeric row id.
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		sUriMatcher.addURI("com.hi.baby.provider.location", "fence", FENCE);
		sUriMatcher.addURI("com.hi.baby.provider.location", "fence/#", FENCE_ID);
		sUriMatcher.addURI("com.hi.baby.provider.location", "config", CONFIGS);
		sUriMatcher.addURI("com.hi.baby.provider.location", "config/#", CONFIG_ID);
		sUriMatcher.addURI("com.hi.baby.provider.location", "account", ACCOUNT);
		sUriMatcher.addURI("com.hi.baby.provider.location", "account/#", ACCOUNT_ID);

		sUriMatcher.addURI("com.hi.baby.provider.location", "callhistory", CALLHISTORY);
		sUriMatcher.addURI("com.hi.baby.provider.location", "callhistory/#", CALLHISTORY_ID);

		sUriMatcher.addURI("com.hi.baby.provider.location", "jthistory", JTHISTORY);
		sUriMatcher.addURI("com.hi.baby.provider.location", "jthistory/#", JTHISTORY_ID);

		sProjectionMap = new HashMap<String, String>();
		sProjectionMap.put("_id", "_id");
		sProjectionMap.put("title", "title");
		sProjectionMap.put("created", "created");

		sProjectionMap.put("x", "x");
		sProjectionMap.put("y", "y");
		sProjectionMap.put("time", "time");
		sProjectionMap.put("content", "content");

		sProjectionMap.put("return_time",
				"return_time");
		sProjectionMap.put("return_result",
				"return_result");

	}
}
