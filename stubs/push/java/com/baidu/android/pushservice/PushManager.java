/*
 * Stand-in for the Baidu push SDK's PushManager, which is not served by any package registry.
 * It binds at once on this device and answers each call through the app's PushMessageReceiver.
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PushManager {
	static final String ACTION = "com.baidu.android.pushservice.action.RECEIVE";

	/**
	 * Binds: the app's receiver gets onBind with error code 0 and the ids made for this device.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		SharedPreferences prefs = context.getSharedPreferences("push_stub", Context.MODE_PRIVATE);
		String userId = prefs.getString("userId", null);
		if (userId == null) {
			userId = UUID.randomUUID().toString().replace("-", "");
			prefs.edit().putString("userId", userId).putString("channelId", UUID.randomUUID().toString()).commit();
		}
		send(context, intent(context, "onBind")
				.putExtra("errorCode", 0)
				.putExtra("appid", apiKey)
				.putExtra("userId", userId)
				.putExtra("channelId", prefs.getString("channelId", ""))
				.putExtra("requestId", UUID.randomUUID().toString()));
	}

	/**
	 * Answers onSetTags with every tag as a success.
	 */
	public static void setTags(Context context, List<String> tags) {
		send(context, intent(context, "onSetTags")
				.putExtra("errorCode", 0)
				.putStringArrayListExtra("sucessTags", new ArrayList<String>(tags))
				.putStringArrayListExtra("failTags", new ArrayList<String>())
				.putExtra("requestId", UUID.randomUUID().toString()));
	}

	static Intent intent(Context context, String method) {
		return new Intent(ACTION).setPackage(context.getPackageName()).putExtra("method", method);
	}

	private static void send(Context context, Intent intent) {
		context.sendBroadcast(intent);
	}
}
