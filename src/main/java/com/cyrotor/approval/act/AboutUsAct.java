/*
 * Shows AboutUsFragment in the shared content container and passes on the PARAM_FROM extra when
 * the intent has extras.
 */
package com.cyrotor.approval.act;

import android.os.Bundle;

import com.cyrotor.approval.R;
import com.cyrotor.approval.buildin.BaseAct;

/**关于*/
public class AboutUsAct extends BaseAct{
	
	public static final String PARAM_FROM = "from";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approval__content);
		
		
		AboutUsFragment fragment = null;
		if(getIntent() != null && getIntent().getExtras() != null){
			// getString returns null when PARAM_FROM is absent; the fragment constructor turns
			// null into an empty string.
			fragment = new AboutUsFragment(getIntent().getExtras().getString(PARAM_FROM));
		}else{
			fragment = new AboutUsFragment();
		}
		getSupportFragmentManager().beginTransaction().replace(R.id.__content, fragment).commit();
	}
	
}
