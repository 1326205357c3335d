package com.evtato.dawin.views;

import android.view.View;

import com.evtato.dawin.http.parser.AdditionalInfoParser;

/**
 * Hands the captured SnsShare to processSnsShare, but only when ad info exists and buttons are
 * clickable.
 */
final class SnsShareItemClickListener implements View.OnClickListener {
    private DawinAdPlayer adPlayer;
    private final AdditionalInfoParser.SnsShare snsInfo;

    SnsShareItemClickListener(DawinAdPlayer player, AdditionalInfoParser.SnsShare share) {
        adPlayer = player;
        snsInfo = share;
    }

    @Override
    public final void onClick(View v) {
        if (adPlayer.mAdInfos != null) {
            if (adPlayer.mIsButtonClickable) {
                adPlayer.processSnsShare(snsInfo);
            }
        }
    }
}
