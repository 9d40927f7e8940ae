/*
 * Loads the attachment list of one approval instance, shows it grouped in an expandable list,
 * filters it by label and downloads or opens each file. onActivityCreated copies the application
 * name, process instance ID and SN from static fields of ApprovalDetailAccessoryAct; onResume then
 * starts the web request whenever no adapter exists yet. On success, setMyAdapter builds a
 * MyAdapter from the first result list and expands every group. The adapter tracks each running
 * download in maps keyed by Field, and the download task's callbacks update those maps and the row
 * progress bars. onDestroy raises the adapter's isDestory flag so late callbacks change nothing.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyrotor.approval.Approval;
import com.cyrotor.approval.R;
import com.cyrotor.approval.async.MyAsyncTask;
import com.cyrotor.approval.async.MyAsyncTaskForFile;
import com.cyrotor.approval.buildin.BaseFragment;
import com.cyrotor.approval.utils.ActivityUtils;
import com.cyrotor.approval.utils.DialogUtils;
import com.cyrotor.approval.utils.NumberUtils;
import com.cyrotor.approval.utils.ShareUtils;
import com.cyrotor.approval.web.Field;
import com.cyrotor.approval.web.Fields;
import com.cyrotor.approval.web.WebParams;
import com.cyrotor.approval.web.WebResult;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ApprovalDetailAccessoryFragment extends BaseFragment{

	private TextView titleBarTitle;
	private ImageView titleBarBack;
	private EditText edtSearch;
	private Button btnCancel;
	private ExpandableListView listView;
	
	/**
	 * Copied from ApprovalDetailAccessoryAct's static fields; sent as request parameters and also
	 * used to name the local download folder.
	 */
	private String strApplicationName, strProcInstID, strSN;
	
	private MyAsyncTask task;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.approval_approval_detail_accessory, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Must run before onResume calls initData, because those three values become the WebParams
		// fields.
		strApplicationName = ApprovalDetailAccessoryAct._ApplicationName;
		strProcInstID = ApprovalDetailAccessoryAct._ProcInstID;
		strSN = ApprovalDetailAccessoryAct._SN;
		initViews();
	}


	private void initViews() {
		
		titleBarTitle = (TextView) getView().findViewById(R.id.titlebar_title);
		titleBarBack = (ImageView) getView().findViewById(R.id.titlebar_btn_back);
		
		edtSearch = (EditText) getView().findViewById(R.id.edt_search);
		btnCancel = (Button) getView().findViewById(R.id.btn_cancel);
		
		listView = (ExpandableListView) getView().findViewById(R.id.list);
		
		// Cleared so the empty check in setMyAdapter can fall back to the default title when the
		// server gives no label.
		titleBarTitle.setText("");
		
		titleBarBack.setOnClickListener(this);
		
		btnCancel.setOnClickListener(this);
		
		edtSearch.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The adapter is null until data has loaded. The cancel button's setText("") also
				// lands here, and an empty key restores the full list through recovery().
				if(isVisible() && isResumed() && adapter!=null){
					adapter.search(s.toString().trim());
					expandAllGroup();
				}
			}
		});
		
		listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				ChildHolder holder = (ChildHolder) v.getTag();
				// The folder is null when createMyFolder returned null; no file can be opened or
				// saved then.
				if(adapter.getMyFolder()==null){
					DialogUtils.showToast(context, "内存卡不可用，不支持下载、打开操作！");
				} else {
					Fields fields = adapter.getGroupData(groupPosition);
					File file = adapter.getMyFile(fields, holder.data);
					
					File f = file;
					// An existing local copy is opened directly. Otherwise a download starts, but
					// only if none is already registered for this Field in downloadMap.
					if(f.exists()){
						ActivityUtils.openFile(context, 
								f, holder.data.getFileType());
					}else{
						if(adapter.getDownloadChild(holder.data)==null){
							adapter.addDownloadChild(holder);
							adapter.notifyDataSetChanged();
							adapter.startToDownload(holder.data, file);
						}
					}
				}
				// Returning true marks the child click as handled.
				return true;
			}
		});
	}
	
	
	private void initData() {
		
		task = new MyAsyncTask(context) {
			
			@Override
			public void onPostExecute(WebResult webResult) {
				if(webResult.isSuccess()){
					setMyAdapter(webResult);
					// Stores the attachment count, computed by
					// ApprovalDetailFragment._getAccessoryNumber, in a shared static.
					Approval._countForAccessory = ApprovalDetailFragment._getAccessoryNumber(webResult);
				} else {
					webResult.handleOtherCase(context);
				}
			}
			
			@Override
			public WebResult doInBackground(WebParams... params) {
				// Only the first WebParams is used; initData passes exactly one.
				return Approval.webClient.getAccessoryData(params[0]);
			}
		};
		
		task.setProgressDialog("正在获取数据...");
		
		WebParams param = new WebParams();
		param.setField("ApplicationName", strApplicationName);
		param.setField("ProcInstID", strProcInstID);
		param.setField("SN", strSN);
		
		task.execute(param);
	}
	
	public void setMyAdapter(WebResult result){
		// Only the first list of the result is shown, and only if it has rows. Otherwise adapter
		// stays null, so the next onResume requests the data again.
		if(result!=null && result.getListSize()>0 
				&& result.getList().get(0).getRowSize()>0){
			titleBarTitle.setText(result.getList().get(0).getLabel());
			adapter = new MyAdapter(context, 
					result.getList().get(0).getRows(), strProcInstID, strSN);
			listView.setAdapter(adapter);
			expandAllGroup();
		}
		
		// The fallback title applies both when there is no data and when the first list has an
		// empty label.
		if(titleBarTitle.getText().length()==0){
			titleBarTitle.setText("附件资料");
		}
	}
	
	private void expandAllGroup(){
		// Called after setAdapter and after every search, because a filtered list replaces all
		// groups and refreshStates resets their expand flags.
		int count = adapter.getGroupCount();
		for(int i = 0; i < count; i ++){
			listView.expandGroup(i);
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The load repeats on each resume until one succeeds with rows.
		if(adapter==null){
			initData();
		}
	}
	
	private static class GroupHolder{
		private TextView title;
		private ImageView img;

		/**
		 * The arrow is shown only for groups that have children; isStateDown selects the down or
		 * up drawable.
		 */
		public void setImageVisible(boolean isFatherHasChild, boolean isStateDown) {
			if(isFatherHasChild){
				img.setVisibility(View.VISIBLE);
				changeImageState(isStateDown);
			}else{
				img.setVisibility(View.INVISIBLE);
			}
		}

		public void changeImageState(boolean isStateDown) {
			img.setImageResource(isStateDown ? R.drawable.approval_ic_state_down : R.drawable.approval_ic_state_up);
		}
	}
	
	/**
	 * Belongs to one recycled child row. group, view and data are rewritten on every getChildView
	 * call, so a holder can show a different Field over time.
	 */
	private static class ChildHolder{
		int group;
		private View view;
		private ImageView img;
		private ProgressBar progressBar;
		private TextView title;
		private TextView content;
		private ImageView download;
		private Field data;
	}
	
	/**
	 * Keys are lowercase file extensions; the null key holds the fallback icon.
	 */
	public static final HashMap<String, Integer> __iconMap = new HashMap<String, Integer>();
	
	static{
		__iconMap.put("jpg", R.drawable.icon_image);
		__iconMap.put("jpeg", R.drawable.icon_image);
		__iconMap.put("doc", R.drawable.icon_word);
		__iconMap.put("docx", R.drawable.icon_word);
		__iconMap.put("txt", R.drawable.icon_text);
		__iconMap.put("pdf", R.drawable.icon_pdf);
		__iconMap.put("xls", R.drawable.icon_excel);
		__iconMap.put("xlsx", R.drawable.icon_excel);
		__iconMap.put("mp3", R.drawable.icon_music);
		__iconMap.put("mp4", R.drawable.icon_video);
		__iconMap.put("ppt", R.drawable.icon_powerpoint);
		__iconMap.put("pptx", R.drawable.icon_powerpoint);
		__iconMap.put("tif", R.drawable.icon_tif);
		__iconMap.put("tiff", R.drawable.icon_tif);
		__iconMap.put(null, R.drawable.icon_unknown);
	}
	
	/**
	 * Examples: "PDF" becomes "pdf" and maps to icon_pdf; "zip" has no key and falls back to
	 * get(null), which is icon_unknown; a null key stays null and also yields icon_unknown.
	 */
	public static final int getIconDrawable(String key){
		if(key!=null){
			key = key.toLowerCase();
		}
		if(__iconMap.containsKey(key)){
			return __iconMap.get(key);
		}
		return __iconMap.get(null);
	}
	
	/**
	 * resourceDatas always holds the full loaded list. datas is the list on screen: the same
	 * reference, or a filtered copy built by search.
	 */
	public static class MyAdapter extends BaseExpandableListAdapter{
		
		private LayoutInflater inflater;
		private List<Fields> datas;
		private List<Fields> resourceDatas;
		/**
		 * Both arrays hold one entry per group in datas: whether the group is expanded, and
		 * whether its arrow is hidden. refreshStates rebuilds them whenever datas changes.
		 */
		private boolean[] dataStates;
		private boolean[] dataImgStateIfHidden;
		
		private File myFolder;
		/**
		 * Two alternating child row backgrounds.
		 */
		private int[] colors;
		private Context context;
		private String strProcInstID, strSN;
		
		public MyAdapter(Context context, List<Fields> datas,
				String strProcInstID, String strSN) {
			this.context = context;
			this.inflater = LayoutInflater.from(context);
			this.strProcInstID = strProcInstID;
			this.strSN = strSN;
			this.resourceDatas = datas;
			
			if(this.resourceDatas==null){
				this.resourceDatas = new ArrayList<Fields>();
			}
			
			// One folder per user, process instance and SN; it may be null, which the fragment
			// checks before opening or downloading.
			myFolder = MyAsyncTaskForFile.createMyFolder(ShareUtils.getUser_uname(context)
					, this.strProcInstID, this.strSN);
			
			this.datas = this.resourceDatas;
			
			// refreshStates sizes its arrays from datas, so datas has to be assigned first.
			refreshStates();
			colors = new int[]{
					this.context.getResources().getColor(R.color.approval_child_color), 
					this.context.getResources().getColor(R.color.approval_child_color_2)
			};
		}
		
		public void removeData(int id){
			
		}
		
		/**
		 * Maps each downloading Field to the row holder currently showing it; canStart is true
		 * only while no download is registered.
		 */
		private HashMap<Field, ChildHolder> downloadMap = new HashMap<Field, ApprovalDetailAccessoryFragment.ChildHolder>();
		public boolean canStart(){
			return downloadMap.size()==0;
		}
		
		/**
		 * Last progress value per Field, kept so a recycled row can restore its progress bar.
		 */
		private HashMap<Field, Integer> downloadSizeMap = new HashMap<Field, Integer>();
		/**
		 * Running task per Field, looked up by cancel().
		 */
		private HashMap<Field, MyAsyncTaskForFile> downloadTaskMap = new HashMap<Field, MyAsyncTaskForFile>();
		/**
		 * Result of the last download per Field, written by setDownloadState.
		 */
		private HashMap<Field, Boolean> downloadStatesMap = new HashMap<Field, Boolean>();
		
		public void cancel(){
			// iterate over a copy, removeDownloadChild modifies downloadMap
			for(Map.Entry<Field, ChildHolder> entry : new HashMap<Field, ChildHolder>(downloadMap).entrySet()){
				Field field = entry.getKey();
				MyAsyncTaskForFile task = downloadTaskMap.get(field);
				// A task is cancelled only when canExecute() returns false; every entry has its
				// row state cleared either way.
				if(task!=null && !task.canExecute()){
					task.cancel();
				}
				removeDownloadChild(field);
			}
		}
		
		private boolean isDestory;

		private File getMyFolder(){
			return myFolder;
		}
		
		public File getMyFile(Fields fields, Field field){
			// Example: group label "Contracts", field label "a/b" and type "pdf" give
			// "Contracts_a/b.pdf", which toFileName turns into "Contracts_a_b.pdf".
			String name = fields.getField().getLabel()+"_"+field.getLabel()
					+"."+field.getFileType();
			return new File(myFolder, toFileName(name));
		}
		
		private static String toFileName(String name){
			// Both '/' and the platform separator are replaced, so a label cannot create a
			// subdirectory.
			return name.replace('/', '_').replace(File.separatorChar, '_');
		}
		
		public void addDownloadChild(ChildHolder childHolder){
			ChildHolder holder = downloadMap.get(childHolder.data);
			// If another holder was registered for the same Field, its bar is hidden so two rows
			// never both show this download.
			if(childHolder!=holder && holder!=null){
				setProgressBarVisible(holder, false);
			}
			// The bar stays hidden until the first progress update. The stored progress restarts
			// at 0.
			setProgressBarVisible(childHolder, false);
			downloadMap.put(childHolder.data, childHolder);
			downloadSizeMap.put(childHolder.data, 0);
		}
		
		/**
		 * Stored progress is left in downloadSizeMap; addDownloadChild resets it to 0 for the next
		 * download.
		 */
		public void removeDownloadChild(Field field){
			ChildHolder holder = downloadMap.get(field);
			setProgressBarVisible(holder, false);
			downloadMap.remove(field);
			downloadTaskMap.remove(field);
		}
		
		/**
		 * 设置下载状态
		 * @param field
		 * @param state
		 */
		public void setDownloadState(Field field, boolean state){
			downloadStatesMap.put(field, state);
			// The redraw lets getChildView choose the success or fail icon from whether the file
			// now exists.
			notifyDataSetChanged();
		}
		
		public void refreshDownloadChild(Field field, int progress){
			ChildHolder childHolder = getDownloadChild(field);
			downloadSizeMap.put(field, progress);
			
			// The holder may have been recycled to another Field. The identity check updates the
			// bar only on a row still showing this Field and hides it otherwise. The progress is
			// stored in both cases so getChildView can restore it.
			if(field==childHolder.data){
				if(!childHolder.progressBar.isShown()){
					setProgressBarVisible(childHolder, true);
					childHolder.view.postInvalidate();
				}
				childHolder.progressBar.setProgress(downloadSizeMap.get(field));
			}else if(childHolder.progressBar.isShown()){
				setProgressBarVisible(childHolder, false);
				childHolder.view.postInvalidate();
			}
		}
		
		private void startToDownload(final Field field, File targetFile){
			MyAsyncTaskForFile task = new MyAsyncTaskForFile(context, field, 
					NumberUtils.parseToInt(field.getFileSize(), -1)) {
				
				@Override
				public void onPostExecute(String result) {
					// isDestory is set in the fragment's onDestroy; after that the callback
					// touches neither the maps nor the views.
					if(!isDestory){
						Field field = (Field) getId();
						File file = new File(result);
						removeDownloadChild(field);
						
						// Success is judged only by whether a file exists at the returned path,
						// because doInBackground returns the target path whatever download did.
						if(file.exists()){
							
							setDownloadState(field, true);
							
							DialogUtils.showToast(context, "【"+field.getLabel()+"】下载成功！");
						}else{
							setDownloadState(field, false);
							
							DialogUtils.showToast(context, "【"+field.getLabel()+"】下载失败！");
						}
					}
				}
				
				@Override
				public void onProgressUpdate(Integer... values) {
					if(!isDestory)
						refreshDownloadChild((Field) getId(), values[0]);
				}
				
				@Override
				public String doInBackground(String... params) {
					// params[0] is the field value and params[1] the target path, in the order
					// execute passes them.
					download(params[0], params[1]);
					return params[1];
				}
			};
			
			// Registered before execute so cancel() can find the task while it runs.
			downloadTaskMap.put(field, task);
			
			task.execute(field.getValue(), targetFile.getAbsolutePath());
			
			DialogUtils.showToast(context, "开始下载【"+field.getLabel()+"】");
		}
		
		public ChildHolder getDownloadChild(Field field){
			return downloadMap.get(field);
		}
		
		public Fields getGroupData(int position){
			return datas.get(position);
		}
		
		/**
		 * Case-insensitive substring match on child labels. For example, the key "Rep" becomes
		 * "rep"; a group holding "Report.pdf" and "Photo" yields a copy with only "Report.pdf",
		 * and a group with no match is dropped.
		 */
		public void search(String key){
			if(key==null || key.length()==0){
				recovery();
				return;
			} else {
				key = key.toLowerCase();
				
				List<Fields> results = new ArrayList<>();
				
				int size = resourceDatas.size();
				for(int i = 0; i < size; i ++){
					Fields fields = resourceDatas.get(i);
					Fields groupResult = null;
					int fieldCount = fields.getFieldsCount();
					for(int j = 0; j < fieldCount; j ++){
						Field md = fields.getFields().get(j);
						if(md.getLabel().toLowerCase().indexOf(key)>=0){
							if(groupResult==null){
								// The group copy is created lazily, on the first matching child,
								// so groups without matches never enter the results.
								groupResult = fields.copyWithBaseInfo();
							}

							groupResult.addField(md);
						}
					}
					if(groupResult!=null){
						results.add(groupResult);
					}
				}
				
				refresh(results);
			}
		}
		
		public void refresh(List<Fields> datas){
			this.datas = datas;
			
			// The states must be rebuilt before the notify, because getGroupView indexes the
			// arrays by the new group positions.
			refreshStates();
			
			this.notifyDataSetChanged();
		}

		public void recovery() {
			
			datas = resourceDatas;

			refreshStates();

			this.notifyDataSetChanged();
		}

		private void refreshStates() {
			dataStates = new boolean[datas.size()];
			dataImgStateIfHidden = new boolean[dataStates.length];
			// A single group always has its arrow hidden. With several groups, only groups without
			// children hide it. Every expand flag starts false.
			if(dataImgStateIfHidden.length==1){
				dataImgStateIfHidden[0] = true;
			} else {
				int size = datas.size();
				for(int i = 0; i < size; i ++){
					Fields fields = datas.get(i);
					if(fields.getFieldsCount()==0){
						dataImgStateIfHidden[i] = true;
					}
				}
			}
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			
			ChildHolder holder;
			if(convertView==null){
				holder = new ChildHolder();
				
				convertView = inflater.inflate(
					R.layout.approval_approval_detail_accessory_item_child, 
						null);
				
				holder.img = (ImageView) convertView.findViewById(R.id.inner_img);
				holder.progressBar = (ProgressBar) convertView.findViewById(R.id.inner_progress);
				
				holder.title = (TextView) convertView.findViewById(R.id.inner_title);
				holder.content = (TextView) convertView.findViewById(R.id.inner_content);
				
				holder.download = (ImageView) convertView.findViewById(R.id.inner_download);
				
				holder.download.setOnClickListener(clickListener);
				
				convertView.setTag(holder);
			}else{
				holder = (ChildHolder) convertView.getTag();
			}
			
			// Children are read from datas, so positions refer to the filtered list while a search
			// is active.
			Field data = datas.get(groupPosition).getFields().get(childPosition);
			
			holder.group = groupPosition;
			holder.view = convertView;
			
			holder.title.setText(data.getLabel());
			holder.content.setText(NumberUtils.formatFileSize(
					data.getFileSize()));
			
			holder.img.setBackgroundResource(getIconDrawable(data.getFileType()));
			
			holder.download.setTag(holder);
			holder.data = data;
			
			// childPosition & 1 alternates the colors: even rows get colors[0], odd rows
			// colors[1].
			convertView.setBackgroundColor(colors[childPosition & 0x1]);
			
			Fields fields = getGroupData(groupPosition);
			File targetFile = getMyFile(fields, data);
			// The state icon reflects whether the target file already exists in the folder.
			if(targetFile.exists()){
				holder.img.setImageResource(R.drawable.icon_state_success);
			}else{
				holder.img.setImageResource(R.drawable.icon_state_fail);
			}
			
			// For a running download, the saved progress is restored and this holder is registered
			// again, so later updates reach the row now on screen.
			if(downloadMap.containsKey(holder.data)){
				setProgressBarVisible(holder, true);
				holder.progressBar.setProgress(downloadSizeMap.get(holder.data));
				downloadMap.put(holder.data, holder);
			}else{
				setProgressBarVisible(holder, false);
			}
			
			return convertView;
		}
		
		private View.OnClickListener clickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The holder was stored as the download button's tag in getChildView. This starts
				// a download without checking for an existing file or opening it.
				ChildHolder holder = (ChildHolder) v.getTag();
				Fields fields = getGroupData(holder.group);
				
				File file = getMyFile(fields, holder.data);
				
				if(getDownloadChild(holder.data)==null){
					addDownloadChild(holder);
					notifyDataSetChanged();
					startToDownload(holder.data, file);
				}
			}
		};
		
		private void setProgressBarVisible(ChildHolder holder, boolean visible){
			// While the bar is visible, the download button shows its focused drawable.
			if(visible){
				holder.download.setImageResource(R.drawable.approval_ic_btn_download_focus);
				holder.progressBar.setVisibility(View.VISIBLE);
			} else {
				holder.download.setImageResource(R.drawable.approval_ic_btn_download);
				holder.progressBar.setVisibility(View.GONE);
			}
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return datas.get(groupPosition).getFieldsCount();
		}

		@Override
		public long getCombinedChildId(long groupId, long childId) {
			// IDs are plain positions, which is consistent with hasStableIds returning false.
			return childId;
		}

		@Override
		public long getCombinedGroupId(long groupId) {
			return groupId;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return null;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public int getGroupCount() {
			return datas.size();
		}

		@Override
		public View getGroupView(int groupPosition, boolean isGroupExpand,
				View convertView, ViewGroup parent) {
			
			GroupHolder holder;
			
			if(convertView==null){
				holder = new GroupHolder();
				
				convertView = inflater.inflate(
					R.layout.approval_approval_list_item_group, null);
				
				holder.title = (TextView) convertView.findViewById(R.id.inner_title);
				holder.img = (ImageView) convertView.findViewById(R.id.inner_img);
				
				convertView.setTag(holder);
			}else{
				holder = (GroupHolder) convertView.getTag();
			}

			Fields group = datas.get(groupPosition);
			
			holder.title.setText(group.getField().getLabel()+"("+group.getFieldsCount()+")");
			
			// A hidden flag takes precedence. Otherwise the arrow shows only for groups with
			// children, and dataStates records the expansion the list reports.
			if(dataImgStateIfHidden[groupPosition]){
				holder.img.setVisibility(View.INVISIBLE);
			} else if(group.getFieldsCount()>0){
				holder.img.setVisibility(View.VISIBLE);
				dataStates[groupPosition] = isGroupExpand;
				holder.setImageVisible(true, dataStates[groupPosition]);
			}

			return convertView;
		}
		
		public void exchangeGroupViewExpandState(View view, int groupPosition){
			GroupHolder holder = (GroupHolder) view.getTag();
			// The state flips only while the arrow is visible, so groups without an arrow keep
			// their stored state.
			if (holder.img.isShown()) {
				dataStates[groupPosition] = !dataStates[groupPosition];
				holder.changeImageState(dataStates[groupPosition]);
			}
		}
		
		public void setGroupViewExpandVisible(View view, int groupPosition, boolean isShow){
			dataImgStateIfHidden[groupPosition] = !isShow;
			// Without a view, a full redraw applies the new flag through getGroupView.
			if(view==null){
				notifyDataSetChanged();
			} else {
				GroupHolder holder = (GroupHolder) view.getTag();
				holder.img.setVisibility(isShow ? View.VISIBLE : View.INVISIBLE);
			}
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return null;
		}

		@Override
		public boolean isEmpty() {
			return false;
		}
		
	}

	@Override
	public void onDestroy() {
		if(adapter!=null){
			// Stops download callbacks from updating views after destruction. Running downloads
			// are not cancelled here.
			adapter.isDestory = true;
		}
		
		// The load task is handed to BaseFragment.removeTask.
		removeTask(task);
		
		super.onDestroy();
	}

	/**
	 * Null until a load succeeds with rows; the text watcher, onResume and onDestroy all check it.
	 */
	private MyAdapter adapter;
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.btn_cancel) {
			// Clearing the text triggers the search watcher, which restores the full list; the
			// keyboard is hidden only if it is open.
			edtSearch.setText("");
			if(ActivityUtils.isOpenInputMethod(getActivity())){
				ActivityUtils.closeInputMethod(getActivity());
			}
		} else if (id == R.id.titlebar_btn_back) {
			exit();
		}
	}
}
