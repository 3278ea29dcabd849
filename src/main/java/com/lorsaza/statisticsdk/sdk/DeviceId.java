/*
 * Sets the device id on each init call: the system ANDROID_ID when it is non-empty, otherwise an
 * id kept in the COUNTLY_DEVICE preferences. getId returns null until init has run.
 */
package com.lorsaza.statisticsdk.sdk;

import java.util.UUID;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

/**
 * The device's id: the system's ANDROID_ID, or an id generated once and kept. Null until init.
 */
public class DeviceId {
    private static final String PREFERENCES = "COUNTLY_DEVICE";
    private static final String ID_PREFERENCE = "DEVICE_ID";

    private String id;

    void init(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (androidId != null && androidId.length() > 0) {
            id = androidId;
            return;
        }
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        // A stored id is reused before a new one is made, so the fallback id stays the same across
        // restarts.
        id = preferences.getString(ID_PREFERENCE, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // The new UUID is committed at once, so a restart that follows finds it.
            preferences.edit().putString(ID_PREFERENCE, id).commit();
        }
    }

    public String getId() {
        return id;
    }
}
