/*
 * Shows the approval work items of one workflow folder as an expandable list, where each group
 * holds rows of fields, and filters those rows from a search box. loadData sends the folder name
 * to the web client in a background task. On success it builds a new MyAdapter, publishes it
 * through the static _adapter and re-applies the search text, then refreshTab writes the visible
 * row total back into the folder's GroupData and asks the hosting activity to redraw its tab
 * counts. Clicking a row copies the group, the row and the group position into static fields of
 * Approval before the detail screen opens. The group click listener hides the arrow of a group
 * while it is the only one expanded and swallows clicks on that group, so it can't be collapsed
 * while other groups exist.
 */
package com.cyrotor.approval.act;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.approval.Approval;
import com.cyrotor.approval.R;
import com.cyrotor.approval.async.MyAsyncTask;
import com.cyrotor.approval.buildin.BaseFragment;
import com.cyrotor.approval.utils.ActivityUtils;
import com.cyrotor.approval.utils.ShareUtils;
import com.cyrotor.approval.web.Field;
import com.cyrotor.approval.web.Fields;
import com.cyrotor.approval.web.GroupData;
import com.cyrotor.approval.web.WebParams;
import com.cyrotor.approval.web.WebResult;

import java.util.ArrayList;
import java.util.List;

public class ApprovalListFragment extends BaseFragment {
    static int count;
    private ExpandableListView listView;
    private MyAdapter adapter;
    private GroupData groupData;
    private MyAsyncTask task;
    private EditText edtSearch;
    private Button btnCancel;
    /**
     * Set through setFirstLoadData before the activity is created; it makes onActivityCreated run
     * exactly one refresh.
     */
    private boolean ifFirstLoadData;

    /**
     * Position of the group whose arrow is hidden because it is the only expanded one, or -1 when
     * there is none.
     */
    private int justOnlyOneGroupExpandedPos;
    /**
     * View of that group when the click handed it over; null means the adapter must redraw to
     * apply the hidden flag.
     */
    private View justOnlyOneGroupExpandedView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.approval_approval_list_content, null);
    }

    public ApprovalListFragment() {
    }

    /**
     * groupData supplies the folder name, the URL and the tab count; loadData and refreshTab read
     * it, so it must be set before either runs.
     */
    public ApprovalListFragment(GroupData data) {
        this.groupData = data;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // initViews needs getView(), which onCreateView has already produced by this point.
        super.onActivityCreated(savedInstanceState);
        initViews();

        if (ifFirstLoadData) {
            refresh();
            ifFirstLoadData = false;
        }
    }

    public void setFirstLoadData(boolean firstLoadData) {
        this.ifFirstLoadData = firstLoadData;
    }



    @Override
    public void refresh() {
        // If a list already exists, it is redrawn and recounted from the current data at once; a
        // fresh load then starts every time.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            refreshTab();
        }

        loadData();
    }

    private void loadData() {
        (task = new MyAsyncTask(context) {
            @Override
            public void onPostExecute(WebResult result) {
                if (result.isSuccess()) {
                    adapter = new MyAdapter(context, result.getList());
                    _adapter = adapter;
                    listView.setAdapter(adapter);
                    // The groups are new, so no stored position points into them.
                    justOnlyOneGroupExpandedPos = -1;
                    // Setting the same text fires afterTextChanged, which runs the current filter
                    // over the new adapter and expands its groups; that only happens while the
                    // fragment is visible and resumed.
                    edtSearch.setText(edtSearch.getText().toString());

                    refreshTab();

                } else {
                    // On failure the previous adapter, if any, stays on screen.
                    result.handleOtherCase(context);
                }

            }

            @Override
            public WebResult doInBackground(WebParams... params) {
                // Runs on the background thread; a folder with no count yet gets "0".
                groupData.setCount(groupData.hasCount() ? groupData.getCount() : "0");
                return Approval.webClient.getWorkListItems(params[0]);
            }
        }).setProgressDialog("正在加载数据...");
        // The folder's URL is saved before execute is called, so it is stored before the request
        // starts.
        ShareUtils.saveCity_subserverUrl(context, groupData.getUrl());
        WebParams params = new WebParams();
        params.setField("WorkflowFolder", groupData.getName());
        task.execute(params);

    }

    public void refreshTab() {
        // adapter.datas is the filtered list while a search is active, so the tab shows matching
        // rows only; for example groups with 3 and 5 rows give "8". A non-null adapter is
        // required.
        List<GroupData> list = adapter.datas;
        int count = list.size();
        int totalCount = 0;
        for (int i = 0; i < count; i++) {
            totalCount += list.get(i).getRowSize();
        }

        groupData.setCount(totalCount + "");
        ApprovalListAct.getInstance().refreshTabNums();
    }


    private void initViews() {
        edtSearch = (EditText) getView().findViewById(R.id.edt_search);
        btnCancel = (Button) getView().findViewById(R.id.btn_cancel);
        listView = (ExpandableListView) getView().findViewById(R.id.list);

        edtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Ignores text changes while the fragment is hidden or paused, such as the setText
                // in onPostExecute for a tab not on screen.
                if (!isVisible() || !isResumed()) {
                    return;
                }

                if (adapter != null) {
                    // Empty trimmed text makes search restore the full data.
                    adapter.search(s.toString().trim());
                    // Filtering rebuilds the groups, so the stored position is cleared and every
                    // remaining group is opened.
                    justOnlyOneGroupExpandedPos = -1;
                    expandAllGroup();
                    refreshTab();
                }
            }
        });

        btnCancel.setOnClickListener(this);

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {

                // The holder tag comes from getChildView; its groupPos indexes the adapter's
                // current list, so a filtered copy of the group is what gets stored.
                ChildHolder holder = (ChildHolder) v.getTag();
                Approval._curGroupData = adapter.getGroupData(holder.groupPos);
                Approval._curFields = holder.data;
                Approval._curGroupPos = groupPosition;

                ActivityUtils.to(context, ApprovalDetailAct.class);
                return true;
            }
        });

        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                // With one group or none the click is consumed and nothing toggles; refreshStates
                // hides that single group's arrow.
                if (adapter.getGroupCount() > 1) {

                    // Flips the arrow only when the icon is shown.
                    adapter.exchangeGroupViewExpandState(v, groupPosition);

                    if (getJustOnlyOneGroupExpandedPos() != groupPosition) {
                        if (justOnlyOneGroupExpandedPos >= 0) {
                            adapter.setGroupViewExpandVisible(justOnlyOneGroupExpandedView, justOnlyOneGroupExpandedPos, true);
                        }
                        // Positions expanded before the list applies this click. Example: groups 0
                        // and 3 are open and 3 is clicked; 3 will collapse, so 0 becomes the only
                        // open group and its arrow is hidden. Its view is unknown, so null is
                        // passed and the adapter redraws.
                        int[] poses = getGroupExpanded();
                        if (poses.length == 2) {
                            if (poses[0] == groupPosition) {
                                justOnlyOneGroupExpandedPos = poses[1];
                                justOnlyOneGroupExpandedView = null;

                                adapter.setGroupViewExpandVisible(justOnlyOneGroupExpandedView,
                                        justOnlyOneGroupExpandedPos, false);
                            } else if (poses[1] == groupPosition) {
                                justOnlyOneGroupExpandedPos = poses[0];
                                justOnlyOneGroupExpandedView = null;

                                adapter.setGroupViewExpandVisible(justOnlyOneGroupExpandedView,
                                        justOnlyOneGroupExpandedPos, false);
                            }
                        }
                        // Returning false lets ExpandableListView perform the toggle itself.
                        return false;
                    } else {
                        // The clicked group is the only one open; returning true keeps it open,
                        // and its arrow is hidden.
                        justOnlyOneGroupExpandedView = v;
                        justOnlyOneGroupExpandedPos = groupPosition;

                        adapter.setGroupViewExpandVisible(justOnlyOneGroupExpandedView,
                                justOnlyOneGroupExpandedPos, false);
                    }
                }

                return true;
            }
        });
    }

    /**
     * Returns the index of the single expanded group, or -1 when none or several are open;
     * expanded {2} gives 2, while {1,4} gives -1.
     */
    private int getJustOnlyOneGroupExpandedPos() {
        int count = adapter.getGroupCount();
        int result = -1;
        int findCount = 0;
        for (int i = 0; i < count; i++) {
            if (listView.isGroupExpanded(i)) {
                findCount++;
                result = i;
            }
        }

        if (findCount == 1) {
            return result;
        }

        return -1;
    }

    /**
     * First pass counts the expanded groups to size the array; the second fills their indexes in
     * ascending order.
     */
    private int[] getGroupExpanded() {
        int count = adapter.getGroupCount();
        int allcount = 0;
        for (int i = 0; i < count; i++) {
            if (listView.isGroupExpanded(i)) {
                allcount++;
            }
        }

        int result[] = new int[allcount];

        count = adapter.getGroupCount();
        int realIndex = 0;
        for (int i = 0; i < count; i++) {
            if (listView.isGroupExpanded(i)) {
                result[realIndex] = i;
                realIndex++;
            }
        }

        return result;
    }

    private void expandAllGroup() {
        int count = adapter.getGroupCount();
        for (int i = 0; i < count; i++) {
            listView.expandGroup(i);
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        // Before any successful load, reloads on resume only after ReloginFragment has set its
        // success flag.
        if (adapter == null) {
            if (ReloginFragment._relogin_success) {
                refresh();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        removeTask(task);
    }

    @Override
    public void onClick(View v) {
        // Clearing the text fires afterTextChanged, which restores the unfiltered list; the
        // keyboard is then closed if open.
        if (v.getId() == R.id.btn_cancel) {
            edtSearch.setText("");
            if (ActivityUtils.isOpenInputMethod(getActivity())) {
                ActivityUtils.closeInputMethod(getActivity());
            }
        }
    }

    /**
     * Caches the row's views plus the row and group position last bound, which the child click
     * listener reads back.
     */
    private static class ChildHolder {
        private TextView title;
        private TextView content;
        private TextView others;
        private Fields data;
        private int groupPos;
    }

    private static class GroupHolder {
        private TextView title;
        private ImageView img;

        public void setImageVisible(boolean visible, boolean expand) {
            if (visible) {
                img.setVisibility(View.VISIBLE);
                changeImageState(expand);
            } else {
                // INVISIBLE keeps the icon's space, so titles stay aligned.
                img.setVisibility(View.INVISIBLE);
            }
        }

        public void changeImageState(boolean expand) {
            // true shows the down arrow, false the up arrow.
            img.setImageResource(expand ? R.drawable.approval_ic_state_down : R.drawable.approval_ic_state_up);
        }
    }


    /**
     * Static, so every instance of the fragment shares it and each successful load in any of them
     * overwrites it.
     */
    public static MyAdapter _adapter;


    /**
     * resourceDatas is the list from the server; datas is what is displayed. Both are the same
     * object without a search and differ while one is active. The per-group arrays are sized to
     * datas and rebuilt whenever it changes.
     */
    public static class MyAdapter extends BaseExpandableListAdapter {
        private Context context;
        private LayoutInflater inflater;
        private List<GroupData> resourceDatas;
        private List<GroupData> datas;
        private int[] colors;
        private boolean[] dataStates;

        /**
         * 刷新Adapter时，隐藏图标是否也随刷新
         */
        private boolean[] dataImgStateIfHidden;

        public MyAdapter(Context context, List<GroupData> datas) {
            this.context = context;
            this.inflater = LayoutInflater.from(context);
            this.resourceDatas = datas;
            // A null list becomes an empty one, so the counts and get calls below can't hit null.
            if (this.resourceDatas == null) {
                this.resourceDatas = new ArrayList<>();
            }
            this.datas = this.resourceDatas;
            refreshStates();

            // Two background colours alternate between rows.
            colors = new int[2];
            colors[0] = this.context.getResources().getColor(R.color.approval_child_color);
            colors[1] = this.context.getResources().getColor(R.color.approval_child_color_2);
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEmpty() {
            // Always reports non-empty, so an AdapterView's empty view is never shown.
            return false;
        }

        public GroupData getGroupData(int groupPosition) {
            return datas.get(groupPosition);
        }

        public void search(String keyword) {
            // Null or empty keywords restore the full data.
            if (keyword == null || keyword.length() == 0) {
                recovery();
                return;
            }
            // A row matches when its Folio, StartDate or CurrentActivityName value contains the
            // keyword, ignoring case. Example: searching "ab" keeps a row with Folio "AB-1", drops
            // one with Folio "X", and places the kept row in a copy of its group.
            String lowerCase = keyword.toLowerCase();
            datas = new ArrayList<>();
            int groupSize = resourceDatas.size();
            for (int i = 0; i < groupSize; i++) {
                GroupData data = resourceDatas.get(i);
                if (data.getRowSize() > 0) {
                    GroupData subData = null;
                    int childSize = data.getRowSize();
                    for (int j = 0; j < childSize; j++) {
                        // This local shadows the field, which is why the field is reached as
                        // this.datas below.
                        Fields datas = data.getRows().get(j);
                        int dataSize;
                        // Rows with a negative field count are skipped.
                        if (datas.getFieldsCount() < 0) {
                            continue;
                        } else {
                            dataSize = datas.getFieldsCount();
                        }


                        Field field;
                        for (int k = 0; k < dataSize; k++) {
                            field = datas.getFields().get(k);
                            if (("Folio".equals(field.getName()) || "StartDate".equals(field.getName())
                                    || "CurrentActivityName".equals(field.getName()))
                                    && field.getValue().toLowerCase().indexOf(lowerCase) >= 0) {
                                if (subData == null) {
                                    // The group copy is made only on the first match, so groups
                                    // with no matching row are dropped.
                                    subData = data.copyWithBaseInfo();
                                }
                                subData.addRow(datas);
                                // Stops at the first matching field, so a row is added at most
                                // once.
                                break;
                            }
                        }

                    }

                    if (subData != null) {
                        this.datas.add(subData);
                    }
                }

            }

            refreshStates();
            notifyDataSetChanged();
        }

        public void recovery() {
            datas = resourceDatas;
            refreshStates();
            notifyDataSetChanged();
        }

        /**
         * New arrays start all false; with exactly one group its arrow is hidden, which matches
         * the click listener swallowing clicks when there is a single group.
         */
        private void refreshStates() {
            dataStates = new boolean[datas.size()];
            dataImgStateIfHidden = new boolean[dataStates.length];
            if (dataImgStateIfHidden.length == 1) {
                dataImgStateIfHidden[0] = true;
            }
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Returns no data; the child click reads the row from ChildHolder instead.
            return null;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            ChildHolder holder;
            if (convertView == null) {
                holder = new ChildHolder();
                convertView = inflater.inflate(R.layout.approval_approval_list_item_child, null);
                holder.title = (TextView) convertView.findViewById(R.id.inner_title);
                holder.content = (TextView) convertView.findViewById(R.id.inner_content);
                holder.others = (TextView) convertView.findViewById(R.id.inner_others);
                convertView.setTag(holder);
            } else {
                holder = (ChildHolder) convertView.getTag();
            }

            Fields fields = datas.get(groupPosition).getRows().get(childPosition);
            int dataSize = fields.getFieldsCount();
            Field field;
            // Each recognised field name fills its own view, and other names are ignored.
            for (int i = 0; i < dataSize; i++) {
                field = fields.getFields().get(i);
                if ("Folio".equals(field.getName())) {
                    holder.title.setText(field.getValue());
                } else if ("StartDate".equals(field.getName())) {
                    holder.content.setText(field.getValue());
                } else if ("CurrentActivityName".equals(field.getName())) {
                    holder.others.setText(field.getValue());
                }
            }

            holder.groupPos = groupPosition;
            holder.data = fields;
            // childPosition & 1 picks the colour: even rows get colors[0], odd rows colors[1];
            // child 3 gives index 1.
            convertView.setBackgroundColor(colors[childPosition & 1]);

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return datas.get(groupPosition).getRowSize();
        }

        @Override
        public long getCombinedChildId(long groupId, long childId) {
            return childId;
        }

        @Override
        public long getCombinedGroupId(long groupId) {
            return groupId;
        }

        @Override
        public Object getGroup(int groupPosition) {
            return null;
        }

        @Override
        public int getGroupCount() {
            return datas.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            GroupHolder holder;

            if (convertView == null) {
                holder = new GroupHolder();
                convertView = inflater.inflate(R.layout.approval_approval_list_item_group, null);
                holder.title = (TextView) convertView.findViewById(R.id.inner_title);
                holder.img = (ImageView) convertView.findViewById(R.id.inner_img);

                convertView.setTag(holder);
            } else {
                holder = (GroupHolder) convertView.getTag();
            }

            GroupData data = datas.get(groupPosition);
            // The title shows the label with its row count, e.g. "Pending(4)".
            holder.title.setText(data.getLabel() + "(" + data.getRowSize() + ")");
            
            if (data.getRowSize() == 0) {
                holder.setImageVisible(false, false);
            } else {
                // Records the list's real expanded state so exchangeGroupViewExpandState flips
                // from it.
                dataStates[groupPosition] = isExpanded;
                holder.setImageVisible(true, dataStates[groupPosition]);
            }

            // The hidden flag is checked last, so it overrides the visibility set above; an empty
            // group keeps its icon hidden.
            if (dataImgStateIfHidden[groupPosition]) {
                holder.img.setVisibility(View.INVISIBLE);
            } else if (data.getRowSize() > 0) {
                holder.img.setVisibility(View.VISIBLE);
            }
            return convertView;
        }

        public void exchangeGroupViewExpandState(View groupView, int groupPosition) {
            GroupHolder holder = (GroupHolder) groupView.getTag();
            // isShown is false for an invisible icon, so hidden or empty groups keep their state.
            if (holder.img.isShown()) {
                dataStates[groupPosition] = !dataStates[groupPosition];
                holder.changeImageState(dataStates[groupPosition]);
            }
        }



        public void setGroupViewExpandVisible(View groupView, int groupPosition, boolean visible) {
            // The flag is stored so later redraws keep it. A null view forces a full redraw;
            // otherwise only the given view is updated.
            dataImgStateIfHidden[groupPosition] = !visible;
            if (groupView == null) {
                notifyDataSetChanged();
            } else {
                GroupHolder holder = (GroupHolder) groupView.getTag();
                holder.img.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }


        public void removeData(int groupPosition) {

        }




    }


}
