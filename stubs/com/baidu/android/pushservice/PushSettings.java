// Stand-in for the Baidu push SDK's PushSettings.
package com.baidu.android.pushservice;

import android.content.Context;

public class PushSettings {
	public static void enableDebugMode(Context context, boolean debug) {
		// the stand-in has no debug log to switch
	}
}
