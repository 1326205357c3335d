/*
 * Horizontal pager of feed track cards, one FeedStarTrackView per track. It is sized so the
 * centred card leaves the neighbouring cards partly visible at each side. setTracks replaces the
 * adapter, and the pager's height follows a child page instead of filling the parent.
 */
package com.valrelor.beat.friend;

import android.content.Context;
import android.graphics.Point;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.valrelor.beat.R;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.utils.ScreenUtil;

import java.util.List;

public class FeedTrackListView extends ViewPager {

    public FeedTrackListView(Context context) {
        this(context, null);
    }

    public FeedTrackListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        Point size = ScreenUtil.getDisplaySize();
        final int trackSize = getResources().getDimensionPixelSize(R.dimen.feed_start_track_item_width);
        // This left padding centres one card: on a 1080 px wide display with a 600 px card, (1080
        // - 600) / 2 = 240. Only the left edge changes, and turning off clipping keeps pages drawn
        // inside the padding visible.
        int pagePadding = (size.x - trackSize) / 2;

        setPadding(pagePadding, getPaddingTop(), getPaddingRight(), getPaddingBottom());
        setClipToPadding(false);

        // Keeps up to three pages on each side of the current one alive, so the cards peeking at
        // the sides stay built while swiping.
        setOffscreenPageLimit(3);

        // A negative page margin pulls the pages together so neighbours show beside the centre
        // card. Continuing the example, if ScreenUtil.toPx(12f) returns 36, itemPadding is 72 and
        // the margin is -((480 - 72) / 2) = -204.
        int itemPadding = ScreenUtil.toPx(12.f) * 2;
        final int pageMargin = ((size.x - trackSize) - itemPadding) / 2;
        setPageMargin(-pageMargin);
    }

    public void setTracks(List<TrackContent> tracks) {
        setAdapter(new ViewPagerAdapter(getContext(), tracks));
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Child 0 is the page added most recently, since instantiateItem inserts at index 0. It is
        // measured with the pager's own specs to learn its height.
        View child = getChildAt(0);
        if (child != null) {
            child.measure(widthMeasureSpec, heightMeasureSpec);
        }

        int width = getMeasuredWidth();
        int height = 0;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // An exact height is used as given. Otherwise the height is the child's, capped by the
        // limit under AT_MOST, and 0 when no page exists yet.
        if (heightMode == MeasureSpec.EXACTLY) {
            height = heightSize;
        } else if (heightMode == MeasureSpec.UNSPECIFIED) {
            height = (child != null) ? child.getMeasuredHeight() : 0;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            height = (child != null) ? child.getMeasuredHeight() : 0;
            height = Math.min(height, heightSize);
        }
        setMeasuredDimension(width, height);
    }

    final class ViewPagerAdapter extends PagerAdapter {
        private Context context;
        private List<TrackContent> tracks;

        public ViewPagerAdapter(Context context, List<TrackContent> tracks) {
            this.context = context;
            this.tracks = tracks;
        }

        @Override public int getCount() {
            return tracks.size();
        }

        /**
         * instantiateItem returns the page view itself, so identity decides the match.
         */
        @Override public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override public Object instantiateItem(ViewGroup container, int position) {
            FeedStarTrackView starTrackView = new FeedStarTrackView(context);
            starTrackView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            starTrackView.setTrack(tracks.get(position));
            container.addView(starTrackView, 0);

            return starTrackView;
        }

        @Override public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View)object);
        }
    }
}
