/*
 * A scale animation that can freeze mid-run: while the public isPause flag is set, each frame
 * shifts the start time so elapsed time, and thus the scale, stays fixed.
 */
package com.valrelor.beat.widgets.animations;

import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

public final class PausableScaleAnimation extends ScaleAnimation {
    public boolean isPause = false;
    public long elapsedAtPause = 0L;

    public PausableScaleAnimation(float fromXScale, float toXScale, float fromYScale, float toYScale, int pivotXType, float pivotXValue, int pivotYType, float pivotYValue) {
        super(1.0f, 1.0f, fromYScale, toYScale, 1, 0.0f, 1, 1.0f);
    }

    @Override
    public final boolean getTransformation(long currentTime, Transformation outTransformation) {
        // While paused, keep moving the start time forward so the progress stays frozen
        if (this.isPause && this.elapsedAtPause == 0) {
            this.elapsedAtPause = currentTime - getStartTime();
        }
        if (this.isPause) {
            setStartTime(currentTime - this.elapsedAtPause);
        }
        return super.getTransformation(currentTime, outTransformation);
    }
}
