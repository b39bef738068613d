/*
 * Lets the user change the account password. onCreate fills in the login number from
 * Utils.getLoginAddr. The OK button runs doPreCheck and then starts a ModifyPasswordThread, which
 * posts a comma-separated MODIFYPASSWORD request off the UI thread and reports back through
 * mBaseHandler to handleMessage. A SUCCESS reply opens ChangeTerminalActivity and finishes, and it
 * also starts Map2Activity with ACK_EXIT when the activity was launched with an intent action. A
 * FAIL reply shows the server's text. intentAction is the only state carried from the launch
 * intent to that success path.
 */
package com.hi.baby.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.hi.baby.R;
import com.hi.baby.activity.Base.BaseUIActivity;
import com.hi.baby.activity.ChangeTerminalActivity;
import com.hi.baby.activity.Map2Activity;
import com.hi.baby.activity.Utils;
import com.hi.baby.http.HttpUtil;
import com.hi.baby.utils.StringUtil;

public class ModifyPasswordActivity extends BaseUIActivity {
	private TextView mTVSetpStatus;
	private TextView mLoginNumber;
	private EditText mETNewPassword;
	private EditText mETOldPassword;
	private String mCode;
	/**
	 * Stays null unless the launching intent had an action; a non-null value makes a successful
	 * change also start Map2Activity with ACK_EXIT.
	 */
	private String intentAction = null ; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.modify_password_activity);
		setBackgroundImage(R.drawable.login_bg);
		setupFunctionButton(getString(R.string.button_ok), R.string.button_ok);
		showButtons(true, false);
		setTitle(getString(R.string.modify_password));
		mLoginNumber = (TextView) findViewById(R.id.et_login_number);
		mETOldPassword = (EditText) findViewById(R.id.et_old_password);
		mETNewPassword = (EditText) findViewById(R.id.et_new_password);
		mTVSetpStatus = (TextView) findViewById(R.id.tv_step_status);
		mTVSetpStatus.setVisibility(View.GONE);
		mLoginNumber.setText(Utils.getLoginAddr(this));
		Intent mi = getIntent();
		if (mi.getAction() != null) {
			intentAction = mi.getAction();
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		switch (v.getId()) {
		case R.id.btn_update:
			try {
				// The button tag holds the string id passed to setupFunctionButton, so only the OK
				// button starts a request; a missing or non-Integer tag throws inside the try and
				// nothing happens.
				if (((Integer) v.getTag()).intValue() == R.string.button_ok) {
					if (doPreCheck()) {
						// The thread's constructor calls showProgressDialog on the UI thread
						// before the thread starts.
						new ModifyPasswordThread(mBaseHandler).start();
					}
				}
			} catch (Exception e) {
			}
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only request code 12 with RESULT_OK is passed up: the trimmed login number goes back as
		// the "number" extra and this screen closes.
		if (requestCode == 12
				&& resultCode == RESULT_OK) {
			Intent mi = new Intent();
			mi.putExtra("number", mLoginNumber.getText().toString().trim());
			setResult(RESULT_OK, mi);
			finish();
		}
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, which picks the toast text and
	 * focuses the field to fix. For example, a valid number with both passwords empty reports only
	 * input_login_old_pwd. Returns true only when no check fired and resId stayed -1. All three
	 * values are trimmed first, so "abc " and "abc" count as the same password.
	 */
	private boolean doPreCheck() {
		boolean retCode = false;
		int resId = -1;
		String loginNumber = mLoginNumber.getText().toString().trim();
		String oldPassword = mETOldPassword.getText().toString().trim();
		String newPassword = mETNewPassword.getText().toString().trim();
		if (TextUtils.isEmpty(loginNumber)) {
			resId = R.string.input_login_num;
			mLoginNumber.requestFocus();
		} else if (!StringUtil.isPhoneNumberValid(loginNumber)) {
			resId = R.string.input_login_num_invalid;
			mLoginNumber.requestFocus();
		} else if (TextUtils.isEmpty(oldPassword)) {
			resId = R.string.input_login_old_pwd;
			mETOldPassword.requestFocus();
		} else if (TextUtils.isEmpty(newPassword)) {
			resId = R.string.input_login_new_pwd;
			mETNewPassword.requestFocus();
		} else if (oldPassword.equals(newPassword)) {
			resId = R.string.pwd_old_equals_new;
			mETNewPassword.requestFocus();
		}
		if (resId != -1) {
			final Toast toast = Toast.makeText(this, resId, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		} else {
			retCode = true;
		}
		return retCode;
	}

	@Override
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);
		switch (msg.what) {
		// EVENT_WORK_DONE carries the raw server reply. A "FAIL" reply shows the text after its first colon,
		// and a reply with neither prefix is ignored.
		case Utils.EVENT_WORK_DONE:
			String ret = (String) msg.obj;
			if (ret.startsWith("SUCCESS")) {
				if (intentAction != null) {
					startActivity(new Intent(ModifyPasswordActivity.this,
							Map2Activity.class)
							.setAction(Utils.ACK_EXIT));
				}

				Intent intent = new Intent(ModifyPasswordActivity.this,
						ChangeTerminalActivity.class);
				intent.setAction("modify_password");
				startActivity(intent);
				Toast.makeText(ModifyPasswordActivity.this, "密码修改成功,请用新密码登录", Toast.LENGTH_LONG)
						.show();
				finish();
			} else if (ret.startsWith("FAIL")) {
				setSettingStatus(ret.split(":")[1]);
			}
			break;
		}
		return true;
	}

	private void sendCTMessageToTerminal() {
		mMessageType = Utils.MSG_TYPE_REQUEST_CALLBACK;
		msgService.sendSMS(mLoginNumber.getText().toString().trim(),
				mCode, 0);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Does the network call off the UI thread and talks to the activity only through the handler
	 * it was given.
	 */
	private class ModifyPasswordThread extends Thread {
		Handler mH;

		public ModifyPasswordThread(Handler handler) {
			mH = handler;
			showProgressDialog();
		}

		@Override
		public void run() {
			try {
				// After the command prefix come six comma-joined fields in this order: the fixed
				// "5.3.1", channel id, user id, login number, old password and new password. The
				// views are read again here when the thread runs, not at the time doPreCheck ran.
				String postFormat = "HFWAPK--MODIFYPASSWORD,%s,%s,%s,%s,%s,%s";
				String loginNumber = mLoginNumber.getText().toString().trim();
				String oldPassword = mETOldPassword.getText().toString().trim();
				String newPassword = mETNewPassword.getText().toString().trim();
				String postString = String.format(postFormat,
						"5.3.1", babyData.getChannelId(),
						babyData.getUserId(), loginNumber, oldPassword,
						newPassword);
				String result = HttpUtil.PostData(postString,
						Utils.getHttpUrl(ModifyPasswordActivity.this));
				// A null reply becomes EVENT_SHOW_TOAST with a text. Any other reply, failures
				// included, goes to EVENT_WORK_DONE.
				if (result == null) {
					mH.obtainMessage(Utils.EVENT_SHOW_TOAST,
							"服务器无数据返回").sendToTarget();
					return;
				} else {
					mH.obtainMessage(Utils.EVENT_WORK_DONE, result)
							.sendToTarget();
				}
			} catch (Exception e) {
				// No message is posted on an exception, so handleMessage gets no reply; the
				// finally block still closes the progress dialog.
				return;
			} finally {
				// Runs on every path, including the early return after a null reply.
				closeProgressDailog();
			}
		}
	}
}
