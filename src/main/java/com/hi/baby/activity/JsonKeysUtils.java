/*
 * Defines string key names under the FEEDBACK prefix, covering the user id, terminal phone number,
 * channel, start and end time, protocol version, command and login user.
 */
package com.hi.baby.activity;

public class JsonKeysUtils {

	// 反馈信息的keys
	public static final String FEEDBACK_USERID = "userid";
	public static final String FEEDBACK_BABYNUM = "terminalphonenum";
	public static final String FEEDBACK_CHANNELID = "channelid";
	public static final String FEEDBACK_STARTTIME = "starttime";
	public static final String FEEDBACK_ENDTIME = "endtime";
	public static final String FEEDBACK_PROTOCAL = "protocalversion";
	public static final String FEEDBACK_COMMAND = "command";
	public static final String FEEDBACK_LOGINUSER = "loginuser";

}
