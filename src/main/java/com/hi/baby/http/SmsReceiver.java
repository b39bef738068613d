package com.hi.baby.http;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.SmsMessage;

/**
 * 收到短信 (SMS_RECEIVED): 转发为 com.hi.baby.action.sms 本地广播 (只在本应用内), 附带发送号码 addr
 * 和短信内容 body, 供 MEIDInputActivity 等待终端回执
 */
public class SmsReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Object[] pdus = (Object[]) intent.getExtras().get("pdus");
		String addr = null;
		StringBuilder body = new StringBuilder();
		for (Object pdu : pdus) {
			SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);
			addr = sms.getOriginatingAddress();
			body.append(sms.getMessageBody());
		}
		Intent mi = new Intent("com.hi.baby.action.sms");
		mi.putExtra("addr", addr);
		mi.putExtra("body", body.toString());
		LocalBroadcastManager.getInstance(context).sendBroadcast(mi);
	}
}
