/*
 * Trusts, then untrusts, this device from the about screen through LoginTrustDeviceAct. It checks
 * the server's DeviceTrustVerify answers and its trusted set. After each change it checks the
 * about button's label and whether the main screen shows logout.
 */
package com.cyrotor.approval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.cyrotor.approval.act.AboutUsAct;
import com.cyrotor.approval.act.LoginTrustDeviceAct;
import com.cyrotor.approval.act.MainAct;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Trust this device from the about screen, and take the trust back. */
public class TrustDeviceTest extends AppTestBase {

	@Test
	public void trustingTurnsTheButtonAndHidesLogoutAndUntrustingTurnsBoth() {
		ActivityController<MainAct> main = build(MainAct.class, waitForStarted(loginAct(), MainAct.class)).setup();
		click(main.get(), R.id.btn_base_info);
		ActivityController<AboutUsAct> about = build(AboutUsAct.class,
				waitForStarted(main.get(), AboutUsAct.class)).setup();
		assertEquals("信任此设备", text(about.get(), R.id.btn_trust_device));

		// The about button opens LoginTrustDeviceAct with the logged-in user name filled in.
		click(about.get(), R.id.btn_trust_device);
		LoginTrustDeviceAct trust = start(LoginTrustDeviceAct.class, waitForStarted(about.get(), LoginTrustDeviceAct.class));
		assertEquals("zhangsan", text(trust, R.id.edt_uname));
		type(trust, R.id.edt_pwd, "bad");
		click(trust, R.id.btn_confirm);
		// deviceTrustVerify compares UserID and Password with the token's user, so a wrong
		// password gets flag 4.
		waitFor("the message", () -> "用户名或密码错误！".equals(dialogMessage()));
		type(trust, R.id.edt_pwd, "123456");
		click(trust, R.id.btn_confirm);
		// A verify that succeeds with VerifyType "1" adds the device and the screen finishes.
		waitForToast("已信任此设备！");
		assertTrue(trust.isFinishing());
		assertTrue(server.isTrusted("zhangsan", Approval.getDeviceId(app())));
		// Pausing and resuming makes each screen re-read the trust state: the about button label
		// changes, and MainAct hides logout.
		about.pause().resume();
		assertEquals("取消信任", text(about.get(), R.id.btn_trust_device));
		main.pause().resume();
		assertEquals(View.GONE, main.get().findViewById(R.id.tv_logout).getVisibility());

		// The same button now starts the untrust flow. Any VerifyType other than "1" makes the
		// server remove the device.
		click(about.get(), R.id.btn_trust_device);
		LoginTrustDeviceAct untrust = start(LoginTrustDeviceAct.class, waitForStarted(about.get(), LoginTrustDeviceAct.class));
		type(untrust, R.id.edt_pwd, "123456");
		click(untrust, R.id.btn_confirm);
		waitForToast("已取消信任此设备！");
		assertFalse(server.isTrusted("zhangsan", Approval.getDeviceId(app())));
		about.pause().resume();
		assertEquals("信任此设备", text(about.get(), R.id.btn_trust_device));
		main.pause().resume();
		assertEquals(View.VISIBLE, main.get().findViewById(R.id.tv_logout).getVisibility());
	}
}
