/*
 * About screen that shows the user's real name, the selected city and the version name, plus
 * buttons to clear the cache, toggle device trust, check for updates and go back. An empty from
 * value means the logged-in view; any other value shows a gray placeholder for the name and hides
 * the trust button. The trust label follows Approval._trust and is refreshed in onResume once
 * another screen sets _trust_operation_success. The update check runs in a MyAsyncTask with a
 * progress dialog and shows the server's prompt on success.
 */
package com.cyrotor.approval.act;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.approval.Approval;
import com.cyrotor.approval.R;
import com.cyrotor.approval.async.MyAsyncTask;
import com.cyrotor.approval.async.MyAsyncTaskForFile;
import com.cyrotor.approval.buildin.BaseFragment;
import com.cyrotor.approval.utils.ActivityUtils;
import com.cyrotor.approval.utils.DialogUtils;
import com.cyrotor.approval.utils.ShareUtils;
import com.cyrotor.approval.web.WebParams;
import com.cyrotor.approval.web.WebResult;

public class AboutUsFragment extends BaseFragment{
	
	private TextView titleBarTitle;
	private ImageView titleBarBack;
	private MyAsyncTask task;
	private TextView tvUname;
	private TextView tvCity;
	private TextView tvVersionCode;
	private Button btnTrustDevice, btnUpdate, btnClear;
	
	/**
	 * Never null after construction, so initViews can call length() on it directly.
	 */
	private String from;
	
	/**
	 * When this is true on resume, the trust label is redrawn from Approval._trust and the flag is
	 * reset, so each success causes exactly one refresh.
	 */
	public static boolean _trust_operation_success;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.approval_about_us, null);
	}
	
	public AboutUsFragment(){
		this.from = "";
	}
	
	public AboutUsFragment(String from){
		this.from = from;
		if(this.from == null) this.from = "";
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here rather than in onCreateView because it needs getView(), which is set only
		// after onCreateView has returned.
		initViews();
	}
	
	private void initViews(){
		titleBarTitle = (TextView) getView().findViewById(R.id.titlebar_title);
		titleBarBack = (ImageView) getView().findViewById(R.id.titlebar_btn_back);
		tvUname = (TextView) getView().findViewById(R.id.tv_uname);
		tvCity = (TextView) getView().findViewById(R.id.tv_city);
		tvVersionCode = (TextView) getView().findViewById(R.id.tv_version_code);
		btnTrustDevice = (Button) getView().findViewById(R.id.btn_trust_device);
		btnUpdate = (Button) getView().findViewById(R.id.btn_update);
		btnClear = (Button) getView().findViewById(R.id.btn_clear);
		
		titleBarTitle.setText("关于");
		
		titleBarBack.setOnClickListener(this);
		btnTrustDevice.setOnClickListener(this);
		btnUpdate.setOnClickListener(this);
		btnClear.setOnClickListener(this);
		
		if(this.from.length() > 0){
			tvUname.setText("未登录");
			tvUname.setTextColor(getResources().getColor(R.color.approval_txt_gray));
			btnTrustDevice.setVisibility(View.GONE);
		}else{
			tvUname.setText(ShareUtils.getUser_realName(context));
		}
		
		tvCity.setText(ShareUtils.getCity_cityName(context));
		// An empty saved city name falls back to a gray placeholder.
		if(tvCity.getText().length() == 0){
			tvCity.setText("未选择");
			tvCity.setTextColor(getResources().getColor(R.color.approval_txt_gray));
		}
		tvVersionCode.setText(Approval.getVersionName(context));
		
		refreshTrustDeviceButton(Approval._trust);
	}
	
	private void refreshTrustDeviceButton(boolean trust){
		if(trust)		btnTrustDevice.setText("取消信任");
		else			btnTrustDevice.setText("信任此设备");
	}
	
	/**检查新版本*/
	private void checkNewVersion(){
		// Success shows the update prompt in a dialog and every other outcome goes to
		// handleOtherCase; doInBackground ignores the empty WebParams it is given.
		task = new MyAsyncTask(context) {
			@Override
			public void onPostExecute(WebResult result) {
				if(result.isSuccess()){
					DialogUtils.showDialogAbsolute(context, "提示", result.getUpdatePrompt(), null);
				}else{
					result.handleOtherCase(context);
				}
			}
			@Override
			public WebResult doInBackground(WebParams... paramsArr) {
				return Approval.webClient.getCheckNewVersion();
			}
		};
		task.setProgressDialog("正在检测更新...");
		task.execute(new WebParams());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(_trust_operation_success){
			_trust_operation_success = false;
			refreshTrustDeviceButton(Approval._trust);
		}
	}
	
	@Override
	public void onDestroy() {
		// task stays null unless an update check was started from this fragment.
		removeTask(task);
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_clear://清除缓存
			DialogUtils.showDialog(context, "提示", "是否清除缓存？", new DialogUtils.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The cache folder is deleted only after the user confirms and canDelMyFolder
					// allows it, and the user name passed selects the folder.
					if(MyAsyncTaskForFile.canDelMyFolder()){
						MyAsyncTaskForFile.delMyFolder(context, new Handler(), 
								ShareUtils.getUser_uname(context));
					}
				}
			}, null);
			break;
		case R.id.btn_trust_device://信任此设备
			// Sets the requested state to the opposite of the current one before opening
			// LoginTrustDeviceAct; for example, a trusted device requests false, meaning cancel
			// trust.
			LoginTrustDeviceFragment._trust = !Approval._trust;
			ActivityUtils.to(context, LoginTrustDeviceAct.class);
			break;
		case R.id.btn_update://更新
			checkNewVersion();
			break;
		case R.id.titlebar_btn_back://返回
			exit();
			break;
		default:
			break;
		}
	}
}
