package com.evtato.dawin.views;

import com.evtato.dawin.util.BKLog;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * The Back key dismisses the dialog and reports 35200. Only the Back key is consumed; other keys
 * reach the dialog's own handling.
 */
final class CallDialogKeyListener implements DialogInterface.OnKeyListener {
    private DawinAdPlayer adPlayer;

    CallDialogKeyListener(DawinAdPlayer player) {
        adPlayer = player;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode,
            KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dialog.dismiss();

            if (adPlayer.mPlayFinishListener != null) {
                BKLog.i("Back Key pressed in call dialog-can make call case");
                adPlayer.mPlayFinishListener.onPlayFinished(35200);
            }
            return true;
        }
        return false;
    }
};
