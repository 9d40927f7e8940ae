package com.cyrotor.approval.utils;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import com.cyrotor.approval.R;

/**
 * 对系统提示框的封装
 */
public class DialogUtils {
	
	/**
	 * 对Toast的一个简单的封装
	 * @param context
	 * @param text
	 */
	public static void showToast(Context context,String text) {
		// Null or empty text shows nothing.
		if(text != null && text.length() > 0)
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * 显示正在加载提示框，点击外部不能取消
	 * @param context
	 * @param text
	 * @return
	 */
	public static ProgressDialog showProgressDialogCannotCancel(Context context,String title,String text) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		if(title != null){
			progressDialog.setTitle(title);
		}
		if(text != null){
			progressDialog.setMessage(text);
		}
		// Only outside touches are blocked; the back key can still cancel because setCancelable is
		// left at its default.
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		return progressDialog;
	}
	
	/**
	 * 显示正在加载提示框，可以取消
	 * @param context
	 * @param text
	 * @return
	 */
	public static ProgressDialog showProgressDialog(Context context,String title,String text,OnDismissListener onLis) {
		ProgressDialog progressDialog = new ProgressDialog(context);
		if(title != null){
			progressDialog.setTitle(title);
		}
		if(text != null){
			progressDialog.setMessage(text);
		}
		if(onLis != null){
			// The dismiss listener fires on any dismissal, whether dismiss() was called or the
			// user cancelled.
			progressDialog.setOnDismissListener(onLis);
		}
		progressDialog.show();
		return progressDialog;
	}

	/**
	 * 显示提示
	 * @param context
	 * @param title
	 * @param message
	 * @param onPositiveClickLis 确定点击回调
	 * @param onCancelLis 取消点击回调
	 */
	public static void showDialog(Context context,String title,String message,OnClickListener onPositiveClickLis,OnClickListener onCancelLis) {
		//当点击“可”后的处理  添加一个操作按钮
		new AlertDialog.Builder(context)
		.setTitle(title)  
		.setMessage(message)  
		.setPositiveButton("确定", onPositiveClickLis) 
		.setNegativeButton("取消", onCancelLis)
		.create().show();
	}
	
	/**
	 * 显示提示
	 * @param context
	 * @param title
	 * @param message
	 * @param onClickLis 点击回调
	 */
	public static void showDialog(Context context,String title,String message,OnClickListener onClickLis) {
		//当点击“可”后的处理  添加一个操作按钮
		new AlertDialog.Builder(context)
		.setTitle(title)  
		.setMessage(message)  
		.setPositiveButton("关闭", onClickLis) 
		.create().show();
	}
	
	/**
	 * 显示提示
	 * @param context
	 * @param title
	 * @param message
	 * @param onClickLis 点击回调(无论是点击了，还是取消了，都会回调)
	 */
	public static void showDialogAbsolute(Context context,String title,String message,final OnClickListener onClickLis) {
		//当点击“可”后的处理  添加一个操作按钮
		new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton("确定", onClickLis)
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				//点取消也按确定执行
				if(onClickLis != null){
					// A cancel by back key or outside touch is reported as BUTTON_POSITIVE, so the
					// listener cannot tell it from a press of 确定. It must handle both the same
					// way.
					onClickLis.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
				}
			}
		})
		.create().show();
	}
	
	/**
	 * 显示复选框
	 * @param context
	 * @param title
	 * @param items
	 * @param isSelecteds
	 */
	public static void showCheckBox(Context context,String title,String[] items,boolean[] isSelecteds) {
		// With no listener, the dialog writes each toggle back into isSelecteds, which must be as
		// long as items. Callers read the choices from that array.
		new AlertDialog.Builder(context).setTitle(title)
		.setMultiChoiceItems(items, isSelecteds, null)
		.setPositiveButton("确定", null)
		.setNegativeButton("取消", null)
		.show();
	}
	
	/**
	 * 显示单选框
	 * @param context
	 * @param title
	 * @param items
	 * @param defChoiceItem
	 * @param onClickListener
	 */
	public static void showSingleChoice(Context context,String title,String[] items,int defChoiceItem,final DialogInterface.OnClickListener onClickListener) {
		// which is the index into items, and defChoiceItem -1 preselects nothing.
		new AlertDialog.Builder(context).setTitle(title).setIcon(android.R.drawable.ic_dialog_info)
		.setSingleChoiceItems(items, defChoiceItem, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { // which 是被选中的位置
				if(onClickListener != null) {
					// The dialog closes after the callback returns, whatever the callback does.
					onClickListener.onClick(dialog, which);
				}
				//可以不关闭
				dialog.dismiss();
			}
		})
		.setNegativeButton("取消", null).show();
	}
	
	/**
	 * 显示单选框(使用自定义的单选样式)
	 * @param context
	 * @param title
	 * @param items
	 * @param defChoiceItem
	 * @param onClickListener
	 */
	public static void showMySingleChoice(Context context,String title,String[] items,int defChoiceItem,final DialogInterface.OnClickListener onClickListener) {
		// Same behaviour as showSingleChoice; only the theme wrapper differs.
		new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialog__SingleChoice)).setTitle(title).setIcon(android.R.drawable.ic_dialog_info)
		.setSingleChoiceItems(items, defChoiceItem, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) { // which 是被选中的位置
				if(onClickListener != null) {
					onClickListener.onClick(dialog, which);
				}
				//可以不关闭
				dialog.dismiss();
			}
		}).setNegativeButton("取消", null).show();
	}

	/**
	 * 显示列表选择框
	 * @param context
	 * @param title
	 * @param items
	 * @param onClickListener
	 */
	public static void showSingleChoice(Context context,String title,String[] items,final DialogInterface.OnClickListener onClickListener) {
		// Plain items show no radio state, so a single tap both picks and closes.
		new AlertDialog.Builder(context).setTitle(title).setIcon(android.R.drawable.ic_dialog_info)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) { // which 是被选中的位置
						if(onClickListener != null) {
							onClickListener.onClick(dialog, which);
						}
						//可以不关闭
						dialog.dismiss();
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * 提示框关闭的回调
	 */
	public static interface OnDismissListener extends DialogInterface.OnDismissListener{
		
	}
	
	/**
	 * 选择框点击的回调
	 */
	public static interface OnClickListener extends DialogInterface.OnClickListener{
		
	}

}
