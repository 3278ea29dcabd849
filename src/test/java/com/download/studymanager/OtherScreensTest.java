package com.download.studymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.download.service.StudyService;
import com.download.studymanager.download.DbHelper;
import com.download.studymanager.download.DownItem;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

    /**
     * Set only by tests that start the app; while it is null, stop() has nothing to end.
     */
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

    /**
     * Caps each wait at 20 seconds; callers assert on the result, so a timeout fails the test
     * rather than hanging it.
     */
    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        return TestHost.idleUntil(condition, 20000);
    }

    private static void pause(long ms) throws Exception {
        // A condition that never holds makes idleUntil run the looper for the whole span and
        // return false, which is ignored here.
        TestHost.idleUntil(() -> false, ms);
    }

    private DownItem coachItem(int position) {
        // Reads the entry behind a grid position from the adapter, so later polls of its status
        // field see the app's changes to that item.
        return (DownItem) TestHost.coachGrid(main).getAdapter().getItem(position);
    }

    /** Taps the download button of a coach grid row. */
    private void tapCoachButton(int position) throws Exception {
        GridView grid = TestHost.coachGrid(main);
        // Rows may not be laid out yet right after the grid is filled, so this waits up to 2
        // seconds for the row to exist.
        TestHost.idleUntil(() -> grid.getChildCount() > position, 2000);
        grid.getChildAt(position).findViewById(R.id.download_book_info_item_download_btn).performClick();
        pause(250); // the buttons ignore a second tap within 200 ms
    }

    /** Opens the download manager on its downloading list and waits for that many rows. */
    private GridView openDownloadingScreen(int rows) throws Exception {
        // The wait needs both the grid to exist and exactly the expected row count, since a
        // partial list would make later getChildAt calls pick the wrong row.
        find(R.id.download).performClick();
        assertTrue(waitFor(() -> find(R.id.downloading_gridview) != null
                && ((GridView) find(R.id.downloading_gridview)).getChildCount() == rows));
        return (GridView) find(R.id.downloading_gridview);
    }

    @Test
    public void downloadingScreenListsTasksAndDeletesTheSelected() throws Exception {
        main = TestHost.startApp();
        DownItem paused = coachItem(0);
        DownItem running = coachItem(1);
        // At 4096 bytes per second a download stays in progress long enough for the taps below to
        // catch it midway.
        TestHost.server.throttleBytesPerSecond = 4096;
        tapCoachButton(0);
        // The first tap starts the item (status 1) and a second tap on the same button is expected
        // to bring it to status 3, leaving one stopped and one running task.
        assertTrue(waitFor(() -> paused.status == 1));
        tapCoachButton(0);
        assertTrue(waitFor(() -> paused.status == 3));
        pause(1000);
        tapCoachButton(1);
        assertTrue(waitFor(() -> running.status == 1));

        GridView list = openDownloadingScreen(2);
        // Each row is flattened to name|progress|speed, so a failing assertion shows all rows in
        // its message.
        String rows = "";
        for (int i = 0; i < 2; i++) {
            View row = list.getChildAt(i);
            rows += ((TextView) row.findViewById(R.id.bookName)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.downprogress)).getText() + "|"
                    + ((TextView) row.findViewById(R.id.downspeed)).getText() + "\n";
        }
        assertTrue(rows, rows.contains(paused.fileName + "|") && rows.contains(running.fileName + "|"));
        // Progress reads downloaded/total with the total in KB and the speed in K or KB per
        // second, as in a row like name|12.5K/146.48KB|4.0K/s; both rows must match.
        assertTrue(rows, rows.matches("(?s)([^|]+\\|[0-9.]+(K|KB|MB)/[0-9.]+KB\\|[0-9.]+(K|KB)/s\\n){2}"));

        // Edit mode reveals the select-all control that the delete step needs.
        find(R.id.edit_download).performClick();
        assertEquals(View.VISIBLE, find(R.id.all_select_downloadbook).getVisibility());
        pause(600); // a refresh posted before edit mode would clear the ticks
        find(R.id.all_select_downloadbook).performClick();
        find(R.id.delete_downloadbook).performClick();
        // Deletion goes through a confirmation dialog that may show only after the looper runs,
        // hence the wait.
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
        LinearLayout buttons = (LinearLayout) ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.buttonLayout);
        buttons.getChildAt(0).performClick(); // yes

        // The database is reached through the service's binder, so this check reads the stored
        // task rows rather than the screen.
        DbHelper db = ((StudyService.StuManBinder) TestHost.service.get().onBind(null)).getDbHelper();
        assertTrue(waitFor(() -> db.findUnFinishedTasksForUI("").isEmpty()));
        // Besides the stored rows, the screen's adapter must empty and the partial .tmp files of
        // both tasks, the stopped one included, must be gone from disk.
        assertTrue(waitFor(() -> ((GridView) find(R.id.downloading_gridview)).getAdapter().getCount() == 0));
        assertFalse(new File(TestHost.savedFile(paused) + ".tmp").exists());
        assertFalse(new File(TestHost.savedFile(running) + ".tmp").exists());
    }

    @Test
    public void tappingADownloadingRowPausesAndResumesIt() throws Exception {
        main = TestHost.startApp();
        DownItem item = coachItem(2);
        TestHost.server.throttleBytesPerSecond = 4096;
        tapCoachButton(2);
        assertTrue(waitFor(() -> item.status == 1));
        GridView list = openDownloadingScreen(1);

        // Clicking the row itself, not its button, toggles the task: status 3 is expected after
        // the first click.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(waitFor(() -> item.status == 3));
        pause(1000);
        // With the throttle lifted the resumed download can finish, reaching status 4 within the
        // wait.
        TestHost.server.throttleBytesPerSecond = 0;
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertTrue(waitFor(() -> item.status == 4));
    }

    /**
     * Creates any missing parent folders and writes size zero bytes, giving a file of exactly that
     * length.
     */
    private static File write(File file, int size) throws Exception {
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), new byte[size]);
        return file;
    }

    /**
     * Renders each group header through the adapter and joins title:count pairs, such as 同步全练:2.
     */
    private String groupTitles(ExpandableListView list) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            View group = list.getExpandableListAdapter().getGroupView(i, false, null, list);
            // The count comes from the group's own list; getChildrenCount only tells an empty
            // group, written as 0, since an expanded group shows its files inside one grid child.
            titles.append(((TextView) group.findViewById(R.id.tv_group)).getText()).append(':')
                    .append(list.getExpandableListAdapter().getChildrenCount(i) == 0 ? 0
                            : ((java.util.List<?>) list.getExpandableListAdapter().getGroup(i)).size())
                    .append(' ');
        }
        return titles.toString().trim();
    }

    private ExpandableListView openLocalScreen() throws Exception {
        find(R.id.download).performClick();
        pause(300);
        ((RadioButton) find(R.id.download_local)).setChecked(true);
        // Switching to the local tab starts a storage scan; the wait ends once at least one group
        // is built.
        assertTrue(waitFor(() -> find(R.id.expandableList) != null
                && ((ExpandableListView) find(R.id.expandableList)).getExpandableListAdapter().getGroupCount() > 0));
        return (ExpandableListView) find(R.id.expandableList);
    }

    @Test
    public void localScreenGroupsStorageAndCardFilesShowsDetailsAndDeletes() throws Exception {
        TestHost.prepareDevice();
        File root = Environment.getExternalStorageDirectory();
        // The card folder sits beside the primary storage root and is registered as a removable
        // volume.
        File card = TestHost.insertCard(new File(root.getParentFile(), "tfcard"));
        File placed = write(new File(root, "五三全练/手放练习.fte"), 2048);
        write(new File(root, "五三全练/说明.txt"), 10); // not a type of the module
        File video = write(new File(root, "启东名师/课堂实录.mp4"), 4096);
        try (RandomAccessFile big = new RandomAccessFile(video, "rw")) {
            big.setLength(1L << 31); // 2 GiB, past an int (sparse)
        }
        // A file on the card in a subject folder, which the scan lists under a group of its own.
        write(new File(card, "教材全解/数学/卡上数学.ftz2"), 1024);
        write(new File(root, "决胜中高考/高考模拟.exa"), 512); // a folder six modules share
        main = TestHost.startApp();
        DownItem served = coachItem(0); // 同步全练, into 五三全练
        tapCoachButton(0);
        NotificationManager notices = (NotificationManager) main.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // the finish is told in full (its notice comes last) before the local list is opened
        assertTrue(waitFor(() -> served.status == 4 && shadowOf(notices).getAllNotifications().size() == 1));

        ExpandableListView list = openLocalScreen();
        // Traced: 同步全练 holds the placed .fte and the downloaded file while the .txt is left out,
        // 数学全解 holds the card file, and the video and the shared-folder .exa make one each.
        assertEquals("同步全练:2 数学全解:1 启东名师:1 决胜中高考:1", groupTitles(list));

        list.expandGroup(0);
        // Expanding group 0 adds a MyGridView as the list's second child; the wait ends when it
        // has laid out both files.
        assertTrue(waitFor(() -> list.getChildCount() > 1 && list.getChildAt(1) instanceof MyGridView
                && ((MyGridView) list.getChildAt(1)).getChildCount() == 2));
        MyGridView files = (MyGridView) list.getChildAt(1);
        DownItem first = (DownItem) files.getAdapter().getItem(0);
        // Tapping a file opens its details dialog, whose file name field must match the entry
        // tapped.
        files.performItemClick(files.getChildAt(0), 0, 0);
        pause(200);
        assertEquals(first.fileName, ((TextView) ShadowDialog.getLatestDialog().getWindow()
                .findViewById(R.id.txtFileName)).getText().toString());
        ShadowDialog.getLatestDialog().dismiss();

        // Select all, then delete, covers both storage files and the card file.
        find(R.id.edit_download).performClick();
        find(R.id.all_select_downloadbook).performClick();
        find(R.id.delete_downloadbook).performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.buttonLayout) != null));
        ((LinearLayout) ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.buttonLayout)).getChildAt(0).performClick();

        // The storage files, the 2 GiB video and the downloaded file must be deleted from disk,
        // while the card file brings the toast below saying files on the card can't be deleted
        // yet.
        assertTrue(waitFor(() -> !placed.exists() && !video.exists()
                && !TestHost.savedFile(served).exists()));
        assertEquals("温馨提示，SD卡内的课件资源暂不支持删除喔！", ShadowToast.getTextOfLatestToast());
        DbHelper db = ((StudyService.StuManBinder) TestHost.service.get().onBind(null)).getDbHelper();
        // Deleting the downloaded file also removes its task row.
        assertTrue(waitFor(() -> db.findAllTasks().isEmpty()));
    }

    @Test
    public void settingsRefuseTheMissingCardAndClearTheCache() throws Exception {
        main = TestHost.startApp();
        // A 3072-byte cache file gives the cleaner a nonzero size to show.
        write(new File(main.get().getCacheDir(), "page.cache"), 3072);
        find(R.id.setting).performClick();
        pause(200);
        Dialog settings = ShadowDialog.getLatestDialog();
        ((RadioButton) settings.getWindow().findViewById(R.id.save_path_2)).setChecked(true);
        settings.getWindow().findViewById(R.id.setting_dialog_ok).performClick();
        pause(200);
        assertEquals(main.get().getString(R.string.NoTFcard), ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isShowing());

        ((RadioButton) settings.getWindow().findViewById(R.id.clean_save)).setChecked(true);
        // Checking the clean option reveals the cache panel, whose label reports the cache size in
        // KB.
        assertEquals(View.VISIBLE, settings.getWindow().findViewById(R.id.clean_save_view).getVisibility());
        TextView cache = (TextView) settings.getWindow().findViewById(R.id.clean_text);
        assertTrue(cache.getText().toString().matches("缓存（[0-9.]+KB）"));
        // Cleaning runs at once: the label reads 0K and the cache file is gone with no wait.
        settings.getWindow().findViewById(R.id.setting_dialog_clean_ok).performClick();
        assertEquals("0K", cache.getText().toString());
        assertFalse(new File(main.get().getCacheDir(), "page.cache").exists());
    }

    @Test
    public void backReturnsToTheCoachScreenAndIsHeldWhileTheLocalListLoads() throws Exception {
        main = TestHost.startApp();
        // Back from the download manager returns to the coach screen: main bar shown, download
        // layout gone, coach grid visible.
        find(R.id.download).performClick();
        pause(300);
        main.get().onBackPressed();
        pause(300);
        assertEquals(View.VISIBLE, find(R.id.main_bar).getVisibility());
        assertEquals(View.GONE, find(R.id.downloadLayout).getVisibility());
        assertTrue(TestHost.coachGrid(main).isShown());

        find(R.id.download).performClick();
        pause(300);
        ((RadioButton) find(R.id.download_local)).setChecked(true);
        shadowOf(Looper.getMainLooper()).idle(); // the scan starts; its end is still a queued message
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // While the scan's end is still queued, the back key is consumed (onKeyDown returns true)
        // and the manager stays open.
        assertTrue(main.get().onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals(View.VISIBLE, find(R.id.downloadLayout).getVisibility());
    }

    @Test
    public void unmountingTheCardStopsCardDownloadsAndNetworkChangeReloadsTheCoach() throws Exception {
        TestHost.prepareDevice();
        File card = TestHost.insertCard(new File(Environment.getExternalStorageDirectory().getParentFile(), "tfcard"));
        main = TestHost.startApp();
        // With a card inserted the same second-path choice is accepted and the dialog closes, so
        // downloads go to the card.
        find(R.id.setting).performClick();
        pause(200);
        Dialog settings = ShadowDialog.getLatestDialog();
        ((RadioButton) settings.getWindow().findViewById(R.id.save_path_2)).setChecked(true);
        settings.getWindow().findViewById(R.id.setting_dialog_ok).performClick();
        assertFalse(settings.isShowing());

        DownItem item = coachItem(0);
        TestHost.server.throttleBytesPerSecond = 4096;
        tapCoachButton(0);
        assertTrue(waitFor(() -> item.status == 1));
        // The partial file lands on the card under the entry's machine_url folder, named
        // fileName.tmp.
        assertTrue(new File(card, item.machine_url + "/" + item.fileName + ".tmp").exists());
        // An unmount broadcast for the card's path must stop the running card download, bringing
        // it to status 3.
        main.get().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(card)));
        assertTrue(waitFor(() -> item.status == 3));
    }

    @Test
    public void networkChangeReloadsACoachScreenThatFailedToLoad() throws Exception {
        // While this is set, launch() points the app at a closed port, so the first coach load
        // fails.
        TestHost.unreachable = true;
        try {
            main = TestHost.launch();
            pause(1500);
        } finally {
            TestHost.unreachable = false;
            TestHost.server();
        }
        // A missing, unfilled or empty grid all map to null; coachGrid returns a fresh GridView
        // with no adapter when the real one is missing.
        assertEquals(null, TestHost.coachGrid(main).getAdapter() == null ? null
                : TestHost.coachGrid(main).getAdapter().getCount() == 0 ? null : "filled");
        // A Wi-Fi state broadcast makes the coach screen load again, this time reaching 40
        // entries.
        main.get().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        assertTrue(waitFor(() -> TestHost.coachGrid(main).getAdapter() != null
                && TestHost.coachGrid(main).getAdapter().getCount() == 40));
    }
}
