/*
 * Exercises three custom views on a bare Robolectric activity: MyProgress's percentage text,
 * DownloadingAdapter's per-row start and stop buttons, and bookMessageDialog's fields and negative
 * button, which reports back through a Handler.
 */
package com.download.studymanager.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.download.studymanager.DownloadingAdapter;
import com.download.studymanager.R;

@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

    /**
     * A field initializer, so JUnit builds a fresh activity for each test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void progressShowsWholePercentOfItsMax() {
        MyProgress progress = new MyProgress(activity, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(200);
        progress.setProgress(37);
        // 37 of 200 is 18.5 percent, shown as 18%: the fraction is cut down to a whole number.
        assertEquals("18%", progress.text);
        // Laying out and drawing onto a real bitmap runs the draw path with the text; no pixel is
        // checked.
        progress.layout(0, 0, 600, 60);
        progress.draw(new Canvas(Bitmap.createBitmap(600, 60, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void downloadingAdapterShowsThreeRowsWhoseButtonsToggleStartAndStopEachOnItsOwn() {
        // The list passed in is empty, yet the adapter reports three rows.
        DownloadingAdapter adapter = new DownloadingAdapter(activity, new ArrayList<String>());
        assertEquals(3, adapter.getCount());
        FrameLayout parent = new FrameLayout(activity);
        Button first = (Button) adapter.getView(0, null, parent).findViewById(R.id.download_list_item_state_btn);
        Button second = (Button) adapter.getView(1, null, parent).findViewById(R.id.download_list_item_state_btn);

        // Each click flips only its own button's background between the state and stop drawables:
        // the second button's click leaves the first stopped, and the first's next click returns
        // it to the state drawable.
        first.performClick();
        assertEquals(R.drawable.download_button_state_stop, shadowOf(first.getBackground()).getCreatedFromResId());
        second.performClick();
        assertEquals(R.drawable.download_button_state_stop, shadowOf(second.getBackground()).getCreatedFromResId());
        first.performClick();
        assertEquals(R.drawable.download_button_state, shadowOf(first.getBackground()).getCreatedFromResId());
    }

    @Test
    public void bookMessageDialogShowsTheBookAndItsNegativeButtonTellsTheHandler() {
        // A one-slot array lets the anonymous handler hand the message back to the test.
        final Message[] received = new Message[1];
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles a message after dispatch, which would clear
                // its fields.
                received[0] = Message.obtain(msg);
            }
        };
        bookMessageDialog dialog = new bookMessageDialog(activity, handler, -1, R.drawable.dialog_btn_back,
                R.drawable.dialog_btn_yes);
        // Of these arguments, the asserts below read back the file name, publisher and title
        // fields.
        dialog.showBookMessageDialog("", R.drawable.dialog_btn_back, R.drawable.dialog_btn_yes, "七年级数学上册同步练.fte",
                "/sdcard/五三全练/七年级数学上册同步练.fte", "146.48KB", "2017-07-14", "人民教育出版社",
                "2016年06月第01版", "暂无信息", "文件信息", R.drawable.smallmodule01);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isDialogShow());
        assertEquals("七年级数学上册同步练.fte", ((TextView) shown.findViewById(R.id.txtFileName)).getText().toString());
        assertEquals("人民教育出版社", ((TextView) shown.findViewById(R.id.txtPubCompany)).getText().toString());
        assertEquals("文件信息", ((TextView) shown.findViewById(R.id.title)).getText().toString());

        View negative = ((LinearLayout) shown.findViewById(R.id.buttonLayout)).getChildAt(0);
        negative.performClick();
        // The click posts its message; idling the main looper delivers it to the handler.
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button sends what 57 and also closes the dialog.
        assertEquals(57, received[0].what);
        assertFalse(dialog.isDialogShow());
    }
}
