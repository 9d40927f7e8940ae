/*
 * Shares one cached thread pool and one main-looper Handler with the file task and the update
 * service. execute marks the task running, shows the optional dialog, checks the network on the
 * calling thread, and submits the work; the result is posted back to the UI thread. cancel sets a
 * flag that the posted step checks, so a cancelled task never reaches onPostExecute, even if its
 * worker finishes.
 */
package com.cyrotor.approval.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.cyrotor.approval.utils.DialogUtils;
import com.cyrotor.approval.web.WebClient;
import com.cyrotor.approval.web.WebParams;
import com.cyrotor.approval.web.WebResult;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Runs doInBackground off the UI thread and hands its result to onPostExecute on the UI thread.
 * Without a network, doInBackground is skipped and the "网络不可用" result is delivered.
 */
public abstract class MyAsyncTask {
	/**
	 * A cached pool makes threads as they are needed and reuses idle ones, so tasks are not queued
	 * behind each other.
	 */
	static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
	/**
	 * Bound to the main looper, so posted steps run on the UI thread whichever thread posts them.
	 */
	static final Handler HANDLER = new Handler(Looper.getMainLooper());

	protected Context context;
	private String progressText;
	private ProgressDialog progressDialog;
	private Future<?> future;
	/**
	 * Volatile because these flags are written and read on different threads.
	 */
	private volatile boolean running;
	private volatile boolean cancelled;

	public MyAsyncTask(Context context) {
		this.context = context;
	}

	public abstract WebResult doInBackground(WebParams... params);

	public abstract void onPostExecute(WebResult result);

	/** Called when the progress dialog closes. */
	public void onProgressDialogDismiss() {
	}

	public void setProgressDialog(String text) {
		this.progressText = text;
	}

	/** True before the task runs and again once its result is being delivered. */
	public boolean canExecute() {
		return !running;
	}

	public void cancel() {
		cancelled = true;
		running = false;
		if (future != null) {
			// Interrupts the worker thread, but doInBackground keeps running unless it checks for
			// the interrupt, so the cancelled flag still has to stop delivery.
			future.cancel(true);
		}
		dismissProgressDialog();
	}

	public void execute(final WebParams... params) {
		running = true;
		// Reset so that a task run again after a cancel delivers its result.
		cancelled = false;
		if (progressText != null) {
			progressDialog = DialogUtils.showProgressDialog(context, null, progressText, new DialogUtils.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					onProgressDialogDismiss();
				}
			});
		}
		// Checked on the calling thread before submitting. When it is false, doInBackground never
		// runs.
		final boolean network = WebClient.checkNetwork(context);
		future = EXECUTOR.submit(new Runnable() {
			@Override
			public void run() {
				final WebResult result = network ? doInBackground(params) : WebResult.getNetworkCannotAccessInstance();
				HANDLER.post(new Runnable() {
					@Override
					public void run() {
						// Checked on the UI thread, so a cancel that comes after the worker has
						// finished but before this step runs still drops the result.
						if (cancelled) {
							return;
						}
						// Cleared before onPostExecute, so the callback can execute the task
						// again.
						running = false;
						dismissProgressDialog();
						onPostExecute(result);
					}
				});
			}
		});
	}

	private void dismissProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		// Set to null even when the dialog was already hidden, so a later cancel or delivery does
		// nothing to it.
		progressDialog = null;
	}
}
