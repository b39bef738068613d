/*
 * Receives push-service callbacks, keeps the binding state in the application-wide BabyData and in
 * persisted settings, and turns pass-through messages into local broadcasts. onMessage chooses a
 * branch from the message's prefix: most device replies become an intent whose action names the
 * reply type and whose "result" extra is the second comma field. A location message also calls
 * sendJsonDWRequest, which posts a JSON request and stores the reply in BabyData. A REQSYNC
 * message starts ReqSyncThread when a user is logged in; that thread posts a sync request and
 * passes the reply to updateContent. updateContent writes the reply into preferences, the Utils
 * number/email maps and the config and fence tables, and broadcasts settings that changed.
 */
package com.hi.baby.http;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.baidu.frontia.api.FrontiaPushMessageReceiver;
import com.hi.baby.R;
import com.hi.baby.activity.Base.BaseActivity;
import com.hi.baby.activity.Utils;
import com.hi.baby.application.BabyMainApplication;
import com.hi.baby.application.CrashHandler;
import com.hi.baby.asyncHttp.AsyncHttpHelper;
import com.hi.baby.asyncHttp.AsyncHttpHelperInterface;
import com.hi.baby.model.BabyData;
import com.hi.baby.provider.LocationDB;
import com.hi.baby.utils.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPushMessageReceiver extends FrontiaPushMessageReceiver {
	public static final String TAG = "Baby";

	/**
	 * 绑定请求的结果通过onBind返回。
	 * 
	 * @param context
	 *            BroadcastReceiver的执行Context
	 * @param errorCode
	 *            绑定接口返回值，0 - 成功
	 * @param appid
	 *            应用id
	 * @param userId
	 *            应用user id
	 * @param channelId
	 *            应用channel id
	 * @param requestId
	 *            向服务端发起的请求id
	 */
	@Override
	public void onBind(Context context, int errorCode, String appid,
			String userId, String channelId, String requestId) {
		String responseString = "onBind errorCode=" + errorCode + " appid="
				+ appid + " userId=" + userId + " channelId=" + channelId
				+ " requestId=" + requestId;
		LogUtil.log(TAG, responseString);
		// The ids are kept on the single application-wide BabyData, where sendJsonDWRequest later
		// reads them as the channelid and userid fields.
		BabyData babyData = BabyMainApplication.getInstance().getBabyData();
		if(errorCode == 0){
			babyData.setChannelId(channelId);
			babyData.setUserId(userId);
			babyData.setBinded(true);
			// Listeners for Utils.ACTION_BAIDUPUSH_BIND hear only about success; a failed bind
			// clears the ids and sends no broadcast.
			Intent bindIntent = new Intent();
			bindIntent.putExtra("bind", "SUCCESS");
			bindIntent.setAction(Utils.ACTION_BAIDUPUSH_BIND);
			context.sendBroadcast(bindIntent);
		} else{
			babyData.setChannelId(null);
			babyData.setUserId(null);
			babyData.setBinded(false);
		}
	}

	/**
	 * 绑定状态查询的结果通过此方法返回。
	 * 
	 * @param context
	 *            BroadcastReceiver的执行Context
	 * @param errorCode
	 *            查询帐号绑定状态接口是否出错，0 - 成功
	 * @param requestId
	 *            向服务端发起的请求id
	 * @param isBound
	 *            调用的用户是否被绑定
	 */
	@Override
	public void onCheckBindState(Context context, int errorCode,
			String requestId, boolean isBound) {
		LogUtil.log(TAG, " onCheckBindState " + isBound);
		// Only isBound is passed on, so the flag is stored whatever errorCode says.
		Utils.setBind(context, isBound);
	}

	/**
	 * 透传消息的处理方法
	 * 
	 * @param context
	 *            BroadcastReceiver执行的Context
	 * @param message
	 *            消息内容
	 * @param customContentString
	 *            自定义内容
	 */
	@Override
	public void onMessage(Context context, String message,
			String customContentString) {
		String messageString = "透传消息 message=\"" + message
				+ "\" customContentString=" + customContentString;
		LogUtil.log(TAG, messageString);

		// One intent is built for every branch and broadcast at the end, so each branch only fills
		// in the action and extras.
		Intent userIntent = new Intent();
		// The location prefix puts the whole message in the "location" extra and also requests the
		// trajectory; the reply is handled in a callback, so this method does not wait for it.
		if (message.startsWith("定位消息")) {
			userIntent.putExtra("location", message);
			userIntent.setAction("DW_NEW");
			sendJsonDWRequest(context);
		} else if (message.startsWith("HFWAPK--DWGET")) {
			// nothing is added to the intent for this message
		} else if (message.startsWith("HFWAPK--MONITOR")) {
			userIntent.setAction("JT");
			// The "result" extra is the second comma field, e.g. "HFWAPK--CALL,OK,x" gives result
			// "OK".
			userIntent.putExtra("result", message.split(",")[1]);
		} else if (message.startsWith("HFWAPK--CALL")) {
			userIntent.setAction("CALL");
			userIntent.putExtra("result", message.split(",")[1]);
		} else if (message.startsWith("HFWAPK--XM")) {
			userIntent.setAction("SLEEP_NOW");
			userIntent.putExtra("result", message.split(",")[1]);
		} else if (message.startsWith("HFWAPK--SETTING")) {
			userIntent.setAction("setting");
			userIntent.putExtra("result", message.split(",")[1]);
		} else if (message.startsWith("HFWAPK--REQSYNC")) {
			// The sync request runs on ReqSyncThread, so the network call stays off the thread
			// that delivers this message.
			if (BabyMainApplication.getInstance().isHasLogin()) {
				new ReqSyncThread(context).start();
			}
		} else if (message.startsWith("HFWAPK--SYNC")) {
			userIntent.putExtra("result", message.split(",")[1]);
			userIntent.setAction("sync");
		} else if (message.startsWith("HFWAPK--ACTIVATION")) {
			userIntent.setAction("activate");
			userIntent.putExtra("result", message.split(",")[1]);
		} else if (message.startsWith("HFWAPK--GETACTIVATION")) {
			userIntent.setAction("reg");
			userIntent.putExtra("result", message.split(",")[1]);
		}
		// lock为false时不进行广播
		if (BaseActivity.getLock()) {
			context.sendBroadcast(userIntent);
		}
	}
	
	/**
	 * Builds the GetGpsTrajectory command from the bind ids and the saved login, posts it to the
	 * /jsonhttp endpoint, and stores a non-empty reply as the baby's location info.
	 */
	private void sendJsonDWRequest(Context context){
		String rootMsgKey = "command";
		String version = "protocalversion";
		String channelId = "channelid";
		String userId = "userid";
		String loginUser = "loginuser";
		String loginPwd = "loginpwd";
		String subUser = "terminalphonenum";
		String rootMsgValue = "GetGpsTrajectory";
		String endUrl = "/jsonhttp";
		String http = Utils.getHttpUrl(context);
		// Everything from the last "http" onward, plus the character before it, is cut: a URL
		// ending in "/http" loses that segment and its slash, and "/jsonhttp" is appended in its
		// place.
		http = http.substring(0, http.lastIndexOf("http") - 1);
		String url = http + endUrl;
		
		BabyMainApplication app = BabyMainApplication.getInstance();
		BabyData babyData = app.getBabyData();
		JSONObject param = new JSONObject();
		try {
			param.put(rootMsgKey, rootMsgValue);
			param.put(version, Utils.getAppVersionName(context));
			param.put(channelId, babyData.getChannelId());
			param.put(userId, babyData.getUserId());
			param.put(loginUser, Utils.getLoginAddr(context));
			param.put(loginPwd, Utils.getBabyPassword(context));
			// The terminal number is the baby currently selected for the saved login address.
			param.put(subUser, Utils.getCurrentBabyAddr(context, Utils.getLoginAddr(context)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String jsonParam = param.toString();
		
		StringEntity bodyEntity = null;
		try {
			// The whole JSON text is URL-encoded before it becomes the body, so the server
			// receives percent-encoded JSON rather than raw JSON.
			String upLoadMes = URLEncoder.encode(jsonParam, "UTF-8");
			bodyEntity = new StringEntity(upLoadMes);
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		
		// log the request without the password
		String logParam = jsonParam;
		try {
			// A reparsed copy drops the password for logging while the sent body still carries it;
			// if reparsing fails, none of the request is logged.
			JSONObject logJson = new JSONObject(jsonParam);
			logJson.remove(loginPwd);
			logParam = logJson.toString();
		} catch (JSONException e) {
			logParam = "";
		}
		LogUtil.log(TAG, "sendJsonDWRequest " + logParam);
		
		AsyncHttpHelper helper = new AsyncHttpHelper();
		helper.AsyncHttpPostJson(context, url, bodyEntity, 
				new AsyncHttpHelperInterface() {
			
			@Override
			public void onHttpSuccess(int statusCode, String result) {
				LogUtil.log(TAG, "push receiver onHttpSuccess result " + result);
				BabyData babyData = BabyMainApplication.getInstance().getBabyData();
				// An empty reply leaves the previously stored location info in place.
				if(!TextUtils.isEmpty(result)){
					babyData.setDwInfo(result);
				}
			}
			
			@Override
			public void onHttpStart() {
			}
			
			@Override
			public void onHttpFinish() {
			}
			
			@Override
			public void onHttpFailure(String result) {
				LogUtil.log(TAG, "onHttpFailure " + result);
			}
		});
	}

	/**
	 * 通知点击事件的处理方法。
	 * 
	 * @param context
	 *            BroadcastReceiver执行的Context
	 * @param title
	 *            推送的通知的标题
	 * @param description
	 *            推送的通知的描述
	 * @param customContentString
	 *            自定义内容
	 */
	@Override
	public void onNotificationClicked(Context context, String title,
			String description, String customContentString) {
		String notifyString = "通知点击 title=\"" + title + "\" description=\""
				+ description + "\" customContent=" + customContentString;
		LogUtil.log(TAG, notifyString);

		// 自定义内容获取方式，mykey对应自定义内容中设置的键
		if (!TextUtils.isEmpty(customContentString)) {
			JSONObject customJson = null;
			try {
				// Malformed custom content only prints a stack trace; the click has no other
				// effect here.
				customJson = new JSONObject(customContentString);
				if (customJson.isNull("mykey")) {
					customJson.getString("mykey");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * setTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码
	 * @param sucessTags
	 *            设置成功的tag
	 * @param failTags
	 *            设置失败的tag
	 * @param requestId
	 *            请求的id
	 */
	@Override
	public void onSetTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {
		String responseString = "onSetTags errorCode=" + errorCode
				+ " sucessTags=" + sucessTags + " failTags=" + failTags
				+ " requestId=" + requestId;
		// Tag callbacks only log their results; no state is changed.
		LogUtil.log(TAG, responseString);
	}

	/**
	 * delTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码
	 * @param sucessTags
	 *            成功删除的tag
	 * @param failTags
	 *            删除失败的tag
	 * @param requestId
	 *            请求的id
	 */
	@Override
	public void onDelTags(Context context, int errorCode,
			List<String> sucessTags, List<String> failTags, String requestId) {
		String responseString = "onDelTags errorCode=" + errorCode
				+ " sucessTags=" + sucessTags + " failTags=" + failTags
				+ " requestId=" + requestId;
		LogUtil.log(TAG, responseString);
	}

	/**
	 * listTags() 的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码
	 * @param tags
	 *            当前应用设置的所有tag。
	 * @param requestId
	 *            请求的id
	 */
	@Override
	public void onListTags(Context context, int errorCode, List<String> tags,
			String requestId) {
		String responseString = "onListTags errorCode=" + errorCode + " tags="
				+ tags;
		LogUtil.log(TAG, responseString);
	}

	/**
	 * 解绑定的回调函数。
	 * 
	 * @param context
	 *            上下文
	 * @param errorCode
	 *            错误码。0表示解绑定成功
	 * @param requestId
	 *            请求的id
	 */
	@Override
	public void onUnbind(Context context, int errorCode, String requestId) {
		String responseString = "onUnbind errorCode=" + errorCode
				+ " requestId = " + requestId;
		LogUtil.log(TAG, responseString);
		// Only a successful unbind clears the persisted flag; the ids in BabyData are left as they
		// are.
		if (errorCode == 0) {
			// 解绑定成功
			Utils.setBind(context, false);
		}
	}

	/**
	 * 更新报警电话列表、关注电话、轨迹设置、报警设置、宝宝日常模式时间段
	 * 
	 * @param content
	 *            同步结果，以";"分隔的各段
	 * @return 解析失败时返回false
	 */
	private boolean updateContent(Context context, String content) {
		String key_num;
		String report_time;
		String sleep_time;
		String sos_number;
		String alarm;
		String alarm_sms;
		String allow;
		String sleep_time_temp;
		String fence_data;
		String currentLookAddr;

		List<String> email_list = new ArrayList<String>();
		List<String> number_list = new ArrayList<String>();
		// The static maps are cleared before parsing, so a reply that fails part way leaves them
		// holding only the entries parsed so far.
		Utils.number_email.clear();
		Utils.email_number.clear();

		String[] strcmd;
		String temp;
		int i = 0;
		try {
			// Segments are read by position and segment 0 is skipped; any segment or field that is
			// missing throws IndexOutOfBoundsException, which the catch below turns into false.
			strcmd = content.split(";");
			// the first segment is skipped
			i++;
			// In segment 1, comma fields 1 to 5 after the colon become the maximum report, rest,
			// allowed-number, alarm and fence values; field 0 is not used.
			temp = strcmd[i++].split(":")[1];
			String[] limits = temp.split(",");
			temp = strcmd[i++];
			String[] baby_info = temp.split(":");
			SharedPreferences sp = context.getSharedPreferences(Utils.PREFERENCE_NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sp.edit();
			// Example: segment "x:111,a@b:222" maps 111 to a@b and a@b to 111, and maps 222 to ""
			// because "222" has no comma; number_list becomes [111, 222] and email_list [a@b].
			for (int j = 1; j < baby_info.length; j++) {
				String[] s = baby_info[j].split(",");
				if (s.length == 1) {
					Utils.number_email.put(s[0], "");
					number_list.add(s[0]);
				} else {
					if (!TextUtils.isEmpty(s[0]) && !"null".equals(s[0])) {
						Utils.number_email.put(s[0], s[1]);
					}
					if (!TextUtils.isEmpty(s[1]) && !"null".equals(s[1])) {
						Utils.email_number.put(s[1], s[0]);
						email_list.add(s[1]);
					}
					number_list.add(s[0]);
				}
			}
			// All preferences go through one editor and are committed only after the baby list is
			// added, so a failure before the commit stores none of them.
			Utils.putStringList(editor, Utils.PRE_KEY_MASTER, number_list);
			Utils.putStringList(editor, Utils.PRE_KEY_MASTER_EMAIL, email_list);
			editor.putInt(Utils.PRE_KEY_MAX_REPORT_RANGE, Integer.valueOf(limits[1]));
			editor.putInt(Utils.PRE_KEY_MAX_REST_RANGE, Integer.valueOf(limits[2]));
			editor.putInt(Utils.PRE_KEY_MAX_ALLOW_NUMBER, Integer.valueOf(limits[3]));
			editor.putInt(Utils.PRE_KEY_MAX_ALARM_RANGE, Integer.valueOf(limits[4]));
			editor.putInt(Utils.PRE_KEY_MAX_FENCE_NUMBER, Integer.valueOf(limits[5]));

			temp = strcmd[i++];
			String[] userNum = temp.split(":");
			List<String> all_baby_number_list = new ArrayList<String>();
			{
				// In segment 3 each colon-separated entry is a baby record, and only its first
				// comma field, the number, is kept.
				for (int j = 1; j < userNum.length; j++) {
					all_baby_number_list.add(userNum[j].split(",")[0]);
				}
			}
			String currentLoginAddr = Utils.getLoginAddr(context);
			
			currentLookAddr = Utils.getCurrentBabyAddr(context, currentLoginAddr);
			// With no baby selected for this login, the first listed baby becomes the selection;
			// either way the selection is written under the login address as its key.
			if(TextUtils.isEmpty(currentLookAddr)){
				currentLookAddr = userNum[1].split(",")[0];
				editor.putString(currentLoginAddr, userNum[1].split(",")[0]);
			}
			else{
				editor.putString(currentLoginAddr, currentLookAddr);
			}
			Utils.putStringList(editor, Utils.PRE_KEY_ALL_BABY_NUMBER, all_baby_number_list);
			editor.commit();
			
			// The next seven segments are "label:value" pairs in fixed order: key number, report
			// time, sleep time, SOS number, allow list, alarm list and alarm SMS.
			temp = strcmd[i++];
			key_num = temp.split(":")[1];
			temp = strcmd[i++];
			report_time = temp.split(":")[1];
			temp = strcmd[i++];
			sleep_time = temp.split(":")[1];
			temp = strcmd[i++];
			sos_number = temp.split(":")[1];
			temp = strcmd[i++];
			allow = temp.split(":")[1];
			temp = strcmd[i++];
			alarm = temp.split(":")[1];
			temp = strcmd[i++];
			alarm_sms = temp.split(":")[1];
			// The last two segments are kept whole; their labels are removed further down.
			sleep_time_temp = strcmd[i++];
			fence_data = strcmd[i++];
		} catch (IndexOutOfBoundsException e) {
			LogUtil.log(TAG, e.getMessage().toString());
			return false;
		}

		
		BabyData babyData = BabyMainApplication.getInstance().getBabyData();
		// A change is broadcast only when an earlier value exists and differs; e.g. a stored
		// report time "30" and a new "60" send action "report" with data "60", while an empty
		// stored value sends nothing.
		if (!TextUtils.isEmpty(babyData.getKeyNumber()) && 
				!babyData.getKeyNumber().equals(key_num)) {
			LogUtil.log(TAG, "key number set change ");
			Intent intent = new Intent();
			intent.setAction("key_num");
			intent.putExtra("data", key_num);
			context.sendBroadcast(intent);
		}
		if (!TextUtils.isEmpty(babyData.getReportTime()) && 
				!babyData.getReportTime().equals(report_time)) {
			LogUtil.log(TAG, "report time set change");
			Intent intent = new Intent();
			intent.setAction("report");
			intent.putExtra("data", report_time);
			context.sendBroadcast(intent);
		}
		if (!TextUtils.isEmpty(babyData.getRestTime()) && 
				!babyData.getRestTime().equals(sleep_time)) {
			LogUtil.log(TAG, "RestTime set change");
			Intent intent = new Intent();
			intent.setAction("rest_time");
			intent.putExtra("data", sleep_time);
			context.sendBroadcast(intent);
		}
		if (!TextUtils.isEmpty(babyData.getSosNumber()) && 
				!babyData.getSosNumber().equals(sos_number)) {
			LogUtil.log(TAG, "SosNumber set change");
			Intent intent = new Intent();
			intent.setAction("sos");
			intent.putExtra("data", sos_number);
			context.sendBroadcast(intent);
		}
		if (!TextUtils.isEmpty(babyData.getAlarmList()) && 
				!babyData.getAlarmList().equals(alarm)) {
			LogUtil.log(TAG, "AlarmList set change");
			Intent intent = new Intent();
			intent.setAction("alarm");
			intent.putExtra("data", alarm);
			context.sendBroadcast(intent);
		}
		if (!TextUtils.isEmpty(babyData.getAlarmSms()) && 
				!babyData.getAlarmSms().equals(alarm_sms)) {
			LogUtil.log(TAG, "AlarmSms set change");
			Intent intent = new Intent();
			intent.setAction("alarm_sms");
			intent.putExtra("data", alarm_sms);
			context.sendBroadcast(intent);
		}
		if (!TextUtils.isEmpty(babyData.getAllowNumber()) && 
				!babyData.getAllowNumber().equals(allow)) {
			LogUtil.log(TAG, "AllowNumber set change");
			Intent intent = new Intent();
			intent.setAction("allow");
			intent.putExtra("data", allow);
			context.sendBroadcast(intent);
		}

		// The literal string "null" marks an unset field, so that column is left out of the new
		// config row.
		ContentValues values = new ContentValues();
		if (!"null".equals(report_time)) {
			values.put("report_time", report_time);
		}
		if (!"null".equals(sleep_time)) {
			if(sleep_time != null)
				values.put("sleep_time", sleep_time);
		}
		if (!"null".equals(sos_number)) {
			values.put("sos_number", sos_number);
		}
		if(allow.compareTo("null") != 0){
			values.put("allow", allow);
		}
		if (!"null".equals(alarm)) {
			values.put("alarm", alarm);
		}
		if(alarm_sms.compareTo("null") != 0){
			values.put("alarm_sms", alarm_sms);
		}
		
		if(!TextUtils.isEmpty(sleep_time_temp)){
			// Everything after the first colon is stored, so the label is dropped while any later
			// colons in the value are kept.
			values.put("sleep_time_temp", sleep_time_temp.substring(sleep_time_temp.indexOf(":") + 1));
		}
		values.put("phone_num", currentLookAddr);
		values.put("key_num", key_num);

		// Both tables are emptied before the single config row is inserted, so after a sync they
		// hold only its data.
		context.getContentResolver().delete(LocationDB.ConfigColumns.CONFIG_CONTENT_URI, null, null);
		context.getContentResolver().delete(LocationDB.FenceColumns.FENCE_CONTENT_URI, null, null);
		context.getContentResolver().insert(LocationDB.ConfigColumns.CONFIG_CONTENT_URI, values);

		// A fence value of "null" means no fences, and the fence table stays empty.
		if (fence_data.split(":")[1].equals("null")) {
			return true;
		}
		String[] arrayFence = fence_data.split(":");
		for (int j = 1; j < arrayFence.length; j++) {
			// Each fence is a comma record with nine required fields; a tenth field adds a number
			// and an eleventh adds an email.
			String[] subFence = arrayFence[j].split(",");
			values.clear();
			values.put("fence_id", subFence[0]);
			values.put("fence_name", subFence[1]);
			values.put("baby_num", subFence[2]);
			values.put("longitud", subFence[3]);
			values.put("latitud", subFence[4]);
			values.put("radius", subFence[5]);
			values.put("status", subFence[6]);
			values.put("condition", subFence[7]);
			values.put("type", subFence[8]);
			if (subFence.length >= 10)
				values.put("number", subFence[9]);
			if (subFence.length == 11)
				values.put("email", subFence[10]);
			context.getContentResolver().insert(LocationDB.FenceColumns.FENCE_CONTENT_URI, values);
		}
		
		return true;
	}

	/**
	 * Performs one sync request per REQSYNC push and keeps the receiver's context for preferences,
	 * the database and toasts.
	 */
	private class ReqSyncThread extends Thread {
		Context context;

		public ReqSyncThread(Context context) {
			this.context = context;
		}

		@Override
		public void run() {
			// A looper is prepared because the toasts below are created on this background thread.
			Looper.prepare();
			String result = null;
			try {
				BabyData babyData = BabyMainApplication.getInstance().getBabyData();
				String loginUser = null;
				String loginPwd = null;
				
				// After a master change the login is the first comma field of the key number, and
				// the password is its last six characters, e.g. "12345678901" gives "678901".
				if(babyData.isMasterChanged()){
					loginUser = babyData.getKeyNumber().split(",")[0];
					loginPwd = loginUser.substring(loginUser.length() - 6);
				}
				else{
					loginUser = Utils.getLoginAddr(context);
					loginPwd = Utils.getBabyPassword(context);
				}
				// Without a login user the thread returns before any request or toast, so its
				// looper is never run.
				if(TextUtils.isEmpty(loginUser)){
					return ;
				}
				String terminalCode = Utils.getCurrentBabyAddr(context, Utils.getLoginAddr(context));
				// The request is a plain comma-separated command: prefix, user, password, then the
				// selected terminal number.
				String upload_string = "HFWAPK--REQSYNC,"
						+ loginUser + "," + loginPwd + "," + terminalCode;
				result = HttpUtil.PostData(upload_string,
						Utils.getHttpUrl(context));

			} catch (Exception e) {
				// Any exception is reported to CrashHandler and leaves result null, which shows
				// the generic error toast below.
				CrashHandler.getInstance().handleException(e, Utils.EXCEPTION_CATCHED);
				e.printStackTrace();
			}
			if (result == null) {
				// 意外错误
				Toast.makeText(context, R.string.error1, Toast.LENGTH_LONG)
						.show();
			} else if (result.startsWith("HFWAPK--REQSYNC")) {
				// Only a reply with the REQSYNC prefix is parsed; on success Utils.setBabyData is
				// called after the preferences and tables have been written.
				if (updateContent(context, result)) {
					LogUtil.log(TAG, "req sync Success ");
					Utils.setBabyData(context);
				} else {
					Toast.makeText(context, R.string.update_data_fail,
							Toast.LENGTH_LONG).show();
					// The failure path runs the looper itself and returns, so loopForToast does
					// not run twice.
					loopForToast();
					return;
				}
			} else if (result.startsWith("FAIL")) {
				// A "FAIL:text" reply shows the text after the first colon.
				Toast.makeText(context, result.split(":")[1],
						Toast.LENGTH_LONG).show();
			} else {
				// 意外错误
				Toast.makeText(context, R.string.update_data_fail,
						Toast.LENGTH_LONG).show();
			}
			loopForToast();
		}

		/**
		 * Runs this thread's looper long enough for a long toast to show and hide, then quits it,
		 * so the thread ends.
		 */
		private void loopForToast() {
			// The quit is posted before loop() starts, so it waits in this thread's queue and ends
			// the loop after five seconds.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					Looper.myLooper().quit();
				}
			}, 5000);
			Looper.loop();
		}
	}
}
