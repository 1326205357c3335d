/*
 * Draws five vertical bars that bounce at different heights and speeds to show that something is
 * playing. initView inflates the bar layout, sizes each bar and makes one animation slot per bar.
 * startRadioPlayingAnim applies the colour and starts or resumes each bar's scale animation.
 * pauseRadioPlayingAnim marks the animations paused and greys the bars, and stopRadioPlayingAnim
 * clears them from the views. The bar array, the animation array and the three value tables are
 * indexed together and must have equal lengths.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.valrelor.beat.R;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.widgets.animations.PausableScaleAnimation;

public class PlayingStatusView extends LinearLayout {

    /**
     * Vertical scale range and one-way duration in milliseconds for each bar; entry i drives bar
     * i.
     */
    private static final float[] fromValues = new float[] { 0.2f, 0.4f, 0.3f, 0.2f, 0.4f };
    private static final float[] toValues = new float[] { 1.0f, 0.9f, 0.9f, 1.0f, 1.0f };
    private static final long[] durations = new long[] { 300, 280, 250, 300, 400 };

    public static final class BarStyle {
        public static final int GREEN = 1;
        public static final int WHITE = 2;
        public static final int YELLOW = 3;
    }

    private int barStyle = BarStyle.GREEN;
    private View[] bars;
    private PausableScaleAnimation[] scaleAnimations;

    public PlayingStatusView(Context context) {
        super(context);
        initView(context, null);
    }

    public PlayingStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    public PlayingStatusView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attrs) {
        inflate(context, R.layout.widget_playing_status, this);

        int barWidth = 0;
        int barHeight = 0;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PlayingStatusView);
            // Attribute values are read as plain ints and passed through ScreenUtil.toPx; the
            // defaults are 4 wide by 20 high before conversion.
            barWidth = ScreenUtil.toPx(a.getInt(R.styleable.PlayingStatusView_psv_barWidth, 4));
            barHeight = ScreenUtil.toPx(a.getInt(R.styleable.PlayingStatusView_psv_barHeight, 20));
            a.recycle();
        } else {
            // Without attributes, bars are toPx(1) wide. The height is the current height unless
            // that is below 10, in which case it is toPx(20).
            barWidth = ScreenUtil.toPx(1);
            if (getHeight() < 10) {
                barHeight = ScreenUtil.toPx(20);
            } else {
                barHeight = getHeight();
            }
        }

        // The null check limits bar lookup and sizing to the first call.
        if (bars == null || bars.length <= 0) {
            // 1. get bar views and customize width, height
            bars = new View[] { findViewById(R.id.bar_1), findViewById(R.id.bar_2), findViewById(R.id.bar_3), findViewById(R.id.bar_4),
                    findViewById(R.id.bar_5) };

            for (View v : bars) {
                LayoutParams barParams = (LayoutParams) v.getLayoutParams();
                barParams.width = barWidth;
                barParams.height = barHeight;
                v.setLayoutParams(barParams);
            }
        }

        // 2. initialize animation array
        if (scaleAnimations == null || scaleAnimations.length <= 0) {
            scaleAnimations = new PausableScaleAnimation[bars.length];
        }
    }

    /**
     * Re-applies the current colour, then handles each bar. A paused animation has its flag
     * cleared. Otherwise a new one scales only Y, anchored at the bar's bottom, repeating forever
     * and reversing. For example, bar 0 grows from 0.2 to 1.0 of its height in 300 ms, then
     * shrinks back in another 300 ms.
     */
    public final void startRadioPlayingAnim() {
        setBarStyle(this.barStyle);

        for (int i = 0; i < bars.length; i++) {
            if (scaleAnimations[i] != null && scaleAnimations[i].isPause) {
                if (!scaleAnimations[i].isPause) {
                    scaleAnimations[i].start();
                }
                scaleAnimations[i].isPause = false;
            } else {
                scaleAnimations[i] = new PausableScaleAnimation(1.0f, 1.0f, fromValues[i], toValues[i], Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f);

                scaleAnimations[i].isPause = false;
                scaleAnimations[i].setDuration(durations[i]);
                scaleAnimations[i].setRepeatCount(Animation.INFINITE);
                scaleAnimations[i].setRepeatMode(Animation.REVERSE);
                scaleAnimations[i].setFillAfter(true);

                bars[i].startAnimation(scaleAnimations[i]);
            }
        }
    }

    /**
     * Only flags the animations and resets elapsedAtPause to 0, keeping the objects so start can
     * resume them. Every bar turns gray with the yellow style and half-white otherwise. Must run
     * after initView.
     */
    public final void pauseRadioPlayingAnim() {
        for (int i = 0; i < scaleAnimations.length; i++) {
            PausableScaleAnimation scaleAnim = scaleAnimations[i];
            if (scaleAnim != null) {
                scaleAnim.elapsedAtPause = 0L;
                scaleAnim.isPause = true;
            }

            bars[i].setBackgroundResource(barStyle == BarStyle.YELLOW ? R.drawable.rounded_border_gray : R.drawable.rounded_border_half_white);
        }
    }

    /**
     * Clears the animations from the views but leaves scaleAnimations as they are.
     */
    public final void stopRadioPlayingAnim() {
        if (bars != null && bars.length > 0) {
            for (int i = 0; i < bars.length; i++) {
                View v = bars[i];
                if (v != null) {
                    v.clearAnimation();
                }
            }
        }
    }

    /**
     * Any value other than WHITE or YELLOW falls back to green; the stored style is also reused by
     * startRadioPlayingAnim.
     */
    public void setBarStyle(int barStyle) {
        this.barStyle = barStyle;

        int nDrawableResId;
        if (this.barStyle == BarStyle.WHITE) {
            nDrawableResId = R.drawable.rounded_border_white;
        } else if (this.barStyle == BarStyle.YELLOW) {
            nDrawableResId = R.drawable.rounded_border_yellow;
        } else {
            nDrawableResId = R.drawable.rounded_border_green;
        }

        for (View bar : bars) {
            bar.setBackgroundResource(nDrawableResId);
        }
    }

}
