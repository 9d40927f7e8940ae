/*
 * Hosts LoginTrustDeviceFragment in the shared content container and lets the keyboard be hidden
 * by the base activity.
 */
package com.cyrotor.approval.act;

import android.os.Bundle;

import com.cyrotor.approval.R;
import com.cyrotor.approval.buildin.BaseAct;

/**
 * 信任设备界面
 */
public class LoginTrustDeviceAct extends BaseAct {
	LoginTrustDeviceFragment fragment;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    setContentView(R.layout.approval__content);
	    getSupportFragmentManager().beginTransaction().replace(
	    		R.id.__content
	    		, fragment = new LoginTrustDeviceFragment()
	    		).commit();
	    setCanHiddenKeyboard(true);
	}

}
