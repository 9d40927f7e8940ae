/*
 * Shows ApprovalDetailAccessoryFragment in the shared container and resets the three static fields
 * to null on destroy, so later visits never see earlier values.
 */
package com.cyrotor.approval.act;

import android.os.Bundle;

import com.cyrotor.approval.R;
import com.cyrotor.approval.buildin.BaseAct;

public class ApprovalDetailAccessoryAct extends BaseAct {

	/**
	 * Static and public so they can be filled before this activity starts.
	 */
	public static String _ApplicationName, _ProcInstID, _SN;

	private ApprovalDetailAccessoryFragment fragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approval__content);
		fragment = new ApprovalDetailAccessoryFragment();
		getSupportFragmentManager().beginTransaction().replace(R.id.__content, fragment).commit();
	}

	@Override
	protected void onDestroy() {
		_ApplicationName = null;
		_ProcInstID = null;
		_SN = null;
		super.onDestroy();
	}
}
