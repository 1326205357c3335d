/*
 * Describes one outgoing HTTP call: its method, URL, headers, payload and timeouts. Each new
 * Request starts from a freshly built set of client headers describing the app, device, locale and
 * network, and the caller then adds authorization and custom headers on top. The static helpers
 * let other code write those same headers as raw header lines.
 */
package com.valrelor.beat.net;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.BeatSecurity;
import com.valrelor.beat.BeatSecurityFactory;
import com.valrelor.beat.utils.NetworkUtil;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Request {
	
    public enum Method {
        GET("GET"), POST("POST"), PUT("PUT"), DELETE("DELETE");
        
        final String value;
        Method(String v) {
            this.value = v;
        }
        
        /**
         * Matching is exact and case-sensitive, and unmatched text gives null: as("GET") returns
         * GET, but as("get") returns null.
         */
        public static Method as(String v) {
            Method[] values = Method.values();
            for(Method m:values) {
                if(m.value.equals(v)) return m;
            }
            return null;
        }
    }
    
	Method method;
	URL url;
	Map<String, Object> headers;
	Context context;
    /**
     * Timeouts are in milliseconds: 15 000 here is 15 s to connect, and the read timeout below is
     * 60 s.
     */
    int timeoutConnect = 1000 * 15;
    int timeoutRead    = 1000 * 60;
    long submitTime;
	public Object payload;
	StackTraceElement[] stackTrace;
	
    /**
     * Writes each default header as a "Name: value" line ending in CRLF; the order follows HashMap
     * iteration, so it is not fixed.
     */
    public static void appendDefaultHeaders(StringBuilder buffer) {
        HashMap<String, Object> defaultHeaders = Request.getDefaultHeader();
        for(String key: defaultHeaders.keySet()) {
            buffer.append(key).append(": ").append(defaultHeaders.get(key)).append("\r\n");
        }
    }
    
    /**
     * Built anew on each call, so wifi state, locale and device details are read at that moment.
     */
    public static HashMap<String, Object> getDefaultHeader() {
        HashMap<String, Object> defaultHeaders = new HashMap<String, Object>();
        
        final String version          = BeatApp.getInstance().getVersionString();
        final String platform         = "Android " + Build.VERSION.RELEASE + "." + Build.VERSION.SDK_INT;
        final String model            = Build.MODEL;
        final String language         = Locale.getDefault().toString();
        final String deviceId_2       = BeatApp.getInstance().getDeviceId_2();
        final String deviceMCC        = BeatApp.getInstance().getMCC_CODE();
        final String deviceMNC        = BeatApp.getInstance().getMNC_CODE();
        
        String deviceId_secure     = null;
        
        // On an unsupported device the secure id header is left out and only a warning is logged;
        // the other headers are still built.
        try {
        	BeatSecurity s = BeatSecurityFactory.createInstance(BeatApp.getInstance());
            deviceId_secure = s.getDeviceUniqueId();
            defaultHeaders.put("X-Client-Secure-DeviceId", deviceId_secure);
        } catch (BeatSecurity.UnsupportedDeviceException e) {
            Log.w("beat.request.header", "Can't add DEFAULT_HEADER_CLIENT_SECURE_DEVICE_ID : "+e.toString());
        }
        
        defaultHeaders.put("X-Client-Version",     version);
        defaultHeaders.put("X-Client-Platform",    platform);
        defaultHeaders.put("X-Client-Model",       model);
        defaultHeaders.put("X-Client-Language",    language);
        defaultHeaders.put("X-Client-DeviceId",    deviceId_2);
        
        // The carrier headers are added only when the country code is exactly three characters;
        // the network code then goes in without a check of its own.
        if(3 == deviceMCC.length()) {
            defaultHeaders.put("X-Client-Mobile-Country",    deviceMCC);
            defaultHeaders.put("X-Client-Mobile-Network",    deviceMNC);
        }
        
        defaultHeaders.put("X-Client-Wifi",    NetworkUtil.isWiFi() ? "Y" : "N");
        
        return defaultHeaders;
    }

	public Request(Context context) {
		this.context = context;
		// Each Request gets its own map, so addHeader never touches another request's headers.
		this.headers = Request.getDefaultHeader();
	}
	
	public final void setMethod(String method) {
		// An unknown method string leaves method null instead of failing here.
		this.method = Method.as(method);
	}

	public final void setUrl(String url) {
		try {
			this.url = new URL(url);
		} catch (MalformedURLException e) {
			// A malformed URL surfaces as an unchecked RuntimeException wrapping the
			// MalformedURLException.
			throw new RuntimeException(e);
		}
	}
	
	public final void addHeader(String key, String value) {
		// Overwrites any header with the same key, defaults included.
		this.headers.put(key, value);
	}
	
	public final void setAuthorization(String params) {
		if (params != null && params.length() > 0) this.addHeader("Authorization", "Bearer "+ params);
	}
	
	/**
	 * Integer priority levels; sign-in uses HIGH, and the NetworkSession overloads without a
	 * priority argument use NORMAL.
	 */
	public static final class Priority {
		private static int LOW = 1;
		public static final int NORMAL = 2;
		public static final int HIGH   = 3;
		protected Priority() {}
	}
}
