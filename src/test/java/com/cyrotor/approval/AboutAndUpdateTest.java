/*
 * Robolectric tests that drive the screens through AppTestBase helpers against a stub
 * WorkflowServer. They cover the about screen's user, company and version, the up-to-date prompt,
 * and the update dialog opening once a newer version exists. They also cover clearing one item's
 * attachment folder, the about screen reached before login, and a must update. The must update
 * goes through a refused permission, a granted permission, the download and the install intent.
 * Finally, an optional update is cancelled.
 */
package com.cyrotor.approval;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.cyrotor.approval.act.AboutUsAct;
import com.cyrotor.approval.act.LoginAct;
import com.cyrotor.approval.act.LogoAct;
import com.cyrotor.approval.act.MainAct;
import com.cyrotor.approval.act.MyApplyForPermissionAct;
import com.cyrotor.approval.act.UpdateDialog;
import com.cyrotor.approval.async.MyAsyncTaskForFile;
import com.cyrotor.approval.async.UpdateService;
import com.cyrotor.approval.utils.FileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

import stub.workflow.WorkflowServer;

/** About, and the update. */
public class AboutAndUpdateTest extends AppTestBase {

	@Test
	public void aboutShowsTheUserChecksForUpdatesAndClearsTheCache() throws Exception {
		// Logs in against the stub server, which supplies the display name and company the about
		// screen shows.
		MainAct main = login("zhangsan", "123456");
		click(main, R.id.btn_base_info);
		AboutUsAct about = start(AboutUsAct.class, waitForStarted(main, AboutUsAct.class));
		assertEquals("张三", text(about, R.id.tv_uname));
		assertEquals("深圳分公司", text(about, R.id.tv_city));
		assertEquals("1.0", text(about, R.id.tv_version_code));

		click(about, R.id.btn_update);
		// The first check finds no newer version and only shows a prompt. After the stub is raised
		// to 1.1, the same button opens UpdateDialog.
		waitFor("the prompt", () -> "当前已是最新版本。".equals(dialogMessage()));
		server.setLatestVersion("1.1", false);
		click(about, R.id.btn_update);
		waitForStarted(about, UpdateDialog.class);

		// The folder sits under zhangsan's attachment folder, so clearing the cache must remove
		// both the file and the folder.
		File folder = MyAsyncTaskForFile.createMyFolder("zhangsan", "1001", "1001_1");
		File file = new File(folder, "申请材料_请假说明.txt");
		Files.write(file.toPath(), new byte[] {1, 2, 3});
		click(about, R.id.btn_clear);
		assertEquals("是否清除缓存？", dialogMessage());
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("缓存已清除");
		assertFalse(file.exists());
		assertFalse(folder.exists());
	}

	@Test
	public void aboutFromLoginShowsNotLoggedInAndNoTrustButton() {
		LoginAct login = start(LoginAct.class);
		// The title bar's back button on the login screen is what leads to the about screen here.
		click(login, R.id.titlebar_btn_back);
		AboutUsAct about = start(AboutUsAct.class, waitForStarted(login, AboutUsAct.class));
		assertEquals("未登录", text(about, R.id.tv_uname));
		assertEquals(View.GONE, about.findViewById(R.id.btn_trust_device).getVisibility());
	}

	@Test
	public void aMustUpdateHasNoCancelAsksForInstallPermissionClosesOnRefusalThenDownloadsAndOpensThePackage() throws Exception {
		server.setLatestVersion("2.0", true);
		// The permission is granted in advance. The refusal below is simulated through the
		// activity result, not through the permission state.
		shadowOf(app()).grantPermissions(Manifest.permission.REQUEST_INSTALL_PACKAGES);
		LogoAct logo = start(LogoAct.class);
		Intent shown = waitForStarted(logo, UpdateDialog.class);
		// This first dialog is used only to check that a cancelled permission result finishes it.
		UpdateDialog refused = start(UpdateDialog.class, shown);
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Feeds RESULT_CANCELED back for the permission request the positive button started.
		shadowOf(refused).receiveResult(shadowOf(refused).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(refused.isFinishing());

		// A new dialog from the same intent takes the successful path.
		UpdateDialog dialog = start(UpdateDialog.class, shown);
		assertEquals("发现新版本 2.0，请更新后使用。", dialogMessage());
		// A must update sets no negative button, so the button lookup reports it as GONE.
		assertEquals(View.GONE, latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent ask = shadowOf(dialog).getNextStartedActivityForResult().intent;
		assertEquals(MyApplyForPermissionAct.class.getName(), ask.getComponent().getClassName());
		// RESULT_OK makes the dialog start UpdateService with the package URL from the stub.
		shadowOf(dialog).receiveResult(ask, Activity.RESULT_OK, null);
		Intent service = shadowOf(dialog).getNextStartedService();
		assertEquals(server.base() + "/app/approval-2.0.apk", service.getStringExtra(UpdateService.PARAM_URL));
		// The service is started by hand, because Robolectric only records startService. The
		// download runs only if canStart is already true.
		Robolectric.buildService(UpdateService.class, service).create().startCommand(0, 1);
		Intent[] open = new Intent[1];
		// Polls for an ACTION_VIEW start, because the download finishes on the shared pool and the
		// result is posted later.
		waitFor("the install", () -> (open[0] = shadowOf(app()).getNextStartedActivity()) != null
				&& Intent.ACTION_VIEW.equals(open[0].getAction()));
		assertEquals(Intent.ACTION_VIEW, open[0].getAction());
		assertEquals("application/vnd.android.package-archive", open[0].getType());
		// The downloaded update.apk must match the stub's package byte for byte.
		assertArrayEquals(WorkflowServer.packageBytes("approval-2.0"), Files.readAllBytes(FileUtils.getMyFile("update.apk").toPath()));
	}

	@Test
	public void anUpdateThatIsNoMustCanBeCancelled() {
		server.setLatestVersion("2.0", false);
		LogoAct logo = start(LogoAct.class);
		UpdateDialog dialog = start(UpdateDialog.class, waitForStarted(logo, UpdateDialog.class));
		// An optional update has a cancel button, and clicking it finishes the screen.
		latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(dialog.isFinishing());
	}
}
