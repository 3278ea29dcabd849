package com.download.studymanager;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.StorageVolumeBuilder;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.os.UserHandle;
import android.os.storage.StorageManager;
import android.support.v4.app.Fragment;
import android.widget.GridView;

import com.download.service.StudyService;
import com.lorsaza.statisticsdk.sdk.Countly;

import com.download.studymanager.controls.Utils;
import com.download.studymanager.download.DownItem;

import stub.StatisticsServer;
import stub.StudyServer;

/** The host's part of a run: the server stand-in, storage, permissions and network. */
public class TestHost {

    public static StudyServer server;
    public static StatisticsServer statistics;
    private static String statisticsUrl;
    private static String serverUrl;
    /** When set, the app is pointed at a closed port instead, as when the server can't be reached. */
    public static boolean unreachable;
    public static ServiceController<StudyService> service;
    public static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Starts the server stand-in once and points the app at it (again each time: a test of another
     * graphics mode runs in its own sandbox, with its own stand-in).
     */
    public static synchronized StudyServer server() throws Exception {
        if (server == null) {
            server = new StudyServer(new File("stubs/catalog.json"));
            serverUrl = server.start(0);
        }
        // Set on every call, since unreachable may have changed since the last one.
        System.setProperty("studymanager.server", unreachable ? "http://127.0.0.1:9/" : serverUrl);
        return server;
    }

    /** Starts the statistics stand-in once and points the SDK at it. */
    public static synchronized StatisticsServer statistics() throws Exception {
        if (statistics == null) {
            statistics = new StatisticsServer();
            statisticsUrl = statistics.start(0);
        }
        System.setProperty("statisticsdk.server", statisticsUrl);
        return statistics;
    }

    /**
     * The app's start: the device prepared, StudyService created and its binder registered for
     * MainActivity's bind intent, MainActivity built, the main looper idled until the coach grid
     * shows the server's list.
     */
    public static ActivityController<MainActivity> startApp() throws Exception {
        ActivityController<MainActivity> main = launch();
        idleUntil(() -> coachGrid(main).getChildCount() > 0, 30000); // its rows laid out
        return main;
    }

    public static GridView coachGrid(ActivityController<MainActivity> main) {
        GridView grid = (GridView) main.get().findViewById(R.id.all_download_list);
        // When the grid isn't in the layout, a detached empty GridView (with no adapter) is
        // returned so callers need no null check.
        return grid != null ? grid : new GridView(main.get());
    }

    /** The host's part of the start, then MainActivity built; nothing waited for. */
    public static ActivityController<MainActivity> launch() throws Exception {
        return launch(true);
    }

    /** As launch(), with the storage permissions granted or, as on a first start, not yet. */
    public static ActivityController<MainActivity> launch(boolean storageGranted) throws Exception {
        prepareDevice();
        if (!storageGranted) {
            // Denied after prepareDevice has granted them, so this denial is the one that holds.
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(STORAGE);
        }
        // Started before the activity, so the SDK reads its address when the app opens a session.
        statistics();
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(StudyService.class).create();
        Intent bind = new Intent("com.download.service.STUDY_SERVICE").setPackage(app.getPackageName());
        // Registered before the activity is built, since setup runs onCreate, where MainActivity
        // binds with this intent.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(app, StudyService.class), service.get().onBind(bind));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Ends the activity and the service, so no worker of theirs outlives the test, and ends the
     * statistics session the app opened, as the end of its process would (Countly is a singleton
     * that outlives a Robolectric test), and stops the downloading screen's refresh thread.
     */
    public static void stopApp(ActivityController<MainActivity> main) {
        // Read before the activity is destroyed below.
        List<Fragment> fragments = main.get().getSupportFragmentManager().getFragments();
        main.pause().stop().destroy();
        service.destroy();
        Countly.sharedInstance().onStop();
        AppConfig.savePathMode = 0; // a new process starts from local storage again
        for (Fragment fragment : fragments) {
            if (fragment instanceof FragmentDownloading) {
                ((FragmentDownloading) fragment).recycle(); // its refresh thread would outlive the test
            }
        }
    }

    /** Storage permissions granted, external storage mounted, Wi-Fi as the active network. */
    public static void prepareDevice() throws Exception {
        server();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** A TF card at dir, as the system's storage list shows it beside the primary storage. */
    public static File insertCard(File dir) {
        dir.mkdirs();
        StorageManager sm = (StorageManager) RuntimeEnvironment.getApplication().getSystemService(Context.STORAGE_SERVICE);
        // Removable and mounted, so it appears as a TF card beside the primary storage.
        shadowOf(sm).addStorageVolume(new StorageVolumeBuilder("card", dir, "TF卡", UserHandle.SYSTEM, Environment.MEDIA_MOUNTED)
                .setIsRemovable(true).build());
        return dir;
    }

    /** Idles the main looper while worker threads and Volley run, until the condition holds. */
    public static boolean idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        // A timeout of zero or less returns false without checking the condition.
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20)); // the clock follows real time
            if (condition.call()) {
                return true;
            }
            // Real time for worker threads and Volley to make progress between idles.
            Thread.sleep(20);
        }
        return false;
    }

    /** Where a download of the item is saved on local storage. */
    public static File savedFile(DownItem item) {
        // Always primary external storage, never the card.
        return new File(Environment.getExternalStorageDirectory(), item.machine_url + "/" + item.fileName);
    }

    /** A list entry as the coach screen builds it from the server's reply. */
    public static DownItem item(JSONObject res) throws Exception {
        JSONObject file = res.getJSONObject("file");
        DownItem item = new DownItem();
        item.refId = res.getString("_id");
        item.url = file.getString("bin_url");
        item.machine_url = file.getString("machine_url");
        // savePath is the same as machine_url.
        item.savePath = file.getString("machine_url");
        // For example, a name and suffix "fte" give "<formatted name>.fte".
        item.fileName = Utils.formatString(res.getString("name")) + "." + file.getString("suffix");
        item.fileSize = file.getInt("size");
        item.moduleType = file.getString("module");
        // -1, before any download has been tapped.
        item.status = -1;
        return item;
    }
}
