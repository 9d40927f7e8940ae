/*
 * Checks the main grid built from the category list in the login answer, with each cell's pending
 * count and the total. It covers refresh and the two-press back exit. It then covers deleting
 * cells by long press, putting them back through SystemListAct, and keeping that choice in the
 * user-workflow preference across a relaunch.
 */
package com.cyrotor.approval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotor.approval.act.LogoAct;
import com.cyrotor.approval.act.MainAct;
import com.cyrotor.approval.act.SystemListAct;
import com.cyrotor.approval.utils.ShareUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The main grid, customising it, and the system list. */
public class MainGridTest extends AppTestBase {

	/**
	 * Reads a TextView inside the i-th child view, so it only works once the grid has laid out
	 * that many children.
	 */
	private static String cellText(GridView grid, int i, int id) {
		return ((TextView) grid.getChildAt(i).findViewById(id)).getText().toString();
	}

	@Test
	public void gridShowsEachCategoryWithItsCountAndTheTotal() {
		MainAct main = login("zhangsan", "123456");
		GridView grid = main.findViewById(R.id.grid);
		TextView total = main.findViewById(R.id.tv_all_num);
		// Each cell's count comes from GetWorkListCount for its category. The total 6 is the sum 1
		// + 2 + 1 + 2 of the four counts checked below.
		waitFor("the total", () -> "6".equals(total.getText().toString()));
		assertEquals(4, grid.getCount());
		String[] labels = {"行政审批", "人事审批", "财务审批", "采购审批"};
		String[] counts = {"1", "2", "1", "2"};
		for (int i = 0; i < 4; i++) {
			assertEquals(labels[i], cellText(grid, i, R.id.inner_title));
			assertEquals(counts[i], cellText(grid, i, R.id.inner_count));
		}
		TextView title = grid.getChildAt(0).findViewById(R.id.inner_title);
		// The first cell's title background must be the opaque ARGB colour the app takes from that
		// category's BackgroundColor attribute.
		assertEquals(0xFF43A047, ((ColorDrawable) title.getBackground()).getColor());

		// While a refresh runs, the progress bar shows in place of the button. The button turning
		// visible again marks the end of the refresh.
		click(main, R.id.btn_refresh);
		assertEquals(View.VISIBLE, main.findViewById(R.id.probar_refresh).getVisibility());
		waitFor("the refresh", () -> main.findViewById(R.id.btn_refresh).getVisibility() == View.VISIBLE);
		assertEquals("6", total.getText().toString());

		// The first back press only warns with a toast; the second one finishes MainAct.
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitForToast("再按一次后退键退出应用程序！");
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
	}

	@Test
	public void deletedCellsStayDeletedAndTheSystemListPutsThemBack() {
		ActivityController<MainAct> c = build(MainAct.class, waitForStarted(loginAct(), MainAct.class)).setup();
		MainAct main = c.get();
		GridView grid = main.findViewById(R.id.grid);
		waitFor("the grid", () -> grid.getChildCount() == 4);
		// A long press puts the grid into delete mode, which shows every cell's delete icon. Back
		// then leaves delete mode without finishing the activity.
		grid.getChildAt(0).performLongClick();
		idle();
		assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById(R.id.inner_img_del).getVisibility());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals(View.INVISIBLE, grid.getChildAt(1).findViewById(R.id.inner_img_del).getVisibility());
		assertTrue(!main.isFinishing());

		grid.getChildAt(0).performLongClick();
		idle();
		// Deleting cell 1 asks for confirmation; the positive button removes 人事审批, and 财务审批 moves
		// up into its place.
		grid.getChildAt(1).findViewById(R.id.inner_img_del).performClick();
		assertEquals("确认删除？", dialogMessage());
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(4, grid.getCount());
		assertEquals("财务审批", cellText(grid, 1, R.id.inner_title));
		// The saved workflow preference lists the remaining labels in grid order, each followed by
		// a comma.
		assertEquals("行政审批,财务审批,采购审批,", ShareUtils.getUser_workflow(app()));

		grid.getChildAt(3).performClick();
		// MainAct is paused before SystemListAct is set up and resumed after it finishes, as
		// Android orders it. On resume, MainAct has to pick up the restored category.
		c.pause();
		ActivityController<SystemListAct> list = build(SystemListAct.class,
				waitForStarted(main, SystemListAct.class)).setup();
		ListView lv = list.get().findViewById(R.id.list);
		// The system list shows only categories missing from the grid, here just the deleted 人事审批.
		waitFor("the list", () -> lv.getChildCount() == 1);
		assertEquals("人事审批", ((TextView) lv.getChildAt(0).findViewById(R.id.inner_title)).getText().toString());
		lv.getChildAt(0).performClick();
		// The title-bar button confirms the selection and finishes the list screen.
		click(list.get(), R.id.titlebar_btn_other);
		assertTrue(list.get().isFinishing());
		c.resume();
		idle();
		assertEquals(4, grid.getCount());
		// The restored category is appended last, both in Approval._recourceDatas and in the saved
		// preference string.
		assertEquals("人事审批", Approval._recourceDatas.get(3).getLabel());
		assertEquals("行政审批,财务审批,采购审批,人事审批,", ShareUtils.getUser_workflow(app()));
	}

	@Test
	public void theChoiceIsKeptAfterTheAppStartsAgain() {
		ActivityController<MainAct> c = build(MainAct.class, waitForStarted(loginAct(), MainAct.class)).setup();
		GridView grid = c.get().findViewById(R.id.grid);
		waitFor("the grid", () -> grid.getChildCount() == 4);
		grid.getChildAt(0).performLongClick();
		idle();
		grid.getChildAt(0).findViewById(R.id.inner_img_del).performClick();
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// MainAct is torn down completely and the app relaunched from LogoAct. The grid must
		// therefore be rebuilt from the saved choice, without the deleted 行政审批.
		c.pause().stop().destroy();
		LogoAct logo = start(LogoAct.class);
		MainAct again = start(MainAct.class, waitForStarted(logo, MainAct.class));
		GridView grid2 = again.findViewById(R.id.grid);
		waitFor("the grid", () -> grid2.getChildCount() == 3);
		assertEquals("人事审批", cellText(grid2, 0, R.id.inner_title));
	}
}
