/*
 * A footer control with a see-more button that turns into a progress spinner while loading, and a
 * close button. Both report through the nested OnClickListener interface. The constructor reads
 * three XML flags, and initView builds the view tree from them. setTransparent changes one flag
 * and rebuilds the whole tree. Taps on see-more are ignored while loading; taps on close are
 * always passed on.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrelor.beat.R;

public class SeeMoreButton extends LinearLayout {

    private TextView txtSeeMore;
    private TextView txtClose;
    private FrameLayout btnSeeMore;
    private FrameLayout btnClose;
    private View headDivider;
    private View footDivider;
    private ProgressBar progressBar;
    /**
     * Package-private. The see-more click listener reads it to drop taps while a load is running.
     */
    boolean isLoading = false;

    private boolean showHeadDivider;
    private boolean showFootDivider;
    private boolean transparent;

    /**
     * Until this is set, taps on either button do nothing.
     */
    SeeMoreButton.OnClickListener listener;
    public interface OnClickListener {
        void onCloseButtonClick();
        void onSeeMoreButtonClick();
    }

    public void setOnSeeMoreButtonClickListener(SeeMoreButton.OnClickListener listener) {
        this.listener = listener;
    }

    public SeeMoreButton(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);

        // When attrs is null, as with the one-argument constructor, all three flags default to
        // false. The TypedArray is recycled right after reading, as the framework requires.
        TypedArray ar = context.obtainStyledAttributes(attrs, R.styleable.SeeMoreButton);
        showHeadDivider = ar.getBoolean(R.styleable.SeeMoreButton_smb_showHeadDivider, false);
        showFootDivider = ar.getBoolean(R.styleable.SeeMoreButton_smb_showFootDivider, false);
        transparent = ar.getBoolean(R.styleable.SeeMoreButton_smb_transparent, false);
        ar.recycle();

        initView(context);

    }

    public SeeMoreButton(Context context) {
        this(context, null);
    }

    public SeeMoreButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView(Context context) {
        // Removes the old children so a rebuild replaces the layout instead of adding a second
        // copy. The new views start from the layout defaults, so close visibility and the loading
        // display set earlier are not carried over.
        removeAllViews();
        inflate(context, R.layout.btn_see_more_item, this);

        btnSeeMore = (FrameLayout) findViewById(R.id.btn_see_more);
        btnClose = (FrameLayout) findViewById(R.id.btn_close_list);
        txtSeeMore = (TextView) findViewById(R.id.txt_see_more);
        txtClose = (TextView) findViewById(R.id.txt_close_list);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        headDivider = findViewById(R.id.head_divider);
        footDivider = findViewById(R.id.foot_divider);

        headDivider.setVisibility(showHeadDivider ? VISIBLE : GONE);
        footDivider.setVisibility(showFootDivider ? VISIBLE : GONE);

        // The transparent style recolours the dividers and text and takes the button backgrounds
        // from theme attributes instead of the opaque drawables.
        if (transparent) {
            headDivider.setBackgroundColor(getResources().getColor(R.color.ten_white));
            footDivider.setBackgroundColor(getResources().getColor(R.color.ten_white));

            // A single TypedValue is reused for both resolveAttribute calls, and its resourceId is
            // read right after each call.
            TypedValue tv = new TypedValue();
            Resources.Theme theme = getContext().getTheme();

            theme.resolveAttribute(R.attr.selectableItemBackground, tv, true);
            btnSeeMore.setBackgroundResource(tv.resourceId);
            txtSeeMore.setTextColor(getResources().getColor(R.color.white));
            txtSeeMore.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, R.drawable.btn_see_more_down);

            theme.resolveAttribute(R.attr.actionBarItemBackground, tv, true);
            btnClose.setBackgroundResource(tv.resourceId);
            txtClose.setTextColor(getResources().getColor(R.color.beat_orange));
        }

        View.OnClickListener seeMoreListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // See-more is passed on only when no load is running; close is passed on
                // regardless of loading.
                if (listener != null && !isLoading) {
                    listener.onSeeMoreButtonClick();
                }
            }
        };
        View.OnClickListener closeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCloseButtonClick();
                }
            }
        };

        // Both the frame and its text carry each listener, so whichever one receives the tap
        // triggers the same callback.
        btnSeeMore.setOnClickListener(seeMoreListener);
        txtSeeMore.setOnClickListener(seeMoreListener);
        btnClose.setOnClickListener(closeListener);
        txtClose.setOnClickListener(closeListener);
    }

    /**
     * Takes a View visibility constant. In the opaque style, VISIBLE selects one background and
     * both INVISIBLE and GONE select the other. The transparent style keeps its theme background.
     */
    public void setCloseButtonVisibility(int v) {
        btnClose.setVisibility(v);
        if (!transparent) {
            btnSeeMore.setBackgroundResource(v == VISIBLE ? R.drawable.bg_left_bottom_rounded_white_button : R.drawable.rounded_corner_white_bottom_radius_2);
        }
    }

    /**
     * Re-runs initView, which inflates the views anew with the new style.
     */
    public void setTransparent(boolean transparent) {
        this.transparent = transparent;
        initView(getContext());
    }

    /**
     * Swaps the text and the spinner, and sets the flag the see-more listener checks.
     */
    public void setLoading(boolean isLoading) {
        this.isLoading = isLoading;
        if (this.isLoading) {
            txtSeeMore.setVisibility(GONE);
            progressBar.setVisibility(VISIBLE);
        } else {
            txtSeeMore.setVisibility(VISIBLE);
            progressBar.setVisibility(GONE);
        }
    }
}
