/*
 * Checks which screen LogoAct starts at launch: login when no token is saved or the server is
 * unreachable, the main grid when the server knows the saved token, the update screen when the
 * server reports a newer version, and the permission screen when storage is denied. Robolectric
 * only records started intents, so each test reads the intent, starts the next activity itself and
 * passes results back by hand.
 */
package com.cyrotor.approval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.GridView;

import com.cyrotor.approval.act.LoginAct;
import com.cyrotor.approval.act.LogoAct;
import com.cyrotor.approval.act.MainAct;
import com.cyrotor.approval.act.MyApplyForPermissionAct;
import com.cyrotor.approval.act.UpdateDialog;
import com.cyrotor.approval.utils.ShareUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Launch. */
public class LaunchTest extends AppTestBase {

	@Test
	public void withoutTokenLaunchOpensLoginAndSavesTheLinks() {
		LogoAct logo = start(LogoAct.class);
		waitForStarted(logo, LoginAct.class);
		// Launching stores the agreement and privacy links from the server, under its base URL.
		assertEquals(server.base() + "/agreement.html", ShareUtils.getString(app(), "UserAgreementURL"));
		assertEquals(server.base() + "/privacy.html", ShareUtils.getString(app(), "PrivacyPolicyURL"));
	}

	@Test
	public void withNoServerReachableLaunchStillOpensLogin() {
		// With the server stopped before launch, login still opens, and the links and the token
		// stay empty.
		server.stop();
		LogoAct logo = start(LogoAct.class);
		waitForStarted(logo, LoginAct.class);
		assertEquals("", ShareUtils.getString(app(), "UserAgreementURL"));
		assertEquals("", ShareUtils.getUser_token(app()));
	}

	@Test
	public void aKnownTokenLogsInByItselfAndAnUnknownOneGoesToLogin() throws Exception {
		// Logging in saves a token, and finishing the main screen lets a fresh launch use it;
		// lisi's grid has two cells. After server.restart the saved token is unknown, so launch
		// goes to login.
		login("lisi", "654321").finish();
		LogoAct logo = start(LogoAct.class);
		MainAct main = start(MainAct.class, waitForStarted(logo, MainAct.class));
		GridView grid = main.findViewById(R.id.grid);
		assertEquals(2, grid.getCount());
		server.restart();
		LogoAct again = start(LogoAct.class);
		waitForStarted(again, LoginAct.class);
	}

	@Test
	public void aNewerVersionShowsTheUpdateDialog() {
		// When the server reports 2.0, launch starts UpdateDialog, which shows that version in its
		// message, and LogoAct starts nothing after it.
		server.setLatestVersion("2.0", false);
		LogoAct logo = start(LogoAct.class);
		Intent it = waitForStarted(logo, UpdateDialog.class);
		UpdateDialog dialog = start(UpdateDialog.class, it);
		assertEquals("发现新版本 2.0，请更新后使用。", dialogMessage());
		assertEquals(null, shadowOf(logo).getNextStartedActivity());
	}

	@Test
	public void withoutStoragePermissionThePermissionScreenIsAskedForAndLaunchGoesOnOnceGrantedInSettings() {
		shadowOf(app()).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// This static flag is set false along with the denied grants so launch takes the
		// permission path.
		LogoAct.hasPermissions = false;
		LogoAct logo = start(LogoAct.class);
		Intent it = shadowOf(logo).getNextStartedActivity();
		assertEquals(MyApplyForPermissionAct.class.getName(), it.getComponent().getClassName());
		MyApplyForPermissionAct ask = start(MyApplyForPermissionAct.class, it);
		ShadowActivity.PermissionsRequest request = shadowOf(ask).getLastRequestedPermission();
		// Answering with both permissions denied shows a dialog whose positive button opens the
		// app's settings page. Other intents for result may come first, so the loop skips them.
		ask.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent settings = shadowOf(ask).getNextStartedActivityForResult().intent;
		while (!Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(settings.getAction())) {
			settings = shadowOf(ask).getNextStartedActivityForResult().intent;
		}
		// The settings page must start without FLAG_ACTIVITY_NEW_TASK so that its result returns
		// to the permission screen.
		assertEquals(0, settings.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
		grantStorage();
		// Once storage is granted, returning from settings finishes the permission screen; its
		// result code is passed back to LogoAct for the request intent, and LogoAct goes on to
		// login.
		shadowOf(ask).receiveResult(settings, Activity.RESULT_CANCELED, null);
		assertTrue(ask.isFinishing());
		shadowOf(logo).receiveResult(it, shadowOf(ask).getResultCode(), null);
		waitForStarted(logo, LoginAct.class);
	}
}
