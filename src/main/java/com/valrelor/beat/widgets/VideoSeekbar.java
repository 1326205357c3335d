/*
 * Draws video playback progress as a foreground bar whose width is a share of a fixed maximum
 * width, with elapsed and remaining time labels on either side. setMax sets the duration and
 * resets the display to zero. setUpdateFrequency sets how far progress must move before a redraw,
 * and setProgress applies that throttle and then updates the labels and the bar width.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.utils.TimeUtil;

public class  VideoSeekbar extends RelativeLayout {

    private int mBarMaxSize = 0;
    private int mDuration = 0;
    private int mLastProgress = -1;

    private TextView elapsedTimeTv;
    private TextView remainTimeTv;
    private View barFg;
    private int mUpdateFrequency = 0;

    public VideoSeekbar(Context context) {
        super(context);
        init(context);
    }

    public VideoSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public VideoSeekbar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_video_seekbar, this);
        Resources res = context.getResources();
        float barSideMargin = res.getDimension(R.dimen.view_video_seekbar_side_margin);
        float textViewWidth = res.getDimension(R.dimen.view_video_seekbar_text_view_width);
        // The bar's full width is the screen width less both side margins and both label widths;
        // for example 1080 - 2*16 - 2*120 = 808 pixels.
        mBarMaxSize = (int) (ScreenUtil.getDisplaySize().x - (barSideMargin * 2) - (textViewWidth * 2));

        // View references
        elapsedTimeTv = (TextView) findViewById(R.id.view_video_seekbar_elapsed_time);
        remainTimeTv = (TextView) findViewById(R.id.view_video_seekbar_remain_time);

        barFg = findViewById(R.id.view_video_seekbar_bar_fg);
        findViewById(R.id.view_video_seekbar_bar_bg);

        initSeekbar();
    }

    private void initSeekbar() {
        elapsedTimeTv.setText(TimeUtil.sec2MinDDotSec(0));
        remainTimeTv.setText(TimeUtil.sec2MinDDotSec(mDuration));
        // -mUpdateFrequency differs by at least the update frequency from a progress of 0, so the
        // reset below always redraws.
        mLastProgress = -mUpdateFrequency;
        setProgress(0);
    }

    public void setUpdateFrequency(int updateFrequency) {
        mUpdateFrequency = updateFrequency;
    }

    public void setMax(int max) {
        mDuration = max;
        initSeekbar();
    }

    public final boolean setProgress(int progress) {
        // Moves smaller than the frequency are skipped and return false. mLastProgress changes
        // only on a redraw, so small steps add up: with frequency 5 and last 10, 13 is skipped and
        // 16 is drawn. A frequency of 0 never skips.
        if (Math.abs(mLastProgress - progress) < mUpdateFrequency) {
            return false;
        }

        elapsedTimeTv.setText(TimeUtil.sec2MinDDotSec(progress));
        // The remaining time uses the progress before the clamp below is applied; only the bar
        // width is clamped.
        remainTimeTv.setText(TimeUtil.sec2MinDDotSec(mDuration - progress));

        int barProgress = progress;
        if (progress > mDuration) {
            Log.e("VideoSeekbar", "Progress(" + progress + ") is larger than duration(" + mDuration + ")");
            barProgress = mDuration;
        }
        // The width is the progress share of the maximum: 30 of 120 seconds gives 0.25 * 808 = 202
        // pixels, and a zero duration leaves the bar empty instead of dividing by zero.
        float progressRate = 0;
        if (mDuration != 0) {
            progressRate = (float)barProgress/mDuration;
        }
        RelativeLayout.LayoutParams fgLayoutParams = (RelativeLayout.LayoutParams) barFg.getLayoutParams();
        fgLayoutParams.width = (int) (progressRate * mBarMaxSize);
        barFg.setLayoutParams(fgLayoutParams);
        mLastProgress = progress;
        return true;
    }

}
