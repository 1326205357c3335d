package com.evtato.dawin.views;

import android.content.DialogInterface;

/**
 * Dismisses the dialog, then reports 35200. This matches the Back key result in $39.
 */
final class DawinAdPlayer$40 implements DialogInterface.OnClickListener {
    private DawinAdPlayer adPlayer;

    DawinAdPlayer$40(DawinAdPlayer player) {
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
