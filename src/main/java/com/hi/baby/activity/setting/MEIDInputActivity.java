/*
 * Runs the first step of terminal setup. The user types or scans a terminal phone number and
 * device code. After validation, the app sends "JH" plus the first 14 characters of the code to
 * the terminal by SMS through msgService. When handleMessage hears the SMS was sent, it locks the
 * number field and starts a three-minute timeout. The terminal's reply arrives as a local ACK_SMS
 * broadcast; SMSACKReceiver filters it by sender and prefix and hands it to checkTerminalAck. On
 * success the function button switches to "next", and the next click opens Regist2Activity, whose
 * RESULT_OK is passed up before this screen finishes. initTest wires extra buttons that send test
 * messages directly or skip the check.
 */
package com.hi.baby.activity.setting;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.hi.baby.R;
import com.hi.baby.activity.Base.BaseUIActivity;
import com.hi.baby.activity.Regist2Activity;
import com.hi.baby.activity.Utils;
import com.hi.baby.utils.StringUtil;

import java.util.Timer;
import java.util.TimerTask;

import zxing.activity.CaptureActivity;

/**
 * Implements TextWatcher so that editing either field clears the status line.
 */
public class MEIDInputActivity extends BaseUIActivity implements TextWatcher {

	private EditText mETMeid, mETNumber;
	private Button mBtnScanMeid;

	private TextView mSendStatus;

	/**
	 * Created once in onCreate, registered in onStart and unregistered in onStop.
	 */
	private SMSACKReceiver mReceiver;

	/**
	 * Replaced on each countdown, because a cancelled java.util.Timer cannot schedule again.
	 */
	private Timer mTimer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addToMainContainer(R.layout.meid_intpu_activity);
		setupFunctionButton(getString(R.string.check_meid), R.string.check_meid);
		setBackgroundImage(R.drawable.login_bg);
		showButtons(true, false);
		setTitle("第一步：验证终端设备编码");

		// Created up front so startCountDown, checkTerminalAck and onDestroy can always call
		// cancel without a null check.
		mTimer = new Timer();
		mETNumber = (EditText) findViewById(R.id.ed_terminal_number);
		mETNumber.addTextChangedListener(this);
		mETMeid = (EditText) findViewById(R.id.ed_meid);
		mETMeid.addTextChangedListener(this);

		mBtnScanMeid = (Button) findViewById(R.id.btn_scan);
		mBtnScanMeid.setOnClickListener(this);

		mSendStatus = (TextView) findViewById(R.id.tv_status);

		mReceiver = new SMSACKReceiver();

		initTest();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// 与 onStop 的注销成对: 从扫描界面返回后仍能收到终端回执; 只收本应用 SmsReceiver 的本地广播
		IntentFilter filter = new IntentFilter();
		filter.addAction(Utils.ACK_SMS);
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
	}

	private void initTest() {
		Button btnSendSms = (Button) this.findViewById(R.id.btn_sendsms);
		btnSendSms.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String SENT = Utils.ACTION_SMS_SEND;
				Intent sendIntent = new Intent(SENT);
				// The send and delivery PendingIntents broadcast ACTION_SMS_SEND and
				// ACTION_SMS_DELIVERY, using request code 0 and no flags.
				PendingIntent sendPI = PendingIntent
						.getBroadcast(MEIDInputActivity.this, 0, sendIntent, 0);

				String DELIVERED = Utils.ACTION_SMS_DELIVERY;
				Intent deliveryIntent = new Intent(DELIVERED);
				PendingIntent deliveryPI = PendingIntent.getBroadcast(
						MEIDInputActivity.this, 0, deliveryIntent, 0);

				SmsManager mSmsManager = SmsManager.getDefault();
				// Example: code 123456789012345 gives "JYZCFK;123456789012345;SUCCESS"; an empty
				// field uses 7777. The body starts with JYZCFK, one of the prefixes SMSACKReceiver
				// accepts.
				String body = String
						.format("JYZCFK;%s;SUCCESS",
								TextUtils.isEmpty(mETMeid.getText().toString()
										.trim()) ? "7777" : mETMeid.getText()
										.toString().trim());
				mSmsManager.sendTextMessage(mETNumber.getText().toString()
						.trim(), null, body, sendPI, deliveryPI);
				Toast.makeText(MEIDInputActivity.this, "send:" + body,
						Toast.LENGTH_LONG).show();
			}
		});

		Button btnSkip = (Button) this.findViewById(R.id.btn_skip);

		btnSkip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent mi = new Intent();
				// Skips validation entirely and passes the device code untruncated, unlike the
				// "next" path, which cuts it to 14 characters.
				mi.putExtra("number", mETNumber.getText().toString().trim());
				mi.putExtra("meid", mETMeid.getText().toString().trim());
				mi.setClass(MEIDInputActivity.this, Regist2Activity.class);
				startActivityForResult(mi, Utils.INTENT_REQ_REG);
			}
		});

		Button btnSendSmsToTerminal = (Button) this.findViewById(R.id.btn_sendsms_toterminal);
		btnSendSmsToTerminal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String number = mETNumber.getText().toString().trim();
				String s = TextUtils.isEmpty(mETMeid.getText().toString()
						.trim()) ? "7777" : mETMeid.getText().toString().trim();
				// mMessageType is set before sendSMS, the same order used in
				// sendMessageToTerminal.
				mMessageType = Utils.MSG_TYPE_REQUEST_CALLBACK;
				msgService.sendSMS(number, "JH" + s, 0);
				Toast.makeText(MEIDInputActivity.this, "send:JH" + s,
						Toast.LENGTH_LONG).show();
			}
		});

		Button btnSendSmsToTerminalSys = (Button) this
				.findViewById(R.id.btn_sendsms_toterminal_sys);
		btnSendSmsToTerminalSys.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String number = mETNumber.getText().toString().trim();
				String s = TextUtils.isEmpty(mETMeid.getText().toString()
						.trim()) ? "7777" : mETMeid.getText().toString().trim();

				// Opens the system SMS composer with the body filled in; this code sends nothing
				// itself.
				Intent intent = new Intent();
				intent.setAction("android.intent.action.SENDTO");
				intent.setData(Uri.parse("smsto:" + number));
				intent.putExtra("sms_body", "JH" + s);
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
		try {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		} catch (Exception e) {

		}
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		int id = v.getId();
		if (id == R.id.btn_scan) {
			// 打开扫描界面扫描条形码或二维码
			Intent openCameraIntent = new Intent(this, CaptureActivity.class);
			startActivityForResult(openCameraIntent, Utils.INTENT_REQ_SCAN);

		} else if (id == R.id.btn_update) {
			try {
				// Dispatches on the button's Integer tag, compared against the resource ids passed
				// to setupFunctionButton. The tag changes from check_meid to next once a reply is
				// accepted.
				int strID = (Integer) v.getTag();
				if (strID == R.string.next) {
					Intent mi = new Intent();
					mi.putExtra("number", mETNumber.getText().toString().trim());
					// Example: 123456789012345 becomes 12345678901234; a 14-character code passes
					// through unchanged.
					mi.putExtra("meid", mETMeid.getText().toString().trim()
							.substring(0, 14));
					mi.setClass(this, Regist2Activity.class);
					startActivityForResult(mi, Utils.INTENT_REQ_REG);

				} else if (strID == R.string.check_meid) {

					if (doPrecheck()) {
						// Clears any earlier status before the new send.
						setSMSSendMessage("");
						showProgressDialog(R.string.check_meid_wait);
						sendMessageToTerminal();
					}
				}
			} catch (Exception ex) {

			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only RESULT_OK from registration is passed up with its data and closes this screen; any
		// other result leaves the user here.
		if (requestCode == Utils.INTENT_REQ_REG) {
			if (resultCode == RESULT_OK) {
				this.setResult(RESULT_OK, data);
				this.finish();
			}

		} else if (requestCode == Utils.INTENT_REQ_SCAN) {
			if (resultCode == RESULT_OK) {
				mETMeid.setText(data.getExtras().getString("result"));
			}
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		super.handleMessage(msg);
		// Locking the number field keeps the text SMSACKReceiver matches senders against unchanged
		// while the reply is pending.
		if (msg.what == Utils.EVENT_MESSAGE_SENT_DONE) {
			setSMSSendMessage("短信发送成功，请等待终端反馈，请不要关闭本窗口. 关闭后，需要重新验证");
			mETNumber.setEnabled(false);
			closeProgressDailog();
			startCountDown();
		}
		return true;
	}

	private void startCountDown() {
		// Cancelling first ensures only one timeout is pending after repeated sends.
		mTimer.cancel();
		mTimer = new Timer();
		// 180000 ms is three minutes. The task runs on the Timer's thread, so the view update goes
		// through runOnUiThread.
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				MEIDInputActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						setSMSSendMessage("终端无反应,请检查终端是否开机且能发送短信");
						mTimer.cancel();
					}
				});
			}
		}, 180000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any pending timeout so it cannot touch views after the activity is destroyed.
		mTimer.cancel();
	}

	private void setSMSSendMessage(String msg) {
		mSendStatus.setText(msg);
		mSendStatus.setTextColor(Color.RED);
	}

	private void sendMessageToTerminal() {
		String number = mETNumber.getText().toString().trim();
		// doPrecheck has already ensured a length of 14 or 15, so substring(0, 14) has enough
		// characters.
		String meid = mETMeid.getText().toString().trim().substring(0, 14);

		mMessageType = Utils.MSG_TYPE_REQUEST_CALLBACK;
		msgService.sendSMS(number, "JH" + meid, 0);
	}

	/**
	 * 提交信息之前, 检查用户输入
	 */
	private boolean doPrecheck() {
		// Reports only the first problem found: empty number, invalid number, empty code, then a
		// code length other than 14 or 15.
		boolean valid = false;
		if (TextUtils.isEmpty(mETNumber.getText().toString().trim())) {
			Toast.makeText(this, "请输入终端手机号码", Toast.LENGTH_SHORT).show();
		} else {
			String number = mETNumber.getText().toString().trim();
			if (!StringUtil.isPhoneNumberValid(number)) {
				Toast.makeText(this, "输入的终端手机号码有误", Toast.LENGTH_SHORT).show();
				mETNumber.requestFocus();
			} else if (TextUtils.isEmpty(mETMeid.getText().toString().trim())) {
				Toast.makeText(this, "请输入终端设备编码", Toast.LENGTH_SHORT).show();
			} else {
				String meid = mETMeid.getText().toString().trim();
				if (meid.length() != 14 && meid.length() != 15) {
					Toast.makeText(this, "输入的设备编码位数有误", Toast.LENGTH_SHORT)
							.show();
					mETMeid.requestFocus();
				} else
					valid = true;
			}
		}
		return valid;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Fires on any edit, including the setText from a scan result, so stale send or
		// verification text is cleared.
		mSendStatus.setText("");

	}

	/**
	 * 校验终端的反馈<br>
	 * 成功: 设备编码验证成功, 或第三段为 ###AAA###<br>
	 * 失败: 其他内容
	 * 
	 * @param body
	 */
	private void checkTerminalAck(String body) {
		// Example: "JYZCFK;123;###AAA###" passes and "JYZCFK;123;SUCCESS" fails. A body with fewer
		// than three ';' fields throws inside the try, leaving bPass false.
		boolean bPass = false;
		try {
			if (body.equals("设备编码验证成功")) {
				bPass = true;
			} else if (body.equals("设备编码验证失败")) {
				bPass = false;
			} else {
				String[] arr = body.split(";");
				if (arr[2].equals("###AAA###")) {
					bPass = true;
				} else
					bPass = false;
			}
		} catch (Exception e) {
		}

		// Both outcomes cancel the timeout; only failure re-enables the number field so the user
		// can correct it and retry.
		if (!bPass) {
			setSMSSendMessage("设备编码 验证失败，请检查并重新验证");
			mETNumber.setEnabled(true);
			mTimer.cancel();
		} else {
			// After this, the next btn_update click takes the "next" branch in onClick and opens
			// Regist2Activity.
			setupFunctionButton(getString(R.string.next), R.string.next);
			setSMSSendMessage("设备编码 验证完成，请点击下一步按钮继续");
			mETNumber.setEnabled(false);
			mTimer.cancel();
		}
	}

	/********************** 终端短信回执 ********************************/

	public class SMSACKReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null && action.equals(Utils.ACK_SMS)) {
				try {
					String addr = intent.getStringExtra("addr");
					String body = intent.getStringExtra("body");

					// Matches with contains, so a sender address carrying an extra prefix before
					// the entered number still matches. Replies that start with neither accepted
					// prefix are ignored.
					if (addr.contains(mETNumber.getText().toString().trim())
							&& (body.startsWith("JYZCFK") || body
									.startsWith("设备编码验证"))) {
						checkTerminalAck(body);
					}
				} catch (Exception e) {
					// Reached when addr or body is missing, or when checkTerminalAck throws. The
					// timer is not cancelled here.
					setSMSSendMessage("设备编码验证失败，请检查并重新验证");
					mETNumber.setEnabled(true);
				}
			}
		}

	}
}
