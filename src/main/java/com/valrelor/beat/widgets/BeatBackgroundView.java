/*
 * An ImageView that center-crops and prepares Universal Image Loader display options for
 * background images. The current image stays until the new one loads, the register background
 * drawable covers empty, failed and in-progress loads, and new images appear through a cross-fade
 * displayer built with 500. The theme list is only stored here.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valrelor.beat.R;
import com.valrelor.beat.api.model.BackgroundTheme;
import com.valrelor.beat.helpers.ImageHelper;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.List;

public class BeatBackgroundView extends ImageView {

    public DisplayImageOptions.Builder options;
    public List<BackgroundTheme> themes;
    public BackgroundTheme currentTheme;

    public BeatBackgroundView(Context context) {
        this(context, null);
    }

    public BeatBackgroundView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BeatBackgroundView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        setScaleType(ScaleType.CENTER_CROP);

        options = ImageHelper.getDisplayImageOptions();
        // Keeps the previous bitmap visible while the next one loads.
        options.resetViewBeforeLoading(false);
        options.delayBeforeLoading(0);
        // The builder calls return the same builder, so options and builder are one object
        // throughout.
        DisplayImageOptions.Builder builder = options.bitmapConfig(Bitmap.Config.ARGB_8888);
        builder.showImageForEmptyUri(R.drawable.bg_register);
        builder.showImageOnFail(R.drawable.bg_register);
        builder.showImageOnLoading(R.drawable.bg_register);
        options = builder.displayer(new CrossFadeBitmapDisplayer(500));
    }

    public void setBackgroundThemes(List<BackgroundTheme> themes) {
        this.themes = themes;
    }
}
