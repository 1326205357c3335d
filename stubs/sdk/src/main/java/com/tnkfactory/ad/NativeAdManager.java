// Stand-in for the Tnk native ad SDK (not on Maven Central): the ad host cannot be had, so preparing ads
// always reports a failure and the manager holds no ads.
package com.tnkfactory.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class NativeAdManager {
    /** Error code passed to onFailure when no ad could be had. */
    public static final int NO_AD = -1;

    private final List<NativeAdItem> items = new ArrayList<NativeAdItem>();
    private NativeAdManagerListener listener;

    public NativeAdManager(Context context, String placementId, int style, int count) {
    }

    public void setManagerListener(NativeAdManagerListener listener) {
        this.listener = listener;
    }

    public void prepareAds() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onFailure(NO_AD);
            }
        });
    }

    public int getUniqueAdCount() {
        return items.size();
    }

    public NativeAdItem getAdItemAt(int index) {
        return items.get(index);
    }
}
