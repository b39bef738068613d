/*
 * Runs once per process start. It keeps a static reference to itself and calls CrashHandler init
 * with the application context. It then loads the stored settings into one shared BabyData,
 * initializes the Baidu map SDK, and registers a receiver that toasts on SDK key-check or network
 * error broadcasts. Other code reads the login flag, demo flag and BabyData through getInstance(),
 * which returns null until onCreate has run.
 */
package com.hi.baby.application;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.widget.Toast;

import com.baidu.frontia.FrontiaApplication;
import com.baidu.mapapi.SDKInitializer;
import com.hi.baby.R;
import com.hi.baby.activity.Utils;
import com.hi.baby.model.BabyData;

public class BabyMainApplication extends FrontiaApplication {

	private static BabyMainApplication mInstance = null;
	private SDKReceiver mReceiver;// 自定义广播接收器
	/**
	 * Read through isDemo(). setDemo takes a Boolean that is unboxed on assignment, so passing
	 * null throws NullPointerException.
	 */
	private boolean demo = false;// 是否模拟数据
	/**
	 * 是否登陆
	 */
	private boolean isHasLogin = false;
	/**
	 * Created eagerly, so getBabyData() returns a non-null object even before onCreate, unless
	 * null is set later.
	 */
	private BabyData babyData = new BabyData();

	public boolean isHasLogin() {
		return isHasLogin;
	}

	public void setHasLogin(boolean isHasLogin) {
		this.isHasLogin = isHasLogin;
	}

	public boolean isDemo() {
		return demo;
	}

	public void setDemo(Boolean demo) {
		this.demo = demo;
	}

	public BabyData getBabyData() {
		return babyData;
	}

	public void setBabyData(BabyData babyData) {
		this.babyData = babyData;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		mInstance = this;
		// The flag is reset on every process start, so a login never survives a restart.
		isHasLogin = false;

		CrashHandler crashHandler = CrashHandler.getInstance();
		// 注册crashHandler
		crashHandler.init(getApplicationContext());

		setBabyData(this);
		SDKInitializer.initialize(this);

		// The filter lists exactly the two action strings that SDKReceiver compares against.
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("permission check error");
		iFilter.addAction("network error");
		mReceiver = new SDKReceiver();
		registerReceiver(mReceiver, iFilter);
	}

	/**
	 * Each stored key is read with Utils.getDataFromDb and handed to the matching setter. This
	 * runs only from onCreate, so stored values changed later reach BabyData only through its
	 * setters.
	 */
	private void setBabyData(Context context) {

		// 关键词设置
		babyData.setKeyNumber(Utils.getDataFromDb(context, "key_num"));
		// 上报间隔设置
		babyData.setReportTime(Utils.getDataFromDb(context, "report_time"));
		// 休息时间设置
		babyData.setRestTime(Utils.getDataFromDb(context, "sleep_time"));
		// 紧急联系人设置
		babyData.setSosNumber(Utils.getDataFromDb(context, "sos_number"));
		// 允许清单设置
		babyData.setAllowNumber(Utils.getDataFromDb(context, "allow"));
		// 闹钟设置
		babyData.setAlarmList(Utils.getDataFromDb(context, "alarm"));
		// 短信闹钟
		babyData.setAlarmSms(Utils.getDataFromDb(context, "alarm_sms"));
	}

	public static BabyMainApplication getInstance() {
		return mInstance;
	}

	/**
	 * 构造广播监听类，监听 SDK key 验证以及网络异常广播
	 */
	public class SDKReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d("Baby", " SDKReceiver action: " + action);
			// Only the two actions in the filter are delivered, so action is always one of them.
			if (action.equals("permission check error")) {
				Toast.makeText(BabyMainApplication.getInstance().getApplicationContext(), R.string.input_map_keys,
						Toast.LENGTH_SHORT).show();
			} else if (action.equals("network error")) {
				// 网络存在异常，也可以监听此广播进行相应处理
				Toast.makeText(BabyMainApplication.getInstance(), R.string.network_err, Toast.LENGTH_SHORT).show();
			}
		}
	}
}
