package com.evtato.dawin.views;

import android.content.DialogInterface;

/**
 * Dismisses the dialog, then reports 35200. This matches the Back key result in CallDialogKeyListener.
 */
final class CallUnavailableClickListener implements DialogInterface.OnClickListener {
    private DawinAdPlayer adPlayer;

    CallUnavailableClickListener(DawinAdPlayer player) {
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
