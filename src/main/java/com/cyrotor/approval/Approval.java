/*
 * Application subclass that, at start-up, publishes itself in static fields and builds the shared
 * services: cache database access, web client, default display metrics and file utilities. It also
 * offers static helpers for version info, formatting and parsing of times, colors, drawables and
 * text bitmaps. The display getters and dpToPixel read dm, and debug() reads mine, so they need
 * onCreate to have run first. stringToSpannableString uses stringToBitmap, which uses dpToPixel,
 * to show ';'-separated text as image spans.
 */
package com.cyrotor.approval;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.multidex.MultiDexApplication;

import com.cyrotor.approval.act.MyApplyForPermissionAct;
import com.cyrotor.approval.utils.FileUtils;
import com.cyrotor.approval.utils.entrypt.EncryptCoder;
import com.cyrotor.approval.web.CacheDBA;
import com.cyrotor.approval.web.Fields;
import com.cyrotor.approval.web.GroupData;
import com.cyrotor.approval.web.WebClient;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Approval extends MultiDexApplication{	
	
	public static Fields _curFields;
	public static List<GroupData> _datas, _addDatas;
	public static GroupData _curGroupData;
	public static int _curGroupPos;
	public static List<GroupData> _recourceDatas;
	public static int _countForAccessory;
	/**
	 * Whether this device is trusted; AboutUsFragment labels its trust button from it and sets
	 * LoginTrustDeviceFragment._trust to the opposite before a toggle.
	 */
	public static boolean _trust;
	
	/**
	 * The date and time patterns below are also the exact formats that parseToDateArr and
	 * parseToTimeArr accept.
	 */
	private static final SimpleDateFormat sdf = 
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final SimpleDateFormat sdfDate = 
			new SimpleDateFormat("yyyy-MM-dd");
	private static final SimpleDateFormat sdfTime = 
			new SimpleDateFormat("HH:mm:ss");
	
	public static WebClient webClient;
	public static CacheDBA dba;
	
	public static Approval mine;
	public static String packageName;//包名
	public static DisplayMetrics dm;
	private boolean debug;
	
	/**
	 * Reads the instance stored in onCreate, so it cannot be used before the application object is
	 * created.
	 */
	public static final boolean debug(){
		return mine.debug;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before debug is read and the services are built, so anything these steps reach
		// through mine finds the instance.
		mine = this;
		debug = MyApplyForPermissionAct.isDebugMode(this);
		dba = new CacheDBA(this);
		webClient = new WebClient(this);
		packageName = getPackageName();
		
		// Filled once here from the default display; getWindowWidth, getWindowHeight,
		// getDisplayMetrics and dpToPixel all read this one object.
		dm = new DisplayMetrics();
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(dm);
		
		FileUtils.init(this);
	}
	
	public static final int getWindowWidth(){
		return dm.widthPixels;
	}
	
	public static final int getWindowHeight(){
		return dm.heightPixels;
	}
	
	public static final DisplayMetrics getDisplayMetrics(){
		return dm;
	}

	public static final int dpToPixel(float dp){
		// Adds 0.5 before truncating to round to the nearest pixel: 3 dp at density 1.5 is 4.5,
		// plus 0.5 gives 5.0, so 5.
		return (int) (dp*dm.density+0.5f);
	}
	
	public static String md5(String str){
		return EncryptCoder.MD5(str);
	}

	public static int getVersionCode(Context context){
		try {
			// The package name is taken from a ComponentName built on this class; -1 signals that
			// the package lookup failed.
			ComponentName comp = new ComponentName(context, Approval.class);
			return context.getPackageManager().getPackageInfo(comp.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return -1;
		}
	}
	
	public static String getVersionName(Context context){
		try {
			ComponentName comp = new ComponentName(context, Approval.class);
			return context.getPackageManager().getPackageInfo(comp.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// Null, not an empty string, when the package lookup fails.
			return null;
		}
	}
	
	public static String getDeviceId(Context context){
		return MyApplyForPermissionAct.getDeviceId(context);
	}
	
	public static String getPhoneNumber(Context context){
		// Always returns an empty string; the context is not read.
		return "";
	}
	
	public static final String getCurTime(){
		// Current moment in the default time zone, formatted with the full date-and-time pattern.
		final Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		final Date date = c.getTime();
		return sdf.format(date);
	}
	
	public static final String parseToDate(Date date){
		return sdfDate.format(date);
	}
	
	public static final String parseToTime(Date date){
		return sdfTime.format(date);
	}
	
	public static final int[] parseToDateArr(String strDate){
		try {
			Date tempDate = sdfDate.parse(strDate);
			Calendar c = Calendar.getInstance();
			c.setTime(tempDate);
			// Calendar.MONTH is zero-based, so a March date gives 2 in the middle slot; an
			// unparseable string returns a fixed fallback array instead of throwing.
			return new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH)};
		} catch (ParseException e) {
			return new int[]{2008, 7, 8};
		}
	}
	
	public static final int[] parseToTimeArr(String strTime){
		try {
			Date tempTime = sdfTime.parse(strTime);
			Calendar c = Calendar.getInstance();
			c.setTime(tempTime);
			// HOUR_OF_DAY runs 0 to 23, so "14:05:09" gives {14, 5, 9}; an unparseable string
			// returns a fixed fallback array.
			return new int[]{c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),c.get(Calendar.SECOND)};
		} catch (ParseException e) {
			return new int[]{9, 9, 9};
		}
	}
	
	public static final String getUUID(){
		return UUID.randomUUID().toString();
	}
	
	public static final int hexStrToColor(String hexStr){
		// Null or empty gives 0, a fully transparent color. '#' is prefixed only when it appears
		// nowhere in the string, so "ff0000" parses as opaque red; Color.parseColor throws
		// IllegalArgumentException on other malformed input.
		if(hexStr == null || hexStr.length()==0) return 0;
		String _hexStr = hexStr.indexOf('#')==-1 ? "#" : "";
		return Color.parseColor(_hexStr+hexStr);
	}
	
	public static final Drawable getDrawable(){
		StateListDrawable _drawable = new StateListDrawable();
		// StateListDrawable picks the first entry whose state set matches, and the empty set
		// matches every state, so the default entry has to stay last.
		_drawable.addState(new int[]{android.R.attr.state_pressed}, Approval.getDrawable("ff0000"));
		_drawable.addState(new int[]{android.R.attr.state_focused}, Approval.getDrawable("ffff00"));
		_drawable.addState(new int[]{}, Approval.getDrawable("ff00ff"));
		return _drawable;
	}
	
	public static final Drawable getDrawable(String color){
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setColor(Approval.hexStrToColor(color));
		// Corner radius and stroke width are in pixels, not dp.
		gradientDrawable.setCornerRadius(5F);
		gradientDrawable.setStroke(1, Color.BLACK);//边框的宽度和颜色
		return gradientDrawable;
	}
	
	public static final Bitmap stringToBitmap(String text){
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		int width = (int) (paint.measureText(text)+0.5f);
		// Width is the measured text width rounded to a pixel, height is 18 dp, and the baseline
		// sits at y = 16 pixels using the Paint's default text size.
		Bitmap bitmap = Bitmap.createBitmap(width, Approval.dpToPixel(18), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawText(text, 0, 16, paint);
		return bitmap;
	}
	/**计算文本占用的空间 */
	public static final int calculateTextWidth(Paint paint, String text){
		// Rounds to the nearest pixel, giving the same width that stringToBitmap uses.
		return (int) (paint.measureText(text)+0.5f);
	}
	
	public static final SpannableString stringToSpannableString(String text){
		if(text == null || text.length() == 0) return new SpannableString("");
		SpannableString spannableString = new SpannableString(text);
		// Each ';'-separated piece is drawn as a bitmap followed by "; ". The span reaches one
		// character past the piece to cover its separator, when the piece has one.
		String[] textArr = text.split(";");
		int curStart = 0;
		for(int i = 0; i < textArr.length; i++){
			ImageSpan span = new ImageSpan(stringToBitmap(textArr[i]+"; "), ImageSpan.ALIGN_BASELINE);
			// curStart is the first occurrence of the piece in text. For "a;b", "a" at 0 spans
			// [0,2) and covers "a;", while "b" at 2 ends at min(4,3) = 3, the end of the text.
			curStart = text.indexOf(textArr[i]);
			spannableString.setSpan(span, curStart, Math.min(textArr[i].length()+curStart+1, text.length()), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		return spannableString;
	}
}
