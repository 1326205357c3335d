/*
 * Call button of the ticker call dialog. It dismisses the dialog, sends request 2100 to the
 * ticker's click tracking with the action button parameter appended, then dials phoneNumber;
 * tracking goes out before dialling.
 */
package com.evtato.dawin.views;

import android.content.DialogInterface;

import com.evtato.dawin.util.CommonUtils;
import com.evtato.dawin.util.TickerAdBuilder;

final class TickerCallClickListener implements DialogInterface.OnClickListener {
    private DawinAdPlayer adPlayer;
    private final TickerAdBuilder.TickerInfo info;
    private final String phoneNumber;

    TickerCallClickListener(DawinAdPlayer player, TickerAdBuilder.TickerInfo tickerInfo, String number) {
        adPlayer = player;
        info = tickerInfo;
        phoneNumber = number;
    }

    @Override
    public final void onClick(DialogInterface dialog,
            int which) {
        dialog.dismiss();
        // Unlike CallClickListener, this listener does not set mIsClickviewerShown.
        adPlayer.mConnectionManager.sendRequest(
                2100, String.valueOf(info.getClickTracking())
                + adPlayer.getActionButtonParameter(), null);
        CommonUtils.callTo(adPlayer.mContext, phoneNumber);
    }
};
