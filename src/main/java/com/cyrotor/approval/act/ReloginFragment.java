/*
 * Shows a relogin form that refills the stored user name, and the stored password when
 * remember-password is on, and fetches a verification-code image in the background. The login
 * button checks the input in a fixed order and then posts name, password and code through
 * Approval.webClient on a MyAsyncTask. On success it stores the credentials and the returned
 * result, sets the static _relogin_success flag and exits. On failure it fetches a new code image.
 * The agreement toggle, stored under UserAgree, must be on before any login is sent.
 */
package com.cyrotor.approval.act;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotor.approval.Approval;
import com.cyrotor.approval.R;
import com.cyrotor.approval.async.MyAsyncTask;
import com.cyrotor.approval.buildin.BaseFragment;
import com.cyrotor.approval.utils.ActivityUtils;
import com.cyrotor.approval.utils.BitmapUtils;
import com.cyrotor.approval.utils.DialogUtils;
import com.cyrotor.approval.utils.ShareUtils;
import com.cyrotor.approval.web.WebParams;
import com.cyrotor.approval.web.WebResult;

import java.util.List;

public class ReloginFragment extends BaseFragment {
	private TextView titleBarTitle;
	private ImageView titleBarBack;
	private EditText edtUname;
	private EditText edtPwd;
	private EditText edtVerificationCode;
	private ImageView imgVerificationCode;
	private CheckBox chkRememberPwd;
	private Button btnLogin;
	private MyAsyncTask task;
	private LinearLayout chk_agree;
	private TextView tv_user_agreement;
	private TextView tv_privacy_policy;
	/**
	 * Static, so it outlives this instance; it is set false on create and on destroy, and true
	 * only after a successful login, just before exit().
	 */
	public static boolean _relogin_success = false;
	/**
	 * Kept apart from task so the login check can refuse to send while a code image is still being
	 * fetched.
	 */
	private MyAsyncTask taskForVerificationCode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.approval_relogin, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		_relogin_success = false;
		initViews();
		loadVerificationCode();
	}

	/**
	 * Clears the typed code and focuses its field, so the user enters the code shown by the new
	 * image.
	 */
	private void reloadVerificationCode() {
		edtVerificationCode.setText("");
		edtVerificationCode.requestFocus();
		loadVerificationCode();
	}

	private void loadVerificationCode() {
		// A new fetch starts only when none was made yet or the last task reports canExecute();
		// otherwise the call does nothing.
		if (taskForVerificationCode == null || taskForVerificationCode.canExecute()) {
			taskForVerificationCode = new MyAsyncTask(context) {

				@Override
				public void onPostExecute(WebResult result) {
					if (result.isSuccess()) {
						// On success the result string is turned into a bitmap by BitmapUtils; on
						// failure the image is cleared and the result handles its own error case.
						Bitmap bitmap = BitmapUtils.stringtoBitmap(result.getResult());
						imgVerificationCode.setImageBitmap(bitmap);
					} else {
						imgVerificationCode.setImageBitmap(null);
						result.handleOtherCase(context);
					}
				}

				@Override
				public WebResult doInBackground(WebParams... params) {
					return Approval.webClient.getValidateCodeImage();
				}
			};
			imgVerificationCode.setImageResource(R.drawable.approval_bg_verification_code);
			taskForVerificationCode.execute(new WebParams());
		}
	}

	private void initViews() {
		titleBarTitle = (TextView) getView().findViewById(R.id.titlebar_title);
		titleBarBack = (ImageView) getView().findViewById(R.id.titlebar_btn_back);
		edtUname = (EditText) getView().findViewById(R.id.edt_uname);
		edtPwd = (EditText) getView().findViewById(R.id.edt_pwd);
		edtVerificationCode = (EditText) getView().findViewById(R.id.edt_verification_code);
		imgVerificationCode = (ImageView) getView().findViewById(R.id.img_verification_code);
		chkRememberPwd = (CheckBox) getView().findViewById(R.id.chk_remember_pwd);
		btnLogin = (Button) getView().findViewById(R.id.btn_login);
		chk_agree = (LinearLayout) getView().findViewById(R.id.chk_agree);
		tv_user_agreement = (TextView) getView().findViewById(R.id.tv_user_agreement);
		tv_privacy_policy = (TextView) getView().findViewById(R.id.tv_privacy_policy);

		tv_user_agreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		tv_privacy_policy.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);

		chk_agree.setOnClickListener(this);
		tv_user_agreement.setOnClickListener(this);
		tv_privacy_policy.setOnClickListener(this);

		// Only the stored string "1" counts as agreed, so a missing or empty value draws the mark
		// unchecked.
		LoginFragment.setCheckImage((ImageView) chk_agree.getChildAt(0), "1".equals(ShareUtils.getString(context,
				"UserAgree")));

		titleBarTitle.setText("重新登录");
		titleBarBack.setVisibility(View.GONE);
		titleBarBack.setOnClickListener(this);
		imgVerificationCode.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		chkRememberPwd.setOnClickListener(this);
		
		edtUname.setText(ShareUtils.getUser_uname(context));
		chkRememberPwd.setChecked(ShareUtils.getUser_savePwd(context));
		if(chkRememberPwd.isChecked()){
			edtPwd.setText(ShareUtils.getUser_pwd(context));
		}
		// Focus lands on the first empty field: a saved name with no saved password focuses the
		// password, and both filled focuses the code.
		if(edtUname.getText().length()>0){
			if(edtPwd.getText().length()>0){
				edtVerificationCode.requestFocus();
			}else {
				edtPwd.requestFocus();
			}
		}else {
			edtUname.requestFocus();
		}
	}

	@Override
	public List<EditText> getEditList() {
		// Adds the password and code fields through addEditItem before the base class returns its
		// list.
		addEditItem(edtPwd);
		addEditItem(edtVerificationCode);
		return super.getEditList();
	}

	@Override
	public void onClick(View v) {
		if (v == chk_agree) {
			// Flips agreement: a stored "1" becomes an empty string and anything else becomes "1",
			// and the mark is redrawn to match.
			boolean b = !"1".equals(ShareUtils.getString(context, "UserAgree"));
			ShareUtils.saveString(context, "UserAgree", b ? "1" : "");
			LoginFragment.setCheckImage((ImageView) chk_agree.getChildAt(0), b);
		} else if (v == tv_user_agreement) {
			ActivityUtils.openUrl(context, ShareUtils.getString(context, "UserAgreementURL"));
		} else if (v == tv_privacy_policy) {
			ActivityUtils.openUrl(context, ShareUtils.getString(context, "PrivacyPolicyURL"));
		} else {
			switch (v.getId()) {
			case R.id.titlebar_btn_back:
				exit();
				break;
			case R.id.img_verification_code:
				reloadVerificationCode();
				break;
			case R.id.chk_remember_pwd:
				ShareUtils.saveUser(context, chkRememberPwd.isChecked());
				break;
			case R.id.btn_login:
				final String uname = edtUname.getText().toString().trim();
				final String pwd = edtPwd.getText().toString().trim();
				String validCode = edtVerificationCode.getText().toString().trim();
				// Checks run in this order: name, password, code loaded, code typed, agreement.
				// Only the first failing check gives a message, so an empty name with no agreement
				// only asks for the name.
				if (uname.length() == 0) {
					DialogUtils.showToast(context, "请输入用户名");
					edtUname.requestFocus();
				} else if (pwd.length() == 0) {
					DialogUtils.showToast(context, "请输入密码");
					edtPwd.requestFocus();
				} else if (taskForVerificationCode == null || !taskForVerificationCode.canExecute()) {
					DialogUtils.showToast(context, "正在加载验证码，请稍后...");
				} else if (validCode.length() == 0) {
					DialogUtils.showToast(context, "请输入验证码");
					edtVerificationCode.requestFocus();
				} else if (!"1".equals(ShareUtils.getString(context, "UserAgree"))) {
					DialogUtils.showDialog(context, "警告", "请认真阅读并同意《用户协议》与《隐私政策》后，再登录！", null);
				} else {
					task = new MyAsyncTask(context) {

						@Override
						public void onPostExecute(WebResult result) {
							if (result.isSuccess()) {
								// The name is always saved; the password is saved only when
								// remember-password is checked, and an empty string replaces it
								// otherwise.
								if (chkRememberPwd.isChecked()) {
									ShareUtils.saveUser(context, uname, pwd);
								} else {
									ShareUtils.saveUser(context, uname, "");
								}
								ShareUtils.saveUser(context, result.getResult());
									showToast(result.getDescription());
									_relogin_success = true;
									exit();
							} else {
								// After a failed login the result handles the error, and a fresh
								// code image is requested with the typed code cleared.
								result.handleOtherCase(context);
								
								//重新加载验证码
								reloadVerificationCode();
							}
						}

						@Override
						public WebResult doInBackground(WebParams... params) {
							return Approval.webClient.getCheckLogin(params[0]);
						}
					};
					WebParams params = new WebParams();
					params.setField("UserName", uname);
					params.setField("Password", pwd);
					params.setField("ValidCode", validCode);
					params.setField("TrustDevice", "");
					task.setProgressDialog("正在登录中,请稍后...");
					task.execute(params);
				}
				break;
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Hands the login task to removeTask and clears the static flag, so it reads false once
		// this fragment is destroyed.
		removeTask(task);
		_relogin_success = false;
	}

}
