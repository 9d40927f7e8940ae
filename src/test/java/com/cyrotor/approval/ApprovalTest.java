/*
 * Drives the approval flow under Robolectric. Each test logs in through AppTestBase, opens a grid
 * cell that starts ApprovalListAct, taps a row that starts ApprovalDetailAct, edits or approves
 * there, and then checks what the WorkflowServer recorded. Robolectric records started activities
 * without launching them, so the list and detail controllers are kept in fields and their
 * lifecycles are driven by hand. The list is paused before the detail is built, and the detail is
 * paused while an ApprovalDetailSpinnerAct picker is open and resumed after the picker finishes.
 * Detail views are found by walking the tree for a Field tag of a given name, and buttons are
 * found by their label, so openCategory must run before openItem, and openItem before any detail
 * helper.
 */
package com.cyrotor.approval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotor.approval.act.ApprovalDetailAct;
import com.cyrotor.approval.act.ApprovalDetailSpinnerAct;
import com.cyrotor.approval.act.ApprovalListAct;
import com.cyrotor.approval.act.MainAct;
import com.cyrotor.approval.web.Field;
import com.cyrotor.approval.web.Fields;
import com.cyrotor.approval.web.WebClient;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The approval list, the detail and approving, single and multiple choice. */
public class ApprovalTest extends AppTestBase {

	/**
	 * Set by openCategory; items, tab and openItem read it.
	 */
	private ActivityController<ApprovalListAct> list;
	/**
	 * Set by openItem and null until then, so field, fieldViews, button, openPicker and
	 * closePicker all need openItem first.
	 */
	private ActivityController<ApprovalDetailAct> detail;

	/**
	 * Looks up the page of the list activity's map at pagerIndex on each call, so after a recreate
	 * or a page change it returns the current page's list.
	 */
	private ExpandableListView items() {
		ApprovalListAct act = list.get();
		return act.map.get(act.pagerIndex).getView().findViewById(R.id.list);
	}

	/**
	 * Reads the inner_count text of the i-th child of layout_tabs; tests compare it with bracketed
	 * counts such as 【2】.
	 */
	private String tab(int i) {
		return ((TextView) ((ViewGroup) list.get().findViewById(R.id.layout_tabs)).getChildAt(i)
				.findViewById(R.id.inner_count)).getText().toString();
	}

	/** Logs in, opens the grid cell and waits for its items. */
	private void openCategory(String user, String pwd, int cell) {
		MainAct main = login(user, pwd);
		openCell(main, cell);
		// The controller comes from build, so AppTestBase tears it down after the test; setup
		// takes it through create, start and resume.
		list = build(ApprovalListAct.class, waitForStarted(main, ApprovalListAct.class)).setup();
		// The adapter is set once the items have arrived from the server; the extra idle lets the
		// list lay out its rows before openItem reads them.
		waitFor("the items", () -> items().getExpandableListAdapter() != null);
		idle();
	}

	/** Taps the row at a flat position of the item list and opens the detail. */
	private void openItem(int flatPos) {
		ExpandableListView lv = items();
		// getChildAt only sees laid-out rows, so this waits until the flat position has a child;
		// flat positions count group header rows too, so position 0 is the first header.
		waitFor("rows", () -> lv.getChildCount() > flatPos);
		lv.performItemClick(lv.getChildAt(flatPos), flatPos, lv.getItemIdAtPosition(flatPos));
		// The list is paused by hand, as Android would when the detail covers it.
		list.pause();
		detail = build(ApprovalDetailAct.class, waitForStarted(list.get(), ApprovalDetailAct.class)).setup();
		// Waits until layout_btns holds at least one button row, which the button helper scans.
		waitFor("the detail", () -> ((ViewGroup) detail.get().findViewById(R.id.layout_btns)).getChildCount() > 0);
	}

	/**
	 * Walks depth-first and keeps every view whose tag is a Field with that name, in tree order,
	 * because one field may own several views, such as a date button and a time button.
	 */
	private static void collect(View v, String name, List<View> out) {
		if (v.getTag() instanceof Field && ((Field) v.getTag()).getName().equals(name)) {
			out.add(v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), name, out);
			}
		}
	}

	/** The views of the detail that carry the named field. */
	private List<View> fieldViews(String name) {
		List<View> out = new ArrayList<>();
		collect(detail.get().findViewById(R.id.layout_list), name, out);
		return out;
	}

	/**
	 * Returns the first matching view, cast to ViewGroup; tests reach its editor through its
	 * children, for example getChildAt(0). It throws IndexOutOfBoundsException when no view
	 * carries the name.
	 */
	private ViewGroup field(String name) {
		return (ViewGroup) fieldViews(name).get(0);
	}

	/**
	 * Scans each row of layout_btns, treating every child as a Button, and returns the first whose
	 * text equals the label; if none matches it fails with an AssertionError.
	 */
	private Button button(String label) {
		List<View> out = new ArrayList<>();
		ViewGroup rows = detail.get().findViewById(R.id.layout_btns);
		for (int i = 0; i < rows.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) rows.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				if (((Button) row.getChildAt(j)).getText().toString().equals(label)) {
					return (Button) row.getChildAt(j);
				}
			}
		}
		throw new AssertionError("no button " + label + out);
	}

	/**
	 * Runs the main looper after the click so that dialogs and view changes exist before the next
	 * assertion.
	 */
	private void press(View v) {
		v.performClick();
		idle();
	}

	/**
	 * Clicks the positive button of the latest AlertDialog, such as the confirmation after 同意 or
	 * after tapping a tag.
	 */
	private void confirm() {
		latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Opens the picker of a choice field; returns it with its options loaded. */
	private ActivityController<ApprovalDetailSpinnerAct> openPicker(View v) {
		// The detail is paused because the picker covers it, and the picker is built from the
		// intent the detail recorded.
		press(v);
		detail.pause();
		ActivityController<ApprovalDetailSpinnerAct> picker = build(ApprovalDetailSpinnerAct.class,
				waitForStarted(detail.get(), ApprovalDetailSpinnerAct.class)).setup();
		ListView lv = picker.get().findViewById(R.id.list);
		waitFor("options", () -> lv.getChildCount() > 0);
		return picker;
	}

	/**
	 * Follows Android's order for a finishing activity: the detail below is resumed first, then
	 * the picker is paused, stopped and destroyed, and idle runs whatever the resume posted. The
	 * picker must already be finishing after a choice.
	 */
	private void closePicker(ActivityController<ApprovalDetailSpinnerAct> picker) {
		assertTrue(picker.get().isFinishing());
		detail.resume();
		picker.pause().stop().destroy();
		idle();
	}

	/**
	 * The index is a child index, so only rows that have been laid out can be read.
	 */
	private static String optionText(ListView lv, int i) {
		return ((TextView) lv.getChildAt(i).findViewById(R.id.inner_title)).getText().toString();
	}

	@Test
	public void listShowsTabsAndGroupsAndSearchNarrowsIt() {
		// Cell 3 opens the list on page 3, whose title and single group are checked.
		openCategory("zhangsan", "123456", 3);
		assertEquals(3, list.get().pagerIndex);
		assertEquals("待审批列表-采购审批", text(list.get(), R.id.titlebar_title));
		ExpandableListAdapter adapter = items().getExpandableListAdapter();
		assertEquals(1, adapter.getGroupCount());
		// A null convertView makes the adapter build a fresh header view, from which the group
		// title and count are read.
		TextView group = adapter.getGroupView(0, true, null, items()).findViewById(R.id.inner_title);
		assertEquals("采购申请(2)", group.getText().toString());
		assertEquals("【1】", tab(0));
		assertEquals("【2】", tab(1));
		assertEquals("【2】", tab(3));

		// The search box lives in page 3's view. Each setText filters after idle, by order number,
		// date part or role text, and both the group's item count and tab 3's count follow the
		// filter.
		EditText search = list.get().map.get(3).getView().findViewById(R.id.edt_search);
		search.setText("cg-2026-0008");
		idle();
		assertEquals(1, items().getExpandableListAdapter().getChildrenCount(0));
		assertEquals("【1】", tab(3));
		search.setText("12-07");
		idle();
		assertEquals(1, items().getExpandableListAdapter().getChildrenCount(0));
		search.setText("采购经理");
		idle();
		assertEquals(2, items().getExpandableListAdapter().getChildrenCount(0));
		// When nothing matches, the group disappears entirely, so the group count is 0 rather than
		// an empty group remaining.
		search.setText("nothing");
		idle();
		assertEquals(0, items().getExpandableListAdapter().getGroupCount());
		assertEquals("【0】", tab(3));
		// Cancel clears the box and brings back both items and the 【2】 count.
		press(list.get().map.get(3).getView().findViewById(R.id.btn_cancel));
		assertEquals("", search.getText().toString());
		assertEquals(2, items().getExpandableListAdapter().getChildrenCount(0));
		assertEquals("【2】", tab(3));

		// With one expanded group, flat position 2 is its second item; opening it fills
		// Approval._curFields.
		openItem(2);
		assertEquals("4002_1", Approval._curFields.getFieldValueByName("SN"));
		// Recreating the activity, as on a configuration change, must keep the title.
		list.recreate();
		assertEquals("待审批列表-采购审批", text(list.get(), R.id.titlebar_title));
	}

	@Test
	public void approvingChecksTheFieldsAndTheCommentThenTheItemLeavesTheList() {
		openCategory("zhangsan", "123456", 1);
		openItem(1);
		// The detail shows three groups. Tapping a group's title toggles its inner layout between
		// GONE and VISIBLE and back.
		ViewGroup groups = detail.get().findViewById(R.id.layout_list);
		assertEquals(3, groups.getChildCount());
		assertEquals("审批记录", ((TextView) groups.getChildAt(1).findViewById(R.id.inner_title)).getText().toString());
		View inner = groups.getChildAt(0).findViewById(R.id.inner_layout);
		press(groups.getChildAt(0).findViewById(R.id.inner_layout_title));
		assertEquals(View.GONE, inner.getVisibility());
		press(groups.getChildAt(0).findViewById(R.id.inner_layout_title));
		assertEquals(View.VISIBLE, inner.getVisibility());

		// An empty required Reason stops the 同意 action with a dialog. With a reason but no
		// comment, 驳回 shows a toast asking for a comment instead.
		EditText reason = (EditText) field("Reason").getChildAt(0);
		reason.setText("");
		press(button("同意"));
		assertEquals("【请假事由】不能为空！", dialogMessage());
		reason.setText("家中有急事");
		press(button("驳回"));
		waitForToast("【驳回】操作需要审批意见哦~~");

		// These edits are checked on the server after approving: Handover is unticked, End is set
		// by the date picker and Begin's time by the time picker.
		CheckBox handover = (CheckBox) field("Handover").getChildAt(0);
		handover.setChecked(false);
		press(field("End").getChildAt(0));
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog months start at 0, so 11 is December and the button reads 2026-12-24.
		date.updateDate(2026, 11, 24);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("2026-12-24", ((Button) field("End").getChildAt(0)).getText().toString());
		// Begin has a date button at child 0 and a time button at child 1; only the time changes,
		// so the sent value keeps the loaded date.
		press(field("Begin").getChildAt(1));
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(14, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		// Pressing back while edits are pending asks whether to discard them; dismissing the
		// dialog keeps the screen open.
		detail.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("是否放弃本次编辑？", dialogMessage());
		latestDialog().dismiss();

		press(button("同意"));
		assertEquals("确认【同意】该申请吗？", dialogMessage());
		// After confirming, the item is no longer pending. The unticked box is sent as 0, the date
		// as yyyy-MM-dd and the date-time with seconds 00.
		confirm();
		waitForToast("审批成功！");
		assertTrue(detail.get().isFinishing());
		assertFalse(server.isPending("1001_1"));
		assertEquals("家中有急事", server.values("1001_1").get("Reason"));
		assertEquals("0", server.values("1001_1").get("Handover"));
		assertEquals("2026-12-24", server.values("1001_1").get("End"));
		assertEquals("2026-12-08 14:30:00", server.values("1001_1").get("Begin"));

		// The list is resumed as it would be after the detail finishes; it reloads without the
		// approved item, so tab 1 reads 【1】.
		list.resume();
		detail.pause().stop().destroy();
		waitFor("the list again", () -> "【1】".equals(tab(1)));
		assertEquals(1, items().getExpandableListAdapter().getChildrenCount(0));
	}

	@Test
	public void singleChoiceFillsTheFieldSendsItsKeyAndClearsTheDependentField() {
		openCategory("zhangsan", "123456", 2);
		openItem(1);
		// Category has two options; the typed search narrows them to one, and picking that option
		// fills the field with its label.
		ViewGroup category = field("Category");
		ActivityController<ApprovalDetailSpinnerAct> picker = openPicker(category);
		ListView lv = picker.get().findViewById(R.id.list);
		assertEquals(2, lv.getCount());
		type(picker.get(), R.id.edt_search, "bangong");
		click(picker.get(), R.id.btn_search);
		waitFor("the search", () -> lv.getCount() == 1);
		assertEquals("办公费", optionText(lv, 0));
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		closePicker(picker);
		assertEquals("办公费", ((TextView) category.getChildAt(0)).getText().toString());
		// SubCategory depends on Category, so it is cleared when Category changes.
		assertEquals("", ((TextView) field("SubCategory").getChildAt(0)).getText().toString());

		// The SubCategory picker lists the children of the chosen Category, and row 1 is picked.
		ActivityController<ApprovalDetailSpinnerAct> child = openPicker(field("SubCategory"));
		ListView options = child.get().findViewById(R.id.list);
		assertEquals(2, options.getCount());
		assertEquals("纸张", optionText(options, 0));
		options.performItemClick(options.getChildAt(1), 1, 1);
		closePicker(child);
		assertEquals("笔", ((TextView) field("SubCategory").getChildAt(0)).getText().toString());

		press(button("同意"));
		confirm();
		waitForToast("审批成功！");
		// The server receives the option keys, not the labels shown.
		assertEquals("OFFICE", server.values("2001_1").get("Category"));
		assertEquals("OFFICE_PEN", server.values("2001_1").get("SubCategory"));
	}

	@Test
	public void aFieldWithoutTextKeepsTheValueOfItsAttribute() {
		// The Field element has a Value attribute but no text content; parsing must keep the
		// attribute's value.
		String xml = "<R><GroupData Label=\"基本信息\"><Fields>\n"
				+ "<Field FieldName=\"SN\" Value=\"4002_1\"/>\n"
				+ "</Fields></GroupData></R>";
		// SoapResult is an inner class, so it needs a WebClient instance. The path is the result's
		// first group, then that group's first row.
		Fields row = new WebClient(app()).new SoapResult("GetWorkListItemDetail", xml).getResult().getList().get(0).getRows().get(0);
		assertEquals("4002_1", row.getFieldValueByName("SN"));
	}

	@Test
	public void aRequiredParentMustBePickedFirst() {
		// For lisi's item, tapping SubCategory while its required parent is empty shows a dialog
		// naming the parent, and no picker is started.
		openCategory("lisi", "654321", 1);
		openItem(1);
		press(field("SubCategory"));
		assertEquals("请先选择【费用类别】！", dialogMessage());
		assertEquals(null, shadowOf(detail.get()).getNextStartedActivity());
	}

	@Test
	public void multipleChoiceAddsTagsAndATapRemovesOne() {
		openCategory("zhangsan", "123456", 1);
		openItem(1);
		// Tag views carry a String[] tag rather than a Field, so they are not among fieldViews;
		// the last TextView that carries CopyTo is taken as the add control.
		View add = null;
		for (View v : fieldViews("CopyTo")) {
			if (v instanceof TextView) {
				add = v;
			}
		}
		ActivityController<ApprovalDetailSpinnerAct> picker = openPicker(add);
		ListView lv = picker.get().findViewById(R.id.list);
		assertEquals(3, lv.getCount());
		// Row 0 starts ticked as part of the field's current value; rows 1 and 2 are ticked, and
		// titlebar_btn_other confirms the choice.
		assertTrue(((CheckBox) lv.getChildAt(0).findViewById(R.id.inner_checkbox)).isChecked());
		assertFalse(((CheckBox) lv.getChildAt(1).findViewById(R.id.inner_checkbox)).isChecked());
		lv.getChildAt(1).performClick();
		lv.getChildAt(2).performClick();
		click(picker.get(), R.id.titlebar_btn_other);
		closePicker(picker);

		List<TextView> tags = tags(field("CopyTo"));
		assertEquals(3, tags.size());
		assertEquals("钱七", tags.get(1).getText().toString());
		// Tapping a tag asks to delete it, and confirming removes that tag.
		press(tags.get(1));
		assertEquals("确认删除【钱七】吗？", dialogMessage());
		confirm();
		tags = tags(field("CopyTo"));
		assertEquals(2, tags.size());
		assertEquals("小钱七", tags.get(1).getText().toString());

		press(button("同意"));
		confirm();
		waitForToast("审批成功！");
		// Only the keys of the two remaining tags are sent, each followed by a semicolon.
		assertEquals("u01;u03;", server.values("1001_1").get("CopyTo"));
	}

	/**
	 * Collects every TextView below v whose tag is a String[], depth-first and in tree order.
	 */
	private static List<TextView> tags(View v) {
		List<TextView> out = new ArrayList<>();
		if (v.getTag() instanceof String[]) {
			out.add((TextView) v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				out.addAll(tags(((ViewGroup) v).getChildAt(i)));
			}
		}
		return out;
	}
}
