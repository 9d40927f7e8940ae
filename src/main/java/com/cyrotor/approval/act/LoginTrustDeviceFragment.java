package com.cyrotor.approval.act;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotor.approval.Approval;
import com.cyrotor.approval.R;
import com.cyrotor.approval.async.MyAsyncTask;
import com.cyrotor.approval.buildin.BaseFragment;
import com.cyrotor.approval.utils.DialogUtils;
import com.cyrotor.approval.utils.ShareUtils;
import com.cyrotor.approval.web.WebParams;
import com.cyrotor.approval.web.WebResult;

import java.util.List;

/**
 * Asks for user name and password to trust or untrust this device, depending on the static _trust
 * flag. initViews uses the flag for the title and fills in the saved user name. The confirm button
 * checks both fields and then runs a background getDeviceTrustVerify call. On success it sets
 * Approval._trust, sets AboutUsFragment._trust_operation_success and exits; on failure the result
 * handles the error.
 */
public class LoginTrustDeviceFragment extends BaseFragment {
	private TextView titleBarTitle;
	private ImageView titleBarBack;
	private EditText edtUname;
	private EditText edtPwd;
	private Button btnConfirm;

	private MyAsyncTask task;

	/**
	 * Must be set before the fragment's views are built, because both the title and the request
	 * read it.
	 */
	public static boolean _trust;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.approval_login_trust_device, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		initViews();
	}

	private void initViews() {
		titleBarTitle = (TextView) getView().findViewById(R.id.titlebar_title);
		titleBarBack = (ImageView) getView()
				.findViewById(R.id.titlebar_btn_back);

		edtUname = (EditText) getView().findViewById(R.id.edt_uname);
		edtPwd = (EditText) getView().findViewById(R.id.edt_pwd);
		btnConfirm = (Button) getView().findViewById(R.id.btn_confirm);

		// The title is chosen from _trust when the views are built.
		titleBarTitle.setText(_trust ? "信任" : "取消信任");
		titleBarBack.setOnClickListener(this);
		titleBarBack.setVisibility(View.VISIBLE);
		btnConfirm.setOnClickListener(this);
		edtUname.setText(ShareUtils.getUser_uname(context));
		edtPwd.requestFocus();
	}

	@Override
	public List<EditText> getEditList() {
		// Only the password field is added here; the user name comes prefilled.
		addEditItem(edtPwd);
		return super.getEditList();
	}

	private void trustDevice(final String uname, final String pwd,
			final boolean trust) {
		// uname, pwd and trust are captured by the task, so the WebParams passed to execute stays
		// empty.
		task = new MyAsyncTask(context) {
			@Override
			public void onPostExecute(WebResult result) {
				if (result.isSuccess()) {
					// Approval._trust changes only after the server confirms.
					Approval._trust = trust;
					DialogUtils.showToast(context, result.getDescription());
					AboutUsFragment._trust_operation_success = true;
					exit();
				} else {
					result.handleOtherCase(context);
				}
			}

			@SuppressWarnings("unchecked")
			@Override
			public WebResult doInBackground(WebParams... params) {
				return Approval.webClient
						.getDeviceTrustVerify(uname, pwd, trust);
			}
		};
		task.setProgressDialog(trust ? "正在信任此设备..." : "正在取消信任...");
		WebParams params = new WebParams();
		task.execute(params);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_confirm: {
			final String uname = edtUname.getText().toString().trim();
			final String pwd = edtPwd.getText().toString().trim();
			// Both fields are required; the method returns and focuses the first empty field
			// without sending a request.
			if (uname.length() == 0) {
				DialogUtils.showToast(context, "请输入用户名");
				edtUname.requestFocus();
				return;
			}
			if (pwd.length() == 0) {
				DialogUtils.showToast(context, "请输入密码");
				edtPwd.requestFocus();
				return;
			}

			trustDevice(uname, pwd, _trust);
			break;
		}

		case R.id.titlebar_btn_back:
			exit();
			break;
		}
	}

	@Override
	public void onDestroy() {
		removeTask(task);
		super.onDestroy();
	}
}
