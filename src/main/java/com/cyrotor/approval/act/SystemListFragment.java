/*
 * Lists every GroupData in Approval._datas with a checkbox on each row. The title-bar add button
 * copies the checked entries into Approval._addDatas and closes the screen, while back closes it
 * without touching that field. Checked state lives in a boolean array inside the adapter, indexed
 * by row position, and both a row and its checkbox flip the same flag.
 */
package com.cyrotor.approval.act;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrotor.approval.Approval;
import com.cyrotor.approval.R;
import com.cyrotor.approval.buildin.BaseFragment;
import com.cyrotor.approval.web.GroupData;

import java.util.ArrayList;
import java.util.List;

public class SystemListFragment extends BaseFragment {
	private TextView titleBarTitle;
	private ImageView titleBarBack;
	private TextView titleBarOther;
	private ListView list;
	private MyAdatper adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.approval_system_list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initViews();
	}

	private void initViews() {
		titleBarTitle = (TextView) getView().findViewById(R.id.titlebar_title);
		titleBarBack = (ImageView) getView().findViewById(
				R.id.titlebar_btn_back);
		titleBarOther = (TextView) getView().findViewById(
				R.id.titlebar_btn_other);
		list = (ListView) getView().findViewById(R.id.list);
		titleBarTitle.setText("系统设置");
		titleBarBack.setOnClickListener(this);
		titleBarOther.setVisibility(View.VISIBLE);
		titleBarOther.setText("添加");
		titleBarOther.setOnClickListener(this);

		// Passing null makes the adapter fall back to Approval._datas.
		adapter = new MyAdatper(context, null);
		list.setAdapter(adapter);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.titlebar_btn_back:
			exit();
			break;
		case R.id.titlebar_btn_other:
			// Replaces Approval._addDatas with a new list, which is empty when nothing was
			// checked.
			Approval._addDatas = adapter.getSelectList();
			exit();
			break;
		}
	}

	private class MyAdatper extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		private List<GroupData> list;
		private boolean[] checkedList;

		public MyAdatper(Context context, List<GroupData> list) {
			this.context = context;
			this.list = list;
			inflater = LayoutInflater.from(context);
			if (this.list == null) {
				this.list = Approval._datas;
			}
			// The flag array is sized once from the list at construction, with every entry false.
			checkedList = new boolean[this.list.size()];
		}

		/**
		 * Collects the items whose flag is set, in list order: flags [true, false, true] give
		 * items 0 and 2.
		 */
		public List<GroupData> getSelectList() {
			List<GroupData> list = new ArrayList<GroupData>();
			boolean[] c = checkedList;
			int size = c.length;
			for (int i = 0; i < size; i++) {
				if (c[i]) {
					list.add(this.list.get(i));
				}
			}
			return list;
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
			View v = null;
			// A new row gets one holder, stored as the tag of both the row and its checkbox, so
			// the shared listener finds it from whichever was clicked.
			if (convertView == null) {
				holder = new MyHolder();
				v = inflater.inflate(R.layout.approval_system_list_item, null);

				holder.checkBox = (CheckBox) v
						.findViewById(R.id.inner_checkbox);
				holder.title = (TextView) v.findViewById(R.id.inner_title);
				holder.content = (TextView) v.findViewById(R.id.inner_content);

				holder.checkBox.setOnClickListener(clickListener);
				holder.checkBox.setTag(holder);
				v.setOnClickListener(clickListener);
				v.setTag(holder);
			} else {
				v = convertView;
				holder = (MyHolder) v.getTag();
			}
			GroupData data = list.get(position);
			// Position and checked state are bound again on every call, because a recycled row may
			// have shown another position.
			holder.pos = position;
			holder.checkBox.setChecked(checkedList[position]);
			holder.title.setText(data.getLabel());
			holder.content.setText(data.getName());
			return v;
		}
		
		/**
		 * Flips the flag for the holder's position. A checkbox click already toggles the box
		 * itself, so only a row click needs setChecked to bring the box in line.
		 */
		private View.OnClickListener clickListener= new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MyHolder holder = (MyHolder) v.getTag();
				MyAdatper.this.checkedList[holder.pos] = !MyAdatper.this.checkedList[holder.pos];
				if (!(v instanceof CheckBox)) {
					holder.checkBox.setChecked(MyAdatper.this.checkedList[holder.pos]);
				}
			}
			
		};
	}

	/**
	 * Caches a row's views and the position that row currently shows.
	 */
	private static class MyHolder {
		private CheckBox checkBox;
		private TextView title;
		private TextView content;
		private int pos;
	}
}
