/*
 * Gathers device, display, network, carrier, locale and app details as strings through static
 * package-private getters. Each getter reads from Build, the Context or Locale on every call, with
 * no caching.
 */
package com.lorsaza.statisticsdk.sdk;

import java.util.Locale;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

/**
 * What the device and the app tell about themselves, for events and sessions.
 */
class DeviceInfo {

    static String getAppPackageName(Context context) {
        return context.getPackageName();
    }

    static String getDevice() {
        return Build.MODEL;
    }

    static String getOS() {
        return "Android";
    }

    static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    static String getResolution(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Width and height follow the display's current orientation, so turning the device swaps
        // them, for example 1080x1920 becomes 1920x1080.
        return metrics.widthPixels + "x" + metrics.heightPixels;
    }

    static String getDensity(Context context) {
        return String.valueOf(context.getResources().getDisplayMetrics().densityDpi);
    }

    static String getCarrier(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A missing telephony service gives empty text, and the operator name itself can also be
        // empty.
        return manager == null ? "" : manager.getNetworkOperatorName();
    }

    static String getNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // Without an active network the value is "none"; otherwise it is the type name, such as
        // WIFI or MOBILE.
        return info == null ? "none" : info.getTypeName();
    }

    static String getLocale() {
        return Locale.getDefault().toString();
    }

    static String getAppVersion(Context context) {
        try {
            // Flags 0 asks for no extra package data; only versionName is read.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "1.0";
        }
    }
}
