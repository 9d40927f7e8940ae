/*
 * Drives the login screen against the inherited workflow `server`. It covers picking a company
 * from the server's branch list, keeping typed input across recreation, the captcha, the input
 * checks, server error messages, remembered passwords, device trust, the agreement box and its
 * links, and a missing network. Each test starts a LoginAct and reads results from views, dialogs,
 * toasts and ShareUtils preferences. Server-side state is read back through the server's own
 * getters, such as lastCode and isTrusted. Helpers such as openLogin, login, chooseCompany and
 * waitFor are inherited from AppTestBase.
 */
package com.cyrotor.approval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrotor.approval.act.LoginAct;
import com.cyrotor.approval.act.LogoAct;
import com.cyrotor.approval.act.MainAct;
import com.cyrotor.approval.utils.ShareUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stub.workflow.WorkflowServer;

/** Company list, captcha, login, agreement, no network. */
public class LoginTest extends AppTestBase {

	@Test
	public void companyIsPickedFromTheServersListAndSaved() {
		LoginAct act = openLogin();
		click(act, R.id.tv_city);
		// The city picker lists one item per company in the server's GetCompanyBranch answer, in
		// the order the data file gives them.
		assertEquals(2, shadowOf(latestDialog()).getItems().length);
		assertEquals("广州分公司", shadowOf(latestDialog()).getItems()[1].toString());
		shadowOf(latestDialog()).clickOnItem(1);
		assertEquals("广州分公司", text(act, R.id.tv_city));
		// companyBranch builds each WebServiceURL as base() plus "/" plus the company id plus
		// "/mobileworkflowservice.asmx". Picking GZ must therefore store that exact URL as the
		// city URL.
		assertEquals("GZ", ShareUtils.getCity_id(app()));
		assertEquals(server.base() + "/GZ/mobileworkflowservice.asmx", ShareUtils.getCity_url(app()));
	}

	@Test
	public void typedDetailsStayWhenTheScreenIsRecreated() {
		ActivityController<LoginAct> login = build(LoginAct.class, new Intent(app(), LoginAct.class)).setup();
		type(login.get(), R.id.edt_uname, "lisi");
		// recreate destroys and rebuilds the activity, so the typed user name has to come back
		// through the saved instance state.
		login.recreate();
		idle();
		assertEquals("lisi", text(login.get(), R.id.edt_uname));
	}

	@Test
	public void aLoneCompanyIsPickedByItself() throws Exception {
		// The server is rebuilt on the same port from a temp copy of the data with the GZ company
		// element cut out. GetCompanyBranch then answers with a single company.
		server.stop();
		File data = File.createTempFile("one-company", ".xml");
		String xml = new String(Files.readAllBytes(new File("stubs/server/data.xml").toPath()), StandardCharsets.UTF_8);
		// The replaced text must match the data file's element exactly. If it does not, both
		// companies stay and the waitFor below times out.
		Files.write(data.toPath(), xml.replace("<company id=\"GZ\" name=\"广州分公司\"/>", "").getBytes(StandardCharsets.UTF_8));
		String base = System.getProperty("approval.server");
		server = new WorkflowServer(data, Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)));
		server.start();
		LoginAct act = openLogin();
		// With only one company the app must choose it without a tap. Choosing it also starts the
		// captcha load that the next line waits for.
		waitFor("the lone company", () -> "深圳分公司".equals(text(act, R.id.tv_city)));
		waitForCaptcha(act);
		assertEquals("SZ", ShareUtils.getCity_id(app()));
	}

	@Test
	public void withTheServerDownTheKeptCompanyListIsOffered() {
		// A first run with the server up lets the app get the company list. The later run fails
		// with Connection refused, yet the picker must still offer both companies.
		openLogin().finish();
		server.stop();
		LoginAct act = start(LoginAct.class);
		waitFor("the failure", () -> dialogMessage() != null && dialogMessage().contains("Connection refused"));
		click(act, R.id.tv_city);
		assertEquals(2, shadowOf(latestDialog()).getItems().length);
	}

	@Test
	public void captchaShowsOnceACompanyIsChosenAndATapReloadsIt() {
		LoginAct act = openLogin();
		ImageView img = act.findViewById(R.id.img_verification_code);
		// lastCode is only set when validateCodeImage runs, so null here shows that no captcha was
		// fetched before a company was chosen.
		assertEquals(null, server.lastCode());
		chooseCompany(act, 0);
		String first = server.lastCode();
		assertNotNull(((BitmapDrawable) img.getDrawable()).getBitmap());
		click(act, R.id.img_verification_code);
		waitForCaptcha(act);
		// Each GetValidateCodeImage call draws a fresh random four-digit code. A different
		// lastCode shows that the tap fetched a new image.
		assertNotEquals(first, server.lastCode());
	}

	@Test
	public void loginSavesTokenAndNameAndOpensTheGrid() {
		MainAct main = login("zhangsan", "123456");
		assertEquals("张三", ShareUtils.getUser_realName(app()));
		// The server's token is UUID.randomUUID().toString(), which is 32 hex digits plus 4
		// hyphens, 36 characters.
		assertEquals(36, ShareUtils.getUser_token(app()).length());
		waitFor("the grid", () -> ((android.widget.GridView) main.findViewById(R.id.grid)).getCount() == 4);
	}

	@Test
	public void loginStopsOnEachMissingInput() {
		LoginAct act = openLogin();
		click(act, R.id.btn_login);
		waitForToast("请选择城市，否则后续操作将无法进行！");
		latestDialog().dismiss();
		click(act, R.id.tv_city);
		shadowOf(latestDialog()).clickOnItem(0);
		// Submitting right after choosing a company, before the captcha image has arrived, is
		// turned away with the loading toast.
		submitLogin(act, "zhangsan", "123456", "1234");
		waitForToast("正在加载验证码...");
		waitForCaptcha(act);
		// Each of the next three submits leaves one field empty, in turn, and each gets its own
		// toast.
		submitLogin(act, "", "123456", "1234");
		waitForToast("请输入用户名");
		submitLogin(act, "zhangsan", "", "1234");
		waitForToast("请输入密码");
		submitLogin(act, "zhangsan", "123456", "");
		waitForToast("请输入验证码");
		// Every input is right here, but this test never taps chk_agree, so the agreement dialog
		// stops the login.
		submitLogin(act, "zhangsan", "123456", server.lastCode());
		assertEquals("请认真阅读并同意《用户协议》与《隐私政策》后，再登录！", dialogMessage());
	}

	@Test
	public void aWrongPasswordOrCodeShowsTheServersMessageAndANewCaptcha() {
		LoginAct act = openLogin();
		chooseCompany(act, 0);
		// The agreement box is ticked first so that the submits below reach the server's
		// CheckLogin.
		click(act, R.id.chk_agree);
		String code = server.lastCode();
		// checkLogin tests the password before it takes the session's code, so this attempt gets
		// flag 4 "密码错误！". The app is still expected to load a new captcha and clear the code
		// field.
		submitLogin(act, "zhangsan", "wrong", code);
		waitFor("the message", () -> "密码错误！".equals(dialogMessage()));
		waitForCaptcha(act);
		assertNotEquals(code, server.lastCode());
		assertEquals("", text(act, R.id.edt_verification_code));
		// A leading "x" makes the code five characters, which never equalsIgnoreCase the
		// four-digit one. The answer is flag 5, and no token is saved.
		submitLogin(act, "zhangsan", "123456", "x" + server.lastCode());
		waitFor("the message", () -> "验证码错误！".equals(dialogMessage()));
		assertEquals("", ShareUtils.getUser_token(app()));
	}

	@Test
	public void rememberedPasswordIsFilledInAgainAfterLogout() {
		// Logs in with the remember-password box ticked, then follows the started MainAct.
		MainAct main = start(MainAct.class, waitForStarted(loginAct("zhangsan", "123456", R.id.chk_remember_pwd), MainAct.class));
		click(main, R.id.tv_logout);
		// Confirms the logout dialog, which must lead back to LoginAct.
		latestDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		LoginAct again = start(LoginAct.class, waitForStarted(main, LoginAct.class));
		// Logout empties the token, while the remembered name, password and checkbox state are
		// filled in again.
		assertEquals("", ShareUtils.getUser_token(app()));
		assertEquals("zhangsan", text(again, R.id.edt_uname));
		assertEquals("123456", text(again, R.id.edt_pwd));
		assertTrue(((CheckBox) again.findViewById(R.id.chk_remember_pwd)).isChecked());
	}

	@Test
	public void trustingTheDeviceAtLoginHidesLogout() {
		MainAct main = start(MainAct.class, waitForStarted(loginAct("zhangsan", "123456", R.id.chk_trust_device), MainAct.class));
		// checkLogin adds DeviceNo to the user's trusted set only when TrustDevice is "1" and
		// DeviceNo is not empty. MainAct then hides logout.
		assertTrue(server.isTrusted("zhangsan", Approval.getDeviceId(app())));
		assertEquals(View.GONE, main.findViewById(R.id.tv_logout).getVisibility());
	}

	@Test
	public void agreementBoxTogglesAndTheLinksOpenTheSavedAddresses() {
		// Starting LogoAct sends CheckNewVersion, whose answer always carries UserAgreementURL and
		// PrivacyPolicyURL. The test waits until the app has saved the privacy link.
		start(LogoAct.class);
		waitFor("links", () -> ShareUtils.getString(app(), "PrivacyPolicyURL").length() > 0);
		LoginAct act = openLogin();
		// The checkbox image is the first child of the chk_agree layout. Its drawable resource
		// shows whether the box is ticked.
		ImageView box = (ImageView) ((LinearLayout) act.findViewById(R.id.chk_agree)).getChildAt(0);
		click(act, R.id.chk_agree);
		// Each tap flips the "UserAgree" preference between "1" and "".
		assertEquals("1", ShareUtils.getString(app(), "UserAgree"));
		assertEquals(R.drawable.approval_bg_checkbox_checked, shadowOf(box.getDrawable()).getCreatedFromResId());
		click(act, R.id.chk_agree);
		assertEquals("", ShareUtils.getString(app(), "UserAgree"));
		assertEquals(R.drawable.approval_bg_checkbox_normal, shadowOf(box.getDrawable()).getCreatedFromResId());
		click(act, R.id.tv_user_agreement);
		Intent it = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, it.getAction());
		// The links open with ACTION_VIEW on the addresses saved from CheckNewVersion, which are
		// base() plus "/agreement.html" and "/privacy.html".
		assertEquals(server.base() + "/agreement.html", it.getDataString());
		click(act, R.id.tv_privacy_policy);
		assertEquals(server.base() + "/privacy.html", shadowOf(act).getNextStartedActivity().getDataString());
	}

	@Test
	public void withoutANetworkARequestEndsInNetworkUnavailable() {
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network must make the app report 网络不可用 without the request getting
		// through.
		shadowOf(cm).setActiveNetworkInfo(null);
		start(LoginAct.class);
		waitFor("the message", () -> "网络不可用".equals(dialogMessage()));
	}
}
