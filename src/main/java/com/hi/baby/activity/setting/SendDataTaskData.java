/*
 * Holds a StringBuffer key and a Context in two public fields set by the constructor.
 */
package com.hi.baby.activity.setting;

import android.content.Context;

public class SendDataTaskData {
	public StringBuffer			sbKey;
	public Context				context;

	public SendDataTaskData(StringBuffer key, Context ctx){
		sbKey = key;
		context = ctx;
	}
}
