package com.valrelor.beat.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.valrelor.beat.BeatApp;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * Connectivity state of the device and a test for failures that the network caused.
 */
public final class NetworkUtil {

    private static NetworkInfo getActiveNetwork() {
        ConnectivityManager cm = (ConnectivityManager) BeatApp.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm != null) ? cm.getActiveNetworkInfo() : null;
    }

    public static boolean isConnected() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWiFi() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** Type name of the active network ("WIFI", "MOBILE", ...), or "NONE". */
    public static String getNetworkName() {
        NetworkInfo info = getActiveNetwork();
        return (info != null) ? info.getTypeName() : "NONE";
    }

    public static String getCarrierName() {
        TelephonyManager tm = (TelephonyManager) BeatApp.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
        String name = (tm != null) ? tm.getNetworkOperatorName() : null;
        return (name != null) ? name : "";
    }

    /** True when e, or a cause of it, is an I/O failure of the connection. */
    public static boolean isNetworkError(Throwable e) {
        while (e != null) {
            if (e instanceof UnknownHostException || e instanceof SocketException
                    || e instanceof SocketTimeoutException || e instanceof java.io.InterruptedIOException) {
                return true;
            }
            if (e.getCause() == e) break;
            e = e.getCause();
        }
        return false;
    }
}
