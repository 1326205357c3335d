package com.evtato.dawin.views;

import android.content.DialogInterface;

import com.evtato.dawin.util.CommonUtils;

/**
 * Dismisses the dialog, marks the click viewer as shown (so coming back reports 35200), sends call
 * tracking request 2000, then dials num. The tracking request always goes out before dialling.
 */
final class CallClickListener implements DialogInterface.OnClickListener {
    private DawinAdPlayer adPlayer;
    private final String callTracking;
    private final String num;

    CallClickListener(DawinAdPlayer player, String tracking, String number) {
        adPlayer = player;
        callTracking = tracking;
        num = number;
    }

        @Override
        public final void onClick(DialogInterface dialog,
                int which) {
            dialog.dismiss();
            adPlayer.mIsClickviewerShown = true;
            adPlayer.mConnectionManager.sendRequest(
                    2000,
                    callTracking, null);
            CommonUtils.callTo(adPlayer.mContext,
                    num);
        }

    };
