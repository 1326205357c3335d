/*
 * Performs a blocking HTTP GET with a timeout chosen by request code and a shared cookie store,
 * and returns the raw response or null. The timeout for code 1700 comes from a static field that
 * setHttpRequestTime can change, so a change affects only later requests with that code. Cookies
 * are loaded through CommonUtils before the call and written back after it.
 */
package com.evtato.dawin.http;

import com.evtato.dawin.util.BKLog;

import android.content.Context;
import android.webkit.CookieSyncManager;

import com.evtato.dawin.util.CommonUtils;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public final class BKHttpRequest {
    private static int HTTP_VAST_REQUEST_TIMEOUT = 2000;
    private static int HTTP_OTHER_REQUEST_TIMEOUT = 10000;
    /**
     * Built once when the class loads, with the system http.agent value added after the prefix
     * only when that property is set.
     */
    private static String HTTP_USER_AGENT = (System.getProperty("http.agent") != null
            ? "[Dawin Library for Android/Linux] " + System.getProperty("http.agent")
            : "[Dawin Library for Android/Linux]") + " SDK Version : 0.2.9 | Date : 20160127";

    /**
     * Http GET Method로 URL에 요청 보내기
     *
     * @param url         요청에 대한 URL
     * @param uid         사용하지 않음
     * @param context     시스템에 대한 정보를 얻기 위한 컨텍스트
     * @param mCurrentRequest 요청 코드
     * @return Http Response, 없을 경우 null 반환
     */
    public static HttpResponse getResponseForGet(String url, String uid, Context context, int mCurrentRequest) {
        HttpResponse httpResponse = null;
        String requestURLWithUid = null;
        BKLog.e("%%%%%%%%%%%%%%%%%%%%%%%%% User agent!! " + HTTP_USER_AGENT);
        try {
            // The uid argument is never used; the URL is sent exactly as given.
            requestURLWithUid = url;

            BKLog.i("REQUEST URL with saved UID : " + requestURLWithUid);

            AbstractHttpClient httpClient = new DefaultHttpClient();
            HttpParams httpParams = new BasicHttpParams();

            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
            HttpProtocolParams.setUseExpectContinue(httpParams, false); // Expect: 100-continue 사용 안 함

            // The user agent goes on the client's own params. The version, charset and timeouts go
            // on the request's params, which setParams attaches below.
            HttpProtocolParams.setUserAgent(httpClient.getParams(), HTTP_USER_AGENT);

            // Code 1700 uses the adjustable timeout, 2000 by default. Code 10001 uses 1000 and
            // every other code uses 10000, each applied to both the connect timeout and the socket
            // read timeout.
            if (mCurrentRequest == 1700) {
                HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_VAST_REQUEST_TIMEOUT);
                HttpConnectionParams.setSoTimeout(httpParams, HTTP_VAST_REQUEST_TIMEOUT);
            } else if(mCurrentRequest == 10001) {
                HttpConnectionParams.setConnectionTimeout(httpParams, 1000);
                HttpConnectionParams.setSoTimeout(httpParams, 1000);
            }
            else {
                HttpConnectionParams.setConnectionTimeout(httpParams, HTTP_OTHER_REQUEST_TIMEOUT);
                HttpConnectionParams.setSoTimeout(httpParams, HTTP_OTHER_REQUEST_TIMEOUT);
            }

            HttpGet request = new HttpGet(requestURLWithUid);
            request.setParams(httpParams);

            CookieSyncManager.createInstance(context);
            CookieStore cookieStore = CommonUtils.getCookieStore(context);

            if (cookieStore != null) {
                httpClient.setCookieStore(cookieStore);
                BKLog.i("setCookieStore : " + httpClient.getCookieStore().getCookies().toString());
            }
            // Any exception here, including a timeout, leaves httpResponse null. An exception
            // while saving cookies after this line still returns the response already received.
            httpResponse = httpClient.execute(request);

            // Writes the client's cookie store back through CommonUtils, now including any cookies
            // set by this response, and then persists them to a file.
            CommonUtils.setCookie(context, httpClient.getCookieStore());
            CommonUtils.writeCookieToFile(context);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return httpResponse;
    }

    /**
     * Set Http Request Time for vast
     */
    public static void setHttpRequestTime(int httpRequestTime) {
        // Read at request time, so the new value applies to every later code-1700 request in the
        // process.
        HTTP_VAST_REQUEST_TIMEOUT = httpRequestTime;
    }
}
