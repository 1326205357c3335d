package com.valrelor.beat.booth;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.R;

/**
 * The booth's tab strip (log, stars, reviews, albums, mixes). One tab per page of the pager it is
 * given; a tap selects the page, and BoothTabPageChangeListener marks the selected tab.
 */
public class BoothTabView extends LinearLayout {
    private static final int[] TITLES = {
            R.string.booth_tab_log, R.string.booth_tab_star, R.string.booth_tab_review,
            R.string.booth_tab_album, R.string.booth_tab_mix
    };

    private ViewPager pager;

    public BoothTabView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public BoothTabView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public ViewPager getPager() {
        return pager;
    }

    /** Builds one tab per page of the pager's adapter and marks the current page. */
    public void setPager(ViewPager pager) {
        this.pager = pager;
        removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        int count = adapter == null ? 0 : Math.min(adapter.getCount(), TITLES.length);
        for (int i = 0; i < count; i++) {
            final int position = i;
            TextView tab = new TextView(getContext());
            tab.setText(TITLES[i]);
            tab.setGravity(Gravity.CENTER);
            tab.setBackgroundResource(R.drawable.music_control);
            tab.setTextColor(getResources().getColorStateList(R.color.music_control_text));
            tab.setLayoutParams(new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    BoothTabView.this.pager.setCurrentItem(position);
                }
            });
            addView(tab);
        }
        setSelectedTab(pager.getCurrentItem());
    }

    public void setSelectedTab(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }
}
