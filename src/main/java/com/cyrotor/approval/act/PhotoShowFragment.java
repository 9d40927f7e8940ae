/*
 * Displays one attachment image as a page of PhotoShowAct, with a multi-touch listener on the
 * ImageView. refresh, which the activity calls when the page becomes current, runs loadImage.
 * loadImage builds a new MyAsyncTaskForImage, registers a callback that puts the loaded bitmap
 * into the ImageView, and sets its progress text and non-thumbnail mode.
 */
package com.cyrotor.approval.act;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyrotor.approval.R;
import com.cyrotor.approval.async.MyAsyncTaskForImage;
import com.cyrotor.approval.buildin.BaseFragment;
import com.cyrotor.approval.buildin.MulitPointTouchListener;

/**
 * 附件图片显示
 */
public class PhotoShowFragment extends BaseFragment
{
	private ImageView ivImg;

	// 后台操作变量
	private MyAsyncTaskForImage task = null;

	/**
	 * A public no-argument constructor lets the fragment manager recreate the fragment by
	 * reflection.
	 */
	public PhotoShowFragment()
	{
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.approval_photo_show_detail, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		// The view lookup waits for onActivityCreated so that getView() is set.
		initViews();
	}

	/**
	 * 初始化定义变量
	 */
	private void initViews()
	{
		ivImg = (ImageView) getView().findViewById(R.id.iv_img);
		ivImg.setOnTouchListener(new MulitPointTouchListener());

		ivImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
			}
		});
	}

	@Override
	public void refresh()
	{
		loadImage();
	}

	private void loadImage()
	{
		// Each call builds a new task and replaces the reference. ivImg must already be bound by
		// initViews before the callback sets the bitmap.
		task = new MyAsyncTaskForImage(context);
		task.setCallBak(new MyAsyncTaskForImage.CallBack() {
			@Override
			public void imageLoaded(Bitmap map)
			{
				ivImg.setImageBitmap(map);
			}
		});
		task.setProgressDialog("正在加载图片...");
		task.setThumbnail(false);

	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

}
