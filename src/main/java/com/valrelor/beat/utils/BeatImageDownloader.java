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
        final URL uri = new URL(Uri.encode(url, "@#&=*+-_.,:!?()/~'%"));
        HttpURLConnection conn = (HttpURLConnection) uri.openConnection();
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setInstanceFollowRedirects(true);
        if (   uri.getHost().startsWith("10.")
            || uri.getHost().startsWith("172.")
            || uri.getHost().startsWith("192.")
            || uri.getHost().contains("service.example")) {
            final String token = SessionBuilder.defaultBuilder().with(context).token;
            if (!TextUtils.isEmpty(token)) {
                conn.addRequestProperty("Authorization", String.format("Bearer %s", token));
            }
        }
        return conn;
    }

    @Override
    protected final InputStream getStreamFromOtherSource(String imageUri, Object extra) throws IOException {
        if ( imageUri != null && imageUri.length() > 1 && (imageUri.charAt(0) == '/') ) {
            return new FileInputStream(imageUri);
        } else {
            return null;
        }
    }
}
