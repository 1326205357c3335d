/*
 * Combines a star RatingBar with a text line that describes the chosen rating, reading the
 * descriptions from a string array resource. The inner listener keeps the rating within 1 to 5,
 * stores it as an int in currentRating, shows the matching description and then forwards the
 * change to an optional external listener.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.valrelor.beat.R;

public class BeatEnqueteRatingBar extends LinearLayout {

    private String[] ratingDescText;
    private RatingBar ratingBar;
    private TextView descTextView;

    public int currentRating = 0;

    private RatingBar.OnRatingBarChangeListener externalRatingBarChangeListener;

    public BeatEnqueteRatingBar(Context context) {
        super(context);
        init(context);
    }

    public BeatEnqueteRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BeatEnqueteRatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void setExternalRatingBarChangeListener(RatingBar.OnRatingBarChangeListener listener) {
        externalRatingBarChangeListener = listener;
    }

    private void init(final Context context) {
        inflate(context, R.layout.widget_beat_enquete_rating_bar, this);

        ratingDescText = getResources().getStringArray(R.array.beat_enquete_rating_desc);

        ratingBar = (RatingBar) findViewById(R.id.widget_beat_enquete_rating_bar_star);
        descTextView = (TextView) findViewById(R.id.widget_beat_enquete_rating_bar_rating_desc);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // Out-of-range ratings are pushed back with setRating, which fires this listener
                // again with the clamped value. Only that second pass updates the text and
                // notifies the external listener; for example, 0 becomes 1 and shows the first
                // description.
                if(rating < 1) {
                    ratingBar.setRating(1);
                } else if(rating > 5) {
                    ratingBar.setRating(5);
                } else {
                    // Fractional ratings truncate: 3.5 stores 3 and shows ratingDescText[2], while
                    // the external listener still receives 3.5.
                    currentRating = (int) rating;
                    descTextView.setVisibility(View.VISIBLE);
                    descTextView.setText(ratingDescText[currentRating - 1]);

                    if(externalRatingBarChangeListener != null) {
                        externalRatingBarChangeListener.onRatingChanged(ratingBar, rating, fromUser);
                    }
                }
            }
        });
    }
}
