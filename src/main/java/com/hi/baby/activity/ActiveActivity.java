/*
 * Second step of account setup: the screen takes a terminal number and a supervisor number from
 * its launch intent and sends an activation command over HTTP on a worker thread. The outcome does
 * not come back through that thread but as a broadcast with the INTENT_ACT_ACTIVATE action. A
 * receiver catches it only between onStart and onStop. Success returns RESULT_OK and closes the
 * screen, and an explicit "ERROR" shows a retry hint. The base handler reports "sent" and error
 * toasts back on the UI thread.
 */
package com.hi.baby.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.hi.baby.R;
import com.hi.baby.activity.Base.BaseUIActivity;
import com.hi.baby.utils.LogUtil;

public class ActiveActivity extends BaseUIActivity {

	/**
	 * Both numbers stay null if the launch intent lacks the matching extra, and doPrecheck then
	 * blocks activation.
	 */
	private String mTerminalNum;
    private String mSpervisorNum;
    private PushMessageReceiver mPushMessageReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		addToMainContainer(R.layout.active_activity);

		setBackgroundImage(R.drawable.login_bg);

		setupFunctionButton(getString(R.string.active), null);

		setupCloseButton(getString(R.string.active_later), null);
		
		setTitle("第二步：激活账号");

        Intent mi = getIntent();
        if (mi != null) {
            if (mi.hasExtra("terminal_number")) {
                mTerminalNum = mi.getStringExtra("terminal_number");
            }
            if (mi.hasExtra("spervisor_number")) {
                mSpervisorNum = mi.getStringExtra("spervisor_number");
            }
        }
		
	}
	
	@Override
	public void onClick(View v)
	{
		// The "activate later" close button also returns RESULT_OK, so the caller gets the same
		// result as after a successful activation.
		switch (v.getId()) {
		case R.id.btn_update:
			startActiveThread();
			break;
		case R.id.btn_close:
			setResult(Activity.RESULT_OK);
			finish();
			break;
		default:
			break;
		}
	}

	/**
	 * Start <code>ActiveThread</code> to send active request.
	 */
	private void startActiveThread() {
		// The progress dialog only appears once the check passes, because the ActiveThread
		// constructor opens it on the UI thread.
		if(doPrecheck()) {
			new ActiveThread(mBaseHandler).start();
		}
		else {
            Toast.makeText(this, "数据错误", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
        // onStop has normally unregistered and nulled the receiver already, so this check usually
        // finds null.
        setLock(false);
        if (mPushMessageReceiver != null) {
            unregisterReceiver(mPushMessageReceiver);
        }
	}
	
	@Override
	protected void onStart() {
		super.onStart();
        // Registering only when the field is null pairs each onStart with a single registration,
        // and onStop undoes it.
        if (mPushMessageReceiver == null) {
            mPushMessageReceiver = new PushMessageReceiver();
            IntentFilter pushfilter = new IntentFilter();
            pushfilter.addAction(Utils.INTENT_ACT_ACTIVATE);
            registerReceiver(mPushMessageReceiver, pushfilter);
        }
	}
	
	@Override
	protected void onStop() {
		super.onStop();
        setLock(false);
        if (mPushMessageReceiver != null) {
            unregisterReceiver(mPushMessageReceiver);
            mPushMessageReceiver = null;
        }
	}


    public class PushMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Any matching broadcast closes the progress dialog and releases the lock. Results
            // other than "SUCCESS" or "ERROR" then change nothing else on screen.
            if (action != null && Utils.INTENT_ACT_ACTIVATE.equals(action)) {
                closeProgressDailog();
                setLock(false);
                String strExtra = intent.getStringExtra("result");
                LogUtil.log("ActiveActivity PushMessageReceiver: " + strExtra);
                if ("SUCCESS".equals(strExtra)) {
                    mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST, "激活成功，请登录").sendToTarget();
                    // abortBroadcast only takes effect for ordered broadcasts, where it stops
                    // lower-priority receivers from seeing the result as well.
                    abortBroadcast();
                    ActiveActivity.this.setResult(Activity.RESULT_OK);
                    finish();
                }
                else if("ERROR".equals(strExtra)) {
                    showHintDialog("激活失败，请重试");
                    abortBroadcast();
                }
            }
        }
    }
	
	/**
	 * Check that both the terminal number and the supervisor number are set
	 * @return true if the data passed the precheck false otherwise
	 */
	private boolean doPrecheck(){
        // TextUtils.isEmpty counts null as empty, so a missing extra fails the check just like an
        // empty string does.
        return !(TextUtils.isEmpty(mTerminalNum) || TextUtils.isEmpty(mSpervisorNum));
	}

	private class ActiveThread extends Thread
	{
	    Handler mh;

	    public ActiveThread(Handler handler)
	    {
	    	mh = handler;
	        // Runs in the constructor, so the dialog opens on the thread that creates the worker,
	        // before start() is called.
	        showProgressDialog(R.string.activate_wait);
	    }

	    @Override
	    public void run()
	    {
	        try
	        {
	            final String ACTIVE_MSG_FORMAT = "HFWAPK--SYNCHRONIZATION,%s,%s,act";
	            // With terminal "123" and supervisor "456" this gives
	            // "HFWAPK--SYNCHRONIZATION,123,456,act".
	            final String msg = String.format(ACTIVE_MSG_FORMAT, mTerminalNum, mSpervisorNum);

                msgService.sendHttpActiveCmd(mBaseHandler, msg, mTerminalNum);

	            // Set only after sendHttpActiveCmd returns without throwing. An exception skips
	            // this line and goes to the toast below.
	            mMessageType = Utils.MSG_TYPE_REQUEST_CALLBACK;
	        }
	        catch (Exception e)
	        {
	            // Any failure is shown to the user as EVENT_SHOW_TOAST carrying the exception text.
	            mh.obtainMessage(Utils.EVENT_SHOW_TOAST, e.toString()).sendToTarget();
	        }
	    }
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The base class handles shared events such as EVENT_SHOW_TOAST first. The true return
		// value marks every message as consumed.
		super.handleMessage(msg);

        if (msg.what == Utils.EVENT_MESSAGE_SENT_DONE) {
            Toast.makeText(this, "激活信息已经发出,请等待服务器反馈", Toast.LENGTH_SHORT).show();
        }

		return true;
	}
}
