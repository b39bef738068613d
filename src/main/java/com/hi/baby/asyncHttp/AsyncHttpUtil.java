package com.hi.baby.asyncHttp;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.entity.StringEntity;

/**
 * One shared AsyncHttpClient for the asynchronous requests of AsyncHttpHelper.
 */
public class AsyncHttpUtil {
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, AsyncHttpResponseHandler handler) {
		client.get(url, handler);
	}

	public static void postJson(Context context, String url, StringEntity entity,
			AsyncHttpResponseHandler handler) {
		client.post(context, url, entity, "application/json", handler);
	}
}
