/*
 * Every screen that extends this class is registered with ActivityUtils.addAct in onCreate.
 * dispatchTouchEvent sees each finger-down before the views do and finds the fragment in
 * R.id.__content. It closes the input method when the touch is outside all of that fragment's
 * listed edit fields. The event is always passed on.
 */
package com.cyrotor.approval.buildin;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.cyrotor.approval.R;
import com.cyrotor.approval.utils.ActivityUtils;

import java.util.List;

/**
 * Base of the app's screens. With setCanHiddenKeyboard(true), a touch outside the current
 * fragment's edit fields hides the soft keyboard.
 */
public class BaseAct extends FragmentActivity {
	private boolean canHiddenKeyboard;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityUtils.addAct(this);
	}

	public void setCanHiddenKeyboard(boolean canHiddenKeyboard) {
		this.canHiddenKeyboard = canHiddenKeyboard;
	}

	public void exit() {
		finish();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (canHiddenKeyboard && ev.getAction() == MotionEvent.ACTION_DOWN) {
			// Only a BaseFragment in __content is checked. Any other fragment, or no fragment,
			// leaves the keyboard open.
			Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.__content);
			if (fragment instanceof BaseFragment && !inEditList(((BaseFragment) fragment).getEditList(), ev)) {
				ActivityUtils.closeInputMethod(this);
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private static boolean inEditList(List<EditText> edits, MotionEvent ev) {
		Rect rect = new Rect();
		for (EditText edit : edits) {
			// Raw coordinates are screen-based, like the global visible rect. A field that is
			// hidden or fully off screen never counts as touched.
			if (edit.isShown() && edit.getGlobalVisibleRect(rect) && rect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
				return true;
			}
		}
		return false;
	}
}
