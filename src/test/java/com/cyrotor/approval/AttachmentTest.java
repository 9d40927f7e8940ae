/*
 * Checks the attachment screen reached from the first leave request's detail. It covers the
 * grouped listing with sizes and type icons, the search, downloading into a per-user, per-item
 * folder, opening a downloaded file through FileProvider, and the refusal to download when storage
 * is not mounted. openAttachments walks through login, grid cell 1, list row 1 and the detail,
 * whose title-bar badge is tapped, and each step starts the next activity from the intent the
 * previous one recorded.
 */
package com.cyrotor.approval;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrotor.approval.act.ApprovalDetailAccessoryAct;
import com.cyrotor.approval.act.ApprovalDetailAct;
import com.cyrotor.approval.act.ApprovalListAct;
import com.cyrotor.approval.act.MainAct;
import com.cyrotor.approval.async.MyAsyncTaskForFile;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Attachments. */
public class AttachmentTest extends AppTestBase {

	/** Logs in, opens the first leave request and its attachment screen. */
	private ApprovalDetailAccessoryAct openAttachments() {
		MainAct main = login("zhangsan", "123456");
		openCell(main, 1);
		ApprovalListAct list = start(ApprovalListAct.class, waitForStarted(main, ApprovalListAct.class));
		ExpandableListView lv = list.map.get(1).getView().findViewById(R.id.list);
		waitFor("rows", () -> lv.getChildCount() > 1);
		lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
		ApprovalDetailAct detail = start(ApprovalDetailAct.class, waitForStarted(list, ApprovalDetailAct.class));
		// The badge becomes visible once the detail knows its attachments; its count, 3, is
		// checked before it is tapped.
		waitFor("the badge", () -> detail.findViewById(R.id.titlebar_other_tv).getVisibility() == View.VISIBLE);
		assertEquals("3", text(detail, R.id.titlebar_other_tv));
		click(detail, R.id.titlebar_layout_other);
		ApprovalDetailAccessoryAct act = start(ApprovalDetailAccessoryAct.class, waitForStarted(detail, ApprovalDetailAccessoryAct.class));
		waitFor("the attachments", () -> files(act).getExpandableListAdapter() != null);
		return act;
	}

	private static ExpandableListView files(ApprovalDetailAccessoryAct act) {
		return act.findViewById(R.id.list);
	}

	private static String rowText(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void attachmentsAreListedSearchedDownloadedAndOpened() throws Exception {
		ApprovalDetailAccessoryAct act = openAttachments();
		ExpandableListView lv = files(act);
		assertEquals("附件资料", text(act, R.id.titlebar_title));
		assertEquals(2, lv.getExpandableListAdapter().getGroupCount());
		View group = lv.getExpandableListAdapter().getGroupView(0, true, null, lv);
		assertEquals("申请材料(2)", rowText(group, R.id.inner_title));
		// Flat position 0 is group 0's header, so rows 1 and 2 are its two files.
		waitFor("rows", () -> lv.getChildCount() > 2);
		View txt = lv.getChildAt(1);
		assertEquals("请假说明", rowText(txt, R.id.inner_title));
		byte[] bytes = "家中有事，需请假三天。".getBytes(StandardCharsets.UTF_8);
		// A size under a kilobyte is shown in bytes, here the UTF-8 length of the file's text; the
		// PDF's size is shown in KB with two decimals.
		assertEquals(bytes.length + "B", rowText(txt, R.id.inner_content));
		assertEquals(R.drawable.icon_text, shadowOf(((ImageView) txt.findViewById(R.id.inner_img)).getBackground()).getCreatedFromResId());
		assertEquals("1.50KB", rowText(lv.getChildAt(2), R.id.inner_content));
		assertEquals(R.drawable.icon_pdf, shadowOf(((ImageView) lv.getChildAt(2).findViewById(R.id.inner_img)).getBackground()).getCreatedFromResId());

		// The search leaves only the group that matches, with its count in the header; cancel
		// restores both groups.
		type(act, R.id.edt_search, "排班");
		idle();
		assertEquals(1, lv.getExpandableListAdapter().getGroupCount());
		assertEquals("其他(1)", rowText(lv.getExpandableListAdapter().getGroupView(0, true, null, lv), R.id.inner_title));
		click(act, R.id.btn_cancel);
		assertEquals(2, lv.getExpandableListAdapter().getGroupCount());

		waitFor("rows", () -> lv.getChildCount() > 2);
		// The first tap on a file that is not yet downloaded downloads it, toasting at the start
		// and on success. The file lands in the folder createMyFolder builds from user, category
		// and item, named after its group and title plus the extension, and holds the same bytes.
		lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
		waitForToast("【请假说明】下载成功！");
		assertTrue(ShadowToast.showedToast("开始下载【请假说明】"));
		File file = new File(MyAsyncTaskForFile.createMyFolder("zhangsan", "1001", "1001_1"), "申请材料_请假说明.txt");
		assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
		idle();
		assertEquals(R.drawable.icon_state_success, shadowOf(((ImageView) lv.getChildAt(1).findViewById(R.id.inner_img)).getDrawable()).getCreatedFromResId());

		// A tap on a file that is already downloaded opens it with an ACTION_VIEW intent carrying
		// a content URI under the FileProvider authority.
		lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
		Intent view = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content://com.cyrotor.fileprovider/cache/accessorys/zhangsan/1001_1001_1/" + Uri_encode("申请材料_请假说明.txt"), view.getDataString());

		file.delete();
		// The row's own download button fetches the PDF, and its progress bar ends at 100.
		View download = lv.getChildAt(2).findViewById(R.id.inner_download);
		download.performClick();
		ProgressBar bar = lv.getChildAt(2).findViewById(R.id.inner_progress);
		waitForToast("【病假证明】下载成功！");
		assertEquals(100, bar.getProgress());
		assertTrue(new File(file.getParentFile(), "申请材料_病假证明.pdf").exists());
	}

	/**
	 * Uri.encode percent-encodes the UTF-8 bytes of non-ASCII characters, as the content URI's
	 * path does.
	 */
	private static String Uri_encode(String s) {
		return android.net.Uri.encode(s);
	}

	@Test
	public void withoutWritableStorageNothingIsDownloaded() {
		// This overrides the MEDIA_MOUNTED state set in startServer. The list still loads, but
		// tapping a file only shows a toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		ApprovalDetailAccessoryAct act = openAttachments();
		ExpandableListView lv = files(act);
		waitFor("rows", () -> lv.getChildCount() > 1);
		lv.performItemClick(lv.getChildAt(1), 1, lv.getItemIdAtPosition(1));
		waitForToast("内存卡不可用，不支持下载、打开操作！");
	}
}
