/*
 * Cancel button of the ticker call dialog: it dismisses the dialog and reports 35450, the same
 * code TickerCallDialogKeyListener reports for the Back key.
 */
package com.evtato.dawin.views;

import android.content.DialogInterface;

final class TickerCallCancelClickListener implements DialogInterface.OnClickListener {
	private DawinAdPlayer adPlayer;

    TickerCallCancelClickListener(DawinAdPlayer player) {
		adPlayer = player;
	}

		@Override
		public final void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if(adPlayer.mPlayFinishListener != null){
                adPlayer.mPlayFinishListener.onPlayFinished(35450);
            }
		}
	};
