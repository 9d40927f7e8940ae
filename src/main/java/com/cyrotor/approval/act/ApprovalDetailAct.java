/*
 * Hosts an ApprovalDetailFragment built from Approval._curGroupData and Approval._curFields, and
 * swallows the back key while the fragment's isOK() returns false.
 */
package com.cyrotor.approval.act;

import android.os.Bundle;
import android.view.KeyEvent;

import com.cyrotor.approval.Approval;
import com.cyrotor.approval.R;
import com.cyrotor.approval.buildin.BaseAct;

public class ApprovalDetailAct extends BaseAct{

	private ApprovalDetailFragment detailFragment;
	
	/**
	 * Public static flag that this class declares but does not read or write itself.
	 */
	public static boolean _succeedApproval;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.approval__content);
		
		detailFragment = new ApprovalDetailFragment(Approval._curGroupData, Approval._curFields);
		
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.__content, detailFragment)
				.commit();
		
		setCanHiddenKeyboard(true);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK && !detailFragment.isOK()
				){
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
