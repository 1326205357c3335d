/*
 * Row view for a mix that inflates one of two layouts into itself according to its theme: 1 gives
 * the white layout and 2 the transparent one. Code passes the theme directly, while XML sets it
 * through the MixListItemView styleable, read at index 0 with 1 as the default.
 */
package com.valrelor.beat.search;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.valrelor.beat.R;

public class MixListItemView extends LinearLayout {
    // 1: white theme, 2: transparent theme
    private int theme = 1;

    public MixListItemView(Context context, int theme) {
        super(context);
        this.theme = theme;
        init();
    }

    public MixListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.MixListItemView);
        this.theme = a.getInt(0, 1);
        a.recycle();
        init();
    }

    public MixListItemView(Context context) {
        this(context, null);
    }

    public MixListItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        int resId;
        switch (theme) {
            case 1:
                resId = R.layout.list_item_mix_white;
                break;
            case 2:
                resId = R.layout.list_item_mix_transparent;
                break;
            // Any other theme value fails at construction; for example, theme 3 throws instead of
            // showing an empty row.
            default:
                throw new RuntimeException("Unsupported MixListItemView theme");
        }
        LayoutInflater.from(getContext()).inflate(resId, this, true);
        requestLayout();
        invalidate();
    }
}
