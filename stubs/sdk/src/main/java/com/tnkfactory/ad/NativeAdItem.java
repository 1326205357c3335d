// Stand-in for the Tnk native ad SDK: one native ad (the stand-in manager never hands one out).
package com.tnkfactory.ad;

import android.graphics.Bitmap;
import android.view.ViewGroup;

public class NativeAdItem {
    private ViewGroup attachedLayout;
    private String title;
    private String description;
    private int rewardPoint;
    private Bitmap iconImage;

    public ViewGroup getAttachedLayout() {
        return attachedLayout;
    }

    public void attachLayout(ViewGroup layout) {
        attachedLayout = layout;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public int getRewardPoint() {
        return rewardPoint;
    }

    public Bitmap getIconImage() {
        return iconImage;
    }
}
