/*
 * Sends a command to the server off the UI thread. It optionally polls a follow-up command until a
 * reply other than ERROR arrives, then reports the outcome on the Handler's thread. On SUCCESS,
 * doInBackground asks the CallBack to save or delete local data depending on params[2].
 * onPostExecute maps the reply text to a code for the Handler, which dismisses the progress
 * dialog, shows an error toast and passes the result text to the CallBack. mCallBack is read on
 * both threads, so setCallBack belongs before execute.
 */
package com.hi.baby.http;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.hi.baby.R;
import com.hi.baby.activity.Utils;

/***
 * 
 * 数据上传
 * 
 */
public class HttpSendDataTask extends AsyncTask<String, Void, String> {

	private ProgressDialog mProgressDialog;
	private Handler mHandler;
	Context mContext;
	private CallBack mCallBack;
	/**
	 * Set only for fence insert commands. When non-empty, the handler shows it in place of the
	 * success text.
	 */
	private String mFenceID;

	public HttpSendDataTask(Context context) {

		this.mContext = context;
		// The Handler is built with the no-argument constructor, so it binds to the Looper of the
		// thread that constructs this task; that thread must have one.
		initHandler(context);
		initProgressDialog(context);
		mFenceID = null;
	}

	private void initProgressDialog(Context context) {
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(context);
			mProgressDialog.setProgress(0);
			mProgressDialog.setMessage(context.getString(R.string.op_waiting));
			mProgressDialog.setIndeterminate(false);
			// Cancelling hides the dialog and reports a not-OK text, but the task itself keeps
			// running and still delivers its result later.
			mProgressDialog.setCancelable(true);
			mProgressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (mCallBack != null) {
								mCallBack.setResultText("正在处理中……", false);
							}

						}
					});
		}
	}

	private void initHandler(final Context context) {
		if (mHandler == null) {
			mHandler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					// Codes: 0 success, 1 null result, 2 command format error, 3 unregistered
					// user, 4 ERROR or any other reply. Only nonzero codes show a toast.
					switch (msg.what) {
					case Utils.HTTP_RET_CONNECT_ERR:
						Toast.makeText(context, R.string.error1,
								Toast.LENGTH_SHORT).show();
						break;
					case Utils.HTTP_RET_FOMAT_ERR:
						Toast.makeText(context, R.string.error2,
								Toast.LENGTH_SHORT).show();
						break;
					case Utils.HTTP_RET_USER_UNREG:
						Toast.makeText(context, R.string.error3,
								Toast.LENGTH_SHORT).show();
						break;
					case Utils.HTTP_RET_OTHER_ERR:
						Toast.makeText(context, R.string.error4,
								Toast.LENGTH_SHORT).show();
						break;

					default:
						break;
					}
					String result = "";
					if (msg.what == Utils.HTTP_RET_SUCCESS) {
						// On success, a stored fence ID replaces the generic success text.
						result = context.getResources().getString(
								R.string.set_success);
						if (mCallBack != null) {
							if (!TextUtils.isEmpty(mFenceID)) {
								result = mFenceID;
							}
							mCallBack.setResultText(result, true);
						}
					} else {
						result = context.getResources().getString(
								R.string.set_fail);
						if (mCallBack != null) {
							mCallBack.setResultText(result, false);
						}
					}

				}
			};
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (mProgressDialog != null && !mProgressDialog.isShowing()) {
			mProgressDialog.show();
		}
	}

	@Override
	protected String doInBackground(String... params) {
		String result_get = null;
		// params needs at least two elements on every run, and a third when the result is SUCCESS.
		// params[0] is always sent once, and its reply is kept for the fence ID.
		String result = HttpUtil.PostData(params[0],
				Utils.getHttpUrl(mContext));
		// The do-while sends params[1] at least once. With HTTP_WAITING_TIMES of 3 and every reply
		// ERROR, it sends three times and sleeps after each send, including the last.
		if (params[1] != null) {
			int timerCounter = 0;
			do {
				result_get = HttpUtil.PostData(params[1],
						Utils.getHttpUrl(mContext));
				if ("ERROR".equals(result_get)) {
					try {
						Thread.sleep(Utils.HTTP_WAITING_TIMER);
					} catch (InterruptedException e) {

						// An interrupt is only printed, so polling continues.
						e.printStackTrace();
					}
				} else {
					break;
				}

			} while (++timerCounter < Utils.HTTP_WAITING_TIMES);
		}
		if (params[1] == null) {
			// With no follow-up, the first reply decides: anything but SUCCESS is a failure.
			result_get = "SUCCESS".equals(result) ? result : "ERROR";
		}
		if ("SUCCESS".equals(result_get)) {
			// These callbacks run on the background thread. A params[2] other than DEL_DATA or
			// INSERT_DATA saves and deletes nothing.
			if (mCallBack != null && "DEL_DATA".equals(params[2])) {
				mCallBack.dbDelData();
			} else if (mCallBack != null && "INSERT_DATA".equals(params[2])) {
				// With no follow-up command, the first reply is SUCCESS at this point, so that
				// text becomes mFenceID.
				if (result != null && params[0].startsWith("HFWAPK--FENCE")) {
					mFenceID = result;
					mCallBack.dbSaveData();
				} else {
					mCallBack.dbSaveData();
				}

			}
		}
		// A null or empty poll reply becomes ERROR.
		if (TextUtils.isEmpty(result_get)) {
			result_get = "ERROR";
		}
		return result_get;
	}

	@Override
	protected void onPostExecute(String result) {
		if (result == null) {
			Message message = mHandler.obtainMessage(Utils.HTTP_RET_CONNECT_ERR);
			mHandler.sendMessage(message);
		} else {
			// Matching uses contains, so the order of the checks decides results: a reply holding
			// both SUCCESS and ERROR counts as success. Any other reply counts as an error.
			if (result.contains("SUCCESS")) {
				Message message = mHandler.obtainMessage(Utils.HTTP_RET_SUCCESS);
				mHandler.sendMessage(message);
			} else if (result.contains("Command Format Error")) {
				Message message = mHandler.obtainMessage(Utils.HTTP_RET_FOMAT_ERR);
				mHandler.sendMessage(message);
			} else if (result.contains("User Unreg")) {
				Message message = mHandler.obtainMessage(Utils.HTTP_RET_USER_UNREG);
				mHandler.sendMessage(message);
			} else {
				Message message = mHandler.obtainMessage(Utils.HTTP_RET_OTHER_ERR);
				mHandler.sendMessage(message);
			}
		}

	}

	/**
	 * Left null, no database callbacks run and no result text is reported; only the dialog and
	 * toasts appear.
	 */
	public void setCallBack(CallBack callBack) {
		mCallBack = callBack;
	}

	public interface CallBack {
		public void setResultText(String result, boolean isOK);

		/**
		 * 保存数据到数据库
		 * */
		public void dbSaveData();

		/**
		 * 删除数据库已保存数据
		 * */
		public void dbDelData();

	}

}
