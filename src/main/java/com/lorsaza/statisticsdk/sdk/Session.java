/*
 * Holds one session record with device, app and environment details, and converts it to and from a
 * flat JSON object keyed by the constants below. fromJSON reads what toJSON writes and returns
 * null when the JSON cannot be read or has no non-empty sessionId. equals and hashCode compare
 * sessionId, deviceId, the other strings and the three time fields, but leave out uid, so sessions
 * that differ only in user id count as the same.
 */
package com.lorsaza.statisticsdk.sdk;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {

    /**
     * JSON key names used by both toJSON and fromJSON. Note that density is written under
     * "density" through DPI and app under "app", so the key text differs from some constant names.
     */
    private static final String DEVICE_ID = "deviceId";
    private static final String SESSION_ID = "sessionId";
    private static final String MODEL = "model";
    private static final String APP_NAME = "app";
    private static final String DURATION = "duration";
    private static final String NETWORK = "network";
    private static final String USER_ID = "uid";
    private static final String START_TIME = "startTime";
    private static final String END_TIME = "endTime";
    private static final String RESOLUTION = "resolution";
    private static final String APP_VERSION = "appVersion";
    private static final String OS = "os";
    private static final String OS_VERSION = "osVersion";
    private static final String SDK = "sdk";
    private static final String SDK_VERSION = "sdkVersion";
    private static final String APP_STORE = "appStore";
    private static final String CHANNEL = "channel";
    private static final String CARRIER = "carrier";
    private static final String LOCALE = "locale";
    private static final String DPI = "density";

    //session id
    public String sessionId;

    //user id
    public int uid;
    //unique device id
    public String deviceId;
    //start time
    public int startTime;

    /**
     * Read back with optInt, so a record without this key gives 0.
     */
    public int endTime;

    /**
     * Stored as given; nothing in this class derives it from startTime and endTime, so callers
     * must keep the three values consistent themselves.
     */
    public int duration;
    //system version
    public String os;

    public String osVersion;

    public String model;

    public String resolution;

    public String network;
    //app version
    public String appVersion;

    public String app;
    //sdk version
    public String sdk;

    public String sdkVersion;

    public String channel;

    public String density;

    public String carrier;

    public String locale;

    public String appStore;

    /**
     * Writes all twenty fields under their keys. A null string leaves its key out of the object,
     * because JSONObject.put with a null value removes the mapping.
     */
    JSONObject toJSON()
    {
        final JSONObject json = new JSONObject();
        try
        {
            json.put(USER_ID, uid);
            json.put(DEVICE_ID, deviceId);
            json.put(SESSION_ID, sessionId);
            json.put(START_TIME, startTime);
            json.put(END_TIME, endTime);
            json.put(DURATION, duration);
            json.put(MODEL, model);
            json.put(RESOLUTION, resolution);
            json.put(NETWORK, network);
            json.put(APP_NAME, app);
            json.put(APP_VERSION, appVersion);
            json.put(OS, os);
            json.put(OS_VERSION, osVersion);
            json.put(SDK, sdk);
            json.put(SDK_VERSION, sdkVersion);
            json.put(CHANNEL, channel);
            json.put(CARRIER, carrier);
            json.put(LOCALE, locale);
            json.put(APP_STORE, appStore);
            json.put(DPI, density);
        }
        catch (JSONException e)
        {
            // A failure is only logged, and only when logging is enabled; the partly filled object
            // is still returned with the keys put before the error.
            if (Countly.sharedInstance().isLoggingEnabled())
                Log.w("Countly", "Got exception converting an Session to JSON", e);
        }
        return json;
    }

    /**
     * sessionId is read strictly with getString. The other keys use optInt and optString, so
     * missing numbers become 0 and missing strings become empty text, never null.
     */
    static Session fromJSON(final JSONObject json)
    {
        Session session = new Session();
        try {
            if (!json.isNull(SESSION_ID)) {
                session.sessionId = json.getString(SESSION_ID);
            }
            // uid is restored here even though equals and hashCode ignore it.
            session.uid = json.optInt(USER_ID);
            session.deviceId = json.optString(DEVICE_ID);
            session.startTime = json.optInt(START_TIME);
            session.endTime = json.optInt(END_TIME);
            session.duration = json.optInt(DURATION);
            session.model = json.optString(MODEL);
            session.resolution = json.optString(RESOLUTION);
            session.network = json.optString(NETWORK);
            session.app = json.optString(APP_NAME);
            session.appVersion = json.optString(APP_VERSION);
            session.os = json.optString(OS);
            session.osVersion = json.optString(OS_VERSION);
            session.sdk = json.optString(SDK);
            session.sdkVersion = json.optString(SDK_VERSION);
            session.channel = json.optString(CHANNEL);
            session.carrier = json.optString(CARRIER);
            session.locale = json.optString(LOCALE);
            session.appStore = json.optString(APP_STORE);
            // density is taken from the "density" key named by DPI, matching toJSON.
            session.density = json.optString(DPI);

        }
        catch (JSONException e)
        {
            if (Countly.sharedInstance().isLoggingEnabled())
                Log.w("Countly", "Got exception converting JSON to an Event", e);
            // A read failure discards the whole session rather than returning a partial one.
            session = null;
        }
        // A missing or empty sessionId also rejects the record; e.g. {"sessionId":""} returns
        // null, while any other field may be absent.
        if (session != null && (session.sessionId == null || session.sessionId.length() <= 0))
            session = null;
        return session;
    }

    /**
     * Compares sixteen strings null-safely and the three int time fields exactly; uid is not
     * compared.
     */
    @Override
    public boolean equals(final Object o)
    {
        boolean eq = false;

        if (o != null && o instanceof Session)
        {
            final Session s = (Session) o;

            eq =  (deviceId == null ? s.deviceId == null : deviceId.equals(s.deviceId)) &&
                    (sessionId == null ? s.sessionId == null : sessionId.equals(s.sessionId)) &&
                    (model == null ? s.model == null : model.equals(s.model)) &&
                    (resolution == null ? s.resolution == null : resolution.equals(s.resolution)) &&
                    (network == null ? s.network == null : network.equals(s.network)) &&
                    (app == null ? s.app == null : app.equals(s.app)) &&
                    (appVersion == null ? s.appVersion == null : appVersion.equals(s.appVersion)) &&
                    (os == null ? s.os == null : os.equals(s.os)) &&
                    (osVersion == null ? s.osVersion == null : osVersion.equals(s.osVersion)) &&
                    (sdk == null ? s.sdk == null : sdk.equals(s.sdk)) &&
                    (sdkVersion == null ? s.sdkVersion == null : sdkVersion.equals(s.sdkVersion)) &&
                    (channel == null ? s.channel == null : channel.equals(s.channel)) &&
                    (carrier == null ? s.carrier == null : carrier.equals(s.carrier)) &&
                    (locale == null ? s.locale == null : locale.equals(s.locale)) &&
                    (appStore == null ? s.appStore == null : appStore.equals(s.appStore)) &&
                    (density == null ? s.density == null : density.equals(s.density)) &&
                    (startTime == s.startTime && endTime == s.endTime && duration == s.duration);
        }

        return eq;
    }

    /**
     * XORs each field that equals compares and substitutes 1 for a null string or a zero int, so
     * equal sessions share a hash. For example, startTime 0 contributes 1 and startTime 5
     * contributes 5. uid is left out to stay in step with equals.
     */
    @Override
    public int hashCode()
    {
        int hash = 0;
        hash ^= deviceId != null ? deviceId.hashCode() : 1;
        hash ^= sessionId != null ? sessionId.hashCode() : 1;
        hash ^= model != null ? model.hashCode() : 1;
        hash ^= resolution != null ? resolution.hashCode() : 1;
        hash ^= network != null ? network.hashCode() : 1;
        hash ^= app != null ? app.hashCode() : 1;
        hash ^= appVersion != null ? appVersion.hashCode() : 1;
        hash ^= os != null ? os.hashCode() : 1;
        hash ^= osVersion != null ? osVersion.hashCode() : 1;
        hash ^= sdk != null ? sdk.hashCode() : 1;
        hash ^= sdkVersion != null ? sdkVersion.hashCode() : 1;
        hash ^= channel != null ? channel.hashCode() : 1;
        hash ^= carrier != null ? carrier.hashCode() : 1;
        hash ^= locale != null ? locale.hashCode() : 1;
        hash ^= appStore != null ? appStore.hashCode() : 1;
        hash ^= density != null ? density.hashCode() : 1;
        hash ^= startTime != 0 ? startTime : 1;
        hash ^= endTime != 0 ? endTime : 1;
        hash ^= duration != 0 ? duration : 1;
        return hash;
    }
}
