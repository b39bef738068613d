/*
 * Runs as a started background service that listens for connectivity broadcasts from creation
 * until destruction. On each broadcast the inner receiver checks the Wi-Fi and mobile networks. If
 * neither is connected and one of the app's activities is on top, it shows a toast and clears the
 * push channel id, user id and bound flag held in the application's BabyData. If either is
 * connected, it calls PushManager.startWork with the api_key meta value. The foreground test
 * compares the top task's activity class name with the package name.
 */
package com.hi.baby.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.widget.Toast;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.hi.baby.activity.Utils;
import com.hi.baby.application.BabyMainApplication;
import com.hi.baby.model.BabyData;

import java.util.List;

/**
 * 后台服务，监测网络状态，当网络中断时提示用户
 * 
 */
public class NetworkMonitor extends Service {

	/**
	 * Created together with the service, so onCreate registers and onDestroy unregisters the same
	 * instance.
	 */
	NetworkStateReceiver mNetworkStateReceiver = new NetworkStateReceiver();

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means clients cannot bind; the service runs only when started.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// Only CONNECTIVITY_ACTION is registered, so onReceive runs on each connectivity change
		// while the service lives.
		registerReceiver(mNetworkStateReceiver, filter);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mNetworkStateReceiver);
	}

	/**
	 * 网络状态监听广播
	 * 
	 * 
	 */
	private class NetworkStateReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				boolean isNetConnect = false;
				ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

				// wifi; a device without Wi-Fi or without a mobile radio has no info for that type
				NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				if (wifiInfo != null && NetworkInfo.State.CONNECTED == wifiInfo.getState()) {
					isNetConnect = true;
				}

				NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
				if (mobileInfo != null && NetworkInfo.State.CONNECTED == mobileInfo.getState()) {
					isNetConnect = true;
				}
				// Reached only when neither network reported CONNECTED; the push fields are
				// cleared only while the app is in the foreground, otherwise nothing happens.
				if (!isNetConnect) {
					if (isRunningForeground()) {
						Toast.makeText(context, "您的网络连接已中断", Toast.LENGTH_LONG).show();
						BabyMainApplication app = BabyMainApplication.getInstance();
						BabyData babydata = app.getBabyData();
						babydata.setChannelId(null);
						babydata.setUserId(null);
						babydata.setBinded(false);
					}
				} else {
					PushManager.startWork(context, PushConstants.LOGIN_TYPE_API_KEY, Utils.getMetaValue(context, "api_key"));
				}

			} catch (Exception e) {
				// Any exception from the checks or the push calls is printed and dropped, so one
				// failing broadcast does not affect later ones.
				e.printStackTrace();
			}

		}

	}

	    public String getTopActivityName(Context context) {
	        String topActivityClassName=null;
	        ActivityManager activityManager = (ActivityManager)(context.getSystemService(android.content.Context.ACTIVITY_SERVICE )) ;
	        // Asks for at most one task, the top one, whose top activity supplies the class name.
	        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1) ;
	        if(runningTaskInfos != null){
	            ComponentName topActivity=runningTaskInfos.get(0).topActivity;
	            topActivityClassName=topActivity.getClassName();
	        }
	        return topActivityClassName;
	    }

	    public String getPackageName(Context context) {
	        return context.getPackageName();
	    } 

	    public boolean isRunningForeground (  ) {
	        String packageName = getPackageName(this);
	        String topActivityClassName=getTopActivityName (this);
	        // True only when both strings are non-null and the class name starts with the package
	        // name, as a class under com.hi.baby would for package com.hi.baby.
	        if (packageName!=null&&topActivityClassName!=null&&topActivityClassName.startsWith(packageName)) {
	            return true;

	        }else{
	            return false ;
	        }

	    }
}
