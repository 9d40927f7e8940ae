package com.cyrotor.approval.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

public class BitmapUtils {

	/**
	 * A Base64 image string to a Bitmap, null when it is not one.
	 */
	public static Bitmap stringtoBitmap(String string) {
		try {
			byte[] bytes = Base64.decode(string, Base64.DEFAULT);
			return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (Exception e) {
			return null;
		}
	}
}
