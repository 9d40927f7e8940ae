/*
 * Hosts SystemListFragment by swapping a new instance into the shared content container when the
 * activity is created.
 */
package com.cyrotor.approval.act;

import android.os.Bundle;

import com.cyrotor.approval.R;
import com.cyrotor.approval.buildin.BaseAct;

public class SystemListAct extends BaseAct {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approval__content);
		getSupportFragmentManager().beginTransaction().replace(R.id.__content, new SystemListFragment())
				.commit();
	}

}
