/*
 * Checks input strings against fixed patterns and a length range; every check treats null as
 * failing.
 */
package com.hk515.common;

import java.util.regex.Pattern;

/**
 * 输入验证
 */
public class Validator {
	/**
	 * Letters, digits and _ @ . -, at least one character: "a.b@c" passes, "a b" does not.
	 */
	private static final Pattern CHAR = Pattern.compile("^[A-Za-z0-9_@.\\-]+$");
	/**
	 * Eleven digits starting with 1 and then 3 to 9: "13800138000" passes, "12800138000" does not.
	 */
	private static final Pattern PHONE = Pattern.compile("^1[3-9]\\d{9}$");
	private static final Pattern EMAIL = Pattern
			.compile("^[A-Za-z0-9_.+\\-]+@[A-Za-z0-9\\-]+(\\.[A-Za-z0-9\\-]+)+$");

	/**
	 * 只含字母、数字和 _ @ . - 时返回true（用户名、手机或邮箱）
	 */
	public static boolean isChar(String str) {
		return str != null && CHAR.matcher(str).matches();
	}

	/**
	 * 长度不在min到max之间时返回true
	 */
	public static boolean isLength(String str, int min, int max) {
		// null counts as length 0.
		int length = str == null ? 0 : str.length();
		// Both bounds are inclusive: isLength("abc", 6, 20) is true because 3 < 6.
		return length < min || length > max;
	}

	/**
	 * 手机号码
	 */
	public static boolean isPhone(String str) {
		return str != null && PHONE.matcher(str).matches();
	}

	/**
	 * 邮箱
	 */
	public static boolean isEmail(String str) {
		return str != null && EMAIL.matcher(str).matches();
	}
}
