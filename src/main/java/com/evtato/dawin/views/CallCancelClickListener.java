/*
 * Handles the cancel button of the call dialog. It dismisses the dialog, then reports 35200 to the
 * play-finish listener when one is set; nothing is dialled or tracked.
 */
package com.evtato.dawin.views;

import android.content.DialogInterface;

final class CallCancelClickListener implements DialogInterface.OnClickListener {
    private DawinAdPlayer adPlayer;

    CallCancelClickListener(DawinAdPlayer player) {
        adPlayer = player;
    }

        @Override
        public final void onClick(DialogInterface dialog,
                int which) {
            dialog.dismiss();
            if (adPlayer.mPlayFinishListener != null) {
                adPlayer.mPlayFinishListener.onPlayFinished(35200);
            }
        }
    };
