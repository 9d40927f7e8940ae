/*
 * Shows a searchable single-choice list of drop-down options and hands the chosen entry back
 * through static fields of ApprovalDetailSpinnerAct. The fragment reads the application name,
 * field name, parent value and title from that activity's static fields, then asks
 * Approval.webClient for the options on a background task. Results fill MyAdatper, and the search
 * box and search button repeat the same request with the current text. Tapping a row writes its
 * value and key value back into the activity's statics, sets the success flag and exits.
 */
package com.cyrotor.approval.act;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotor.approval.Approval;
import com.cyrotor.approval.R;
import com.cyrotor.approval.async.MyAsyncTask;
import com.cyrotor.approval.buildin.BaseFragment;
import com.cyrotor.approval.utils.DialogUtils;
import com.cyrotor.approval.web.Field;
import com.cyrotor.approval.web.GroupData;
import com.cyrotor.approval.web.WebClient;
import com.cyrotor.approval.web.WebParams;
import com.cyrotor.approval.web.WebResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 下拉框(弹出列表)，获取数据用
 */
public class ApprovalDetailSpinnerFragment extends BaseFragment {

	private TextView titleBarTitle;//标题

	private ImageView titleBarBack;//返回按钮

	private EditText edtSearch;//搜索编辑框
	private ImageView delSearch;
	private Button btnSearch;
	private ListView listView;

	private MyAsyncTask task;
	private MyAdatper adapter;

	/**
	 * These three initializers copy ApprovalDetailSpinnerAct's static fields when the fragment is
	 * created, so the static values must be set before construction; later changes to them are not
	 * seen.
	 */
	private String applicationName = ApprovalDetailSpinnerAct._applicationName;//application的name
	private String fieldName = ApprovalDetailSpinnerAct._fieldName;//对应spinner的name
	private String parentFieldValue = ApprovalDetailSpinnerAct._parentFieldValue;//父级值

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.approval_approval_detail_spinner, null);
	}

	public ApprovalDetailSpinnerFragment() {
		// Field initializers run before this body, so any null copied from the activity is
		// replaced by an empty string before it is sent as a request parameter.
		applicationName = applicationName==null ? "" : applicationName;
		fieldName = fieldName==null ? "" : fieldName;
		parentFieldValue = parentFieldValue==null ? "" : parentFieldValue;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Views must exist before initData, because initData reads the search box text and the
		// result callback fills the adapter.
		initViews();
		initData(true);
	}

	/**
	 * 初始化 列表数据
	 * 
	 * @param coverData
	 */
	private void initData(final boolean coverData) {
		initData(coverData, true);
	}

	/**
	 * 初始化 列表数据
	 * 
	 * @param coverData
	 *            是否 覆盖数据，false则刷新数据(只显示搜索结果)
	 * @param showProgress
	 *            是否 显示提示框
	 */
	private void initData(final boolean coverData, boolean showProgress) {
		// The previous task is handed to removeTask before a new one replaces it in the task
		// field.
		removeTask(task);
		task = new MyAsyncTask(context) {

			@Override
			public void onPostExecute(WebResult result) {
				if (result.isSuccess()) {
					// Only the first group of the result supplies options, through
					// getList().get(0).getFields(); an empty result shows a toast and leaves the
					// list as it was.
					if (result.getListSize()>0) {
						if (coverData) {
							adapter.cover(result.getList().get(0).getFields());
						} else {
							adapter.refresh(result.getList().get(0).getFields());
						}
					} else {
						DialogUtils.showToast(context, "未获取到数据！");
					}
				} else {
					// A failed result is passed to handleOtherCaseCanExit with the hosting
					// activity.
					result.handleOtherCaseCanExit(getActivity());
				}
			}

			@Override
			public WebResult doInBackground(WebParams... params) {
				return Approval.webClient.getDropDownListData(params[0]);
			}
		};
		if (showProgress) {
			task.setProgressDialog("正在加载数据...");
		}
		WebParams params = new WebParams();
		params.setField("ApplicationName", applicationName);
		params.setField("FieldName", fieldName);
		params.setField("ParentFieldValue", parentFieldValue);
		// The trimmed search text is sent encoded, so an empty box asks the server for the
		// unfiltered list.
		params.setFieldWithEncoding("SearchValue", edtSearch.getText().toString().trim());
		task.execute(params);
	}

	/**
	 * 初始化 View＋监听器
	 */
	private void initViews() {
		//标题相关
		titleBarTitle = (TextView) getView().findViewById(R.id.titlebar_title);
		titleBarBack = (ImageView) getView().findViewById(R.id.titlebar_btn_back);
		//内容相关
		edtSearch = (EditText) getView().findViewById(R.id.edt_search);
		delSearch = (ImageView) getView().findViewById(R.id.del_search);
		btnSearch = (Button) getView().findViewById(R.id.btn_search);
		listView = (ListView) getView().findViewById(R.id.list);
		//----标题相关(动态内容)----------------------------------------------------------------
		titleBarTitle.setText(ApprovalDetailSpinnerAct._title);
		titleBarBack.setVisibility(View.VISIBLE);

		//----相应点击事件----------------------------------------------------------------
		titleBarBack.setOnClickListener(this);
		delSearch.setOnClickListener(this);
		btnSearch.setOnClickListener(this);

		//----相应编辑框内容改变事件----------------------------------------------------------------
		edtSearch.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				//搜索框 是否为空，"×"是否显示(编辑框有数据显示"×"以达到清空搜索框的功能)
				if (delSearch!=null) {
					// When the box is empty the clear icon is hidden, and it is shown again once
					// the text is not empty.
					if (s.length()==0) {  
						delSearch.setVisibility(View.GONE);
					} else if (!delSearch.isShown()) {
						delSearch.setVisibility(View.VISIBLE);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Each edit reloads the list as a full replacement without a progress dialog, and
				// only while Wi-Fi is connected; otherwise the user must press the search button.
				if (WebClient.isWifiConnect(context)) {
					initData(true, false);
				}
			}
		});
		//自动隐藏键盘
		addEditItem(edtSearch);

		//----内容列表相关----------------------------------------------------------------
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Field data = adapter.getData(position);
				////直接返回到界面上
				ApprovalDetailSpinnerAct._str = data.getValue();
				// The selection goes back through ApprovalDetailSpinnerAct's statics: _str holds
				// the displayed value, _keyValue the key, and _succeed marks that a choice was
				// made.
				ApprovalDetailSpinnerAct._succeed = true;
				ApprovalDetailSpinnerAct._keyValue = data.getKeyValue();
				exit();
			}
		});
		// The adapter starts with an empty list, and the first request's result replaces it
		// through cover.
		adapter = new MyAdatper(context, null);
		listView.setAdapter(adapter);

	}

	@Override
	public void onClick(View v) {
		//相应View的点击事件
		switch (v.getId()) {
		case R.id.titlebar_btn_back://返回按钮
			exit();
			break;
		// Clearing the text also fires the TextWatcher, which hides the clear icon and, on Wi-Fi,
		// reloads the unfiltered list.
		case R.id.del_search://清空搜索栏
			edtSearch.setText("");
			break;
		case R.id.btn_search://搜索
			initData(true);
			break;
		}
	}

	/********************************************************************
	 * 
	 * 以下为内部类
	 * （MyAdatper, MyHolder）
	 * 
	 *********************************************************************/
	private static class MyHolder {
		/**
		 * Holds the row's inflated view and title so getView can skip findViewById on recycled
		 * rows.
		 */
		private View parent;
		private TextView title;
	}

	private static class MyAdatper extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		/**
		 * list is what the ListView shows; resource is the full set kept by cover, and refresh
		 * swaps only list.
		 */
		private List<Field> list;
		//搜索时，以此保存原来的List
		private List<Field> resource;

		private int[] colors;

		/**
		 * Passing null gives an empty resource list, which list then shares.
		 */
		public MyAdatper(Context context, List<Field> list) {
			this.context = context;
			this.resource = list;
			inflater = LayoutInflater.from(context);
			this.resource = resource==null ? (resource = new ArrayList<Field>()) : resource;
			this.list = resource;
			colors = new int[] {context.getResources().getColor(R.color.approval_child_color), context.getResources().getColor(R.color.approval_child_color_2)};
		}

		/**
		 * 覆盖数据
		 * 
		 * @param list
		 */
		public void cover(List<Field> list) {
			// A null argument becomes a new empty list, so getCount never sees null.
			this.resource = list;
			this.resource = resource==null ? (resource = new ArrayList<Field>()) : resource;
			this.list = resource;
			notifyDataSetChanged();
		}

		/**
		 * 刷新数据
		 * 
		 * @param list
		 */
		public void refresh(List<Field> list) {
			// Unlike cover, this leaves resource untouched, so the shown rows can differ from the
			// full set.
			this.list = list;
			this.list = list==null ? (list = new ArrayList<Field>()) : list;
			notifyDataSetChanged();
		}

		/**
		 * 搜索栏的搜索结果，不改变原来的数据，只在原来的基础上筛选
		 * 
		 * @param s
		 */
		public void search(String s) {
			if (s==null || s.length()==0) {
				cover(resource);
				return;
			}
			s = s.toLowerCase();
			List<Field> list = new ArrayList<Field>();
			for (int i = 0, len = resource.size(); i < len; i ++) {
				Field field = resource.get(i);
				if (field.getValue().toLowerCase().indexOf(s)>=0||
						field.getSearchKey().toLowerCase().indexOf(s)>=0) {
					list.add(field);
				}
			}
			refresh(list);
		}

		/**
		 * Returns the Field at a visible row; the ListView click listener uses this because
		 * getItem returns only the position.
		 */
		public Field getData(int position) {
			return list.get(position);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MyHolder holder = null;
			if (convertView==null) {
				holder = new MyHolder();
				convertView = inflater.inflate(R.layout.approval_approval_detail_spinner_item, null);
				holder.parent = convertView;
				holder.title = (TextView) convertView.findViewById(R.id.inner_title);
				convertView.setTag(holder);
			} else {
				holder = (MyHolder) convertView.getTag();
			}
			Field field = list.get(position);
			// Rows alternate between the two colors by the position's lowest bit: position 4 gives
			// index 0, and position 3 gives index 1.
			holder.parent.setBackgroundColor(colors[position&1]);
			holder.title.setText(field.getValue());
			return convertView;
		}

	}

}
