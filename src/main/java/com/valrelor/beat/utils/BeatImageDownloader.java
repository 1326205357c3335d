/*
 * Fetches images for Universal Image Loader. It adds a bearer token to HTTP requests bound for
 * private IPv4 addresses or the service domain, and opens absolute paths as local files.
 */
package com.valrelor.beat.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.valrelor.beat.api.services.session.SessionBuilder;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BeatImageDownloader extends BaseImageDownloader {
    public BeatImageDownloader(Context context) {
        this(context, DEFAULT_HTTP_CONNECT_TIMEOUT, DEFAULT_HTTP_READ_TIMEOUT);
    }

    private BeatImageDownloader(Context context, int connectTimeout, int readTimeout) {
        super(context, connectTimeout, readTimeout);
    }

    @Override
    protected final HttpURLConnection createConnection(String url, Object extra) throws IOException {
        // Percent-encodes characters outside the allowed set. URL syntax and existing '%' escapes
        // stay intact, while spaces and non-ASCII text are encoded.
        final URL uri = new URL(Uri.encode(url, "@#&=*+-_.,:!?()/~'%"));
        HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setInstanceFollowRedirects(true);
        // The host patterns cover 10.x.x.x, 172.16.x.x to 172.31.x.x and 192.168.x.x, plus the
        // service domain and its subdomains. Other hosts never receive the token.
        if (   uri.getHost().matches("10(\\.\\d{1,3}){3}")
            || uri.getHost().matches("172\\.(1[6-9]|2\\d|3[01])(\\.\\d{1,3}){2}")
            || uri.getHost().matches("192\\.168(\\.\\d{1,3}){2}")
            || uri.getHost().equals("service.example")
            || uri.getHost().endsWith(".service.example")) {
            final String token = SessionBuilder.defaultBuilder().with(context).token;
            // With an empty or null token the request goes out without an Authorization header.
            if (!TextUtils.isEmpty(token)) {
                conn.addRequestProperty("Authorization", String.format("Bearer %s", token));
            }
        }
        return conn;
    }

    @Override
    protected final InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        // Only strings starting with '/' and longer than one character are opened as files;
        // anything else yields null.
        if ( imageUri != null && imageUri.length() > 1 && (imageUri.charAt(0) == '/') ) {
            return new FileInputStream(imageUri);
        } else {
            return null;
        }
    }
}
