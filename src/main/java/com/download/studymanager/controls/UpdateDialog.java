/*
 * Wraps a Dialog using the update_config layout. Callers fill tv_msg, attach a listener to tv_sure
 * and then call show.
 */
package com.download.studymanager.controls;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.download.studymanager.R;

/**
 * Tells that the app must be updated; its button opens the update.
 */
public class UpdateDialog {

    public TextView tv_msg;
    public TextView tv_sure;
    private final Dialog mDialog;

    public UpdateDialog(Context context) {
        mDialog = new Dialog(context, R.style.customDialog);
        mDialog.setContentView(R.layout.update_config);
        // Neither the back key nor a tap outside closes it, so only a call to dismiss in code
        // removes it.
        mDialog.setCancelable(false);
        tv_msg = (TextView) mDialog.findViewById(R.id.tv_msg);
        tv_sure = (TextView) mDialog.findViewById(R.id.update_dialog_ll_sure);
    }

    public void show() {
        mDialog.show();
    }

    public void dismiss() {
        mDialog.dismiss();
    }
}
