/*
 * Reads the namespace, action and query parameters of scheme URLs. isNamespace and isAction return
 * false when the part is missing, because equals(null) is false.
 */
package com.valrelor.beat.helpers;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public final class BeatSchemeHelper {
    private static Map<String, String> VOUCHER_ID_MAP = new HashMap<String, String>();
    static {
        VOUCHER_ID_MAP.put("heart250", "12");
        VOUCHER_ID_MAP.put("download100m", "3");
        VOUCHER_ID_MAP.put("download30m", "4");
        VOUCHER_ID_MAP.put("crew1year", "4");
        VOUCHER_ID_MAP.put("crew1month", "3");
    }

    public static boolean isNamespace(String url, String namespace) {
        return namespace.equals(getNamespace(url));
    }

    public static boolean isAction(String url, String action) {
        return action.equals(getAction(url));
    }

    public static String getQueryParam(String url, String key) {
        Uri uri = Uri.parse(url);
        return uri.getQueryParameter(key);
    }

    private static String getAction(String url) {
        String action = null;
        try {
            action = url.split("://|/|\\?|:")[2];
        } catch(ArrayIndexOutOfBoundsException e) {
        }
        return action;
    }

    private static String getNamespace(String url) {
        String namespace = null;
        try {
            namespace = url.split("://|/|\\?|:")[1];
        } catch(ArrayIndexOutOfBoundsException e) {
        }
        return namespace;
    }
}
