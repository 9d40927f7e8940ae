/*
 * Static helpers for star strings, range labels from a min and max where 0 or empty marks an open
 * end, list and string checks, package and version lookups, and file Uris that switch to a
 * FileProvider from API 24. The static helpers keep no state and work only from their arguments
 * and the platform; the nested OnClickListener holds a tag for its subclass.
 */
package com.cyrotor.approval.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.view.View;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.cyrotor.approval.utils.entrypt.EncryptCoder;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MyUtils {
	
	public static String getStars(String num) {
		// Unparseable text becomes 0 through NumberUtils and so gives an empty string.
		return getStars(NumberUtils.parseToInt(num));
	}
	
	public static String getStars(int num) {
		// Zero or negative counts give an empty string; 3 gives three stars.
		if (num > 0) {
			StringBuilder s = new StringBuilder();
			for (int i = 0; i < num; i ++) {
				s.append("☆");
			}
			return s.toString();
		}
		return "";
	}
	
	/**
	 * <检查某app是否安装?>
	 */
	public static boolean isAvilible(Context context, String packageName) {
		final PackageManager packageManager = context.getPackageManager();
		// Collects every installed package name and checks membership; a null package list gives
		// false.
		List<PackageInfo> packageInfos = packageManager.getInstalledPackages(0);
		List<String> packageNames = new ArrayList<String>();
		if (packageInfos != null) {
			for (int i = 0; i < packageInfos.size(); i++) {
				String packName = packageInfos.get(i).packageName;
				packageNames.add(packName);
			}
		}
		return packageNames.contains(packageName);
	}
	/**
	 * 获取通过参数控制宽高的图片地址
	 *
	 * @param url		
	 * @param w			宽
	 * @param h			高
	 * @return
	 */
	public static final String getThumbUrl(String url, int w, int h) {
		// Joins w and h with '&', so url should already carry a query: (u?id=1, 80, 60) gives
		// u?id=1&w=80&h=60. A null url throws in the StringBuilder constructor.
		return new StringBuilder(url).append("&w=").append(w).append("&h=").append(h).toString();
	}
	
	/**
	 * <ul>
	 * 	<li>0,0		--> 无内容</li>
	 * 	<li>50,0	--> 50单位以上</li>
	 * 	<li>0,50	--> 50单位以下</li>
	 * 	<li>50,100	--> 50至100单位</li>
	 * </ul>
	 * @return
	 */
	public static String getSectionStr(int min, int max, String unit) {
		String u =(unit == null) ? "" : unit;
		// With unit "kg": (0,50) gives 50kg plus the 'below' suffix, (50,0) gives 50kg plus the
		// 'above' suffix, and (50,100) gives 50-100kg.
		if (min == 0) {
			return (max == 0) ? "" : (max + u + "以下");
		}
		else if (max == 0) {
			return min + u + "以上";
		}
		else {
			return min + "-" + max + u;
		}
	}
	/**
	 * <ul>
	 * 	<li>0,0		--> 无内容</li>
	 * 	<li>50,0	--> 50-</li>
	 * 	<li>0,50	--> -50</li>
	 * 	<li>50,100	--> 50-100</li>
	 * </ul>
	 * @return
	 */
	public static String getSection(int min, int max) {
		if (min == 0) {
			if (max == 0) {
				return "";
			}
			else {
				return "-" + max;
			}
		}
		else if (max == 0) {
			return min + "-";
		}
		else {
			return min + "-" + max;
		}
	}
	
	/**
	 * 设置文本长度
	 *
	 * @param editText	输入框
	 * @param maxLength	最大长度
	 */
	public static final void setInputTextLength(EditText editText, int maxLength) {
		editText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLength) });
	}
	
	public static String removeUnlimitedStr(String str) {
		// Null, empty, or either of the two fixed labels map to an empty string; anything else
		// comes back unchanged.
		if ((str == null) || (str.length() == 0) || str.equals("不限") || str.equals("请选择")) {
			return "";
		}
		else {
			return str;
		}
	}

	/**
	 * Same rules as the int version with null or empty strings as the open end, but a null unit is
	 * appended as the text null rather than dropped.
	 */
	public static String getSectionStr(String min, String max, String unit) {
		if (isEmpty(min)) {
			return (isEmpty(max)) ? "" : (max + unit + "以下");
		} else if (isEmpty(max)) {
			return min + unit + "以上";
		} else {
			return min + "-" + max + unit;
		}
	}
	
	/**
	 * <ul>
	 * 	<li>0,0		--> 无内容</li>
	 * 	<li>50,0	--> 50以后</li>
	 * 	<li>0,50	--> 50以前</li>
	 * 	<li>50,100	--> 50到100</li>
	 * </ul>
	 * @return
	 */
	public static String getSectionDateStr(String min, String max) {
		if (isEmpty(min)) {
			return (isEmpty(max)) ? "" : (max + "以前");
		}
		else if (isEmpty(max)) {
			return min + "以后";
		}
		else {
			return min + "到" + max;
		}
	}
	
	public static boolean isInteger(String intStr) {
		try {
			// Any failure, including null or a value outside int range, gives false.
			Integer.parseInt(intStr);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}
	
	public static boolean isEmpty(String str) {
		return (str == null) || (str.length() == 0);
	}
	
	public static <T> boolean isEmpty(List<T> list) {
		return (list == null) || (list.size() == 0);
	}
	
	/**
	 * Shallow copy: a new ArrayList holding the same element references; null or empty input gives
	 * an empty list.
	 */
	public static <T> List<T> copyList(List<T> ts) {
		List<T> n = new ArrayList<T>();
		if (!isEmpty(ts)) {
			for (int i = 0, len = ts.size(); i < len; i ++) {
				n.add(ts.get(i));
			}
		}
		return n;
	}
	
	public final static String getUUID() {
		return UUID.randomUUID().toString();
	}
	
	public static String md5(String s) {
		return EncryptCoder.MD5(s);
	}
	
	/**
	 * 获取运行设备型号
	 * @return
	 */
	public static String getMobileModel() {
		return android.os.Build.MODEL;
	}
	
	/***
	 * 获取版本code号
	 * @param context
	 * @param cls
	 * @return
	 */
	public static int getVersionCode(Context context, Class<?> cls) {
		try {
			ComponentName cn = new ComponentName(context, cls);
			// The ComponentName only supplies the context's own package name, so cls does not
			// change which package is looked up.
			PackageInfo info = context.getPackageManager().getPackageInfo(cn.getPackageName(), 0);
			return info.versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
			// -1 means the package was not found; getVersionName returns null in the same case.
			return -1;
		}
	}
	/**
	 * 获取版本name
	 * @param context
	 * @param cls
	 * @return
	 */
	public static String getVersionName(Context context, Class<?> cls) {
		try {
			ComponentName cn = new ComponentName(context, cls);
			PackageInfo info = context.getPackageManager().getPackageInfo(cn.getPackageName(), 0);
			return info.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}
	
	public static int getSelectPos(String value, String[] data) {
		// Null is matched as the empty string; the first equal element wins and -1 means none
		// matched.
		if (value == null) {
			value = "";
		}
		int position = -1;
		for (int i = 0; i < data.length; i++) {
			if (value.equals(data[i])) {
				position = i;
				break;
			}
		}
		return position;
	}
	
	public static int getSelectPos(String value, String[] data, int defaultPos) {
		// Returns defaultPos instead of -1 when no element matches; the first match wins.
		int position = defaultPos;
		for (int i = 0; i < data.length; i++) {
			if (value.equals(data[i])) {
				position = i;
				break;
			}
		}
		return position;
	}
	
	public static String addSeparator(String v) {
		return v + "  ";
	}

	/**
	 *	系统版本大于等于7的返回true
	 * @return
     */
	public final static boolean isSystemMoreThan7() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
	}

	/**
	 * 根据系统版本返回合适的Uri
	 * @param file
	 * @return
     */
	public static Uri changeFileToUri(Context context, File file) {
		if (isSystemMoreThan7()) {
			// From API 24 a content Uri from the FileProvider with this authority is returned,
			// which needs a provider declared under that authority; older systems get a plain file
			// Uri.
			return FileProvider.getUriForFile(context, "com.cyrotor.fileprovider", file);
		} else {
			return Uri.fromFile(file);
		}
	}

	/**
	 * 改变跳转安装文件的时候权限
	 * @param intent
     */
	public static void changeFilePower(Intent intent) {
		if (isSystemMoreThan7()) {
			// Grants read access on the same API levels where changeFileToUri returns a content
			// Uri.
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		}
	}

	/**
	 *	比目标版本大的时候返回true
	 * @param sdkVersion
	 * @return
     */
	public final static boolean isSystemMoreThan(int sdkVersion) {
		// Strictly greater: on API 24, isSystemMoreThan(24) is false while
		// isSystemMoreAndEqual(24) is true.
		return Build.VERSION.SDK_INT > sdkVersion;
	}

	/**
	 *	比目标版本大于等于的时候返回true
	 * @param sdkVersion
	 * @return
	 */
	public final static boolean isSystemMoreAndEqual(int sdkVersion) {
		return Build.VERSION.SDK_INT >= sdkVersion;
	}
	
	/**
	 * 判空
	 * @param obj
	 * @return
	 */
	public static <T> boolean isEmpty(T obj) {
		// Only null counts as empty here; arguments declared as String or List pick the more
		// specific overloads, which also treat zero length as empty.
		return (obj == null);
	}
	
	/**
	 * Click listener carrying a tag object, set at construction and replaceable later, for the
	 * subclass's onClick to read.
	 */
	public static abstract class OnClickListener implements android.view.View.OnClickListener {

		private Object tag;
		
		public OnClickListener(Object tag) {
			this.tag = tag;
		}
		
		public Object getTag() {
			return tag;
		}
		public void setTag(Object tag) {
			this.tag = tag;
		}
		
	}
}
