/*
 * Robolectric UI tests of MainActivity against the test server reached through TestHost, which
 * starts the app and exposes the coach grid, the statistics sink and the bound service. Each test
 * drives views by id, waits with idleUntil, and checks lists, dialogs, toasts and download states.
 * @After stops the app and resets the server's config message and throttle, so later tests see a
 * normal server. The helpers find views, list a grid adapter's file names, locate the loading
 * dialog, click chips in the horizontal RecyclerView rows, and return grid rows after layout.
 */
package com.download.studymanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.Layout;
import android.support.v7.widget.RecyclerView;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.RadioButton;
import android.widget.TextView;

import com.baidu.mobstat.StatService;
import com.download.service.StudyService;
import com.download.studymanager.download.DbHelper;
import com.download.studymanager.download.DownItem;

@RunWith(RobolectricTestRunner.class)
public class MainScreensTest {

    private ActivityController<MainActivity> main;

    @After
    public void stop() {
        if (main != null) {
            TestHost.stopApp(main);
        }
        TestHost.server.configMessage = "success";
        TestHost.server.throttleBytesPerSecond = 0;
    }

    private View find(int id) {
        return main.get().findViewById(id);
    }

    /**
     * Puts one file name on each line, so a regex can match the whole filtered list.
     */
    private static String names(ListAdapter adapter) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            sb.append(((DownItem) adapter.getItem(i)).fileName).append('\n');
        }
        return sb.toString();
    }

    /**
     * The loading dialog is told apart from other dialogs by its tipTextView; the result is null
     * when no shown dialog has one.
     */
    private static Dialog loadingDialog() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d.findViewById(R.id.tipTextView) != null)
                .findFirst().orElse(null);
    }

    /**
     * Every UI wait shares the same 20 s limit.
     */
    private boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        return TestHost.idleUntil(condition, 20000);
    }

    /** Clicks the chip at a position in one of the coach screen's chip rows. */
    private void chip(int recyclerId, int position) throws Exception {
        RecyclerView row = (RecyclerView) find(recyclerId);
        // Scrolling first brings the chip on screen; findViewHolderForAdapterPosition returns null
        // for positions that are not laid out, so the wait covers the next layout pass.
        row.scrollToPosition(position);
        TestHost.idleUntil(() -> row.findViewHolderForAdapterPosition(position) != null, 2000);
        // The click goes to the show_module view inside the holder, not to the item view itself.
        row.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.show_module).performClick();
    }

    private View gridRow(GridView grid, int position) throws Exception {
        // GridView children exist only after layout, and getChildAt counts from the first visible
        // row, so a position maps to its row only while row 0 is the first one shown.
        TestHost.idleUntil(() -> grid.getChildCount() > position, 2000);
        return grid.getChildAt(position);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn: the module row scrolls
    public void startShowsTheCoachScreenWithTheServersFirstPage() throws Exception {
        main = TestHost.startApp();
        GridView grid = TestHost.coachGrid(main);
        assertEquals(40, grid.getAdapter().getCount()); // the first page of the 45 served
        assertEquals(View.GONE, find(R.id.img_loading).getVisibility());
        // Under test, the statistics library's app channel reads as robolectric.
        assertEquals("robolectric", StatService.getAppChannel());
        RecyclerView modules = (RecyclerView) find(R.id.recycler_module);
        // Position 0 of the module row is the chip that selects all modules.
        assertEquals("全部", ((TextView) modules.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.show_module)).getText());
        // The second chip's right edge lies inside the row, which shows the chips are sized to
        // their text and not stretched to the row's width.
        assertTrue(waitFor(() -> modules.findViewHolderForAdapterPosition(1) != null // two chips side by side
                && modules.findViewHolderForAdapterPosition(1).itemView.getRight() <= modules.getWidth()));
        int last = modules.getAdapter().getItemCount() - 1;
        modules.scrollBy(100000, 0); // dragged to its end: the chips brought in keep their text's width
        // The last chip must be narrower than the row, and the chip before it must still have a
        // right edge above 0, so it stays partly on screen.
        assertTrue(waitFor(() -> modules.findViewHolderForAdapterPosition(last) != null
                && modules.findViewHolderForAdapterPosition(last).itemView.getWidth() < modules.getWidth()
                && modules.findViewHolderForAdapterPosition(last - 1) != null
                && modules.findViewHolderForAdapterPosition(last - 1).itemView.getRight() > 0));
    }

    @Test
    public void firstStartAsksForStorageAndInitsOnceWhenGranted() throws Exception {
        main = TestHost.launch(false);
        ShadowActivity.PermissionsRequest request = shadowOf(main.get()).getLastRequestedPermission();
        assertEquals(Arrays.asList(TestHost.STORAGE), Arrays.asList(request.requestedPermissions));
        ConnectivityManager cm = (ConnectivityManager) main.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = cm.getActiveNetworkInfo();
        // The active network is cleared around a pause and resume and restored before the grant,
        // so a resume while offline must not start a second init.
        shadowOf(cm).setActiveNetworkInfo(null);
        main.pause().resume(); // offline while the permissions are asked
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(TestHost.STORAGE);
        // The result callback is called directly with the request's code and permissions, each
        // marked as granted.
        main.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(waitFor(() -> TestHost.coachGrid(main).getChildCount() > 0));
        assertEquals(40, TestHost.coachGrid(main).getAdapter().getCount());
        ((FragmentCoach) main.get().getSupportFragmentManager().findFragmentById(R.id.skipView)).initData(); // as a network change does
        TestHost.idleUntil(() -> false, 1500);
        assertTrue(waitFor(() -> TestHost.coachGrid(main).getAdapter().getCount() == 40));
        long coaches = main.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FragmentCoach).count();
        assertEquals(1, coaches);
    }

    @Test
    public void chipsFilterOtherFiltersToggleAndPagingLoadsMore() throws Exception {
        main = TestHost.startApp();
        GridView grid = TestHost.coachGrid(main);

        // Reaching the end of the grid with the scroll state idle loads the second page, for 45
        // rows in all.
        scrollToEnd(grid);
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 45));

        // Chip 8 filters the grid to five resources, which the regex then checks are all .zip
        // files.
        chip(R.id.recycler_module, 8); // 小歌手
        assertTrue(waitFor(() -> grid.getAdapter().getCount() == 5));
        // (?s) lets the dot match newlines, so the pattern requires exactly five lines that each
        // end in .zip.
        assertTrue(names(grid.getAdapter()).matches("(?s)(.*\\.zip\\n){5}"));

        // linear_other toggles the grade tabs: they are visible after the first click and gone
        // after the second.
        find(R.id.linear_other).performClick();
        assertEquals(View.VISIBLE, find(R.id.grade_tab_layout).getVisibility());
        RecyclerView grades = (RecyclerView) find(R.id.recycler_grade); // a row that its chips don't fill
        assertTrue(waitFor(() -> grades.findViewHolderForAdapterPosition(1) != null
                && grades.findViewHolderForAdapterPosition(1).itemView.getRight() <= grades.getWidth()));
        // Adding grade chip 7 to the module filter matches nothing, so the empty-list view shows.
        chip(R.id.recycler_grade, 7); // 七年级: no 小歌手 resource
        assertTrue(waitFor(() -> find(R.id.all_download_list_no_item).getVisibility() == View.VISIBLE));
        find(R.id.linear_other).performClick();
        assertEquals(View.GONE, find(R.id.grade_tab_layout).getVisibility());
    }

    /** Scrolls a grid to its last row and lets it come to rest, as a user's fling would. */
    private static void scrollToEnd(GridView grid) throws Exception {
        // setSelection jumps to the last row; calling the idle scroll state by hand marks the end
        // of the scroll, which is what the grid's paging listener reacts to.
        grid.setSelection(grid.getAdapter().getCount() - 1);
        TestHost.idleUntil(() -> grid.getLastVisiblePosition() == grid.getAdapter().getCount() - 1, 2000);
        shadowOf(grid).getOnScrollListener().onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Test
    public void failedListRequestShowsTheNetworkToast() throws Exception {
        main = TestHost.startApp();
        // The server address is a system property that the next list request reads, so pointing it
        // at a local address makes the request fail; the finally block restores it for later
        // tests.
        String server = System.getProperty("studymanager.server");
        System.setProperty("studymanager.server", "http://127.0.0.1:9/");
        try {
            // A chip click starts a fresh list request.
            chip(R.id.recycler_module, 1);
            assertTrue(waitFor(() -> main.get().getString(R.string.net_state_fail).equals(ShadowToast.getTextOfLatestToast())));
        } finally {
            System.setProperty("studymanager.server", server);
        }
    }

    @Test
    public void detailsPopupShowsTheItemAndItsButtonDownloadsIt() throws Exception {
        main = TestHost.startApp();
        GridView grid = TestHost.coachGrid(main);
        // Adapter item 0 is the row clicked next, since the grid has not been scrolled.
        DownItem item = (DownItem) grid.getAdapter().getItem(0);
        // performItemClick needs the row view; the short idle lets the popup be shown.
        grid.performItemClick(gridRow(grid, 0), 0, 0);
        TestHost.idleUntil(() -> false, 200);

        Dialog popup = ShadowAlertDialog.getLatestDialog();
        TextView name = (TextView) popup.getWindow().findViewById(R.id.txtFileName);
        assertEquals(item.fileName, name.getText().toString());
        // The size is shown with two decimals and a KB unit.
        assertEquals("146.48KB", ((TextView) popup.getWindow().findViewById(R.id.txtFileSize)).getText().toString());
        // The expected text has a two-digit print count, built with replace, and ends with a
        // trailing space.
        assertEquals("2016年06月第01版  2017年01月第1次印刷 ".replace("第1次", "第01次"),
                ((TextView) popup.getWindow().findViewById(R.id.txtPubInfo)).getText().toString());
        File target = TestHost.savedFile(item);
        assertEquals(target.getPath(), ((TextView) popup.getWindow().findViewById(R.id.txtDownloadSaveUrl)).getText().toString());
        Button action = (Button) popup.getWindow().findViewById(R.id.popup_ok);
        assertEquals("下载", action.getText().toString());

        action.performClick();
        // item is the adapter's own object, so its status reaches 4 in place when the download
        // finishes.
        assertTrue(waitFor(() -> target.exists() && item.status == 4));
        // The server's notices map records a finished-download report keyed by refId.
        assertTrue(waitFor(() -> TestHost.server.notices.containsKey(item.refId)));
        // The row button's label changes to the downloaded text once the grid rebinds the row.
        Button rowButton = (Button) gridRow(grid, 0).findViewById(R.id.download_book_info_item_download_btn);
        assertTrue(waitFor(() -> "已下载".equals(rowButton.getText().toString())));

        assertTrue(target.delete()); // a finished file removed: the next list reply drops its task row
        chip(R.id.recycler_module, 0);
        // db comes from the running service's binder, the same helper that the list reply updates.
        DbHelper db = ((StudyService.StuManBinder) TestHost.service.get().onBind(null)).getDbHelper();
        assertTrue(waitFor(() -> db.findTask(item.url) == null));
    }

    @Test
    public void gridButtonDownloadsPausesAndResumes() throws Exception {
        main = TestHost.startApp();
        GridView grid = TestHost.coachGrid(main);
        DownItem item = (DownItem) grid.getAdapter().getItem(1);
        File target = TestHost.savedFile(item);
        TestHost.server.throttleBytesPerSecond = 4096;
        try {
            gridRow(grid, 1).findViewById(R.id.download_book_info_item_download_btn).performClick();
            // Status 1 is downloading, 3 is paused and 4 is finished, matching the row button
            // labels checked here.
            assertTrue(waitFor(() -> item.status == 1));
            Button rowButton = (Button) gridRow(grid, 1).findViewById(R.id.download_book_info_item_download_btn);
            assertEquals("下载中", rowButton.getText().toString());

            TestHost.idleUntil(() -> false, 250); // the buttons ignore a second tap within 200 ms
            rowButton.performClick(); // pause
            assertTrue(waitFor(() -> item.status == 3 && "继续".equals(rowButton.getText().toString())));
            // The idle lets the paused segment threads stop before the throttle is lifted.
            TestHost.idleUntil(() -> false, 1500);
        } finally {
            TestHost.server.throttleBytesPerSecond = 0;
        }
        // The rowButton helper is used here because the local rowButton is scoped to the try
        // block.
        rowButton(grid).performClick(); // resume
        assertTrue(waitFor(() -> item.status == 4 && target.exists()));
    }

    private Button rowButton(GridView grid) throws Exception {
        return (Button) gridRow(grid, 1).findViewById(R.id.download_book_info_item_download_btn);
    }

    @Test
    public void mobileDataAsksBeforeDownloading() throws Exception {
        main = TestHost.startApp();
        ConnectivityManager cm = (ConnectivityManager) main.get().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network becomes connected mobile data, so a download first shows a confirm
        // dialog.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        GridView grid = TestHost.coachGrid(main);
        DownItem item = (DownItem) grid.getAdapter().getItem(3);
        gridRow(grid, 3).findViewById(R.id.download_book_info_item_download_btn).performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.update_dialog_ll_sure) != null));
        // Confirming opens a second dialog whose buttonLayout holds the actions; child 0 starts
        // the download.
        ShadowDialog.getLatestDialog().findViewById(R.id.update_dialog_ll_sure).performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.buttonLayout) != null));
        LinearLayout buttons = (LinearLayout) ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.buttonLayout);
        buttons.getChildAt(0).performClick(); // download
        assertTrue(waitFor(() -> item.status == 4));
    }

    @Test
    public void existingFileAsksBeforeOverwriting() throws Exception {
        main = TestHost.startApp();
        GridView grid = TestHost.coachGrid(main);
        DownItem item = (DownItem) grid.getAdapter().getItem(2);
        File target = TestHost.savedFile(item);
        // An empty file at the save path makes the download ask before overwriting, and the dialog
        // message must contain Msg_CoverFile.
        target.getParentFile().mkdirs();
        assertTrue(target.createNewFile());
        gridRow(grid, 2).findViewById(R.id.download_book_info_item_download_btn).performClick();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && String.valueOf(((TextView) ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.message))
                        .getText()).contains(main.get().getString(R.string.Msg_CoverFile))));
    }

    @Test
    public void searchFindsByKeywordAndTellsEmptyAndNotFound() throws Exception {
        main = TestHost.startApp();
        find(R.id.search_main).performClick();
        assertEquals(View.VISIBLE, find(R.id.search_main_bar).getVisibility());

        // Searching with an empty field shows the addSearch toast instead of running a search.
        find(R.id.search_btn).performClick();
        TestHost.idleUntil(() -> false, 200);
        assertEquals(main.get().getString(R.string.addSearch), ShadowToast.getTextOfLatestToast());

        ((TextView) find(R.id.searchEdit)).setText("儿歌");
        find(R.id.search_btn).performClick();
        // The result grid exists only after a search has returned, hence the null checks in the
        // wait.
        assertTrue(waitFor(() -> find(R.id.search_find_book) != null
                && ((GridView) find(R.id.search_find_book)).getAdapter() != null
                && ((GridView) find(R.id.search_find_book)).getAdapter().getCount() == 5));
        // The count line reports the five results found.
        assertEquals("一共为您搜索到5份课件", ((TextView) find(R.id.search_book_count)).getText().toString());

        ((TextView) find(R.id.searchEdit)).setText("没有这本书");
        find(R.id.search_btn).performClick();
        TestHost.idleUntil(() -> false, 100);
        // Right after the new search the old results are already cleared, before the not-found
        // view shows.
        assertEquals(0, ((GridView) find(R.id.search_find_book)).getChildCount()); // no row of the old key to tap
        assertTrue(waitFor(() -> find(R.id.not_find).getVisibility() == View.VISIBLE));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // text measured as drawn
    public void configNotSuccessShowsUpdateDialogAndSendsTheStatistics() throws Exception {
        // A config message other than success makes the app show that message in the update
        // dialog.
        TestHost.server().configMessage = "资源宝版本过低，请更新";
        main = TestHost.launch();
        assertTrue(waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg) != null));
        Dialog update = ShadowDialog.getLatestDialog();
        TextView msg = (TextView) update.findViewById(R.id.tv_msg);
        assertEquals("资源宝版本过低，请更新", msg.getText().toString());
        assertTrue(waitFor(() -> msg.getLayout() != null && msg.getHeight() > 0));
        // The last line ends at the text's length, so no text is cut off, and the height and each
        // line's width must fit inside the padding.
        Layout lines = msg.getLayout(); // all of the message within the view's width and height
        assertEquals(msg.getText().length(), lines.getLineEnd(lines.getLineCount() - 1));
        assertTrue(lines.getHeight() <= msg.getHeight() - msg.getTotalPaddingTop() - msg.getTotalPaddingBottom());
        for (int i = 0; i < lines.getLineCount(); i++) {
            assertTrue(lines.getLineWidth(i) <= msg.getWidth() - msg.getTotalPaddingLeft() - msg.getTotalPaddingRight());
        }

        MainApplication.getInstance().setConfigTime(0); // the local search asks for the config again
        find(R.id.download).performClick();
        TestHost.idleUntil(() -> false, 300);
        ((RadioButton) find(R.id.download_local)).setChecked(true);
        assertTrue(waitFor(() -> loadingDialog() != null));
        Dialog loading = loadingDialog();
        // The loading dialog must close within 5 s and stay closed after refreshData runs on the
        // cached config reply.
        assertTrue(TestHost.idleUntil(() -> !loading.isShowing(), 5000)); // the search ends at once
        main.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof FragmentLocal)
                .forEach(f -> ((FragmentLocal) f).refreshData()); // now from the cached reply, which has no data
        TestHost.idleUntil(() -> false, 1000);
        assertFalse(loading.isShowing());

        // Sessions are counted and events cleared first, so the checks after the click see only
        // what the confirm sent.
        int sessions = TestHost.statistics.sessions.size();
        TestHost.statistics.events.clear();
        update.findViewById(R.id.update_dialog_ll_sure).performClick();
        assertTrue(waitFor(() -> main.get().isFinishing()));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // Confirming opens the server's update.apk in a VIEW intent and finishes the activity.
        assertEquals(System.getProperty("studymanager.server") + "update.apk", String.valueOf(opened.getData()));
        assertTrue(waitFor(() -> TestHost.statistics.sessions.size() == sessions + 1
                && !TestHost.statistics.eventsOfType("dataView").isEmpty()));
        // The first dataView event names the download centre page.
        JSONObject open = TestHost.statistics.eventsOfType("dataView").get(0);
        assertEquals("downLoadCenter", open.getString("eventName"));
        assertEquals("资源宝", open.getJSONObject("properties").getString("page"));
    }
}
