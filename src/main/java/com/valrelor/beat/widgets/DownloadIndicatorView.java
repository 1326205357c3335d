/*
 * Draws a circular download progress ring with an arrow icon centered on top of it. Both children
 * are square, sized CIRCLE_SIZE_PX and centered in the layout. setProgress redraws the arc from a
 * 0 to 1 fraction, and setStarted switches the arrow between dimmed and full opacity.
 */
package com.valrelor.beat.widgets;

import com.valrelor.beat.utils.AnimUtil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.valrelor.beat.R;
import com.valrelor.beat.utils.ScreenUtil;

public class DownloadIndicatorView extends RelativeLayout {

    private static int CIRCLE_SIZE_PX = ScreenUtil.toPx(22f);

    private static final int OVAL_WIDTH_PX = ScreenUtil.toPx(2f);
    private final ArcView arcView;
    private final View arrowView;

    private boolean started = false;

    public DownloadIndicatorView(Context context) {
        this(context, null);
    }

    public DownloadIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        arcView = new ArcView(context);
        arcView.setEndAngle(0);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(CIRCLE_SIZE_PX, CIRCLE_SIZE_PX);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, TRUE);
        addView(arcView, params);

        arrowView = new View(context);
        arrowView.setAlpha(0.2f);
        arrowView.setBackgroundResource(R.drawable.icon_trackstatus_download_white);
        params = new RelativeLayout.LayoutParams(CIRCLE_SIZE_PX, CIRCLE_SIZE_PX);
        params.addRule(RelativeLayout.CENTER_IN_PARENT, TRUE);
        addView(arrowView, params);

        setProgress(0f);
    }

    /**
     * Acts only when the value changes. Starting sets full alpha and calls startAlphaAnimation
     * with 0.2f, 1f and 300L; stopping clears any animation and restores the 0.2 dim alpha set at
     * construction.
     */
    public void setStarted (boolean started) {
        if (this.started != started) {
            this.started = started;

            if (started) {
                arrowView.setAlpha(1f);
                AnimUtil.startAlphaAnimation(arrowView, 0.2f, 1f, 300L);
            } else {
                arrowView.clearAnimation();
                arrowView.setAlpha(0.2f);
            }
        }
    }

    /**
     * Input is clamped to 0..1, then the end angle is progress times 360 minus 90 from a fixed
     * start of 270. Example: 0.25 gives an end angle of 0, and 1.5 is clamped to 1, giving 270.
     */
    public void setProgress(final float progress) {
        float limitedProgress = progress;
        if(progress < 0f || progress > 1f) {
            if(progress < 0f)
                limitedProgress = 0;
            else if(progress > 1f)
                limitedProgress = 1f;
        }

        arcView.setStartAngle(270f);
        arcView.setEndAngle(limitedProgress * 360f - 90f);
        arcView.setBackgroundARGB(0x33, 0x33, 0x33, 0x33);
        arcView.setForegroundARGB(0xff, 0x72, 0xd6, 0x4c);

        // Insets the oval on every side by half the width given to setWidth, so the arc stays
        // inside the CIRCLE_SIZE_PX square.
        int half = OVAL_WIDTH_PX / 2;
        int rest = CIRCLE_SIZE_PX - half;
        arcView.setWidth(OVAL_WIDTH_PX);
        arcView.setOvalSize(half, half, rest, rest);

        arcView.invalidate();
    }

}
