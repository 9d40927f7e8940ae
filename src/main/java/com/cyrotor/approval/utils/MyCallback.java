/*
 * Base callback whose hooks do nothing until overridden; only myCallback with a Runnable has a
 * body, running the Runnable if it is non-null and ignoring the key.
 */
package com.cyrotor.approval.utils;

import android.app.Activity;

public class MyCallback {

	public static final String _key_succeed = "_succeed";
	public static final String _key_failed = "_failed";
	
	public MyCallback() {
	}
	
	public void onUiThread(Activity activity) { }
	
	public void myCallback(String key, Object... args) { }
	
	public void myCallback(String key, Runnable onSuccess) {
		if (onSuccess != null) {
			onSuccess.run();
		}
	}
	
	public void onSuccess() { }
	
	public void onError() { }
	
}
