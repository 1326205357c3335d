package com.evtato.dawin.views;

import android.view.View;

/**
 * Shows progress before handling the ticker click. Without ad info the click is ignored.
 */
final class PortTickerClickListener implements View.OnClickListener {
    private DawinAdPlayer adPlayer;

    PortTickerClickListener(DawinAdPlayer player) {
        adPlayer = player;
    }

        @Override
        public final void onClick(View v) {
            if(adPlayer.mAdInfos != null){
                adPlayer.showProgress();
                adPlayer.handleTickerClick();
            }
        }
};
