/*
 * Wraps the loopj async HTTP client so callers get plain String callbacks. Each request method
 * builds an anonymous response handler that logs status, headers, errors and body through the
 * debug helpers. The handler then forwards start, finish, success and failure to an
 * AsyncHttpHelperInterface. AsyncHttpPost issues its request through AsyncHttpUtil.get,
 * AsyncHttpPostJson sends a StringEntity through AsyncHttpUtil.postJson, and AsyncHttpGetImage
 * passes an ImageResponseHandler carrying the save path. All logging is gated by SHOW_LOG.
 */
package com.hi.baby.asyncHttp;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;

public class AsyncHttpHelper {
	final static String LOG_TAG = "HttpHelper";
	/**
	 * Always true here, so every debug helper writes to the log.
	 */
	final static Boolean SHOW_LOG = true;

	/**
	 * helperInterface receives onHttpStart, then onHttpSuccess or onHttpFailure, then
	 * onHttpFinish, in the order the client invokes the handler.
	 */
	public void AsyncHttpPost(String urlString,
			final AsyncHttpHelperInterface helperInterface) {
		AsyncHttpUtil.get(urlString, new AsyncHttpResponseHandler() {

			@Override
			public void onStart() {
				super.onStart();
				helperInterface.onHttpStart();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				helperInterface.onHttpFinish();
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				debugStatusCode(LOG_TAG, statusCode);
				// The body is decoded with the platform default charset. It is decoded twice, once
				// for the log and once for the callback.
				debugResponse(LOG_TAG, new String(responseBody));
				helperInterface.onHttpSuccess(statusCode,
						new String(responseBody));
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				debugHeaders(LOG_TAG, headers);
				debugStatusCode(LOG_TAG, statusCode);
				debugThrowable(LOG_TAG, error);
				// A failed response may carry no body, so only its length is logged when present.
				if (responseBody != null)
					debugResponse(LOG_TAG, "Received response is "
							+ responseBody.length + " bytes");
				// The caller gets only the throwable's text, not the status code or body.
				helperInterface.onHttpFailure(error.toString());
			}
		});
	}

	/**
	 * Same callback wiring as AsyncHttpPost. The JSON entity and context are passed through to
	 * AsyncHttpUtil.postJson.
	 */
	public void AsyncHttpPostJson(Context context, String urlString,
			StringEntity entity, final AsyncHttpHelperInterface helperInterface) {
		AsyncHttpUtil.postJson(context, urlString, entity,
				new AsyncHttpResponseHandler() {

					@Override
					public void onStart() {
						super.onStart();
						helperInterface.onHttpStart();
					}

					@Override
					public void onFinish() {
						super.onFinish();
						helperInterface.onHttpFinish();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						debugStatusCode(LOG_TAG, statusCode);
						debugResponse(LOG_TAG, new String(responseBody));
						helperInterface.onHttpSuccess(statusCode,
								new String(responseBody));
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						debugHeaders(LOG_TAG, headers);
						debugStatusCode(LOG_TAG, statusCode);
						debugThrowable(LOG_TAG, error);
						if (responseBody != null)
							debugResponse(LOG_TAG, "Received response is "
									+ responseBody.length + " bytes");
						helperInterface.onHttpFailure(error.toString());
					}
				});
	}

	/**
	 * Returns nothing and takes no callback, so the caller is not told when the download ends.
	 */
	public void AsyncHttpGetImage(String urlString, String savePath) {
		AsyncHttpUtil.get(urlString, new ImageResponseHandler(savePath));
	}

	public class ImageResponseHandler extends BinaryHttpResponseHandler {
		private String mSavePath;

		public ImageResponseHandler(String savePath) {
			mSavePath = savePath;
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers,
				byte[] binaryData) {
		}

		@Override
		public void onFailure(int statusCode, Header[] headers,
				byte[] binaryData, Throwable error) {
		}

	}

	protected final void debugStatusCode(String tag, int statusCode) {
		if (SHOW_LOG) {
			// Locale.US keeps the number format independent of the device locale.
			String msg = String.format(Locale.US, "Return Status Code: %d",
					statusCode);
			Log.d(tag, msg);
		}
	}

	/**
	 * Each header is logged on its own line as "name : value". A null array logs nothing.
	 */
	protected final void debugHeaders(String tag, Header[] headers) {
		if (SHOW_LOG && headers != null) {
			Log.d(tag, "Return Headers:");
			StringBuilder builder = new StringBuilder();
			for (Header h : headers) {
				String header = String.format(Locale.US, "%s : %s",
						h.getName(), h.getValue());
				Log.d(tag, header);
				builder.append(header).append("\n");
			}
		}
	}

	protected final void debugResponse(String tag, String response) {
		if (SHOW_LOG && response != null) {
			Log.d(tag, "Response data:");
			Log.d(tag, response);
		}
	}

	/**
	 * Returns the full printed stack trace as text, or null for a null throwable.
	 */
	protected static String throwableToString(Throwable t) {
		if (null != t) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			t.printStackTrace(pw);
			return sw.toString();
		} else {
			return null;
		}
	}

	protected final void debugThrowable(String tag, Throwable t) {
		if (SHOW_LOG && t != null) {
			// Passing the throwable makes Log.e append its stack trace.
			Log.e(tag, "AsyncHttpClient returned error", t);
		}
	}
}
