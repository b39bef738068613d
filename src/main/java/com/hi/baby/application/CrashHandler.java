package com.hi.baby.application;

import android.content.Context;

import com.hi.baby.activity.Utils;
import com.hi.baby.utils.LogUtil;

/**
 * Logs exceptions through LogUtil. After init it is also the default handler for uncaught
 * exceptions, which it logs and then hands on to the handler that was installed before it.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static final String TAG = "Baby-CrashHandler";
	private static final int EXCEPTION_UNCAUGHT = 0;
	private static CrashHandler mInstance = new CrashHandler();

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return mInstance;
	}

	public void init(Context context) {
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		handleException(ex, EXCEPTION_UNCAUGHT);
		if (mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * flag is Utils.EXCEPTION_CATCHED for an exception the caller caught and goes on after.
	 */
	public void handleException(Throwable ex, int flag) {
		if (ex == null) {
			return;
		}
		LogUtil.log(TAG, (flag == Utils.EXCEPTION_CATCHED ? "catched: " : "uncaught: ") + ex);
		LogUtil.logErr(ex);
	}
}
