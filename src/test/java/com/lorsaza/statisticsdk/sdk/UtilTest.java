/*
 * Tests Util.getData, which turns stored raw strings (a session JSON object and an events JSON
 * array) plus a DeviceId into one upload payload with "sessions" and "events" arrays. The test
 * expects four things. A session's id becomes its startTime followed by the device id. Event times
 * in milliseconds become whole seconds. Each event gets the deviceId. An empty input gives null.
 */
package com.lorsaza.statisticsdk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    /**
     * Initialises the DeviceId with the Robolectric application before any test reads getId().
     */
    private DeviceId device() {
        DeviceId id = new DeviceId();
        id.init(RuntimeEnvironment.getApplication());
        return id;
    }

    @Test
    public void getDataSortsSessionsFromEventsAndStampsDeviceAndSeconds() throws Exception {
        DeviceId id = device();
        String session = "{\"startTime\":1700,\"sdkVersion\":\"1.0\"}";
        // Two events with different session ids. Both are expected in "events", while "sessions"
        // holds only the one session string.
        String events = "[{\"eventType\":\"pageView\",\"sessionId\":\"1700\",\"time\":1700000000123},"
                + "{\"eventType\":\"dataView\",\"sessionId\":\"1701\",\"time\":999}]";
        JSONObject data = Util.getData(new String[] {session, events}, id);

        assertEquals(1, data.getJSONArray("sessions").length());
        assertEquals("1700" + id.getId(), data.getJSONArray("sessions").getJSONObject(0).getString("sessionId"));
        JSONObject first = data.getJSONArray("events").getJSONObject(0);
        assertEquals(2, data.getJSONArray("events").length());
        // 1700000000123 ms divided by 1000 gives 1700000000, so the trailing 123 ms are dropped.
        assertEquals(1700000000L, first.getLong("time"));
        assertEquals("1700" + id.getId(), first.getString("sessionId"));
        assertEquals(id.getId(), first.getString("deviceId"));
        // With no stored entries there is no payload at all, rather than one with empty arrays.
        assertNull(Util.getData(new String[0], id));
        // one unreadable entry drops the whole batch
        assertNull(Util.getData(new String[] {session, "[eventType"}, id));
    }
}
