package com.cyrotor.approval;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for the push service.
 */
public class Utils {

	public static void setBind(Context context, boolean flag) {
		context.getSharedPreferences("pushInfo", Context.MODE_PRIVATE).edit().putBoolean("bind_flag", flag).commit();
	}

	/**
	 * The comma-separated tags of text, trimmed, without empty ones.
	 */
	public static List<String> getTagsList(String text) {
		List<String> tags = new ArrayList<String>();
		if (text == null) {
			return tags;
		}
		for (String tag : text.split(",")) {
			if (tag.trim().length() > 0) {
				tags.add(tag.trim());
			}
		}
		return tags;
	}

	/**
	 * The manifest meta-data value of the application under key, null when there is none.
	 */
	public static String getMetaValue(Context context, String key) {
		try {
			ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			return ai.metaData == null ? null : ai.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
}
