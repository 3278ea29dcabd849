/*
 * Persists two lists of strings in one SharedPreferences file, each stored as a JSON array under
 * its own key. Upload payloads go under CONNECTIONS and serialized events under EVENTS. Every
 * operation reads the whole list, changes it and writes it back with commit. Because all public
 * methods are synchronized on the store, concurrent callers on one instance do not lose each
 * other's changes. Events enter as Event.toJSON text through addEvent or addEvents and are rebuilt
 * with Event.fromJSON in eventsList and removeEvents.
 */
package com.lorsaza.statisticsdk.sdk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the connections waiting for upload (session JSON objects and event JSON arrays, as text)
 * and the recorded events in SharedPreferences, so they outlive the process.
 */
public class CountlyStore {
    private static final String PREFERENCES = "COUNTLY_STORE";
    private static final String CONNECTIONS_PREFERENCE = "CONNECTIONS";
    private static final String EVENTS_PREFERENCE = "EVENTS";

    private final SharedPreferences preferences_;

    CountlyStore(final Context context) {
        preferences_ = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    private List<String> read(String key) {
        List<String> list = new ArrayList<String>();
        try {
            // A missing key reads as "[]", giving an empty list. Text that is not a JSON array
            // also leaves the list empty, and the next write under that key replaces it.
            JSONArray array = new JSONArray(preferences_.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                list.add(array.getString(i));
            }
        } catch (JSONException e) {
            // a damaged list is dropped
        }
        return list;
    }

    private void write(String key, List<String> list) {
        // commit blocks until the data is written, and its boolean result is ignored.
        preferences_.edit().putString(key, new JSONArray(list).toString()).commit();
    }

    public synchronized String[] connections() {
        List<String> list = read(CONNECTIONS_PREFERENCE);
        return list.toArray(new String[list.size()]);
    }

    public synchronized void addConnection(final String str) {
        // Null or empty payloads are skipped, while duplicates are kept as separate entries.
        if (str != null && str.length() > 0) {
            List<String> list = read(CONNECTIONS_PREFERENCE);
            list.add(str);
            write(CONNECTIONS_PREFERENCE, list);
        }
    }

    public synchronized void removeConnections(final String[] strs) {
        List<String> list = read(CONNECTIONS_PREFERENCE);
        for (String str : strs) {
            // List.remove drops only the first equal entry for each given string, so a payload
            // stored twice needs to appear twice in strs; strings that are not stored are ignored.
            list.remove(str);
        }
        write(CONNECTIONS_PREFERENCE, list);
    }

    public synchronized String[] events() {
        List<String> list = read(EVENTS_PREFERENCE);
        return list.toArray(new String[list.size()]);
    }

    /** The stored events, oldest first. */
    public synchronized List<Event> eventsList() {
        List<Event> events = new ArrayList<Event>();
        for (String s : read(EVENTS_PREFERENCE)) {
            try {
                Event event = Event.fromJSON(new JSONObject(s));
                if (event != null) {
                    events.add(event);
                }
            } catch (JSONException e) {
                // an unreadable event is skipped
            }
        }
        // Sorting by time makes the order independent of insertion. Events with equal times keep
        // their stored order because Collections.sort is stable.
        Collections.sort(events, new Comparator<Event>() {
            @Override
            public int compare(Event a, Event b) {
                return Long.compare(a.time, b.time);
            }
        });
        return events;
    }

    public synchronized void addEvent(final String eventName, final Map<String, Object> properties, final long time,
            final int hour, final int dow, final int uid, final String deviceId, final String sessionId,
            final String eventType, final String app, final String model, final int realTime) {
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
        // Routing through addEvents keeps one read-and-write path for every event added.
        addEvents(Collections.singletonList(event));
    }

    /** Adds events that were already built, in one write. */
    public synchronized void addEvents(final Collection<Event> events) {
        List<String> list = read(EVENTS_PREFERENCE);
        for (Event event : events) {
            list.add(event.toJSON().toString());
        }
        write(EVENTS_PREFERENCE, list);
    }

    public synchronized void removeEvents(final Collection<Event> eventsToRemove) {
        // A null or empty collection returns before reading, leaving the stored text untouched,
        // including any unreadable entries a real removal would drop.
        if (eventsToRemove == null || eventsToRemove.isEmpty()) {
            return;
        }
        List<String> kept = new ArrayList<String>();
        for (String s : read(EVENTS_PREFERENCE)) {
            try {
                // Matching relies on Event's equals between a freshly parsed event and the given
                // ones, not on comparing the stored text.
                if (!eventsToRemove.contains(Event.fromJSON(new JSONObject(s)))) {
                    kept.add(s);
                }
            } catch (JSONException e) {
                // an unreadable event is dropped with the rest
            }
        }
        write(EVENTS_PREFERENCE, kept);
    }
}
