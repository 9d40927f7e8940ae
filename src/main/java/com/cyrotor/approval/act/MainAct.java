/*
 * Hosts the main screen's fragment and turns the back key into an undo for an operation in
 * progress, or else a press-twice-to-exit gesture.
 */
package com.cyrotor.approval.act;

import android.os.Bundle;
import android.view.KeyEvent;

import com.cyrotor.approval.R;
import com.cyrotor.approval.buildin.BaseAct;
import com.cyrotor.approval.utils.DialogUtils;

public class MainAct extends BaseAct {

	private MainFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approval__content);
		// The fragment is kept so onKeyDown can query and undo its operation.
		getSupportFragmentManager().beginTransaction().replace(R.id.__content, fragment = new MainFragment()).commit();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private long oldKeyDownTime;

	/**
	 * 进行按键按钮的监听，进行实现两次KEYCODE_BACK
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (fragment.inOpration()) {
				fragment.undoAddOpration();
			} else if (System.currentTimeMillis() - oldKeyDownTime > 1000) {
				DialogUtils.showToast(this, "再按一次后退键退出应用程序！");
				oldKeyDownTime = System.currentTimeMillis();
			} else {
				exit();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
