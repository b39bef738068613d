/*
 * Base screen for the app's activities. It wires a Handler whose callback is the activity itself,
 * a cancelable progress dialog, a one-button hint dialog, analytics resume and pause calls, and an
 * exit broadcast that finishes the screen. It also guards an outgoing command with a static lock:
 * setLock(true) arms a one-shot timeout timer, setLockB(true) arms a repeating resend timer, and
 * setLock(false) cancels both. Both timers read the request text given to setCheckContent and post
 * their results through mBaseHandler, so the messages reach handleMessage on the thread that ran
 * onCreate.
 */
package com.hi.baby.activity.Base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.hi.baby.R;
import com.hi.baby.activity.Utils;
import com.hi.baby.application.BabyMainApplication;
import com.hi.baby.application.CrashHandler;
import com.hi.baby.http.HttpUtil;
import com.hi.baby.model.BabyData;
import com.hi.baby.utils.LogUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

public class BaseActivity extends ActionBarActivity implements Handler.Callback {

	/**
	 * Replaced by a new instance on every showProgressDialog call, so
	 * setProgressDialogBackListener acts only on the dialog held at that moment.
	 */
	private ProgressDialog mBaseProgressDialog = null;
	/**
	 * Created in onCreate with this activity as its callback and bound to that thread's looper, so
	 * results posted from the Timer threads are handled there.
	 */
	protected Handler mBaseHandler;

	public BabyData babyData = null;

	private ExitReceiver mExitReceiver;

	private Dialog hintDialog = null;

	// cmd send and receive mutex variable
	private static boolean bLock = false;
	/**
	 * Read when the lock times out: 0 or 2 posts a timeout message (HANDLER_SHOW_MSG), and any other value
	 * lets the lock expire silently.
	 */
	public static int dWGetResult = 0;
	/**
	 * Retry flag read by the startTimerB task before each resend; the task clears it after its
	 * last counted run.
	 */
	private boolean bLockB = false;

	/**
	 * setLock(false) sets this to null, and then neither timer resends anything.
	 */
	private String content;// 当前发送数据的HTTP
	/**
	 * Counts runs of the retry timer since the last reset; bUpdateProgressBar reads it, and the
	 * task stops once it passes 4.
	 */
	private int lockBTime = 0;
	private Timer mTimer = null;
	private Timer mTimerB = null;
	/**
	 * Delay of the one-shot lock timer in ms; setTIMER_LENTH affects only later setLock(true)
	 * calls, because a timer already scheduled keeps its delay.
	 */
	private int TIMER_LENTH = 120 * 1000; // 2分钟的超时保护
	/**
	 * When true at timeout, startTimer resends the content once instead of reporting a timeout.
	 */
	private boolean bTimeOutCheck = false; // json 超时检查
	/**
	 * Within this class, only the lock-timeout path clears it.
	 */
	public boolean bJsonLock = false;
	private Context mContext;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mBaseHandler = new Handler(this);
		mExitReceiver = new ExitReceiver();
		// getSupportActionBar returns null when the theme has no action bar, and these calls would
		// then throw.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		babyData = BabyMainApplication.getInstance().getBabyData();

		mBaseProgressDialog = new ProgressDialog(this);

		mContext = this;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow finishes the screen; the item is still passed on to the parent class.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {

		super.onResume();
		MobclickAgent.onResume(this);

		// Registered on resume but unregistered only in onDestroy, so a paused screen still
		// finishes when the exit broadcast arrives.
		IntentFilter filter = new IntentFilter();
		filter.addAction(Utils.ACK_EXIT);

		registerReceiver(mExitReceiver, filter);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}

	private void checkNetwork() {
		boolean success = false;

		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// Wifi
		NetworkInfo.State state = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
				.getState();
		if (NetworkInfo.State.CONNECTED == state) {
			success = true;
		}

		// Mobile Network
		state = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
				.getState();
		if (NetworkInfo.State.CONNECTED == state) {
			success = true;
		}

		if (success == false) {
			finish();
		}

	}

	protected void onStop() {
		super.onStop();
		// Only the dialog is dismissed on stop; the command lock and its timers stay armed.
		closeProgressDailog();
	}

	protected void onDestroy() {
		super.onDestroy();
		// unregisterReceiver throws IllegalArgumentException for a receiver that is not
		// registered; that exception and any other are ignored.
		try {
			unregisterReceiver(mExitReceiver);
		} catch (Exception e) {
		}
	}

	public void showProgressDialog() {
		if (!isFinishing()) {
			showProgressDialog(getString(R.string.wait_pls));
		}
	}

	private void showProgressDialog(String text) {

		// Any dialog already showing is dismissed first, so only one is on screen.
		closeProgressDailog();

		mBaseProgressDialog = null;
		mBaseProgressDialog = new ProgressDialog(BaseActivity.this);

		mBaseProgressDialog.setMessage(text);
		mBaseProgressDialog.setIndeterminate(true);
		mBaseProgressDialog.setCancelable(true);
		mBaseProgressDialog.setCanceledOnTouchOutside(false);

		mBaseProgressDialog.show();

		// The first back press (repeat count 0) releases the command lock, which cancels both
		// timers, and then closes the dialog. Returning false lets the dialog's own back handling
		// run as well.
		mBaseProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					setLock(false);
					closeProgressDailog();
				}
				return false;
			}
		});

	}

	public void showProgressDialog(int textID) {
		if (!isFinishing()) {
			showProgressDialog(getString(textID));
		}
	}

	/**
	 * Replaces the lock-releasing back listener of the current dialog; the next showProgressDialog
	 * builds a dialog with the default listener again.
	 */
	public void setProgressDialogBackListener(DialogInterface.OnKeyListener keylistener) {
		mBaseProgressDialog.setOnKeyListener(keylistener);
	}

	public boolean isShowingProgressDialog() {
		return (null != mBaseProgressDialog && mBaseProgressDialog.isShowing());
	}

	public void closeProgressDailog() {
		if (mBaseProgressDialog != null && mBaseProgressDialog.isShowing()) {
			mBaseProgressDialog.dismiss();
		}
	}

	public void showHintDialog(final int textID) {
		if (!isFinishing()) {
			showHintDialog(getString(textID));
		}
	}

	public void showHintDialog(final String string) {
		if (!isFinishing()) {
			// The old hint is dismissed before hintDialog is reassigned; the OK button dismisses
			// whatever hintDialog holds when it is clicked.
			closeHintDailog();
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			LayoutInflater mInflater = (LayoutInflater) BaseActivity.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = mInflater.inflate(R.layout.custom_dialog_ok, null);
			TextView tvTitle = (TextView) view.findViewById(R.id.dialog_title);
			TextView tvMessage = (TextView) view.findViewById(R.id.message);
			tvTitle.setText(getString(R.string.actionbar_hint));
			tvMessage.setText(string);

			Button btn_ok = (Button) view.findViewById(R.id.btn_ok);
			btn_ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					hintDialog.dismiss();
				}
			});

			builder.setView(view);
			hintDialog = builder.create();
			// A system-alert window type, which Android allows only with the system alert window
			// permission.
			hintDialog.getWindow().setType(
					WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

			hintDialog.show();
			hintDialog.setCanceledOnTouchOutside(false);
		}
	}

	public void closeHintDailog() {
		if (hintDialog != null && hintDialog.isShowing() && !isFinishing()) {
			hintDialog.dismiss();
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Only the two toast codes are handled here, and msg.obj must be non-null. The other codes
		// the timers post fall through unhandled unless a subclass overrides this method.
		// Returning false also lets the Handler's own handleMessage run.
		switch (msg.what) {
			case Utils.EVENT_SHOW_TOAST:
				Toast.makeText(BaseActivity.this, msg.obj.toString(), Toast.LENGTH_SHORT).show();
			break;
			case Utils.EVENT_SHOW_TOAST_LONG:
				Toast.makeText(BaseActivity.this, msg.obj.toString(), Toast.LENGTH_LONG).show();
			break;
		}
		return false;
	}

	public Handler getBaseHandler() {
		return mBaseHandler;
	}

	/**
	 * Request text resent by both timers. Set it before setLockB(true), because startTimerB
	 * schedules nothing while it is empty.
	 */
	public void setCheckContent(String content) {
		this.content = content;

	}

	/**
	 * Must be true when the lock timer fires for the resend to happen; setLock(false) and the
	 * resend itself clear it.
	 */
	public void setTimeOutCheck(boolean bTimeOutCheck) {
		this.bTimeOutCheck = bTimeOutCheck;
	}

	/**
	 * Taking the lock restarts the one-shot timeout. Releasing it also clears the retry flag,
	 * cancels both timers and drops the request text.
	 */
	public void setLock(boolean bon) {
		bLock = bon;

		LogUtil.log("setlock " + bon);
		if (bLock) {
			startTimer();
		} else {
			bLockB = bon;
			if (bTimeOutCheck) {
				bTimeOutCheck = false;
			}

			if (mTimer != null) {

				mTimer.cancel();
				mTimer = null;
			}
			if (mTimerB != null) {

				mTimerB.cancel();
				mTimerB = null;
			}
			this.content = null;
		}
	}

	public void setTIMER_LENTH(int timer_lenth) {
		TIMER_LENTH = timer_lenth;
	}

	public static boolean getLock() {
		return bLock;
	}

	/**
	 * Runs once, TIMER_LENTH ms later, on the Timer thread. If the lock is still held with no
	 * timeout check or no content, the lock is released and a timeout is posted. Otherwise the
	 * content is posted once more: a reply goes out as HANDLER_TIMEOUT_CHECK, and a failure as HANDLER_SHOW_MSG with
	 * error1.
	 */
	private void startTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}

		mTimer = new Timer();
		try {
			mTimer.schedule(new TimerTask() {

				@Override
				public void run() {
					// The content is read once here, so the value sent is the one present when the
					// timer fires, even if the field is cleared meanwhile.
					String sendContent = BaseActivity.this.content;
					// If the lock was released before the delay ran out, this run does nothing.
					if (BaseActivity.this.bLock) {
						if (!BaseActivity.this.bTimeOutCheck
								|| TextUtils.isEmpty(sendContent)) {
							BaseActivity.this.setLock(false);
							bJsonLock = false;
							BaseActivity.this.closeProgressDailog();
							if (dWGetResult == 2) {
								Message msgfail = mBaseHandler.obtainMessage(
										Utils.HANDLER_SHOW_MSG,
										BaseActivity.this.getString(R.string.time_out));
								msgfail.sendToTarget();
							} else if (dWGetResult == 0) {
								Message msgfail = mBaseHandler.obtainMessage(
										Utils.HANDLER_SHOW_MSG,
										BaseActivity.this.getString(R.string.time_out));
								msgfail.sendToTarget();
							}
						} else {
							BaseActivity.this.bTimeOutCheck = false;
							String result = null;
							LogUtil.log("mTimer time out content "
									+ sendContent);
							try {
								// The network post runs on the Timer thread; an exception leaves
								// result null, which is then reported as error1.
								result = HttpUtil.PostData(sendContent,
										Utils.getHttpUrl(mContext));
							} catch (Exception e) {
								CrashHandler.getInstance().handleException(e, Utils.EXCEPTION_CATCHED);
								e.printStackTrace();
							}

							if (result != null) {
								BaseActivity.this.setLock(false);
								BaseActivity.this.closeProgressDailog();
								// The reply string travels as msg.obj to the handler.
								mBaseHandler.obtainMessage(
										Utils.HANDLER_TIMEOUT_CHECK, result).sendToTarget();

							} else {
								BaseActivity.this.setLock(false);
								BaseActivity.this.closeProgressDailog();
								Message msgfail = mBaseHandler.obtainMessage(
										Utils.HANDLER_SHOW_MSG, BaseActivity.this.
												getString(R.string.error1));
								msgfail.sendToTarget();
							}

						}
					}

				}
			}, TIMER_LENTH);
		} catch (Exception e) {
			CrashHandler.getInstance().handleException(e, Utils.EXCEPTION_CATCHED);
			e.printStackTrace();
		}
	}

	public void setLockB(boolean bon) {
		// Resetting the counter makes bUpdateProgressBar true again until the first retry run.
		bLockB = bon;
		lockBTime = 0;
		if (bLockB) {
			startTimerB();
		} else {
			// Turning retry off stops only the resend timer; the main lock and its timeout stay
			// armed.
			if (mTimerB != null) {

				mTimerB.cancel();
				mTimerB = null;
			}
		}
	}

	/**
	 * True until the first retry run, at 40 s, increments lockBTime; it then stays false until the
	 * counter is reset.
	 */
	public boolean bUpdateProgressBar() {
		return lockBTime == 0;
	}

	/**
	 * Schedules only when retry is on and content is set. The first run is at 40 s, then one every
	 * 19 s. Runs with lockBTime 0 to 4 resend, at 40, 59, 78, 97 and 116 s. The run at 135 s stops
	 * the timer and clears the retry flag. Each non-null reply is posted as HANDLER_MID_CHECK.
	 */
	private void startTimerB() {
		if (mTimerB != null) {
			mTimerB.cancel();
			mTimerB = null;
		}

		mTimerB = new Timer();
		try {
			// With the flag off or no content, a Timer is still created but nothing is scheduled
			// on it.
			if (bLockB && !TextUtils.isEmpty(content)) {
				lockBTime = 0;
				mTimerB.schedule(new TimerTask() {
					@Override
					public void run() {
						LogUtil.log("lockBTime " + lockBTime);
						// Local copies, because setLock(false) on another thread may null mTimerB
						// and content while this run is in progress.
						Timer timerB = mTimerB;
						String sendContent = content;
						if (lockBTime > 4 && timerB != null) {
							this.cancel();
							timerB.cancel();
							mTimerB = null;
							bLockB = false;
						} else {
							// If the retry flag or the content was cleared in the meantime, this
							// run posts nothing but still counts.
							if (bLockB && !TextUtils.isEmpty(sendContent)) {
								String result = null;
								try {
									result = HttpUtil.PostData(sendContent,
											Utils.getHttpUrl(mContext));
								} catch (Exception e) {
									CrashHandler.getInstance().handleException(e, Utils.EXCEPTION_CATCHED);
									e.printStackTrace();
								}
								if (result != null) {

									// Every reply is posted, so one request can produce several
									// HANDLER_MID_CHECK messages.
									mBaseHandler.obtainMessage(
											Utils.HANDLER_MID_CHECK, result).sendToTarget();
								}
							}
							lockBTime++;
						}
					}
				}, 40 * 1000, 19 * 1000);
			}
		} catch (Exception e) {
			CrashHandler.getInstance().handleException(e, Utils.EXCEPTION_CATCHED);
			e.printStackTrace();
		}
	}

	/**
	 * Registered in onResume, so any screen that has been resumed and not yet destroyed finishes
	 * on Utils.ACK_EXIT.
	 */
	public class ExitReceiver extends BroadcastReceiver
	{

		@Override
		public void onReceive(Context ctx, Intent intent)
		{
			String action = intent.getAction();
			if (action != null && action.equals(Utils.ACK_EXIT))
			{
				finish();
			}
		}
	}
}
