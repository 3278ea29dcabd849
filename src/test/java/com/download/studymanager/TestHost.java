package com.download.studymanager;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import com.download.studymanager.controls.Utils;
import com.download.studymanager.download.DownItem;

import stub.StudyServer;

/** The host's part of a run: the server stand-in, storage, permissions and network. */
public class TestHost {

    public static StudyServer server;

    /** Starts the server stand-in once and points the app at it. */
    public static synchronized StudyServer server() throws Exception {
        if (server == null) {
            server = new StudyServer(new File("stubs/catalog.json"));
            System.setProperty("studymanager.server", server.start(0));
        }
        return server;
    }

    /** Storage permissions granted, external storage mounted, Wi-Fi as the active network. */
    public static void prepareDevice() throws Exception {
        server();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Idles the main looper while worker threads and Volley run, until the condition holds. */
    public static boolean idleUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    /** A list entry as the coach screen builds it from the server's reply. */
    public static DownItem item(JSONObject res) throws Exception {
        JSONObject file = res.getJSONObject("file");
        DownItem item = new DownItem();
        item.refId = res.getString("_id");
        item.url = file.getString("bin_url");
        item.machine_url = file.getString("machine_url");
        item.savePath = file.getString("machine_url");
        item.fileName = Utils.formatString(res.getString("name")) + "." + file.getString("suffix");
        item.fileSize = file.getInt("size");
        item.moduleType = file.getString("module");
        item.status = -1;
        return item;
    }
}
