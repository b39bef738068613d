package com.hi.baby.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract for the location content provider: the shared authority plus a URI and column names per
 * table. Only static members, so it is never instantiated.
 */
public class LocationDB {

	/**
	 * Every URI below is built from this authority, so changing it moves all tables. It has to
	 * match the authority the provider is registered under.
	 */
	public static final String AUTHORITY = "com.hi.baby.provider.location";
	/**
	 * Ascending by _id. LocationColumns declares its own DEFAULT_SORT_ORDER ("created DESC"),
	 * which shadows this one inside that class.
	 */
	public static final String DEFAULT_SORT_ORDER = "_id ASC";
	// This class cannot be instantiated
	private LocationDB() {
	}

	public static final class LocationColumns implements BaseColumns {
		// This class cannot be instantiated
		private LocationColumns() {
		}

		public static final Uri CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/dataz");
		/**
		 * The MIME type of {@link #CONTENT_URI} providing a directory of Locate
		 * data.
		 */
		public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.google.note";

		/**
		 * The data.
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String DATA_X = "x";

		/**
		 * The data.
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String DATA_Y = "y";

		/**
		 * The data.
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String SEND_TIME = "time";

		/**
		 * The data.
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String RETURN_TIME = "return_time";

		/**
		 * The data.
		 * <P>
		 * Type: TEXT
		 * </P>
		 */
		public static final String RETURN_RESULT = "return_result";

		/**
		 * The title of the note <P> Type: TEXT </P>
		 */
		public static final String TITLE = "title";

		/**
		 * The note itself <P> Type: TEXT </P>
		 */
		public static final String NOTE = "note";

		/**
		 * The SMS content. <P> Type: TEXT </P>
		 */
		public static final String SMS_CONTENT = "content";

		/**
		 * The timestamp for when the note was created <P> Type: INTEGER (long
		 * from System.curentTimeMillis()) </P>
		 */
		public static final String CREATED_DATE = "created";

		/**
		 * The timestamp for when the note was last modified <P> Type: INTEGER
		 * (long from System.curentTimeMillis()) </P>
		 */
		public static final String MODIFIED_DATE = "modified";

		/**
		 * The default sort order for this table
		 */
		public static final String DEFAULT_SORT_ORDER = "created DESC";

		/**
		 * The MIME type of a {@link #CONTENT_URI} sub-direcotry of a single
		 * note.
		 */
		public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.google.note";

	}

	public interface AccountColumns {
		public static final Uri ACCOUNT_CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/account");

		public static final String USRENUM = "baby_num";
		public static final String PLATFORM = "platform";
		public static final String PASSWORD = "password";
		// The default sort order for this table
		public static final String DEFAULT_SORT_ORDER = "_id DESC";
		/**
		 * Declared by hand because this interface does not extend BaseColumns. The value is the
		 * same "_id" that BaseColumns uses.
		 */
		public static final String _ID = "_id";// 序号
	}

	public interface CallHistoryColumns {
		public static final Uri CallHistory_URI = Uri.parse("content://"
				+ AUTHORITY + "/callhistory");

		public static final String CURRENTNUM = "current_num";// 单次呼叫号码
		/**
		 * The call and JT history tables use the same column names, current_num and history_num.
		 * Only their URIs tell them apart.
		 */
		public static final String CURRENTNUM_CALL_HISTORY = "history_num";// 呼叫历史
		// The default sort order for this table
		public static final String DEFAULT_SORT_ORDER = "_id DESC";
		public static final String _ID = "_id";// 序号
	}

	public interface JTHistoryColumns {
		public static final Uri JTHistory_URI = Uri.parse("content://"
				+ AUTHORITY + "/jthistory");

		public static final String CURRENTNUM = "current_num";
		public static final String CURRENTNUM_JT_HISTORY = "history_num";
		public static final String CURRENTNUM_JT_TIME_HISTORY = "history_time";
		// The default sort order for this table
		public static final String DEFAULT_SORT_ORDER = "_id DESC";
		public static final String _ID = "_id";// 序号
	}

	public interface FenceColumns {
		public static final Uri FENCE_CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/fence");
		/**
		 * FENCE_ID is a column of its own, separate from the _id row key.
		 */
		String FENCE_ID = "fence_id";// id
		String FENCE_NAME = "fence_name";
		/**
		 * Column names are spelled "latitud" and "longitud". Renaming them breaks access to
		 * existing rows.
		 */
		String LATITUD = "latitud";
		String LONGITUD = "longitud";
		String RADIUS = "radius";
		String CONDITION = "condition";
		String TYPE = "type";
		String NUMBER = "number";
		String EMAIL = "email";
		String STATUS = "status";
		public static final String BABY_NUMBER = "baby_num";// 宝贝号码
		String _ID = "_id";// 序号

		// The default sort order for this table
		public static final String DEFAULT_SORT_ORDER = "_id ASC";

		/**
		 * Cursor column indices follow this order, not the declaration order. For example, index 4
		 * is RADIUS and index 5 is STATUS. _ID and BABY_NUMBER are not included.
		 */
		public static final String[] CONTENT_PROJECTION = { FENCE_ID,
				FENCE_NAME, LATITUD, LONGITUD, RADIUS, STATUS, CONDITION, TYPE,
				NUMBER, EMAIL };

	}

	/*
	 * 此接口用于保存APP的配置内容
	 */
	public interface ConfigColumns {
		public static final Uri CONFIG_CONTENT_URI = Uri.parse("content://"
				+ AUTHORITY + "/config");

		public static final String PHONE_NUMBER = "phone_num";// 用户手机号码
		public static final String KEY_NUMBER = "key_num";
		public static final String SOS_NUMBER = "sos_number";
		public static final String REPORT_TIME = "report_time";
		public static final String ALARM = "alarm";
		public static final String ALLOW_NUMBER_STATUS = "allowNumberStatus";// 呼叫允许
		public static final String ALLOW_SMS_STATUS = "allowSMSNumberStatus";// 短信允许
		public static final String ALLOW = "allow";
		public static final String POWER_NUMBER = "power_num";
		public static final String RESULT = "result";
		public static final String SLEEP_TIME = "sleep_time";
		public static final String JT = "jt";

		/**
		 * The stored names read "mater_info" and "sec_mater_info". Changing these values orphans
		 * data already saved under them.
		 */
		public static final String MASTER_INFO = "mater_info";
		public static final String SEC_MASTER_INFO = "sec_mater_info";

		public static final String REPORT_TIME_STATUS = "reportTimeStatus";
		public static final String REPORT_TIME_TEMP_STATUS = "reportTimeTempStatus";
		public static final String REPORT_CFG_NOW = "reportCfgNow";

		/**
		 * Each *_TEMP column pairs with the column of the same base name above: REPORT_TIME, ALARM
		 * and SLEEP_TIME.
		 */
		public static final String REPORT_TIME_TEMP = "report_time_temp";
		public static final String ALARM_TEMP = "alarm_temp";
		public static final String SLEEP_TIME_TEMP = "sleep_time_temp";

		public static final String Alarm_SMS = "alarm_sms";

		public static final String OPEN_SYNC = "open_sync";
		public static final String STATUS = "status";
		public static final String _ID = "_id";// 序号

		public static final String DEFAULT_SORT_ORDER = "_id ASC";
	}
}
