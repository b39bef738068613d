/*
 * Callbacks through which AsyncHttpHelper reports start, finish, decoded response with status, or
 * failure text.
 */
package com.hi.baby.asyncHttp;

public interface AsyncHttpHelperInterface {

	public void onHttpStart();

	public void onHttpFinish();

	public void onHttpSuccess(int statusCode, String response);

	public void onHttpFailure(String error);
}
