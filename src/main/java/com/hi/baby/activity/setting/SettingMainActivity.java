/*
 * Settings hub screen for the baby terminal. Each entry opens a settings activity, and one entry
 * runs a manual update check through UpdateService. On back or any menu item, the settings saved
 * in the config table are compared with the in-memory babyData. If they differ, the user is asked
 * to sync, and SettingThread sends the new values through the bound SmsService. Replies arrive as
 * handler messages or a "setting" broadcast and all end in dealWithResult. On SUCCESS it saves to
 * the database and finishes. Receivers and the service binding are set up in onStart and released
 * in onStop.
 */
package com.hi.baby.activity.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.hi.baby.R;
import com.hi.baby.activity.Base.BaseSettingUIActivity;
import com.hi.baby.activity.ChangeTerminalActivity;
import com.hi.baby.activity.OfflineMap;
import com.hi.baby.activity.Utils;
import com.hi.baby.application.BabyMainApplication;
import com.hi.baby.http.SmsService;
import com.hi.baby.http.UpdateService;
import com.hi.baby.model.BabyData;
import com.hi.baby.provider.LocationDB;

/**
 * 设置主界面 
 */
public class SettingMainActivity extends BaseSettingUIActivity
{

	//定义接受发送短信广播类
	HttpSendReceiver httpReceiver = null;
	/**
	 * Holds the value returned by sendHttpSetCmd; it is assigned on the SettingThread background
	 * thread, not the UI thread.
	 */
	private String smsContent = null;
	/**
	 * The exit/sync CustomDialog, rebuilt on every showAlertDialog call; its button listeners read
	 * this field at click time.
	 */
	private Dialog dialog = null;// 返回键要弹出的对话框
	private SoftWareUpdateReceiver softWareUpdateReceiver = null;
	private IntentFilter softUpdateFilter;
	/**
	 * Built in showUpdateAlertDialog and assigned before show(), so the button listeners that
	 * dismiss it never see null.
	 */
	private Dialog softUpdateDialog = null;// 软件升级对话框
	/**
	 * Reused by both update-dialog buttons; the local variable of the same name in onClick shadows
	 * it.
	 */
	private Intent serverIntent;
	private PushMessageReceiver mPushMessageReceiver;
	private Context mContext;
	/**
	 * Reacts only to the first back press (repeat count 0) by releasing the lock and closing the
	 * progress dialog; returning false still lets the dialog handle the key as usual.
	 */
	DialogInterface.OnKeyListener keylistener = new DialogInterface.OnKeyListener()
	{
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
		{
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
			{
				setLock(false);
				closeProgressDailog();
			}
			return false;
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		Log.v("Baby", "onCreate");
		mContext = this;
		// The layout must be in the container before setupViews, because setupViews looks up views
		// inside it.
		addToContainer(R.layout.settting_main_activity);
		setupViews();
		setTitleText("设置");
		
		Utils.setBabyData(this);
		
		// The power-saving hint appears only for G1 or V1 terminals that Utils reports as in
		// power-saving mode.
		if(("G1".equals(babyData.getVersion()) || "V1".equals(babyData.getVersion())) && Utils.isTerminalInSavePower(mContext))
		{
			showHintDialog(R.string.setting_shengdian);
		}
	}

	@Override
	protected void onStart()
	{
		Log.v("Baby", "onStart");

		// 绑定服务
		Intent intent = new Intent(this, SmsService.class);
		// Binding is asynchronous, so msgService stays null until onServiceConnected runs.
		bindService(intent, conn, Service.BIND_AUTO_CREATE);
		httpReceiver = new HttpSendReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("lab.sodino.sms.send");
		filter.addAction("lab.sodino.sms.delivery");
		// Priority 1000 places this receiver ahead of lower-priority receivers when the SMS result
		// broadcasts are ordered.
		filter.setPriority(1000);
		registerReceiver(httpReceiver, filter);
		
		mPushMessageReceiver = new PushMessageReceiver();
		IntentFilter pushfilter = new IntentFilter();
		pushfilter.addAction("setting");
		// No priority is set here, and the receiver calls abortBroadcast on "setting" intents, so
		// lower-priority receivers of an ordered broadcast do not get them.
		registerReceiver(mPushMessageReceiver, pushfilter);
		
		// 初始化软件升级广播接收器
		softWareUpdateReceiver = new SoftWareUpdateReceiver();
		softUpdateFilter = new IntentFilter();
		softUpdateFilter.addAction("update_soft");
		softUpdateFilter.addAction("no_update");
		softUpdateFilter.setPriority(1000);
		registerReceiver(softWareUpdateReceiver, softUpdateFilter);

		super.onStart();
	}

	@Override
	protected void onRestart()
	{

		super.onRestart();
		Log.v("Baby", "onRestart");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Any menu item runs the same unsaved-changes check as the back key.
		showAlertDialog();
		return false;
	}

	// 弹出升级提示
	private void showUpdateAlertDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		LayoutInflater factory = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.custom_dialog, null);
		
		TextView title = (TextView) view.findViewById(R.id.dialog_title);
		TextView msg = (TextView) view.findViewById(R.id.message);
		
		title.setText(R.string.update);
		msg.setText(R.string.soft_update);

		Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
		Button btnOk = (Button) view.findViewById(R.id.btn_ok);

		btnCancel.setText(R.string.next_start);
		btnOk.setText(R.string.update);

		builder.setView(view);

		btnCancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// "Next start" sends the stopserver action to UpdateService, while the OK button
				// sends downloadfile.
				serverIntent = new Intent(mContext, UpdateService.class);
				softUpdateDialog.dismiss();
				serverIntent.setAction("stopserver");
				startService(serverIntent);
			}
		});

		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				softUpdateDialog.dismiss();
				serverIntent = new Intent(mContext, UpdateService.class);
				serverIntent.setAction("downloadfile");
				startService(serverIntent);
			}
		});

		softUpdateDialog = builder.create();
		softUpdateDialog.show();
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		// The base class handles the message first, then the screen-specific cases below run; the
		// method always returns true.
		super.handleMessage(msg);
		switch (msg.what)
		{
			// Every error code follows the same path: close the progress dialog and show msg.obj
			// as text, so msg.obj must not be null here.
			case Utils.HANDLER_WHAT_NO_PUSH:
			case Utils.HANDLER_WHAT_NO_LOGIN_NUM:
			case Utils.HANDLER_WHAT_TERMINAL_OFF:
			case Utils.HANDLER_WHAT_HTTP_RET_NULL:
			case Utils.HANDLER_WHAT_HTTP_SERVER_ERROR:
			case Utils.HANDLER_WHAT_HTTP_RET_FOMAT_ERR:
			case Utils.HANDLER_WHAT_HTTP_RET_USER_UNREG:
			case Utils.HANDLER_WHAT_HTTP_RET_OTHER_ERR:
			case Utils.HANDLER_WHAT_HTTP_RET_SMS_ERROR:
			{
				closeProgressDailog();
				showHintDialog(msg.obj.toString());
				break;
			}
			// Both locks are set while the screen waits for the push result.
			case Utils.HANDLER_WHAT_WAIT_PUSH:
			{
				setLock(true);
				setLockB(true);
				break;
			}
			// The status string still contains WAITING when the timeout hits, so only the timeout
			// hint is shown; any other status, such as one containing SUCCESS, is parsed by
			// dealWithResult.
			case Utils.HANDLER_TIMEOUT_CHECK:
			{
				String result = msg.obj.toString();
				// 仍在等待时直接显示设置超时提示
				if(result.contains("WAITING") )
				{
					showHintDialog(R.string.setting_timeout);
				}
				else
				dealWithResult(result);
				break;
			}
			// WAITING re-shows progress only when bUpdateProgressBar() is true; otherwise WAITING
			// reaches dealWithResult, which matches none of its branches and does nothing.
			case Utils.HANDLER_MID_CHECK:
			{
				String result = msg.obj.toString();
				//判断progress Dialog是否存在
				if(result.contains("WAITING") && bUpdateProgressBar())
				{
					showProgressDialog(R.string.setting_wait_again);
				}
				else
					dealWithResult(result);
				break;				
			}
			case Utils.HANDLER_SHOW_MSG:
			{
				showHintDialog(msg.obj.toString());
				break;
			}
		}
		return true;
	}

	// 设置界面元素
	private void setupViews()
	{
		// Every entry uses this activity as its listener, so all clicks are routed through onClick
		// below.
		findViewById(R.id.tv_anjianhaomashezhi).setOnClickListener(this);
		findViewById(R.id.tv_dingshidingweijiangeshezhi).setOnClickListener(this);
		findViewById(R.id.tv_xiumainshijianduanshezhi).setOnClickListener(this);
		findViewById(R.id.tv_soshaomashezhi).setOnClickListener(this);
		findViewById(R.id.tv_huruhaomabaimingdanshezhi).setOnClickListener(this);
		findViewById(R.id.tv_naozhongshezhi).setOnClickListener(this);
		findViewById(R.id.tv_gaojingduanxinshezhi).setOnClickListener(this);
		findViewById(R.id.tv_lixianditu).setOnClickListener(this);
		findViewById(R.id.tv_jianchagengxin).setOnClickListener(this);
		
		TextView tvShengdian = (TextView) findViewById(R.id.tv_shengdianshezhi);
		View tvLineView = findViewById(R.id.shengdian_line);
		// V1和G1的终端显示省电设置入口，否则不显示
		if("V1".equals(babyData.getVersion()) || "G1".equals(babyData.getVersion()))
		{
			tvShengdian.setVisibility(View.VISIBLE);
			tvLineView.setVisibility(View.VISIBLE);
			tvShengdian.setOnClickListener(this);
		}
		else
		{
			tvShengdian.setVisibility(View.GONE);
			tvLineView.setVisibility(View.GONE);
		}
		
	}
	
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		
		int id = v.getId();
		Class<?> activityClass = null;
		// Each entry maps to an activity class; the update-check case leaves activityClass null,
		// so no screen is opened for it.
		switch(id)
		{
		case R.id.tv_anjianhaomashezhi:
			activityClass = SettingAnJianHaoMaActivity.class;
			break;
		case R.id.tv_dingshidingweijiangeshezhi:
			activityClass = SettingReportLocation.class;
			break;
		case R.id.tv_xiumainshijianduanshezhi:
			activityClass = SettingRestTime.class;
			break;
		case R.id.tv_soshaomashezhi:
			activityClass = SettingSOSNumber.class;
			break;
		case R.id.tv_huruhaomabaimingdanshezhi:
			activityClass = SettingWhiteList.class;
			break;
		case R.id.tv_naozhongshezhi:
			activityClass = SettingAlarm.class;
			break;
		case R.id.tv_gaojingduanxinshezhi:
			activityClass = SettingAlarmSMS.class;
			break;
		case R.id.tv_shengdianshezhi:
			activityClass = SettingSavePower.class;
			break;
		case R.id.tv_lixianditu:
			activityClass = OfflineMap.class;
			break;
		case R.id.tv_jianchagengxin:
			// This progress dialog is closed by SoftWareUpdateReceiver when update_soft or
			// no_update arrives.
			showProgressDialog();
			// 检查升级
			Intent serverIntent = new Intent(this, UpdateService.class);
			serverIntent.setAction("checkversion_manual");
			startService(serverIntent);
			break;
		}
		
		if(activityClass != null)
		{
			Intent intent = new Intent(this, activityClass);
			startActivity(intent);
			overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);
		}
			
	}
	
	/**
	 * Rebuilds the last saved settings from the config table in the same seven-field,
	 * semicolon-separated order as getBabyNewData, so the two strings can be compared or sent
	 * field by field.
	 */
	private String getBabyOldData()
	{
		StringBuffer stringBuffer = new StringBuffer();
		
		stringBuffer.append(Utils.getDataFromDb(mContext, "key_num"));
		stringBuffer.append(";");
		stringBuffer.append(Utils.getDataFromDb(mContext, "report_time"));
		stringBuffer.append(";");
		stringBuffer.append(Utils.getDataFromDb(mContext, "sleep_time"));
		stringBuffer.append(";");
		stringBuffer.append(Utils.getDataFromDb(mContext, "sos_number"));
		stringBuffer.append(";");
		stringBuffer.append(Utils.getDataFromDb(mContext, "allow"));
		stringBuffer.append(";");
		stringBuffer.append(Utils.getDataFromDb(mContext, "alarm"));
		stringBuffer.append(";");
		stringBuffer.append(Utils.getDataFromDb(mContext, "alarm_sms"));
		
		return stringBuffer.toString();
	}
	
	/**
	 * Concatenation turns a null getter into the text "null", which would then differ from a
	 * stored value.
	 */
	private String getBabyNewData()
	{
		return babyData.getKeyNumber() + ";"
		+ babyData.getReportTime() + ";"
		+ babyData.getRestTime() + ";"
		+ babyData.getSosNumber() + ";"
		+ babyData.getAllowNumber() + ";"
		+ babyData.getAlarmList() + ";"
		+ babyData.getAlarmSms();
	}
	
	// 短信发送的广播再次接受
	private class HttpSendReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String actionName = intent.getAction();
			// The result code is the one set for this broadcast. Only the four SmsManager errors
			// unlock the screen, close the progress dialog and post a send-failure toast;
			// RESULT_OK is only logged.
			int resultCode = getResultCode();
			if (actionName.equals("lab.sodino.sms.send"))
			{
				switch (resultCode)
				{
					case Activity.RESULT_OK:
						Log.d("BabyLog", "BaseListUIActivity ACTION_SMS_SEND RESULT_OK ");
						break;
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					case SmsManager.RESULT_ERROR_NO_SERVICE:
					case SmsManager.RESULT_ERROR_NULL_PDU:
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						Log.d("BabyLog", "onReceive ACTION_SMS_SEND ERROR");
						
						closeProgressDailog();
						setLock(false);
						mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST,
								getString(R.string.sms_send_fail)).sendToTarget();
						break;
				}
			}
			else if (actionName.equals("lab.sodino.sms.delivery"))
			{
				// Delivery reports use the same failure handling as send reports.
				switch (getResultCode())
				{
					case Activity.RESULT_OK:
						Log.d("BabyLog", "ACTION_SMS_DELIVERY RESULT_OK ");
						break;
						
					case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
					case SmsManager.RESULT_ERROR_NO_SERVICE:
					case SmsManager.RESULT_ERROR_NULL_PDU:
					case SmsManager.RESULT_ERROR_RADIO_OFF:
						
						Log.d("BabyLog", "ACTION_SMS_DELIVERY ERROR ");
						closeProgressDailog();
						setLock(false);
						mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST,
								getString(R.string.sms_send_fail)).sendToTarget();
						
						
						break;
				}
			}
		}
	}
	
	public class PushMessageReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String msg = null;
			if (action != null)
			{
				if (action.equals("setting"))
				{
					// The "result" extra goes straight to dealWithResult, which calls contains on
					// it, so the extra must be present.
					msg = intent.getStringExtra("result");
					abortBroadcast();
					dealWithResult(msg);
				}
			}
		}

	}
	
	// 软件升级信息广播接收器
	private class SoftWareUpdateReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String actionName = intent.getAction();
			// update_soft closes the check's progress dialog and offers the upgrade; no_update
			// closes it and toasts that the version is newest.
			if ("update_soft".equals(actionName))
			{
				// 升级
				closeProgressDailog();
				showUpdateAlertDialog();
			}
			else if ("no_update".equals(actionName))
			{
				closeProgressDailog();
				Toast.makeText(mContext, R.string.version_is_newest, Toast.LENGTH_LONG).show();
			}
		}
	}
	
	// 回退设置线程
	private class SettingBackThread extends Thread
	{
		@Override
		public void run()
		{
			// Rollback payload: command prefix, baby address, password, then ",;" followed by the
			// seven saved fields from getBabyOldData.
			String httpContent = "HFWAPK--ROLLBACKSETTING," + Utils.getCurrentBabyAddr(mContext, Utils.getLoginAddr(mContext))
					+ "," + Utils.getBabyPassword(mContext) + ",;" + getBabyOldData();
			
			msgService.sendHttpSetBackCmd(httpContent);
		}
	}
	
	/**
	 * Set only by the ServiceConnection, so SettingThread relies on the bind from onStart having
	 * completed.
	 */
	protected SmsService msgService;
	
	//新接口的设置线程
	private class SettingThread extends Thread
	{
		public SettingThread()
		{
			// The constructor runs on the caller's thread, so the wait dialog is shown on the UI
			// thread before the background run starts.
			showProgressDialog(R.string.setting_wait);
		}
		public void run()
		{	
			String babyNumber = Utils.getCurrentBabyAddr(mContext, Utils.getLoginAddr(mContext));
			// Header fields are comma-separated, then ",;" separates them from the seven
			// semicolon-separated values of getBabyNewData.
			String httpContent = "HFWAPK--NEWSETTING,5.3.1," + babyData.getChannelId() + "," + babyData.getUserId() + "," + babyNumber + "," + Utils.getBabyPassword(mContext)
					+ ",;" + getBabyNewData();
			
			String checkContent = "HFWAPK--GETNEWSETTINGSTATUS,5.3.1," + babyData.getChannelId() + "," + babyData.getUserId() + "," + babyNumber;
			
			// The status query and timeout checking are handed to the base class before the send.
			setCheckContent(checkContent);
			setTimeOutCheck(true);
			// mBaseHandler is passed along, so results come back to this screen through
			// handleMessage.
			smsContent = msgService.sendHttpSetCmd(mBaseHandler, httpContent);
		}
	}
	
	/**
	 * Branch order matters. Any string containing SUCCESS wins first, ERROR must match exactly,
	 * and FAIL is matched by contains. For example, "FAIL:bad number" shows "bad number". Any
	 * other text, such as WAITING, changes nothing, and a null result throws.
	 */
	private void dealWithResult(String result)
	{
		if(result.contains("SUCCESS"))
		{
			// 下发成功
			setLock(false);
			closeProgressDailog();
			// Saving the new values makes the stored data match babyData, so the next exit check
			// finds no changes.
			saveDataDB();
			if(babyData.isbChangeShengdian())
				babyData.setbChangeShengdian(false);
			if(babyData.isbChangeAlarmSms())
				babyData.setbChangeAlarmSms(false);
			// When the master changed, ChangeTerminalActivity opens with a master-changed toast
			// instead of the success toast; the screen finishes in both cases.
			if(babyData.isMasterChanged())
			{
				babyData.setMasterChange(false);
				Intent intent = new Intent(this,ChangeTerminalActivity.class);
				startActivity(intent);
				
				getBaseHandler().obtainMessage(Utils.EVENT_SHOW_TOAST,
						mContext.getString(R.string.master_changed)).sendToTarget();
			}else {
				
				mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST, getString(R.string.set_cmd_success)).sendToTarget();
			}
			finish();
		}
		else if("ERROR".equals(result))
		{
			setLock(false);
			closeProgressDailog();
			showHintDialog(R.string.setting_success_data_error);
		}
		// 服务器返回失败信息
		else if(result.contains("FAIL"))
		{
			setLock(false);
			closeProgressDailog();
			String[] errorMsg = result.split(":");
			// Takes the text after the first colon, so a FAIL reply without a colon would throw.
			showHintDialog(errorMsg[1]);			
		}
	}
	
	private void saveDataDB()
	{
		// The table is cleared and one row is inserted, so the config holds a single row read back
		// by Utils.getDataFromDb.
		getContentResolver().delete(LocationDB.ConfigColumns.CONFIG_CONTENT_URI, null,
				null);

		// This local shadows the babyData field and reads the application-wide instance.
		BabyData babyData = BabyMainApplication.getInstance().getBabyData();

		ContentValues values = new ContentValues();
		values.put("phone_num", Utils.getCurrentBabyAddr(this,
				Utils.getLoginAddr(this)));
		values.put("report_time", babyData.getReportTime());
		values.put("sleep_time", babyData.getRestTime());
		values.put("sos_number", babyData.getSosNumber());
		values.put("allow", babyData.getAllowNumber());
		values.put("alarm", babyData.getAlarmList());
		values.put("alarm_sms", babyData.getAlarmSms());
		values.put("key_num", babyData.getKeyNumber());
		getContentResolver().insert(LocationDB.ConfigColumns.CONFIG_CONTENT_URI, values);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The exit check runs and the key is still passed on to super.onKeyDown.
			showAlertDialog();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void showAlertDialog() {
		
		// A previous exit dialog that is still showing is dismissed before a new one is built.
		if (dialog != null && dialog.isShowing() && !isFinishing()) {
			dialog.dismiss();
		}
		
		// Demo mode skips the comparison and leaves immediately.
		if (BabyMainApplication.getInstance().isDemo()) {
			finish();
		} else {
			// 判断设置项是否修改，如果有修改则提醒
			String keyNumber = Utils.getDataFromDb(mContext, "key_num");
			String reportTime = Utils.getDataFromDb(mContext, "report_time");
			String sleepTime = Utils.getDataFromDb(mContext, "sleep_time");
			String sosNumber = Utils.getDataFromDb(mContext, "sos_number");
			String allowNumber = Utils.getDataFromDb(mContext, "allow");
			String alarmTime = Utils.getDataFromDb(mContext, "alarm");
			String alarmSms = Utils.getDataFromDb(mContext, "alarm_sms");
			
			StringBuffer oldBabyData = new StringBuffer();

			oldBabyData.append(keyNumber).append(";").append(reportTime).append(
					";").append(sleepTime).append(";").append(
					sosNumber).append(";").append(allowNumber)
					.append(";").append(alarmTime).append(";")
					.append(alarmSms);
			
			// The whole-string comparison ignores case; if the strings are equal, nothing changed
			// and the screen finishes without asking.
			if (oldBabyData.toString().equalsIgnoreCase(getBabyNewData())) {
				finish();
			} else {
				StringBuilder msgBuilder = new StringBuilder();
				msgBuilder.append(getString(R.string.save_before_exit));
				// Each non-empty in-memory field that differs from its stored value adds its
				// quoted name and a comma. For example, a report time of "60" against a stored
				// "30" lists the interval setting. A field emptied in memory is never listed, even
				// though the whole-string check found a change.
				if (!TextUtils.isEmpty(babyData.getKeyNumber())
						&& !babyData.getKeyNumber().equals(keyNumber)) {
					msgBuilder.append("\"").append("按键号码设置").append("\",");
				}
				if (!TextUtils.isEmpty(babyData.getReportTime())
						&& !babyData.getReportTime().equals(reportTime)) {
					msgBuilder.append("\"").append("定时定位间隔设置").append("\",");
				}
				if (!TextUtils.isEmpty(babyData.getRestTime())
						&& !babyData.getRestTime().equals(sleepTime)) {
					msgBuilder.append("\"").append("休眠时间段设置").append("\",");
				}
				if (!TextUtils.isEmpty(babyData.getSosNumber())
						&& !babyData.getSosNumber().equals(sosNumber)) {
					msgBuilder.append("\"").append("SOS号码设置").append("\",");
				}
				if (!TextUtils.isEmpty(babyData.getAllowNumber())
						&& !babyData.getAllowNumber().equals(allowNumber)) {
					msgBuilder.append("\"").append("呼入号码白名单设置").append("\",");
				}
				if (!TextUtils.isEmpty(babyData.getAlarmList())
						&& !babyData.getAlarmList().equals(alarmTime)) {
					msgBuilder.append("\"").append("闹钟设置").append("\",");
				}
				// The alarm SMS value is shared by the power-saving and alarm-SMS screens, so the
				// change flags decide which name or names appear.
				if (!TextUtils.isEmpty(babyData.getAlarmSms())
						&& !babyData.getAlarmSms().equals(alarmSms)) {
					if(babyData.isbChangeShengdian())
						msgBuilder.append("\"").append("省电设置").append("\",");
					
					if(babyData.isbChangeAlarmSms())
						msgBuilder.append("\"").append("告警短信设置").append("\",");
				}
				msgBuilder.append(getString(R.string.save_before_exit_end));
				// OK dismisses the dialog and starts SettingThread to sync; cancel clears both
				// change flags and finishes without saving.
				dialog = new CustomDialog(this, R.string.app_name, msgBuilder
					.toString(), new CustomDialog.OnOKButtonClickListener() {
					@Override
					public void onClick() {
						dialog.dismiss();
						new SettingThread().start();
					}
				}, new CustomDialog.OnCancelButtonClickListener() {

					@Override
					public void onClick() {
						
						//取消修改省电设置后，要还原
						if(babyData.isbChangeShengdian())
							babyData.setbChangeShengdian(false);
						if(babyData.isbChangeAlarmSms())
							babyData.setbChangeAlarmSms(false);
						
						finish();
						dialog.dismiss();
					}

				});
				((CustomDialog) dialog).setButtonString("同步","取消同步");
				dialog.show();
				// Touching outside must not close the prompt; the user has to pick sync or cancel.
				dialog.setCanceledOnTouchOutside(false);
			}
		}
	}
		
	ServiceConnection conn = new ServiceConnection()
	{
		public void onServiceDisconnected(ComponentName name) {
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			SmsService.MsgBinder binder = (SmsService.MsgBinder) service;
			// The binder is cast to SmsService.MsgBinder to reach the service instance; a
			// disconnect leaves msgService as it was.
			msgService = binder.getService();
		}
	};
	
	@Override
	protected void onStop()
	{
		
		super.onStop();
		Log.v("Baby", "onStop");
		// Stopping releases the lock and progress dialog, then unbinds and unregisters everything
		// from onStart; any exception, such as a receiver that is no longer registered, is
		// swallowed.
		setLock(false);
		try
		{
			closeProgressDailog();
			unbindService(conn);
			unregisterReceiver(httpReceiver);
			unregisterReceiver(mPushMessageReceiver);
			unregisterReceiver(softWareUpdateReceiver);
		}catch(Exception e)
		{}
	}
}
