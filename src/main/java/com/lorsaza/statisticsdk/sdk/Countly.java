package com.lorsaza.statisticsdk.sdk;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * The statistics SDK's entry: sessions follow the activities' start and stop, events are queued
 * in the store and sent in batches by ConnectionProcessor, or sent at once by
 * ConnectionProcessorImmediately.
 */
public class Countly {
    public static final String COUNTLY_SDK_VERSION_STRING = "1.0";
    /** Queued events are sent as one batch once this many are recorded. */
    private static final int EVENT_QUEUE_SIZE_THRESHOLD = 10;

    /** Certificates the server must present; null: no pinning. */
    public static Certificate[] publicKeyPinCertificates = null;

    public enum CountlyEventType {
        DATA_VIEW, DATA_EXAM, PAGE_VIEW
    }

    public interface IRecordEventListener {
        void onSuccess();

        void onFail();
    }

    private static final Countly sharedInstance_ = new Countly();

    /**
     * A single worker thread, so uploads run one at a time in submit order.
     */
    private final ExecutorService executor_ = Executors.newSingleThreadExecutor();
    /**
     * Guarded by this object's lock; uploadEvents drains it.
     */
    private final ArrayList<Event> generatedEvents_ = new ArrayList<Event>();
    private Context context_;
    private CountlyStore store_;
    private EventQueue eventQueue_;
    private DeviceId deviceId_;
    private int uid_;
    private int activityCount_;
    private int sessionStartTime_;
    private boolean loggingEnabled_;

    public static Countly sharedInstance() {
        return sharedInstance_;
    }

    /** The statistics server, from the system property statisticsdk.server. */
    static String serverURL() {
        return System.getProperty("statisticsdk.server", "http://data.example/");
    }

    /**
     * Must run before sessions or events are recorded. Until then, store_ and eventQueue_ are null
     * and those calls do nothing.
     */
    public synchronized void init(Context context, int uid) {
        // Keeps the application context so no activity is held.
        context_ = context.getApplicationContext();
        uid_ = uid;
        store_ = new CountlyStore(context_);
        deviceId_ = new DeviceId();
        deviceId_.init(context_);
        eventQueue_ = new EventQueue(context_, store_);
        eventQueue_.setDeviceId(deviceId_);
        if (loggingEnabled_) {
            Log.d("Countly", "init --- uid = " + uid + ", deviceId = " + deviceId_.getId());
        }
    }

    public synchronized void setLoggingEnabled(boolean enabled) {
        loggingEnabled_ = enabled;
    }

    public synchronized boolean isLoggingEnabled() {
        return loggingEnabled_;
    }

    public synchronized void onStart(Activity activity) {
        // Only the first started activity starts the session, at one-second resolution.
        if (activityCount_++ == 0) {
            sessionStartTime_ = (int) (System.currentTimeMillis() / 1000);
        }
    }

    /** The last activity stopping ends the session: it is stored with the queued events and sent. */
    public synchronized void onStop() {
        // Ignores a stop with no matching start. Only the drop to zero ends the session.
        if (activityCount_ == 0 || --activityCount_ > 0 || eventQueue_ == null) {
            return;
        }
        int endTime = (int) (System.currentTimeMillis() / 1000);
        Session session = new Session();
        session.uid = uid_;
        session.deviceId = deviceId_.getId();
        // The start second doubles as the session id, so sessions started in the same second share
        // an id.
        session.sessionId = String.valueOf(sessionStartTime_);
        session.startTime = sessionStartTime_;
        session.endTime = endTime;
        // Duration in seconds: start 1000 and end 1090 give 90.
        session.duration = endTime - sessionStartTime_;
        session.model = DeviceInfo.getDevice();
        session.resolution = DeviceInfo.getResolution(context_);
        session.density = DeviceInfo.getDensity(context_);
        session.network = DeviceInfo.getNetwork(context_);
        session.app = DeviceInfo.getAppPackageName(context_);
        session.appVersion = DeviceInfo.getAppVersion(context_);
        session.os = DeviceInfo.getOS();
        session.osVersion = DeviceInfo.getOSVersion();
        session.sdk = "android";
        session.sdkVersion = COUNTLY_SDK_VERSION_STRING;
        session.carrier = DeviceInfo.getCarrier(context_);
        session.locale = DeviceInfo.getLocale();
        // The session is stored before the queued events, so it comes first in the connection
        // list.
        store_.addConnection(session.toJSON().toString());
        queueEventsAndSend();
    }

    /** Records an event in the store; a full queue goes out as one batch. */
    public synchronized void recordEvent(String eventName, Map<String, Object> properties, CountlyEventType type) {
        if (eventQueue_ == null) {
            return;
        }
        eventQueue_.recordEvent(eventName, properties, uid_, type, 0, sessionStartTime_);
        // At 10 queued events, they are moved into a connection and an upload is submitted.
        if (eventQueue_.size() >= EVENT_QUEUE_SIZE_THRESHOLD) {
            queueEventsAndSend();
        }
    }

    /** Makes an event to be sent at once by the next uploadEvents. */
    public synchronized void generateEvent(String eventName, Map<String, Object> properties, CountlyEventType type) {
        if (eventQueue_ != null) {
            // The realtime flag is 1 here and 0 for recorded events. The event waits in
            // generatedEvents_ until uploadEvents.
            generatedEvents_.add(eventQueue_.generateEvent(eventName, properties, uid_, type, 1, sessionStartTime_));
        }
    }

    /** Sends the generated events now; the listener hears how it went. */
    public synchronized void uploadEvents(IRecordEventListener listener) {
        if (store_ == null) {
            return;
        }
        // Copied and cleared under the lock, so events generated later wait for the next upload.
        ArrayList<Event> events = new ArrayList<Event>(generatedEvents_);
        generatedEvents_.clear();
        executor_.submit(new ConnectionProcessorImmediately(serverURL(), store_, deviceId_, null, events, listener));
    }

    private void queueEventsAndSend() {
        // An upload is submitted even with no new events, since the store may still hold earlier
        // connections.
        if (eventQueue_.size() > 0) {
            store_.addConnection(eventQueue_.events());
        }
        executor_.submit(new ConnectionProcessor(serverURL(), store_, deviceId_, null));
    }

    /**
     * 0 to 23.
     */
    public static int currentHour() {
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    }

    /**
     * Calendar counts Sunday as 1 and Saturday as 7.
     */
    public static int currentDayOfWeek() {
        return Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
    }
}
