/*
 * Loads album art into ImageViews through Universal Image Loader, rewriting sized cover URLs to
 * the view's width and showing a decoded local cover file as a placeholder while the remote image
 * loads. The public displayAlbumCover overloads get a URI, placeholder and width from a track,
 * album or raw string and all lead into one private method. That method cancels any pending load
 * on the view, sets the placeholder, resizes the URL and starts the load. The nested
 * InfiniteImageLoader shows a randomly chosen URL from a list on one ImageView and re-posts itself
 * on the view's queue every duration milliseconds until stopped.
 */
package com.valrelor.beat.helpers;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.provider.contents.AlbumContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.widgets.CrossFadeBitmapDisplayer;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;
import com.nostra13.universalimageloader.core.assist.FailReason;

public final class ImageHelper {
    /**
     * Used instead of the fade-in when a local placeholder is already on screen, so the loaded
     * image replaces it without animation.
     */
    private static BitmapDisplayer simpleDisplayer = new SimpleBitmapDisplayer();
    private static BitmapDisplayer fadeInDisplayer = new FadeInBitmapDisplayer(100);

    /**
     * Callers change the returned builder further, as displayAlbumCover and InfiniteImageLoader
     * do. Empty URIs and failed loads show the album placeholder drawable, and RGB_565 uses half
     * the memory of ARGB_8888 per pixel.
     */
    public static DisplayImageOptions.Builder getDisplayImageOptions() {
        return BeatApp.getInstance().getAppDefaultDisplayImageOptions()
            .cacheInMemory(true)
            .cacheOnDisc(true)
            .bitmapConfig(Bitmap.Config.RGB_565)
            .showImageForEmptyUri(R.drawable.placeholder_album)
            .showImageOnFail(R.drawable.placeholder_album)
            .resetViewBeforeLoading(true)
            .imageScaleType(ImageScaleType.NONE)
            .displayer(fadeInDisplayer);
    }

    public static String getAlbumCoverUri(final TrackContent track, final ImageView imageView) {
        return getAlbumCoverUri(track, getViewWidth(imageView));
    }

    public static String getAlbumCoverUri(final TrackContent track, final int imageWidth) {
        String uri;
        if (TextUtils.isEmpty(track.getAlbumArtUrl())) {
            uri = track.getAlbumArtFilepath();
        } else if (imageWidth > 0) {
            uri = getAlbumCoverUrlBySize(track.getAlbumArtUrl(), imageWidth, imageWidth);
        } else {
            uri = track.getAlbumArtUrl();
        }
        return uri;
    }




    /**
     * The local cover file is decoded first so it shows at once, then the remote URL is loaded
     * over it.
     */
    public static String displayAlbumCover(final TrackContent track, final ImageView imageView) {
        final int imageWidth = getViewWidth(imageView);
        final Bitmap placeHolder = loadLocalAlbumCover(track.getAlbumArtFilepath());
        return displayAlbumCover(track.getAlbumArtUrl(), placeHolder, imageView, imageWidth, null, null, true);
    }

    /**
     * Unlike the other track overload, no local placeholder is decoded here.
     */
    public static String displayAlbumCover(final TrackContent track, final ImageView imageView, ImageLoadingListener listener) {
        final int imageWidth = getViewWidth(imageView);
        return displayAlbumCover(track.getAlbumArtUrl(), null, imageView, imageWidth, null, listener, true);
    }

    public static String displayAlbumCover(final AlbumContent album, final ImageView imageView) {
        final int imageWidth = getViewWidth(imageView);
        return displayAlbumCover(album, imageView, imageWidth);
    }

    public static String displayAlbumCover(final AlbumContent album, final ImageView imageView, final int imageWidth) {
        final Bitmap placeHolder = loadLocalAlbumCover(album.getCoverFilepath());
        return displayAlbumCover(album.getCoverUrl(), placeHolder, imageView, imageWidth, null, null, true);
    }

    public static String displayAlbumCover(final AlbumContent album, final ImageView imageView, ImageLoadingListener listener) {
        final Bitmap placeHolder = loadLocalAlbumCover(album.getCoverFilepath());
        final int imageWidth = getViewWidth(imageView);
        return displayAlbumCover(album.getCoverUrl(), placeHolder, imageView, imageWidth, null, listener, true);
    }

    public static String displayAlbumCover(final String uri, final ImageView imageView) {
        return displayAlbumCover(uri, imageView, getViewWidth(imageView));
    }

    public static String displayAlbumCover(final String uri, final ImageView imageView, final int imageWidth) {
        return displayAlbumCover(uri, null, imageView, imageWidth, null, null, true);
    }

    /**
     * Cancelling the view's pending task before setting the bitmap keeps an earlier load from
     * overwriting this placeholder. Returns the URI actually requested after resizing, or the null
     * or empty input unchanged.
     */
    private static String displayAlbumCover(String uri, Bitmap placeHolder, ImageView imageView, int imageWidth, DisplayImageOptions.Builder customOption, ImageLoadingListener customImageLoadingListener, boolean useSimpleBitmapDisplayer) {
        DisplayImageOptions.Builder options = getDisplayImageOptions();
        ImageLoader.getInstance().cancelDisplayTask(imageView);

        if (placeHolder == null) {
            // Clearing the view stops a recycled view from showing the previous item's cover while
            // the new one loads.
            imageView.setImageBitmap(null);
        } else {
            imageView.setImageBitmap(placeHolder);
            options.displayer(simpleDisplayer);
        }

        if (!TextUtils.isEmpty(uri)) {
            // A width of -1 from getViewWidth leaves the URL at its original size.
            if (imageWidth > 0) {
                uri = getAlbumCoverUrlBySize(uri, imageWidth, imageWidth);
            } else {
                Log.w("ImageHelper", "이미지 너비가 <= 0 으로 지정되어 무시한다. 왜 이렇게 지정되고 있는지 원인을 찾아야 한다.");
            }
        }

        if (!TextUtils.isEmpty(uri)) {
            ImageLoader.getInstance().displayImage(uri, imageView, options.build(), customImageLoadingListener);
        } else if (placeHolder != null && customImageLoadingListener != null) {
            // 불러올 URI 가 없으면 로컬 커버를 로드 완료된 이미지로 알린다
            customImageLoadingListener.onLoadingComplete(uri, imageView, placeHolder);
        }
        return uri;
    }

    public static String getAlbumCoverUrlBySize(String uri, int width, int height) {
        if (uri != null && uri.startsWith("http://")) {
            if (uri.matches(".*/(\\d+)x(\\d+)/.*")) {
                uri = uri.replaceAll("/(\\d+)x(\\d+)/", String.format("/%dx%d/", width, height));
            } else {
                Log.w("ImageHelper", "URL 패턴이 앨범커버가 아니다. 잘못 사용하고 있는 건 아닌지 체크해야 한다. :: " + uri);
            }
        }
        return uri;
    }

    private static Bitmap loadLocalAlbumCover(final String localFilepath) {
        Bitmap bmOption = null;
        if (localFilepath == null) {
            bmOption = null;
        } else if (!TextUtils.isEmpty(localFilepath)) {
            String realFilepath = localFilepath;
            if (localFilepath.startsWith("file://")) {
                realFilepath = localFilepath.substring(7);
            }
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                bmOption = BitmapFactory.decodeFile(realFilepath, options);
            } catch (Throwable e) {
                Log.e("ImageHelper", "Error on decoding image file", e);
            }
        }
        return bmOption;
    }

    /**
     * getWidth()가 10 이하이면 measure 결과와 LayoutParams 로 구한다. 그래도 구할 수 없다면 -1을 내보낸다.
     */
    private static int getViewWidth(ImageView imageView) {
        // The threshold of 10 treats an unlaid-out view's 0 as unknown. LayoutParams of
        // MATCH_PARENT (-1) or WRAP_CONTENT (-2) also fail the check, so the method returns -1.
        int imageWidth = imageView.getWidth();
        if (imageWidth > 10) {
            return imageWidth;
        } else {
            // Measuring with UNSPECIFIED specs asks the view for its natural size, which comes
            // from its current drawable and padding.
            imageView.measure( View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                             , View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            imageWidth = imageView.getMeasuredWidth();
            if (imageWidth > 10) {
                return imageWidth;
            } else {
                ViewGroup.LayoutParams params = imageView.getLayoutParams();
                if (params != null && params.width > 10) {
                    return params.width;
                }
            }
        }
        return -1;
    }

    public static final class InfiniteImageLoader {
        List<String> urls;
        public ImageView imageView;
        public DisplayImageOptions.Builder options;
        /**
         * Remembers the last shown URL so the next tick tries to pick a different one.
         */
        public String prevImgUrl = "";
        public boolean paused = false;
        /**
         * Read by every tick of the runnable; once false, a tick neither loads nor reschedules.
         */
        public final AtomicBoolean running = new AtomicBoolean(false);
        Random random = new Random();
        int duration;
        private Runnable loadRunnable;

        public InfiniteImageLoader(List<String> imageResourceURLs, ImageView imageView, int duration) {
            this.urls = imageResourceURLs;
            this.imageView = imageView;
            this.duration = duration;
            // Keeps the current image on screen while the next one loads and cross-fades over 500
            // ms, using ARGB_8888 instead of the shared RGB_565.
            options = getDisplayImageOptions()
                    .resetViewBeforeLoading(false)
                    .delayBeforeLoading(0)
                    .bitmapConfig(Bitmap.Config.ARGB_8888)
                    .displayer(new CrossFadeBitmapDisplayer(500));
        }

        public final void updateImageSource(List<String> imageResourceURLs) {
            // The local copy captures the flag before stop() resets the field. A running loader is
            // therefore restarted on the new list, and a paused one only has its list swapped.
            boolean paused = this.paused;
            if (!this.paused) {
                stop();
            }
            urls = imageResourceURLs;
            if (!paused) {
                start();
            }
        }

        /**
         * The runnable is built once and reused across ticks. A null or empty list stops the
         * loader instead, which also clears the image.
         */
        public final void start() {
            paused = false;
            running.set(true);
            if (urls != null && urls.size() > 0) {
                if (loadRunnable == null) {
                    final InfiniteImageLoader loader = this;
                    loadRunnable = new Runnable() {
                        public final void run() {
                            if (running.get()) {
                                // Removing pending copies of itself before reposting keeps a
                                // single scheduled tick even after start() has posted again.
                                imageView.removeCallbacks(this);
                                if (loader.urls != null && !loader.urls.isEmpty()) {
                                    ImageLoader.getInstance().cancelDisplayTask(loader.imageView);
                                    String imageUrl;
                                    // Draws random URLs, retrying while the pick equals
                                    // prevImgUrl, for at most size+1 draws. Example with [a, b]
                                    // and prev a: draws one and two are retried if they are a, and
                                    // draw three is kept whatever it is.
                                    for (int i = 0; ; ) {
                                        imageUrl = loader.urls.get(loader.random.nextInt(loader.urls.size()));
                                        if (i++ != loader.urls.size() && imageUrl.equals(loader.prevImgUrl)) {
                                            continue;
                                        }
                                        break;
                                    }
                                    ImageLoader.getInstance().displayImage(imageUrl, loader.imageView
                                                                          , loader.options.build(),
                                                                           new ShowImageViewListener(loader));
                                    loader.prevImgUrl = imageUrl;
                                }
                                // Rescheduled even when the list has become empty, so ticks
                                // continue until stop() clears running.
                                imageView.postDelayed(this, duration);
                            }
                        }
                    };
                }
                // The first tick runs through the view's queue on the UI thread rather than
                // inline.
                imageView.post(loadRunnable);
            } else {
                stop();
            }
        }

        /**
         * Drops the runnable so the next start() builds a new one, and clears the displayed image.
         */
        public final void stop() {
            paused = false;
            running.set(false);
            if (loadRunnable != null) {
                imageView.removeCallbacks(loadRunnable);
                imageView.setImageBitmap(null);
                loadRunnable = null;
            }
        }

        public final boolean isUrlListExist() {
            return urls != null && urls.size() > 0;
        }

        /**
         * Makes the loader's view visible when an image finishes loading; the other callbacks do
         * nothing.
         */
        public static final class DisplayImageListener implements ImageLoadingListener {
            private ImageHelper.InfiniteImageLoader loader;

            public DisplayImageListener(ImageHelper.InfiniteImageLoader loader) {this.loader = loader;}

            @Override public final void onLoadingStarted(String imageUri, View view) {
            }

            @Override public final void onLoadingFailed(String imageUri, View view, FailReason failReason) {
            }

            @Override public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                loader.imageView.setVisibility(View.VISIBLE);
            }

            @Override public final void onLoadingCancelled(String imageUri, View view) {
            }
        }
    }
}
