/*
 * Shows a pulsing loading overlay for video that fades in on start and out on stop, and can report
 * a timeout. start plays a fade-in together with two endlessly repeating alpha pulses and
 * schedules a once-per-second tick on the view's message queue. stop plays a fade-out whose end
 * cancels the pulses, and it removes the pending tick. Each tick adds 1000 to a counter and calls
 * the listener once the counter reaches the timeout, so setLoadingTimeoutListener must be called
 * before start for the countdown to run. Window attach and detach resume and halt the pulses.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.utils.AnimUtil;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;

public class VideoLoadingView extends RelativeLayout {

    public boolean isStart;
    private ObjectAnimator bgLoadingAnimator;
    private View loadingBg;
    private ObjectAnimator showAnimator;
    private ObjectAnimator hideAnimator;
    private ObjectAnimator textAnimator;
    /**
     * The timeout is compared against the tick counter, which grows by 1000 per second, so it is
     * in effect milliseconds; -1, or any value not above zero, leaves the countdown off.
     */
    private int mTimeout = -1;
    private LoadingTimeoutListener loadingTimeoutListener;
    private int mStartPassedSecond;
    private Runnable timeoutCheckRunnable;

    public VideoLoadingView(Context context) {
        super(context);
        isStart = false;
        mStartPassedSecond = 0;
        // Each run adds 1000 to the counter, then either resets it and fires or reposts itself one
        // second later. With a timeout of 2500, the ticks give 1000 and 2000 (reposted), then
        // 3000, which fires about three seconds after start.
        timeoutCheckRunnable = new Runnable() {
            @Override
            public final void run() {
                mStartPassedSecond += 1000;
                if (mStartPassedSecond >= mTimeout) {
                    mStartPassedSecond = 0;
                    if (loadingTimeoutListener != null) {
                        loadingTimeoutListener.onTimeout();
                    }
                } else {
                    postDelayed(this, 1000L);
                }
            }
        };
        init();
    }

    public VideoLoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        isStart = false;
        mStartPassedSecond = 0;
        timeoutCheckRunnable = new Runnable() {
            @Override
            public final void run() {
                mStartPassedSecond += 1000;
                if (mStartPassedSecond >= mTimeout) {
                    mStartPassedSecond = 0;
                    if (loadingTimeoutListener != null) {
                        loadingTimeoutListener.onTimeout();
                    }
                } else {
                    postDelayed(this, 1000L);
                }
            }
        };
        init();
    }

    public VideoLoadingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        isStart = false;
        mStartPassedSecond = 0;
        timeoutCheckRunnable = new Runnable() {
            @Override
            public final void run() {
                mStartPassedSecond += 1000;
                if (mStartPassedSecond >= mTimeout) {
                    mStartPassedSecond = 0;
                    if (loadingTimeoutListener != null) {
                        loadingTimeoutListener.onTimeout();
                    }
                } else {
                    postDelayed(this, 1000L);
                }
            }
        };
        init();
    }

    private void init() {
        View mLoadingView = inflate(getContext(), R.layout.view_video_loading, this);
        loadingBg = mLoadingView.findViewById(R.id.view_show_channel_loading_bg);
        TextView loadingText = (TextView) mLoadingView.findViewById(R.id.view_show_channel_loading_text);

        // The background pulses between full and half opacity, 200 ms each way, reversing until
        // cancelled; the text pulse uses the same range with the animator's default duration.
        bgLoadingAnimator = ObjectAnimator.ofFloat(loadingBg, "alpha", new float[] { 1.0f, 0.5f });
        bgLoadingAnimator.setDuration(200L);
        bgLoadingAnimator.setRepeatMode(ValueAnimator.REVERSE);
        bgLoadingAnimator.setRepeatCount(ValueAnimator.INFINITE);

        textAnimator = ObjectAnimator.ofFloat(loadingText, "alpha", new float[] { 1.0f, 0.5f });
        textAnimator.setRepeatCount(ValueAnimator.INFINITE);
        textAnimator.setRepeatMode(ValueAnimator.REVERSE);

        showAnimator = ObjectAnimator.ofFloat(this, "alpha", new float[] { 0.0f, 1.0f });
        hideAnimator = ObjectAnimator.ofFloat(this, "alpha", new float[] { 1.0f, 0.0f });
        // Ending the fade-out stops both endless pulses, so a hidden overlay does not keep
        // animating.
        hideAnimator.addListener(new AnimUtil.SimpleAnimatorListener() {
            @Override
            public final void onAnimationEnd(Animator animation) {
                bgLoadingAnimator.cancel();
                textAnimator.cancel();
            }
        });

    }

    public void setLoadingTimeoutListener(int timeout, LoadingTimeoutListener loadingTimeoutListener) {
        mTimeout = timeout;
        this.loadingTimeoutListener = loadingTimeoutListener;
    }

    public final void start() {
        // The fade-out is cancelled before the pulses restart, because cancelling a running
        // animator also reports its end, which would otherwise cancel the pulses this call starts.
        hideAnimator.cancel();
        AnimatorSet playShow = new AnimatorSet();
        playShow.playTogether(bgLoadingAnimator, showAnimator, textAnimator);
        playShow.start();

        mStartPassedSecond = 0;
        // Any tick still queued from an earlier start is removed, so two countdowns never run at
        // once, and the counter restarts at zero.
        removeCallbacks(timeoutCheckRunnable);
        if (mTimeout > 0) {
            postDelayed(timeoutCheckRunnable, 1000L);
        }
        isStart = true;
    }

    public final void stop() {
        hideAnimator.start();
        removeCallbacks(timeoutCheckRunnable);
        isStart = false;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only the two pulses are restarted after a reattach; the countdown removed on detach is
        // not rescheduled here.
        if (isStart) {
            bgLoadingAnimator.start();
            textAnimator.start();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops pending timeout ticks and the pulse animators while detached.
        removeCallbacks(timeoutCheckRunnable);
        bgLoadingAnimator.cancel();
        textAnimator.cancel();
    }

    public interface LoadingTimeoutListener {
        public void onTimeout();
    }
}
