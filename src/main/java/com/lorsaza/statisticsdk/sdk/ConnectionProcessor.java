/*
 * Uploads queued event strings to the server in batches from a Runnable loop. Each pass reads the
 * store's pending connections and takes at most the first 100. It merges them with the device id
 * through Util.getData, compresses the result with MessageGZIP, Base64- and URL-encodes it, and
 * POSTs it as form field data. A batch is removed from the store only when the status is 2xx and
 * the JSON body has ok equal to 1. Any failure stops the loop and leaves the batch stored; the
 * loop also ends when the store is empty or no device id exists.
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
import java.util.zip.Deflater;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class ConnectionProcessor implements Runnable {
    private static final int CONNECT_TIMEOUT_IN_MILLISECONDS = 30000;
    private static final int READ_TIMEOUT_IN_MILLISECONDS = 30000;
    private final String serverURL_;
    private final CountlyStore store_;
    private final DeviceId deviceId_;
    private final SSLContext sslContext_;
    /**
     * Cap on stored entries per request; with 250 pending entries the loop sends 100, then 100,
     * then 50, re-reading the store each time.
     */
    private static final int ONCE_UPLOAD_MAX = 100;

    ConnectionProcessor(final String serverURL, final CountlyStore store, final DeviceId deviceId,
                        final SSLContext sslContext) {
        serverURL_ = serverURL;
        store_ = store;
        deviceId_ = deviceId;
        sslContext_ = sslContext;

        // Before Froyo, keep-alive is disabled through a process-wide system property, which
        // affects every HttpURLConnection in the app, not only these uploads.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
            System.setProperty("http.keepAlive", "false");
        }
    }

    /**
     * Builds a POST with 30 s connect and read timeouts and writes the form body before returning;
     * the caller then only calls connect() and reads the response.
     */
    URLConnection urlConnectionForEventData(final String eventData) throws IOException {
        // the payload is sent as form body "data=<encoded events>"
        final String uploadString = "data=" + eventData;
        final URL url = new URL(serverURL_);

        final HttpURLConnection conn;

        // With pinning configured the server URL must be https, because the connection is cast to
        // HttpsURLConnection and given the pinned context's socket factory.
        if (Countly.publicKeyPinCertificates == null) {
            conn = (HttpURLConnection)url.openConnection();
        } else {
            final HttpsURLConnection c = (HttpsURLConnection)url.openConnection();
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
        while (true) {
            // The store is re-read on each pass; a null or empty result is the normal exit once
            // everything has been sent.
            final String[] storedEvents = store_.connections();
            if (storedEvents == null || storedEvents.length == 0) {
                break;
            }

            // Only the first 100 entries go out in this pass; the rest stay in the store for the
            // next one.
            final String[] uploadStoredEvents = getUploadData(storedEvents);
            // 上报之前检查设备是否注册
            if (deviceId_.getId() == null) {
                if (Countly.sharedInstance().isLoggingEnabled()) {
                    Log.i("Countly", "No Device ID available yet, skipping request " + uploadStoredEvents[0]);
                }
                break;
            }
            // Util.getData merges the batch with the device id into one request object; a null
            // result ends run and leaves the store unchanged.
            final JSONObject data = Util.getData(uploadStoredEvents, deviceId_);
            if(data == null)
                return;

            String eventData;
            try {
                // The UTF-8 JSON is compressed by MessageGZIP and Base64-encoded, where DEFAULT
                // mode inserts line breaks. It is then URL-encoded so '+', '/', '=' and newlines
                // survive inside the form field.
                eventData = URLEncoder.encode(Base64.encodeToString(MessageGZIP.compressToByte(data.toString(), "UTF-8"), Base64.DEFAULT),"UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                if (Countly.sharedInstance().isLoggingEnabled()) {
                    Log.i("Countly", "connectionProcessor --- run() URLEncoder eventData error ! ");
                }
                break;
            }
            URLConnection conn = null;
            boolean connectionProcessorFailed = false;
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
                    // The status must be 2xx; a 304 or a 500 counts as failure and the body is not
                    // parsed.
                    serverReportedSuccess = ((responseCode >= 200) && (responseCode < 300));
                    if (!serverReportedSuccess && Countly.sharedInstance().isLoggingEnabled()) {
                        Log.w("Countly", "HTTP error response code was " + responseCode + " from submitting event data: " + eventData);
                    }
                }
                if (serverReportedSuccess) {
                    final JSONObject responseDict = new JSONObject(responseData.toString("UTF-8"));
                    // optInt yields 0 when ok is absent or not numeric, so only a body such as
                    // {"ok":1} counts as success; a non-JSON body throws and lands in the catch.
                    serverReportedSuccess = responseDict.optInt("ok") == 1;
                    if (!serverReportedSuccess && Countly.sharedInstance().isLoggingEnabled()) {
                        Log.w("Countly", "Response from Countly server did not report success, it was: " + responseData.toString("UTF-8"));
                    }

                    if (Countly.sharedInstance().isLoggingEnabled()) {
                        Log.d("Countly", "ConnectionProcessor ---run() --- responseData = " + responseData.toString("UTF-8"));
                    }
                }
                if (serverReportedSuccess) {
                    if (Countly.sharedInstance().isLoggingEnabled()) {
                    }
                    // Exactly the entries just sent are removed, which lets the next pass move on
                    // to newer data.
                    store_.removeConnections(uploadStoredEvents);
                } else {
                    connectionProcessorFailed = true;
                    break;
                }
            }
            catch (Exception e) {
                // Any exception, including timeouts and JSON parse errors, keeps the batch in the
                // store and stops the loop after cleanup.
                connectionProcessorFailed = true;
                if (Countly.sharedInstance().isLoggingEnabled()) {
                    Log.w("Countly", "Got exception while trying to submit event data: " + eventData, e);
                }
            } finally {
                // This runs on every path, including the break on a rejected response, so the
                // stream is closed and the connection released before the loop exits.
                if (responseStream != null) {
                    try {
                        responseStream.close();
                    }
                    catch (IOException e) {
                        // Ignore the exception
                    }
                }

                if (conn != null) {
                    if (conn instanceof HttpURLConnection) {
                        ((HttpURLConnection) conn).disconnect();
                    }
                }
            }

            if (connectionProcessorFailed) {
                break;
            }
        }
    }

    /**
     * Returns the same array when it has 100 or fewer entries, otherwise a new array holding its
     * first 100; the store itself is not modified here.
     */
    private String[] getUploadData(String[] storedEvents) {
        // 数组的拷贝
        //先判断要上传的数据量大小是否大于allowed size，保证本次要上传的数组不超过最大值
        String[] uploadData = storedEvents;
        if( storedEvents.length > ONCE_UPLOAD_MAX){
            uploadData = new String[ONCE_UPLOAD_MAX];
            System.arraycopy(storedEvents,0 , uploadData , 0  , ONCE_UPLOAD_MAX  );

        }
        return  uploadData;

    }

    /**
     * Deflates data into a scratch buffer one byte larger than the input, appending each chunk
     * until the deflater reports finished; on any exception the original bytes are returned
     * unchanged.
     */
    private byte[] compress(byte[] data) {
        byte[] output;
        Deflater compresser = new Deflater();
        compresser.reset();
        compresser.setInput(data);
        compresser.finish();
        ByteArrayOutputStream bos = new ByteArrayOutputStream(data.length);
        try {
            byte[] buf = new byte[data.length + 1];
            while (!compresser.finished()) {
                int i = compresser.deflate(buf);
                bos.write(buf, 0, i);
            }
            output = bos.toByteArray();
            compresser.end();
        } catch (Exception e) {
            output = data;
            e.printStackTrace();
        } finally {
            try {
                bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return output;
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

}
