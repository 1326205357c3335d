/*
 * Converts between dp and pixels and measures the display, status bar, navigation bar and video
 * view sizes. Density values are cached in static fields after the first read. Display, status bar
 * and video sizes are stored in ViewSizeHelper under string keys, so later calls return the stored
 * values instead of measuring again. getBeatVVideoSize relies on getDisplaySize for its first
 * computation.
 */
package com.valrelor.beat.utils;

import android.content.Context;
import android.graphics.Point;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.helpers.ViewSizeHelper;

public final class ScreenUtil {
    /**
     * Zero means not yet read; each getter loads the value from the app's display metrics on first
     * use.
     */
    private static float cachedDensity = 0.0f;
    private static float cachedDensityDpi = 0.0f;

    public static int toPx(float dip) {

        if (cachedDensity == 0.0f) {
            cachedDensity = BeatApp.getInstance().getResources().getDisplayMetrics().density;
        }
        // The cast truncates: with density 2.625, 10 dip gives 26.25 and returns 26.
        return (int) (cachedDensity * dip);
    }

    public static float toDp(int px) {

        if (cachedDensityDpi == 0.0f) {
            // densityDpi divided by the 160 dpi baseline; at 480 dpi this is 3.0, so 300 px gives
            // 100 dp.
            cachedDensityDpi = (float) BeatApp.getInstance().getResources().getDisplayMetrics().densityDpi / 160f;
        }
        return (float) px / cachedDensityDpi;
    }

    public static float density() {
        if (cachedDensity == 0.0f) {
            cachedDensity = BeatApp.getInstance().getResources().getDisplayMetrics().density;
        }
        return cachedDensity;
    }

    public static Point getDisplaySize() {
        Point size;
        if (ViewSizeHelper.getInstance().hasValue("SCREEN_SIZE_HEIGHT") && ViewSizeHelper.getInstance().hasValue("SCREEN_SIZE_WIDTH")) {
            size = new Point(ViewSizeHelper.getInstance().getValue("SCREEN_SIZE_WIDTH"), ViewSizeHelper.getInstance().getValue("SCREEN_SIZE_HEIGHT"));
        } else {
            try {
                WindowManager wm = (WindowManager) BeatApp.getInstance().getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                size = new Point();
                display.getSize(size);
                // always store the size in portrait orientation
                if (size.x > size.y) {
                    int tmp = size.y;
                    size.y = size.x;
                    size.x = tmp;
                }

                ViewSizeHelper.getInstance().putValue("SCREEN_SIZE_WIDTH", size.x);
                ViewSizeHelper.getInstance().putValue("SCREEN_SIZE_HEIGHT", size.y);
            } catch (Exception e) {
                // fall back to a default size
                Log.e(ScreenUtil.class.getSimpleName(), "getDisplaySize()", e);
                // This fallback is not stored, so the next call asks the window manager again.
                size = new Point(480, 800);
            }
        }
        return size;
    }

    public static int getStatusBarHeight(Context context) {
        if (!ViewSizeHelper.getInstance().hasValue("STATUS_BAR_HEIGHT")) {
            int result = 0;
            int resourceId = BeatApp.getInstance().getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                result = context.getResources().getDimensionPixelSize(resourceId);
            }
            // A result of 0, when the resource is missing, is cached too and not looked up again.
            ViewSizeHelper.getInstance().putValue("STATUS_BAR_HEIGHT", result);
        }
        return ViewSizeHelper.getInstance().getValue("STATUS_BAR_HEIGHT");
    }

    /**
     * Unlike the status bar height, this is read from resources on every call; 0 when the system
     * defines no such dimension.
     */
    public static int getNabVarHeight(Context context) {
        int result =0;
        int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        if(resourceId > 0)
            result = context.getResources().getDimensionPixelSize(resourceId);
        return result;
    }

    @Nullable
    public static Point getBeatVVideoSize(int videoWidth, int videoHeight, boolean fullScreen) {
        // Full-screen and non-full-screen sizes are cached under separate key pairs.
        final String keyForWidth = (fullScreen) ? "BEATV_TAB_VIDEO_WIDTH" : "BEATV_CHANNEL_VIDEO_WIDTH";
        final String keyForHeight = (fullScreen) ? "BEATV_TAB_VIDEO_HEIGHT" : "BEATV_CHANNEL_VIDEO_HEIGHT";

        Point size = new Point(-1, -1);
        // TODO tablet portrait mode not covered yet.
        if (ViewSizeHelper.getInstance().hasValue(keyForWidth) && ViewSizeHelper.getInstance().hasValue(keyForHeight)) {
            size.x = ViewSizeHelper.getInstance().getValue(keyForWidth);
            size.y = ViewSizeHelper.getInstance().getValue(keyForHeight);
        } else {
            int displayWidth = getDisplaySize().x;
            int displayHeight = getDisplaySize().y;
            // Wider videos fill the display width and scale the height: 1280x720 on a 1080-wide
            // display gives 1080x607 after integer division. Taller or square videos fill the
            // display height, so 720x1280 on a 1920-high display gives 1080x1920.
            if (videoWidth > videoHeight) {
                if (videoWidth > 0) {
                    size.x = displayWidth;
                    size.y = displayWidth * videoHeight / videoWidth;
                }
            } else {
                if (videoHeight > 0) {
                    size.x = displayHeight * videoWidth / videoHeight;
                    size.y = displayHeight;
                }
            }
        }
        // A dimension left at -1, as when the video size is 0, yields null and caches nothing; a
        // valid size, cached or new, is written back.
        if (size.x > 0 && size.y > 0) {
            ViewSizeHelper.getInstance().putValue(keyForWidth, size.x);
            ViewSizeHelper.getInstance().putValue(keyForHeight, size.y);
        } else {
            size = null;
        }
        return size;
    }
}
