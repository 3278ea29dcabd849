/*
 * Popup showing a downloaded file's details. The constructor inflates the downloaded_popup layout
 * into a MyAlertDialog and adds buttons that carry only a background image. showBookMessageDialog
 * fills the text fields, title, icon and button images before showing it. Because MyAlertDialog
 * shows itself when built, the dialog is already visible once this object is constructed. The
 * negative button sends message 57 to the given handler before closing; the positive one only
 * closes.
 */
package com.download.studymanager.controls;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.download.studymanager.R;

/**
 *
 * <p>
 * Title: bookMessageDialog
 * </p>
 *         <p>
 *  shows book info
 * </p>
 *
 */
public class bookMessageDialog {
	private MyAlertDialog messageDialog;
	private View alertParent;
    private TextView txtFileName = null;
    private TextView txtFileSize = null;
    private TextView txtDownTime = null;
    private TextView txtSaveUrl = null;
    private TextView txtPubCmp = null;
    private TextView txtPubInfo = null;
    private TextView txtTeacher = null;
    private Context context;
    private Handler handler;
    /**
     *
     * @param context
     * @param handler
     * @param fengeImg
     *                -1 means using the default img
     * @param negativeBtn
     *                -1 means no negative button
     * @param positiveBtn
     *                -1 means no positive button
     */
	public bookMessageDialog(
                                 Context context,
                                 Handler handler,
                                 int fengeImg,
                                 int negativeBtn,
                                 int positiveBtn
                                 ) {

        this.handler=handler;
		this.context=context;

        // Inflated with no parent; MyAlertDialog.setView attaches it below.
        alertParent = LayoutInflater.from(context).inflate(
                R.layout.downloaded_popup,
                null);

        txtFileName = (TextView) alertParent.findViewById(R.id.txtFileName);

        txtFileSize = (TextView) alertParent.findViewById(R.id.txtFileSize);
        txtDownTime = (TextView) alertParent.findViewById(R.id.txtDownloadTime);
        txtSaveUrl = (TextView) alertParent.findViewById(R.id.txtDownloadSaveUrl);
        txtPubCmp = (TextView) alertParent.findViewById(R.id.txtPubCompany);
        txtPubInfo = (TextView) alertParent.findViewById(R.id.txtPubInfo);
        txtTeacher = (TextView) alertParent.findViewById(R.id.txtTeacher);


        if(messageDialog==null){
            messageDialog = new MyAlertDialog(context);
            // setView hides the dialog's own message text and puts the popup layout in the content
            // area.
            messageDialog.setView(alertParent);
            messageDialog.setIcon(R.drawable.smallmodule19);
            // This title is replaced by the one passed to showBookMessageDialog.
            messageDialog.setTitle("文件信息",context.getResources().getColor(R.color.dialog_bookmessage));
            if(fengeImg != -1)
                messageDialog.setFenge(fengeImg);
            if(negativeBtn != -1){
                messageDialog.setNegativeButton("", negativeBtn,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The handler receives message code 57 before the dialog is
                                // dismissed.
                                Utils.sendMessageWithDetails(bookMessageDialog.this.handler,57,null,0, 0,0);
                                messageDialog.dismiss();
                            }
                        });
            }
            if(positiveBtn != -1)
            {
                // Added after the negative button, so MyAlertDialog places it second with a
                // 20-pixel gap; without a negative button it is the only child.
                messageDialog.setPositiveButton("", positiveBtn, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                messageDialog.dismiss();
                            }
                        });
            }

        }

    }

	/**
	 * 	<p>
	 * 		show the dialog
	 * 	</p>
	 * @param buttonMes
	 * @param negativeBtn
	 *            -1 hides the negative button
	 * @param positiveBtn
	 *            -1 hides the positive button
	 * @param bookName
	 * @param saveUrl
	 * @param fileSize
	 * @param downloadTime
	 * @param pubCmp
	 * @param pubInfo
	 * @param teacher
	 * @param title
	 * @param iconId
	 */
    public void showBookMessageDialog(String buttonMes, int negativeBtn,
                                      int positiveBtn, String bookName, String saveUrl, String fileSize,
                                      String downloadTime, String pubCmp, String pubInfo, String teacher,
                                      String title, int iconId) {
        txtFileName.setText(bookName);
        txtFileSize.setText(fileSize);
        txtDownTime.setText(downloadTime);
        txtSaveUrl.setText(saveUrl);
        txtPubCmp.setText(pubCmp);
        txtPubInfo.setText(pubInfo);
        txtTeacher.setText(teacher);
        messageDialog.setIcon(iconId);
        messageDialog.setTitle(title,context.getResources().getColor(R.color.dialog_bookmessage));
        // -1 hides a button and any other id shows it with that image. A button skipped in the
        // constructor stays absent, because the Drawable setters do nothing without one.
        messageDialog.setNegativeButtonDrawable(negativeBtn);
        messageDialog.setPositiveButtonDrawable(positiveBtn);
        // show() is skipped if the dialog is already up, which it is right after construction
        // until dismissed.
        if(!messageDialog.isShowing()){
            messageDialog.show();
        }
    }

	public void dismissDialog(){
		this.messageDialog.dismiss();
	}

	public void showDialog(){
		this.messageDialog.show();
	}

	public boolean isDialogShow(){
		return messageDialog.isShowing();
	}

}
