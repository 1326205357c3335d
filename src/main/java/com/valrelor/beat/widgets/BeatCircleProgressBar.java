/*
 * Drives a ProgressBar on a fixed 0 to 10000 scale in timed steps. A Handler-posted runnable adds
 * mUpdateFrequency to mProgress on each tick, animates the bar linearly to the new value over the
 * tick's length, and reports each value through OnBeatVProgressCallback. Once posted, the runnable
 * reposts itself every tick until stop() removes it, resets progress and cancels the running
 * animator.
 */
package com.valrelor.beat.widgets;

import android.os.Handler;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;

import com.valrelor.beat.utils.AnimUtil;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

/**
 * 동그라미 안에 시간이 증가하는 progressBar
 *
 * <br/><br/>
 *
 * <b>Callback method</b><br/>
 *
 * 시간의 변화가 있을 때와 끝에 도달하였을 때를 콜백한다.
 *
 * @see OnBeatVProgressCallback
 *
 */
public final class BeatCircleProgressBar {

    public ProgressBar mProgressBar;

    int mMax;

    /***
     * 얼마 단위로 update할 것인가?
     */
    public int mUpdateFrequency = 1000; // 1초 단위로 update

    public int mProgress = 0;

    public ObjectAnimator progressUpdateAnimator;

    public OnBeatVProgressCallback onBeatVProgressCallback;

    public BeatCircleProgressBar(ProgressBar progressBar, int max) {
        // Creating an empty animator up front lets stop() call cancel() before the first tick.
        progressUpdateAnimator = new ObjectAnimator();
        mProgressBar = progressBar;
        // With the default step of 1000, ten ticks take the bar from 0 to 10000.
        mMax = 10000;

        mProgressBar.setProgress(0);
        mProgressBar.setMax(10000);

        state = STATE.STOP;
    }

    public enum STATE {
        START, PAUSE, STOP
    }

    public STATE state;

    public Handler progressUpdateHandler = new Handler();
    public Runnable progressUpdateRunnable = new Runnable() {

        @Override
        public void run() {
            mProgress = mProgress + mUpdateFrequency;

            // Past 10000 a tick does nothing but repost, so the bar stays full until stop().
            if (mMax >= mProgress) {
                // Finishing needs progress to land exactly on 10000. With a step of 1000, the
                // tenth tick starts the final animation and onFinished fires when it ends, but a
                // step such as 3000 jumps from 9000 to 12000 and never finishes.
                if (mMax == mProgress) {
                    mProgress = mMax;
                    progressUpdateAnimator = ObjectAnimator.ofInt(mProgressBar,
                            "progress", mMax);
                    progressUpdateAnimator
                            .addListener(new AnimUtil.SimpleAnimatorListener() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    if (onBeatVProgressCallback != null) {
                                        onBeatVProgressCallback.onFinished();
                                    }
                                }
                            });
                } else {

                    progressUpdateAnimator = ObjectAnimator.ofInt(mProgressBar,
                            "progress", mProgress);
                }

                progressUpdateAnimator.setDuration(mUpdateFrequency);
                progressUpdateAnimator.setInterpolator(new LinearInterpolator());
                progressUpdateAnimator.start();

                if (onBeatVProgressCallback != null) {
                    onBeatVProgressCallback.onProgressing(mProgress);
                }
            }
            progressUpdateHandler.postDelayed(this, mUpdateFrequency);
        }
    };

    public interface OnBeatVProgressCallback {
        public abstract void onProgressing(final int progress);

        public abstract void onFinished();
    }

    public final void stop() {
        state = STATE.STOP;
        mProgress = 0;
        progressUpdateHandler.removeCallbacks(progressUpdateRunnable);
        progressUpdateAnimator.cancel();
    }
}
