package com.download.studymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import android.os.Environment;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.download.service.StudyService;
import com.download.studymanager.download.DbHelper;
import com.download.studymanager.download.DownItem;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    private ActivityController<MainActivity> main;

    @After
    public void stop() {
        TestHost.server.throttleBytesPerSecond = 0;
        if (main != null) {
            TestHost.stopApp(main);
        }
    }

    private View find(int id) {
        return main.get().findViewById(id);
    }

    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        return TestHost.idleUntil(condition, 20000);
    }

    private static void pause(long ms) throws Exception {
        TestHost.idleUntil(() -> false, ms);
    }

    private DownItem coachItem(int position) {
        return (DownItem) TestHost.coachGrid(main).getAdapter().getItem(position);
    }

    /** Taps the download button of a coach grid row. */
    private void tapCoachButton(int position) throws Exception {
        GridView grid = TestHost.coachGrid(main);
        TestHost.idleUntil(() -> grid.getChildCount() > position, 2000);
        grid.getChildAt(position).findViewById(R.id.download_book_info_item_download_btn).performClick();
        pause(250); // the buttons ignore a second tap within 200 ms
    }

    @Test
    public void downloadingScreenListsTasksAndDeletesTheSelected() throws Exception {
        main = TestHost.startApp();
        DownItem paused = coachItem(0);
        DownItem running = coachItem(1);
        TestHost.server.throttleBytesPerSecond = 4096;
        tapCoachButton(0);
        assertTrue(waitFor(() -> paused.status == 1));
        tapCoachButton(0);
        assertTrue(waitFor(() -> paused.status == 3));
        pause(1000);
        tapCoachButton(1);
        assertTrue(waitFor(() -> running.status == 1));

        find(R.id.download).performClick();
        assertTrue(waitFor(() -> find(R.id.downloading_gridview) != null
                && ((GridView) find(R.id.downloading_gridview)).getChildCount() == 2));
        GridView list = (GridView) find(R.id.downloading_gridview);
        String rows = "";
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            rows += ((TextView) row.findViewById(R.id.bookName)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.downprogress)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.downspeed)).getText() + "\n";
        }
        assertTrue(rows, rows.contains(paused.fileName + "|") && rows.contains(running.fileName + "|"));
        assertTrue(rows, rows.matches("(?s)([^|]+\\|[0-9.]+[KM]?B/[0-9.]+KB\\|[0-9.]+K?B?/s\\n){2}"));

        find(R.id.edit_download).performClick();
        assertEquals(View.VISIBLE, find(R.id.all_select_downloadbook).getVisibility());
        pause(600); // a refresh posted before edit mode would clear the ticks
        find(R.id.all_select_downloadbook).performClick();
        find(R.id.delete_downloadbook).performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        LinearLayout buttons = (LinearLayout) ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.buttonLayout);
        buttons.getChildAt(0).performClick(); // yes

        DbHelper db = ((StudyService.StuManBinder) TestHost.service.get().onBind(null)).getDbHelper();
        assertTrue(waitFor(() -> db.findUnFinishedTasksForUI("").isEmpty()));
        assertTrue(waitFor(() -> ((GridView) find(R.id.downloading_gridview)).getAdapter().getCount() == 0));
        File root = Environment.getExternalStorageDirectory();
        assertFalse(new File(root, paused.machine_url + "/" + paused.fileName + ".tmp").exists());
        assertFalse(new File(root, running.machine_url + "/" + running.fileName + ".tmp").exists());
    }
}
