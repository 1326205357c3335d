package com.valrelor.beat.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;

/**
 * Builds a "kakaolink://sendurl?..." link and hands it to KakaoTalk.
 */
public final class KakaoLink {
    public static final String KAKAO_LINK_ENCODING = "UTF-8";
    public static final Charset KAKAO_LINK_CHARSET = Charset.forName(KAKAO_LINK_ENCODING);
    private static final String BASE_URL = "kakaolink://sendurl?";

    public final Context context;
    /** The link built so far. */
    public String params;

    public KakaoLink(Context context) {
        this.context = context;
        this.params = getBaseKakaoLinkUrl();
    }

    public static String getBaseKakaoLinkUrl() {
        return BASE_URL;
    }

    public static boolean isEmptyString(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** Appends name=value (URL-encoded) to the link. */
    public void appendParam(String name, String value) {
        try {
            String encoded = URLEncoder.encode(value, KAKAO_LINK_ENCODING);
            params = params + (params.endsWith("?") || params.endsWith("&") ? "" : "&") + name + "=" + encoded;
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void openKakaoLink(Activity activity, String params) {
        Intent intent = new Intent(Intent.ACTION_SEND, Uri.parse(params));
        activity.startActivity(intent);
    }
}
