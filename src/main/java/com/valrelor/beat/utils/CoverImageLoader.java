/*
 * Loads a cover bitmap for a playable off the calling thread and reports the result through a
 * listener on the caller's Handler. displayImage builds a Requirement, picks a LocalLoader when
 * the playable has local audio and its cover URL is trusted, otherwise a NetworkLoader, and
 * submits it to a shared cached thread pool. LocalLoader decodes an image embedded in the audio
 * file at the offset AudioTagPeeker finds, downsampling to the requested size, and hands over to
 * NetworkLoader when no embedded cover is found. NetworkLoader fetches over HTTP, first resolving
 * the redirect of one forecast image URL whose final address is cached under a shared key. The
 * Future from submit is discarded, so the listener is the only way results reach the caller.
 */
package com.valrelor.beat.utils;

import org.apache.commons.io.IOUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.caches.CacheUtil;
import com.valrelor.beat.caches.cache.PrimitiveTypeCache;
import com.valrelor.beat.concurrent.NamedExecutors;
import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.providers.TrackProvider;
import com.valrelor.beat.services.IBeatPlayable;
import com.valrelor.beat.services.impl.LocalPlayableTrack;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public final class CoverImageLoader {
    /**
     * Mutable bundle shared by displayImage and the loaders: NetworkLoader may rewrite url, and
     * path is set only for local loading.
     */
    final static class Requirement {
        String url;
        String path;
        final IBeatPlayable playable;
        final int width;
        final int height;
        final Handler handler;
        final CoverLoadingListener listener;
        boolean trustCoverUrl = true;

        public Requirement(IBeatPlayable playable, String url, int w, int h, Handler handler, CoverLoadingListener listener) {
            this.playable = playable;
            this.width = w;
            this.height = h;
            this.handler = handler;
            this.listener = listener;


            // The forecast image URL is kept as given because NetworkLoader resolves it through
            // redirects later; every other URL is rewritten to its size-specific form.
            if (url.contains("/1/radio/ads/skip/forecast/image/?allow_preview=true")) {
                this.url = url;
            } else {
                this.url = ImageHelper.getAlbumCoverUrlBySize(url, w, h);
            }
        }

        @Override
        public final String toString() {
            return "Requirement{" +
                    "p=" + playable +
                    ", url='" + url + '\'' +
                    ", path='" + path + '\'' +
                    ", w=" + width +
                    ", h=" + height +
                    ", handler=" + handler +
                    ", listener=" + listener +
                    ", trustCoverUrl=" + trustCoverUrl +
                    '}';
        }
    }

    final static class LocalLoader implements Callable<Bitmap> {
        private final Requirement spec;

        public LocalLoader(Requirement spec) {
            this.spec = spec;
        }

        @Override
        public final Bitmap call() throws Exception {
            return loadBitmap();
        }

        /**
         * Finds the largest power of two for which both halved dimensions stay above the target.
         * Example: a 1000x1000 cover for a 200x200 request has halves of 500; 500/1 and 500/2=250
         * exceed 200, so the factor reaches 4, then 500/4=125 fails and 4 is returned, decoding
         * about 250x250. If either source side already fits the target, 1 is kept.
         */
        private int calculateInSampleSize(BitmapFactory.Options options) {
            final int height = options.outHeight;
            final int width = options.outWidth;
            int inSampleSize = 1;

            if (height > spec.height || width > spec.width) {
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;
                while (halfHeight / inSampleSize > spec.height
                        && halfWidth / inSampleSize > spec.width) {
                    inSampleSize *= 2;
                }
            }

            return inSampleSize;
        }

        private Bitmap loadBitmap() throws Exception {
            Bitmap bitmap = null;
            BufferedInputStream in = null;
            try {
                AudioTagPeeker tagPeeker = new AudioTagPeeker();
                tagPeeker.peek(new File(spec.path));
                // An embedded cover is used only when the tag parser found both a positive image
                // offset and a track id; otherwise the network path is taken.
                if (tagPeeker.coverOffset > 0 && tagPeeker.trackId != null) {
                    in = new BufferedInputStream(new FileInputStream(spec.path));
                    in.skip(tagPeeker.coverOffset);
                    final BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass reads only the image dimensions. Because that pass consumes
                    // the stream, it is reopened and skipped to the same offset for the real
                    // decode.
                    options.inJustDecodeBounds = true;

                    BitmapFactory.decodeStream(in, null, options);
                    final int sampleSize = calculateInSampleSize(options);
                    in.close();
                    in = new BufferedInputStream(new FileInputStream(spec.path));
                    in.skip(tagPeeker.coverOffset);
                    options.inJustDecodeBounds = false;
                    options.inPreferQualityOverSpeed = false;
                    // RGB_565 uses two bytes per pixel and drops alpha.
                    options.inPreferredConfig = Bitmap.Config.RGB_565;
                    options.inSampleSize = sampleSize;

                    bitmap = BitmapFactory.decodeStream(in, null, options);
                    // decodeStream returns null when the bytes are not a decodable image, and that
                    // null is passed to onLoadingCompleted rather than reported as a failure. The
                    // callback runs on the Handler's thread, not the pool thread.
                    if (spec.listener != null) {
                        final Bitmap loaded = bitmap;
                        spec.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                spec.listener.onLoadingCompleted(loaded);
                            }
                        });
                    }
                } else {
                    // Runs the network load synchronously on this same pool thread; NetworkLoader
                    // posts to the listener itself.
                    bitmap = new NetworkLoader(spec).call();
                }
            } catch (Exception e) {
                // Any failure, including a missing file, posts onLoadingFailed and leaves the
                // return value null.
                e.printStackTrace();
                if (spec.listener != null) {
                    spec.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            spec.listener.onLoadingFailed();
                        }
                    });
                }
            } finally {
                IOUtils.closeQuietly(in);
            }

            return bitmap;
        }
    }

    static final class NetworkLoader implements Callable<Bitmap> {
        private final Requirement spec;

        public NetworkLoader(Requirement spec) {
            this.spec = spec;
        }

        @Override
        public final Bitmap call() throws Exception {
            // For an untrusted URL the album art URI is fetched from the track provider by the
            // playable's media id and resized, replacing the URL set in the constructor.
            if (!spec.trustCoverUrl) {
                final TrackContent track = TrackProvider.i(BeatApp.getInstance()).getTrackByMediaId(spec.playable.getPlayableId().toString());
                spec.url = ImageHelper.getAlbumCoverUrlBySize(track.getAlbumArtUri(), spec.width, spec.height);
            }

            Bitmap bitmap = null;

            // The forecast URL answers with a redirect; getFinalURL follows it, or takes the
            // cached target, before the image request is made.
            if (spec.url.contains("/1/radio/ads/skip/forecast/image/?allow_preview=true")) {
                spec.url = getFinalURL(spec.url);
            }
            HttpURLConnection con = (HttpURLConnection) new URL(spec.url).openConnection();
            con.setDoInput(true);
            con.setDoOutput(false);

            // Lets the platform's HTTP response cache serve the image when one is installed.
            con.setUseCaches(true);
            InputStream in = null;

            try {
                con.connect();

                in = con.getInputStream();

                // Null options decode at full size, unlike the local path.
                bitmap = BitmapFactory.decodeStream(in, null, null);
                if (spec.listener != null) {
                    final Bitmap loaded = bitmap;
                    spec.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            spec.listener.onLoadingCompleted(loaded);
                        }
                    });
                }
            } catch (final Exception e) {
                // Any failure drops the cached forecast target so the next request resolves it
                // again, even when the failed URL was an ordinary cover.
                CacheUtil.getInstance().remove("forecast.cf.url");
                if (spec.listener != null) {
                    spec.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            spec.listener.onLoadingFailed();
                        }
                    });
                } else {
                    // Without a listener the error is only printed.
                    e.printStackTrace();
                }
            }
            finally {
                IOUtils.closeQuietly(in);
                // Runs after the stream is closed, on success and failure alike.
                con.disconnect();
            }

            return bitmap;
        }

        /**
         * Follows the redirect chain by hand, one hop per recursive call: with automatic redirects
         * off, a 301, 302 or 303 response feeds its Location header back into this method, and the
         * first URL that does not redirect is cached under forecast.cf.url and returned. A
         * non-empty cached value skips the network entirely. On any error the cache entry is
         * removed and the URL reached so far is returned unchanged.
         */
        private String getFinalURL(String url) {
            final String finalUrl = (String) CacheUtil.getInstance().getCachedObject("forecast.cf.url");

            if (!TextUtils.isEmpty(finalUrl)) {
                return finalUrl;
            }

            HttpURLConnection con = null;
            try {
                con = (HttpURLConnection) new URL(url).openConnection();
                con.setInstanceFollowRedirects(false);
                con.connect();
                con.getInputStream();
                if (con.getResponseCode() == HttpURLConnection.HTTP_MOVED_PERM || con.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP || con.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER) {
                    final String redirectUrl = con.getHeaderField("Location");
                    return getFinalURL(redirectUrl);
                }

                CacheUtil.getInstance().put("forecast.cf.url", new PrimitiveTypeCache.StringCache(url));
                return url;
            } catch (Exception e) {
                CacheUtil.getInstance().remove("forecast.cf.url");
                return url;
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
        }
    }

    /**
     * Only completion must be handled; overriding onLoadingFailed is optional.
     */
    public static abstract class CoverLoadingListener {
        public abstract void onLoadingCompleted(Bitmap bitmap);
        public void onLoadingFailed() {}
    }

    /**
     * A cached pool starts a new thread whenever none is idle, so concurrent requests each get
     * their own thread.
     */
    private static ExecutorService service = NamedExecutors.newCachedThreadPool("CoverImage Loader");

    /**
     * Returns at once; the load runs on the pool and results arrive through listener on handler. A
     * null playable calls onLoadingFailed synchronously on the calling thread.
     */
    public static void displayImage(final IBeatPlayable playable, final int width, final int height, final Handler handler, final CoverLoadingListener listener) {
        if (playable == null) {
            new NullPointerException("Playable is null");
            listener.onLoadingFailed();
            return;
        }
        final Requirement spec = new Requirement(playable, playable.getCoverUrl(), width, height, handler, listener);
        if (playable instanceof LocalPlayableTrack && playable.getCoverUrl().contains("file://null"))
            spec.trustCoverUrl = false;

        Callable<Bitmap> loader;
        if (spec.trustCoverUrl && playable.hasLocalAudio()) {
            spec.path = playable.getAudioPath();
            loader = new LocalLoader(spec);
        } else {
            loader = new NetworkLoader(spec);
        }

        service.submit(loader);
    }
}
