/*
 * Shows the login screen and drives the whole sign-in flow. On activity creation it binds the
 * views and restores the saved user name, password, city and agreement flag from ShareUtils. It
 * then starts one background task that shows the locally cached city list before fetching a fresh
 * one from the server, and another that loads the verification-code image. Picking a city stores
 * that row's CompanyID, CompanyName and WebServiceURL and reloads the code image. The login button
 * checks its inputs in a fixed order, sends the credentials, stores the returned user data, hands
 * the result list to MainFragment and opens MainAct. All three tasks are removed in onDestroy.
 */
package com.cyrotor.approval.act;

import android.content.DialogInterface;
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
import com.cyrotor.approval.web.Field;
import com.cyrotor.approval.web.Fields;
import com.cyrotor.approval.web.GroupData;
import com.cyrotor.approval.web.WebParams;
import com.cyrotor.approval.web.WebResult;

import java.util.ArrayList;
import java.util.List;

public class LoginFragment extends BaseFragment {
	private TextView titleBarTitle;
	private ImageView titleBarBack;
	private EditText edtUname;
	private EditText edtPwd;
	private EditText edtVerificationCode;
	private ImageView imgVerificationCode;
	private CheckBox chkRememberPwd;
	private Button btnLogin;

	/**
	 * Login request task; it is replaced on every valid press of the login button.
	 */
	private MyAsyncTask task;
	/**
	 * Verification-code task; its canExecute() state also gates the login button.
	 */
	private MyAsyncTask taskForVerificationCode;

	private TextView tvCity;
	private CheckBox chkTrustDevice;
	private MyAsyncTask taskForCity;
	/**
	 * Display names parallel to cityList by index, used as the items of the city picker.
	 */
	private String[] cities;
	private List<Fields> cityList;
	private LinearLayout chk_agree;
	private TextView tv_user_agreement;
	private TextView tv_privacy_policy;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		return inflater.inflate(R.layout.approval_login, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initViews();
		// City loading starts before the code image loads; both tasks read tvCity, which initViews
		// has already filled from the saved city.
		loadCityList();
		loadVerificationCode();
	}

	private void loadCityList() {
		// A new task is built only when none exists or the old one's canExecute() is true, so
		// repeated calls while one is running do nothing.
		if (taskForCity == null || taskForCity.canExecute()) {
			taskForCity = new MyAsyncTask(context) {
				@Override
				public void onPostExecute(WebResult result) {
					if (result.isSuccess()) {
						if (result.getListSize() > 0
								&& result.getList().get(0).getRowSize() > 0) {
							refreshCityList(result.getList().get(0));
							Approval.dba.saveCityList(result.getList().get(0));
							// With exactly one city it is chosen automatically: saved, shown, and
							// the code image reloaded.
							if(result.getList().get(0).getRowSize() ==1){
								selectCity(0);
							}
							else{
								// 选择上次选择的城市
								int cityPos=getSelectPos(tvCity.getText().toString(), cities);
								if(cityPos >= 0){
									saveCity(cityPos);
								}
							}
						} else {
							showToast("没有获取到城市列表");
						}
					} else {
						if (result.haveNewVersion()) {
							result.handleUpdateVersion(context);
						} else {
							// Errors are shown only when no city is displayed; a remembered city
							// lets the screen keep working without a message.
							if(tvCity.getText().toString().length() == 0){
								result.handleOtherCase(context);
							}
						}
					}
				}

				@SuppressWarnings("unchecked")
				@Override
				public WebResult doInBackground(WebParams... params) {
					// The locally stored list fills cities before the network call, so the picker
					// has entries even if the request fails.
					refreshCityList(Approval.dba.getCityList());
					return Approval.webClient.getCompanyBranch();
				}
			};
			taskForCity.execute(new WebParams());
		}
	}

	/**
	 * Scans the row's fields by label; a label that is missing leaves its value as "", and a
	 * repeated label keeps the last value. Example: a row with only CompanyID and CompanyName
	 * saves an empty WebServiceURL.
	 */
	private void saveCity(int pos){
		ArrayList<Field> fields = cityList.get(pos).getFields();
		int size = fields.size();
		String CompanyID = "", CompanyName = "", WebServiceURL = "";
		for (int i = 0; i < size; i++) {
			if ("CompanyID".equals(fields.get(i).getLabel())) {
				CompanyID = fields.get(i).getValue();
			} else if ("CompanyName".equals(fields.get(i)
					.getLabel())) {
				CompanyName = fields.get(i).getValue();
			} else if ("WebServiceURL".equals(fields.get(i)
					.getLabel())) {
				WebServiceURL = fields.get(i).getValue();
			}
		}
		ShareUtils.saveCity(context, CompanyID, CompanyName, WebServiceURL);
	}

	/**
	 * Shows the name read back from ShareUtils rather than the list item, so tvCity matches what
	 * was stored.
	 */
	private void selectCity(int pos){
		saveCity(pos);
		tvCity.setText(ShareUtils.getCity_cityName(context));// 选择城市名
		// A code task that cannot execute is cancelled before a new one is requested for the new
		// city.
		if (taskForVerificationCode != null
				&& !taskForVerificationCode.canExecute()) {
			taskForVerificationCode.cancel();
		}
		loadVerificationCode();
	}

	/**
	 * An empty GroupData leaves cityList and cities unchanged; afterwards cities is never null. A
	 * row with no CompanyName field leaves a null entry at its index. Example: three rows give a
	 * cities array of length 3.
	 */
	private void refreshCityList(GroupData data) {
		if (data.getRowSize() > 0) {
			cityList = data.getRows();
			cities = new String[cityList.size()];
			int size=cityList.size();
			for(int i=0; i<size; i++){
				ArrayList<Field> fields = cityList.get(i).getFields();
				int len = fields.size();
				for(int j=0; j<len; j++){
					if ("CompanyName".equals(fields.get(j).getLabel())) {
						cities[i] = fields.get(j).getValue();
						break;
					}
				}
			}
		}
		if (cities == null) {
			cities = new String[0];
		}
	}

	/**
	 * Clears the typed code and fetches a new image; with no city chosen it opens the city picker
	 * instead.
	 */
	private void reloadVerificationCode() {
		if (tvCity.getText().length() > 0) {
			edtVerificationCode.setText("");
			edtVerificationCode.requestFocus();
			loadVerificationCode();
		} else {
			DialogUtils.showToast(context, "请选择城市，否则无法获取验证码~");
			tvCity.performClick();
		}
	}

	@SuppressWarnings("deprecation")
	private void loadVerificationCode() {
		// Without a city (after trimming) no code is requested at all.
		if (tvCity.getText().toString().trim().length() > 0) {
			if (taskForVerificationCode == null
					|| taskForVerificationCode.canExecute()) {
				taskForVerificationCode = new MyAsyncTask(context) {
					@Override
					public void onPostExecute(WebResult result) {
						if (result.isSuccess()) {
							// The server result string is turned into the image by BitmapUtils; on
							// failure the image is cleared and the error handled by the result.
							Bitmap bitmap = BitmapUtils.stringtoBitmap(result
									.getResult());
							imgVerificationCode.setImageBitmap(bitmap);
						} else {
							imgVerificationCode.setImageBitmap(null);
							result.handleOtherCase(context);
						}
					}

					@SuppressWarnings("unchecked")
					@Override
					public WebResult doInBackground(WebParams... params) {
						return Approval.webClient.getValidateCodeImage();
					}
				};
				// The placeholder drawable is shown while the request runs.
				imgVerificationCode
						.setImageResource(R.drawable.approval_bg_verification_code);
				taskForVerificationCode.execute(new WebParams());
			}
		}
	}
	/**
	 * Shows the checked or unchecked drawable for the given flag.
	 */
	public static void setCheckImage(ImageView v, boolean isFlag) {
		v.setImageResource(isFlag ? R.drawable.approval_bg_checkbox_checked
				: R.drawable.approval_bg_checkbox_normal);
	}
	private void initViews() {
		titleBarTitle = (TextView) getView().findViewById(R.id.titlebar_title);
		titleBarBack = (ImageView) getView()
				.findViewById(R.id.titlebar_btn_back);

		tvCity = (TextView) getView().findViewById(R.id.tv_city);
		edtUname = (EditText) getView().findViewById(R.id.edt_uname);
		edtPwd = (EditText) getView().findViewById(R.id.edt_pwd);
		edtVerificationCode = (EditText) getView()
				.findViewById(R.id.edt_verification_code);
		imgVerificationCode = (ImageView) getView()
				.findViewById(R.id.img_verification_code);
		chkRememberPwd = (CheckBox) getView()
				.findViewById(R.id.chk_remember_pwd);
		chkTrustDevice = (CheckBox) getView()
				.findViewById(R.id.chk_trust_device);
		btnLogin = (Button) getView().findViewById(R.id.btn_login);
		chk_agree=(LinearLayout)getView().findViewById(R.id.chk_agree);
		tv_user_agreement=(TextView)getView().findViewById(R.id.tv_user_agreement);
		tv_privacy_policy=(TextView)getView().findViewById(R.id.tv_privacy_policy);
		tv_user_agreement.getPaint().setFlags(Paint. UNDERLINE_TEXT_FLAG);
		tv_privacy_policy.getPaint().setFlags(Paint. UNDERLINE_TEXT_FLAG);
		chk_agree.setOnClickListener(this);
		tv_user_agreement.setOnClickListener(this);
		tv_privacy_policy.setOnClickListener(this);

		// The agreement row's first child is the ImageView showing the state; a stored "UserAgree"
		// of "1" means agreed.
		setCheckImage((ImageView)chk_agree.getChildAt(0),"1".equals(ShareUtils.getString(context,"UserAgree")));
		titleBarTitle.setText("系统登录");
		titleBarBack.setImageResource(R.drawable.approval_ic_btn_baseinfo2);

		titleBarBack.setOnClickListener(this);
		imgVerificationCode.setOnClickListener(this);
		btnLogin.setOnClickListener(this);
		chkRememberPwd.setOnClickListener(this);
		tvCity.setOnClickListener(this);
		edtUname.setText(ShareUtils.getUser_uname(context));
		chkRememberPwd.setChecked(ShareUtils.getUser_savePwd(context));
		if (chkRememberPwd.isChecked()) {
			edtPwd.setText(ShareUtils.getUser_pwd(context));
		}
		// The saved city seeds cities with one entry so the picker works before the list loads.
		String city=ShareUtils.getCity_cityName(context);
		if(city.length() >0){
			cities = new String[]{city};
			tvCity.setText(city);
		}
		else{
			cities = new String[0];
			tvCity.setHint("请选择城市");
		}
		// Focus goes to the first empty field: user name, then password, otherwise the code.
		if (edtUname.getText().length() > 0) {
			if (edtPwd.getText().length() > 0) {
				edtVerificationCode.requestFocus();
			} else {
				edtPwd.requestFocus();
			}
		} else {
			edtUname.requestFocus();
		}
	}

	@Override
	public List<EditText> getEditList() {
		// Adds the three input fields to the base class list before returning it.
		addEditItem(edtUname);
		addEditItem(edtPwd);
		addEditItem(edtVerificationCode);
		return super.getEditList();
	}

	@Override
	public void onClick(View v) {
		if(v==chk_agree){
			// Toggles between "1" and "" in ShareUtils and redraws the check image to match.
			final boolean isFlag = !"1".equals(ShareUtils.getString(context,
					"UserAgree"));
			ShareUtils.saveString(context, "UserAgree", isFlag ? "1" : "");
			setCheckImage((ImageView)chk_agree.getChildAt(0),isFlag);
		}
		else if(v==tv_user_agreement){
			ActivityUtils.openUrl(context, ShareUtils.getString(context, "UserAgreementURL"));
		}
		else if(v==tv_privacy_policy){
			ActivityUtils.openUrl(context, ShareUtils.getString(context, "PrivacyPolicyURL"));
		}
		else {
			switch (v.getId()) {
				case R.id.titlebar_btn_back: {
					Bundle bundle = new Bundle();
					bundle.putString(AboutUsAct.PARAM_FROM, "login");
					ActivityUtils.to(context, AboutUsAct.class, bundle);
					break;
				}

				case R.id.tv_city: {
					// Falls back to the local database list if cities is still null.
					if (cities == null) {
						refreshCityList(Approval.dba.getCityList());
					}
					// The local copy and pos are captured so the dialog keeps working with the
					// array as it was when opened.
					final String[] cities = this.cities;
					final int pos = getSelectPos(tvCity.getText().toString(), cities);

					DialogUtils.showSingleChoice(context, "请选择城市", cities, pos,
							new DialogUtils.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									// Choosing the city already shown does nothing; a negative pos
									// makes any choice count as a change.
									if (pos != which) {
										selectCity(which);
									}
								}
							});
					break;
				}

				case R.id.img_verification_code: {
					reloadVerificationCode();
					break;
				}
				case R.id.btn_login: {
				final String uname = edtUname.getText().toString().trim();
				final String pwd = edtPwd.getText().toString().trim();
				String vcode = edtVerificationCode.getText().toString().trim();
				// Checks run in this order and stop at the first failure: city, user name,
				// password, code loaded, code typed, agreement.
				if (tvCity.getText().length() == 0) {
					DialogUtils.showToast(context, "请选择城市，否则后续操作将无法进行！");
					tvCity.performClick();
					break;
				}
				if (uname.length() == 0) {
					DialogUtils.showToast(context, "请输入用户名");
					edtUname.requestFocus();
					break;
				}
				if (pwd.length() == 0) {
					DialogUtils.showToast(context, "请输入密码");
					edtPwd.requestFocus();
					break;
				}

				// A loading message is shown and login refused while no code task exists or its
				// canExecute() is false.
				if (taskForVerificationCode == null
						|| !taskForVerificationCode.canExecute()) {
					DialogUtils.showToast(context, "正在加载验证码...");
					break;
				}
				if (vcode.length() == 0) {
					DialogUtils.showToast(context, "请输入验证码");
					edtVerificationCode.requestFocus();
					break;
				}
				if(!"1".equals(ShareUtils.getString(context,
						"UserAgree"))){

					DialogUtils.showDialog(context,
							"警告",
							"请认真阅读并同意《用户协议》与《隐私政策》后，再登录！",
							null);
					break;
				}
				task = new MyAsyncTask(context) {
					@Override
					public void onPostExecute(WebResult result) {
						if (result.isSuccess()) {
							// The password is stored only when "remember password" is checked;
							// otherwise an empty one replaces it.
							if (chkRememberPwd.isChecked()) {
								ShareUtils.saveUser(context, uname, pwd);
							} else {
								ShareUtils.saveUser(context, uname, "");
							}
							ShareUtils.saveUser(context, result.getResult());// 保存用户信息
							ShareUtils.saveUser_realName(context,
									result.getLoginUserName());// 保存用户真实姓名
							Approval._trust = result.isInTrustDeviceNo(context);// 检查设备是否信任

							showToast(result.getDescription());

							MainFragment._datas = result.getList();
							ActivityUtils.to(context, MainAct.class);// 登录到应用首页
							exit();
						} else {
							result.handleOtherCase(context);
							// Any failed login clears the code field and fetches a new image.
							reloadVerificationCode();
						}
					}
					@SuppressWarnings("unchecked")
					@Override
					public WebResult doInBackground(WebParams... params) {

						return Approval.webClient.getCheckLogin(params[0]);
					}
				};
				WebParams params = new WebParams();
				params.setField("UserName", uname);
				params.setField("Password", pwd);
				params.setField("ValidCode", vcode);
				// Trust is sent as "1" or "".
				params.setField("TrustDevice",
						chkTrustDevice.isChecked() ? "1" : "");// 保存信任设备
				task.setProgressDialog("正在登录中...");
				task.execute(params);
				break;
			}
				case R.id.chk_remember_pwd: {
					// Stores the checkbox state right away, separately from saving the password at
					// login.
					ShareUtils.saveUser(context, chkRememberPwd.isChecked());
					break;
				}
			}

		}
	}

	@Override
	public void onDestroy() {
		// Each of the three tasks is removed before the base class is destroyed.
		removeTask(task);
		removeTask(taskForVerificationCode);
		removeTask(taskForCity);
		super.onDestroy();
	}
}
