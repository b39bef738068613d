package com.hi.baby.activity.setting;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.hi.baby.R;
import com.hi.baby.activity.Base.BaseUIActivity;
import com.hi.baby.activity.Utils;
import com.hi.baby.utils.StringUtil;

/**
 * 找回密码第一步: the terminal and main guardian numbers, and which of them is the login number.
 * Step 2 (ForgetPasswordStep2Activity) sends FORGETPASSWORD with them; when it succeeds the login
 * number goes back to the caller as "number".
 */
public class ForgetPasswordActivity extends BaseUIActivity {

	private EditText mETTerminalNum, mETSupervisorNum;
	private RadioButton mRBTerminal;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.forget_password_activity);
		setBackgroundImage(R.drawable.login_bg);
		setupFunctionButton(getString(R.string.next), null);
		showButtons(true, false);
		setTitle("第一步：填写号码");

		mETTerminalNum = (EditText) findViewById(R.id.et_terminal_number);
		mETSupervisorNum = (EditText) findViewById(R.id.et_supervisor_number);
		mRBTerminal = (RadioButton) findViewById(R.id.rb_login_terminal);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		if (v.getId() == R.id.btn_update && v.getTag() == null && doPrecheck()) {
			Intent mi = new Intent(this, ForgetPasswordStep2Activity.class);
			mi.putExtra("terminalNumber", mETTerminalNum.getText().toString().trim());
			mi.putExtra("supervisorNumber", mETSupervisorNum.getText().toString().trim());
			// 终端标识: 1 = the terminal number is the login number
			mi.putExtra("isTerminal", mRBTerminal.isChecked() ? "1" : "0");
			startActivityForResult(mi, Utils.INTENT_REQ_FOREGETPASSWORD);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == Utils.INTENT_REQ_FOREGETPASSWORD && resultCode == RESULT_OK) {
			Intent mi = new Intent();
			mi.putExtra("number", (mRBTerminal.isChecked() ? mETTerminalNum : mETSupervisorNum)
					.getText().toString().trim());
			setResult(RESULT_OK, mi);
			finish();
		}
	}

	private boolean doPrecheck() {
		String terminal = mETTerminalNum.getText().toString().trim();
		String supervisor = mETSupervisorNum.getText().toString().trim();
		int resId = -1;
		if (TextUtils.isEmpty(terminal)) {
			resId = R.string.pls_input_terminal;
		} else if (!StringUtil.isPhoneNumberValid(terminal)) {
			resId = R.string.terminal_invalid;
		} else if (TextUtils.isEmpty(supervisor)) {
			resId = R.string.pls_input_master;
		} else if (!StringUtil.isPhoneNumberValid(supervisor)) {
			resId = R.string.master_invalid;
		}
		if (resId != -1) {
			getBaseHandler().obtainMessage(Utils.EVENT_SHOW_TOAST, getString(resId)).sendToTarget();
			return false;
		}
		return true;
	}
}
