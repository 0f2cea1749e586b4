/*
 * Describes the device's current connection for ad requests: the connection type as text, and the
 * BSSID and SSID of the connected Wi-Fi. The Wi-Fi reads share getWifiInfo, which DeviceInfo also
 * uses for the MAC address. A missing service or permission becomes "unknown", "" or null instead
 * of an exception.
 */
package com.android.gs.sdk.ad.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

public final class NetworkUtils {

    /**
     * "WIFI", "CELLULAR 2G" to "CELLULAR 5G" by the mobile network's type, else "unknown".
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info;
        try {
            // Reading the active network needs the network-state permission; without it the
            // SecurityException is turned into "unknown".
            info = manager.getActiveNetworkInfo();
        } catch (SecurityException e) {
            return "unknown";
        }
        // A network that is still connecting counts the same as having none.
        if (info == null || !info.isConnected()) {
            return "unknown";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        // Ethernet, Bluetooth and other non-mobile types end here as "unknown".
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return "unknown";
        }
        // For a mobile connection, getSubtype gives one of TelephonyManager's network type
        // constants.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "CELLULAR 2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "CELLULAR 3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "CELLULAR 4G";
            // The constant is fixed when the code is compiled, so on older devices this case
            // simply never matches.
            case TelephonyManager.NETWORK_TYPE_NR:
                return "CELLULAR 5G";
            // This also covers NETWORK_TYPE_UNKNOWN and any type not listed above.
            default:
                return "unknown";
        }
    }

    public static String getBssid(Context context) {
        WifiInfo info = getWifiInfo(context);
        return info != null && info.getBSSID() != null ? info.getBSSID() : "";
    }

    public static String getSsid(Context context) {
        WifiInfo info = getWifiInfo(context);
        // The SSID is returned as Android gives it, which wraps a UTF-8 name in double quotes, for
        // example "\"home\"".
        return info != null && info.getSSID() != null ? info.getSSID() : "";
    }

    /**
     * Package-private so that DeviceInfo.getMac can share it. It gives null when there is no
     * service or no permission.
     */
    static WifiInfo getWifiInfo(Context context) {
        try {
            // Taking WifiManager from the application context avoids holding on to an Activity,
            // which older Android versions would otherwise keep alive through it.
            WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            return manager != null ? manager.getConnectionInfo() : null;
        } catch (SecurityException e) {
            return null;
        }
    }
}
