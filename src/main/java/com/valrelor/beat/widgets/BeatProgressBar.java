/*
 * A frame-by-frame spinner. It inflates a small or large layout, sets its own size, and while
 * attached shows one child at a time by passing full opacity to the next child on a Handler timer.
 * The children array is captured once in init and cycled in order, wrapping back to the first.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.valrelor.beat.R;
import com.valrelor.beat.utils.ScreenUtil;

public class BeatProgressBar extends FrameLayout {
    /**
     * The Handler binds to the looper of the thread that builds the view, so frames advance on
     * that thread.
     */
    private Handler replaceHandler = new Handler();
    private Runnable replaceRunnable = new Runnable() {
        @Override
        public void run() {
            startReplace();
        }
    };

    private View[] children;
    private boolean smallStyle;

    public BeatProgressBar(Context context) {
        this(context, null);
    }

    public BeatProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BeatProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray styledAttributes = context.obtainStyledAttributes(attrs, R.styleable.BeatProgressBar, 0, 0);
        // Without the attribute the small layout is used.
        smallStyle = styledAttributes.getBoolean(R.styleable.BeatProgressBar_bpb_smallStyle, true);
        styledAttributes.recycle();

        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(smallStyle ? R.layout.beat_progress_bar_small : R.layout.beat_progress_bar, this, true);

        // The size is 55 by 61 in the small style and 110 by 122 in the large, each converted
        // through ScreenUtil.toPx.
        int width = ScreenUtil.toPx(smallStyle ? 55 : 110);
        int height = ScreenUtil.toPx(smallStyle ? 61 : 122);
        setLayoutParams(new ViewGroup.LayoutParams(width, height));

        // Children keep the alpha their layout gives them until startReplace first shows or hides
        // them.
        int childCount = getChildCount();
        children = new View[childCount];
        for (int i = 0; i < childCount; i++) {
            children[i] = getChildAt(i);
        }
    }

    /**
     * Starts at -1, so the first step has no previous frame to hide.
     */
    private int nextIndex = -1;
    private void startReplace() {
        if(nextIndex >= 0) children[nextIndex].setAlpha(0.f);
        // Advances and wraps. With 3 children the index runs -1, 0, 1, 2, 0, and so on.
        nextIndex = ++nextIndex >= getChildCount() ? 0 : nextIndex;
        children[nextIndex].setAlpha(1.f);
        // Reschedules itself every 0x50 ms, which is 80 ms, so frames cycle until the view is
        // detached.
        replaceHandler.postDelayed(replaceRunnable, 0x50L);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Each attach starts a new chain. nextIndex is kept across detach, so the cycle resumes
        // after the last frame shown.
        startReplace();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removing the pending runnable ends the self-posting chain.
        replaceHandler.removeCallbacks(replaceRunnable);
        super.onDetachedFromWindow();
    }

}
