/*
 * Logs in, then restarts the server so that every token and session is dropped. Opening a category
 * must then bring up ReloginAct. After signing in again, the list screen behind must reload and
 * show the pending items.
 */
package com.cyrotor.approval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ExpandableListView;

import com.cyrotor.approval.act.ApprovalListAct;
import com.cyrotor.approval.act.MainAct;
import com.cyrotor.approval.act.ReloginAct;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** An expired login brings up the relogin screen, and the screen behind reloads. */
public class ReloginTest extends AppTestBase {

	@Test
	public void reloginAfterTheServerRestartsReloadsTheList() throws Exception {
		MainAct main = login("zhangsan", "123456");
		// restart clears the token map, so the list's next token-checked call gets flag 1 with
		// FlagLogin 1, which is what starts ReloginAct.
		server.restart();
		openCell(main, 1);
		ActivityController<ApprovalListAct> list = build(ApprovalListAct.class,
				waitForStarted(main, ApprovalListAct.class)).setup();
		ActivityController<ReloginAct> relogin = build(ReloginAct.class,
				waitForStarted(list.get(), ReloginAct.class));
		// The lifecycle is driven by hand in the order Android uses when one screen covers
		// another: pause the list, create the relogin screen, then stop the list. It is reversed
		// once relogin finishes.
		list.pause();
		relogin.setup();
		list.stop();
		waitForCaptcha(relogin.get());
		assertEquals("zhangsan", text(relogin.get(), R.id.edt_uname));
		type(relogin.get(), R.id.edt_pwd, "123456");
		type(relogin.get(), R.id.edt_verification_code, server.lastCode());
		click(relogin.get(), R.id.btn_login);
		waitFor("relogin", () -> relogin.get().isFinishing());
		relogin.pause();
		// Restarting and resuming the list after the relogin has to trigger the reload that the
		// next lines wait for.
		list.restart().start().resume();
		relogin.stop().destroy();
		ExpandableListView view = list.get().map.get(1).getView().findViewById(R.id.list);
		waitFor("the reloaded list", () -> view.getExpandableListAdapter() != null);
		assertEquals(1, view.getExpandableListAdapter().getGroupCount());
		assertEquals(2, view.getExpandableListAdapter().getChildrenCount(0));
		// Only the list was reloaded; the item 1001_1 is still pending on the server.
		assertTrue(server.isPending("1001_1"));
	}
}
