/*
 * A check-style toggle for a private-sharing choice. A click on the inflated row flips the public
 * sharePrivate flag through setPrivate, which repaints the icon and label colour via updateView.
 * The view starts with the flag on, and callers read sharePrivate to learn the current choice.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.R;

public class ShareOptionSelector extends FrameLayout {
    /**
     * Assigning this directly leaves the icon and text showing the old state; setPrivate changes
     * the flag and repaints both together.
     */
    public boolean sharePrivate;
    private LinearLayout btnPrivate;
    private ImageView ivPrivate;
    private TextView txtPrivate;
    private OnOptionChangedListener onOptionChangedListener;

    public ShareOptionSelector(Context context) {
        this(context, null);
    }

    public ShareOptionSelector(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShareOptionSelector(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflated with attachToRoot true, so the layout's views become children of this frame and
        // the findViewById calls below search them.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.share_option_selector, this, true);
        btnPrivate = (LinearLayout) view.findViewById(R.id.btn_private);
        ivPrivate = (ImageView) view.findViewById(R.id.iv_private);
        txtPrivate = (TextView) view.findViewById(R.id.txt_private);
        // Toggles the private option on each click
        btnPrivate.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                setPrivate(!sharePrivate);
            }
        });

        updateView();
        // updateView has just drawn the unchecked state, and this call then makes private the
        // starting state, so every new selector begins checked.
        setPrivate(true);
    }

    /**
     * Shows the checked icon with white text when private, otherwise the unchecked icon with gray
     * text; it only reads sharePrivate, so it must run after the flag is set.
     */
    private void updateView() {
        if (sharePrivate) {
            ivPrivate.setImageResource(R.drawable.btn_checked_ye_thin);
            txtPrivate.setTextColor(getResources().getColor(R.color.white));
        } else {
            ivPrivate.setImageResource(R.drawable.btn_check_ye_thin);
            txtPrivate.setTextColor(getResources().getColor(R.color.beat_ash_gray_second));
        }
    }

    public void setPrivate(boolean privateFlag) {
        sharePrivate = privateFlag;
        updateView();
    }

    public void setOnOptionChanged(OnOptionChangedListener onOptionChangedListener2) {
        this.onOptionChangedListener = onOptionChangedListener2;
    }

    public interface OnOptionChangedListener {
    }
}
