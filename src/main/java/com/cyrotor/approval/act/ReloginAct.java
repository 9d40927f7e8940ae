/*
 * Hosts the relogin screen: it places a new ReloginFragment in the shared content container, turns
 * on keyboard hiding through the base class, and swallows the back key.
 */
package com.cyrotor.approval.act;

import android.os.Bundle;
import android.view.KeyEvent;

import com.cyrotor.approval.R;
import com.cyrotor.approval.buildin.BaseAct;

public class ReloginAct extends BaseAct {
	private ReloginFragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approval__content);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.__content, fragment = new ReloginFragment())
				.commit();
		setCanHiddenKeyboard(true);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true marks back as handled, so back never leaves this screen.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

}
