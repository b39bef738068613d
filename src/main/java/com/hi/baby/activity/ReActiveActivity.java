/*
 * Lets the user activate an account using a terminal number and a supervisor number that arrive in
 * the launch intent's "body" extra and cannot be edited. Pressing the function button validates
 * both numbers. It then shows a wait dialog and posts an activation command from a worker thread
 * through msgService. Once handleMessage sees EVENT_MESSAGE_SENT_DONE, a receiver for
 * INTENT_ACT_ACTIVATE is registered, and onDestroy unregisters it. That receiver closes the dialog
 * and ends the flow: on success it finishes and opens the next screens, and on error it shows a
 * dialog.
 */
package com.hi.baby.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.hi.baby.R;
import com.hi.baby.activity.Base.BaseUIActivity;
import com.hi.baby.utils.LogUtil;
import com.hi.baby.utils.StringUtil;

public class ReActiveActivity extends BaseUIActivity {
	private EditText mETTerminalNum, mETSpervisorNum;
	private PushMessageReceiver mPushMessageReceiver;
	/**
	 * Keeps the launch intent's action; when it is non-null, a successful activation also starts
	 * Map2Activity with ACK_EXIT.
	 */
	private String intentAction = null;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.reactive_activity);
		setBackgroundImage(R.drawable.login_bg);
		setupFunctionButton(getString(R.string.active), null);
		setTitle("激活账号");
		
		mETTerminalNum = (EditText)findViewById(R.id.et_terminal_number);
		mETSpervisorNum = (EditText)findViewById(R.id.et_supervisor_number);
		Intent intent = getIntent();
		if (intent == null) {
			getBaseHandler().obtainMessage(Utils.EVENT_SHOW_TOAST, "服务器没有返回激活信息，无法激活账号").sendToTarget();
		}
		if (intent.getAction() != null) {
			intentAction = intent.getAction();
		}
		// The body is expected as "terminal:supervisor", so "111:222" puts 111 in the terminal
		// field and 222 in the supervisor field.
		if(intent.hasExtra("body")) {//判断是否有附加信息
			String body=intent.getStringExtra("body");//获得短信内容
			mETTerminalNum.setText(body.split(":")[0]);
			mETSpervisorNum.setText(body.split(":")[1]);
		}
		// Both fields are disabled, so the values sent are always the ones taken from the intent.
		mETTerminalNum.setEnabled(false);
		mETSpervisorNum.setEnabled(false);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		
		if(v.getId()==R.id.btn_update)
			startActiveThread();
	}
	
	private void startActiveThread() {
		// Validation runs on the UI thread before any thread is created, so invalid input never
		// reaches the network call.
		if (doPrecheck()) {
			new ActiveThread(mBaseHandler).start();
		} else {
			getBaseHandler().obtainMessage(Utils.EVENT_SHOW_TOAST, "数据错误").sendToTarget();
		}
	}
	
	private class ActiveThread extends Thread {
		Handler mh;

		public ActiveThread(Handler handler) {
			mh = handler;
			// The constructor runs on the calling thread, so the wait dialog is already up before
			// run() starts.
			showProgressDialog(R.string.activate_wait);
		}

		@Override
		public void run() {
			try {
				String post;
				// With terminal 111 and supervisor 222 this yields
				// "HFWAPK--SYNCHRONIZATION,111,222,act".
				String format = "HFWAPK--SYNCHRONIZATION,%s,%s,act";
				String terminalNum = mETTerminalNum.getText().toString().trim();
				String supervisorNum = mETSpervisorNum.getText().toString().trim();
				post = String.format(format, terminalNum, supervisorNum);
				ReActiveActivity.this.mMessageType = Utils.MSG_TYPE_REQUEST_CALLBACK;
				msgService.sendHttpActiveCmd(mBaseHandler, post, terminalNum);
			} catch (Exception e) {
				// Any exception text is shown as a toast through the handler, because this code
				// runs off the UI thread.
				mh.obtainMessage(Utils.EVENT_SHOW_TOAST, e.toString()).sendToTarget();
			}

		}
	}
	
	/**
	 * Checks run in this order: terminal empty, supervisor empty, supervisor invalid, terminal
	 * invalid. The first failure toasts and focuses its field, and true is returned only when all
	 * four pass.
	 */
	private boolean doPrecheck() {
		boolean bisOK = false;
		if (TextUtils.isEmpty(mETTerminalNum.getText().toString().trim())) {
			this.getBaseHandler()
					.obtainMessage(Utils.EVENT_SHOW_TOAST,
							getString(R.string.pls_input_terminal))
					.sendToTarget();
			mETTerminalNum.requestFocus();
		} else if (TextUtils.isEmpty(mETSpervisorNum.getText().toString().trim())) {
			this.getBaseHandler()
					.obtainMessage(Utils.EVENT_SHOW_TOAST,
							getString(R.string.pls_input_master)).sendToTarget();
			mETSpervisorNum.requestFocus();
		} else if (!StringUtil.isPhoneNumberValid(mETSpervisorNum.getText()
				.toString().trim())) {
			this.getBaseHandler()
					.obtainMessage(Utils.EVENT_SHOW_TOAST,
							getString(R.string.master_invalid))
					.sendToTarget();
			mETSpervisorNum.requestFocus();
		} else if (!StringUtil.isPhoneNumberValid(mETTerminalNum.getText()
				.toString().trim())) {
			this.getBaseHandler()
					.obtainMessage(Utils.EVENT_SHOW_TOAST,
							getString(R.string.terminal_invalid))
					.sendToTarget();
			mETTerminalNum.requestFocus();
		} else
			bisOK = true;
		return bisOK;
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);
		switch(msg.what){
		case Utils.EVENT_MESSAGE_SENT_DONE: //短信发送成功
			this.getBaseHandler().obtainMessage(Utils.EVENT_SHOW_TOAST, "激活信息已经发出,请等待服务器反馈").sendToTarget();
			// The null check means repeated sent-done events register only one receiver.
			if (mPushMessageReceiver == null) {
				mPushMessageReceiver = new PushMessageReceiver();
				IntentFilter pushfilter = new IntentFilter();
				pushfilter.addAction(Utils.INTENT_ACT_ACTIVATE);
				registerReceiver(mPushMessageReceiver, pushfilter);
			}
			// The wait dialog is shown again while the server's activation broadcast is awaited.
			showProgressDialog(R.string.activate_wait);
			break;
		default:
		}
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		setLock(false);
		// The receiver exists only after a sent-done event, so it is unregistered only if one was
		// registered.
		if (mPushMessageReceiver != null) {
			unregisterReceiver(mPushMessageReceiver);
		}
	}
	
	public class PushMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && Utils.INTENT_ACT_ACTIVATE.equals(action)) {
				closeProgressDailog();
				// The dialog and lock are cleared for every activation broadcast, whatever its
				// result.
				setLock(false);
				String strExtra = intent.getStringExtra("result");
				LogUtil.log("ActiveActivity PushMessageReceiver ACT_PUSH："+strExtra);
				if ("SUCCESS".equals(strExtra)) {
					mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST, "激活成功，请重新登录").sendToTarget();
					// This stops lower-priority receivers of an ordered broadcast from also
					// handling the result.
					abortBroadcast();
					ReActiveActivity.this.setResult(RESULT_OK);
					ReActiveActivity.this.finish();
					// ChangeTerminalActivity is started in every success case, and Map2Activity
					// comes first only when the screen was launched with an action.
					if(intentAction!=null)
						ReActiveActivity.this.startActivity(new Intent(ReActiveActivity.this,
								Map2Activity.class).setAction(Utils.ACK_EXIT));
					Intent newIntent = new Intent(ReActiveActivity.this,
							ChangeTerminalActivity.class);
					startActivity(newIntent);
				} else if ("ERROR".equals(strExtra)) {
					showHintDialog("激活失败");
					abortBroadcast();
				}
			}
		}
	}
}
