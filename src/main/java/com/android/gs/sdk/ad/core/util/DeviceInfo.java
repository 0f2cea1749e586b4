/*
 * Gathers the values an ad request sends about the device: user agent, OS and hardware names, MAC
 * address, telephony ids and operators, and a hashed device id. Every method is static and asks
 * the Android services again on each call, so each result follows the permissions and state at
 * that moment.
 */
package com.android.gs.sdk.ad.core.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.webkit.WebSettings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The device's values for an ad request; each is "" where Android gives nothing or refuses.
 */
public final class DeviceInfo {

    public static String getUserAgent(Context context) {
        // WebSettings.getDefaultUserAgent exists only from API 17; older devices fall back to the
        // JVM's http.agent property, which may be null.
        String ua = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? WebSettings.getDefaultUserAgent(context) : System.getProperty("http.agent");
        return ua != null ? ua : "";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getVendor() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getMac(Context context) {
        WifiInfo info = NetworkUtils.getWifiInfo(context);
        return info != null && info.getMacAddress() != null ? info.getMacAddress() : "";
    }

    public static String getImei(Context context) {
        try {
            // getDeviceId throws SecurityException without phone-state permission, and the catch
            // turns that into "".
            return orEmpty(telephony(context).getDeviceId());
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getImsi(Context context) {
        try {
            return orEmpty(telephony(context).getSubscriberId());
        } catch (SecurityException e) {
            return "";
        }
    }

    public static String getPlmn(Context context) {
        // This is the MCC and MNC of the network the device is registered on, while getCarrierNo
        // gives those of the SIM. Neither needs a permission, so neither call is wrapped in a try.
        return orEmpty(telephony(context).getNetworkOperator());
    }

    public static String getCarrierNo(Context context) {
        return orEmpty(telephony(context).getSimOperator());
    }

    /**
     * SHA-1 of ANDROID_ID in lower-case hex.
     */
    public static String getO1(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null or empty ANDROID_ID gives "" rather than the hash of an empty input.
        if (!StringUtils.isNotEmpty(androidId)) {
            return "";
        }
        try {
            StringBuilder hex = new StringBuilder();
            // SHA-1 gives 20 bytes, so the result is 40 hex digits. %02x keeps leading zeros, so
            // byte 0x0a prints as "0a", and a negative byte such as -1 prints as "ff".
            for (byte b : MessageDigest.getInstance("SHA-1").digest(androidId.getBytes())) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
    }

    private static TelephonyManager telephony(Context context) {
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private static String orEmpty(String value) {
        return value != null ? value : "";
    }
}
