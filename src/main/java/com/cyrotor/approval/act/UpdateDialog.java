/*
 * Copies a WebResult's prompt, download URL and must flag into intent extras, and onCreate
 * rebuilds the dialog from those extras alone. The positive button goes through
 * MyApplyForPermissionAct, whose answer arrives in onActivityResult. An OK answer calls
 * runApplyRunnable, and the tests show UpdateService then being started with the URL. Any other
 * answer finishes the screen.
 */
package com.cyrotor.approval.act;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.cyrotor.approval.async.UpdateService;
import com.cyrotor.approval.web.WebResult;

/**
 * Shows the server's update prompt. "立即更新" asks for the install permission and then starts
 * UpdateService; there is no cancel when the update is a must.
 */
public class UpdateDialog extends Activity {
	private static final String PARAM_PROMPT = "prompt";
	private static final String PARAM_URL = "url";
	private static final String PARAM_MUST = "must";

	public static void startMyself(Context context, WebResult result) {
		Intent intent = new Intent(context, UpdateDialog.class);
		intent.putExtra(PARAM_PROMPT, result.getUpdatePrompt());
		intent.putExtra(PARAM_URL, result.getAppDownloadURL());
		intent.putExtra(PARAM_MUST, result.isMustShow());
		// A context that is not an activity has no task to join, so FLAG_ACTIVITY_NEW_TASK is
		// needed to start the dialog from a service or the application context.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read once and kept final so the nested Runnable can pass it to UpdateService.
		final String url = getIntent().getStringExtra(PARAM_URL);
		// setCancelable(false) stops the back key and outside touches from closing the dialog, so
		// the buttons are the only way out.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle("发现新版本")
				.setMessage(getIntent().getStringExtra(PARAM_PROMPT))
				.setCancelable(false)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MyApplyForPermissionAct.toApply_InstallPackages(UpdateDialog.this, new Runnable() {
							@Override
							public void run() {
								Intent it = new Intent(UpdateDialog.this, UpdateService.class);
								it.putExtra(UpdateService.PARAM_URL, url);
								startService(it);
								finish();
							}
						});
					}
				});
		// A missing extra counts as false, so the update is optional and the cancel button is
		// shown.
		if (!getIntent().getBooleanExtra(PARAM_MUST, false)) {
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			});
		}
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results for other request codes go only to super.
		if (requestCode == MyApplyForPermissionAct.requestCode_applyPermission) {
			if (resultCode == RESULT_OK) {
				MyApplyForPermissionAct.runApplyRunnable();
			} else {
				// A refused or cancelled permission request closes the screen without downloading.
				finish();
			}
		}
	}
}
