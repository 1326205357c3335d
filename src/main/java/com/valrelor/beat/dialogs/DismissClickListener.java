/*
 * Click listener that dismisses its EnqueteDialog; the dialog attaches it to the negative button
 * of the rating step.
 */
package com.valrelor.beat.dialogs;

import android.view.View;

final class DismissClickListener implements View.OnClickListener {
    private EnqueteDialog dialog;

    DismissClickListener(EnqueteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
