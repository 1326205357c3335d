/*
 * An image view that is its own click listener: a tap finishes the hosting activity, with an
 * optional slide transition.
 */
package com.valrelor.beat.widgets;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;

public class BackButtonImage extends ImageView implements View.OnClickListener {

	private boolean withAnimation = false;

    public BackButtonImage(Context context) {
		super(context);
        setOnClickListener(this);
	}

    public BackButtonImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);
	}

    public BackButtonImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setOnClickListener(this);
    }
    
    public void setAnimationEnabled(boolean withAnimation) {
    	this.withAnimation = withAnimation;
    }

    @Override
    public void onClick(View view) {
        Context context = getContext();
        // If the view's context is not an Activity, for example a wrapped context, a click does
        // nothing.
        if (context instanceof Activity) {
            ((Activity)context).finish();
            // Calling overridePendingTransition right after finish sets the exit animation; it is
            // off until setAnimationEnabled(true).
            if (withAnimation)
            	((Activity)context).overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }
}
