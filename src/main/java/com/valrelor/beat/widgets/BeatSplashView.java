package com.valrelor.beat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valrelor.beat.R;

/**
 * Splash screen content: the welcome image filling the screen while the splash routes on.
 */
public class BeatSplashView extends ImageView {

    public BeatSplashView(Context context) {
        this(context, null);
    }

    public BeatSplashView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
        setImageResource(R.drawable.img_android_welcome_splash);
    }
}
