/*
 * Turns the dialog's OK button text black on any rating change, since fromUser is not checked.
 */
package com.valrelor.beat.dialogs;

import android.widget.RatingBar;

import com.valrelor.beat.R;

final class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {
    private EnqueteDialog dialog;

    RatingChangeListener(EnqueteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        dialog.firstOkButton.setTextColor(dialog.getResources().getColor(R.color.black));
    }
}
