/*
 * Shows approval groups as a row of tabs above a ViewPager, with one ApprovalListFragment per
 * group. The group data comes from Approval._recourceDatas, and the start page comes from the
 * intent extra named by PARAM_pagerIndex. Tab taps and page swipes both end in setCurrentTitle,
 * which highlights the tab, updates the title bar, centres the tab and refreshes that page's
 * fragment. Fragments are cached in map by position, so later refreshes reach the live instance.
 * getInstance returns the most recently constructed activity, through which refreshTabNums can be
 * called.
 */
package com.cyrotor.approval.act;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.cyrotor.approval.Approval;
import com.cyrotor.approval.R;
import com.cyrotor.approval.buildin.BaseAct;
import com.cyrotor.approval.utils.NumberUtils;
import com.cyrotor.approval.web.GroupData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 审批
 */
public class ApprovalListAct extends BaseAct implements View.OnClickListener, ViewPager.OnPageChangeListener {

	/**
	 * Intent extra key whose int value is the index of the page to show first.
	 */
	public static final String PARAM_pagerIndex = "pagerIndex";

	/**
	 * 单例
	 */
	private static ApprovalListAct instance;

	// 只为初始页面标记一次首次加载数据
	private boolean ifFirst = true;
	/**
	 * Set in onStop and cleared in onResume; refreshTabNums does nothing while it is true.
	 */
	private boolean isOnStopped;

	/**
	 * 数据组
	 */
	private List<GroupData> datas;

	/** 本地存储的视图 */
	public HashMap<Integer, ApprovalListFragment> map;
	/**
	 * Index of the selected page, kept in step by setCurrentPage and onPageSelected.
	 */
	public int pagerIndex = 0;

	/**
	 * Tab views in group order; each index matches that view's tag and its page position.
	 */
	private ArrayList<View> tabs;
	private View currentTitle;
	/** 标题 */
	private TextView titleBarTitle;
	/**
	 * 返回按钮
	 */
	private ImageView titleBarBack;

	private ViewPager viewPager;
	private LinearLayout layoutTabs;
	private HorizontalScrollView scrollTabs;

	public static ApprovalListAct getInstance() {
		return instance;
	}

	/**
	 * Each new instance replaces the static one, so getInstance returns the latest screen until
	 * onDestroy clears it.
	 */
	public ApprovalListAct() {
		instance = this;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approval_approval_list);
		if (datas == null) {
			datas = Approval._recourceDatas;
		}
		if (getIntent() != null) {
			Bundle bundle = getIntent().getExtras();
			if (bundle != null) {
				if (bundle.containsKey(PARAM_pagerIndex)) {
					this.pagerIndex = bundle.getInt(PARAM_pagerIndex);
				}
			}
		}
		// Must exist before initViews sets the adapter, because getItem stores fragments in it.
		map = new HashMap<Integer, ApprovalListFragment>();
		initViews();

		setCurrent(pagerIndex);
		setCanHiddenKeyboard(true);

		figureOutTheTitleLocation();
	}

	private void figureOutTheTitleLocation() {
		final Handler handler = new Handler();
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				// Retries every 20 ms until the selected tab has been laid out at a positive x,
				// then centres it. This only runs when the start page is not the first tab, and
				// stops when the screen closes.
				if (pagerIndex > 0 && !isFinishing()) {
					int[] location = new int[2];
					currentTitle.getLocationInWindow(location);
					if (location[0] > 0) {
						int w = Approval.getWindowWidth();
						scrollTabs.scrollTo(currentTitle.getWidth() / 2 + currentTitle.getLeft() - w / 2, 0);
					} else {
						handler.postDelayed(this, 20);
					}

				}
			}
		};// 重复性的任务
		handler.postDelayed(runnable, 20);// 第一次延后20毫秒执行
	}

	/**
	 * 初始化基本View
	 */
	private void initViews() {

		titleBarTitle = (TextView) findViewById(R.id.titlebar_title);
		titleBarBack = (ImageView) findViewById(R.id.titlebar_btn_back);
		layoutTabs = (LinearLayout) findViewById(R.id.layout_tabs);
		scrollTabs = (HorizontalScrollView) findViewById(R.id.scroll_tabs);
		viewPager = (ViewPager) findViewById(R.id.viewpager);

		titleBarTitle.setText("待审批列表");
		titleBarBack.setVisibility(View.VISIBLE);
		titleBarBack.setOnClickListener(this);

		tabs = new ArrayList<View>();

		int windowsW = Approval.getWindowWidth();
		int itemH = Approval.dpToPixel(72);
		int itemW;
		LinearLayout.LayoutParams lastTabParams = null;
		// More than four groups get tabs 2/7 of the screen wide, so three and a half show and the
		// row scrolls. Four or fewer groups share the width, and the last tab takes the rounding
		// remainder: a 1000 px screen with 3 groups gives 333, 333 and 334. The group list must
		// not be empty here, because a size of zero would divide by zero.
		if (datas.size() > 4) {
			itemW = windowsW * 2 / 7;
		} else {
			itemW = windowsW / datas.size();
			int w = windowsW - (datas.size() - 1) * itemW;
			lastTabParams = new LinearLayout.LayoutParams(w, itemH);
		}
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(itemW, itemH);
		int tabsSize = datas.size();
		for (int i = 0; i < tabsSize; i++) {
			GroupData data = datas.get(i);

			View view = getLayoutInflater().inflate(R.layout.approval_approval_list_item_tab, null);
			((TextView) view.findViewById(R.id.inner_title)).setText(data.getLabel());
			if (data.hasCount()) {
				((TextView) view.findViewById(R.id.inner_count)).setText("【" + NumberUtils.parseToInt(data.getCount()) + "】");
				((TextView) view.findViewById(R.id.inner_count)).setVisibility(View.VISIBLE);
			}else {
				((TextView) view.findViewById(R.id.inner_count)).setText("【0】");
			}
			((LinearLayout)view.findViewById(R.id.inner_container)).setBackgroundColor(data.getBackgroundColor());
			// The position tag lets onClick tell a tab from the back button and know which page to
			// show.
			view.setTag(i);
			view.setOnClickListener(this);
			tabs.add(view);

			if (i == tabsSize - 1 && lastTabParams != null) {
				layoutTabs.addView(view, lastTabParams);
			} else {
				layoutTabs.addView(view, layoutParams);
			}
		}

		viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {

			@Override
			public int getCount() {
				return datas.size();
			}

			@Override
			public Fragment getItem(int position) {
				// Creates each page's fragment only once. The first fragment created for the start
				// page is flagged to load its data on first show, and ifFirst limits that flag to
				// a single fragment.
				if (map.get(position) == null) {
					map.put(position, new ApprovalListFragment(datas.get(position)));
					if (ifFirst && pagerIndex == position) {

						map.get(position).setFirstLoadData(true);
						ifFirst = false;
					}
				}
				return map.get(position);
			}
		});

		viewPager.setOnPageChangeListener(this);
	}

	public void refreshTabNums(){
		if(!isOnStopped){
			int childCount = layoutTabs.getChildCount();
			// Child i reads datas.get(i), so the tab views and datas must keep the same order and
			// length.
			for(int i=0;i<childCount;i++){
				((TextView)layoutTabs.getChildAt(i).findViewById(R.id.inner_count)).setText("【" + NumberUtils.parseToInt(datas.get(i).getCount()) + "】");
			}
		}
	}

	private void setCurrent(int position) {
		setCurrentTitle(position);
		setCurrentPage(position);
	}

	private void setCurrentPage(int position) {
		pagerIndex = position;
		viewPager.setCurrentItem(position);
	}

	private void refreshCurrentPage(int newCurrentPage) {
		if (map.get(newCurrentPage) != null) {
			map.get(newCurrentPage).refresh();
		}
	}

	private void setCurrentTitle(int position) {
		if (currentTitle != null) {
			((LinearLayout) currentTitle.findViewById(R.id.inner_content)).setBackgroundResource(R.drawable.approval_ic_bg_tab);
		}
		currentTitle = tabs.get(position);
		((LinearLayout) currentTitle.findViewById(R.id.inner_content)).setBackgroundResource(R.drawable.approval_ic_bg_tab_select);

		titleBarTitle.setText("待审批列表" + "-" + ((TextView) currentTitle.findViewById(R.id.inner_title)).getText().toString());

		scrollToCurTitle();

		refreshCurrentPage(position);
	}

	private void scrollToCurTitle() {
		int w = Approval.getWindowWidth();
		// The scroll offset puts the tab's centre at the screen's centre: a tab at left 720 and
		// width 300 on a 1080 px screen gives 150 + 720 - 540 = 330.
		scrollTabs.scrollTo(currentTitle.getWidth() / 2 + currentTitle.getLeft() - w / 2, 0);
	}

	@Override
	public void onClick(View v) {
		if (v.getTag() != null) {
			Integer position = (Integer) v.getTag();
			// A tap on the already selected tab refreshes it directly. A tap on another tab
			// changes the page, and the resulting onPageSelected updates the title and refreshes
			// that page.
			if (pagerIndex == position) {
				refreshCurrentPage(position);
			}
			setCurrentPage(position);
		} else if (v.getId() == R.id.titlebar_btn_back) {
			finish();
		}
	}

	@Override
	public void onPageSelected(int position) {
		pagerIndex = position;
		setCurrentTitle(position);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	protected void onResume() {
		isOnStopped = false;
		super.onResume();
		// After a successful approval on the detail screen, reloads the list on the current page
		// if its fragment exists; the flag is read here but not reset.
		if (ApprovalDetailAct._succeedApproval) {
			if (map.containsKey(this.pagerIndex)) {
				map.get(this.pagerIndex).refresh();
			}
		}
	}

	@Override
	protected void onStop() {
		isOnStopped = true;
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears the static reference only if no newer instance has replaced it.
		if (instance == this)
			instance = null;
	}
}
