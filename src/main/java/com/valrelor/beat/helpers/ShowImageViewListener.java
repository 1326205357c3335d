/*
 * Makes the InfiniteImageLoader's view visible when each randomly chosen image finishes loading.
 * It is the listener that loader passes to displayImage, and it overrides only the completion
 * callback.
 */
package com.valrelor.beat.helpers;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

final class ShowImageViewListener extends SimpleImageLoadingListener {
    private ImageHelper.InfiniteImageLoader loader;

    ShowImageViewListener(ImageHelper.InfiniteImageLoader loader) {this.loader = loader;}

    @Override public final void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
        loader.imageView.setVisibility(View.VISIBLE);
    }
}
