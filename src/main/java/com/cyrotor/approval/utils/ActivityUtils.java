package com.cyrotor.approval.utils;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;

import androidx.core.content.FileProvider;

import java.io.File;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;

/**
 * 活动工具类
 */
public class ActivityUtils {
	/**
	 * 复制到剪切板中
	 * @param context
	 * @param str 要复制的字符串
	 */
	public static void copyToClipboard(Context context,String str){
		copyToClipboard(context, str, true, "复制成功");
	}
	
	/**
	 * 复制到剪切板中
	 * @param context
	 * @param str 要复制的字符串
	 * @Param debug 是否提示（当前未使用）
	 * @Param msg 提示信息（当前未使用）
	 */
	public static void copyToClipboard(Context context,String str,boolean debug,String msg){
		// Null or empty strings return early, so the clipboard keeps whatever it held before.
		if(MyUtils.isEmpty(str)) return; //为空不复制
		ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The label only describes the clip to the system; the copied text is str.
		ClipData clipData = ClipData.newPlainText("Copy from Approval", str);
		clipboard.setPrimaryClip(clipData);
	}
	
	/** 
	 * 所有的Activity
	 */
	private static ArrayList<Activity> actList = new ArrayList<Activity>();

	/**
	 * 添加ACT到ACT列表中
	 * @param act
	 */
	public static final void addAct(Activity act) {
		// Duplicates are not checked, so the same Activity added twice takes two entries.
		actList.add(act);
	}

	/**
	 * 从ACT列表中移除最后一个
	 */
	public static final void removeLast() {
		// An empty list does nothing here instead of throwing IndexOutOfBoundsException.
		if(actList.size() > 0){
			actList.remove(actList.size()-1);
		}
	}
	
	/**
	 * 从ACT列表中移除一个
	 * @param act
	 */
	public static final void removeAct(Activity act) {
		// Removes only the first entry equal to act; a second copy added earlier stays in the
		// list.
		actList.remove(act);
	}
	
	/**
	 * 结束所有的ACT
	 */
	public static final void finishAll() {
		// Finishes from the newest entry back to the oldest, the reverse of the addAct order. The
		// list is then emptied whether or not the activities removed themselves.
		for(int i = actList.size() - 1; i >= 0; i--) {
			actList.get(i).finish();
		}
		actList.clear();
	}
	
	/**
	 * 清空所有的ACT
	 */
	public static final void clearAll() {
		// Drops the references only; no Activity is finished.
		actList.clear();
	}

	/**
	 * 跳转到另一个ACT页面
	 * @param context
	 * @param cls 跳转到的ACT的类
	 */
	public static final void to(Context context, Class<?> cls) {
		to(context, cls, null);
	}
	
	/**
	 * 跳转到另一个ACT页面
	 * @param context
	 * @param cls 跳转到的ACT的类
	 * @param extras 传入的参数
	 */
	public static final void to(Context context, Class<?> cls, Bundle extras) {
		Intent it = new Intent(context, cls);
		// A null Bundle starts the target with no extras.
		if (extras != null) {
			it.putExtras(extras);
		}
		context.startActivity(it);
	}
	
	/**
	 * 跳转到另一个ACT页面有返回
	 * @param act
	 * @param cls 跳转到的ACT的类
	 * @param requestCode
	 */
	public static final void forResult(Activity act, Class<?> cls,int requestCode) {
		forResult(act, cls, requestCode, null);
	}
	
	/**
	 * 跳转到另一个ACT页面有返回
	 * @param act
	 * @param cls 跳转到的ACT的类
	 * @param requestCode
	 * @param extras 传入的参数
	 */
	public static final void forResult(Activity act, Class<?> cls,int requestCode, Bundle extras) {
		Intent it = new Intent(act, cls);
		if (extras != null) {
			it.putExtras(extras);
		}
		act.startActivityForResult(it, requestCode);
	}
	
	/**
	 * 跳转到另一个ACT页面有返回
	 * @param act
	 * @param it The Intent to start
	 * @param requestCode
	 */
	public static final void forResult(Activity act, Intent it,int requestCode) {
		act.startActivityForResult(it, requestCode);
	}
	
	/**
	 * 跳转到桌面
	 * @param context
	 */
	public static final void gotoHome(Context context) {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);// 如果是服务里调用，必须加入new
														// task标识
		intent.addCategory(Intent.CATEGORY_HOME);
		context.startActivity(intent);
	}
	
	/**
	 * 启动服务
	 * @param context
	 * @param cls 服务的类
	 */
	public static final void startServer(Context context, Class<?> cls) {
		Intent it = new Intent(context, cls);
		context.startService(it);
	}

	/**
	 * 启动服务
	 * @param context
	 * @param cls 服务的类
	 * @param extras 传入的参数
	 */
	public static final void startServer(Context context, Class<?> cls, Bundle extras) {
		Intent it = new Intent(context, cls);
		// There is no null check here, so callers without extras use the two-argument overload.
		it.putExtras(extras);
		context.startService(it);
	}
	
	/**
	 * 下载文件
	 * @param act
	 * @param url 文件地址
	 */
	public static final void download(Activity act, String url) {
		// Nothing is fetched by this method; the URL goes to whichever app handles ACTION_VIEW for
		// it.
		Uri uri = Uri.parse(url);
		Intent it = new Intent(Intent.ACTION_VIEW, uri);
		act.startActivity(it);
	}
	
	/**
	 * 创建应用快捷方式（在桌面会出现图标）
	 * @param context
	 * @param iconRes 图标
	 * @param appnameStr app名称
	 * @param actCls act类
	 */
	public static void createShorcut(Context context, int iconRes, String appnameStr, Class<?> actCls) {
		 Intent shortcutIntent = new Intent();
		 shortcutIntent.setClass(context, actCls);
		 // shortcutIntent is the intent the icon fires later, and shortcutintent is the launcher
		 // broadcast that carries it. The two names differ only in case.
		 Intent shortcutintent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
		 shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(
		 context, iconRes));
		 shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_NAME, appnameStr);
		 shortcutintent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		 context.sendBroadcast(shortcutintent);
	}

	/**
	 * 打电话
	 * @param context
	 * @param phonenum 电话号码
	 */
	public static final void call(Context context, String phonenum) {
		// ACTION_CALL dials at once and needs the CALL_PHONE permission. phonenum is appended to
		// "tel:" as given.
		context.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phonenum)));
	}

	/** 数字转换格式 **/
	public static final DecimalFormat format = new DecimalFormat("0.00");
	/** 转换为保留两位小数 **/
	public static final String formatToTwoDecimalPlaces(String str) {
		// The shared public DecimalFormat is not thread-safe, so calls should stay on one thread.
		// For example, "3.14159" gives "3.14" and "5" gives "5.00". "12abc" gives "12.00", because
		// parse reads the leading number. "abc" is returned unchanged.
		try {
			Number num = format.parse(str);
			str = format.format(num);
		} catch (ParseException e) {
		}
		return str;
	}

	/**
	 * 转换成日期格式
	 * @param date_time
	 * @return
	 */
	public static final String formatToDate(String date_time) {
		if (date_time == null)
			return "";
		// Keeps only the text before the first space, so "yyyy/MM/dd HH:mm" becomes "yyyy-MM-dd".
		// When there is no space, or the space is at index 0, the whole string is kept.
		int index = date_time.indexOf(" ");
		String date = date_time;
		if(index > 0)
			date = date_time.substring(0, index);
		// replaceAll takes a regex, but "/" has no special meaning there, so it matches literally.
		return date.replaceAll("/", "-");
	}

	/**
	 * 打开键盘(强制键盘弹出)
	 * @param context
	 * @param view
	 */
    public static final void openInputMethod(Context context,View view) {     
    	InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);     
    	imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);     
    }
    
    /**
     * 关闭键盘(隐藏键盘)
     * @param act
     */
    public static final void closeInputMethod(Activity act) {
		// getCurrentFocus is called again below, and it is null when nothing has focus. This early
		// return keeps that call from failing.
		if(act.getCurrentFocus() == null || act.getCurrentFocus().getWindowToken() == null) return;
    	//隐藏键盘  
		InputMethodManager imm = (InputMethodManager) act.getSystemService(Activity.INPUT_METHOD_SERVICE);     
		imm.hideSoftInputFromWindow(act.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    
    /**
     * 切换键盘
     * @param context
     */
    public static final void toggleInputMethod(Context context) {
    	InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    	inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);// 切换键盘，不管原来状态
    }
    
    /**
     * 检查键盘的开关状态
     * @param context
     */
    public static final boolean isOpenInputMethod(Context context) {
    	InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    	return inputMethodManager.isActive();
    }
    
    /**
     * 根据url地址获取多媒体的格式
     * @param url
     * @return
     */
	public static String getMimeType(String url) {
		String type = null;
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			// Returns null when the extension has no known MIME type.
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}
	    
    /**
     * 设备的系统是否大于等于7.0
     * @return
     */
    public static final boolean isSystemMoreThan7() {
    	return android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N; //>=7.0
    }
    
    /**
     * 将File 转成Uri地址
     * @param context
     * @param file
     * @return
     */
    public static Uri changeFileToUri(Context context,File file) {
		// Android 7.0 以上url 的获取方式需要更改为以content 开头
		if(isSystemMoreThan7()) {
			return FileProvider.getUriForFile(context, "com.cyrotor.fileprovider", file);
		}else{
			return Uri.fromFile(file);
		}
	}
    
    /**
     * 如果需要条乱权限执行此方法
     * @param intent
     */
    public static void changeFilePower(Intent intent){
    	if(MyUtils.isSystemMoreThan7())
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);// 给目标文件临时赋予代读权限
    }
    
    /**
     * 通过网址后缀名获取文件的MIME 格式
     * @param extension
     * @return
     */
    public static String getMimeTypeByFilenameExtension(String extension) {
		String type = null;
		if (null != extension) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			type = mime.getMimeTypeFromExtension(extension);
		}
		return type;
	}
    
    /**
     * 打开文件
     * @param context
     * @param file 存放文件的地址
     * @param extension 后缀名
     */
	public static final void openFile(Context context,File file,String extension) {
    	try {
    		String mime = getMimeTypeByFilenameExtension(extension);//根据后缀名取得MIME
    		if(extension.equals("eml")) {
				if(mime == null) {
					mime = "message/rfc822";
				}
			}
    		final Intent intent = new Intent(Intent.ACTION_VIEW);
    		// NEW_TASK lets a non-Activity context start the viewer.
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		changeFilePower(intent); // 给目标文件临时赋予代读权限
    		intent.setDataAndType(MyUtils.changeFileToUri(context, file), mime);
    		context.startActivity(intent);
		} catch (Exception e) {
			// Any failure, including no app registered for the type, ends in this toast instead of
			// a crash.
			DialogUtils.showToast(context, "打开文件失败，请检查是否安装了相应的软件！");
		}
    }
    
    /**
	 * 打开链接地址
	 * @param context
	 * @param link 链接地址
	 */
    public static final void openUrl(Context context,String link) {
    	try {
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    		context.startActivity(intent);
		} catch (Exception e) {
			DialogUtils.showToast(context, "打开地址失败！");
			// Shows both a toast and a dialog with the exception text.
			DialogUtils.showDialog(context, "打开地址失败", e.toString(), null);
		}
    }

	/**
	 * 打开链接地址
	 * @param context
	 * @param link 链接地址
	 * @param mimeTypeByFilenameExtension 多媒体的类型 如：application/vnd.android.package-archive
	 */
	public static final void openUrl(Context context,String link,String mimeTypeByFilenameExtension) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.parse(link), mimeTypeByFilenameExtension);
			context.startActivity(intent);
		} catch (Exception e) {
			DialogUtils.showToast(context, "打开地址失败！");
		}
	}
    
	/**
	 * 系统版本大于指定的版本
	 * @param version 系统的SDK版本号
	 * @return
	 */
	public static final boolean isSystemVersionGreaterThan(int version) {
		// This test is strict: on exactly version it returns false, unlike the >= variant below.
		return android.os.Build.VERSION.SDK_INT > version;
	}
	
	/**
	 * 系统版本大于等于指定的版本
	 * @param version 系统的SDK版本号
	 * @return
	 */
	public static final boolean isSystemVersionGreaterThanOrEqualTo(int version) {
		return android.os.Build.VERSION.SDK_INT >= version;
	}

}
