package com.lorsaza.statisticsdk.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import android.content.Context;

import com.download.studymanager.TestHost;
import com.lorsaza.statisticsdk.R;

import stub.StatisticsServer;

@RunWith(RobolectricTestRunner.class)
public class SampleActivityTest {

    private StatisticsServer server;

    @Before
    public void startServer() throws Exception {
        server = TestHost.statistics();
    }

    /**
     * Scans every log entry that ShadowLog recorded in this test; a substring match anywhere in a
     * message counts.
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each test asserts the boolean from TestHost.idleUntil, with a 20000 ms limit.
     */
    private static boolean waitFor(Callable<Boolean> condition) throws Exception {
        return TestHost.idleUntil(condition, 20000);
    }

    private ActivityController<MainActivity> startSample() {
        // Cleared first so the counts and the session list reflect only this activity run.
        server.sessions.clear();
        server.events.clear();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void tapSendsPageViewsInBatchesAndExamEventsAtOnce() throws Exception {
        ActivityController<MainActivity> sample = startSample();
        sample.get().findViewById(R.id.hello).performClick();

        // Exact counts: 20 pageView and 2 dataExam events, plus the success callback in the log.
        assertTrue(waitFor(() -> server.eventsOfType("pageView").size() == 20
                && server.eventsOfType("dataExam").size() == 2 && logged("onSuccess()")));
        assertTrue(server.uploads >= 3); // two batches of ten and the immediate upload
        sample.stop();
    }

    @Test
    public void failedImmediateUploadKeepsEventsForTheNextBatch() throws Exception {
        System.setProperty("statisticsdk.server", "http://127.0.0.1:9/"); // nothing listens there
        ActivityController<MainActivity> sample = startSample();
        sample.get().findViewById(R.id.hello).performClick();
        Context app = RuntimeEnvironment.getApplication();
        // The regex accepts test1 and test2 in either order within the stored EVENTS string. The
        // leading (?s) lets .* span line breaks in both alternatives.
        assertTrue(waitFor(() -> logged("onFail()") && app.getSharedPreferences("COUNTLY_STORE", 0)
                .getString("EVENTS", "").matches("(?s).*test1.*test2.*|.*test2.*test1.*")));

        TestHost.statistics();
        sample.stop(); // the session ends: the stored events go out with it
        assertTrue(waitFor(() -> server.eventsOfType("dataExam").size() == 2));
    }

    @Test
    public void sessionIsSentOnStopWithStartTimeAndDeviceId() throws Exception {
        ActivityController<MainActivity> sample = startSample();
        // Taken in seconds, like the session's startTime, just before the stop that sends the
        // session.
        long before = System.currentTimeMillis() / 1000;
        sample.stop();

        assertTrue(waitFor(() -> server.sessions.size() == 1));
        JSONObject session = server.sessions.get(0);
        int startTime = session.getInt("startTime");
        // Allows up to 2 s between this reading and the startTime the SDK recorded.
        assertTrue(Math.abs(startTime - before) <= 2);
        // The session id is the start time followed by the device id, e.g. 1700 and a device id
        // "abc" give "1700abc".
        assertEquals(startTime + session.getString("deviceId"), session.getString("sessionId"));
        assertEquals(1, session.getInt("uid"));
        assertEquals("160", session.getString("density")); // mdpi
    }
}
