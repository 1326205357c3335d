package com.valrelor.beat.helpers;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

/**
 * Makes the loader's view visible once an image finishes loading. Failure and cancellation leave
 * visibility unchanged, and the loader's view is used rather than the callback's view.
 */
public final class VisibilityImageLoadingListener implements ImageLoadingListener {
    private ImageHelper.InfiniteImageLoader loader;

    public VisibilityImageLoadingListener(ImageHelper.InfiniteImageLoader loader) {this.loader = loader;}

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
