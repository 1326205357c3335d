/*
 * Handles the OK button of the rating step: a rating of zero or less does nothing; a rating of 4
 * or more finishes through setDialogFinishMode; a rating above 0 and below 4 switches to a text
 * step.
 */
package com.valrelor.beat.dialogs;

import android.view.View;

import com.valrelor.beat.R;

final class ThankYouClickListener implements View.OnClickListener {
    private EnqueteDialog dialog;

    ThankYouClickListener(EnqueteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // High ratings finish right away; low ratings ask for a written reason first.
        if (dialog.beatEnqueteRatingBar.currentRating > 0) {
            if (dialog.beatEnqueteRatingBar.currentRating >= 4) {
                dialog.setDialogFinishMode();
            } else {
                // Text step, e.g. for rating 2: rating bar and first buttons hidden, message field
                // and last button shown; the last button's FinishClickListener then sends the
                // rating with the typed text.
                dialog.topIcon.setImageResource(R.drawable.icon_complete);
                dialog.mainTitle.setText(dialog.getString(R.string.thank_you_for_response));
                dialog.descTitle.setText(dialog.getString(R.string.what_is_your_problem));
                dialog.beatEnqueteRatingBar.setVisibility(View.GONE);
                dialog.enqueteEditTextView.setVisibility(View.VISIBLE);
                dialog.firstButtonContainer.setVisibility(View.GONE);
                dialog.lastButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
