/*
 * Schedules a repeating broadcast with the action hi.com.baby.mapactivity.timerreceiver every 10
 * seconds through AlarmManager, and cancels it when the service is destroyed.
 */
package com.hi.baby.http;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

public class httpGetService  extends Service{

	/**
	 * Context used to build the pending intent; startGetService needs the constructor to have set
	 * it.
	 */
	Context mContext;
	AlarmManager am;
	PendingIntent pendingIntent;
	
	
	public httpGetService(Context context) {
		mContext = context;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		
		am = (AlarmManager) getSystemService(ALARM_SERVICE);
	}

	@Override
	public void onDestroy() {
			// Cancels the alarm set by startGetService through the same pending intent.
			am.cancel(pendingIntent);
	}	
	 
	public void startGetService(AlarmManager am){
		Intent intent = new Intent( "hi.com.baby.mapactivity.timerreceiver");
		pendingIntent = PendingIntent.getBroadcast( mContext, 0, intent, 0);
		
		// The first alarm is 10 s after now on the elapsed-time clock, then one every 10 s.
		long firstime = SystemClock.elapsedRealtime() + 10*1000;
		long interval = 10*1000 ;
		
		am.setRepeating( AlarmManager.RTC, firstime, interval, pendingIntent);
		am.setRepeating( AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime, interval, pendingIntent);
	}
}
