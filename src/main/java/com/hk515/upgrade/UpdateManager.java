/*
 * Offers an update, downloads the app package on a worker thread and hands it to the system
 * installer. Accepting the prompt opens a progress dialog and starts mdownApkRunnable, which
 * streams the file to app storage and reports progress, completion or failure to mHandler; the
 * handler updates or dismisses the dialog and, on completion, calls installApk. progress, apkFile
 * and interceptFlag are shared between the download thread and the handler, and the dialog's
 * cancel button ends the download by setting interceptFlag.
 */
package com.hk515.upgrade;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.hk515.common.ErrorLog;
import com.hk515.http.HKRestClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 版本更新：提示有新版本，下载并安装
 */
public class UpdateManager {
	private static final int DOWN_UPDATE = 1;
	private static final int DOWN_OVER = 2;
	private static final int DOWN_ERROR = 3;

	private Context mContext;
	private ProgressDialog downloadDialog;
	private File apkFile;
	/**
	 * Percentage last computed by the download thread, read by mHandler on DOWN_UPDATE.
	 */
	private int progress;
	private boolean interceptFlag = false;

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DOWN_UPDATE:
				downloadDialog.setProgress(progress);
				break;
			case DOWN_OVER:
				downloadDialog.dismiss();
				// Install runs only on DOWN_OVER, which a cancelled download never sends.
				installApk();
				break;
			case DOWN_ERROR:
				downloadDialog.dismiss();
				Toast.makeText(mContext, "下载失败，请稍后再试！", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	public UpdateManager(Context context) {
		this.mContext = context;
	}

	/**
	 * 安装包地址
	 */
	private static String getApkUrl() {
		return HKRestClient.getServer() + "download/doctor.apk";
	}

	/**
	 * 提示有新版本
	 */
	public void checkUpdateInfo() {
		new AlertDialog.Builder(mContext).setTitle("软件版本更新")
				.setMessage("有最新的软件包，是否下载更新？")
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						showDownloadDialog();
					}
				})
				.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).show();
	}

	private void showDownloadDialog() {
		downloadDialog = new ProgressDialog(mContext);
		downloadDialog.setTitle("软件版本更新");
		downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		downloadDialog.setMax(100);
		// With back and outside touches ignored, the Cancel button is what stops the download.
		downloadDialog.setCancelable(false);
		downloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						interceptFlag = true;
						dialog.dismiss();
					}
				});
		downloadDialog.show();
		// Reset after an earlier cancel so the new download's loop does not stop at once.
		interceptFlag = false;
		new Thread(mdownApkRunnable).start();
	}

	/**
	 * 下载安装包
	 */
	private Runnable mdownApkRunnable = new Runnable() {
		public void run() {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(getApkUrl()).openConnection();
				conn.connect();
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					conn.disconnect();
					mHandler.sendEmptyMessage(DOWN_ERROR);
					return;
				}
				// getContentLength gives -1 when the size is unknown; the file is still written
				// but no progress is sent.
				int length = conn.getContentLength();
				InputStream is = conn.getInputStream();
				File dir = mContext.getExternalFilesDir(null);
				// getExternalFilesDir returns null when external storage is unavailable, hence the
				// fallback to internal files.
				if (dir == null) {
					dir = mContext.getFilesDir();
				}
				apkFile = new File(dir, "doctor.apk");
				FileOutputStream fos = new FileOutputStream(apkFile);
				int count = 0;
				byte[] buf = new byte[1024];
				int numread;
				// The flag is checked before each read, so a cancel stops the loop before the next
				// chunk.
				while (!interceptFlag && (numread = is.read(buf)) != -1) {
					fos.write(buf, 0, numread);
					count += numread;
					if (length > 0) {
						// Long math keeps count*100 in range: 25,000,000 of 50,000,000 bytes gives
						// 2,500,000,000/50,000,000 = 50, and the middle step is beyond int.
						progress = (int) (count * 100L / length);
						mHandler.sendEmptyMessage(DOWN_UPDATE);
					}
				}
				fos.close();
				is.close();
				conn.disconnect();
				// After a cancel nothing is sent; the partial file stays and the button has
				// already closed the dialog.
				if (!interceptFlag) {
					mHandler.sendEmptyMessage(DOWN_OVER);
				}
			} catch (Exception e) {
				ErrorLog.W("UpdateManager", e);
				mHandler.sendEmptyMessage(DOWN_ERROR);
			}
		}
	};

	/**
	 * 安装下载的安装包
	 */
	private void installApk() {
		if (apkFile == null || !apkFile.exists()) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			mContext.startActivity(intent);
		} catch (Exception e) {
			ErrorLog.W("UpdateManager", e);
			Toast.makeText(mContext, "安装失败，请手动安装！", Toast.LENGTH_SHORT).show();
		}
	}
}
