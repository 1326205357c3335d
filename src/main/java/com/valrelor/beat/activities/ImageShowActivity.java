/*
 * Shows a single image from a URL in a pinch-zoom view. start() passes the URL as an extra.
 * onCreate asks ImageHelper for a version sized to the display width and loads it asynchronously
 * with Universal Image Loader. The bitmap is placed in the view once loading completes.
 */
package com.valrelor.beat.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.valrelor.beat.R;
import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.widgets.PinchImageView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class ImageShowActivity extends BeatActivity {
    public static void start(Context context, String imgUrl) {
        Intent intent = new Intent(context, ImageShowActivity.class);
        intent.putExtra("img_url", imgUrl);
        context.startActivity(intent);
    }

    private PinchImageView imgView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_show);

        imgView = (PinchImageView) findViewById(R.id.img_view);
        final String imgUrl = getIntent().getStringExtra("img_url");

        // The display width is passed for both dimensions.
        String albumCoverUrlBySize = ImageHelper.getAlbumCoverUrlBySize(imgUrl, ScreenUtil.getDisplaySize().x, ScreenUtil.getDisplaySize().x);

        // Only successful loads are handled; on failure the view stays empty.
        ImageLoader.getInstance().loadImage(albumCoverUrlBySize, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                imgView.setImageBitmap(loadedImage);
            }
        });
    }
}
