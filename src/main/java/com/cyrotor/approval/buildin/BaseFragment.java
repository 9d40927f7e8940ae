package com.cyrotor.approval.buildin;

import android.content.Context;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.cyrotor.approval.async.MyAsyncTask;
import com.cyrotor.approval.utils.ActivityUtils;
import com.cyrotor.approval.utils.DialogUtils;
import com.cyrotor.approval.utils.MyUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the app's fragments; context is the activity the fragment is attached to.
 */
public class BaseFragment extends Fragment implements View.OnClickListener {
	protected Context context;
	private List<EditText> editList = new ArrayList<EditText>();

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		this.context = context;
	}

	public void exit() {
		if (getActivity() != null) {
			getActivity().finish();
		}
	}

	/** Cancels the task when it is running. */
	public void removeTask(MyAsyncTask task) {
		if (task != null && !task.canExecute()) {
			task.cancel();
		}
	}

	/** Loads the fragment's data again. */
	public void refresh() {
	}

	/** False when the fragment keeps the user on the screen (the back key is swallowed). */
	public boolean isOK() {
		return true;
	}

	/** The fields a touch outside of hides the keyboard for. */
	public List<EditText> getEditList() {
		return editList;
	}

	public void addEditItem(EditText edit) {
		if (edit != null && !editList.contains(edit)) {
			editList.add(edit);
		}
	}

	public void showToast(String text) {
		DialogUtils.showToast(context, text);
	}

	public void closeInputMethod() {
		if (getActivity() != null) {
			ActivityUtils.closeInputMethod(getActivity());
		}
	}

	public int getSelectPos(String value, String[] data) {
		return MyUtils.getSelectPos(value, data);
	}

	@Override
	public void onClick(View v) {
	}
}
