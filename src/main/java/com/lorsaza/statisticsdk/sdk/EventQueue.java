/*
 * Builds events stamped with the current time, hour, day of week, device id, app package and
 * model, and either stores them in a CountlyStore or returns them without storing. events() drains
 * the store into a JSON array string. setDeviceId must be called before recordEvent or
 * generateEvent, because both read the id from deviceId_.
 */
package com.lorsaza.statisticsdk.sdk;

import android.content.Context;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class EventQueue
{
    /**
     * Backing store for queued events. It is fixed at construction and exposed through
     * getCountlyStore.
     */
    private final CountlyStore countlyStore_;
    private Context context_;
    /**
     * Null until setDeviceId is called.
     */
    private DeviceId deviceId_;
    EventQueue(Context context, final CountlyStore cs) 
    {
        countlyStore_ = cs;
        this.context_ = context;
    }

    public DeviceId getDeviceId() {
        return deviceId_;
    }

    public void setDeviceId(DeviceId deviceId) {
        deviceId_ = deviceId;
    }

    /**
     * Count of stored events, taken from the length of the store's events() array; it does not
     * drain the queue.
     */
    int size()
    {
        return countlyStore_.events().length;
    }
    
    /**
     * Takes a snapshot list, serializes it, and then removes exactly those events, so events added
     * after the snapshot stay queued. An empty store yields "[]".
     */
    String events()
    {
        final List<Event> events = countlyStore_.eventsList();

        final JSONArray eventArray = new JSONArray();
        for (Event e: events) {
            eventArray.put(e.toJSON());
        }

        final String result = eventArray.toString();

        // Remove the events from queue.
        countlyStore_.removeEvents(events);

        return result;
    }
    
    /**
     * Stores a new event with time in epoch milliseconds and sessionId as the decimal text of
     * sessionStartTime, e.g. 1700 gives "1700". DATA_VIEW, DATA_EXAM and PAGE_VIEW map to fixed
     * eventType strings; any other type, including null, gives an empty string.
     */
    void recordEvent(final String eventName, final Map<String, Object> properties, final int uid
            ,final Countly.CountlyEventType countlyEventType,int realTime,int sessionStartTime) {
        final long time = System.currentTimeMillis();
        final int hour = Countly.currentHour();
        final int dow = Countly.currentDayOfWeek();
        String deviceId = deviceId_.getId();
        String app = DeviceInfo.getAppPackageName(context_);
        String sessionId = "" + sessionStartTime;
        String model = DeviceInfo.getDevice();
        String eventType = "";
        if (countlyEventType == Countly.CountlyEventType.DATA_VIEW){
            eventType = "dataView";
        } else if (countlyEventType == Countly.CountlyEventType.DATA_EXAM) {
            eventType = "dataExam";
        } else if (countlyEventType == Countly.CountlyEventType.PAGE_VIEW) {
            eventType = "pageView";
        }

        countlyStore_.addEvent(eventName, properties, time, hour, dow, uid,deviceId, sessionId,eventType,app,model,realTime);
    }

    /**
     * Derives the fields the same way as recordEvent but returns the Event without storing it. The
     * properties map is assigned by reference, so later changes to the caller's map show up in the
     * event.
     */
    Event generateEvent(final String eventName, final Map<String, Object> properties, final int uid
            ,final Countly.CountlyEventType countlyEventType,int realTime,int sessionStartTime) {
        final long time = System.currentTimeMillis();
        final int hour = Countly.currentHour();
        final int dow = Countly.currentDayOfWeek();
        String deviceId = deviceId_.getId();
        String app = DeviceInfo.getAppPackageName(context_);
        String sessionId = "" + sessionStartTime;
        String model = DeviceInfo.getDevice();
        String eventType = "";
        if (countlyEventType == Countly.CountlyEventType.DATA_VIEW){
            eventType = "dataView";
        } else if (countlyEventType == Countly.CountlyEventType.DATA_EXAM) {
            eventType = "dataExam";
        } else if (countlyEventType == Countly.CountlyEventType.PAGE_VIEW) {
            eventType = "pageView";
        }

        Event event = new Event();
        event.eventName = eventName;
        event.properties = properties;
        event.time = time;
        event.hour = hour;
        event.dow = dow;
        event.uid = uid;
        event.deviceId = deviceId;
        event.sessionId = sessionId;
        event.eventType = eventType;
        event.app = app;
        event.model = model;
        event.realTime = realTime;
        return event;
    }

    CountlyStore getCountlyStore()
    {
        return countlyStore_;
    }
}
