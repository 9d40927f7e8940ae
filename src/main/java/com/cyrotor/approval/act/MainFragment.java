/*
 * Shows the user's workflow modules as a three-column grid of square tiles, each with a
 * pending-item count, and totals those counts in a badge capped at "50+". Which modules are shown
 * is kept as a comma-separated label string in preferences. Modules split into a shown list and a
 * hidden pool, both held in static fields of Approval and shared with other screens. Each tile
 * whose item has no count yet starts its own count request, tracked per position in the adapter's
 * task map. The header spinner stays on while that map is non-empty. A trailing null entry in the
 * shown list acts as the add tile, and an editing flag toggles delete icons and that tile.
 */
package com.cyrotor.approval.act;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotor.approval.Approval;
import com.cyrotor.approval.R;
import com.cyrotor.approval.async.MyAsyncTask;
import com.cyrotor.approval.buildin.BaseFragment;
import com.cyrotor.approval.utils.ActivityUtils;
import com.cyrotor.approval.utils.DialogUtils;
import com.cyrotor.approval.utils.NumberUtils;
import com.cyrotor.approval.utils.ShareUtils;
import com.cyrotor.approval.web.GroupData;
import com.cyrotor.approval.web.WebParams;
import com.cyrotor.approval.web.WebResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MainFragment extends BaseFragment {
	/**
	 * Square cell size worked out once in initViews and applied to every inflated tile.
	 */
	private AbsListView.LayoutParams layoutParams;
	private GridView gridView;
	private MyAdapter adapter;
	private ImageView btnRefresh;
	private ImageView btnBaseInfo;
	private TextView tvLogout;
	private RelativeLayout layoutRefresh; 
	private ProgressBar proBarRefresh;
	/**
	 * Edit mode, set by the adapter constructor, long-press and the add and remove methods; it
	 * decides whether tiles show delete icons and whether taps open a module or leave edit mode.
	 */
	private boolean inEditing;
	
	/**
	 * Static list handed to refreshDatas on first display; it is split into shown and hidden lists
	 * rather than used as the grid's list.
	 */
	public static List<GroupData> _datas;
	private TextView tvAllNum;
	/**
	 * The module-list request; it is kept so a new refresh can pass the previous one to removeTask
	 * first.
	 */
	private MyAsyncTask task;
	private MyAsyncTask writeTask;
	
	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.approval_main, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
		refreshDatas(_datas);
		writeTask();
	}
	
	private void initViews() {
		tvAllNum = (TextView) getView().findViewById(R.id.tv_all_num);
		btnRefresh = (ImageView) getView().findViewById(R.id.btn_refresh);
		btnBaseInfo = (ImageView) getView().findViewById(R.id.btn_base_info);
		tvLogout = (TextView) getView().findViewById(R.id.tv_logout);
		layoutRefresh = (RelativeLayout) getView().findViewById(R.id.layout_refresh);
		proBarRefresh = (ProgressBar) getView().findViewById(R.id.probar_refresh);
		
		tvAllNum.setVisibility(View.INVISIBLE);
		btnRefresh.setOnClickListener(this);
		btnBaseInfo.setOnClickListener(this);
		tvLogout.setOnClickListener(this);
		layoutRefresh.setOnClickListener(this);
		
		setLogoutFunction();
		
		// Three columns fit the width minus three 5dp gaps and one 10dp gap; e.g. 1080px at 3x
		// density: (1080 - 30 - 15 - 30) / 3 = 335px per square tile.
		int screnWidth = Approval.getWindowWidth();
		int _5dp = Approval.dpToPixel(5.0F);
		int _10dp = Approval.dpToPixel(10.0F);
		int btnWidth = (screnWidth - _5dp * 2 - _5dp - _10dp) / 3;
		layoutParams = new AbsListView.LayoutParams(btnWidth, btnWidth);
		
		gridView = (GridView) getView().findViewById(R.id.grid);
		gridView.setColumnWidth(btnWidth);
		gridView.setHorizontalSpacing(_5dp);
		gridView.setVerticalSpacing(_5dp);
		// NO_STRETCH keeps columns at exactly the computed width, so tiles stay square with the
		// layout params above.
		gridView.setStretchMode(GridView.NO_STRETCH);
	}
	
    private void writeTask() {
		// The previous registration task goes through removeTask before being replaced, so each
		// call leaves one current task in this field.
		removeTask(writeTask);
		writeTask = new MyAsyncTask(this.context) {
			@Override
			public WebResult doInBackground(WebParams... params) {
				// Sends the stored push registration id together with the user name; only failures
				// are acted on, through the result's own handling.
				return Approval.webClient.getWriteNSDeviceToken(params[0]);
			}
			
			@Override
			public void onPostExecute(WebResult result) {
				if (!result.isSuccess()) {
					result.handleOtherCase(context);
				}
			}
		};
		WebParams params = new WebParams();
		params.setField("DeviceToken", ShareUtils.getPushInfo_regid(context));
		params.setField("UserID", ShareUtils.getUser_uname(context));
		writeTask.execute(params);
    }
	
	private void setLogoutFunction() {
		// Logout is hidden whenever the device is marked trusted; loadDatas refreshes that flag
		// from the server.
		if (Approval._trust) {
			tvLogout.setVisibility(View.GONE);
		} else {
			tvLogout.setVisibility(View.VISIBLE);
		}
	}
	
	private void refreshDatas(List<GroupData> resultDatas) {
		tvAllNum.setVisibility(View.INVISIBLE);
		// The same input feeds both filters, so each module ends up either on the grid or in the
		// hidden pool that the add screen draws from.
		Approval._recourceDatas = filterShownBlock(resultDatas);
		
		Approval._datas = filterNotShownBlock(resultDatas);
		if (adapter == null) {
			adapter = new MyAdapter(this, Approval._recourceDatas);
			gridView.setAdapter(adapter);
		} else {
			adapter.refreshAllData(Approval._recourceDatas);
			// The adapter is set again after its list is swapped so the grid rebuilds every tile,
			// not just the changed ones.
			gridView.setAdapter(adapter);
		}
	}
	
	private void startRefreshState() {
		btnRefresh.setVisibility(View.INVISIBLE);
		proBarRefresh.setVisibility(View.VISIBLE);
	}
	private boolean runningRefreshState() {
		// isShown is used as the "refresh running" test, so getView starts the spinner only when
		// it is not already visible.
		return proBarRefresh.isShown();
	}
	private void stopRefreshState() {
		proBarRefresh.setVisibility(View.INVISIBLE);
		btnRefresh.setVisibility(View.VISIBLE);
	}
	
	private void loadDatas(String text) {
		// Old requests are dropped first so late results from an earlier refresh cannot overwrite
		// the new list or its counts.
		removeTask(task);
		if (adapter != null) {
			adapter.removeAllTask();
		}
		task = new MyAsyncTask(context) {
			@Override
			public WebResult doInBackground(WebParams... params) {
				return Approval.webClient.getWorkflowList();
			}
			
			@Override
			public void onProgressDialogDismiss() {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			
			@Override
			public void onPostExecute(WebResult result) {
				if (result.isSuccess()) {
					Approval._trust = result.isInTrustDeviceNo(context);
					setLogoutFunction();
					refreshDatas(result.getList());
					writeTask();
				} else {
					result.handleOtherCase(context);
				}
				// The count requests that the grid starts turn the spinner on again.
				if (adapter == null || !adapter.hasTask())
					stopRefreshState();
			}
		};
		startRefreshState();
		WebParams params = new WebParams();
		task.execute(params);
		// A refresh always ends edit mode; inEditing can only be true after the adapter
		// constructor or long-press has run, so the adapter exists here.
		if (inEditing)
			adapter.removeAddOpration();
	}
	
	private List<GroupData> filterShownBlock(List<GroupData> resultDatas) {
		List<GroupData> objDatas = new ArrayList<GroupData>();
		// An empty or null input gives an empty list, which the adapter turns into a lone add
		// tile.
		if (resultDatas != null && resultDatas.size() > 0) {
			String shownBlockStr = ShareUtils.getUser_workflow(context);
			// With nothing saved yet, every module is shown.
			if (shownBlockStr == null) {
				for (int i = 0, size = resultDatas.size(); i < size; i++) {
					objDatas.add(resultDatas.get(i));
				}
			} else {
				for (int i = 0, size = resultDatas.size(); i < size; i++) {
					// Prefixing a comma makes each saved label comma-bounded; e.g. saved "A,B,"
					// becomes ",A,B,", so label "A" matches ",A," while label "AB" does not.
					if (("," + shownBlockStr).indexOf("," + resultDatas.get(i).getLabel() + ",") >= 0)
						objDatas.add(resultDatas.get(i));
				}
			}
		}
		
		return objDatas;
	}
	
	private List<GroupData> filterNotShownBlock(List<GroupData> resultDatas) {
		List<GroupData> objDatas = new ArrayList<GroupData>();
		if (resultDatas != null && resultDatas.size() > 0) {
			String shownBlockStr = ShareUtils.getUser_workflow(context);
			// With nothing saved, everything is shown, so the hidden pool stays empty.
			if (shownBlockStr != null) {
				GroupData groupData;
				for (int i = 0, size = resultDatas.size(); i < size; i++) {
					groupData = resultDatas.get(i);
					if (("," + shownBlockStr).indexOf("," + groupData.getLabel() + ",") == -1)
						objDatas.add(resultDatas.get(i));
				}
			}
			
		}
		
		return objDatas;
	}
	
	/**
	 * Builds the saved string that the two filters read; null entries (the add tile) are skipped,
	 * so [A, B, null] gives "A,B,", with a trailing comma the filters rely on.
	 */
	private String toFilterShownBlockStr(List<GroupData> resultDatas) {
		StringBuilder sb = new StringBuilder();
		if (resultDatas != null && resultDatas.size() > 0) {
			for (int i = 0, size = resultDatas.size(); i < size; i++) {
				if (resultDatas.get(i) != null)
					sb.append(resultDatas.get(i).getLabel() + ",");
			}
		}
		return sb.toString();
	}
	
	private void refreshAllNum() {
		// A first entry of null means the list holds only the add tile, so the badge shows 0
		// without summing.
		if (adapter.getCount() == 0 || adapter.getData(0) == null) {
			tvAllNum.setText("0");
			tvAllNum.setVisibility(View.VISIBLE);
			return;
		}
		List<GroupData> datas = adapter.datas;
		int allNum = 0;
		GroupData data;
		for (int i = 0, size = datas.size(); i < size; i++) {
			data = datas.get(i);
			if (data != null)
				allNum += NumberUtils.parseToInt(datas.get(i).getCount());
		}
		
		if (allNum == 0) {
			tvAllNum.setText("0");
			tvAllNum.setVisibility(View.VISIBLE);
		} else {
			// The badge caps at "50+"; e.g. tiles with 30 and 25 sum to 55 and show "50+", while
			// 30 and 20 show "50".
			if (allNum > 50) {
				tvAllNum.setText("50+");
			} else {
				tvAllNum.setText("" + allNum);
			}
			tvAllNum.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Reports edit mode, except when the grid's first entry is the add tile, meaning no real
	 * modules are shown; then it reports false.
	 */
	public boolean inOpration() {
		if (adapter == null || adapter.getCount() <= 0 || adapter.getData(0) != null) {
			return inEditing;
		} else {
			return false;
		}
	}
	
	/**
	 * Needs the adapter to exist; it ends edit mode and drops a trailing add tile.
	 */
	public void undoAddOpration() {
		adapter.removeAddOpration();
	}
	
	/**
	 * Saves the labels of the shown tiles in their current grid order, so deletions and additions
	 * survive the next launch.
	 */
	private void saveWorkflows() {
		if (adapter != null)
			ShareUtils.saveUser_workflow(context, toFilterShownBlockStr(adapter.datas));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		setLogoutFunction();
		// Approval._addDatas carries modules picked while this screen was in the background; they
		// replace the add tile, leave the hidden pool, and the field is cleared so they are merged
		// once.
		if (Approval._addDatas != null && Approval._addDatas.size() > 0) {
			adapter.completeAddOpration(Approval._addDatas);
			for (int i = 0, size = Approval._addDatas.size(); i < size; i++) {
				Approval._datas.remove(Approval._addDatas.get(i));
			}
			Approval._addDatas = null;
			saveWorkflows();
			adapter.notifyDataSetChanged();
		} else {
			if (adapter != null) {
				refreshAllNum();
				adapter.notifyDataSetChanged();
			}
		}
		// A count request may have finished while the screen was paused, so the spinner state is
		// checked again.
		if (adapter != null && !adapter.hasTask())
			stopRefreshState();
	}
	
	@Override
	public void onDestroy() {
		// Pending requests are cancelled before the shared static lists are cleared, so no late
		// callback works on an emptied list.
		adapter.removeAllTask();
		removeTask(task);
		Approval._datas.clear();
		Approval._recourceDatas.clear();
		ActivityUtils.removeLast();
		super.onDestroy();
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_refresh:
		case R.id.layout_refresh:
			loadDatas("正在加载数据...");
			break;
		case R.id.btn_base_info:
			if (inEditing) {
				// Edit mode is left only when the grid holds real modules, not just the add tile.
				if (adapter != null && adapter.getCount() > 0 && adapter.getData(0) != null)
					adapter.removeAddOpration();
			}
			ActivityUtils.to(context, AboutUsAct.class);
			break;
		case R.id.tv_logout:
			DialogUtils.showDialog(context, "提示", "是否注销？", new DialogUtils.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Logging out stores an empty user before opening login and closing this
					// screen.
					ShareUtils.saveUser(context, "");
					ActivityUtils.to(context, LoginAct.class);
					exit();
				}
			}, null);
			break;
		}
	}
	
	/**
	 * The list may end with a null entry that draws as the add tile; taskMap maps grid positions
	 * to their running count requests.
	 */
	private class MyAdapter extends BaseAdapter {
		private HashMap<Integer, MyAsyncTask> taskMap = new HashMap<Integer, MyAsyncTask>();
		private MyHolder.Callback callback = new MyHolder.Callback() {
			@Override
			public void successComplete(MyHolder holder, int curPos) {
				// Each finished request leaves the map first, so the hasTask check below sees what
				// is still pending.
				removeATask(curPos);
				ApprovalListAct listAct = ApprovalListAct.getInstance();
				if (listAct != null) {
					listAct.refreshTabNums();
				} else {
					if (isResumed()) {
						// The holder may have been recycled to another position while the request
						// ran; then only a full redraw shows the new count on the right tile.
						if (holder.position == curPos) {
							holder.refresh();
						} else {
							notifyDataSetChanged();
						}
						refreshAllNum();
					}
				}
				if (!hasTask())
					fragment.stopRefreshState();
			}
			@Override
			public void normalComplete(MyHolder holder, int curPos) {
				removeATask(curPos);
				if (isResumed()) {
					if (holder.position == curPos) {
						holder.refresh();
					} else {
						notifyDataSetChanged();
					}
				}
				if (!hasTask())
					fragment.stopRefreshState();
			}
		};
		
		private View.OnClickListener delClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tile's position is stored as the delete icon's tag by MyHolder.refresh.
				final Integer position = (Integer) v.getTag();
				DialogUtils.showDialog(context, "提示", "确认删除？", new DialogUtils.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Approval._datas.add(datas.get(position));
						// The int cast calls remove by index; with the Integer object it would
						// call remove by value instead.
						datas.remove((int) position);
						
						// Adds the add tile back unless the last entry already is one, so a delete
						// never produces two add tiles.
						if (datas.size() == 0 || datas.get(datas.size() - 1) != null)
							datas.add(null);
						adapter.notifyDataSetChanged();
						refreshAllNum();
						saveWorkflows();
					}
				}, null);
				
			}
		};
		private View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In edit mode any tile tap only leaves edit mode, so a module is not opened by
				// accident.
				if (inEditing) {
					removeAddOpration();
					return;
				}
				MyHolder holder = (MyHolder) v.getTag();
				// The module's URL is stored before the list screen opens, and the tile's position
				// picks the starting page.
				ShareUtils.saveCity_subserverUrl(context, holder.data.getUrl());

				Bundle bundle = new Bundle();
				bundle.putInt(ApprovalListAct.PARAM_pagerIndex, holder.position);
				ActivityUtils.to(context, ApprovalListAct.class, bundle);
			}
		};
		private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (!inEditing)
					addOpration();
				// Returning true consumes the press, so the normal click does not also fire.
				return true;
			}
		};
		private Context context;
		private MainFragment fragment;
		private List<GroupData> datas;
		private LayoutInflater inflater;
		
		public MyAdapter(MainFragment fragment, List<GroupData> resultDatas) {
			this.fragment = fragment;
			context = fragment.context;
			// The given list is used as is, not copied, so an added add tile also shows up in that
			// list; a null or empty input starts in edit mode with only the add tile.
			datas = resultDatas;
			if (resultDatas == null) {
				datas = new ArrayList<GroupData>();
				datas.add(null);
				inEditing = true;
			} else if (resultDatas.size() == 0) {
				datas.add(null);
				inEditing = true;
			}
			inflater = LayoutInflater.from(context);
		}
		
		public void refreshAllData(List<GroupData> resultDatas) {
			datas = resultDatas;
			if (resultDatas == null) {
				datas = new ArrayList<GroupData>();
				datas.add(null);
				inEditing = true;
			} else if (resultDatas.size() == 0) {
				datas.add(null);
				inEditing = true;
			}
		}
		
		public void addDatas(List<GroupData> resultDatas) {
			if (resultDatas != null) {
				for (int i = 0, size = resultDatas.size(); i < size; i++) {
					datas.add(resultDatas.get(i));
				}
			}
		}
		
		public void removeAllTask() {
			// Entries that are null or report canExecute() are skipped; the rest are cancelled,
			// and the map is cleared either way.
			for (Map.Entry<Integer, MyAsyncTask> entry : taskMap.entrySet()) {
		        if (entry.getValue() == null || entry.getValue().canExecute())
		        	continue;
		        entry.getValue().cancel();
		    }
			taskMap.clear();
		}
		
		public boolean hasTask() {
			return taskMap.size() > 0;
		}
		
		public void removeATask(int position) {
			// An entry leaves the map only when a task is stored and it reports canExecute();
			// otherwise the map is unchanged.
			MyAsyncTask task = taskMap.get(position);
			if (task == null || !task.canExecute())
				return;
			taskMap.remove(position);
		}
		
		public String getDataName(int position) {
			return datas.get(position).getName();
		}
		
		public GroupData getData(int position) {
			return datas.get(position);
		}

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the GroupData; callers use getData for the item.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * Sets the count to "0" before checking the result, so any failure leaves the tile showing
		 * 0; the stored count is updated only while curPos is still within the list.
		 */
		public MyAsyncTask toGetCount(final int curPos) {
			WebParams params = new WebParams();
			params.setField("WorkflowFolder", getDataName(curPos));
			MyAsyncTask task = new MyAsyncTask(context) {
				@Override
				public WebResult doInBackground(WebParams... params) {
					return Approval.webClient.getWorkListCount(getData(curPos).getUrl(), params[0]);
				}
				@Override
				public void onPostExecute(WebResult result) {
					getData(curPos).setCount("0");
					if (result.isSuccess()) {
						if (curPos < getCount()) {
							getData(curPos).setCount(result.getResult());
							ApprovalListAct listAct = ApprovalListAct.getInstance();
							if (listAct != null) {
								listAct.refreshTabNums();
							} else {
								if (isResumed()) {
									notifyDataSetChanged();
									refreshAllNum();
								}
							}
						}
					} else {
						if (result.haveNewVersion())
							result.handleOtherCase(context);
					}
					removeATask(curPos);
					notifyDataSetChanged();
				}
			};
			task.execute(params);
			return task;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			MyHolder holder;
			// A null entry is the add tile and gets no listeners from this adapter;
			// MyHolder.changeToAddBtn sets its own.
			final GroupData data = datas.get(position);
			
			if (convertView == null) {
				view = inflater.inflate(R.layout.approval_main_item_approval, null);
				view.setLayoutParams(layoutParams);
				holder = new MyHolder(view);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (MyHolder) view.getTag();
			}
			
			// a null entry stands for the add button
			if (data == null) {
				holder.changeToAddBtn();
			} else {
				holder.imgDel.setOnClickListener(delClickListener);
				holder.convertView.setOnClickListener(clickListener);
				holder.convertView.setOnLongClickListener(longClickListener);
				// refresh must run before mustToRefreshCount, since the holder reads the item
				// stored by refresh.
				holder.refresh(data, position, inEditing);
				// The position check stops a recycled or redrawn tile from starting a second
				// request for the same position.
				if (holder.mustToRefreshCount() && !taskMap.containsKey(position)) {
					MyAsyncTask task = holder.toGetCount(callback);
					taskMap.put(position, task);
					if (!fragment.runningRefreshState())
						fragment.startRefreshState();
				}
			}
			return view;
		}
		
		public void addOpration() {
			inEditing = true;
			// The add tile appears only when the hidden pool has modules to offer; edit mode
			// starts either way so delete icons still show.
			if (Approval._datas.size() > 0) {
				datas.add(null);
			} else {
				DialogUtils.showToast(context, "您没有多余的模块可添加，故不显示添加按钮！");
			}
			
			adapter.notifyDataSetChanged();
		}

		public void removeAddOpration() {
			// Expects a non-empty list; only a trailing add tile is dropped.
			if (datas.get(datas.size() - 1) == null) {
				datas.remove(datas.size() - 1);
			}
			inEditing = false;
			
			adapter.notifyDataSetChanged();
		}
		
		public void completeAddOpration(List<GroupData> resultDatas) {
			// Assumes the last entry is the add tile; it is removed before the picked modules are
			// appended, so they appear before nothing and the tile is gone.
			datas.remove(datas.size() - 1);
			adapter.addDatas(resultDatas);
			inEditing = false;
			
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Caches one tile's views plus the item, position and edit flag from its last refresh, so
	 * refresh() can redraw without the adapter.
	 */
	private static class MyHolder {
		private View convertView;
		private GroupData data;
		private int position;
		private boolean inEditing;
		private ImageView imgDel;
		private TextView title;
		private TextView count;
		private ProgressBar proBar;
		
		public MyHolder(View _convertView) {
			convertView = _convertView;
			
			imgDel = (ImageView) convertView.findViewById(R.id.inner_img_del);
			title = (TextView) convertView.findViewById(R.id.inner_title);
			count = (TextView) convertView.findViewById(R.id.inner_count);
			proBar = (ProgressBar) convertView.findViewById(R.id.inner_progress);
		}
		
		public boolean mustToRefreshCount() {
			return (!data.hasCount());
		}
		
		public void changeToAddBtn() {
			count.setVisibility(View.INVISIBLE);
			imgDel.setVisibility(View.INVISIBLE);
			proBar.setVisibility(View.INVISIBLE);
			title.setText("");
			// The add icon replaces the title background; a later refresh sets a background color
			// again, so a recycled add tile turns back into a module tile.
			title.setBackgroundResource(R.drawable.approval_ic_btn_add);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Context context = convertView.getContext();
					ActivityUtils.to(context, SystemListAct.class);
				}
			});
			// The long-press listener is cleared so the add tile cannot start edit mode.
			convertView.setOnLongClickListener(null);
		}
		
		public void refresh() {
			refresh(data, position, inEditing);
		}
		
		public void refresh(GroupData _data, int _position, boolean _inEditing) {
			data = _data;
			position = _position;
			inEditing = _inEditing;
			
			title.setText(_data.getLabel());
			title.setBackgroundColor(_data.getBackgroundColor());
			
			if (_inEditing) {
				imgDel.setVisibility(View.VISIBLE);
			} else {
				imgDel.setVisibility(View.INVISIBLE);
			}
			// Tagging the delete icon with the position lets the shared delete listener find the
			// entry.
			imgDel.setTag(_position);
			
			if (data.hasCount()) {
				proBar.setVisibility(View.INVISIBLE);
				count.setVisibility(View.VISIBLE);
				count.setText(_data.getCount());
			} else {
				count.setVisibility(View.INVISIBLE);
				// The spinner stays up until the item has a count; the request itself is started
				// by the adapter.
				if (!proBar.isShown())
					proBar.setVisibility(View.VISIBLE);
			}
		}
		
		public MyAsyncTask toGetCount(final Callback callback) {
			// Item and position are copied into finals now, so if the holder is recycled before
			// the reply, the count still goes to the right item and the callback gets the original
			// position.
			final GroupData data = this.data;
			final int curPos = position;
			WebParams params = new WebParams();
			params.setField("WorkflowFolder", data.getName());
			MyAsyncTask task = new MyAsyncTask(convertView.getContext()) {
				@Override
				public WebResult doInBackground(WebParams... params) {
					return Approval.webClient.getWorkListCount(data.getUrl(), params[0]);
				}
				@Override
				public void onPostExecute(WebResult result) {
					if (result.isSuccess()) {
						data.setCount(result.getResult());
						// Both outcomes report through the callback, which removes the map entry
						// and stops the spinner when none remain; a failure first sets the count
						// to "0".
						synchronized (callback) {
							callback.successComplete(MyHolder.this, curPos);
						}
					} else {
						data.setCount("0");
						if (result.haveNewVersion())
							result.handleOtherCase(context);
						synchronized (callback) {
							callback.normalComplete(MyHolder.this, curPos);
						}
					}
				}
			};
			task.execute(params);
			return task;
		}
		
		public interface Callback {
			void successComplete(MyHolder holder, int curPos);
			void normalComplete(MyHolder holder, int curPos);
		}
	}
}
