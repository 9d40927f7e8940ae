/*
 * Launch activity. It finishes at once when it is not the task root. Otherwise it allows
 * UpdateService to start, shows LogoFragment, starts the push service and checks storage
 * permissions. Missing permissions are requested through MyApplyForPermissionAct, whose runnable
 * runs on RESULT_OK; any other result closes the app.
 */
package com.cyrotor.approval.act;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.android.pushservice.PushManager;
import com.cyrotor.approval.R;
import com.cyrotor.approval.Utils;
import com.cyrotor.approval.async.UpdateService;
import com.cyrotor.approval.buildin.BaseAct;

public class LogoAct extends BaseAct {
	/**
	 * Becomes true once storage permissions are granted, either up front or after the request
	 * succeeds.
	 */
	public static boolean hasPermissions;

	private static String[] requestPermissions = MyApplyForPermissionAct.hasPermissionForReadPhoneState() ?
			new String[] {
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			}:
			new String[] {
					Manifest.permission.READ_EXTERNAL_STORAGE,
					Manifest.permission.WRITE_EXTERNAL_STORAGE
			};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.approval__content);
		// A launch on top of an existing task just closes itself.
		if (!isTaskRoot()) {
			finish();
		} else {
			UpdateService.setCanStart(true);
			getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.__content,
							new LogoFragment()).commit();
			// Starts push work with the application context and the "api_key" meta-data value.
			initWithApiKey();

			if(MyApplyForPermissionAct.selfPermissionGranted(this, requestPermissions)){
				hasPermissions = true;
			}
			else{
				MyApplyForPermissionAct.toApply(this, requestPermissions, "请允许 app获取 存储 的权限，否则不允许使用！", new Runnable() {
					@Override
					public void run() {
						hasPermissions = true;
						// A new logo fragment runs the version check and the login with the permission.
						getSupportFragmentManager().beginTransaction().replace(R.id.__content, new LogoFragment()).commit();
					}
				});
			}
		}
	}

	private void initWithApiKey() {
		// 使用推送服务时的初始化操作
		PushManager.startWork(getApplicationContext(),
				0,
				Utils.getMetaValue(LogoAct.this, "api_key"));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the permission request code is handled here; other results go to the base class.
		if(requestCode == MyApplyForPermissionAct.requestCode_applyPermission){
			if(resultCode == RESULT_OK){
				MyApplyForPermissionAct.runApplyRunnable();
			}
			else{
				finish();
			}
		}
		else{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

}
