/*
 * An ImageView that ignores visual changes while its own flag is off. isEnabled starts false, so
 * setVisibility gives INVISIBLE and setAlpha gives 0, while translation and scale calls are
 * dropped. setEnabled sets that flag and does not call the superclass.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class FakeChannelCoverView extends ImageView {
    private boolean isEnabled;

    public FakeChannelCoverView(Context context) {
        super(context);
    }

    public FakeChannelCoverView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FakeChannelCoverView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setVisibility(int visibility) {
        if(isEnabled) {
            super.setVisibility(visibility);
        } else {
            super.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setAlpha(float alpha) {
        if(isEnabled) {
            super.setAlpha(alpha);
        } else {
            super.setAlpha(0);
        }
    }

    @Override
    public void setTranslationX(float translationX) {
        if(isEnabled) {
            super.setTranslationX(translationX);
        }
    }

    @Override
    public void setTranslationY(float translationY) {
        if(isEnabled) {
            super.setTranslationY(translationY);
        }
    }

    @Override
    public void setScaleX(float scaleX) {
        if(isEnabled) {
            super.setScaleX(scaleX);
        }
    }

    @Override
    public void setScaleY(float scaleY) {
        if(isEnabled) {
            super.setScaleY(scaleY);
        }
    }

    /**
     * Disabling also clears the image. Enabling only sets the flag, so visibility, alpha,
     * translation and scale keep their old values until they are set again.
     */
    @Override
    public void setEnabled(boolean enabled) {
        isEnabled = enabled;

        if(!enabled) {
            setImageBitmap(null);
        }
    }
}
