/*
 * An ImageView that draws its image and then covers it with a translucent fill of the
 * local_fragment_bg colour, lighter when background image URLs exist. The image source is an
 * ImageHelper.InfiniteImageLoader created by setImageLoader. updateImageUrls passes new URLs to it
 * and also stores them on the RadioPagerAdapter singleton.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valrelor.beat.R;
import com.valrelor.beat.adapters.RadioPagerAdapter;
import com.valrelor.beat.helpers.ImageHelper;

import java.util.List;

public class RadioChannelBackground extends ImageView {
    public ImageHelper.InfiniteImageLoader imageLoader;
    private Paint paint;

    public RadioChannelBackground(final Context context) {
        super(context);
    }

    public RadioChannelBackground(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public RadioChannelBackground(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        // Created on the first draw and reused by later draws.
        if (paint == null) {
            paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(getResources().getColor(R.color.local_fragment_bg));
            paint.setStyle(Paint.Style.FILL);
        }

        final boolean urlListExists = imageLoader != null && imageLoader.isUrlListExist();
        // Alpha 153 of 255 (60%) lets more of the image show when URLs exist. Otherwise 240 (about
        // 94%) nearly hides it.
        paint.setAlpha(urlListExists ? 153 : 240);
        // Drawn after super.onDraw, so the fill covers the whole canvas on top of the image.
        canvas.drawPaint(paint);
    }

    public final void updateImageUrls(final List<String> urls) {
        // setImageLoader must have run first to create imageLoader.
        imageLoader.updateImageSource(urls);
        RadioPagerAdapter.getInstance().channelBackgroundImageUrls = urls;
    }

    public void setImageLoader(final List<String> urls, final int duration) {
        imageLoader = new ImageHelper.InfiniteImageLoader(urls, this, duration);
    }

}
