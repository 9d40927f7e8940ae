/*
 * Keeps display metrics, the app Resources and dp-based pixel sizes in static fields filled by
 * init, and offers conversions, resource lookups and LayoutParams factories on top of them. init
 * must run before anything else: until then dm and _resources are null and every padding is 0. The
 * paddings are sums built from dpToPixel(1) and dpToPixel(2), so they can differ by rounding from
 * converting the same dp value directly.
 */
package com.cyrotor.approval.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public abstract class ResourceUtils {

	
	/**
	 * Receives the view with its width and height once, from the first global layout pass seen by
	 * addOnGlobalLayoutListener.
	 */
	public static interface GlobalLayoutListener {
		public void onGlobalLayout(View v, int width, int height);
	}
	
	public static final int MATCH_PARENT = -1;
	public static final int FILL_PARENT = -1;
	public static final int WRAP_CONTENT = -2;
	
	public static final int imageNull = 0x00000000;//0
	
	/**
	 * Pixel sizes named by their dp value, for example padding16 for about 16 dp; all stay 0 until
	 * init.
	 */
	public static int padding0;
	public static int padding1;
	public static int padding2;
	public static int padding3;
	public static int padding4;
	public static int padding5;
	public static int padding6;
	public static int padding8;
	public static int padding10;
	public static int padding12;
	public static int padding14;
	public static int padding15;
	public static int padding16;
	public static int padding18;
	public static int padding20;
	public static int padding22;
	public static int padding24;
	public static int padding28;
	public static int padding30;
	public static int padding32;
	public static int padding36;
	public static int padding40;
	public static int padding42;
	public static int padding44;
	public static int padding48;
	public static int padding64;
	
	
	private static DisplayMetrics dm;
	private static Resources _resources;
	
	public static final class Measure {
		/**
		 * Builds a measure spec that lets a view take at most size pixels.
		 */
		public static final int AT_MOST(int size) {
			return View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.AT_MOST);
		}
	}
	
	public static void init(Context context) {
		// One init call also initialises FileUtils with the same context.
		FileUtils.init(context);
		
		dm = new DisplayMetrics();
		// Metrics come from the default display and are copied into a fresh DisplayMetrics.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getMetrics(dm);
		
		_resources = context.getResources();
		
		// Only 1 and 2 dp go through dpToPixel; every other size sums earlier ones, so each must
		// be assigned after those it uses. At density 2.625, padding1 = 3 and padding2 = 5, so
		// padding4 = 10 and padding64 = 160, while dpToPixel(4) is 11 and dpToPixel(64) is 168.
		padding1 = dpToPixel(1);
		padding0 = 0;
		padding2 = dpToPixel(2);
		padding3 = padding2 + padding1;
		padding4 = padding2 + padding2;
		padding5 = padding4 + padding1;
		padding6 = padding4 + padding2;
		padding8 = padding4 + padding4;
		padding10 = padding8 + padding2;
		padding12 = padding8 + padding4;
		padding14 = padding12 + padding2;
		padding16 = padding8 + padding8;
		padding18 = padding16 + padding2;
		padding20 = padding16 + padding4;
		padding22 = padding20 + padding2;
		padding24 = padding16 + padding8;		//24
		padding28 = padding24 + padding4;
		padding32 = padding16 + padding16;		//32
		padding36 = padding32 + padding4;
		padding15 = padding14 + padding1;
		padding40 = padding36 + padding4;
		padding42 = padding40 + padding2;
		padding30 = padding28 + padding2;
		padding48 = padding24 + padding24;		//48
		padding44 = padding48 - padding4;
		padding64 = padding32 + padding32;		//64
		
	}
	
	public static final int getWindowWidth() {
		return dm.widthPixels;
	}
	
	public static final int getWindowHeight() {
		return dm.heightPixels;
	}
	
	public static final DisplayMetrics getDisplayMetrics() {
		return dm;
	}
	
	/** 根据手机的分辨率将dp转成像素*/
	public static int dpToPixel(int dp) {
		// Adding 0.5 before truncation rounds positive values to nearest: 10 dp at density 2.625
		// gives (int)(26.25+0.5) = 26.
		return (int) (dp * dm.density + 0.5f);
	}
	
	/** 根据手机的分辨率将像素转成dp*/
	public static int pixelToDp(int px) {
		// The same rounding in reverse: 26 px at density 2.625 gives (int)(9.905+0.5) = 10.
		return (int) ((px / dm.density) + 0.5f);
	}
	
	/**
	 * 获取尺寸大小	px单位
	 * @param id	dimen中的id
	 * @return
	 */
	public static int getDimension(int id) {
		// Truncates the float dimension toward zero instead of rounding it.
		return (int) _resources.getDimension(id);
	}
	
	public static int getInteger(int id) {
		return _resources.getInteger(id);
	}
	
	public static String getString(int id) {
		return _resources.getString(id);
	}
	
	public static int getColor(int id) {
		return _resources.getColor(id);
	}
	
	public static ColorStateList getColorStateList(int id) {
		return _resources.getColorStateList(id);
	}
	
	public static Drawable getDrawable(int resid) {
		return _resources.getDrawable(resid);
	}
	
	public static int getStatusBarHeight() {
		int height = 0;
		// Looks the size up by name among the platform's own resources; if none exists the id is 0
		// and the height stays 0.
		int resourceId = _resources.getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			height = _resources.getDimensionPixelSize(resourceId);
		}
		return height;
	}
	
	public static int getTitleBarHeight(Activity activity) {
		// The content view's top inside the window minus the status bar height; before layout
		// getTop is 0, so the result is then zero or negative.
		return activity.getWindow().findViewById(android.R.id.content).getTop() - getStatusBarHeight();
	}
	
	public static void addOnGlobalLayoutListener(final View view, final GlobalLayoutListener globalLayoutListener) {
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				// Removing itself on the first callback makes the listener fire once, after
				// layout, when getWidth and getHeight already hold real sizes.
				view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				if (globalLayoutListener != null) {
					globalLayoutListener.onGlobalLayout(view, view.getWidth(), view.getHeight());
				}
			}
		});
	}
	///////////////////////////////////////////////////////////
	public static abstract class LayoutParams {
		///////////////////////////////////
		/** frameLayout */
		public final static FrameLayout.LayoutParams newFrameLayout_MW() {
			return new FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		}
		public final static FrameLayout.LayoutParams newFrameLayout_MM() {
			return new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
		}
		///////////////////////////////////
		/** RelativeLayout */
		public final static RelativeLayout.LayoutParams newRelativeLayout_MM() {
			return new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
		}
		public final static RelativeLayout.LayoutParams newRelativeLayout_MW() {
			return new RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		}
		public final static RelativeLayout.LayoutParams newRelativeLayout_WW() {
			return new RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		}
		public final static RelativeLayout.LayoutParams newRelativeLayout(int width, int height) {
			return new RelativeLayout.LayoutParams(width, height);
		}
		///////////////////////////////////
		public final static ViewGroup.LayoutParams newLayoutParams(int width, int height) {
			return new ViewGroup.LayoutParams(width, height);
		}
		public final static LinearLayout.LayoutParams newLinearLayout(int width, int height) {
			return new LinearLayout.LayoutParams(width, height);
		}
		public final static LinearLayout.LayoutParams newLinearLayout_MM() {
			return new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
		}
		public final static LinearLayout.LayoutParams newLinearLayout_MW() {
			return new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
		}
		public final static LinearLayout.LayoutParams newLinearLayout_WW() {
			return new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
		}
		public final static LinearLayout.LayoutParams newLinearLayout_WM() {
			return new LinearLayout.LayoutParams(WRAP_CONTENT, MATCH_PARENT);
		}
		public final static LinearLayout.LayoutParams newLinearLayout(int width, int height, int gravity) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(width, height);
			lp.weight = gravity;
			return lp;
		}
		/** 指定宽度、不定高度 */
		public static LinearLayout.LayoutParams newLinearLayout_LM_WidthFreedom(int leftDp, boolean isLeft) {
			// leftDp becomes a fixed pixel width; isLeft picks a match-parent height when true and
			// wrap-content otherwise.
			return newLinearLayout(dpToPixel(leftDp), isLeft ? MATCH_PARENT : WRAP_CONTENT);
		}
		/** 指定高度、不定宽度 */
		public static LinearLayout.LayoutParams newLinearLayout_LM_HeightFreedom(int defaultHeight, boolean isFill) {
			// defaultHeight becomes a fixed pixel height; isFill picks a match-parent width when
			// true and wrap-content otherwise.
			return newLinearLayout((isFill ? MATCH_PARENT : WRAP_CONTENT), dpToPixel(defaultHeight));
		}
		/** 指定宽高 */
		public static LinearLayout.LayoutParams newLinearLayout_LM(int defaultWidth, int defaultHeight) {
			return newLinearLayout(dpToPixel(defaultWidth), dpToPixel(defaultHeight));
		}
		///////////////////////////////////
		private static final LinearLayout.LayoutParams line = newLinearLayout(MATCH_PARENT, padding1);
		private static final LinearLayout.LayoutParams lineVertical = newLinearLayout(padding1, MATCH_PARENT);
		private static final LinearLayout.LayoutParams lineSep = newLinearLayout(MATCH_PARENT, padding8);
		
	}
	
}
