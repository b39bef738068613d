/*
 * Defines the SQLite schema for locations.db at version 5. The nested DatabaseHelper is what
 * BabyProvider.getDatabase builds to open the file. Its onCreate makes all five tables. onUpgrade
 * drops only config and fence, then runs onCreate again. The config and fence statements have no
 * IF NOT EXISTS, so that drop must come first. The account and history tables do use IF NOT
 * EXISTS, so their existing rows survive an upgrade.
 */
package com.hi.baby.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class DBHelper {

	private static final String DATABASE_NAME = "locations.db";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade on existing files, which wipes all
	 * config and fence data.
	 */
	private static final int DATABASE_VERSION = 5;

	private static final String TABLE_NAME_FENCE = "fence";
	private static final String TABLE_NAME_CONFIG = "config";
	private static final String TABLE_NAME_ACCOUNT = "account";
	private static final String TABLE_NAME_CALLHISTORY = "callhistory";
	private static final String TABLE_NAME_JTHISTORY = "jthistory";

	private static final String TABLE_SMS_LOG = "smslog";

	private static final String[] TABLE_NAMES = { TABLE_NAME_FENCE,
			TABLE_NAME_CONFIG };

	private static final String TAG = "LocationProvider";
	private static final int LOCATIONS = 1;

	private static final int LOCATION_ID = 2;

	/**
	 * This class helps open, create, and upgrade the database file.
	 */
	static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * Construction does not touch the file; it is opened or created on the first
		 * getWritableDatabase call.
		 */
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {

			createAccountTable(db);
			createConfigTable(db);
			createFenceTable(db);
			createCallHistoryTable(db);
			createJTHistoryTable(db);
		}

		private void createAccountTable(SQLiteDatabase db) {
			// 账号
			String table = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME_ACCOUNT
					+ " (" + BaseColumns._ID + " INTEGER PRIMARY KEY,"
					+ "baby_num" + " TEXT,"
					+ "password" + " TEXT,"
					+ "platform" + " TEXT" + ");";
			db.execSQL(table);
		}

		private void createConfigTable(SQLiteDatabase db) {
			// 设置
			String table = "CREATE TABLE " + TABLE_NAME_CONFIG + " ("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY ,"
					+ "phone_num" + " TEXT,"
					+ "mater_info" + " TEXT,"
					+ "sec_mater_info" + " TEXT,"
					+ "key_num" + " TEXT,"
					+ "report_time" + " TEXT,"
					+ "reportTimeStatus" + " TEXT,"
					+ "report_time_temp" + " TEXT,"
					+ "reportTimeTempStatus" + " TEXT,"
					+ "sleep_time" + " TEXT,"
					+ "sleep_time_temp" + " TEXT,"
					+ "sos_number" + " TEXT,"
					+ "allow" + " TEXT,"
					+ "allowNumberStatus" + " TEXT,"
					+ "alarm_sms" + " TEXT,"
					+ "allowSMSNumberStatus" + " TEXT,"
					+ "alarm" + " TEXT,"
					+ "alarm_temp" + " TEXT,"
					+ "jt" + " TEXT,"
					+ "power_num" + " TEXT,"
					+ "open_sync" + " TEXT,"
					+ "reportCfgNow" + " TEXT,"
					+ "status" + " TEXT,"
					+ "result" + " TEXT" + ");";

			db.execSQL(table);
		}

		private void createFenceTable(SQLiteDatabase db) {

			String fenceTable = "CREATE TABLE " + TABLE_NAME_FENCE + " ("
					+ BaseColumns._ID + " INTEGER PRIMARY KEY,"
					+ "fence_id" + " int(11),"
					+ "fence_name" + " TEXT,"
					+ "baby_num" + " TEXT,"
					+ "longitud" + " double,"
					+ "latitud" + " double,"
					+ "radius" + " float,"
					+ "status" + " TEXT,"
					+ "condition" + " TEXT,"
					+ "type" + " TEXT,"
					+ "number" + " TEXT,"
					+ "email" + " TEXT" + ");";
			db.execSQL(fenceTable);
		}

		private void createCallHistoryTable(SQLiteDatabase db) {
			// 通话
			String table = "CREATE TABLE IF NOT EXISTS "
					+ TABLE_NAME_CALLHISTORY + " (" + BaseColumns._ID
					+ " INTEGER PRIMARY KEY,"
					+ "current_num" + " TEXT,"
					+ "history_num" + " TEXT" + ");";
			db.execSQL(table);
		}

		private void createJTHistoryTable(SQLiteDatabase db) {
			String table = "CREATE TABLE IF NOT EXISTS "
					+ TABLE_NAME_JTHISTORY + " (" + BaseColumns._ID
					+ " INTEGER PRIMARY KEY," + "current_num"
					+ " TEXT," + "history_num" + " TEXT,"
					+ "history_time" + " TEXT" + ");";
			db.execSQL(table);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
					+ newVersion + ", which will destroy all old data");

			// With DATABASE_VERSION at 5, newVersion is always above 1 here, so every upgrade
			// takes this branch.
			if (newVersion > 1) {
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_CONFIG);
				db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_FENCE);
				onCreate(db);
			}

		}
	}

}
