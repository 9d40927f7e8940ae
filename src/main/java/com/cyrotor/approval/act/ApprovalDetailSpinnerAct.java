/*
 * Hosts the multiple-choice or single-choice spinner fragment, chosen by the static
 * _multipleChoice flag. The public static fields act as shared inputs and outputs for those
 * fragments.
 */
package com.cyrotor.approval.act;

import android.os.Bundle;

import com.cyrotor.approval.R;
import com.cyrotor.approval.buildin.BaseAct;
import com.cyrotor.approval.buildin.BaseFragment;

public class ApprovalDetailSpinnerAct extends BaseAct{

	private BaseFragment detailFragment;
	
	public static boolean _succeed;
	public static String _str, _keyValue, _title, _applicationName, _fieldName, _parentFieldValue;
	public static boolean _multipleChoice;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.approval__content);
		
		// _multipleChoice must be set before the activity is created, since it is read only here.
		if(_multipleChoice){
			detailFragment = new ApprovalDetailSpinnerMultipleChoiceFragment();
		}else{
			detailFragment = new ApprovalDetailSpinnerFragment();
		}
		
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.__content, detailFragment)
				.commit();
		
		setCanHiddenKeyboard(true);
	}

	@Override
	protected void onDestroy() {
		// Every static is reset on destroy so the next launch does not see the previous
		// selection's values.
		_succeed = false;
		_str = null;
		_keyValue = null;
		_title = null;
		_applicationName = null;
		_fieldName = null;
		_parentFieldValue = null;
		_multipleChoice = false;
		super.onDestroy();
	}
	
}
