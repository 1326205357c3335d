/*
 * Click listener for the last button of the text step; it sends the response and switches the
 * dialog to its finish view.
 */
package com.valrelor.beat.dialogs;

import android.view.View;

final class FinishClickListener implements View.OnClickListener {
    private EnqueteDialog dialog;

    FinishClickListener(EnqueteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.setDialogFinishMode();
    }
}
