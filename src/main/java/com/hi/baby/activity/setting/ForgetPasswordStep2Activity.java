/*
 * Runs the second step of a password reset: the user enters a verification code and a new password
 * twice, and the app sends them to the server along with the terminal number, supervisor number
 * and terminal flag taken from the launching intent. The request runs on a worker thread, which
 * reports back through mBaseHandler. handleMessage turns known error replies into status text. Any
 * other reply counts as success: the screen shows a toast, sets RESULT_OK and finishes.
 */
package com.hi.baby.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.hi.baby.R;
import com.hi.baby.activity.Base.BaseUIActivity;
import com.hi.baby.activity.Utils;
import com.hi.baby.http.HttpUtil;

public class ForgetPasswordStep2Activity extends BaseUIActivity {

	private EditText mETCode, mETPassword1, mETPassword2;

	/**
	 * Filled only from the intent extras; a missing extra leaves the field null, and String.format
	 * then writes "null" into that slot of the command.
	 */
	private String mTerminalNumber, mSupervisorNumber, mCode, strTerminal;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.forget_password_step2_activity);
		setBackgroundImage(R.drawable.login_bg);
		setupFunctionButton(getString(R.string.sent), R.string.sent);
		showButtons(true, false);
		setTitle("第二步：发送验证码");

		mETCode = (EditText) findViewById(R.id.et_code);
		mETPassword1 = (EditText) findViewById(R.id.et_password1);
		mETPassword2 = (EditText) findViewById(R.id.et_password2);

		Intent mi = this.getIntent();
		if (mi != null) {
			if (mi.hasExtra("terminalNumber")) {
				mTerminalNumber = mi.getStringExtra("terminalNumber");
			}
			if (mi.hasExtra("supervisorNumber")) {
				mSupervisorNumber = mi.getStringExtra("supervisorNumber");
			}
			if (mi.hasExtra("isTerminal")) {
				strTerminal = mi.getStringExtra("isTerminal");
			}
		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Only btn_update starts a request, and only after every input check passes.
		if (v.getId() == R.id.btn_update && doPreCheck()) {
			new SendCheckCodeThread(mBaseHandler).start();
		}
	}

	/**
	 * Checks run in a fixed order (code, first password, second password, equality). The first
	 * failure shows a toast, moves focus and returns false. Both passwords are trimmed before
	 * comparing, so " abc" and "abc" match.
	 */
	private boolean doPreCheck() {
		boolean valid = false;
		if (TextUtils.isEmpty(mETCode.getText().toString().trim())) {
			Toast.makeText(this, "请输入验证码", Toast.LENGTH_SHORT).show();
			mETCode.requestFocus();
		} else {
			String password1 = mETPassword1.getText().toString().trim();
			String password2 = mETPassword2.getText().toString().trim();
			if (TextUtils.isEmpty(password1)) {
				Toast.makeText(this, "请输入新密码", Toast.LENGTH_SHORT).show();
				mETPassword1.requestFocus();
			} else if (TextUtils.isEmpty(password2)) {
				Toast.makeText(this, "请再次输入密码", Toast.LENGTH_SHORT).show();
				mETPassword2.requestFocus();
			} else if (!password1.equals(password2)) {
				Toast.makeText(this, "两次输入的新密码不一致，请检查", Toast.LENGTH_SHORT).show();
				mETPassword1.requestFocus();
			} else {
				valid = true;
			}
		}
		return valid;
	}

	@Override
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);
		// Only EVENT_WORK_DONE is handled here; other message types, such as the EVENT_SHOW_TOAST
		// sent on a null reply, get nothing beyond the super call.
		if (msg.what == Utils.EVENT_WORK_DONE) {
			String ret = (String) msg.obj;
			if (ret.equals("Command Format Error")) {
				setSettingStatus("字段格式不对");
			} else if (ret.equals("Terminal Error")) {
				setSettingStatus(getString(R.string.terminal_err));
			} else if (ret.equals("Monitor Error")) {
				setSettingStatus("主监护人号码不对");
			} else if (ret.equals("Code Error")) {
				setSettingStatus("验证码错误");
			} else if (ret.equals("Password Error")) {
				setSettingStatus("传入密码错误");
			} else if (ret.equals("User Unreg")) {
				setSettingStatus("未注册用户");
			} else if (ret.equals("ERROR")) {
				setSettingStatus("其他错误");
			} else {
				// Any reply not listed above, for example "OK" or an empty string, is treated as
				// success.
				workDone();
			}
		}
		return true;
	}

	private void workDone() {
		Toast.makeText(this, R.string.password_forget_set_success, Toast.LENGTH_LONG).show();

		this.setResult(RESULT_OK);
		finish();

	}

	private class SendCheckCodeThread extends Thread {
		Handler mH;

		public SendCheckCodeThread(Handler handler) {
			mH = handler;
			// The constructor runs on the thread that calls it (onClick), so the dialog is up
			// before start() is called.
			showProgressDialog();
		}

		@Override
		public void run() {
			try {
				// HFWAPK--FORGETPASSWORD,终端号码,主监护人号码,验证码,新密码,终端标识
				String postFormat = "HFWAPK--FORGETPASSWORD,%s,%s,%s,%s,%s";
				String code = mETCode.getText().toString().trim();
				String password = mETPassword1.getText().toString().trim();

				// Example: terminal T, supervisor S, code 1234, password abc, flag 1 gives
				// "HFWAPK--FORGETPASSWORD,T,S,1234,abc,1".
				String postString = String.format(postFormat, mTerminalNumber, mSupervisorNumber, code, password,
						strTerminal);

				String result = HttpUtil.PostData(postString, Utils.getHttpUrl(ForgetPasswordStep2Activity.this));

				// A null reply sends a toast message instead of EVENT_WORK_DONE, so the screen
				// stays open.
				if (result == null) {
					mH.obtainMessage(Utils.EVENT_SHOW_TOAST, "服务器无数据返回").sendToTarget();
				} else {
					mH.obtainMessage(Utils.EVENT_WORK_DONE, result).sendToTarget();
				}
			} catch (Exception e) {
				// Returning from the catch still runs the finally block, so the dialog closes even
				// when no message is sent.
				return;
			} finally {
				closeProgressDailog();
			}
		}
	}
}
