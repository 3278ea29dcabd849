/*
 * Holds one analytics event record and converts it to and from a flat JSON object keyed by the
 * constants below, with any properties nested under "properties". fromJSON reads what toJSON
 * writes, but returns null instead of an Event when the JSON cannot be read or has no non-empty
 * event name. equals and hashCode use every scalar field and leave out properties, so two events
 * that differ only in properties are equal.
 */
package com.lorsaza.statisticsdk.sdk;

import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class Event
{
    /**
     * JSON key names shared by toJSON and fromJSON, so renaming one means JSON written under the
     * old key is no longer read back into that field.
     */
    private static final String EVENT_NAME = "eventName";
    private static final String DEVICE_ID = "deviceId";
    private static final String SESSION_ID = "sessionId";
    private static final String TIME = "time";
    private static final String HOUR = "hour";
    private static final String DAY_OF_WEEK = "dow";
    private static final String USER_ID = "uid";
    private static final String EVENT_TYPE = "eventType";
    private static final String APP_NAME = "app";
    private static final String MODEL = "model";
    private static final String REALTIME = "realTime";
    private static final String PROPERTY = "properties";

    public String eventName;

    public int uid;

    public String deviceId;

    public String sessionId;

    public String eventType;

    public long time;

    public int hour;

    public int dow;

    public String app;

    public String model;

    public int realTime;

    public Map<String, Object> properties;

    /**
     * Writes every field under its key. A null string leaves its key out of the object, because
     * JSONObject.put with a null value removes the mapping.
     */
    JSONObject toJSON()
    {
        final JSONObject json = new JSONObject();

        try
        {
            json.put(USER_ID,uid);
            json.put(DEVICE_ID,deviceId);
            json.put(SESSION_ID,sessionId);
            json.put(EVENT_TYPE,eventType);
            json.put(EVENT_NAME, eventName);
            json.put(TIME, time);
            json.put(HOUR, hour);
            json.put(DAY_OF_WEEK, dow);
            json.put(APP_NAME, app);
            json.put(MODEL, model);
            json.put(REALTIME, realTime);
            // The properties map is nested as its own object only when it is set; a null map
            // leaves the key absent, and fromJSON then leaves properties null.
            if (properties != null) {
                json.put(PROPERTY, new JSONObject(properties));
            }
        }
        catch (JSONException e)
        {
            // On failure the exception is logged only when logging is enabled, and the partly
            // filled object is still returned with the keys put before the error.
            if (Countly.sharedInstance().isLoggingEnabled())
                Log.w("Countly", "Got exception converting an Event to JSON", e);
        }

        return json;
    }

    /**
     * Missing numeric keys read as 0 and missing string keys as empty strings through optInt and
     * optString, so only eventName and properties can come back null.
     */
    static Event fromJSON(final JSONObject json)
    {
        Event event = new Event();

        try {
            if (!json.isNull(EVENT_NAME)) {
                event.eventName = json.getString(EVENT_NAME);
            }
            event.uid = json.optInt(USER_ID);
            event.deviceId = json.optString(DEVICE_ID);
            event.sessionId = json.optString(SESSION_ID);
            event.eventType = json.optString(EVENT_TYPE);
            event.time = json.optLong(TIME);
            event.hour = json.optInt(HOUR);
            event.dow = json.optInt(DAY_OF_WEEK);
            event.app = json.optString(APP_NAME);
            event.model = json.optString(MODEL);
            event.realTime = json.optInt(REALTIME);
            // Copies each property into a new HashMap and skips keys whose value is JSON null;
            // e.g. {"a":1,"b":null} gives a map holding only a→1.
            if (!json.isNull(PROPERTY)) {
                final JSONObject segm = json.getJSONObject(PROPERTY);
                final Map<String, Object> segmentation = new HashMap<String, Object>(segm.length());
                final Iterator<String> nameItr = segm.keys();
                String key;
                while (nameItr.hasNext()) {
                    key = nameItr.next();
                    if (!segm.isNull(key)) {
                        segmentation.put(key, segm.get(key));
                    }
                }
                event.properties = segmentation;
            }
        }
        catch (JSONException e)
        {
            if (Countly.sharedInstance().isLoggingEnabled())
                Log.w("Countly", "Got exception converting JSON to an Event", e);
            // A malformed value, such as a properties entry that is not an object, discards the
            // whole event rather than returning a partial one.
            event = null;
        }

        // An event without a non-empty name is also rejected, so callers get null for any record
        // they cannot use.
        if (event != null && (event.eventName == null || event.eventName.length() <= 0))
            event = null;

        return event;
    }

    /**
     * Compares the six strings null-safely and the five numeric fields exactly; properties is not
     * compared.
     */
    @Override
    public boolean equals(final Object o)
    {
        boolean eq = false;

        if (o != null && o instanceof Event)
        {
            final Event e = (Event)o;

            eq = (eventName == null ? e.eventName == null : eventName.equals(e.eventName)) &&
                    (deviceId == null ? e.deviceId == null : deviceId.equals(e.deviceId)) &&
                    (sessionId == null ? e.sessionId == null : sessionId.equals(e.sessionId)) &&
                    (eventType == null ? e.eventType == null : eventType.equals(e.eventType)) &&
                    (app == null ? e.app == null : app.equals(e.app)) &&
                    (model == null ? e.model == null : model.equals(e.model)) &&
                    (uid == e.uid && time == e.time && hour == e.hour && dow == e.dow && realTime == e.realTime);
        }

        return eq;
    }

    /**
     * XORs each field's hash and uses 1 for a null string or a zero number, so absent values still
     * change the result. time is hashed through its decimal text, e.g. 1700 contributes
     * "1700".hashCode(). The fields are the same as in equals, so equal events share a hash.
     */
    @Override
    public int hashCode()
    {
        int hash = 0;
        hash ^= eventName != null ? eventName.hashCode() : 1;
        hash ^= deviceId != null ? deviceId.hashCode() : 1;
        hash ^= sessionId != null ? sessionId.hashCode() : 1;
        hash ^= eventType != null ? eventType.hashCode() : 1;
        hash ^= app != null ? app.hashCode() : 1;
        hash ^= model != null ? model.hashCode() : 1;
        hash ^= uid != 0 ? uid : 1;
        hash ^= time != 0 ? String.valueOf(time).hashCode() : 1;
        hash ^= hour != 0 ? hour : 1;
        hash ^= dow != 0 ? dow : 1;
        hash ^= realTime != 0 ? realTime : 1;
        return hash;
    }
}
