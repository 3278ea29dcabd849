/*
 * Static helpers. getData merges stored session and event JSON strings into one upload object and
 * stamps each entry with the current device id. The other two methods ask ActivityManager whether
 * the app is in the background. No state is kept between calls.
 */
package com.lorsaza.statisticsdk.sdk;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Util {
    /**
     * Sorts each string by its content. A string containing "sdkVersion" is parsed as one session
     * object; otherwise a string containing "eventType" is parsed as an array of events; all
     * others are skipped. Returns {"sessions":[...],"events":[...]}, or null for an empty list or
     * any JSONException.
     */
    public static JSONObject getData(String[] streamList,DeviceId deviceId){
        JSONObject jsonObject = new JSONObject();
        if(streamList.length==0){
            return null;
        }else {
            JSONArray sessionsJsonArray = new JSONArray();
            JSONArray eventsJsonArray = new JSONArray();
            try {
                for (int i = 0; i < streamList.length; i++) {
                    if (streamList[i].contains("sdkVersion")) {
                        JSONObject sessionJsonObject = new JSONObject(streamList[i]);
                        sessionJsonObject.put("deviceId", deviceId.getId());
                        int startTime = sessionJsonObject.optInt("startTime");
                        // sessionId becomes the start-time text followed by the device id, e.g.
                        // startTime 1700 and id "abc" give "1700abc".
                        sessionJsonObject.put("sessionId", startTime + deviceId.getId());
                        sessionsJsonArray.put(sessionJsonObject);
                    } else if (streamList[i].contains("eventType")) {
                        JSONArray jsonArray = new JSONArray(streamList[i]);
                        if (jsonArray.length() > 0) {
                            for (int j = 0; j < jsonArray.length(); j++) {
                                JSONObject eventJsonObject = jsonArray.optJSONObject(j);
                                eventJsonObject.put("deviceId", deviceId.getId());
                                long time = eventJsonObject.optLong("time");
                                // The stored sessionId must be decimal integer text. Otherwise
                                // Integer.valueOf throws NumberFormatException, which the
                                // JSONException handler does not catch.
                                int sessionStartTime = Integer.valueOf(eventJsonObject.optString("sessionId"));
                                eventJsonObject.put("sessionId", sessionStartTime + deviceId.getId());
                                // time is converted from milliseconds to seconds by integer
                                // division, e.g. 1700000123456 becomes 1700000123.
                                eventJsonObject.put("time", time / 1000);
                                eventsJsonArray.put(eventJsonObject);
                            }
                        }
                    }
                }
                jsonObject.put("sessions", sessionsJsonArray);
                jsonObject.put("events", eventsJsonArray);
            } catch (JSONException e) {
                e.printStackTrace();
                if (Countly.sharedInstance().isLoggingEnabled())
                    Log.w("Countly", "ConnectionProcessor getData() error ! jsonObject = " + jsonObject.toString(), e);
                // Any parse failure drops the whole batch rather than returning the entries
                // already read.
                return null;
            }
            return jsonObject;
        }
    }

    /**
     * @return whether your app is on the background
     */
    public  static boolean isBackground(Context context) {
        ActivityManager am = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> appProcesses =
                am.getRunningAppProcesses();
        // Only the entry whose process name equals the package name decides the result: true when
        // its importance is IMPORTANCE_BACKGROUND, false otherwise. With no matching entry the
        // result is false.
        for (ActivityManager.RunningAppProcessInfo appProcess: appProcesses) {
            if (appProcess.processName.equals(context.getPackageName())) {
                if (appProcess.importance ==
                        ActivityManager.RunningAppProcessInfo.IMPORTANCE_BACKGROUND) {
                    return true;
                } else {
                    return false;
                }
            }  
        }  
        return false;
    }
    /**
     * Looks only at the most recent task. Returns true when that task's top activity belongs to
     * another package, and false when it belongs to this app or no task is returned.
     */
    public static boolean isApplicationBroughtToBackground(final Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (!tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }



}
