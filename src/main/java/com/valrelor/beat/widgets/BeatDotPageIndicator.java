/*
 * Draws a row of dots for a ViewPager and marks the dot of the selected page. setViewPager must
 * come after the pager has its adapter; it creates one square dot per adapter page, white or black
 * by the bdpi_white attribute, and registers a page-change listener that calls setCurrentItem. No
 * dot is selected until a page is selected or setCurrentItem is called directly.
 */
package com.valrelor.beat.widgets;


import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.valrelor.beat.R;

public class BeatDotPageIndicator extends LinearLayout {

    private int dotWidth;
    private int dotOffset;
    private boolean white;

    private ViewPager viewPager;
    private PagerAdapter pagerAdapter;
    private View[] dots;

    public BeatDotPageIndicator(Context context) {
        this(context, null);
    }

    public BeatDotPageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BeatDotPageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The defaults 6 and 8 are raw pixels.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BeatDotPageIndicator, 0, 0);

        dotWidth = a.getDimensionPixelSize(R.styleable.BeatDotPageIndicator_bdpi_dotWidth, 6);
        dotOffset = a.getDimensionPixelSize(R.styleable.BeatDotPageIndicator_bdpi_dotOffset, 8);
        white = a.getBoolean(R.styleable.BeatDotPageIndicator_bdpi_white, true);
        a.recycle();

        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setViewPager(ViewPager viewPager) {
        // The dot count is read once from the adapter, so without an adapter there is nothing to
        // count, and pages added later get no dot.
        if (viewPager.getAdapter() == null) {
            throw new IllegalStateException("set PagerAdapter before set ViewPager");
        }

        this.viewPager = viewPager;
        pagerAdapter = viewPager.getAdapter();

        addDots(pagerAdapter.getCount());
    }

    private void addDots(int count) {
        dots = new View[count];
        for (int i = 0; i < count; i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams dotLayoutParams = LayoutHelper.createLinear(true, true, 0.0f);
            if (white) {  // 화이트
                dot.setBackgroundResource(R.drawable.page_indicator_dot);
            } else {  // 블랙
                dot.setBackgroundResource(R.drawable.page_indicator_dot_black);
            }
            dotLayoutParams.width = dotWidth;
            dotLayoutParams.height = dotWidth;
            dotLayoutParams.gravity = Gravity.CENTER;
            // Spacing goes only between dots, so the last dot has no trailing margin and the row
            // stays centred: 3 dots of width 6 with offset 8 span 3*6 + 2*8 = 34 px.
            if (i != count - 1) {
                dotLayoutParams.rightMargin = dotOffset;
            }
            dot.setLayoutParams(dotLayoutParams);

            addView(dot);

            dots[i] = dot;
        }

        // The pager holds a single listener through this setter, so this replaces any listener set
        // earlier the same way.
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {
                setCurrentItem(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Clears every dot and then selects one. An index outside the page count throws
     * ArrayIndexOutOfBoundsException, and a call before setViewPager fails because dots is still
     * null.
     */
    public void setCurrentItem(int index) {
        for (View dot : dots) {
            dot.setSelected(false);
        }

        View dot = dots[index];
        dot.setSelected(true);
    }
}
