/*
 * Starts its own StatisticsServer on a free port and points the SDK at it through the
 * "statisticsdk.server" system property before the sample activity is built. It then taps "hello",
 * stops the activity and prints the uploads, sessions and per-type event counts that the server
 * received. The results of the two waits are not checked, so the printout shows whatever had
 * arrived when each wait ended.
 */
package start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.download.studymanager.TestHost;
import com.lorsaza.statisticsdk.R;
import com.lorsaza.statisticsdk.test.MainActivity;

import stub.StatisticsServer;

/**
 * Starts the statistics sample screen in Robolectric with the statistics stand-in running, taps
 * "hello", stops the screen and prints what the stand-in received. Run: see README, "Start".
 */
@RunWith(RobolectricTestRunner.class)
public class StatisticsSampleStart {

    @Test
    public void run() throws Exception {
        StatisticsServer server = new StatisticsServer();
        // Port 0 lets the system choose the port, and start returns the resulting URL.
        System.setProperty("statisticsdk.server", server.start(0));
        ActivityController<MainActivity> sample = Robolectric.buildActivity(MainActivity.class).setup();
        sample.get().findViewById(R.id.hello).performClick();
        // 22 is the 20 pageView plus 2 dataExam events that SampleActivityTest expects from one
        // tap.
        TestHost.idleUntil(() -> server.events.size() >= 22, 20000);
        sample.stop();
        // The session is only sent after stop, so this second wait comes after sample.stop().
        TestHost.idleUntil(() -> server.sessions.size() >= 1, 20000);
        System.out.println("statistics stand-in received " + server.uploads + " uploads");
        System.out.println("  sessions: " + server.sessions.size() + " " + server.sessions);
        for (String type : new String[] {"pageView", "dataExam", "dataView"}) {
            System.out.println("  events " + type + ": " + server.eventsOfType(type).size());
        }
        server.stop();
    }
}
