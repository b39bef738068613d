// Stand-in for Baidu Frontia's FrontiaPushMessageReceiver: hands the push service's broadcasts
// (see PushConstants for actions and extras) to the app's callbacks.
package com.baidu.frontia.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.android.pushservice.PushConstants;

import java.util.List;

public abstract class FrontiaPushMessageReceiver extends BroadcastReceiver {
	@Override
	public final void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		String extra = intent.getStringExtra(PushConstants.EXTRA_EXTRA);
		// Only message, notification-click, bind and unbind broadcasts are dispatched, so
		// onSetTags, onDelTags, onListTags and onCheckBindState never fire here, unlike Baidu's
		// receiver.
		if (PushConstants.ACTION_MESSAGE.equals(action)) {
			onMessage(context, intent.getStringExtra(PushConstants.EXTRA_PUSH_MESSAGE_STRING), extra);
		} else if (PushConstants.ACTION_RECEIVER_NOTIFICATION_CLICK.equals(action)) {
			onNotificationClicked(context, intent.getStringExtra(PushConstants.EXTRA_NOTIFICATION_TITLE),
					intent.getStringExtra(PushConstants.EXTRA_NOTIFICATION_CONTENT), extra);
		} else if (PushConstants.ACTION_RECEIVE.equals(action)) {
			String method = intent.getStringExtra(PushConstants.EXTRA_METHOD);
			int errorCode = intent.getIntExtra(PushConstants.EXTRA_ERROR_CODE, 0);
			String requestId = intent.getStringExtra(PushConstants.EXTRA_REQUEST_ID);
			if (PushConstants.METHOD_BIND.equals(method)) {
				onBind(context, errorCode, intent.getStringExtra(PushConstants.EXTRA_APP_ID),
						intent.getStringExtra(PushConstants.EXTRA_USER_ID),
						intent.getStringExtra(PushConstants.EXTRA_CHANNEL_ID), requestId);
			} else if (PushConstants.METHOD_UNBIND.equals(method)) {
				onUnbind(context, errorCode, requestId);
			}
		}
	}

	public abstract void onBind(Context context, int errorCode, String appid, String userId, String channelId, String requestId);

	public abstract void onUnbind(Context context, int errorCode, String requestId);

	public abstract void onSetTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId);

	public abstract void onDelTags(Context context, int errorCode, List<String> successTags, List<String> failTags, String requestId);

	public abstract void onListTags(Context context, int errorCode, List<String> tags, String requestId);

	public abstract void onMessage(Context context, String message, String customContentString);

	public abstract void onNotificationClicked(Context context, String title, String description, String customContentString);

	public void onCheckBindState(Context context, int errorCode, String requestId, boolean isBound) {
	}
}
