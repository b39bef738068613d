package com.hi.baby.activity.Base;

import android.app.Activity;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.hi.baby.R;
import com.hi.baby.activity.Utils;
import com.hi.baby.http.SmsService;

/**
 * Base for single screens: one main panel, a function button (btn_update), a close button, a
 * status line and the optional help popup. It binds SmsService and reports the SMS it sends.
 * Shares base_list_ui_activity with BaseListUIActivity; the edit panel, btn_add and btn_cancel are
 * hidden.
 */
public class BaseUIActivity extends BaseActivity implements View.OnClickListener {

	protected Button btn_update;
	private Button mBtnClose;
	protected TextView mTVSettingStatus;
	private LinearLayout mPartStatus;
	private LinearLayout mPartMainContainer;

	// tag given to setupFunctionButton, put back on btn_update at every click
	private Integer mFunctionTag = null;

	protected String babyAddr = null;
	protected String babyPassword = null;
	protected String smsContent = null;
	protected String httpGetContent = null;

	protected SmsService msgService;
	// Utils.MSG_TYPE_REQUEST_CALLBACK: report the sent SMS with Utils.EVENT_MESSAGE_SENT_DONE
	protected int mMessageType = 0;

	private SmsSendReceiver mSmsSendReceiver;

	// help info
	private String helpInfo;
	private PopupWindow popupWindow;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getSupportActionBar().setBackgroundDrawable(
				getResources().getDrawable(R.drawable.setting_title_bg));

		babyAddr = Utils.getCurrentBabyAddr(this, Utils.getLoginAddr(this));
		babyPassword = Utils.getBabyPassword(this);

		setContentView(R.layout.base_list_ui_activity);

		btn_update = (Button) findViewById(R.id.btn_update);
		mBtnClose = (Button) findViewById(R.id.btn_close);
		btn_update.setOnClickListener(this);
		mBtnClose.setOnClickListener(this);

		findViewById(R.id.btn_add).setVisibility(View.GONE);
		findViewById(R.id.btn_cancel).setVisibility(View.GONE);
		findViewById(R.id.part_edit_body).setVisibility(View.GONE);
		findViewById(R.id.part_status_normal).setVisibility(View.GONE);

		mPartMainContainer = (LinearLayout) findViewById(R.id.part_main_container);
		mTVSettingStatus = (TextView) findViewById(R.id.status);
		// shown by the first setSettingStatus
		mPartStatus = (LinearLayout) findViewById(R.id.part_status);
		mPartStatus.setVisibility(View.GONE);
	}

	@Override
	protected void onStart() {
		super.onStart();
		bindService(new Intent(this, SmsService.class), conn, Service.BIND_AUTO_CREATE);
		mSmsSendReceiver = new SmsSendReceiver();
		registerReceiver(mSmsSendReceiver, new IntentFilter("lab.sodino.sms.send"));
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			unbindService(conn);
			unregisterReceiver(mSmsSendReceiver);
		} catch (Exception e) {
		}
	}

	ServiceConnection conn = new ServiceConnection() {
		public void onServiceDisconnected(ComponentName name) {
		}

		public void onServiceConnected(ComponentName name, IBinder service) {
			msgService = ((SmsService.MsgBinder) service).getService();
		}
	};

	public void addToMainContainer(int container_id) {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(container_id, null);
		if (layout != null) {
			mPartMainContainer.addView(layout);
		}
	}

	public void setupFunctionButton(String text, Integer tag) {
		btn_update.setText(text);
		btn_update.setTag(tag);
		mFunctionTag = tag;
	}

	public void setupCloseButton(String text, Integer tag) {
		mBtnClose.setText(text);
		mBtnClose.setTag(tag);
	}

	public void setFunctionButtonActive(boolean bActive) {
		btn_update.setEnabled(bActive);
	}

	public void showButtons(boolean bFunction, boolean bClose) {
		btn_update.setVisibility(bFunction ? View.VISIBLE : View.GONE);
		mBtnClose.setVisibility(bClose ? View.VISIBLE : View.GONE);
	}

	protected void setBackgroundImage(int id) {
		FrameLayout mMain = (FrameLayout) findViewById(R.id.main);
		mMain.setBackgroundResource(id);
	}

	public void setSettingStatus(String status) {
		if (status != null) {
			mTVSettingStatus.setText(status);
			mPartStatus.setVisibility(View.VISIBLE);
		}
	}

	public void setHelpInfo(String info) {
		helpInfo = info;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (helpInfo == null) {
			menu.removeItem(R.id.btn_help);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.help_btn_menu, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.btn_help) {
			showHelpPopUp();
		}
		return super.onOptionsItemSelected(item);
	}

	private void showHelpPopUp() {
		if (helpInfo != null) {
			View rootView = getWindow().getDecorView();
			TextView textView = new TextView(this);
			textView.setText(helpInfo);
			popupWindow = new PopupWindow(textView, LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			popupWindow.setWidth(rootView.getWidth() / 3 * 2);
			popupWindow.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.popup_info_bg));
			popupWindow.setFocusable(true);
			popupWindow.setTouchable(true);
			popupWindow.setOutsideTouchable(true);
			popupWindow.showAtLocation(rootView, Gravity.TOP, 100, 100);
		}
	}

	/**
	 * btn_close finishes. btn_update gets back the tag of setupFunctionButton (subclasses read it
	 * after this call: null or the Integer), or "double" on a fast repeated click, which the
	 * subclasses ignore.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_close:
				finish();
			break;
			case R.id.btn_update:
				v.setTag(Utils.isFastDoubleClick() ? "double" : mFunctionTag);
			break;
		}
	}

	/**
	 * 3: the command went to the terminal by SMS, wait for the push under the lock. Errors from
	 * SmsService and the lock timeout (20) close the progress dialog and show their text.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
			case Utils.HANDLER_WHAT_WAIT_PUSH:
				setLock(true);
			break;
			case Utils.HANDLER_WHAT_NO_PUSH:
			case Utils.HANDLER_WHAT_NO_LOGIN_NUM:
			case Utils.HANDLER_WHAT_TERMINAL_OFF:
			case Utils.HANDLER_WHAT_HTTP_RET_NULL:
			case Utils.HANDLER_WHAT_HTTP_SERVER_ERROR:
			case Utils.HANDLER_WHAT_HTTP_RET_FOMAT_ERR:
			case Utils.HANDLER_WHAT_HTTP_RET_USER_UNREG:
			case Utils.HANDLER_WHAT_HTTP_RET_OTHER_ERR:
			case Utils.HANDLER_WHAT_HTTP_RET_SMS_ERROR:
			case Utils.HANDLER_SHOW_MSG:
				closeProgressDailog();
				showHintDialog(msg.obj.toString());
			break;
		}
		return false;
	}

	// result of SmsService.sendSMS
	private class SmsSendReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			switch (getResultCode()) {
				case Activity.RESULT_OK:
					if (mMessageType == Utils.MSG_TYPE_REQUEST_CALLBACK) {
						mBaseHandler.obtainMessage(Utils.EVENT_MESSAGE_SENT_DONE).sendToTarget();
					}
				break;
				case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				case SmsManager.RESULT_ERROR_NO_SERVICE:
				case SmsManager.RESULT_ERROR_NULL_PDU:
				case SmsManager.RESULT_ERROR_RADIO_OFF:
					closeProgressDailog();
					setLock(false);
					mBaseHandler.obtainMessage(Utils.EVENT_SHOW_TOAST, getString(R.string.sms_send_fail)).sendToTarget();
				break;
			}
		}
	}
}
