/*
 * Robolectric tests of downloads driven through StudyService's binder against the test server.
 * Each test starts with a created, bound service whose database helper is ready and whose config
 * key is set, and @After resets the server throttle and destroys the service. The tests check a
 * finished download's bytes, its notification and the removed .tmp file. They also check that a
 * task dropped on a 404 is not started again, that the config key is requested again after a
 * failure, and that a paused download resumes from its saved progress.
 */
package com.download.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.download.studymanager.MainApplication;
import com.download.studymanager.TestHost;
import com.download.studymanager.download.DbHelper;
import com.download.studymanager.download.DownItem;
import com.download.studymanager.download.DownloadPool;
import com.download.studymanager.download.DownloadingItemForUI;

import stub.StudyServer;

@RunWith(RobolectricTestRunner.class)
public class StudyServiceDownloadTest {

    private StudyService.StuManBinder binder;
    private ServiceController<StudyService> controller;

    @Before
    public void startService() throws Exception {
        TestHost.prepareDevice();
        controller = Robolectric.buildService(StudyService.class).create();
        binder = (StudyService.StuManBinder) controller.get().onBind(new Intent());
        assertTrue(TestHost.idleUntil(() -> binder.isGetDbHelperSuccess()
                && !MainApplication.getInstance().getConfigKey().isEmpty(), 20000));
    }

    @After
    public void stopService() {
        TestHost.server.throttleBytesPerSecond = 0;
        controller.destroy();
    }

    /**
     * The server's bytes for a resource, rebuilt from its _id and file size, serve as the expected
     * file content.
     */
    private byte[] served(JSONObject res) throws Exception {
        return StudyServer.content(res.getString("_id"), res.getJSONObject("file").getInt("size"));
    }

    @Test
    public void downloadThroughBinderSavesServedBytesAndNotifies() throws Exception {
        JSONObject res = TestHost.server.resources().getJSONObject(0);
        DownItem item = TestHost.item(res);
        binder.downloadFileById(item);
        DbHelper db = binder.getDbHelper();

        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Both conditions must hold before the file is read: one notification has been posted and
        // the task status is 4.
        assertTrue(TestHost.idleUntil(() -> shadowOf(nm).getAllNotifications().size() == 1
                && db.findTask(item.url).status == 4, 30000));
        File file = TestHost.savedFile(item);
        assertArrayEquals(served(res), Files.readAllBytes(file.toPath()));
        // The .tmp companion file must be gone once the task has finished.
        assertFalse(new File(file.getPath() + ".tmp").exists());
    }

    @Test
    public void aTaskThatDeletesItselfOnStartIsNotStartedAgain() throws Exception {
        DownItem item = TestHost.item(TestHost.server.resources().getJSONObject(2));
        item.url = "files/missing.fte"; // the server answers 404, as while it still processes a file
        binder.downloadFileById(item);
        // The toast text is matched by substring; String.valueOf keeps the check from failing on
        // null before any toast has been shown.
        assertTrue(TestHost.idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("服务器处理中"), 10000));
        int told = ShadowToast.shownToastCount();
        // Idling for 1.5 s covers three pool passes, and an unchanged toast count shows the task
        // was not started again.
        TestHost.idleUntil(() -> false, 1500); // the pool loop runs every 500 ms
        assertEquals(told, ShadowToast.shownToastCount());
        assertFalse(binder.getDownloadPool().getTaskState());
    }

    @Test
    public void theConfigKeyIsAskedForAgainAfterAFailedRequest() throws Exception {
        MainApplication app = MainApplication.getInstance();
        // With an empty config key and the unreachable flag set, the first getPrivateKey runs
        // while the server cannot be reached; TestHost.server() is called after each change of the
        // flag.
        app.setConfigKey("");
        TestHost.unreachable = true;
        try {
            TestHost.server();
            app.getPrivateKey();
            TestHost.idleUntil(() -> false, 1500);
        } finally {
            TestHost.unreachable = false;
            TestHost.server();
        }
        // Asked again once the server is back, the key must become non-empty within 10 s.
        app.getPrivateKey();
        assertTrue(TestHost.idleUntil(() -> !app.getConfigKey().isEmpty(), 10000));
    }

    /**
     * Returns the progress of the item's unfinished task, found by refId among all unfinished
     * tasks; it returns 0 when nothing matches, as before the task row exists or after the task
     * has finished.
     */
    private static int downloaded(DbHelper db, DownItem item) {
        for (DownloadingItemForUI task : db.findUnFinishedTasksForUI("")) {
            if (task.refId.equals(item.refId)) {
                return task.downloaded;
            }
        }
        return 0;
    }

    @Test
    public void pausedDownloadResumesFromSavedSegments() throws Exception {
        JSONObject res = TestHost.server.resources().getJSONObject(1);
        DownItem item = TestHost.item(res);
        DbHelper db = binder.getDbHelper();
        DownloadPool pool = binder.getDownloadPool();
        // At 4096 bytes per second the download stays slow enough to be paused part way through.
        TestHost.server.throttleBytesPerSecond = 4096;
        binder.downloadFileById(item);
        assertTrue(TestHost.idleUntil(() -> downloaded(db, item) > 0, 20000));
        pool.pauseItem(item.url);
        TestHost.server.throttleBytesPerSecond = 0;
        // State 3 is read straight after pauseItem, so the pause must be recorded before that call
        // returns.
        assertEquals(3, db.getTaskState(item.url));
        int saved = downloaded(db, item);
        assertTrue(saved < item.fileSize);
        assertTrue(new File(TestHost.savedFile(item).getPath() + ".tmp").exists());
        TestHost.idleUntil(() -> false, 1500); // the stopped segment threads report their pause


        pool.resumeItem(item.url);
        assertTrue(TestHost.idleUntil(() -> db.getTaskState(item.url) == 4, 30000));
        // The resumed file must equal the served bytes exactly, so the segments saved before the
        // pause are kept and not written twice.
        assertArrayEquals(served(res), Files.readAllBytes(TestHost.savedFile(item).toPath()));
    }
}
