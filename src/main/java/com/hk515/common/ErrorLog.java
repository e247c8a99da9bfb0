/*
 * Sends caught exceptions to Android's warning log under the caller's tag.
 */
package com.hk515.common;

import android.util.Log;

/**
 * 错误日志
 */
public class ErrorLog {

	public static void W(String tag, Exception e) {
		// The message is the exception's toString, and the stack trace is passed along with it.
		Log.w(tag, e.toString(), e);
	}
}
