package com.hi.baby.utils;

import com.hi.baby.activity.Utils;

/**
 * Text helpers: number format checks and the hex/binary conversions of the alarm_sms trigger.
 */
public class StringUtil {
	// 110 police, 112, 119 fire, 120 ambulance, 122 traffic
	private static final String REG_EMERGENCY_NUM = "^1(10|12|19|20|22)$";

	public static boolean isEmptyString(String str) {
		return str == null || str.trim().length() == 0;
	}

	public static boolean isPhoneNumberValid(String number) {
		return isMobleNumner(number);
	}

	public static boolean isMobleNumner(String number) {
		return number != null && number.matches(Utils.REG_MOBILE_PHONE_NUM);
	}

	public static boolean isMobleOrFixedNumner(String number) {
		return isMobleNumner(number)
				|| (number != null && number.matches(Utils.REG_FIXED_PHONE_NUM));
	}

	public static boolean isEmergencyNumner(String number) {
		return number != null && number.matches(REG_EMERGENCY_NUM);
	}

	/**
	 * Four binary digits per hex digit ("C000" -> "1100000000000000"). Text that is not hex, such
	 * as the "null" marker of an unset setting, gives "", which callers pad to all zeros.
	 */
	public static String hexString2binaryString(String hexString) {
		if (hexString == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < hexString.length(); i++) {
			int value = Character.digit(hexString.charAt(i), 16);
			if (value < 0) {
				return "";
			}
			String bits = Integer.toBinaryString(value);
			sb.append(leftPading(bits, "0", 4));
		}
		return sb.toString();
	}

	/**
	 * One hex digit (lower case) per four binary digits: "0001000000000000" -> "1000".
	 */
	public static String binaryString2hexString(String binaryString) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i + 4 <= binaryString.length(); i += 4) {
			sb.append(Integer.toHexString(Integer.parseInt(binaryString.substring(i, i + 4), 2)));
		}
		return sb.toString();
	}

	public static String leftPading(String str, String pad, int length) {
		StringBuilder sb = new StringBuilder(str);
		while (sb.length() < length) {
			sb.insert(0, pad);
		}
		return sb.toString();
	}

	/**
	 * Returns str with the character at index set to c.
	 */
	public static String replace(String str, char c, int index) {
		StringBuilder sb = new StringBuilder(str);
		sb.setCharAt(index, c);
		return sb.toString();
	}
}
