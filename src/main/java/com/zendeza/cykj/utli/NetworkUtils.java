/*
 * Each method asks one system service or setting and returns a plain string, never null. A missing
 * service, a missing value or a SecurityException becomes a fixed fallback instead of failing.
 */
package com.zendeza.cykj.utli;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * Values for the request headers "network", "operator" and "udid". None of them needs a phone
 * permission.
 */
public class NetworkUtils {

    /**
     * "WIFI", "2G", "3G", "4G", "5G", "MOBILE" (other mobile types) or "NONE".
     */
    @SuppressLint("MissingPermission")
    public static String getNetworkState(Context context) {
        NetworkInfo info;
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo needs ACCESS_NETWORK_STATE; without it the call throws
            // SecurityException, which is reported as NONE.
            info = cm == null ? null : cm.getActiveNetworkInfo();
        } catch (SecurityException e) {
            return "NONE";
        }
        if (info == null || !info.isConnected()) return "NONE";
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return "WIFI";
        // A connection that is neither Wi-Fi nor mobile, such as Ethernet or Bluetooth, is
        // reported as MOBILE.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) return "MOBILE";
        // The subtype names the radio technology, and it is mapped to a generation. For example,
        // HSPAP counts as 3G and LTE as 4G, and any subtype not listed falls to MOBILE.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "MOBILE";
        }
    }

    /**
     * Name of the mobile operator the SIM is on, "" without one.
     */
    public static String getOperatorName(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // getNetworkOperatorName reads the name of the registered network and needs no permission;
        // both null checks keep the result non-null.
        String name = tm == null ? null : tm.getNetworkOperatorName();
        return name == null ? "" : name;
    }

    /**
     * ANDROID_ID: stable for this app on this device until a factory reset.
     */
    public static String getUDID(Context context) {
        // A null ID becomes "", so the header is still sent as a string.
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
