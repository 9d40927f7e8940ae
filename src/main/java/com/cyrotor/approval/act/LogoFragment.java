/*
 * Decides where the app goes from the logo screen. Once permissions are granted it starts a
 * version check and, if a user token is stored, a workflow-list request with that token in
 * parallel. The two callbacks share resultLogin, checkedVersion and taskLogin: whichever finishes
 * last opens the main screen when the list request succeeded without requiring a fresh login, and
 * the login screen otherwise. A pending update stops both callbacks from navigating.
 */
package com.cyrotor.approval.act;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrotor.approval.Approval;
import com.cyrotor.approval.R;
import com.cyrotor.approval.async.MyAsyncTask;
import com.cyrotor.approval.buildin.BaseFragment;
import com.cyrotor.approval.utils.ActivityUtils;
import com.cyrotor.approval.utils.MyUtils;
import com.cyrotor.approval.utils.ShareUtils;
import com.cyrotor.approval.web.WebParams;
import com.cyrotor.approval.web.WebResult;

public class LogoFragment extends BaseFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.approval_logo, null);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Without permissions neither request starts, so nothing here leaves the logo screen.
		if(LogoAct.hasPermissions) {
			checkNewVersion();
			initData();
		}
	}
	
	private MyAsyncTask taskLogin;
	private WebResult resultLogin;
	/**
	 * Becomes true only when no update is offered; the list callback waits on it before
	 * navigating.
	 */
	private boolean checkedVersion;
	private void initData() {
		String user_token = ShareUtils.getUser_token(context);
		// taskLogin stays null here, which tells the version callback to go straight to login.
		if(user_token == null || user_token.length() == 0) return;
		taskLogin = new MyAsyncTask(context){

			@Override
			public WebResult doInBackground(WebParams... params) {
				return Approval.webClient.getWorkflowList();
			}

			@Override
			public void onPostExecute(WebResult result) {
				resultLogin = result;
				synchronized (resultLogin) {
					// Only move on once the version check has also finished
					if(checkedVersion) {
						if(resultLogin.isSuccess() && !resultLogin.mustRelogin()) {
							toMainAct(resultLogin);
						}else {
							toLogin();
						}
					}
				}
			}
			
		};
		WebParams params = new WebParams();
		params.setField("token", user_token);
		taskLogin.execute(params);
	}

	private MyAsyncTask taskCheckVersion;
	
	private void checkNewVersion() {
		taskCheckVersion = new MyAsyncTask(context) {

			@Override
			public WebResult doInBackground(WebParams... params) {
				return Approval.webClient.getCheckNewVersion();
			}

			@Override
			public void onPostExecute(WebResult result) {
				if(!MyUtils.isEmpty(result.getUserAgreementURL())) {
					ShareUtils.saveString(context, "UserAgreementURL", result.getUserAgreementURL());
				}
				if(!MyUtils.isEmpty(result.getPrivacyPolicyURL())) {
					ShareUtils.saveString(context, "PrivacyPolicyURL", result.getPrivacyPolicyURL());
				}
				// With an update offered, checkedVersion stays false, so neither callback
				// navigates.
				if(!result.isError() && result.haveNewVersion()) {
					result.handleUpdateVersion(context);
				}else {
					checkedVersion = true;
					// If the list request already returned, decide now; if it is still running,
					// its own callback decides, since checkedVersion is now true.
					if(resultLogin != null) {
						if(resultLogin.isSuccess() && !resultLogin.mustRelogin()) {
							toMainAct(resultLogin);
						}else{
							toLogin();
						}
					}else if(taskLogin == null){
						// No stored token, so no auto-login is pending
						toLogin();
					}
				}
			}
		};
		taskCheckVersion.execute(new WebParams());
	}
	
	private void toLogin() {
		ActivityUtils.to(context, LoginAct.class);
		exit();
	}
	private void toMainAct(WebResult result) {
		// The trust flag and the list are handed to the next screen through static fields before
		// it starts.
		Approval._trust = result.isInTrustDeviceNo(context);
		MainFragment._datas = result.getList();
		ActivityUtils.to(context, MainAct.class);
		exit();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		removeTask(taskCheckVersion);
		removeTask(taskLogin);
		super.onDestroy();
	}
}
