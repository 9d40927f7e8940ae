package com.cyrotor.approval.async;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Saves the body of a URL at a path. The data goes to a ".tmp" file that is renamed only when the
 * whole body has arrived, so a failed download leaves no file behind.
 */
public class FileDownloader {

	public interface ProgressListener {
		void onProgress(long done, long total);
	}

	public boolean downloadFile(String url, String path) {
		return downloadFile(url, path, null);
	}

	public boolean downloadFile(String url, String path, ProgressListener listener) {
		File target = new File(path);
		File temp = new File(path + ".tmp");
		HttpURLConnection conn = null;
		try {
			if (target.getParentFile() != null && !target.getParentFile().exists()) {
				target.getParentFile().mkdirs();
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			long total = conn.getContentLength();
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				byte[] buffer = new byte[4096];
				long done = 0;
				int count;
				while ((count = in.read(buffer)) != -1) {
					if (Thread.currentThread().isInterrupted()) {
						return false;
					}
					out.write(buffer, 0, count);
					done += count;
					if (listener != null) {
						listener.onProgress(done, total);
					}
				}
			} finally {
				out.close();
				in.close();
			}
			if (target.exists()) {
				target.delete();
			}
			return temp.renameTo(target);
		} catch (Exception e) {
			return false;
		} finally {
			temp.delete();
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
