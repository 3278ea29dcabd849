/*
 * Wraps a Dialog that uses the customDialog style and the dialog_ll layout. Callers attach click
 * listeners to the two public TextViews. The Dialog itself stays private, so show and dismiss are
 * the only ways to control it.
 */
package com.download.studymanager;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

/**
 * Warns that a download would use mobile data, and asks to go on.
 */
public class LLDialog {

    public TextView mText_sure;
    public TextView mText_cancel;
    private final Dialog mDialog;

    public LLDialog(Context context) {
        mDialog = new Dialog(context, R.style.customDialog);
        mDialog.setContentView(R.layout.dialog_ll);
        mText_sure = (TextView) mDialog.findViewById(R.id.update_dialog_ll_sure);
        mText_cancel = (TextView) mDialog.findViewById(R.id.update_dialog_ll_cancel);
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
