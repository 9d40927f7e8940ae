/*
 * Hosts a PhotoListFragment in the approval__content layout's __content container; the activity
 * does nothing else.
 */
package com.cyrotor.approval.act;

import android.os.Bundle;

import com.cyrotor.approval.R;
import com.cyrotor.approval.buildin.BaseAct;

/**
 * 附件列表页面
 */
public class PhotoListAct extends BaseAct 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approval__content);

		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.__content, new PhotoListFragment())
				.commit();
	}
}
