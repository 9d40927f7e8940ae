/*
 * Shows attachment photos in a ViewPager of 100 PhotoShowFragment pages, with the title bar's
 * other label showing the current page as position/count. The pager adapter creates each page's
 * fragment on demand and keeps it in map by position. setCurrent stores the position, calls
 * refresh on that page's fragment when one exists, and updates the counter. onCreate calls
 * setCurrent once directly and once after the pager's first layout, and onPageSelected calls it on
 * each page change.
 */
package com.cyrotor.approval.act;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyrotor.approval.R;
import com.cyrotor.approval.buildin.BaseAct;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 附件图片显示页面，可左右切换上一张下一张
 */
public class PhotoShowAct extends BaseAct implements
		ViewPager.OnPageChangeListener, View.OnClickListener
{
	private TextView titleBarTitle, titleBarOther;// 标题栏变量
	private ImageView titleBarBack;
	/**
	 * Only its size is used, and it sets the page count; the empty-string entries are never read.
	 */
	private List list;
	private int curPos;

	public ViewPager pager;
	/**
	 * Fragments are kept by page position so setCurrent can reach the current page. Entries are
	 * added but never removed.
	 */
	public HashMap<Integer, PhotoShowFragment> map = new HashMap<Integer, PhotoShowFragment>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.approval_photo_show);

		list = new ArrayList();

		for (int i = 0; i < 100; i++)
			list.add("");

		initViews();
		// curPos is 0 and map is still empty here, so the title reads "1/100". The pager makes its
		// first fragments at its first layout, so the first page is refreshed after it.
		setCurrent(curPos);
		pager.post(new Runnable() {
			@Override
			public void run()
			{
				setCurrent(curPos);
			}
		});
	}

	private void initViews()
	{
		titleBarTitle = (TextView) findViewById(R.id.titlebar_title);
		titleBarOther = (TextView) findViewById(R.id.titlebar_btn_other);
		titleBarBack = (ImageView) findViewById(R.id.titlebar_btn_back);
		pager = (ViewPager) findViewById(R.id.viewpager);

		titleBarTitle.setText("附件详情");
		titleBarOther.setVisibility(View.VISIBLE);
		titleBarBack.setOnClickListener(this);

		// Registers the activity itself, so onPageSelected drives setCurrent.
		pager.setOnPageChangeListener(this);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount()
			{
				return list.size();
			}

			@Override
			public Fragment getItem(int position)
			{
				// FragmentPagerAdapter calls getItem when it has no fragment for a position.
				// Caching the instance in map gives setCurrent the same object the pager shows.
				if (!map.containsKey(position))
					map.put(position, new PhotoShowFragment());

				return map.get(position);
			}
		});
	}

	@Override
	public void onPageSelected(int position)
	{
		setCurrent(position);
	}

	private void setCurrent(int position)
	{
		this.curPos = position;

		// A page the pager has not built yet has no map entry and is not refreshed.
		if (map.get(curPos) != null)
			map.get(curPos).refresh();
		int showPosition = curPos + 1;
		// Position is zero-based and the display is one-based; for example, position 4 of 100
		// reads "5/100".
		titleBarOther.setText(showPosition + "/" + list.size());
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		// Only the back button is registered with this listener.
		if (id == R.id.titlebar_btn_back)
			exit();
	}
}
