/*
 * Shows the detail of one work-list item and lets the user approve it. The detail is fetched in
 * the background and split into two parts. The group whose data type is "Approval" becomes a
 * wrapping grid of action buttons plus an opinion box. Every other group becomes a collapsible
 * section holding a two-column field table and a scrollable row table. Editable widgets are
 * recorded in canEditList so that a button press can validate them, collect them and submit them
 * with the chosen result. Picker results and attachment counts travel through static fields shared
 * with ApprovalDetailSpinnerAct, ApprovalDetailAccessoryAct, ApprovalDetailAct and Approval, and
 * onResume applies them.
 */
package com.cyrotor.approval.act;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;

import com.cyrotor.approval.Approval;
import com.cyrotor.approval.R;
import com.cyrotor.approval.async.MyAsyncTask;
import com.cyrotor.approval.buildin.BaseFragment;
import com.cyrotor.approval.utils.ActivityUtils;
import com.cyrotor.approval.utils.DialogUtils;
import com.cyrotor.approval.web.Field;
import com.cyrotor.approval.web.Fields;
import com.cyrotor.approval.web.GroupData;
import com.cyrotor.approval.web.WebParams;
import com.cyrotor.approval.web.WebResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * 工作列表详情
 */
public class ApprovalDetailFragment extends BaseFragment {

	/**
	 * Passed to EditText.setTextSize for free-text fields, which reads it as scaled pixels.
	 */
	public static final int DEFAULT_TABLE_TEXT_SIZE = 14;
	/**
	 * The pixel sizes are computed once, when the class loads, through Approval.dpToPixel and
	 * Approval.getWindowWidth.
	 */
	public static final int DEFAULT_PADDING = Approval.dpToPixel(10);
	public static final int DEFAULT_MIN_HEIGHT = Approval.dpToPixel(32);
	public static final int DEFAULT_TABLE_COL_WIDTH = Approval.dpToPixel(84);
	public static final int DEFAULT_TABLE_ROW_PADDING = Approval.dpToPixel(2);
	/**
	 * Width left for the value column after the label column and the two side paddings. For
	 * example, with a 1080 px window and dpToPixel scaling by 3, this is 1080 - 252 - 30 - 30 =
	 * 768 px.
	 */
	public static final int DEFAULT_TABLE_COL2_WIDTH = Approval.getWindowWidth() - DEFAULT_TABLE_COL_WIDTH - DEFAULT_PADDING - DEFAULT_PADDING;
	////////////////////////////////////////////////////////////////////////////////////////
	private TextView titleBarTitle;
	private TextView titleBarOtherTv;
	private ImageView titleBarBack;
	private ImageView titleBarOtherImg;
	private RelativeLayout titleBarLayoutOther;
	private HorizontalScrollView hScrollBtns;
	private ScrollView scrollList;
	private LinearLayout layoutList;
	private LinearLayout layoutBtns;
	private LayoutInflater inflater;
	////////////////////////////////////////////////////////////////////////////////////////
	private List<GroupData> dataList;
	/**
	 * The group typed "Approval" after showResult takes it out of dataList. Its fields become the
	 * action buttons, and it is null when the response has no such group.
	 */
	private GroupData dataBtns;  
	/**
	 * Holds the detail-load task first and the submit task later, so onDestroy removes whichever
	 * one ran last.
	 */
	private MyAsyncTask task;
	private MyAsyncTask taskForAccessory;
	////////////////////////////////////////////////////////////////////////////////////////
	private View layoutFeedback;
	private EditText edtFeedback;
	/**
	 * Index of the last section that was toggled, or -1 before any toggle. The collapse logic uses
	 * it to restore an arrow it hid earlier.
	 */
	private int curPos = -1;
	/**
	 * One expanded flag per dataList section, in the same order as the views in layoutList. All
	 * flags start true because every section is built open.
	 */
	private boolean[] dataShowStates;
	////////////////////////////////////////////////////////////////////////////////////////
	private int tableColor;
	private int tableColorNecessary;
	////////////////////////////////////////////////////////////////////////////////////////
	private boolean ifFirst = true;
	////////////////////////////////////////////////////////////////////////////////////////
	public static final LayoutParams layoutParams 			= new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	public static final LayoutParams layoutParamsLeftMargin 		= new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	public static final LayoutParams layoutParamsWeight		= new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	public static final LayoutParams layoutParamsWeightLeftMargin 		= new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	public static final TableLayout.LayoutParams SEPARATOR_LINE_LAYOUT_PARAMS = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT, Approval.dpToPixel(1));
	public static final TableRow.LayoutParams layoutParamsCol1 = new TableRow.LayoutParams(DEFAULT_TABLE_COL_WIDTH, TableRow.LayoutParams.WRAP_CONTENT);
	public static final TableRow.LayoutParams layoutParamsCol2 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
	////////////////////////////////////////////////////////////////////////////////////////
	private List<ViewGroup> canEditList = new ArrayList<ViewGroup>();
	/**
	 * Parallel to canEditComboxViewList: for ComboBox fields, the field and its row layout sit at
	 * the same index.
	 */
	private List<Field> canEditComboxFieldList = new ArrayList<Field>();
	private List<ViewGroup> canEditComboxViewList = new ArrayList<ViewGroup>();
	private View curComboBoxView;	// 当前下拉框所在的按钮
	////////////////////////////////////////////////////////////////////////////////////////
	static {
		layoutParamsLeftMargin.leftMargin 	= DEFAULT_PADDING / 2;
		layoutParamsWeight.weight		= 1;
		layoutParamsWeightLeftMargin.weight		= 1;
		layoutParamsWeightLeftMargin.leftMargin   = DEFAULT_PADDING / 2;
		layoutParamsCol1.leftMargin = DEFAULT_PADDING;
		layoutParamsCol2.rightMargin= DEFAULT_PADDING;
	}

	/**
	 * Copies the tapped field's details into static fields of ApprovalDetailSpinnerAct and opens
	 * it. For EditComboBox the tag holder is the add button; for ComboBox it is the whole row
	 * layout. onResume later reads the result back through curComboBoxView.
	 */
	private OnClickListener comboBoxClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Field field = (Field) v.getTag();
			ApprovalDetailSpinnerAct._title = field.getLabel();
			ApprovalDetailSpinnerAct._applicationName = workListItem.getLabel();
			ApprovalDetailSpinnerAct._fieldName = field.getName();
			// Only this branch writes _multipleChoice, _str and _keyValue before the picker opens.
			if (field.getEditStyle().equals("EditComboBox")) {
				ApprovalDetailSpinnerAct._multipleChoice = true; // 多选
				ApprovalDetailSpinnerAct._str = field.getValue();
				ApprovalDetailSpinnerAct._keyValue = field.getKeyValue();
			}
			
			// The parent is looked up only among ComboBox fields already built. A missing parent
			// stops with a toast.
			if (field.hasParentFieldName()) { // 有依赖字段，根据依赖字段加载字典
				Field parent = searchComboxParentByName(field.getParentFieldName());
				if (parent == null) {
					DialogUtils.showToast(context, "数据有误，请及时与开发者联系...");
					return;
				}
				
				// 依赖字段必填但尚未选择
				if (parent.isNecessary() && (parent.getValue() == null || parent.getValue().length() == 0)) {
					DialogUtils.showDialog(context, "提示", "请先选择【" + parent.getLabel() + "】！", null);
					return;
				}
				
				// The picker receives the parent's key value, so it can load options that depend
				// on the parent's choice.
				ApprovalDetailSpinnerAct._parentFieldValue = parent.getKeyValue();
			} else {
				ApprovalDetailSpinnerAct._parentFieldValue = "";
			}
			
			ActivityUtils.to(context, ApprovalDetailSpinnerAct.class);
			// Recorded after launching, so that onResume knows which view to update when the
			// picker returns.
			curComboBoxView = v;
		}
	};
	
	private GroupData workListItem;
	private Fields workListItemFields;

	/**
	 * Both arguments are required, and onActivityCreated exits at once if either is null.
	 */
	public ApprovalDetailFragment(GroupData workListItem,
			Fields workListItemFields) {
		super();
		this.workListItem = workListItem;
		this.workListItemFields = workListItemFields;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated without a parent. The views are looked up later in initViews through getView.
		return inflater.inflate(R.layout.approval_approval_detail, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		if (workListItem == null || workListItemFields == null) {
			exit();
			return;
		}
		
		// Colors are read before the views are built, because createList, createListFileds,
		// createListRows and getSeparatorLine all use them.
		separatorLineColor  = context.getResources().getColor(R.color.approval_group_title_color);
		tableColor 			= context.getResources().getColor(R.color.approval_table_txt);
		tableColorNecessary = context.getResources().getColor(R.color.approval_table_txt_necessary);
		colors = new int[] {
			context.getResources().getColor(R.color.approval_child_color),
			context.getResources().getColor(R.color.approval_child_color_2)
		};
		
		// The views must be bound before initData, because showResult fills layoutList and
		// layoutBtns.
		initViews();
		initData();
	}

	/**
	 * Fetches the item detail with a progress dialog. On success the screen is built first and
	 * only then does the attachment-count request start. On failure the result object handles the
	 * case and may close the screen.
	 */
	private void initData() {
		(task = new MyAsyncTask(context) {
			
			@Override
			public void onPostExecute(WebResult rs) {
				if (rs.isSuccess()) {
					showResult(rs);
					initAccessory();// 再加载附件
				} else {
					rs.handleOtherCaseCanExit(getActivity());
				}
			}
			
			@Override
			public WebResult doInBackground(WebParams... params) {
				return Approval.webClient.getWorkListItemDetail(params[0]);
			}
		}).setProgressDialog("正在加载数据...");
		
		// The request is keyed by the item's label and its ProcInstID, SN, ManagedUser and
		// SharedUser values.
		WebParams params = new WebParams();
		params.setField("ApplicationName", workListItem.getLabel());
		params.setField("ProcInstID", workListItemFields.getFieldValueByName("ProcInstID"));
		params.setField("SN", workListItemFields.getFieldValueByName("SN"));
		params.setField("ManagedUser", workListItemFields.getFieldValueByName("ManagedUser"));
		params.setField("SharedUser", workListItemFields.getFieldValueByName("SharedUser"));
		
		task.execute(params);
	}

	/**
	 * Binds the title bar and list containers. The fragment itself is the click listener, and
	 * onClick tells the back button, the attachments area and the button strip apart by id.
	 */
	private void initViews() {
		titleBarTitle = (TextView) getView().findViewById(R.id.titlebar_title);
		titleBarBack  = (ImageView) getView().findViewById(R.id.titlebar_btn_back);
		titleBarLayoutOther = (RelativeLayout) getView().findViewById(R.id.titlebar_layout_other);
		titleBarOtherImg = (ImageView) getView().findViewById(R.id.titlebar_other_img);
		titleBarOtherTv = (TextView) getView().findViewById(R.id.titlebar_other_tv);
		
		layoutList = (LinearLayout) getView().findViewById(R.id.layout_list);
		layoutBtns = (LinearLayout) getView().findViewById(R.id.layout_btns);
		scrollList = (ScrollView) getView().findViewById(R.id.scroll_list);
		hScrollBtns = (HorizontalScrollView) getView().findViewById(R.id.scroll_btns);
		
		titleBarTitle.setText("审批详情");
		titleBarBack.setOnClickListener(this);
		
		titleBarOtherImg.setImageResource(R.drawable.approval_ic_btn_attachments);
		// The attachment count stays hidden until setAccessoryNumber receives a count of zero or
		// more.
		titleBarOtherTv.setVisibility(View.INVISIBLE);
		titleBarLayoutOther.setVisibility(View.VISIBLE);
		titleBarLayoutOther.setOnClickListener(this);
		
		// A tap on the button strip only closes the soft keyboard.
		hScrollBtns.setOnClickListener(this);
		inflater = LayoutInflater.from(context);
	}
	
	/**
	 * Takes the first group typed "Approval" out of the list as button data, and the rest become
	 * sections. The loop breaks right after the removal, so shifted indices never matter. For
	 * example, groups [Basic, Approval, History] give dataBtns = Approval and dataList = [Basic,
	 * History].
	 */
	private void showResult(WebResult rs) {
		List<GroupData> list = rs.getList();
		dataBtns = null;
		dataList = list;
		if (list != null) {
			int len = list.size();
			for (int i = 0; i < len; i++) {
				GroupData groupData = list.get(i);
				if ("Approval".equals(groupData.getDataType())) { // 找到按钮数据
					dataBtns = groupData;
					list.remove(i);
					break;
				}
			}
		}
		
		// A null list means there is nothing to show, so the screen closes.
		if (dataList == null) {
			DialogUtils.showToast(context, "获取到的数据有误，请及时联系开发者！");
			exit();
			return;
		}
		
		// The views are built on this thread between showing and dismissing the dialog.
		ProgressDialog dialog = DialogUtils.showProgressDialogCannotCancel(context, null, "正在刷新界面，请稍等...");
		createList();
		
		// With a single section, the arrow is hidden and the title click is removed, so the only
		// section cannot be collapsed.
		if (dataList.size() == 1) {
			layoutList.getChildAt(0).findViewById(R.id.inner_img).setVisibility(View.INVISIBLE);
			layoutList.getChildAt(0).findViewById(R.id.inner_layout_title).setOnClickListener(null);
		}
		
		// Without button data, no opinion box is made and edtFeedback stays null. isOK then lets
		// the screen close without asking.
		if (dataBtns != null) {
			createFeedback();
			createMutliLineBtns();
		} else {
			hScrollBtns.setVisibility(View.GONE);
		}

		dialog.dismiss();
	}

	/**
	 * 创建多行按钮
	 */
	private void createMutliLineBtns() {
		// Lays buttons out left to right and starts a new row when the next one would overflow.
		// The variable width tracks the current row's used width. For example, with a 1000 px row,
		// a 15 px margin and 300 px buttons, the running width goes 315, 630, 945, and then 945 +
		// 315 > 1000, so the fourth button opens a new row with width 300.
		if (dataBtns.getFieldsCount() > 0) {
			layoutBtns.setOrientation(LinearLayout.VERTICAL);
			
			int btnLayoutWidth = Approval.getWindowWidth() - Approval.dpToPixel(8);

			int leftMgn = Approval.dpToPixel(5);
			// Each button is at least a quarter of the row wide.
			int btnDftWidth = btnLayoutWidth / 4;
			int height = Approval.dpToPixel(32);
			
			// One params object is shared by all buttons. Weight 1 spreads the buttons in a row
			// evenly across it.
			LinearLayout.LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, height);
			param.leftMargin = leftMgn;
			param.weight = 1;
			
			LinearLayout layoutBtn = new LinearLayout(context);
			layoutBtn.setMinimumWidth(btnLayoutWidth);
			layoutBtns.addView(layoutBtn);
			
			int width = 0;
			int len = dataBtns.getFieldsCount();
			for (int i = 0; i < len; i++) {
				Field field = dataBtns.getFields().get(i);
				
				Button btn = new Button(context);
				btn.setText(field.getLabel());
				btn.setBackgroundDrawable(Approval.getDrawable(field.getBackgroundColor()));
				btn.setTag(field);
				btn.setPadding(leftMgn, leftMgn, leftMgn, leftMgn);
				btn.setMinWidth(btnDftWidth);
				btn.setGravity(Gravity.CENTER);
				// Because the tag is a Field, the fragment's onClick treats a tap here as an
				// approval action.
				btn.setOnClickListener(this);

				// The button is measured before it is added, so its width can be compared with the
				// space left in the row.
				btn.measure(LayoutParams.WRAP_CONTENT, height);
				if (width + leftMgn + btn.getMeasuredWidth() > btnLayoutWidth) { // 另起一行
					layoutBtn = new LinearLayout(context);
					layoutBtn.setMinimumWidth(btnLayoutWidth);
					layoutBtn.setPadding(0, leftMgn, 0, 0);
					width = btn.getMeasuredWidth();
					layoutBtns.addView(layoutBtn);
				} else {
					width += leftMgn + btn.getMeasuredWidth();
				}
				
				layoutBtn.addView(btn, param);
			}
			
			layoutBtns.setPadding(0, 0, leftMgn, 0);
			layoutBtns.setMinimumWidth(btnLayoutWidth);
			layoutBtns.setGravity(Gravity.CENTER);
		}
	}

	/**
	 * 创建意见框
	 */
	private void createFeedback() {
		// Builds the opinion section from the same item layout as the other sections. It is added
		// after them, so it is last in layoutList. It has no position tag and no title click, so
		// it never collapses.
		edtFeedback = new EditText(context);
		edtFeedback.setGravity(Gravity.TOP | Gravity.LEFT);
		edtFeedback.setMinLines(3);
		edtFeedback.setMaxLines(5);
		edtFeedback.setBackgroundResource(R.drawable.approval_ic_bg_txt_fields);
		edtFeedback.setHint("请输入审批意见");

		LayoutParams param = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		param.leftMargin = DEFAULT_PADDING;
		param.rightMargin = DEFAULT_PADDING;
		param.topMargin = Approval.dpToPixel(5);
		param.bottomMargin = Approval.dpToPixel(5);
		
		View layoutItem = inflater.inflate(R.layout.approval_approval_detail_item, null);
		TextView tvTitle = (TextView) layoutItem.findViewById(R.id.inner_title);
		tvTitle.setText("审批意见");
		
		ImageView imgShow = (ImageView) layoutItem.findViewById(R.id.inner_img);
		imgShow.setVisibility(View.INVISIBLE);

		LinearLayout layoutInner = (LinearLayout) layoutItem.findViewById(R.id.inner_layout);
		layoutInner.addView(edtFeedback, param);
		
		layoutList.addView(layoutItem);
		layoutFeedback = layoutItem;
	}

	/**
	 * 创建列表
	 */
	private void createList() {
		// Builds one section per group, with the field table first and then the row table. The tag
		// i is the position that onClickListener reads back. rowColorIndex restarts at 0 for each
		// section, so every section's stripes begin with the first color.
		if (dataList.size() > 0) {
			dataShowStates = new boolean[dataList.size()];
			int len = dataList.size();
			for (int i = 0; i < len; i++) {
				rowColorIndex = 0;
				GroupData groupData = dataList.get(i);
				View item = inflater.inflate(R.layout.approval_approval_detail_item, null);
				TextView tvTitle = (TextView) item.findViewById(R.id.inner_title);
				tvTitle.setText(groupData.getLabel());
				LinearLayout layoutInner = (LinearLayout) item.findViewById(R.id.inner_layout);
				
				if (groupData.getFieldsCount() > 0) {
					LayoutParams param = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
					View tableField = createListFileds(groupData.getFields());
					layoutInner.addView(tableField, param);
				}
				if (groupData.getRowSize() > 0) {

					View tableRow = createListRows(groupData.getRows());
					layoutInner.addView(tableRow);
				}
				
				// if一个条件成立？说明什么都没有，就不要"下拉了"  
				if (groupData.getFieldsCount() == 0 && groupData.getRowSize() == 0) {
					ImageView imgShow = (ImageView) item.findViewById(R.id.inner_img);
					imgShow.setVisibility(View.INVISIBLE);
				} else {
					LinearLayout layoutTitle = (LinearLayout) item.findViewById(R.id.inner_layout_title);
					layoutTitle.setOnClickListener(onClickListener);
				}	
				
				// onClickListener reads this tag from the title layout's parent, so the title
				// layout has to be a direct child of this root.
				item.setTag(i);
				layoutList.addView(item);
				dataShowStates[i] = true;
			}
		}
	}
	
	/**
	 * Stripe counter shared by createListFileds and createListRows within one section. The field
	 * rows and then the row table each take the next color.
	 */
	private int rowColorIndex;

	/**
	 * 显示字段
	 * @param fields
	 * @return
	 */
	private View createListFileds(List<Field> fields) {
		// Builds the label/value table. Column index 1, the value column, may shrink, so long
		// values wrap instead of pushing the row past the screen.
		TableLayout fieldTable = new TableLayout(context);
		fieldTable.setColumnShrinkable(1, true); // 第二列可收缩

		int len = fields.size();
		for (int i = 0; i < len; i++) {
			Field field = fields.get(i);
			
			TableRow row = new TableRow(context);
			row.setGravity(Gravity.CENTER_VERTICAL);
			// rowColorIndex & 1 alternates between the two colors: 0, 1, 0, 1.
			row.setBackgroundColor(colors[rowColorIndex++ & 1]);
			
			TextView txt1 = new TextView(context);
			txt1.setText(field.getLabel());
			// Required fields get their own label color.
			if (field.isNecessary()) {
				txt1.setTextColor(tableColorNecessary);
			} else {
				txt1.setTextColor(tableColor);
			}
			txt1.setGravity(Gravity.RIGHT);
			
			row.addView(txt1, layoutParamsCol1);
			
			// EditComboBox always goes to the edit builder, even when it is not editable, so its
			// values appear as chips without delete handlers.
			if (!field.canEdit() && // 不可编辑的字段只显示文本
					!"EditComboBox".equals(field.getEditStyle())) {

				TextView txt2 = new TextView(context);
				txt2.setText(field.getValue());
				txt2.setPadding(DEFAULT_PADDING, 0, 0, 0);
				row.addView(txt2, layoutParamsCol2);
			} else {
				// Editable rows get a minimum height so their widgets have room to be tapped.
				row.setMinimumHeight(DEFAULT_MIN_HEIGHT);
				
				View v = getListFieldsEditContent(field);
				v.setPadding(DEFAULT_PADDING, 0 , 0, 0);
				row.addView(v, layoutParamsCol2);
			}

			row.setPadding(0, DEFAULT_TABLE_ROW_PADDING, 0, DEFAULT_TABLE_ROW_PADDING);			
			fieldTable.addView(row);
		}
		
		return fieldTable;
	}

	/**
	 * 根据名称搜索依赖下拉框
	 * @param name
	 * @return
	 */
	private Field searchComboxParentByName(String name) {
		int size = canEditComboxFieldList.size();
		for (int i = 0; i < size; i++) {
			if (canEditComboxFieldList.get(i).getName().equals(name)) {
				return canEditComboxFieldList.get(i);
			}
		}
		return null;
	}
	
	/**
	 * 刷新编辑下拉框列表内容
	 * @param context
	 * @param layoutContent
	 * @param field
	 * @param maxWidth
	 */
	private static void refreshEditComboBoxListContent(Context context, LinearLayout layoutContent, Field field, int maxWidth) {
		layoutContent.removeAllViews();
		
		if (field.getValue().length() > 0) {
			boolean canEdit = field.canEdit();
			// A width of -1 comes from the delete and resume paths, which use the container's
			// current laid-out width instead of a precomputed one.
			if (maxWidth <= -1) { // 自动获取最大宽度
				maxWidth = layoutContent.getWidth();
			}

			// A trailing ';' on both lists lets CanDelButtonOnClick match the last entry as
			// ";entry;" too. This writes back into the field.
			if (!field.getValue().endsWith(";")) {
				field.setValue(field.getValue() + ";");
			}
			
			if (!field.getKeyValue().endsWith(";")) {
				field.setKeyValue(field.getKeyValue() + ";");
			}

			int bgRes;
			OnClickListener canDelButtonOnClick = null;
			int padding;
			// Editable chips get a delete handler and a focus background. Read-only chips only get
			// a little more padding.
			if (canEdit) {
				canDelButtonOnClick = new CanDelButtonOnClick(layoutContent, field);
				bgRes = R.drawable.approval_bg_btn_can_del_focus;
				padding = Approval.dpToPixel(2);
			} else {
				bgRes = R.drawable.approval_bg_btn_can_del;
				padding = Approval.dpToPixel(3);
			}
			layoutContent.setPadding(padding, padding, padding, padding);
			
			// String.split drops trailing empty strings, and empty entries in the middle are
			// skipped in the loop below.
			String[] datas = field.getValue().split(";");
			String[] datasKey = field.getKeyValue().split(";");
			LayoutParams param = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			LayoutParams param1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			param1.leftMargin = padding;
			int width = maxWidth - padding - padding;

			// cnt is the width used on the current line, and each chip adds its width plus
			// padding. For example, with width 300 and 120 px chips with 6 px padding, cnt goes
			// 126, then 252, and the third chip (252 + 120 > 300) starts a new line with cnt 126.
			int cnt = 0;
			LinearLayout layout = new LinearLayout(context);
			layout.setGravity(Gravity.CENTER_VERTICAL);
			layoutContent.addView(layout);
			for (int i = 0, len = datas.length; i < len; i++) {
				if (datas[i].length() == 0) {
					continue;
				}

				TextView txt = new TextView(context);
				String content = "<u>" + datas[i] + "</u>";
				txt.setText(Html.fromHtml(content));
				txt.setBackgroundResource(bgRes);
				txt.setGravity(Gravity.CENTER);
				
				if (canEdit) {
					txt.setOnClickListener(canDelButtonOnClick);
					// The tag holds the display text and key at the same index. The delete handler
					// removes both.
					txt.setTag(new String[] {datas[i], datasKey[i]});
				} else {
					txt.setPadding(padding, padding, padding, padding);
				}
				
				txt.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				if (cnt + txt.getMeasuredWidth() > width) { // 另起一行
					layout = new LinearLayout(context);
					layout.setGravity(Gravity.CENTER_VERTICAL);
					layout.setPadding(0, padding, 0, 0);
					cnt = txt.getMeasuredWidth() + padding;
					layoutContent.addView(layout);
					layout.addView(txt, param);
				} else {
					cnt += txt.getMeasuredWidth() + padding;
					// Only the chip at index 0 goes in without a left margin on the first line.
					// Chips that begin a wrapped line are also added without one.
					if (i > 0) {
						layout.addView(txt, param1);
					} else {
						layout.addView(txt, param);
					}
				}
			}
		}
	}
	
	/**
	 * 获取列表字段对齐的编辑内容
	 * @return
	 */
	private View getListFieldsEditContent(Field field) {
		LinearLayout layout = new LinearLayout(context);
		if ("EditComboBox".equals(field.getEditStyle())) { // 多项下拉框列表
			layout.setGravity(Gravity.CENTER);
			
			LinearLayout layoutContent = new LinearLayout(context);
			layoutContent.setOrientation(LinearLayout.VERTICAL);
			layoutContent.setGravity(Gravity.CENTER_VERTICAL);
			layoutContent.setMinimumHeight(DEFAULT_MIN_HEIGHT);
			layoutContent.setBackgroundResource(R.drawable.approval_ic_bg_txt_fields);
			layout.addView(layoutContent, layoutParamsWeight);
			
			// The chip area gets the column width minus the add button and its margin, when that
			// button is shown.
			int maxWidth = DEFAULT_TABLE_COL2_WIDTH; // 最大宽度

			if (field.canEdit()) {
				TextView txt = new TextView(context);
				layout.addView(txt, layoutParamsLeftMargin);
				txt.setBackgroundResource(R.drawable.approval_ic_btn_add_2);
				txt.measure(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				
				maxWidth -= layoutParamsLeftMargin.leftMargin + txt.getMeasuredWidth();
				
				// The add button carries the field. onResume goes from this button to its parent
				// and takes child 0 to reach the chip container.
				txt.setTag(field);
				txt.setOnClickListener(comboBoxClickListener);
			}
			
			refreshEditComboBoxListContent(context, layoutContent, field, maxWidth);
		} else if ("ComboBox".equals(field.getEditStyle())) {
			TextView txt = new TextView(context);
			txt.setHint("请选择...");
			txt.setText(field.getValue());
			layout.addView(txt, layoutParamsWeight);
			layout.setBackgroundResource(R.drawable.approval_bg_list_item_pref_more);
			layout.setOnClickListener(comboBoxClickListener);
			
			// ComboBox rows are also recorded in the parallel lists used for parent lookup and
			// child clearing.
			canEditComboxFieldList.add(field);
			canEditComboxViewList.add(layout);
		} else if ("Check".equals(field.getEditStyle())) {
			CheckBox chk = new CheckBox(context);
			chk.setText(" ");
			// Only the value "1" shows as checked.
			chk.setChecked("1".equals(field.getValue()));
			layout.addView(chk, layoutParams);
		} else if ("DateTime".equals(field.getEditStyle())) {
			// A value containing a space is split into a date button and a time button. A value
			// without a space gets a date button only. A null value uses Approval.getCurTime. A
			// time button is added only when the split yields exactly two parts.
			String[] datetimes = null;
			if (field.getValue() != null) {
				if (field.getValue().indexOf(" ") == -1) {
					datetimes = new String[] {
							field.getValue()
					};
				} else {
					datetimes = field.getValue().split(" ");
				}
			} else {
				String datetime = Approval.getCurTime();
				datetimes = datetime.split(" ");
			}
			
			Button btn = new Button(context);
			btn.setText(datetimes[0]);
			btn.setOnClickListener(dateClickListener);
			btn.setBackgroundResource(R.drawable.approval_ic_bg_btn_datetime);
			layout.addView(btn, layoutParams);
			
			if (datetimes.length == 2) {
				btn = new Button(context);
				btn.setText(datetimes[1]);
				btn.setOnClickListener(timeClickListener);
				btn.setBackgroundResource(R.drawable.approval_ic_bg_btn_datetime);
				layout.addView(btn, layoutParamsLeftMargin);
			}
		} else {
			EditText edt = new EditText(context);
			edt.setText(field.getValue());
			edt.setTextSize(DEFAULT_TABLE_TEXT_SIZE);
			edt.setBackgroundResource(R.drawable.approval_ic_bg_txt_fields);
			layout.addView(edt, layoutParamsWeight);
			
			// Registers the edit box with the base fragment's edit list.
			addEditItem(edt);
		}
		
		layout.setTag(field);
		canEditList.add(layout);
		return layout;
	}
	
	/**
	 * 得到列表字段对齐的编辑内容
	 * @param param
	 * @return
	 */
	private boolean checkListFieldsEditContent(WebParams param) {
		for (int i = 0, len = canEditList.size(); i < len; i++) {
			ViewGroup layout = canEditList.get(i);
			Field field = (Field) layout.getTag();
			String editStyle = field.getEditStyle();
			if ("EditComboBox".equals(editStyle)) {
				param.setField(field.getName(), field.getKeyValue());
				if (field.isNecessary() && field.getValue().length() == 0) {
					DialogUtils.showDialog(context, "警告", "请选择【" + field.getLabel() + "】！", null);
					return false;
				}
			} else if ("ComboBox".equals(editStyle)) {
				TextView txt = (TextView) layout.getChildAt(0);
				param.setField(field.getName(), field.getKeyValue());
				if (field.isNecessary() && txt.getText().toString().length() == 0) {
					DialogUtils.showDialog(context, "警告", "请选择【" + field.getLabel() + "】！", null);
					return false;
				}
			} else if ("Check".equals(editStyle)) {
				CheckBox chk = (CheckBox) layout.getChildAt(0);
				param.setField(field.getName(), chk.isChecked() ? "1" : "0");
			} else if ("DateTime".equals(editStyle)) {
				Button btn1 = (Button) layout.getChildAt(0);
				if (layout.getChildCount() > 1) {
					Button btn2 = (Button) layout.getChildAt(1);
					param.setField(field.getName(), btn1.getText().toString() + " " + btn2.getText().toString());
				} else {
					param.setField(field.getName(), btn1.getText().toString());
				}
			} else {
				EditText edt = (EditText) layout.getChildAt(0);
				// Free text is trimmed and stored with encoding. The required check reads back
				// what was stored.
				param.setFieldWithEncoding(field.getName(), edt.getText().toString().trim());
				if (field.isNecessary() && param.getField(field.getName()).length() == 0) {
					DialogUtils.showDialog(context, "警告", "【" + field.getLabel() + "】不能为空！", null);
					edt.requestFocus();
					return false;
				}
			}
		}
		
		return true;
	}
	
	/**
	 * 创建列表行
	 * @param rows
	 * @return
	 */
	private View createListRows(List<Fields> rows) {
		HorizontalScrollView layout = new HorizontalScrollView(context);
		TableLayout tableRow = new TableLayout(context);

		int len = rows.size();
		for (int i = 0; i < len; i++) {
			if (rows.get(i).getFieldsCount() > 0) {

				List<Field> fields = rows.get(i).getFields();
				if (i == 0) { // 设置表头
					TableRow row = new TableRow(context);
					int len2 = fields.size();
					for (int j = 0; j < len2; j++) {
						Field field = fields.get(j);
						
						TextView txt = new TextView(context);
						txt.setText(field.getLabel());
						if (j > 0) {
							txt.setPadding(DEFAULT_PADDING, 0, 0, 0);
						}
						
						row.addView(txt);
					}
					row.setPadding(DEFAULT_PADDING, 0, DEFAULT_PADDING, 0);
					tableRow.addView(getSeparatorLine());
					tableRow.addView(row);
				}
				
				TableRow row = new TableRow(context);
				int len2 = fields.size();
				for (int j = 0; j < len2; j++) {
					Field field = fields.get(j);
					
					TextView txt = new TextView(context);
					txt.setText(field.getValue());
					if (j > 0) {
						txt.setPadding(DEFAULT_PADDING, 0, 0, 0);
					}
					
					row.addView(txt);
				}
				row.setPadding(DEFAULT_PADDING, 0, DEFAULT_PADDING, 0);
				tableRow.addView(getSeparatorLine());
				tableRow.addView(row);
			}
		}
		
		if (tableRow.getChildCount() > 0) {
			tableRow.addView(getSeparatorLine());
		}
		
		layout.addView(tableRow);
		layout.setPadding(0, 0, 0, 0);
		// The whole row table takes one stripe color and advances the counter.
		layout.setBackgroundColor(colors[rowColorIndex++ & 1]);
			
		return layout;
	}
	
	/**
	 * Opens a date picker seeded from the button's text through Approval.parseToDateArr. The
	 * chosen date is formatted back into the button text, which is what checkListFieldsEditContent
	 * submits.
	 */
	private OnClickListener dateClickListener = new OnClickListener() {
		
		@Override
		public void onClick(final View v) {
			final Button btn = (Button) v;
			int[] datas = Approval.parseToDateArr(btn.getText().toString().trim());
			
			DatePickerDialog dialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
				
				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					// The Calendar starts at the current instant, and only year, month and day are
					// replaced before formatting.
					Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.YEAR, year);
					calendar.set(Calendar.MONTH, monthOfYear);
					calendar.set(Calendar.DATE, dayOfMonth);
					
					btn.setText(Approval.parseToDate(calendar.getTime()));
				}
			}, datas[0], datas[1], datas[2]);
			dialog.setCancelable(true);
			dialog.show();	
		}
	};
	
	/**
	 * Same as the date listener but for hour and minute, shown in a 24-hour picker. Seconds are
	 * zeroed before formatting.
	 */
	private OnClickListener timeClickListener = new OnClickListener() {
		
		@Override
		public void onClick(final View v) {
			final Button btn = (Button) v;
			int[] times = Approval.parseToTimeArr(btn.getText().toString().trim());
			
			TimePickerDialog dialog = new TimePickerDialog(context, new TimePickerDialog.OnTimeSetListener() {

				@Override
				public void onTimeSet(TimePicker view, int hourOfDay,
						int minute) {
					Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
					calendar.set(Calendar.MINUTE, minute);
					calendar.set(Calendar.SECOND, 0);
					
					btn.setText(Approval.parseToTime(calendar.getTime()));
				}
			}, times[0], times[1], true);
			dialog.setCancelable(true);
			dialog.show();	
		}
	};
	
	public HorizontalScrollView getScrollBtns() {
		return hScrollBtns;
	}
	
	public LinearLayout getLayoutBtns() {
		return layoutBtns;
	}

	/**
	 * The two alternating row background colors, loaded in onActivityCreated.
	 */
	private int[] colors ;
	private int separatorLineColor;

	/**
	 * Delete handler for one chip. It holds the chip container and the field, so the field can be
	 * rebuilt after the entry is removed.
	 */
	private static class CanDelButtonOnClick implements OnClickListener {

		private LinearLayout layout;
		private Field field;
		
		public CanDelButtonOnClick(LinearLayout layout, Field field) {
			super();
			this.layout = layout;
			this.field = field;
		}

		@Override
		public void onClick(final View v) {
			DialogUtils.showDialog(v.getContext(), "提示", "确认删除【" + ((TextView) v).getText().toString() + "】吗？", new DialogUtils.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					String[] datas = (String[]) v.getTag();
					// Whole entries only, so "赵六;" is not cut out of "李赵六;".
					field.setValue((";" + field.getValue()).replace(";" + datas[0] + ";", ";").substring(1));
					field.setKeyValue((";" + field.getKeyValue()).replace(";" + datas[1] + ";", ";").substring(1));
					refreshEditComboBoxListContent(v.getContext(), layout, field, -1);
				}
			}, null);
		}
		
	}
	
	/**
	 * 获取分割线
	 * @return
	 */
	private View getSeparatorLine() {
		View v = new View(context);
		v.setBackgroundColor(separatorLineColor);
		v.setLayoutParams(SEPARATOR_LINE_LAYOUT_PARAMS);
		return v;
	}
	
	/**
	 * 获取已经展开数量
	 * @return
	 */
	private int getExpandedCount() {
		int cnt = 0;
		for (int i = 0, len = dataShowStates.length; i < len; i++) {
			if (dataShowStates[i]) {
				cnt++;
			}
		}
		
		return cnt;
	}
	
	/**
	 * 获取已经展开的位置
	 * @return
	 */
	private int getExpandedPos() {
		for (int i = 0, len = dataShowStates.length; i < len; i++) {
			if (dataShowStates[i]) {
				return i;
			}
		}
		
		return 0;
	}
	
	/**
	 * Toggles a section open or closed, except that the only open section cannot be closed. Trace
	 * with three open sections: closing 0 gives curPos 0; closing 1 leaves only 2 open, so curPos
	 * becomes 2 and its arrow is hidden; a tap on 2 is then ignored; opening 0 restores 2's arrow
	 * and sets curPos 0.
	 */
	private OnClickListener onClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ViewGroup parentView = (ViewGroup) v.getParent();
			int position = (Integer) parentView.getTag();
			
			if (getExpandedCount() == 1 && 
				position == curPos) {
				return; // 只有一项被打开，再点击该项，则不处理
			}
			
			// The previous section's arrow may have been hidden while it was the only open one, so
			// it is shown again before anything changes.
			if (curPos != -1) {
				ViewGroup group = (ViewGroup) layoutList.getChildAt(curPos);
				ImageView imgShow = (ImageView) group.findViewById(R.id.inner_img);
				imgShow.setVisibility(View.VISIBLE);
				imgShow.setImageResource(
						dataShowStates[curPos] ? R.drawable.approval_ic_state_down : R.drawable.approval_ic_state_up);
			}
			
			// Child 0 is the title, and every later child is toggled.
			for (int i = 1, size = parentView.getChildCount(); i < size; i++) {
				View view = parentView.getChildAt(i);
				view.setVisibility(view.isShown() ? View.GONE : View.VISIBLE);
			}
			
			ImageView img = (ImageView) parentView.findViewById(R.id.inner_img);
			img.setImageResource(!parentView.getChildAt(1).isShown() ? R.drawable.approval_ic_state_up : R.drawable.approval_ic_state_down);
			
			// The flag flips after the views, so the count below already reflects this tap.
			dataShowStates[position] = !dataShowStates[position]; // 取反
				
			if (getExpandedCount() == 1) { // 只有一项被打开
				curPos = getExpandedPos();
				
				ViewGroup elem = (ViewGroup) layoutList.getChildAt(curPos);
				ImageView imgShow = (ImageView) elem.findViewById(R.id.inner_img);
				imgShow.setVisibility(View.INVISIBLE);
			} else {
				curPos = position;
			}
		}
	};

	/**
	 * 提交
	 * @param field	名称
	 * @param str	意见
	 * @param param	审批
	 */
	private void submitOption(final Field field, final String str, final WebParams param) {
		task = new MyAsyncTask(context) {
			
			@Override
			public void onPostExecute(WebResult rs) {
				if (rs.isSuccess()) {
					showToast(rs.getDescription());
					
					// Removing this row from the list item's rows and raising
					// ApprovalDetailAct._succeedApproval signal that the item was handled before
					// the screen closes.
					workListItem.getRows().remove(workListItemFields); // 删除已处理的那行数据
					ApprovalDetailAct._succeedApproval = true;

					exit();
				} else {
					rs.handleOtherCase(context);
				}
			}
			
			@Override
			public WebResult doInBackground(WebParams... params) {
				return Approval.webClient.setApprovalResult(params[0], params[1]);
			}
		};
		
		WebParams params = new WebParams();
		params.setField("SN", workListItemFields.getFieldValueByName("SN"));
		params.setField("WorkListID", workListItemFields.getFieldValueByName("WorkListID"));
		params.setField("ResultValue", field.getValue());
		params.setField("ResultText", field.getLabel());
		params.setFieldWithEncoding("ApprovalCommentText", str);
		params.setField("ApplicationName", workListItem.getLabel());
		params.setField("ManagedUser", workListItemFields.getFieldValueByName("ManagedUser"));
		params.setField("SharedUser", workListItemFields.getFieldValueByName("SharedUser"));
		
		task.setProgressDialog("正在提交数据...");
		task.execute(params, param);
	}
	
	////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public List<EditText> getEditList() {
		addEditItem(edtFeedback);
		return super.getEditList();
	}

	@Override
	public boolean isOK() {
		if (edtFeedback != null) {
			DialogUtils.showDialog(context, "提示", "是否放弃本次编辑？", new DialogUtils.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					exit();
				}
			}, null);
			return false;
		}
		
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// 数据未加载且重新登录成功，则再获取数据
		if (dataList == null && ReloginFragment._relogin_success) {
			initData();
		}
		
		if (ApprovalDetailSpinnerAct._succeed) { // 下拉选择返回后刷新内容
			if (curComboBoxView != null) {
				Field field = (Field) curComboBoxView.getTag();
				
				// A result is applied only when the chosen text differs from the field's current
				// value.
				if (!field.getValue().equals(ApprovalDetailSpinnerAct._str)) {
					field.setValue(ApprovalDetailSpinnerAct._str);
					field.setKeyValue(ApprovalDetailSpinnerAct._keyValue);
					if ("EditComboBox".equals(field.getEditStyle())) { // 多项下拉框列表
						// curComboBoxView is the add button here, so its parent row's child 0 is
						// the chip container.
						refreshEditComboBoxListContent(context, 
								(LinearLayout) ((LinearLayout) curComboBoxView.getParent()).getChildAt(0), field, -1);
					} else {
						// For ComboBox, curComboBoxView is the row layout, and its child 0 shows
						// the chosen text. Dependent fields are cleared because their options came
						// from the old choice.
						TextView tv = (TextView) ((ViewGroup) curComboBoxView).getChildAt(0);
						tv.setText(field.getValue());
						
						// 清空其子依赖字段数据
						toClearEditChildField(field);
					}
				}
			}
		}
		
		// Picks up a count stored in Approval._countForAccessory while this screen was in the
		// background.
		if (!ifFirst) {
			setAccessoryNumber(Approval._countForAccessory);
		}
		ifFirst = false;
	}

	/**
	 * 清空字段数据（先查找依赖字段，然后重复动作）
	 * @param parentField
	 */
	private void toClearEditChildField(Field parentField) {
		// Walks down the chain of ComboBox fields whose parent is this field, clearing each one's
		// shown text, value and key and then its own children, so parent links must not form a
		// cycle. A required child fails the check in checkListFieldsEditContent until it is picked
		// again.
		for (int i = 0, size = canEditComboxFieldList.size(); i < size; i++) {
			if (canEditComboxFieldList.get(i).getParentFieldName().equals(parentField.getName())) {
				Field field = canEditComboxFieldList.get(i);
				// The same index i in canEditComboxViewList holds the row layout, whose child 0 is
				// the shown text.
				TextView tv = (TextView) canEditComboxViewList.get(i).getChildAt(0);
				tv.setText("");
				field.setValue("");
				field.setKeyValue("");
				
				toClearEditChildField(field);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		removeTask(task);
		removeTask(taskForAccessory);
		Approval._countForAccessory = 0;
		ApprovalDetailAct._succeedApproval = false;
	}

	@Override
	public void onClick(View v) {
		if (v.getTag() != null) {
			if (v.getTag() instanceof Field) { // 按钮
				final WebParams param = new WebParams();
				// Fields are validated and collected first. A failed check stops here after its
				// own warning.
				if (checkListFieldsEditContent(param)) { // 判断内容
					final Field field = (Field) v.getTag();
					final String str = edtFeedback.getText().toString().trim();

					if (field.isCommentNecessary()) {
						// When a comment is required, the opinion box is made visible before its
						// contents are checked.
						if (!edtFeedback.isShown()) {
							edtFeedback.setVisibility(View.VISIBLE);
						}
						
						if (str.length() == 0) {
							edtFeedback.requestFocus();
							// Scrolls to the opinion section's top so the focused box is on
							// screen.
							scrollList.scrollTo(0, layoutFeedback.getTop());
							DialogUtils.showToast(context, "【" + field.getLabel() + "】操作需要审批意见哦~~");
							return;
						}
					}
					
					closeInputMethod();

					DialogUtils.showDialog(context, "提示", "确认【" + field.getLabel() + "】该申请吗？", new DialogUtils.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							submitOption(field, str, param);
						}
					}, null);
					
				}
			}
		} else {
			int id = v.getId();
			if (id == R.id.titlebar_btn_back) {
				exit();
			} else if (id == R.id.titlebar_layout_other) {
				// 审批详情-附件列表
				ApprovalDetailAccessoryAct._ApplicationName = workListItem.getLabel();
				// The attachment screen gets its keys through static fields before it opens.
				ApprovalDetailAccessoryAct._ProcInstID 		= workListItemFields.getFieldValueByName("ProcInstID");
				ApprovalDetailAccessoryAct._SN 				= workListItemFields.getFieldValueByName("SN");
				
				ActivityUtils.to(context, ApprovalDetailAccessoryAct.class);
			} else if (id == R.id.scroll_btns) { // 关闭键盘
				closeInputMethod();
			}
		}
	}
	
	/*********************************** 附件-数量 *******************************************/
	
	/**
	 * 根据数量设置附件按钮是否显示
	 * @param count
	 */
	private void setAccessoryNumber(int count) {
		if (count >= 0) {
			titleBarOtherTv.setText("" + count);
	    	titleBarOtherTv.setVisibility(View.VISIBLE);
		} else {
            titleBarOtherTv.setVisibility(View.INVISIBLE);
		}
	}
    
	/**
	 * 载入附件
	 */
    private void initAccessory() {
    	taskForAccessory = new MyAsyncTask(context) {
			
			@Override
			public void onPostExecute(WebResult rs) {
				if (rs.isSuccess()) {
					if (Approval._countForAccessory <= 0) {
						Approval._countForAccessory = _getAccessoryNumber(rs);
					}
				}

				setAccessoryNumber(Approval._countForAccessory);
			}
			
			@Override
			public WebResult doInBackground(WebParams... params) {
				return Approval.webClient.getAccessoryData(params[0]);
			}
		};
		
		WebParams params = new WebParams();
		params.setField("ApplicationName", workListItem.getLabel());
		params.setField("ProcInstID", workListItemFields.getFieldValueByName("ProcInstID"));
		params.setField("SN", workListItemFields.getFieldValueByName("SN"));
		taskForAccessory.execute(params);
    }
    
    /**
     * 得到附件的数量
     * @param rs
     * @return
     */
    public static int _getAccessoryNumber(WebResult rs) {
        if (rs == null) {
        	return 0;
        }
        
        if (rs.getList() == null || rs.getList().size() == 0 || 
        		rs.getList().get(0).getRows() == null) {
        	return 0;
        }

        int ret = 0;
		List<Fields> rows = rs.getList().get(0).getRows();
		int rowLen = rows.size();
		for (int i = 0; i < rowLen; i++) {
			ret += rows.get(i).getFieldsCount();
		}
		
		return ret;
    }
}
