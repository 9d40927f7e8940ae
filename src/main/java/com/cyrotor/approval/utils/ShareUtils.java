/*
 * Reads and writes settings in four SharedPreferences files: user (login name, encrypted password
 * with its key, token, real name, remember flag, a workflow value), city (id, name, url,
 * sub-server url), pushInfo (a registration id) and system (any string keys). Every write commits
 * synchronously and returns whether the commit succeeded. Reads return an empty string or false
 * when a key is missing, except the workflow read, which returns null. The workflow key is
 * composed from the stored city name and user name, so it depends on what the other save methods
 * wrote.
 */
package com.cyrotor.approval.utils;

import android.content.Context;

import com.cyrotor.approval.utils.entrypt.EncryptDESCoder;

public class ShareUtils {
	
	public static final boolean saveUser(Context context, String uname, String pwd) {
		// The password is stored encrypted next to the key taken from EncryptDESCoder's shared
		// instance; getUser_pwd reads both back to decrypt it.
		return context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("uname", uname)
				.putString("pwd", EncryptDESCoder.getInstance().encrypt(pwd)).putString("encryptKey", EncryptDESCoder.getInstance().getKey()).commit();
	}
	
	public static final boolean saveUser(Context context, boolean savePwd) {
		// Writes only the flag; the stored name and password stay as they are.
		return context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putBoolean("savePwd", savePwd).commit();
	}
	
	public static final boolean saveUser(Context context, String token) {
		return context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("token", token).commit();
	}
	
	public static final boolean saveUser_realName(Context context, String realName) {
		return context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString("realName", realName).commit();
	}
	
	public static final boolean saveUser_workflow(Context context, String workflow) {
		// Keyed per city and user: with city name A and user name b the entry is stored under A_b,
		// so changing either looks up a different entry.
		return context.getSharedPreferences("user", Context.MODE_PRIVATE).edit().putString(getCity_cityName(context) + "_" + getUser_uname(context), workflow).commit();
	}
	
	public static final String getUser_uname(Context context) {
		return context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("uname", "");
	}
	
	public static final String getUser_pwd(Context context) {
		String pwd = context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("pwd", "");
		// An empty stored password comes back as is without decryption; otherwise the stored key
		// is passed along with it.
		if (pwd.length() == 0) {
			return pwd;
		} else {
			return EncryptDESCoder.decrypt(pwd, context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("encryptKey", ""));
		}
	}
	
	public static final String getUser_token(Context context) {
		return context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("token", "");
	}
	
	public static final String getUser_workflow(Context context) {
		// Returns null, not an empty string, when nothing is stored under the current city and
		// user key.
		return context.getSharedPreferences("user", Context.MODE_PRIVATE).getString(getCity_cityName(context) + "_" + getUser_uname(context), null);
	}
	
	public static final boolean getUser_savePwd(Context context) {
		return context.getSharedPreferences("user", Context.MODE_PRIVATE).getBoolean("savePwd", false);
	}
	
	public static final String getUser_realName(Context context) {
		return context.getSharedPreferences("user", Context.MODE_PRIVATE).getString("realName", "");
	}
	
	///////////////////////////////////////////////////////////////////////////////
	
	public static final boolean saveCity(Context context, String id, String name, String url) {
		// The three city fields are written in one commit and so change together.
		return context.getSharedPreferences("city", Context.MODE_PRIVATE).edit().putString("id", id).putString("name", name).putString("url", url).commit();
	}
	
	public static final boolean saveCity_subserverUrl(Context context, String subserverUrl) {
		// Stored in the city file but written separately from saveCity, so saving a new city
		// leaves it unchanged.
		return context.getSharedPreferences("city", Context.MODE_PRIVATE).edit().putString("subserverUrl", subserverUrl).commit();
	}
	
	public static final String getCity_id(Context context) {
		return context.getSharedPreferences("city", Context.MODE_PRIVATE).getString("id", "");
	}
	
	public static final String getCity_cityName(Context context) {
		return context.getSharedPreferences("city", Context.MODE_PRIVATE).getString("name", "");
	}
	
	public static final String getCity_url(Context context) {
		return context.getSharedPreferences("city", Context.MODE_PRIVATE).getString("url", "");
	}
	
	public static final String getCity_subserverUrl(Context context) {
		return context.getSharedPreferences("city", Context.MODE_PRIVATE).getString("subserverUrl", "");
	}
	
	public static final boolean savePushInfo(Context context, String regid) {
		return context.getSharedPreferences("pushInfo", Context.MODE_PRIVATE).edit().putString("regid", regid).commit();
	}
	
	public static final String getPushInfo_regid(Context context) {
		return context.getSharedPreferences("pushInfo", Context.MODE_PRIVATE).getString("regid", "");
	}
	
	public static boolean saveString(Context context, String key, String value) {
		// The system file takes any key; reading a key never saved returns an empty string.
		return context.getSharedPreferences("system", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
	
	public static String getString(Context context, String key) {
		return context.getSharedPreferences("system", Context.MODE_PRIVATE).getString(key, "");
	}
	
}
