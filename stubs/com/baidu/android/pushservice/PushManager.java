// Stand-in for the Baidu push SDK's PushManager: binding is answered at once through the app's own
// push receiver, with ids derived from the API key and package (the same on every start).
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;

public class PushManager {
	private static int requests;

	public static void startWork(Context context, int loginType, String apiKey) {
		String pkg = context.getPackageName();
		context.sendBroadcast(answer(context, PushConstants.METHOD_BIND)
				.putExtra(PushConstants.EXTRA_APP_ID, id(apiKey))
				.putExtra(PushConstants.EXTRA_USER_ID, id(pkg + "/" + apiKey))
				.putExtra(PushConstants.EXTRA_CHANNEL_ID, id(apiKey + "/" + pkg)));
	}

	public static void stopWork(Context context) {
		context.sendBroadcast(answer(context, PushConstants.METHOD_UNBIND));
	}

	private static synchronized Intent answer(Context context, String method) {
		return new Intent(PushConstants.ACTION_RECEIVE).setPackage(context.getPackageName())
				.putExtra(PushConstants.EXTRA_METHOD, method)
				.putExtra(PushConstants.EXTRA_ERROR_CODE, 0)
				.putExtra(PushConstants.EXTRA_REQUEST_ID, String.valueOf(++requests));
	}

	private static String id(String s) {
		return String.valueOf(s.hashCode() & 0x7fffffffL);
	}
}
