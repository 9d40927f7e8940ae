/*
 * Shows a searchable multiple-choice list of drop-down options and returns the ticked entries as
 * ";"-joined strings through static fields of ApprovalDetailSpinnerAct. The request and search
 * flow matches the single-choice fragment: the activity's statics supply the parameters, a
 * background task fetches the options, and the result fills MyAdatper. The adapter also starts
 * from the activity's previous selection, passed as parallel ";"-separated value and key strings.
 * It keeps a set of ticked values in insertion order that survives later searches. The title bar's
 * "添加" button writes the joined selection back and exits.
 */
package com.cyrotor.approval.act;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 下拉框(弹出列表)，多选
 */
public class ApprovalDetailSpinnerMultipleChoiceFragment extends BaseFragment {

	private TextView titleBarTitle;//标题

	private ImageView titleBarBack;//返回按钮
	private TextView titleBarBtnOther;//标题 添加按钮

	private EditText edtSearch;//搜索编辑框
	private ImageView delSearch;
	private Button btnSearch;
	private ListView listView;

	private MyAsyncTask task;
	private MyAdatper adapter;

	private String applicationName = ApprovalDetailSpinnerAct._applicationName;//application的name
	private String fieldName = ApprovalDetailSpinnerAct._fieldName;//对应spinner的name
	private String parentFieldValue = ApprovalDetailSpinnerAct._parentFieldValue;//父级值

	/**
	 * These are the earlier result strings, for example "A;B;" with keys "1;2;", which the adapter
	 * parses to restore ticks.
	 */
	private String selectStr = ApprovalDetailSpinnerAct._str;//已选字段值
	private String selectKeyValue = ApprovalDetailSpinnerAct._keyValue;//已选字段KeyValue

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.approval_approval_detail_spinner, null);
	}

	public ApprovalDetailSpinnerMultipleChoiceFragment() {
		applicationName = applicationName==null ? "" : applicationName;
		fieldName = fieldName==null ? "" : fieldName;
		parentFieldValue = parentFieldValue==null ? "" : parentFieldValue;
		// Nulls become empty strings here, before the adapter constructor calls length and split
		// on them.
		selectStr = selectStr==null ? "" : selectStr;
		selectKeyValue = selectKeyValue==null ? "" : selectKeyValue;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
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
		removeTask(task);
		task = new MyAsyncTask(context) {

			@Override
			public void onPostExecute(WebResult result) {
				if (result.isSuccess()) {
					// cover and refresh both rebuild the tick flags from the remembered selection,
					// so a new result keeps earlier choices ticked.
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
		// Only the search text narrows the request; the selection kept in the adapter is
		// independent of it.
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
		titleBarBtnOther = (TextView) getView().findViewById(R.id.titlebar_btn_other);
		//内容相关
		edtSearch = (EditText) getView().findViewById(R.id.edt_search);
		delSearch = (ImageView) getView().findViewById(R.id.del_search);
		btnSearch = (Button) getView().findViewById(R.id.btn_search);
		listView = (ListView) getView().findViewById(R.id.list);
		//----标题相关(动态内容)----------------------------------------------------------------
		titleBarTitle.setText(ApprovalDetailSpinnerAct._title);
		titleBarBack.setVisibility(View.VISIBLE);
		// The extra title-bar button is made visible and labelled "添加", and its clicks go to
		// onClick under titlebar_btn_other.
		titleBarBtnOther.setVisibility(View.VISIBLE);
		titleBarBtnOther.setOnClickListener(this);
		titleBarBtnOther.setText("添加");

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
				// Typing reloads without a progress dialog, and only on Wi-Fi; otherwise the
				// search button must be used.
				if (WebClient.isWifiConnect(context)) {
					initData(true, false);
				}
			}
		});
		//自动隐藏键盘
		addEditItem(edtSearch);

		//----内容列表相关----------------------------------------------------------------
		adapter = new MyAdatper(context, selectStr, selectKeyValue, null);
		listView.setAdapter(adapter);

	}

	@Override
	public void onClick(View v) {
		//相应View的点击事件
		switch (v.getId()) {
		case R.id.titlebar_btn_back://返回按钮
			exit();
			break;
		case R.id.del_search://清空搜索栏
			edtSearch.setText("");
			break;
		case R.id.btn_search://搜索
			initData(true);
			break;
		case R.id.titlebar_btn_other://添加按钮
			// When nothing is ticked, the statics are left as they were and the screen only exits.
			if (adapter.hasKeyValue()) {
				StringBuilder sb = new StringBuilder();
				StringBuilder keySb = new StringBuilder();
				Map<String, String> selectMap = adapter.getSelectMap();
				List<String> selectFields = adapter.getSelectFields();
				// selectFields keeps the order in which items were ticked, and each key is looked
				// up in selectMap by its value; for example, ticking B then A gives "B;A;" and the
				// matching "kB;kA;".
				for (int i=0, len=selectFields.size(); i<len; i++) {
					//分割每个Value\KeyValue
					sb.append(selectFields.get(i)).append(";");
					keySb.append(selectMap.get(selectFields.get(i))).append(";");
				}
				//直接返回到界面上
				ApprovalDetailSpinnerAct._str = sb.toString();
				ApprovalDetailSpinnerAct._succeed = true;
				ApprovalDetailSpinnerAct._keyValue = keySb.toString();
			}
			// exit runs whether or not anything was written back.
			exit();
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
		private View parent;
		/**
		 * One holder is stored as the tag of both the row and its checkbox, so the shared click
		 * listener reaches the same holder whichever view was tapped.
		 */
		private CheckBox checkBox;
		private TextView title;
		/**
		 * position and data are reassigned on every getView, so a recycled row acts on the item it
		 * currently shows.
		 */
		private int position;
		private Field data;
	}

	private static class MyAdatper extends BaseAdapter {

		private Context context;
		private LayoutInflater inflater;
		private List<Field> list;
		//搜索时，以此保存原来的List
		private List<Field> resource;
		//用来存Value
		private List<String> selectFields = new ArrayList<String>();
		//用来存Value,KeyValue
		private Map<String, String> selectMap = new HashMap<String, String>();

		private int[] colors;
		/**
		 * One flag per row of list, rebuilt whenever list is replaced, so its length matches
		 * getCount.
		 */
		private boolean[] selected;

		public MyAdatper(Context context, String selectValue, String selectKeyValue, List<Field> list) {
			this.context = context;
			this.resource = list;
			inflater = LayoutInflater.from(context);
			this.resource = resource==null ? (resource = new ArrayList<Field>()) : resource;
			this.list = resource;
			// The list is empty at this point, so this array has length zero until cover or
			// refresh runs.
			this.selected = new boolean[this.list.size()];
			colors = new int[] {context.getResources().getColor(R.color.approval_child_color), context.getResources().getColor(R.color.approval_child_color_2)};

			if (selectValue.length()>0) {
				// Values and keys are split on ";" and paired by index; String.split drops
				// trailing empty parts, so "A;B;" gives two entries.
				String[] values = selectValue.split(";");
				String[] keys = selectKeyValue.split(";");
				for (int i=0, len=values.length; i<len; i++) {
					// Empty parts, as from "A;;B", are skipped, and the key at the same index is
					// skipped with them.
					if (values[i].length()>0) {
						selectFields.add(values[i]);
						selectMap.put(values[i], keys[i]);
					}
				}
			}
		}

		/**
		 * 覆盖数据
		 * 
		 * @param list
		 */
		public void cover(List<Field> list) {
			this.resource = list;
			this.resource = resource==null ? (resource = new ArrayList<Field>()) : resource;
			this.list = resource;
			// Ticks are matched by displayed value, not by position, so they follow an item
			// wherever it appears in a new result.
			this.selected = new boolean[this.list.size()];
			for (int i=0, len=this.list.size(); i<len; i++) {
				if (selectMap.containsKey(this.list.get(i).getValue())) {
					selected[i] = true;
				}
			}
			notifyDataSetChanged();
		}

		/**
		 * 刷新数据
		 * 
		 * @param list
		 */
		public void refresh(List<Field> list) {
			// Only the shown list changes here; resource keeps the full set given to cover.
			this.list = list;
			this.list = list==null ? (list = new ArrayList<Field>()) : list;
			this.selected = new boolean[this.list.size()];
			for (int i=0, len=this.list.size(); i<len; i++) {
				if (selectMap.containsKey(this.list.get(i).getValue())) {
					selected[i] = true;
				}
			}
			notifyDataSetChanged();
		}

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
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.inner_checkbox);
				holder.checkBox.setVisibility(View.VISIBLE);
				holder.checkBox.setOnClickListener(onClickListener);
				convertView.setOnClickListener(onClickListener);
				holder.checkBox.setTag(holder);
				convertView.setTag(holder);
			} else {
				holder = (MyHolder) convertView.getTag();
			}
			Field field = list.get(position);
			holder.position = position;
			holder.data = field;
			holder.parent.setBackgroundColor(colors[position&1]);
			// Checkbox state comes from selected, so a recycled view does not keep the previous
			// row's tick.
			holder.checkBox.setChecked(selected[position]);
			holder.title.setText(field.getValue());
			return convertView;
		}

		/**
		 * True when at least one value is ticked, including values restored from the previous
		 * selection that are absent from the current list.
		 */
		private boolean hasKeyValue() {
			return selectMap.size()>0;
		}

		private Map<String, String> getSelectMap() {
			return selectMap;
		}

		private List<String> getSelectFields() {
			return selectFields;
		}

		private View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyHolder holder = (MyHolder) v.getTag();
				// The flag is flipped and then pushed to the checkbox, so tapping the row or the
				// checkbox gives the same result.
				selected[holder.position] = !selected[holder.position];
				holder.checkBox.setChecked(selected[holder.position]);
				if (!selected[holder.position]) {
					selectMap.remove(holder.data.getValue());
					// Only the first matching value is removed from the ordered list, then the
					// method returns.
					for (int i=0, len=selectFields.size(); i<len; i++) {
						if (holder.data.getValue().equals(selectFields.get(i))) {
							selectFields.remove(i);
							return;
						}
					}
				} else {
					// Ticking adds the value to the map with its key value and appends it to the
					// end of the ordered list.
					selectMap.put(holder.data.getValue(), holder.data.getKeyValue());
					selectFields.add(holder.data.getValue());
				}
			}
		};

	}

}
