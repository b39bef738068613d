/*
 * Runs the first registration step. It pre-fills the terminal number and device code from the
 * launch intent, collects the master number, and can scan the device code with CaptureActivity.
 * After validation it needs non-empty push userId and channelId, restarting the push service up to
 * five times, then posts a register command through msgService with a timeout check. Server
 * replies pass through handleMessage. A success path logs the registration over HTTP, texts the
 * terminal and starts a two-minute no-response countdown, while a final SUCCESS opens
 * ActiveActivity with request 10. When that returns OK, the master number is passed back to the
 * caller. The activation receiver is registered in onStart and unregistered in onStop, so
 * broadcasts are handled only while the screen is started.
 */
package com.hi.baby.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.hi.baby.R;
import com.hi.baby.activity.Base.BaseUIActivity;
import com.hi.baby.application.BabyMainApplication;
import com.hi.baby.application.CrashHandler;
import com.hi.baby.http.HttpUtil;
import com.hi.baby.model.BabyData;
import com.hi.baby.utils.StringUtil;

import java.util.Timer;
import java.util.TimerTask;

import zxing.activity.CaptureActivity;

public class Regist2Activity extends BaseUIActivity {
	private EditText mETNumber, mETMeid, mETMasterNumber;
	private Button mBtnScanMeid;
	private TextView mSendStatus;
	/**
	 * This retry count is reset on each register press and raised for each push-service retry in
	 * handleMessage.
	 */
	private int counter = 0; // counter 用于计算注册重试的次数
	private PushMessageReceiver mPushMessageReceiver;
	/**
	 * The timer is replaced on every countdown, because a cancelled java.util.Timer cannot
	 * schedule new tasks.
	 */
	private Timer mTimer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The push service is started only when no binding exists yet, so it is not started twice.
		if (!Utils.hasBind(this)) 
			PushManager.startWork(this,
						 		  PushConstants.LOGIN_TYPE_API_KEY,
						 		  Utils.getMetaValue(this, "api_key"));
		
		addToMainContainer( R.layout.meid_intput2_activity );
		setupFunctionButton( getString(R.string.reg_new_user), R.string.reg_new_user );
		
		setBackgroundImage(R.drawable.login_bg);
		this.showButtons(true, false);
		this.setTitle("第一步：注册");
		
		mTimer = new Timer();
		mETNumber = (EditText) findViewById(R.id.ed_terminal_number);
		mETMeid = (EditText) findViewById(R.id.ed_meid);
		mETMasterNumber = (EditText) findViewById(R.id.ed_master_number);
		// 由 MEIDInputActivity 验证过的终端号码和设备编码
		mETNumber.setText(getIntent().getStringExtra("number"));
		mETMeid.setText(getIntent().getStringExtra("meid"));
		
		mBtnScanMeid = (Button) findViewById(R.id.btn_scan);
		mBtnScanMeid.setOnClickListener(this);
		mSendStatus = (TextView) findViewById(R.id.tv_status);
	}
	
	@Override
	protected void onStart() {
		mPushMessageReceiver = new PushMessageReceiver();
		IntentFilter pushfilter = new IntentFilter();
		pushfilter.addAction(Utils.INTENT_ACT_ACTIVATE);
		registerReceiver(mPushMessageReceiver, pushfilter);
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		setLock(false);
		if (mPushMessageReceiver != null) {
			unregisterReceiver(mPushMessageReceiver);
			// Setting the field to null lets onStart register a fresh receiver on the next start
			// without a leftover reference.
			mPushMessageReceiver = null;
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling the timer drops any pending countdown, so no status update runs after
		// destroy.
		mTimer.cancel();
	}
	
	private void startCountDown() {
		mTimer.cancel();
		mTimer = new Timer();
		// The task fires once after 120 * 1000 = 120000 ms (two minutes). It runs on the timer's
		// own thread, so the status text is set through runOnUiThread.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() {
					public void run() {
						setSMSSendMessage("儿童机无反应,请检查儿童机是否开机且能发送短信");
						mTimer.cancel();
					}
				});
			}
		}, 120 * 1000);
	}
	
	/*
	 * 重载OnClick事件
	 */
	public void onClick(View v){
		super.onClick( v );
		
		int id = v.getId();
		switch (id) {
		case R.id.btn_scan:
			Intent openCameraIntent = new Intent(this,CaptureActivity.class);
			startActivityForResult(openCameraIntent, Utils.INTENT_REQ_SCAN);
			break;
		default:
			try { 
				// A view without an Integer tag throws here into the empty catch, so such clicks
				// do nothing beyond super.onClick.
				int purpose = ((Integer)v.getTag()).intValue();
				if (id == R.id.btn_update && purpose == R.string.reg_new_user) {
					if (doPrecheck()) {
						setSMSSendMessage("");
						showProgressDialog(R.string.reg_wait);
						counter = 0; // 开始计数
						runRegThread();
					}
				}
			} catch (Exception ex) {}
		}
	}
	
	private String getRegContent( ) {
        // Fields in order: terminal number, master number, api key, secret key, fixed "3",
        // channelId, userId, literal "null".
        String format="HFWAPK--REGISTER,4,%s,%s,%s,%s,%s,%s,%s,%s";
		String apiKey = Utils.getMetaValue( this, "api_key");
		String secretKey = Utils.getMetaValue( this, "secret_key");
		BabyData babyData = BabyMainApplication.getInstance().getBabyData();
		String userId = babyData.getUserId();
		String channelId = babyData.getChannelId();
        return String.format(format, mETNumber.getText().toString().trim(), mETMasterNumber.getText().toString().trim(), apiKey, secretKey, "3", channelId, userId, "null");
	}
	
	private void runRegThread( ) {
		String uId = babyData.getUserId();
		String cId = babyData.getChannelId();
		
		// When either push id is empty, EVENT_PUSH_SERVICE_ERR is sent so handleMessage can
		// restart the push service and retry.
		if (!StringUtil.isEmptyString(uId) && !StringUtil.isEmptyString(cId))
			new RegThread(getRegContent()).start();
		else
			mBaseHandler.obtainMessage(Utils.EVENT_PUSH_SERVICE_ERR).sendToTarget();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request 10 is the one runActivite uses, so an OK activation returns the master number
		// under "number" and closes this screen.
		if (requestCode == 10
			&& resultCode == RESULT_OK ) {
			if (data == null) data = new Intent();
			data.putExtra("number", mETMasterNumber.getText().toString().trim());
			setResult(RESULT_OK, data);
			finish();
		} else if (requestCode == Utils.INTENT_REQ_SCAN && resultCode == RESULT_OK) {
			// The scanner's text comes back under "result" and replaces the device code field.
			mETMeid.setText(data.getExtras().getString("result"));
		}
	}
	
	private void setSMSSendMessage(String msg) {
		mSendStatus.setText(msg);
		mSendStatus.setTextColor(Color.RED);
	}
	
	/*
	 * 预检查输入合法性
	 */
	private boolean doPrecheck( ) {
		// Checks run in this order: master empty, master invalid, terminal empty, terminal
		// invalid. Only the first failure is reported and focused.
		boolean bOK = false;
		
		if (TextUtils.isEmpty(this.mETMasterNumber.getText().toString().trim())) {
			this.getBaseHandler().obtainMessage(Utils.EVENT_SHOW_TOAST, getString(R.string.please_input_master_number)).sendToTarget();
			mETMasterNumber.requestFocus();
		} else {
			String number = mETMasterNumber.getText().toString().trim();
			if (!StringUtil.isPhoneNumberValid(number)) {
				this.getBaseHandler().obtainMessage(Utils.EVENT_SHOW_TOAST, getString(R.string.master_invalid)).sendToTarget();
				mETMasterNumber.requestFocus();
			} else {
				if (TextUtils.isEmpty(this.mETNumber.getText().toString().trim())) {
					this.getBaseHandler().obtainMessage(Utils.EVENT_SHOW_TOAST, getString(R.string.please_input_terminal_number)).sendToTarget();;
					mETNumber.requestFocus();
				} else if (!StringUtil.isPhoneNumberValid(this.mETNumber.getText().toString().trim())) {
					this.getBaseHandler().obtainMessage( Utils.EVENT_SHOW_TOAST, getString(R.string.terminal_invalid)).sendToTarget();
					mETNumber.requestFocus();
				} else bOK = true;
			}
		}
		
		return bOK;
	}
	
	/* 
	 * 重载handleMessage()
	 */
	public boolean handleMessage( Message msg ) {
		switch(msg.what) {
		case Utils.HANDLER_SHOW_MSG: // 标识显示一个对话框来显示收到的消息
			 showHintDialog(msg.obj.toString());
			 return true;
		case Utils.EVENT_MESSAGE_SENT_DONE: // 短信发送成功
			setSMSSendMessage(getString(R.string.regist_msg_sent));
			mETNumber.setEnabled(false);
			// The terminal field is locked once the SMS is sent, so the number in the pending
			// registration cannot change, and the no-response countdown starts.
			startCountDown();
			break;
		case Utils.HANDLER_TIMEOUT_CHECK: // 标识用服务器注册返回的值
			String resp = msg.obj.toString();
			// WAITING at this point means the server has not answered, so the timeout dialog is
			// shown instead of a result.
			if (resp.contains("WAITING")) {
				showHintDialog(R.string.reg_timeout);
			} else {
				dealRegisterResult(resp);
			}
			break;
		case Utils.HANDLER_MID_CHECK: // 再次查询注册结果时返回的值
			String retryResp = msg.obj.toString();
			//等待注册完成
			if (retryResp.contains("WAITING") && bUpdateProgressBar()) {
				showProgressDialog(R.string.register_wait_again);
			} else {
				dealRegisterResult(retryResp);
			}
			break;
		case Utils.EVENT_PUSH_SERVICE_ERR: // 推送的 userId 或 channelId 为空
			// Starting from 0, retries run at counts 0 to 4, which makes five attempts. The sixth
			// error finds counter 5, shows the failure dialog and stops retrying.
			if( counter < 5 ) {
				 PushManager.startWork(
						 		this, 
						 		PushConstants.LOGIN_TYPE_API_KEY, 
						 		Utils.getMetaValue(this, "api_key"));
				 runRegThread();
				 counter += 1;
			} else if ( counter == 5 ) {
				showHintDialog(R.string.login_failure);
			}
			break;
		case Utils.HANDLER_WHAT_HTTP_RET_SUCCESS: // 上报注册信息并向儿童机发送注册短信
			new setRegisterResultThread().start();
			break;
		case Utils.HANDLER_WHAT_NO_PUSH:
			// 启动百度推送服务
			if (!Utils.hasBind(this)) {
				PushManager.startWork(this,
									  PushConstants.LOGIN_TYPE_API_KEY,
									  Utils.getMetaValue(this, "api_key"));
			}
			break;
		default:
		}
		
		// The base handler runs for every case except HANDLER_SHOW_MSG, which returns early.
		super.handleMessage(msg);
		return true;
	}
	
	//上报注册信息
	private class setRegisterResultThread extends Thread{
		public setRegisterResultThread () { }
		
		public void run() {
			String resp = null;
			// This logs the registration with the master number, server URL, a fixed device code,
			// the terminal number and both push ids.
			String strContent = "HFWAPK--LOGREGISTER,5.3.1,"
								+ mETMasterNumber.getText().toString().trim()
								+ ","
								+ "RG,"
								+ Utils.getHttpUrl(Regist2Activity.this)
								+ ","
								+ "11111111111111,"
								+ mETNumber.getText().toString().trim()
								+ ","
								+ babyData.getChannelId()
								+ ","
								+ babyData.getUserId()
								+ ","
								+ "1";
			try { 
				// An exception leaves resp null, which leads into the error branch below.
				resp = HttpUtil.PostData( strContent, Utils.getHttpUrl(Regist2Activity.this) );
			} catch (Exception ex) {
				CrashHandler.getInstance().handleException(ex, 1);
				ex.printStackTrace();
			}
			// On failure the dialog and lock are cleared and the message goes through the handler,
			// since this runs on a worker thread. On success the registration SMS goes to the
			// terminal.
			if ( resp == null ) {
				closeProgressDailog();
				setLock(false);
				mBaseHandler.obtainMessage(Utils.HANDLER_SHOW_MSG, getString(R.string.error1)).sendToTarget();
			} else sendMessageToTerminal();
		}
		
	}
	
	class RegThread extends Thread { // 注册方法，创建注册线程的类
		String content;

		public RegThread(String content) { 
			this.content = content;
		}

		public void run() {
			String strContent = "HFWAPK--GETACTIVATION,"
								+ mETNumber.getText().toString().trim()
								+ ","
								+ mETMasterNumber.getText().toString().trim();
			// The check content and timeout check are set before sendHttpRegCmd runs, so both are
			// in place for the reply.
			setCheckContent(strContent);  // 判断返回的内容是否是注册信息的校验信息
			setTimeOutCheck(true);// 开启超时检查
			msgService.sendHttpRegCmd(mBaseHandler, this.content);
		}
	}
	
	private void sendMessageToTerminal() {
		String number = mETNumber.getText().toString().trim();
		String meid = "11111111111111";
		this.mMessageType = Utils.MSG_TYPE_REQUEST_CALLBACK;
		BabyData babyData = BabyMainApplication.getInstance().getBabyData();
		String pushId = babyData.getUserId();
		String channelId = babyData.getChannelId();
		String httpURL = Utils.getHttpUrl(this);
		String serviceName = "1";
		// Example result: "RG,<url>,11111111111111,<terminal>,<channelId>,<userId>,1".
		String format = "RG,%s,%s,%s," +
				        "%s,%s,%s";
		String text = String.format(format, httpURL, meid, number, channelId, pushId, serviceName);
		boolean result = msgService.sendSMS(number, text, 0);
		// The locks are set only when sendSMS reports success.
		if (result) {
			setLock(true);
			setLockB(true);
		}
	}
	
	private void dealRegisterResult ( String resp ) { // 返回值处理
		// SUCCESS is tested first, so a reply containing both words counts as success.
		if (resp.contains("SUCCESS")) { // 返回结果为成功
			setLock(false);
			closeProgressDailog();
			getBaseHandler()
			.obtainMessage(Utils.EVENT_SHOW_TOAST_LONG, getString(R.string.reg_success))
			.sendToTarget();
			runActivite(); // 第二步：激活, 返回后把号码交回登录界面 (onActivityResult)
		} else if (resp.contains("FAIL")) { // 返回结果为失败 
			setLock(false);
			closeProgressDailog();
			// A failure reply is expected as "FAIL:reason", so "FAIL:busy" shows "busy".
			showHintDialog(resp.split(":")[1]);
		}
	}
	
	private void runActivite() {//激活
		Intent mi=new Intent();
    	mi.putExtra("terminal_number", mETNumber.getText().toString().trim());
    	mi.putExtra("spervisor_number", mETMasterNumber.getText().toString().trim());
    	mi.setClass(Regist2Activity.this, ActiveActivity.class);
    	// Request code 10 is matched in onActivityResult to hand the master number back.
    	startActivityForResult(mi, 10);
    }
	
	private void sendPush(boolean bSuc) {
		try{
			// The broadcast of action "reg" with a SUCCESS or FAIL result is sent about one second
			// later.
			Thread.sleep(1000);//暂停
			}catch (Exception e) {
			}
		Intent intent = new Intent();
		intent.setAction("reg");
		if( bSuc == true ) {
			intent.putExtra("result", "SUCCESS");
		} else {
			intent.putExtra("result", "FAIL");
		}
		sendBroadcast(intent);
		}
	
	public class PushMessageReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// The dialog closes for any broadcast this receiver gets, before the action is
				// checked.
				Regist2Activity.this.closeProgressDailog();
				if (action != null && Utils.INTENT_ACT_ACTIVATE.equals(action)) {
					abortBroadcast();
					String strExtra = intent.getStringExtra("result");
					// The broadcast's result text goes through the same SUCCESS/FAIL handling as
					// the HTTP replies.
					dealRegisterResult(strExtra);
				}
			}
	}
}
