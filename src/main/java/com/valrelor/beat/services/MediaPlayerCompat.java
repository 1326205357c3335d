/*
 * Sets a MediaPlayer data source from a Uri plus request headers on every Android release. On API
 * 14 and above it calls the public method directly. On older releases it calls a method with the
 * same signature that it looks up by reflection once, when the class loads.
 */
package com.valrelor.beat.services;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

@TargetApi(14)
public final class MediaPlayerCompat {

    private static Method methodSetDataSource;

    static {
        try {
            methodSetDataSource = MediaPlayer.class.getMethod("setDataSource", Context.class, Uri.class, Map.class);
        } catch (NoSuchMethodException e) {
            methodSetDataSource = null;
        }
    }

    public static void setDataSource(Context context, MediaPlayer player, Uri uri, Map<String, String> headers) throws IOException {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR2) { // API 14 and above
            player.setDataSource(context, uri, headers);
        } else if (methodSetDataSource != null) {
            try {
                methodSetDataSource.invoke(player, context, uri, headers);
            } catch (InvocationTargetException e) {
                e.printStackTrace();
                throw new IOException("reflect failed");
            } catch (IllegalAccessException e) {
                e.printStackTrace();
                throw new IOException("reflect failed");
            }
        }
    }
}
