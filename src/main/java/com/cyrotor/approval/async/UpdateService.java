/*
 * Each start checks the static canStart gate and closes it. It then downloads to update.apk on the
 * shared pool. Back on the main thread it reopens the gate, opens the package or shows a failure
 * toast, and stops for that start id. The gate is false until setCanStart(true) is called.
 */
package com.cyrotor.approval.async;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.cyrotor.approval.utils.ActivityUtils;
import com.cyrotor.approval.utils.DialogUtils;
import com.cyrotor.approval.utils.FileUtils;

import java.io.File;

/**
 * Downloads the new package from the URL it is started with and opens it for install. Only one
 * download runs at a time.
 */
public class UpdateService extends Service {
	public static final String PARAM_URL = "url";

	private static volatile boolean canStart;

	public static void setCanStart(boolean canStart) {
		UpdateService.canStart = canStart;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		// A restarted service can be given a null intent, which is treated the same as a missing
		// URL.
		final String url = intent == null ? null : intent.getStringExtra(PARAM_URL);
		if (!canStart || url == null || url.length() == 0) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		// Closed before the download starts, so a second start during the download stops at once.
		canStart = false;
		DialogUtils.showToast(this, "正在下载新版本...");
		final File file = FileUtils.getMyFile("update.apk");
		MyAsyncTask.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final boolean ok = new FileDownloader().downloadFile(url, file.getAbsolutePath());
				MyAsyncTask.HANDLER.post(new Runnable() {
					@Override
					public void run() {
						// Reopened whether or not the download worked, so a failed download can be
						// tried again.
						canStart = true;
						if (ok) {
							ActivityUtils.openFile(UpdateService.this, file, "apk");
						} else {
							DialogUtils.showToast(UpdateService.this, "新版本下载失败！");
						}
						// stopSelf(startId) stops the service only if no later start has come in
						// since.
						stopSelf(startId);
					}
				});
			}
		});
		return START_NOT_STICKY;
	}
}
