/*
 * A card view that inflates its layout and attaches it to itself, so the layout's children become
 * this LinearLayout's children. The shorter constructors chain to the three-argument one, which
 * does the inflation.
 */
package com.valrelor.beat.search;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import bolts.Continuation;

import com.valrelor.beat.R;

public class SearchResultCard extends LinearLayout {
    public SearchResultCard(final Context context) {
        this(context, null);
    }

    public SearchResultCard(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SearchResultCard(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater.from(getContext()).inflate(R.layout.widget_search_result_card, this, true);

        findViewById(R.id.header_section);
        findViewById(R.id.list);
    }

    @Override
    protected void onAnimationEnd() {
        super.onAnimationEnd();
        clearAnimation();
    }

    public void setOnOptionClickListener(Continuation onOptionClickListener) {
    }
}
