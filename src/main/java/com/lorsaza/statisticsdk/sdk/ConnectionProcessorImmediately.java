/*
 * Uploads one given list of events in a single request as soon as it runs, rather than draining
 * the store. Each event becomes its own JSON string, and Util.getData merges them with the device
 * id. The result is compressed, Base64- and URL-encoded, and POSTed as form field data. Success
 * needs a 2xx status and a JSON body with ok equal to 1, and then the optional listener gets
 * onSuccess. A missing device id, a rejected response or an exception calls onFail and stores the
 * events through addEvents; a null request object or an encoding error only calls onFail.
 */
package com.lorsaza.statisticsdk.sdk;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectionProcessorImmediately implements Runnable {
    private static final int CONNECT_TIMEOUT_IN_MILLISECONDS = 30000;
    private static final int READ_TIMEOUT_IN_MILLISECONDS = 30000;
    private final String serverURL_;
    private final CountlyStore store_;
    private final DeviceId deviceId_;
    private final SSLContext sslContext_;
    /**
     * addEventToStore does nothing when this list is null.
     */
    private ArrayList<Event> eventList_ = null;
    /**
     * Optional callback; every call to it is guarded by a null check.
     */
    private final Countly.IRecordEventListener listener_;

    ConnectionProcessorImmediately(final String serverURL, final CountlyStore store, final DeviceId deviceId,
                                   final SSLContext sslContext, ArrayList<Event> eventList, final Countly.IRecordEventListener listener) {
        serverURL_ = serverURL;
        store_ = store;
        deviceId_ = deviceId;
        sslContext_ = sslContext;
        eventList_ = eventList;
        listener_ = listener;

        // Same process-wide keep-alive switch as the batch uploader; before Froyo it affects every
        // HttpURLConnection in the app.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Builds a POST with 30 s timeouts and writes the whole form body before returning, leaving
     * the caller to connect and read the response.
     */
    URLConnection urlConnectionForEventData(final String eventData) throws IOException {
        // the payload is sent as form body "data=<encoded events>"
        final String uploadString = "data=" + eventData;
        final URL url = new URL(serverURL_);
        final HttpURLConnection conn;

        // With pinning configured the URL must be https, since the connection is cast to
        // HttpsURLConnection to receive the pinned socket factory.
        if (Countly.publicKeyPinCertificates == null) {
            conn = (HttpURLConnection) url.openConnection();
        } else {
            final HttpsURLConnection c = (HttpsURLConnection) url.openConnection();
            c.setSSLSocketFactory(sslContext_.getSocketFactory());
            conn = c;
        }

        conn.setConnectTimeout(CONNECT_TIMEOUT_IN_MILLISECONDS);
        conn.setReadTimeout(READ_TIMEOUT_IN_MILLISECONDS);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        conn.setDoOutput(true);
        conn.setRequestMethod("POST");

        final OutputStream os = conn.getOutputStream();


        final BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(uploadString);
        writer.flush();
        writer.close();
        os.close();
        return conn;
    }

    public void run() {
        // The device id is checked before anything is serialized; without one the listener is told
        // of the failure and the events are kept in the store.
        if (deviceId_.getId() == null) {
            if (listener_ != null) {
                listener_.onFail();
            }
            addEventToStore();
            if (Countly.sharedInstance().isLoggingEnabled()) {
                Log.i("Countly", "No Device ID available yet, skipping request ");
            }
            return;
        }

        // one JSON array string per event
        final String[] uploadStoredEvents = getEventStringArray(eventList_);
        final JSONObject data = Util.getData(uploadStoredEvents, deviceId_);
        // A null request object is reported as a failure, but unlike the network failure paths
        // below the events are not stored.
        if (data == null) {
            if (listener_ != null) {
                listener_.onFail();
            }
            return;
        }

        String eventData;
        try {
            // Same pipeline as the batch uploader: MessageGZIP compression, Base64 with line
            // breaks, then URL encoding for the form field.
            eventData = URLEncoder.encode(Base64.encodeToString(MessageGZIP.compressToByte(data.toString(), "UTF-8"), Base64.DEFAULT), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            if (listener_ != null) {
                listener_.onFail();
            }
            e.printStackTrace();
            if (Countly.sharedInstance().isLoggingEnabled()) {
                Log.i("Countly", "ConnectionProcessorImmediately --- run() URLEncoder eventData error ! ");
            }
            return;
        }
        URLConnection conn = null;
        BufferedInputStream responseStream = null;
        try {
            conn = urlConnectionForEventData(eventData);
            conn.connect();
            responseStream = new BufferedInputStream(conn.getInputStream());
            final ByteArrayOutputStream responseData = new ByteArrayOutputStream(256);
            int c;
            while ((c = responseStream.read()) != -1) {
                responseData.write(c);
            }
            boolean serverReportedSuccess = true;
            if (conn instanceof HttpURLConnection) {
                final HttpURLConnection httpConn = (HttpURLConnection) conn;
                final int responseCode = httpConn.getResponseCode();
                // Only a 2xx status continues to body parsing; for example, 404 fails here.
                serverReportedSuccess = ((responseCode >= 200) && (responseCode < 300));
                if (!serverReportedSuccess && Countly.sharedInstance().isLoggingEnabled()) {
                    Log.w("Countly", "HTTP error response code was " + responseCode + " from submitting event data: " + eventData);
                }
            }
            if (serverReportedSuccess) {
                final JSONObject responseDict = new JSONObject(responseData.toString("UTF-8"));
                // optInt returns 0 for a missing or non-numeric ok, so anything but {"ok":1} is
                // treated as rejected.
                serverReportedSuccess = responseDict.optInt("ok") == 1;
                if (!serverReportedSuccess && Countly.sharedInstance().isLoggingEnabled()) {
                    Log.w("Countly", "Response from Countly server did not report success, it was: " + responseData.toString("UTF-8"));
                }

                if (Countly.sharedInstance().isLoggingEnabled()) {
                    Log.d("Countly", "ConnectionProcessorImmediately ---run() --- responseData = " + responseData.toString("UTF-8"));
                }
            }
            if (serverReportedSuccess) {
                if (listener_ != null) {
                    listener_.onSuccess();
                }
            } else {
                if (listener_ != null) {
                    listener_.onFail();
                }
                // A rejected response calls onFail and keeps the events by adding them to the
                // store.
                addEventToStore();
            }
        } catch (Exception e) {
            if (Countly.sharedInstance().isLoggingEnabled()) {
                Log.w("Countly", "ConnectionProcessorImmediately --- Got exception while trying to submit event data: " + eventData, e);
            }
            if (listener_ != null) {
                listener_.onFail();
            }
            // Exceptions, including timeouts and unparsable bodies, take the same route: onFail,
            // then the events go to the store.
            addEventToStore();
        } finally {
            // Runs on every path, so the stream is closed and the connection released whether the
            // send succeeded or failed.
            if (responseStream != null) {
                try {
                    responseStream.close();
                } catch (IOException e) {
                }
            }

            if (conn != null) {
                if (conn instanceof HttpURLConnection) {
                    ((HttpURLConnection) conn).disconnect();
                }
            }
        }
    }

    /**
     * Hands the whole list to the store in one addEvents call.
     */
    private void addEventToStore() {
        if (eventList_ != null) {
            store_.addEvents(eventList_);
        }
    }

    String getServerURL() {
        return serverURL_;
    }

    CountlyStore getCountlyStore() {
        return store_;
    }

    DeviceId getDeviceId() {
        return deviceId_;
    }

    /**
     * Wraps each event's toJSON in its own one-element JSONArray, keeping list order. Three events
     * yield three strings, each shaped like [{...}]; an empty list yields an empty array.
     */
    String[] getEventStringArray(ArrayList<Event> ev) {
        int len = ev.size();
        String[] arrays = new String[len];
        for (int i = 0; i < len; i++) {
            Event temp = ev.get(i);
            JSONArray jsonArray = new JSONArray();
            jsonArray.put(temp.toJSON());
            String jsonStr = jsonArray.toString();
            arrays[i] = jsonStr;
        }
        return arrays;
    }
}
