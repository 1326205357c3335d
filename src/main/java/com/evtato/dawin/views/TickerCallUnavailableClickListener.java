package com.evtato.dawin.views;

import android.content.DialogInterface;

/**
 * Dismisses the dialog, then reports 35450. This matches the Back key result in TickerCallDialogKeyListener.
 */
final class TickerCallUnavailableClickListener implements DialogInterface.OnClickListener {
    private DawinAdPlayer adPlayer;

    TickerCallUnavailableClickListener(DawinAdPlayer player) {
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
