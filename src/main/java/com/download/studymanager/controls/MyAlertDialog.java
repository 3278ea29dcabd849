/*
 * Wraps an AlertDialog that is shown at construction with a custom style and layout. Setters fill
 * its title, icon, divider, message, extra content and buttons. Buttons are built in code and
 * placed in a row, and the Drawable methods later restyle or hide them. The remaining methods pass
 * straight through to the wrapped dialog.
 */
package com.download.studymanager.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.download.studymanager.R;

public class MyAlertDialog {
	private AlertDialog ad;
	private ImageView icon;
	private ImageView fenge;
	private TextView titleView;
	private TextView messageView;
	private Button positiveButton;
	private Button negativeButton;
	private LinearLayout buttonLayout;
	private LinearLayout view;
	private Context context;
	private ProgressBar titlepro;

	public MyAlertDialog(Context context) {
		this.context = context;
		try {
			ad = new AlertDialog.Builder(context,R.style.fullscreen_dialog).create();
			// show() runs before setContentView, so the dialog is visible as soon as it is
			// constructed, and the custom layout replaces the builder's default content.
			ad.show();
			Window window = ad.getWindow();
			window.setContentView(R.layout.custom_dialog_view);
			titleView = (TextView) window.findViewById(R.id.title);
			messageView = (TextView) window.findViewById(R.id.message);
			buttonLayout = (LinearLayout) window.findViewById(R.id.buttonLayout);
			view = (LinearLayout) window.findViewById(R.id.view);
			icon = (ImageView) window.findViewById(R.id.icon);
			fenge = (ImageView) window.findViewById(R.id.fengeimg);
			titlepro = (ProgressBar) window.findViewById(R.id.titlepro);
			titlepro.setVisibility(View.GONE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * state is a View visibility constant such as View.GONE or View.VISIBLE, and the view is only
	 * touched when it differs.
	 */
	public void setTitleProgressBar(int state) {
		if(titlepro.getVisibility() != state)
			titlepro.setVisibility(state);
	}
	
	public void setFenge(int resId) {
		fenge.setBackgroundResource(resId);
	}

	public void setTitle(int id) {
		titleView.setText(id);
	}

	public void setCancelable(boolean cancleable) {
		ad.setCancelable(cancleable);
	}

	public void setIcon(int resId) {
		icon.setImageResource(resId);
	}

	/**
	 * Hides the message text and appends v to the content container. Several calls stack several
	 * views, and setMessage(int) shows the text again.
	 */
	public void setView(View v) {
		if(messageView.getVisibility() == View.VISIBLE)
			messageView.setVisibility(View.GONE);
		view.addView(v);
	}

	public void setTitle(String title, int color) {
		// A color of -1, which is opaque white as an ARGB int, leaves the current color in place.
		if (color != -1) {
			titleView.setTextColor(color);
		}
		titleView.setText(title);
	}

	public void setMessage(int id) {
		if(messageView.getVisibility() == View.GONE)
			messageView.setVisibility(View.VISIBLE);
		messageView.setText(id);
	}
	/**
	 * Unlike setMessage(int), this does not make a hidden message view visible again, so after
	 * setView the text stays hidden.
	 */
	public void setMessage(String msgStr) {
		messageView.setText(msgStr);
	}

	public void setPositiveButton(String text, int resId, View.OnClickListener listener) {
		positiveButton = new Button(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		positiveButton.setLayoutParams(lp);
		positiveButton.setBackgroundResource(resId);
		positiveButton.setText(text);
		// -1 is opaque white text, and size 20 is in scaled pixels.
		positiveButton.setTextColor(-1);
		positiveButton.setTextSize(20);
		positiveButton.setOnClickListener(listener);
		// Inserting at index 1 puts this button after the first child with a 20-pixel left margin,
		// and an empty row simply gets it appended. Negative then positive gives [negative,
		// positive]; positive then negative gives [positive, negative], because setNegativeButton
		// always appends.
		if (buttonLayout.getChildCount() > 0) {
			lp.setMargins(20, 0, 0, 0);
			positiveButton.setLayoutParams(lp);
			buttonLayout.addView(positiveButton, 1);
		} else {
			positiveButton.setLayoutParams(lp);
			buttonLayout.addView(positiveButton);
		}
	}

	/**
	 * function : change the positiveButton's background
	 * @param resId : -1 means no display the button
	 */
	public void setPositiveButtonDrawable(int resId) {
		// Does nothing if setPositiveButton was never called. Any id other than -1 shows the
		// button again with that background.
		if (positiveButton != null) {
			if (resId == -1) {
				positiveButton.setVisibility(View.GONE);
			} else {
				positiveButton.setVisibility(View.VISIBLE);
				positiveButton.setBackgroundResource(resId);
			}
		}
	}

	public void setNegativeButton(String text, int resId, View.OnClickListener listener) {
		negativeButton = new Button(context);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		negativeButton.setLayoutParams(lp);
		negativeButton.setBackgroundResource(resId);
		negativeButton.setText(text);
		negativeButton.setTextColor(-1);
		negativeButton.setTextSize(20);
		negativeButton.setOnClickListener(listener);
		// Always appended with no margin, so its place depends on whether the positive button was
		// added first.
		buttonLayout.addView(negativeButton);
	}

	public void setNegativeButtonDrawable(int resId) {
		if (negativeButton != null) {
			if (resId == -1) {
				negativeButton.setVisibility(View.GONE);
			} else {
				negativeButton.setVisibility(View.VISIBLE);
				negativeButton.setBackgroundResource(resId);
			}
		}
	}

	public void setOnKeyListener(DialogInterface.OnKeyListener onKeyListener) {
		ad.setOnKeyListener(onKeyListener);
	}

	public void setOnDismissLisitener(DialogInterface.OnDismissListener onDismissListener) {
		ad.setOnDismissListener(onDismissListener);
	}

	public void dismiss() {
		ad.dismiss();
	}

	public void show() {
		ad.show();
	}

	public boolean isShowing() {
		return ad.isShowing();
	}
}
