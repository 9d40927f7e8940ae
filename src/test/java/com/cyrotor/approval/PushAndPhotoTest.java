/*
 * Checks push at launch: the stub PushManager binds and tags, the app saves the id it gets, and
 * the app writes that id to the server as the device token after login. Push broadcasts must reach
 * MyPushMessageReceiver. The photo list must open a pager whose title counter follows the page,
 * and a drag on a page's image must switch it to matrix scaling.
 */
package com.cyrotor.approval;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.cyrotor.approval.act.LogoAct;
import com.cyrotor.approval.act.PhotoListAct;
import com.cyrotor.approval.act.PhotoShowAct;
import com.cyrotor.approval.utils.ShareUtils;

import org.junit.Test;

/** Push, and the photo screens. */
public class PushAndPhotoTest extends AppTestBase {

	@Test
	public void launchBindsSetsTheTagAndTheGridWritesTheDeviceToken() {
		start(LogoAct.class);
		// The push stub keeps the user id it made in the "push_stub" preferences, so the test can
		// compare it with what the app saved.
		String userId = app().getSharedPreferences("push_stub", 0).getString("userId", null);
		waitFor("the tag", () -> ShareUtils.getPushInfo_regid(app()).length() > 0);
		// The app's saved regid must be that same user id.
		assertEquals(userId, ShareUtils.getPushInfo_regid(app()));
		assertTrue(app().getSharedPreferences("pushInfo", 0).getBoolean("bind_flag", false));
		login("zhangsan", "123456");
		// WriteNSDeviceToken stores the DeviceToken on the named server user. The app must send
		// the push user id there once the grid is open.
		waitFor("the token", () -> userId.equals(server.deviceToken("zhangsan")));

		Intent message = new Intent("com.baidu.android.pushservice.action.RECEIVE").setPackage(app().getPackageName())
				.putExtra("method", "onMessage").putExtra("message", "hello").putExtra("customContentString", "");
		// The manifest must route the receive action to MyPushMessageReceiver, so a broadcast with
		// a method extra reaches its matching callback.
		assertEquals(MyPushMessageReceiver.class, shadowOf(app()).getReceiversForIntent(message).get(0).getClass());
		// Nothing is asserted after these broadcasts; the test only runs the onMessage and
		// onNotificationClicked paths to the end.
		app().sendBroadcast(message);
		app().sendBroadcast(new Intent(message).putExtra("method", "onNotificationClicked").putExtra("title", "t")
				.putExtra("customContentString", "{\"mykey\":\"v\"}"));
		idle();
	}

	@Test
	public void photoGridOpensThePagerWhoseCounterFollowsThePage() {
		PhotoListAct list = start(PhotoListAct.class);
		GridView grid = list.findViewById(R.id.grid);
		waitFor("the grid", () -> grid.getChildCount() > 0);
		assertEquals(100, grid.getCount());
		grid.getChildAt(0).performClick();
		PhotoShowAct show = start(PhotoShowAct.class, waitForStarted(list, PhotoShowAct.class));
		// The counter reads the 1-based page over the photo count, so page index 0 shows "1/100".
		assertEquals("1/100", text(show, R.id.titlebar_btn_other));
		ViewPager pager = show.findViewById(R.id.viewpager);
		// Moving the pager to index 1 must update the counter to "2/100".
		pager.setCurrentItem(1);
		idle();
		assertEquals("2/100", text(show, R.id.titlebar_btn_other));

		// show.map holds the fragment for each page. The image of page 1 gets a down, move and up
		// sequence that drags it by (30, 20).
		ImageView img = show.map.get(1).getView().findViewById(R.id.iv_img);
		long now = SystemClock.uptimeMillis();
		img.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
		img.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 40, 30, 0));
		img.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 40, 30, 0));
		assertEquals(ImageView.ScaleType.MATRIX, img.getScaleType());
	}
}
