/*
 * A platform AsyncTask. onPreExecute shows the optional progress dialog, and doInBackground reuses
 * or downloads a temp file named from the URL's md5, then decodes it. onPostExecute closes the
 * dialog and gives the callback the bitmap, which is null when the download or the decode fails.
 */
package com.cyrotor.approval.async;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.cyrotor.approval.utils.DialogUtils;
import com.cyrotor.approval.utils.FileUtils;
import com.cyrotor.approval.utils.MyUtils;

import java.io.File;

/**
 * Loads one image from a URL when run and hands it to the callback; a thumbnail is decoded at a
 * reduced size.
 */
public class MyAsyncTaskForImage extends AsyncTask<String, Void, Bitmap> {

	public interface CallBack {
		void imageLoaded(Bitmap bitmap);
	}

	private Context context;
	private CallBack callBack;
	private String progressText;
	private ProgressDialog progressDialog;
	private boolean thumbnail;

	public MyAsyncTaskForImage(Context context) {
		this.context = context;
	}

	public void setCallBak(CallBack callBack) {
		this.callBack = callBack;
	}

	public void setProgressDialog(String text) {
		this.progressText = text;
	}

	public void setThumbnail(boolean thumbnail) {
		this.thumbnail = thumbnail;
	}

	@Override
	protected void onPreExecute() {
		if (progressText != null) {
			progressDialog = DialogUtils.showProgressDialog(context, null, progressText, null);
		}
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		// The same URL gives the same file name, so a later load of that image reads the file
		// without downloading it again.
		File file = FileUtils.getMyTempFile(MyUtils.md5(params[0]));
		if (!file.exists() && !new FileDownloader().downloadFile(params[0], file.getAbsolutePath())) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inSampleSize 4, every fourth pixel in each dimension is kept: a 1600x1200 image
		// decodes to 400x300, a sixteenth of the pixels.
		options.inSampleSize = thumbnail ? 4 : 1;
		return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		if (callBack != null) {
			callBack.imageLoaded(bitmap);
		}
	}
}
