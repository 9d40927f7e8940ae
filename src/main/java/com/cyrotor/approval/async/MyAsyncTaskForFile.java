package com.cyrotor.approval.async;

import android.content.Context;
import android.os.Handler;

import com.cyrotor.approval.utils.DialogUtils;
import com.cyrotor.approval.utils.FileUtils;

import java.io.File;
import java.util.concurrent.Future;

/**
 * A file download run off the UI thread: doInBackground(url, path) there, onProgressUpdate (in
 * percent) and onPostExecute on the UI thread. Attachments are kept per user and per item.
 */
public abstract class MyAsyncTaskForFile {
	private static volatile boolean deleting;

	protected Context context;
	private Object id;
	private int fileSize;
	private Future<?> future;
	private volatile boolean running;
	private volatile boolean cancelled;

	/**
	 * @param fileSize the size in bytes, -1 when unknown
	 */
	public MyAsyncTaskForFile(Context context, Object id, int fileSize) {
		this.context = context;
		this.id = id;
		this.fileSize = fileSize;
	}

	public abstract String doInBackground(String... params);

	public abstract void onPostExecute(String result);

	public void onProgressUpdate(Integer... values) {
	}

	public Object getId() {
		return id;
	}

	public boolean canExecute() {
		return !running;
	}

	public void cancel() {
		cancelled = true;
		running = false;
		if (future != null) {
			future.cancel(true);
		}
	}

	public void execute(final String url, final String path) {
		running = true;
		cancelled = false;
		future = MyAsyncTask.EXECUTOR.submit(new Runnable() {
			@Override
			public void run() {
				final String result = doInBackground(url, path);
				MyAsyncTask.HANDLER.post(new Runnable() {
					@Override
					public void run() {
						if (cancelled) {
							return;
						}
						running = false;
						onPostExecute(result);
					}
				});
			}
		});
	}

	/**
	 * Downloads url to path, reporting progress in percent of fileSize (or of the length the
	 * server gives when fileSize is unknown).
	 */
	public boolean download(String url, String path) {
		return new FileDownloader().downloadFile(url, path, new FileDownloader.ProgressListener() {
			private int last = -1;

			@Override
			public void onProgress(long done, long total) {
				long size = fileSize > 0 ? fileSize : total;
				if (size <= 0 || cancelled) {
					return;
				}
				final int percent = (int) Math.min(100, done * 100 / size);
				if (percent != last) {
					last = percent;
					MyAsyncTask.HANDLER.post(new Runnable() {
						@Override
						public void run() {
							if (!cancelled) {
								onProgressUpdate(percent);
							}
						}
					});
				}
			}
		});
	}

	private static File getUserFolder(String uname) {
		return FileUtils.getAccessoryFile(uname);
	}

	/**
	 * The folder for one item's attachments, null when storage can't be written.
	 */
	public static File createMyFolder(String uname, String procInstID, String sn) {
		if (!FileUtils.externalMemoryAvailable()) {
			return null;
		}
		File folder = new File(getUserFolder(uname), procInstID + "_" + sn);
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder.isDirectory() && folder.canWrite() ? folder : null;
	}

	public static boolean canDelMyFolder() {
		return !deleting;
	}

	/**
	 * Deletes the user's downloaded attachments off the UI thread, then tells the user.
	 */
	public static void delMyFolder(final Context context, final Handler handler, final String uname) {
		deleting = true;
		MyAsyncTask.EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				FileUtils.delFolder(getUserFolder(uname).getAbsolutePath());
				handler.post(new Runnable() {
					@Override
					public void run() {
						deleting = false;
						DialogUtils.showToast(context, "缓存已清除");
					}
				});
			}
		});
	}
}
