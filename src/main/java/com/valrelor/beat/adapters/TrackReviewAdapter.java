/*
 * Shows reviews as full-size TrackReviewItemView rows and opens a review's detail screen when its
 * row is tapped.
 */
package com.valrelor.beat.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valrelor.beat.activities.ReviewViewActivity;
import com.valrelor.beat.provider.contents.ReviewContent;
import com.valrelor.beat.widgets.TrackReviewItemView;

import java.util.List;

public final class TrackReviewAdapter extends BaseAdapter {
    private List<ReviewContent> reviews;
    private Context context;

    public TrackReviewAdapter(Context context, List<ReviewContent> reviews) {
        this.context = context;
        this.reviews = reviews;
    }

    @Override
    public final int getCount() {
        return this.reviews.size();
    }

    public final Object getItem(int position) {
        return getReview(position);
    }

    private ReviewContent getReview(int position) {
        return this.reviews.get(position);
    }

    /**
     * Ids are simply row positions.
     */
    public final long getItemId(int position) {
        return position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        final ReviewContent review = getReview(position);
        View view = convertView;

        // A convertView of another type is discarded so that the casts below hold.
        if (view != null && !(view instanceof TrackReviewItemView)) {
            view = null;
        }

        if (view == null) {
            view = new TrackReviewItemView(this.context);
        }

        ((TrackReviewItemView)view).setReview(review);
        ((TrackReviewItemView)view).setFullSize(true);
        // A new listener on each bind captures the review now shown, so a recycled row opens the
        // right one; the click starts ReviewViewActivity with the review id and false.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReviewViewActivity.start(TrackReviewAdapter.this.context, review.getId(), false);
            }
        });

        return view;
    }
}
