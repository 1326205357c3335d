/*
 * Click handler that closes the dialog it is attached to when the button is pressed.
 */
package com.valrelor.beat.fragments;

import android.content.DialogInterface;

final class DialogDismissClickListener implements DialogInterface.OnClickListener {
    DialogDismissClickListener(FollowListFragment self) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
