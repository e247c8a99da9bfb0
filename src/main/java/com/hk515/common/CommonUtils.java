/*
 * Wraps GIF decoding so that any failure becomes null, and answers simple questions about the
 * external storage state and its free space.
 */
package com.hk515.common;

import android.os.Environment;

import java.io.InputStream;

/**
 * 常用方法：GIF解码、SD卡状态
 */
public class CommonUtils {
	/** SD卡至少要有1M可用空间 */
	private static final long MIN_STORAGE = 1024 * 1024;

	/**
	 * 解码GIF图片，失败返回null
	 */
	public static GifHelper.GifFrame[] getGif(InputStream is) {
		try {
			// Any exception, including GifHelper's "not a GIF" and "no frames" errors, turns into
			// a logged warning and a null result.
			return new GifHelper().read(is);
		} catch (Exception e) {
			ErrorLog.W("CommonUtils", e);
			return null;
		} finally {
			// The stream is closed on success and on failure alike, so callers must not reuse it
			// afterwards.
			try {
				is.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * SD卡已挂载（可读写或只读）
	 */
	public static boolean isSDCardAvailable() {
		String state = Environment.getExternalStorageState();
		// Also true when mounted read-only, so a caller that needs to write must check
		// isSDCardReadOnly as well.
		return Environment.MEDIA_MOUNTED.equals(state)
				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
	}

	/**
	 * SD卡只读
	 */
	public static boolean isSDCardReadOnly() {
		return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
	}

	/**
	 * SD卡还有可用空间
	 */
	public static boolean isSDCardStorageAvailable() {
		// Compares usable bytes with MIN_STORAGE, which is 1,048,576 bytes.
		return Environment.getExternalStorageDirectory().getUsableSpace() >= MIN_STORAGE;
	}
}
