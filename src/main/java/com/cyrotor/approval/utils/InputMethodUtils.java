/*
 * Hides, shows and detects the soft keyboard through one InputMethodManager cached statically from
 * the first context that asks. Both hide paths check visibility with isImeShow first, then hide
 * only when more than 300 ms have passed since curTime, and record the hidden view in oldView. For
 * an Activity, visibility comes from window geometry against ResourceUtils paddings, so
 * ResourceUtils.init must run first; other contexts use the manager's isActive.
 */
package com.cyrotor.approval.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.ref.WeakReference;

@SuppressWarnings("unused")
public class InputMethodUtils {
	
	private static WeakReference<View> oldView;
	private static InputMethodManager imm;
	/**
	 * Epoch milliseconds of the last hide that went through; starting at 0 lets the first hide
	 * pass the 300 ms gate.
	 */
	private static long curTime = 0;
	
	public static void hideIme(Context context) {
		if (context == null) {
			return;
		}
		boolean isImeShow = isImeShow(context);
		if (!isImeShow) {
			return;
		}
		if (context instanceof Activity) {
			View view = ((Activity) context).getWindow().peekDecorView();
			if ((view == null) || (view.getWindowToken() == null)) {
				oldView = null;
			}
			else {
				// Debounce: a call at curTime+250 is dropped, one at curTime+301 hides.
				long diff = System.currentTimeMillis() - curTime;
				if (diff > 300) {
					getInputMethodManager(context).hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					oldView = new WeakReference<View>(view);
					curTime = System.currentTimeMillis();
				}
			}
		}
	}
	
	public static void hideIme(EditText e) {
		if (e == null) {
			return;
		}
		boolean isImeShow = isImeShow(e.getContext());
		if (!isImeShow) {
			return;
		}
		if (e.getWindowToken() != null) {
			long diff = System.currentTimeMillis() - curTime;
			if (diff > 300) {
				getInputMethodManager(e.getContext()).hideSoftInputFromWindow(e.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				oldView = new WeakReference<View>(e);
				curTime = System.currentTimeMillis();
			}
		}
	}
	
	private static InputMethodManager getInputMethodManager(Context context) {
		// Later calls reuse this manager whatever context they pass.
		if (imm == null) {
			imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		}
		return imm;
	}
	
	public static boolean isImeShow(Context context) {
		if (context == null) {
			return false;
		}
		if (context instanceof Activity) {
			return isKeyboardVisible((Activity) context);
		}
		else {
			return getInputMethodManager(context).isActive();
		}
	}
	
	private static boolean isKeyboardVisible(Activity activity) {
		// The threshold is 64+32+4 dp in pixels; at density 2 that is 128+64+8 = 200, and a gap
		// larger than that between the root height and the visible frame counts as an open
		// keyboard.
		int spec = ResourceUtils.padding64 + ResourceUtils.padding32 + ResourceUtils.padding4;
		Rect r = new Rect();
		final View contentView = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		contentView.getWindowVisibleDisplayFrame(r);
		int screenHeight = contentView.getRootView().getHeight();
		int keyboardHeight = screenHeight - r.height();
		return keyboardHeight > spec;
	}
	
	public static void openIme(EditText e) {
		if (e == null) {
			return;
		}
		e.setFocusable(true);
		e.setFocusableInTouchMode(true);
		e.requestFocus();
		getInputMethodManager(e.getContext()).showSoftInput(e, InputMethodManager.SHOW_IMPLICIT);
	}
	
	public static void showIme(View v, Context context) {
		if ((context == null) || (v == null)) {
			return;
		}
		// Only an Activity whose decor view has a window token gets the keyboard; other contexts
		// do nothing.
		if (context instanceof Activity) {
			View view = ((Activity) context).getWindow().peekDecorView();
			if ((view == null) || (view.getWindowToken() == null)) {
				return;
			} else {
				getInputMethodManager(context).showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
			}
		}
	}
	
}
