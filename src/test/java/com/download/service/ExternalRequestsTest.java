/*
 * Robolectric tests of StudyService answering requests started by intent, and of the boot receiver
 * that starts the service. The service is created and bound, then polled with TestHost.idleUntil
 * until its database helper is ready and a config key is set. A book is downloaded first so that
 * one answer entry carries a finished status. Answers come back as broadcasts whose extras hold
 * Base64-encoded UTF-8 JSON; broadcast and bookNameAnswers decode these from the shadow
 * application's list of sent intents.
 */
package com.download.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import com.download.studymanager.MainApplication;
import com.download.studymanager.TestHost;
import com.download.studymanager.download.DbHelper;
import com.download.studymanager.download.DownItem;

@RunWith(RobolectricTestRunner.class)
public class ExternalRequestsTest {

    private ServiceController<StudyService> service;

    @After
    public void stop() {
        if (service != null) {
            service.destroy();
        }
    }

    /**
     * Scans the sent broadcasts from the end, so the newest one with the given action and extra
     * wins; it returns null while none has been sent, which is what the idleUntil polls wait on.
     */
    private static JSONObject broadcast(String action, String extra) throws Exception {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction()) && sent.get(i).hasExtra(extra)) {
                return new JSONObject(new String(Base64.decode(sent.get(i).getStringExtra(extra), 0), "UTF-8"));
            }
        }
        return null;
    }

    /**
     * Builds a start intent for one request: flag names the request, while layer, subject and
     * grade narrow it; count is fixed at 10 and bookName is empty.
     */
    private Intent request(String flag, String layer, String subject, String grade) {
        return new Intent(RuntimeEnvironment.getApplication(), StudyService.class).putExtra("flag", flag)
                .putExtra("layer", layer).putExtra("subject", subject).putExtra("grade", grade)
                .putExtra("count", 10).putExtra("bookName", "");
    }

    /** The book names of each getbookname answer broadcast so far. */
    private static List<String> bookNameAnswers() throws Exception {
        List<String> answers = new ArrayList<>();
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Matches on the flag extra instead of the action, so every getbookname answer is
            // collected in the order it was sent.
            if ("getbookname".equals(sent.getStringExtra("flag"))) {
                JSONArray books = new JSONObject(new String(Base64.decode(sent.getStringExtra("bookNames"), 0), "UTF-8"))
                        .getJSONArray("bookNames");
                StringBuilder names = new StringBuilder();
                for (int i = 0; i < books.length(); i++) {
                    names.append(books.getJSONObject(i).getString("name")).append(' ');
                }
                // The names are joined with spaces, so each answer compares as a single string.
                answers.add(names.toString().trim());
            }
        }
        return answers;
    }

    @Test
    public void getresourcesAndGetbooknameBroadcastTheServersList() throws Exception {
        TestHost.prepareDevice();
        service = Robolectric.buildService(StudyService.class).create();
        StudyService.StuManBinder binder = (StudyService.StuManBinder) service.get().onBind(new Intent());
        assertTrue(TestHost.idleUntil(() -> binder.isGetDbHelperSuccess()
                && !MainApplication.getInstance().getConfigKey().isEmpty(), 20000));
        // Index 3 of the served resources is a fourth-grade maths book; the download is awaited
        // until the task state reaches 4, the finished state.
        DownItem finished = TestHost.item(TestHost.server.resources().getJSONObject(3)); // 数学全解, 四年级
        binder.downloadFileById(finished);
        DbHelper db = binder.getDbHelper();
        assertTrue(TestHost.idleUntil(() -> db.getTaskState(finished.url) == 4, 30000));

        service.withIntent(request("getresources", "数学全解", "数学", "小学四年级")).startCommand(0, 1);
        assertTrue(TestHost.idleUntil(() -> broadcast("com.rb.studymanager.action.sendmsgToAuthMath", "resources") != null, 20000));
        JSONObject sent = broadcast("com.rb.studymanager.action.sendmsgToAuthMath", "resources");
        assertEquals("数学全解", sent.getString("layer"));
        JSONArray resources = sent.getJSONArray("resources");
        assertEquals(2, resources.length()); // the two fourth-grade maths books served
        JSONObject first = resources.getJSONObject(0);
        assertEquals(finished.refId, first.getString("resId"));
        // The downloaded book reports status 4 and its save path, while the other served book,
        // which was not downloaded, reports -1.
        assertEquals(4, first.getInt("status"));
        assertEquals(TestHost.savedFile(finished).getPath(), first.getString("savePath"));
        assertEquals(-1, resources.getJSONObject(1).getInt("status"));

        // two different queries in a row, each answered with its own books
        service.withIntent(request("getbookname", "语文全解", "语文", "初中二年级")).startCommand(0, 2);
        // The first answer is awaited before the second request is sent, so bookNameAnswers lists
        // the answers in request order.
        assertTrue(TestHost.idleUntil(() -> bookNameAnswers().size() == 1, 20000));
        service.withIntent(request("getbookname", "数学全解", "数学", "小学四年级")).startCommand(0, 3);
        assertTrue(TestHost.idleUntil(() -> bookNameAnswers().size() == 2, 20000));
        assertEquals(Arrays.asList("八年级语文下册全解.ptd", finished.fileName + " 四年级数学下册全解（人教版）.ftz2"),
                bookNameAnswers());
    }

    @Test
    public void launchReceiverStartsTheServiceAsFirstOpen() {
        Application app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> receivers = app.getPackageManager().queryBroadcastReceivers(
                new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()), 0);
        // The manifest has to register LaunchReceiver for BOOT_COMPLETED in this package.
        assertEquals(LaunchReceiver.class.getName(), receivers.get(0).activityInfo.name);

        // onReceive is called directly; the shadow application records the started service intent,
        // and the test reads it back.
        new LaunchReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(StudyService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("isFirstOpen", false));
    }
}
