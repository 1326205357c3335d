package com.evtato.dawin.views;

import android.content.DialogInterface;

/**
 * Dismisses the dialog, then reports 35450. This matches the Back key result in $32.
 */
final class DawinAdPlayer$33 implements DialogInterface.OnClickListener {
    private DawinAdPlayer adPlayer;

    DawinAdPlayer$33(DawinAdPlayer player) {
        adPlayer = player;
    }

        @Override
        public final void onClick(DialogInterface dialog,
        		int which) {
        	dialog.dismiss();		
        	if (adPlayer.mPlayFinishListener != null) {
        		adPlayer.mPlayFinishListener.onPlayFinished(35450);
            }
        }
    };
