/*
 * Shows a three-column grid of attachment cells under a title bar with a back button. Once the
 * activity is created, initViews binds the views and initData runs a MyAsyncTask whose background
 * step returns null. Its post-execute step builds MyAdapter with no data, so the adapter makes 100
 * null placeholders and every cell shows the add icon. Tapping any cell opens PhotoShowAct, and
 * the back button calls exit.
 */
package com.cyrotor.approval.act;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.approval.Approval;
import com.cyrotor.approval.R;
import com.cyrotor.approval.async.MyAsyncTask;
import com.cyrotor.approval.buildin.BaseFragment;
import com.cyrotor.approval.utils.ActivityUtils;
import com.cyrotor.approval.web.GroupData;
import com.cyrotor.approval.web.WebParams;
import com.cyrotor.approval.web.WebResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 附件列表fragment
 */
public class PhotoListFragment extends BaseFragment
{
	// 标题栏变量
	private TextView titleBarTitle;
	private ImageView titleBarBack;
	private GridView gridView;
	private MyAdapter adapter;
	
	// 后台操作变量
	private MyAsyncTask task = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Inflates with no parent, so the root's layout params are not taken from the container.
		return inflater.inflate(R.layout.approval_photo_list, null);
	}
	
	/**
	 * Views are looked up here rather than in onCreateView, because getView() returns the inflated
	 * view only after onCreateView has returned.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		initViews();
		initData();
	}

	/**
	 * 初始化定义变量
	 */
	private void initViews() 
	{
		titleBarTitle = (TextView) getView().findViewById(R.id.titlebar_title);
		titleBarBack = (ImageView) getView().findViewById(R.id.titlebar_btn_back);
		gridView = (GridView) getView().findViewById(R.id.grid);

		titleBarTitle.setText("附件列表");
		titleBarBack.setVisibility(View.VISIBLE);
		// The fragment is itself the listener, and onClick dispatches on the view id.
		titleBarBack.setOnClickListener(this);
	}
	
	private void initData() 
	{
		// context comes from BaseFragment. onPostExecute ignores webResult and builds the adapter
		// with a null list.
		task = new MyAsyncTask(context)
		{
			@Override
			public WebResult doInBackground(WebParams... params) 
			{
				return null;
			}

			@Override
			public void onPostExecute(WebResult webResult)
			{
				adapter = new MyAdapter(context, gridView, null);
				gridView.setAdapter(adapter);

			}
		};
		task.setProgressDialog("正在获取附件...");

		WebParams myParams = new WebParams();
		task.execute(myParams);

		
	}

	@Override
	public void onClick(View v) 
	{
		int id = v.getId();
		// The back button is the only id handled; any other click does nothing.
		if(id == R.id.titlebar_btn_back)
			exit();
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}
	
	/**
	 * 附件Adapter
	 *
	 */
	private static class MyAdapter extends BaseAdapter
	{
		private Context context;
		private LayoutInflater inflater;
		private List<GroupData> datas;
		private AbsListView.LayoutParams layoutParams;
		
		/**
		 * Besides holding data, it configures the grid it is given with square cells, equal
		 * spacing and no stretching.
		 */
		public MyAdapter(Context context, GridView gridView, List<GroupData> datas)
		{
			this.context = context;
			inflater = LayoutInflater.from(context);
			this.datas = datas;
			
			if (datas == null)
			{
				this.datas = new ArrayList<GroupData>();
				// A null list becomes 100 null entries so the grid has that many cells; getView
				// never reads the entries.
				for(int i = 0; i < 100; i++)
					this.datas.add(null);
			}
			
			int screenWidth = Approval.getWindowWidth();
			int horizontalPadding = Approval.dpToPixel(10);
			int horizontalSpacing = Approval.dpToPixel(10);
			// The width left after two 10dp side paddings and two 10dp gaps is split over three
			// columns. For example, on a 1080px screen where dpToPixel(10) returns 30: (1080 - 30
			// - 30 - 60) / 3 = 320px.
			int columnWidth = (screenWidth - horizontalPadding - horizontalPadding - horizontalSpacing * 2) / 3;
			// Width and height are the same value, so each cell is square.
			layoutParams = new AbsListView.LayoutParams(columnWidth, columnWidth);
			
			gridView.setColumnWidth(columnWidth);
			gridView.setHorizontalSpacing(horizontalSpacing);
			gridView.setVerticalSpacing(horizontalSpacing);
			gridView.setStretchMode(GridView.NO_STRETCH);//防止gridview中item间隔变大
		}

		@Override
		public int getCount()
		{
			return datas.size();
		}

		@Override
		public Object getItem(int position)
		{
			// Returns the position itself rather than the data entry.
			return position;
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * A new cell is inflated only when no recycled view is offered. The shared click listener,
		 * the square layout params and the holder tag are attached once, at inflation.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			MyHolder holder = null;
			
			if (convertView == null)
			{
				holder = new MyHolder();
				
				convertView = inflater.inflate(R.layout.approval_photo_list_item, null);
				holder.img = (ImageView) convertView.findViewById(R.id.inner_img);
				convertView.setOnClickListener(onClickListener);
				convertView.setLayoutParams(layoutParams);
				convertView.setTag(holder);
			}
			else
			{
				holder = (MyHolder) convertView.getTag();
			}

			// The index is set on every bind, so a recycled view carries its current position.
			holder.index = position;
			holder.img.setImageResource(R.drawable.approval_ic_btn_add);
			return convertView;
		}
		
		/**
		 * Reads the holder from the tapped view's tag and opens PhotoShowAct with no extras, so
		 * the viewer starts at its own first page.
		 */
		private View.OnClickListener onClickListener = new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				MyHolder tag = (MyHolder) v.getTag();
				
				ActivityUtils.to(context, PhotoShowAct.class);
			}
		};
	}
	
	/**
	 * A per-cell cache stored as the view's tag, so recycling avoids repeated findViewById calls.
	 */
	private static class MyHolder
	{
		ImageView img;
		int  index;
	}
}
