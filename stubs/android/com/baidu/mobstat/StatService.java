/*
 * Stand-in for the Baidu analytics SDK (not the real one): it only keeps the channel the app
 * names, so that the app's start runs without the SDK.
 */
package com.baidu.mobstat;

import android.content.Context;

public class StatService {

    private static String appChannel;

    public static void setAppChannel(Context context, String channel, boolean saveChannel) {
        appChannel = channel;
    }

    public static String getAppChannel() {
        return appChannel;
    }
}
