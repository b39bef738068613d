/*
 * Holds the app-wide constants (preference keys, server command strings, intent actions, handler
 * and result codes) and static helpers that the activities and services share. Most helpers read
 * or write one SharedPreferences file named by PREFERENCE_NAME, or query the config table through
 * the content resolver. Config lookups follow a fixed chain: the default login number is read from
 * preferences, then used as a preference key to find the current baby's number, and that number
 * selects the config row by its phone_num column. Shared mutable state lives in the static fields
 * ADDR_OTHER, lastClickTime and the two number/email maps, and in the BabyData object held by the
 * application singleton.
 */
package com.hi.baby.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.hi.baby.R;
import com.hi.baby.application.BabyMainApplication;
import com.hi.baby.http.SmsService;
import com.hi.baby.http.httpGetService;
import com.hi.baby.model.BabyData;
import com.hi.baby.provider.LocationDB;
import com.hi.baby.service.NetworkMonitor;
import com.hi.baby.utils.StringUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

public class Utils {
    /**
     * Timer values here are in milliseconds, so 10000 is ten seconds; the *_TIMES and *_TIME
     * values are plain counts.
     */
    public static final int HTTP_WAITING_TIMER = 10000;
    public static final int HTTP_WAITING_TIMES = 18;
    public static final int SMS_RETRY_TIMER = 10000;
    public static final int SMS_RETRY_TIME = 2;
    public static final int TRACE_POS_MAX = 10;
    /**
     * Ten marker images, the same number as TRACE_POS_MAX, so valid indexes run from 0 to 9; an
     * index of TRACE_POS_MAX or more is out of bounds.
     */
    public static final int[] TraceImgs =
            {R.drawable.icon_marka,
                    R.drawable.icon_markb,
                    R.drawable.icon_markc,
                    R.drawable.icon_markd,
                    R.drawable.icon_marke,
                    R.drawable.icon_markf,
                    R.drawable.icon_markg,
                    R.drawable.icon_markh,
                    R.drawable.icon_marki,
                    R.drawable.icon_markj
            };

    public static final String PROJECT_LA = "LA201";
    public static final String PROJECT_G1 = "G1";
    public static final String PROJECT_V1 = "V1";

    public static final String STOPSERVER = "stopserver";
    public static final String UPDATE_SOFT = "update_soft";
    public static final String DOWNLOADFILE = "downloadfile";
    /**
     * Every preference helper in this class opens this one file in private mode, and
     * clearCurrentPrefix wipes it as a whole.
     */
    public static final String PREFERENCE_NAME = "pre";
    public static final String PRE_FIRST_LOGIN = "first_login";
    public static final String PRE_KEY_LOGIN_NUMBER_DEFAULT = "login_number_default";
    public static final String PRE_KEY_LOGIN_GUIDE = "login_is_guided";

    public static final String PRE_KEY_TERMINAL_NUMBER_DEFAULT = "terminal_number_default";
    public static final String PRE_KEY_TERMINAL_NUMBER = "terminal_number";
    public static final String PRE_KEY_TERMINAL_NUMBER_PASSWORD = "terminal_number_password";
    public static final String PRE_KEY_AUTOLOGIN_NUM = "auto_login_num";
    public static final String PRE_KEY_PASSWORD_ISREMEMBER = "remember_password";
    public static final String PRE_KEY_PlATFORM_NUMBER = "platform_number";
    public static final String PRE_KEY_PLATFORM_HTTP_ADDR = "platform_http_addr";

    public static final String PRE_KEY_ALL_BABY_NUMBER = "all_baby_number";

    public static final String PRE_KEY_MASTER = "mater_number";
    /**
     * getBabyMainMaster stores several numbers under this key joined by "|" and returns only the
     * first one.
     */
    public static final String PRE_KEY_MAIN_MASTER = "main_mater_number";
    public static final String PRE_KEY_MASTER_EMAIL = "mater_email";
    /**
     * The five max-count keys below are read by the getMax* helpers, which fall back to 5 or 10
     * when a key was never written.
     */
    public static final String PRE_KEY_MAX_REPORT_RANGE = "report_range";
    public static final String PRE_KEY_MAX_ALARM_RANGE = "alarm_range";
    public static final String PRE_KEY_MAX_ALLOW_NUMBER = "allowNumber_range";
    public static final String PRE_KEY_MAX_REST_RANGE = "rest_range";
    public static final String PRE_KEY_MAX_FENCE_NUMBER = "max_fence_num";
    public static final String PRE_KEY_DECLARE_AGREE = "agree";

    public static final int EXCEPTION_CATCHED = 1;
    public static final String NO_UPDATE = "no_update";
    public static final String CHECKVERSION = "checkversion";
    public static final String CHECKVERSION_MANUAL = "checkversion_manual";
    public static final String NOPUSHBIND = "no_push_bind";
    public static final String ACTION_BAIDUPUSH_BIND = "BIND";
    public static final String ACK_SMS = "com.hi.baby.action.sms";
    public static final String ACK_PUSH = "com.hi.baby.action.push";
    public static final String ACK_ERROR = "com.hi.baby.action.error";
    public static final String ACK_EXIT = "com.hi.baby.action.exit";

    /**
     * MSG_TYPE_ACK and MSG_TYPE_NO_ACK are the two values expected under INTENT_KEY_MSG_TYPE.
     */
    public static final int MSG_TIMER_OUT = 11;
    public static final int MSG_TYPE_ACK = 1;
    public static final int MSG_TYPE_NO_ACK = 2;
    public static final int MSG_TYPE_REQUEST_CALLBACK = 50;

    public static final String SMS_HEAD_REG = "JH";
    public static final String SMS_HEAD_REG_ACK = "JYZCFK";
    public static final String SMS_HEAD_REG_ACK_HANZI = "设备编码验证";

    public static final int ACTION_LOCATION = 0;
    public static final int ACTION_RECORD = 1;
    public static final int ACTION_FENCE_ADD = 2;
    public static final int ACTION_FENCE_VIEW = 3;
    public static final int ACTION_FENCE_MODIFY = 4;

    /**
     * Reply strings compared as exact text, so case and spacing must match, e.g. "User Unreg" with
     * one space.
     */
    public static final String CMD_HTTP_RET_SUCCESS = "SUCCESS";
    public static final String CMD_HTTP_RET_FAILUE = "FAIL";

    public static final String CMD_HTTP_RET_WAITING = "WAITING";
    public static final String CMD_HTTP_RET_OTHER_ERR = "ERROR";
    public static final String CMD_HTTP_RET_USER_UNREG = "User Unreg";
    public static final String CMD_HTTP_RET_TERMINAL_OFF = "TerminalPowerOff";
    public static final String CMD_HTTP_RET_TERMINAL_OFF_ZH = "终端已关机";
    public static final String CMD_HTTP_RET_FOMAT_ERR = "Command Format Error";
    public static final String CMD_HTTP_RET_PASSWORD_ERR = "Password Error";

    public static final String CMD_REG = "HFWAPK--REGISTER";
    public static final String CMD_GET_REG = "HFWAPK--GETACTIVATION";
    public static final String CMD_CALL_GET = "GETCALL";

    /**
     * Not final, unlike the other addresses here, so other code can reassign it while the app
     * runs.
     */
    public static String ADDR_REG = "http://www.lbs-server.example:8080/LBSAdmin/services/accountCRMSOAP";
    /**
     * Read only through getHttpUrl and replaced through setHttpUrl; the new value is held only in
     * this static field, so it lasts until the process ends.
     */
    private static String ADDR_OTHER = "http://www.lbs-server.example:8080/LBSServer/http";
    public static final String ADDR_IP = "www.lbs-server.example";
    public static final String ADDR_PORT = "8080";
    public static final String ADDR_RECORD = "http://www.lbs-server.example:8080/LBSServer";

    public static final String HTTP_CMD_HEAD = "HFWAPK--";
    public static final String HTTP_LOGIN_RESULT_SUUCESS = "HFWAPK-LOGINSUCCESS";

    public static final String PROTOCOLVERSION = "5.3.1";

    /**
     * Commands built from HTTP_CMD_HEAD are joined at class load, e.g. CMD_SYNC_SYNC becomes
     * "HFWAPK--SYNC". Some commands below, such as CMD_LOGIN and CMD_SOS, carry no prefix.
     */
    public static final String CMD_SYNC_SYNC = HTTP_CMD_HEAD + "SYNC";
    public static final String CMD_SYNC_ACTIVE = HTTP_CMD_HEAD + "ACTIVATION";
    public static final String CMD_SYNC = HTTP_CMD_HEAD + "SYNCHRONIZATION";
    public static final String CMD_RECORD = HTTP_CMD_HEAD + "DWRECORD";
    public static final String CMD_DW = HTTP_CMD_HEAD + "DWSTART";
    public static final String CMD_DW_GET = HTTP_CMD_HEAD + "DWGET";
    public static final String CMD_LOGIN = "LOGIN";
    public static final String CMD_SETTING = HTTP_CMD_HEAD + "NEWSETTING";

    public static final String CMD_SOS = "SOS";
    public static final String CMD_SOS_GET = "GETSOS";

    public static final String CMD_ALARM = "ALARM";
    public static final String CMD_ALARM_DEL = "DELALARM";
    public static final String CMD_ALARM_GET = "GETALARM";

    public static final String CMD_SLEEP = "SLEEP";
    public static final String CMD_SLEEP_GET = "GETSLEEP";
    public static final String CMD_DELSLEEP = "DELSLEEP";
    public static final String CMD_KEY_SLEEP_NOW = "HFWAPK--XM";
    public static final String CMD_SLEEP_NOW_GET = "GETXM";

    public static final String CMD_JT_GET = "GETMONITOR";
    public static final String CMD_REPORT = "REPORT";
    public static final String CMD_DELREPORT = "DELREPORT";
    public static final String CMD_REPORT_GET = "GETREPORT";

    public static final String CMD_TRIGGER = "TRIGGER";
    public static final String CMD_TRIGGER_GET = "GETTRIGGER";

    public static final String CMD_WHITELIST = "ALLOWCALL";
    public static final String CMD_WHITELIST_GET = "GETALLOWCALL";
    public static final String CMD_DEL_WHITELIST = "DELALLOWCALL";

    public static final String CMD_KEY_GET = "GETNUM";
    public static final String CMD_KEY_KEY = "SETNUM";

    public static final String CMD_FENCE_ADD = HTTP_CMD_HEAD + "FENCE";
    public static final String CMD_FENCE_EDIT = HTTP_CMD_HEAD + "EDITFENCE";
    public static final String CMD_FENCE_DEL = HTTP_CMD_HEAD + "DELFENCE";

    public static final String CMD_KEY_CALL = "HFWAPK--CALL";

    public static final String CMD_KEY_JT = "HFWAPK--MONITOR";

    public static final String CMD_USER_ADVICE = "USERFEEDBACK";

    public static final String UPDATE_DATA = "UPDATE_DATA";
    public static final String INSERT_DATA = "INSERT_DATA";
    public static final String DEL_DATA = "DEL_DATA";
    /**
     * DATA_IS_NULL is the four-letter string "null", not a Java null; getDataFromDb returns it for
     * a missing row or an empty value, so callers must compare text rather than test for null.
     */
    public static final String DATA_IS_EMPTY = "*/*0";
    public static final String DATA_IS_NULL = "null";
    public static final String DATA_IS_ALL = "*";
    public static final String INTENT_ACT_REST = "rest_time";
    public static final String INTENT_ACT_ALARM = "alarm";
    public static final String INTENT_ACT_KEY_NUM = "key_num";
    public static final String INTENT_ACT_SOS = "sos";
    public static final String INTENT_ACT_SETTING = "setting";
    public static final String INTENT_ACT_REPORT = "report";
    public static final String INTENT_ACT_CALL = "CALL";
    public static final String INTENT_ACT_DW_NEW = "DW_NEW";
    public static final String INTENT_ACT_JT = "JT";
    public static final String INTENT_ACT_ALLOW = "allow";
    public static final String INTENT_ACT_NOW_SLEEP = "SLEEP_NOW";
    public static final String INTENT_ACT_ALARM_SMS = "alarm_sms";

    public static final String INTENT_WEEK = "week";
    public static final String INTENT_TIME = "time";

    public static final String INTENT_KEY_SMS = "sms";
    public static final String INTENT_KEY_MSG_TYPE = "msg_type";
    public static final String INTENT_KEY_ADDR = "addr";
    public static final String INTENT_KEY_HTTP_GET = "get_http";
    public static final String INTENT_KEY_HTTP_SET = "set_http";


    public static final String INTENT_ACT_LOCATION = "location";
    public static final String INTENT_ACT_SYNC = "sync";
    public static final String INTENT_ACT_REG = "reg";
    public static final String INTENT_ACT_RETRY = "retry";
    public static final String INTENT_ACT_HTTP_GET = "http_get";
    public static final String INTENT_ACT_HTTP_SET = "http_set";

    public static final String INTENT_ACT_SEND_SMS = "send_sms";
    public static final String INTENT_ACT_GET_NEW_SMS = "get_new_sms";
    public static final String INTENT_ACT_GET_SMS_ERR = "get_sms_err";
    public static final String INTENT_ACT_GET_SMS_SUCCESS = "get_sms_ok";
    public static final String INTENT_ACT_ACTIVATE = "activate";
    public static final String INTENT_ACT_XIUGAIMIMA = "modify_password";
    public static final String INTENT_ACK_CHOOSE_BT_DONE = "choose_bt_done";
    public static final String INTENT_ACK_CHOOSE_BT_CANCEL = "choose_bt_cancel";
    public static final String INTENT_ACK_CLOSE_BT_SEARCH = "close_bt_search";

    public static final String INTENT_KEY_POS_X = "pos_x";
    public static final String INTENT_KEY_POS_Y = "pos_y";
    public static final String INTENT_ACT_FENCE_XIUGAI = "xiugai";
    public static final String INTENT_ACT_FENCE_SHANCHU = "shanchu";
    public static final String INTENT_ACT_FENCE_QIEHUAN = "qiehuan";
    public static final String INTENT_ACT_FENCE_CHAKAN = "chakan";
    public static final String INTENT_ACT_TRACE_CHAKAN = "chakan_trace_point";
    public static final String INTENT_ACT_TRACE_GO = "trace_go";
    public static final String INTENT_ACT_TRACE_INIT = "trace_init";
    /**
     * The HANDLER_WHAT_* codes run from 1 to 23, and no two of them share a value.
     */
    public static final int HANDLER_WHAT_DW_RET_SUCCESS = 22;
    public static final int HANDLER_WHAT_WAIT_PUSH_LOCATION = 23;
    public static final int HANDLER_HTTP_RET_FENCE = 21;
    public static final int HANDLER_SHOW_MSG = 20;
    public static final int HANDLER_MID_CHECK = 19;
    public static final int HANDLER_TIMEOUT_CHECK = 18;
    public static final int HANDLER_ADD_VICE_MONITOR = 17;
    public static final int HANDLER_DEL_VICE_MONITOR = 16;
    public static final int HANDLER_WHAT_HTTP_RET_FAIL = 15;
    public static final int HANDLER_WHAT_HTTP_RET_NOT_DEACTIVE = 14;
    public static final int HANDLER_WHAT_HTTP_RET_NOT_ACTIVE = 13;
    public static final int HANDLER_WHAT_HTTP_RET_SMS_ERROR = 12;
    public static final int HANDLER_WHAT_HTTP_RET_OTHER_ERR = 11;
    public static final int HANDLER_WHAT_HTTP_RET_USER_UNREG = 10;
    public static final int HANDLER_WHAT_HTTP_RET_FOMAT_ERR = 9;
    public static final int HANDLER_WHAT_HTTP_RET_CONNECT_ERR = 8;
    public static final int HANDLER_WHAT_HTTP_RET_SUCCESS = 7;
    public static final int HANDLER_WHAT_HTTP_SERVER_ERROR = 6;
    public static final int HANDLER_WHAT_HTTP_RET_NULL = 5;
    public static final int HANDLER_WHAT_TERMINAL_OFF = 4;
    public static final int HANDLER_WHAT_WAIT_PUSH = 3;
    public static final int HANDLER_WHAT_NO_LOGIN_NUM = 2;
    public static final int HANDLER_WHAT_NO_PUSH = 1;

    public static final String SPO2_DEVICE_NAME = "360kidwatch";
    /**
     * The HTTP_RET_* codes (0 to 8) are numbered apart from the HANDLER_WHAT_HTTP_RET_* codes,
     * e.g. success is 0 here but 7 there, so converting one into the other needs an explicit
     * mapping.
     */
    public static final int APPINFO_SUCCESS = 9;
    public static final int APPINFO_ERROR = 10;
    public static final int HTTP_RET_SUCCESS = 0;
    public static final int HTTP_RET_CONNECT_ERR = 1;
    public static final int HTTP_RET_FOMAT_ERR = 2;
    public static final int HTTP_RET_USER_UNREG = 3;
    public static final int HTTP_RET_OTHER_ERR = 4;
    public static final int HTTP_RET_SMS_ERROR = 5;
    public static final int HTTP_RET_NOT_ACTIVE = 6;
    public static final int HTTP_RET_NOT_DEACTIVE = 7;
    public static final int HTTP_RET_PLATFORM_ERR = 8;

    public static final int INTENT_RESULT_BTSETTING = 2000;
    public static final int INTENT_RESULT_BTSEARCH = 3000;
    public static final int INTENT_RESULT_BTDISCOVERTIME = 4000;
    public static final int INTENT_REQ_SCAN = 11;
    public static final int INTENT_REQ_REG = 10;
    public static final int INTENT_REQ_FOREGETPASSWORD = 12;
    public static final int INTENT_REQ_REACTIVE = 13;
    public static final String EXTRA_DEVICE_NAME = "device_name";
    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    /**
     * Two forms of "every day": the star matches DATA_IS_ALL, and the other spells out all seven
     * day digits.
     */
    public static final String WEEK_ERVERYDAY = "*";
    public static final String WEEK_SEND_ERVERYDAY = "1234567";

    public static final int HTTP_RET_USER_FEEDBACK_SUCCESS = 1006;
    public static final int HTTP_RET_USER_FEEDBACK_FAILURE = 1007;

    public static final String ACTION_MAP_ACTIVATION = "map.to.activation";
    public static final String ACTON_LOGOUT = "action_logout";
    public static final String ACTION_SMS_SEND = "lab.example.sms.send";
    public static final String ACTION_SMS_DELIVERY = "lab.example.sms.delivery";

    public static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    public static final String TAG = "BabyLog";

    public static final String default_login_passwd = "123456";
    public static final String default_platform = "203.0.113.10:8080";
    /**
     * Built once at class load from default_platform, so changing default_platform requires a
     * rebuild, not a runtime assignment.
     */
    public static final String default_platform_url = "http://" + Utils.default_platform + "/LBSServer/http";

    public static final int BT_DISCOVER_TIME = 300;

    /**
     * The EVENT_* codes range from 100 to 1009; 1006 and 1007 are used by the feedback results
     * above, and the numbers in this list skip them.
     */
    public static final int EVENT_SHOW_TOAST = 100;
    public static final int EVENT_WORK_DONE = 101;
    public static final int EVENT_SHOW_TOAST_LONG = 102;

    public static final int EVENT_SYNC_DATA_FAIL = 1000;
    public static final int EVENT_SYNC_DATA_SEND_FAIL = 1001;
    public static final int EVENT_SYNC_DATA_SUCCESS = 1002;
    public static final int EVENT_PUSH_SERVICE_ERR = 1003;
    public static final int EVENT_ERR = 1004;
    public static final int EVENT_MESSAGE_SENT_DONE = 1005;
    public static final int EVENT_ID_NEED_REACTIVE = 1008;
    public static final int EVENT_SHOW_GUIDE = 1009;

    /**
     * Three alternatives. A 0 then 1, 0 and eight digits (11 characters in all, e.g.
     * "01000000000"); or 2 and nine digits; or a 0 or 3-9 digit followed by ten or eleven digits.
     * Only the first alternative has "^", so with find() the others can match inside a longer
     * string, while String.matches still requires the whole input to match.
     */
    public static final String REG_FIXED_PHONE_NUM = "^0([1][0]\\d{8})$|([2]\\d{9})$|([03-9])(\\d{10}|\\d{11})$";
    /**
     * One or more leading 1s and then exactly ten digits, so "10000000000" matches under
     * String.matches, and a 10-character input never does.
     */
    public static final String REG_MOBILE_PHONE_NUM = "^[1]+\\d{10}";
    public static final String REG_FIXED_EMAIL = "\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*";

    /**
     * Two process-wide maps that start empty and are shared by every caller; nothing in this class
     * fills them, and HashMap is not synchronized.
     */
    public static HashMap<String, String> number_email = new HashMap<String, String>();
    public static HashMap<String, String> email_number = new HashMap<String, String>();
    /**
     * Reads a meta-data entry declared on the manifest's application element. Returns null if
     * either argument is null, the package lookup fails, there is no meta-data, or the key is
     * missing. A value that the manifest stores as a number is not a String, so getString also
     * returns null for it.
     */
    public static String getMetaValue(Context context, String metaKey) {
        Bundle metaData = null;
        String apiKey = null;
        if (context == null || metaKey == null) {
            return null;
        }
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (null != ai) {
                metaData = ai.metaData;
            }
            if (null != metaData) {
                apiKey = metaData.getString(metaKey);
            }
        } catch (NameNotFoundException e) {

        }
        return apiKey;
    }

    public static String getAppVersionName(Context context) {
        // The fallback is returned only when the package lookup throws; if the manifest declares
        // no versionName, pi.versionName is null and null is returned.
        String versionName = "V1.3";
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            versionName = pi.versionName;
        } catch (Exception e) {
        }
        return versionName;
    }

    /**
     * Returns true as soon as any network reports CONNECTED; a network still CONNECTING counts as
     * unavailable. This checks link state only and not whether the server can be reached.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Each stop has its own try, so a failure in one still lets the later ones run. The order is
     * the network monitor, then the HTTP and SMS services, and last the push SDK's stopWork.
     */
    public static void stopAllTask(Context context) {
        try {
            context.stopService(new Intent(context, NetworkMonitor.class));
        } catch (Exception e) {
            Log.e(TAG, "stopAllTask:NetworkMonitor e=" + e.toString());
        }
        try {
            context.stopService(new Intent(context, httpGetService.class));
        } catch (Exception e) {
            Log.e(TAG, "stopAllTask:httpGetService e=" + e.toString());
        }
        try {
            context.stopService(new Intent(context, SmsService.class));
        } catch (Exception e) {
            Log.e(TAG, "stopAllTask:SmsService e=" + e.toString());
        }
        try {
            PushManager.stopWork(context);
        } catch (Exception e) {
            Log.e(TAG, "stopAllTask:PushManager e=" + e.toString());
        }
    }

    // Cuts a "#CT" message at its first bracket, ASCII or full-width
    public static String encodeUTF8(String result) {
        // Null and messages that do not start with "#CT" come back unchanged. Example: "#CT
        // hello[x]" is cut at index 9 and becomes "#CT hello".
        if (result != null && result.startsWith("#CT")) {
            int iPos = result.length();
            if (result.contains("[")) {
                iPos = result.indexOf("[");
            } else if (result.contains("【")) {
                iPos = result.indexOf("【");
            }
            // With neither bracket present, the whole message is kept. The ASCII bracket is
            // checked first, so it wins when both kinds appear.
            result = result.substring(0, iPos);
        }
        return result;
    }

    public static boolean isTerminalInSleep(Context context) {
        BabyData babyData = BabyMainApplication.getInstance().getBabyData();
        String restTime = babyData.getRestTime();
        return false;
    }

    // Power saving is on when bit 3 of the alarm settings is set and the time is between 00:00 and 05:00
    public static boolean isTerminalInSavePower(Context context) {
        boolean res = true;
        // A missing row gives the string "null". That value, a value shorter than four characters,
        // or a conversion error leaves saveBits at its fallback inside the try.
        String saveSmsDate = getDataFromDb(context, "alarm_sms");
        String saveBits = "C000";
        try {
            saveBits = StringUtil.hexString2binaryString(saveSmsDate.substring(0, 4));
        } catch (Exception e) {

        }
        // Left-padding to 16 places keeps the leading zeros of a four-hex-digit field, so index 3
        // is its fourth bit from the left. For hex "1000" the padded binary is "0001000000000000"
        // and index 3 is '1'. The fallback "C000" pads to "000000000000C000", whose index 3 is
        // '0', so a failed read means power saving is off.
        String saveModel = StringUtil.leftPading(saveBits, "0", 16);
        char alarmSaveChar = saveModel.charAt(3);
        // The date is formatted in the default time zone and only the HH:mm:ss part is kept. That
        // part is zero-padded and fixed width, so string comparison orders times correctly.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String nowTime = df.format(new Date());
        nowTime = nowTime.split(" ")[1];
        Log.v("Baby", "time " + nowTime);
        // Both bounds are exclusive: 03:15:00 falls inside the window, but exactly 00:00:00 and
        // 05:00:00 do not.
        if (alarmSaveChar != '1' || ((nowTime.compareTo("00:00:00") <= 0) || nowTime.compareTo("05:00:00") >= 0)) {
            res = false;
        }
        return res;
    }


    /**
     * sleepTime holds a four-digit start, e.g. "1200", followed by the end digits. With "12001400"
     * and nowTime "1300", 1300 is strictly between 1200 and 1400, so the result is true. An empty
     * or null sleepTime gives false, and non-digit text throws NumberFormatException.
     */
    private static boolean isTimeOverlay(String nowTime, String sleepTime) {
        boolean res = false;
        if (!TextUtils.isEmpty(sleepTime)) {
            int startTime = Integer.valueOf(sleepTime.substring(0, 4));
            int endTime = Integer.valueOf(sleepTime.substring(4));
            if (Integer.valueOf(nowTime) > startTime && Integer.valueOf(nowTime) < endTime) {
                res = true;
            }
        }
        return res;
    }

    /**
     * One timestamp shared by every caller in the process, so a tap on one screen counts against a
     * tap on another.
     */
    private static long lastClickTime;


    /**
     * A tap within 800 ms of the last accepted tap returns true and does not move the timestamp,
     * so each gap is measured from the last accepted tap. With an accepted tap at 1000 ms, a tap
     * at 1500 is rejected (gap 500) and a tap at 1900 is accepted (gap 900) and stored. A gap of
     * zero or less, as in the same millisecond or a clock set back, is accepted.
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        if (0 < timeD && timeD < 800) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * Each guide item is its own boolean key in the shared file and reads false until setGuided
     * stores true.
     */
    public static boolean isGuided(Context context, String guideItem) {
        SharedPreferences sp = context.getSharedPreferences(Utils.PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getBoolean(guideItem, false);
    }

    public static void setGuided(Context context, String guideItem, boolean bGuided) {
        SharedPreferences sp = context.getSharedPreferences(Utils.PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.putBoolean(guideItem, bGuided);
        // commit writes synchronously before returning, so a read that follows sees the value; its
        // success result is not checked.
        editor.commit();
    }

    /**
     * Falls back to 5 when the key has never been stored; the other getMax* helpers work the same
     * way with their own fallbacks.
     */
    public static int getMaxReportNum(Context _context) {
        return _context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getInt(PRE_KEY_MAX_REPORT_RANGE, 5);
    }

    public static int getMaxAlarmNum(Context _context) {
        return _context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getInt(PRE_KEY_MAX_ALARM_RANGE, 10);
    }

    public static int getMaxAllowNum(Context _context) {
        return _context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getInt(PRE_KEY_MAX_ALLOW_NUMBER, 5);
    }

    public static int getMaxRestNum(Context _context) {
        return _context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getInt(PRE_KEY_MAX_REST_RANGE, 10);
    }

    public static int getMaxFenceNum(Context _context) {
        return _context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getInt(PRE_KEY_MAX_FENCE_NUMBER, 5);
    }

    public static String getKeyNum(Context _context) {
        String strKeyNum = null;
        // The selection quotes the current baby's number. If no baby is stored, it becomes
        // phone_num="" and normally matches no row.
        String selection = "phone_num=\"" + getCurrentBabyAddr(_context, getLoginAddr(_context)) + "\"";
        Cursor cursor = null;
        try {
            cursor = _context.getContentResolver().query(LocationDB.ConfigColumns.CONFIG_CONTENT_URI,
                    new String[]{"key_num"}, selection, null, null);
            // Unlike getDataFromDb, a missing row returns Java null here, and an empty column
            // value is returned as it is.
            if (cursor == null || !cursor.moveToFirst()) {
                return strKeyNum;
            }
            strKeyNum = cursor.getString(cursor.getColumnIndex("key_num"));
            cursor.close();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return strKeyNum;
    }

    /**
     * Returns the named column of the first config row for the current baby, or the string
     * DATA_IS_NULL when there is no row or the value is empty.
     */
    public static String getDataFromDb(Context _context, String columnName) {
        String value = DATA_IS_NULL;
        String selection = "phone_num=\"" + getCurrentBabyAddr(_context, getLoginAddr(_context)) + "\"";
        Cursor cursor = null;
        try {
            cursor = _context.getContentResolver().query(LocationDB.ConfigColumns.CONFIG_CONTENT_URI,
                    new String[]{columnName}, selection, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return value;
            }
            value = cursor.getString(cursor.getColumnIndex(columnName));
            cursor.close();
            if (TextUtils.isEmpty(value)) {
                value = DATA_IS_NULL;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return value;
    }


    /**
     * Strips one leading "+86" only, e.g. "+8610000000000" becomes "10000000000"; other numbers
     * come back as they are. A null number throws NullPointerException from startsWith.
     */
    public static String getBabyAddrWithNoPref(Context context, String number) {
        String separator = "+86";
        if (number.startsWith(separator)) {
            number = number.substring(separator.length());
        }
        return number;
    }

    /**
     * The login number itself is the preference key whose value is the current baby's number. An
     * empty login or a missing key gives "".
     */
    public static String getCurrentBabyAddr(Context context, String loginAddr) {
        String strAdr = "";
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        if (!TextUtils.isEmpty(loginAddr)) {
            strAdr = sp.getString(loginAddr, "");
        }
        return strAdr;
    }

    /**
     * Clears every key in the shared file, including login, guide and location entries, not just a
     * prefix, and always returns "".
     */
    public static String clearCurrentPrefix(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor editor = sp.edit();
        editor.clear();
        editor.commit();
        return "";
    }

    /**
     * Returns the first "|" part, so "A|B" gives "A"; a missing key gives null and an empty value
     * stays empty.
     */
    public static String getBabyMainMaster(Context context) {
        String mainMaster = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getString(PRE_KEY_MAIN_MASTER, null);
        if (!TextUtils.isEmpty(mainMaster)) {
            String separator = "\\|";
            String numArray[] = mainMaster.split(separator);
            mainMaster = numArray[0];
        }
        return mainMaster;
    }

    public static String getLoginAddr(Context _context) {
        return _context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getString(PRE_KEY_LOGIN_NUMBER_DEFAULT, null);
    }

    public static String getBabyPassword(Context _context) {
        return _context.getSharedPreferences(Utils.PREFERENCE_NAME, Context.MODE_PRIVATE).getString(PRE_KEY_TERMINAL_NUMBER_PASSWORD, null);
    }

    public static boolean getLoginIsRemember(Context _context) {
        return _context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getBoolean(PRE_KEY_PASSWORD_ISREMEMBER, false);
    }

    /**
     * The context is not used; the result is whatever setHttpUrl last stored, or the initial
     * address.
     */
    public static String getHttpUrl(Context _context) {
        return ADDR_OTHER;
    }

    public static void setHttpUrl(String url) {
        ADDR_OTHER = url;
    }

    /**
     * The key literal equals PRE_LOCATION_DEFAULT_X. If setLatestBabyLocation has never run, the
     * stored value is null and Double.parseDouble throws NullPointerException, so callers need a
     * saved location first.
     */
    public static double getDefaultLocationX(Context _context) {
        String location_x = _context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getString("default_location_X", null);
        return Double.parseDouble(location_x);
    }

    public static double getDefaultLocationY(Context _context) {
        String location_y = _context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getString("default_location_Y", null);
        return Double.parseDouble(location_y);
    }

    public static final String PRE_LOCATION_DEFAULT_X = "default_location_X";
    public static final String PRE_LOCATION_DEFAULT_Y = "default_location_Y";
    public static final String PRE_LOCATION_CENTER_X = "center_location_X";
    public static final String PRE_LOCATION_CENTER_Y = "center_location_Y";
    public static final String PRE_LOCATION_INFO = "latest_location_info";

    /**
     * Stores the coordinates as strings with String.valueOf, the form that getDefaultLocationX and
     * getDefaultLocationY parse back.
     */
    public static void setLatestBabyLocation(Context context, double locationX, double locationY) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor edit = sp.edit();
        edit.putString(PRE_LOCATION_DEFAULT_X, String.valueOf(locationX));
        edit.putString(PRE_LOCATION_DEFAULT_Y, String.valueOf(locationY));
        edit.commit();
    }

    public static void setLatestBabyDWInfo(Context context, String dwInfo) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor edit = sp.edit();
        edit.putString(PRE_LOCATION_INFO, dwInfo);
        edit.commit();
    }

    public static String getLatestBabyDWInfo(Context context) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        return sp.getString(PRE_LOCATION_INFO, null);
    }

    /**
     * Uses separate center keys, so the map center never overwrites the baby's last location.
     */
    public static void setLatestMapCenterLocation(Context context, double locationX, double locationY) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor edit = sp.edit();
        edit.putString(PRE_LOCATION_CENTER_X, String.valueOf(locationX));
        edit.putString(PRE_LOCATION_CENTER_Y, String.valueOf(locationY));
        edit.commit();
    }

    /**
     * Each element is followed by "|", so ["a","b"] is stored as "a|b|"; a null or empty list
     * stores "". The editor is returned uncommitted for chaining, so the caller must commit or
     * apply it. An element that itself contains "|" is split into two when read back.
     */
    public static Editor putStringList(Editor ed, String key, List<String> values) {
        ed.putString(key, "");
        String verticalLineStr = "|";
        String listStr = "";
        if (values != null && !values.isEmpty()) {
            Object[] objs = values.toArray();
            for (Object obj : objs) {
                listStr += obj.toString();
                listStr += verticalLineStr;
            }
            ed.putString(key, listStr);
        }

        return ed;
    }

    /**
     * split drops trailing empty strings, so "a|b|" reads back as ["a","b"]. A missing or empty
     * value gives null, not an empty array, so callers must check for null.
     */
    public static String[] getStringArray(SharedPreferences prefs,
                                          String key,
                                          Set<String> defValues) {
        String verticalLineReg = "\\|";
        String[] values = null;
        String str = prefs.getString(key, "");
        if (!str.isEmpty()) {
            values = str.split(verticalLineReg);
        }
        return values;
    }

    /**
     * Ready only when the SIM state is READY and a subscriber ID is returned; reading the ID needs
     * the phone-state permission.
     */
    public static boolean isSimCardReady(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String subscriberId = telephonyManager.getSubscriberId();
        return subscriberId != null && telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /**
     * Returns "" rather than null when nothing is stored.
     */
    public static String getAutoLogin(Context _context) {
        return _context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getString(PRE_KEY_AUTOLOGIN_NUM, "");
    }

    public static void setAutoLogin(Context context, String num) {
        SharedPreferences sp = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        Editor edit = sp.edit();
        edit.putString(PRE_KEY_AUTOLOGIN_NUM, num);
        edit.commit();
    }

    /**
     * The flag lives only in the BabyData held by the application singleton and is not written to
     * preferences, so it resets when the process restarts. The context argument is not used.
     */
    public static void setBind(Context context, boolean flag) {
        BabyData babyData = BabyMainApplication.getInstance().getBabyData();
        babyData.setBinded(flag);
    }

    public static boolean hasBind(Context context) {
        BabyData babyData = BabyMainApplication.getInstance().getBabyData();
        return babyData.isBinded();
    }

    /**
     * Copies seven config columns of the current baby's row into the shared BabyData. Each column
     * is a separate query that resolves the login and baby numbers again, and a missing value is
     * stored as the string "null".
     */
    public static void setBabyData(Context context) {
        BabyData babyData = BabyMainApplication.getInstance().getBabyData();
        babyData.setKeyNumber(getDataFromDb(context, "key_num"));
        babyData.setReportTime(getDataFromDb(context, "report_time"));
        babyData.setRestTime(getDataFromDb(context, "sleep_time"));
        babyData.setSosNumber(getDataFromDb(context, "sos_number"));
        babyData.setAllowNumber(getDataFromDb(context, "allow"));
        babyData.setAlarmList(getDataFromDb(context, "alarm"));
        babyData.setAlarmSms(getDataFromDb(context, "alarm_sms"));
    }

    // Checks the symbol blocks and surrogate pairs used by emoji
    public static boolean containsEmoji(String str) {
        // A null string throws. Example: '©' is char 169 and returns true at once.
        for (int i = 0; i < str.length(); i++) {
            int hs = str.charAt(i);
            if ((8448 <= hs && hs <= 10239) || (11013 <= hs && hs <= 11015) || (10548 <= hs && hs <= 10549)
                    || (12951 <= hs && hs <= 12953) || hs == 169 || hs == 174 || hs == 12349 || hs == 12336
                    || hs == 11093 || hs == 11036 || hs == 11035 || hs == 11088) {
                return true;
            }
            // A UTF-16 high surrogate followed by a low surrogate counts as emoji for any
            // supplementary character, not only emoji; a lone high surrogate at the end is
            // skipped.
            if (55296 <= hs && hs <= 56319 && i + 1 < str.length()) {
                int ls = str.charAt(i + 1);
                if (56320 <= ls && ls <= 57343) {
                    return true;
                }
            }
        }
        return false;
    }

    public static String getRondomWithBase(String s) {
        // nextInt(90000) gives 0 to 89999, so randomNum always has five digits, 10000 to 99999.
        // With a clock value of 123 and random 45678 the result is "12345678". Two calls in the
        // same millisecond collide with odds of 1 in 90000.
        int randomNum = new Random().nextInt(90000) + 10000;
        return "" + System.currentTimeMillis() + randomNum;
    }
}
