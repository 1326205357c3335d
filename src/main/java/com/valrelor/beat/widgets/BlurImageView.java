/*
 * Shows an image loaded by Universal Image Loader over a solid background colour, inside a
 * FrameLayout that inflates its own layout holding the target ImageView. setBlurImage sets the
 * colour and builds the load options. It also remembers the last URL so the fade-in plays only
 * when the image actually changes.
 */
package com.valrelor.beat.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.valrelor.beat.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BlurImageView extends FrameLayout {

    private ImageView blurImageView;
    /**
     * URL from the previous setBlurImage call, compared against the next one to decide whether to
     * fade.
     */
    private String lastUrl = null;

    public BlurImageView(Context context) {
        this(context, null);
    }

    public BlurImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BlurImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(getContext()).inflate(R.layout.widget_blur_image_view, this, true);
        blurImageView = (ImageView) findViewById(R.id.blur_image);
    }

    @Override
    public void requestLayout() {
        // isInLayout exists from API 18. On those versions, requests made during a layout pass are
        // dropped; on older versions every request passes through.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 || !isInLayout()) {
            super.requestLayout();
        }
    }

    public void setBlurImage(String url, String backgroundColor) {
        if(backgroundColor != null) {
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse; a
            // null colour falls back to a fixed light grey.
            setBackgroundColor(Color.parseColor(backgroundColor));
        } else {
            setBackgroundColor(Color.parseColor("#dddddd"));
        }

        // Caching on disk only and decoding as RGB_565 keep memory use low for large images.
        DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder()
                .cacheInMemory(false).cacheOnDisc(true).bitmapConfig(Bitmap.Config.RGB_565);
                
        // Not resetting the view keeps the previous image visible until the new one is ready.
        builder.resetViewBeforeLoading(false);
        builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);

        // only animate when image is really changed
        if(lastUrl == null || !lastUrl.equals(url)) {
            builder.displayer(new FadeInBitmapDisplayer(500));
        }

        ImageLoader.getInstance().displayImage(url, blurImageView, builder.build());

        lastUrl = url;
    }
}
