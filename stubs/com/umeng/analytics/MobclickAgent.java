// Stand-in for Umeng analytics' MobclickAgent (5.x API): the stand-in records no statistics.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	/**
	 * Fetches no online parameters, unlike Umeng's.
	 */
	public static void updateOnlineConfig(Context context) {
	}
}
