package com.cyrotor.approval;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.cyrotor.approval.act.LoginAct;
import com.cyrotor.approval.act.LogoAct;
import com.cyrotor.approval.utils.ShareUtils;

import org.junit.Test;

public class LaunchTest extends AppTestBase {

	@Test
	public void withoutTokenLaunchOpensLogin() {
		LogoAct logo = start(LogoAct.class);
		Intent it = waitForStarted(logo, LoginAct.class);
		assertEquals(LoginAct.class.getName(), it.getComponent().getClassName());
		assertEquals(server.base() + "/agreement.html", ShareUtils.getString(app(), "UserAgreementURL"));
	}
}
