package com.cyrotor.approval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.app.AlertDialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.cyrotor.approval.act.LoginAct;
import com.cyrotor.approval.act.MainAct;

import stub.workflow.WorkflowServer;

/**
 * Runs the app under Robolectric against the workflow server stand-in, started afresh on one port
 * for each test; the app finds it through -Dapproval.server, which the build sets.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static WorkflowServer server;

	@Before
	public void startServer() throws Exception {
		if (server != null) {
			server.stop();
		}
		String base = System.getProperty("approval.server");
		server = new WorkflowServer(new File("stubs/server/data.xml"), Integer.parseInt(base.substring(base.lastIndexOf(':') + 1)));
		server.start();
		grantStorage();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// FileProvider keeps each authority's roots for the process; every test has new folders
		Field cache = FileProvider.class.getDeclaredField("sCache");
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}

	@After
	public void stopServer() {
		for (int i = controllers.size() - 1; i >= 0; i--) {
			ActivityController<?> c = controllers.get(i);
			for (Runnable step : new Runnable[] {c::pause, c::stop, c::destroy}) {
				try {
					step.run();
				} catch (RuntimeException ignored) {
					// already past that step
				}
			}
		}
		controllers.clear();
		if (server != null) {
			server.stop();
			server = null;
		}
	}

	protected static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	protected static void grantStorage() {
		shadowOf(app()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	/** Runs the UI thread until cond holds, while the app's requests go to the stand-in. */
	protected static void waitFor(String what, BooleanSupplier cond) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the activity to start another one, and returns that intent. */
	protected static Intent waitForStarted(Activity from, Class<?> cls) {
		final Intent[] found = new Intent[1];
		waitFor(cls.getSimpleName() + " to start", () -> {
			Intent it = shadowOf(from).getNextStartedActivity();
			while (it != null && (it.getComponent() == null || !it.getComponent().getClassName().equals(cls.getName()))) {
				it = shadowOf(from).getNextStartedActivity();
			}
			found[0] = it;
			return it != null;
		});
		return found[0];
	}

	private static final List<ActivityController<?>> controllers = new ArrayList<>();

	/** Builds an activity that is destroyed, as leaving the app would, when the test ends. */
	protected static <T extends Activity> ActivityController<T> build(Class<T> cls, Intent intent) {
		ActivityController<T> c = Robolectric.buildActivity(cls, intent);
		controllers.add(c);
		return c;
	}

	protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
		ActivityController<T> c = build(cls, intent).setup();
		idle();
		return c.get();
	}

	protected static <T extends Activity> T start(Class<T> cls) {
		return start(cls, new Intent(app(), cls));
	}

	protected static void type(Activity act, int id, String text) {
		EditText edit = act.findViewById(id);
		edit.setText(text);
	}

	protected static void click(Activity act, int id) {
		View v = act.findViewById(id);
		assertNotNull(v);
		v.performClick();
		idle();
	}

	protected static String text(Activity act, int id) {
		return ((TextView) act.findViewById(id)).getText().toString();
	}

	protected static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	protected static String dialogMessage() {
		AlertDialog d = latestDialog();
		return d == null ? null : shadowOf(d).getMessage().toString();
	}

	/** Opens the login screen and waits for the company list to arrive. */
	protected static LoginAct openLogin() {
		LoginAct act = start(LoginAct.class);
		waitFor("company list", () -> Approval.dba.getCityList().getRowSize() > 0);
		return act;
	}

	/** Picks a company in the login screen's list and waits for its captcha. */
	protected static void chooseCompany(Activity act, int which) {
		click(act, R.id.tv_city);
		shadowOf(latestDialog()).clickOnItem(which);
		waitForCaptcha(act);
	}

	protected static void waitForCaptcha(Activity act) {
		ImageView img = act.findViewById(R.id.img_verification_code);
		waitFor("captcha", () -> img.getDrawable() != null
				&& shadowOf(img.getDrawable()).getCreatedFromResId() != R.drawable.approval_bg_verification_code);
	}

	/** Fills and sends the login form; the captcha must have arrived. */
	protected static void submitLogin(Activity act, String user, String pwd, String code) {
		type(act, R.id.edt_uname, user);
		type(act, R.id.edt_pwd, pwd);
		type(act, R.id.edt_verification_code, code);
		click(act, R.id.btn_login);
	}

	/**
	 * Logs in as a user of the first company, the agreement accepted and the given boxes ticked;
	 * returns the login screen.
	 */
	protected static LoginAct loginAct(String user, String pwd, int... ticks) {
		LoginAct act = openLogin();
		chooseCompany(act, 0);
		click(act, R.id.chk_agree);
		for (int id : ticks) {
			click(act, id);
		}
		submitLogin(act, user, pwd, server.lastCode());
		return act;
	}

	protected static LoginAct loginAct() {
		return loginAct("zhangsan", "123456");
	}

	/** Logs in and opens the main grid. */
	protected static MainAct login(String user, String pwd) {
		LoginAct act = loginAct(user, pwd);
		return start(MainAct.class, waitForStarted(act, MainAct.class));
	}

	/** Taps a cell of the main grid once the grid has laid it out. */
	protected static void openCell(MainAct main, int index) {
		GridView grid = main.findViewById(R.id.grid);
		waitFor("grid cell " + index, () -> grid.getChildCount() > index);
		grid.getChildAt(index).performClick();
		idle();
	}

	protected static void waitForToast(String text) {
		try {
			waitFor("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
		} catch (AssertionError e) {
			throw new AssertionError(e.getMessage() + ", the latest toast: " + ShadowToast.getTextOfLatestToast());
		}
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}
}
