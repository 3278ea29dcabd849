/*
 * Builds a small centered dialog with a dimmed background that touch and back cannot cancel, and
 * runs its frame animation only while it is shown; callers must call dismiss to close it.
 */
package com.download.studymanager;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 自定义loading dialog
 */
public class LoadingDialog {

	Context mContext;
	private Dialog mDialog;
	public ImageView img;
	public TextView tv_info;
	public AnimationDrawable anim;
	public LoadingDialog(Context context) {
		mContext = context;
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_loading, null);
		view.setEnabled(false); // 防止selector等焦点变化
		view.setClickable(false); // 防止selector等焦点变化
		mDialog = new Dialog(context, R.style.customDialog);
		mDialog.setContentView(view);
		mDialog.setCanceledOnTouchOutside(false);
		mDialog.setCancelable(false);
		mDialog.getWindow().getAttributes().gravity = Gravity.CENTER;
		img = (ImageView) view.findViewById(R.id.progressBar);
		// The layout's progressBar image must carry an AnimationDrawable, or this cast throws
		// while the dialog is built.
		anim = (AnimationDrawable) img.getDrawable();
		tv_info = (TextView) view.findViewById(R.id.tipTextView);

		// 设置窗口属性
		WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
		lp.dimAmount = 0.6f; // 窗口背景变暗程度
		lp.y = 0; // 垂直方向不偏移
		// Width and height are both 120 dp converted to pixels by DisplayUtils, so the box is
		// square.
		lp.width = DisplayUtils.dip2px(context, 120); // dialog 的宽和高
		lp.height = DisplayUtils.dip2px(context, 120); // dialog 的宽和高
		mDialog.getWindow().setAttributes(lp);
	}

	/**
	 * 显示Dialog
	 */
	public void show() {
		mDialog.show();
		anim.start();
	}

	/**
	 * 关闭对话框
	 */
	public void dismiss() {
		mDialog.dismiss();
		anim.stop();
	}

	/**
	 * 判断控件是否处于显示状态
	 */
	public boolean isShowing() {
		return mDialog.isShowing();
	}
}
