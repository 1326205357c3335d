/*
 * A like toggle made of a label and three image buttons, like, unlike and waiting, inflated from
 * one layout. Callers drive which of them show through setLiked and setWaiting. The view registers
 * itself through ExtensionsKt while attached to a window and unregisters on detach. A click
 * listener set on the widget also goes to the like button, while the unlike button is disabled at
 * construction and gets none.
 */
package com.valrelor.beat.widgets;

import com.valrelor.beat.utils.ExtensionsKt;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.R;

public class BeatLikeButton extends LinearLayout {

    private TextView txtLike;
    private ImageButton btnLike;
    private ImageButton btnUnlike;
    private ImageButton btnWait;

    public BeatLikeButton(Context context) {
        this(context, null);
    }

    public BeatLikeButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BeatLikeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View layout = LayoutInflater.from(getContext()).inflate(R.layout.widget_beat_like_btn, this, true);

        txtLike = (TextView) layout.findViewById(R.id.txt_like);
        btnLike = (ImageButton) layout.findViewById(R.id.like);
        btnUnlike = (ImageButton) layout.findViewById(R.id.unlike);
        btnWait = (ImageButton) layout.findViewById(R.id.waiting);

        btnUnlike.setEnabled(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ExtensionsKt.register(this, true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ExtensionsKt.unregister(this);
    }

    private OnOperationDoneListener listener;

    public void setOperationDoneListener(OnOperationDoneListener listener) {
        this.listener = listener;
    }

    protected boolean liked = false;

    /**
     * Shows exactly one of like or unlike and colours the label to match. The waiting view is not
     * touched, so leaving the waiting state also needs setWaiting(false).
     */
    public void setLiked(boolean liked) {
        this.liked = liked;
        btnUnlike.setVisibility(liked ? VISIBLE : GONE);
        btnLike.setVisibility(!liked ? VISIBLE : GONE);
        txtLike.setTextColor(getResources().getColor(liked ? R.color.beat_liker : R.color.beat_gray_sixth));
    }

    /**
     * Waiting hides both buttons and greys the label. Clearing it only hides the waiting view, so
     * setLiked must follow to show a button again.
     */
    public void setWaiting(boolean waiting) {
        if(waiting) {
            btnWait.setVisibility(VISIBLE);
            btnUnlike.setVisibility(GONE);
            btnLike.setVisibility(GONE);
            txtLike.setTextColor(getResources().getColor(R.color.beat_gray_sixth));
        } else {
            btnWait.setVisibility(GONE);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The same listener is set on the container and on the like button, because the like
        // button would otherwise take the touch itself.
        super.setOnClickListener(l);
        btnLike.setOnClickListener(l);
    }

    public interface OnOperationDoneListener {
    }
}
