package com.valrelor.beat.fragments;

import android.content.DialogInterface;

/**
 * Only dismisses the dialog; the constructor argument is unused.
 */
final class FollowListFragment$7 implements DialogInterface.OnClickListener {
    FollowListFragment$7(FollowListFragment self) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
