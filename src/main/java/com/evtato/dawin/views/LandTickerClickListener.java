package com.evtato.dawin.views;

import android.view.View;

/**
 * Same action as PortTickerClickListener: progress first, then the ticker click, only when ad info exists.
 */
final class LandTickerClickListener implements View.OnClickListener {
	private DawinAdPlayer adPlayer;

    LandTickerClickListener(DawinAdPlayer player) {
		adPlayer = player;
	}

	@Override
	public final void onClick(View v) {
		if( adPlayer.mAdInfos != null ){
            adPlayer.showProgress();
            adPlayer.handleTickerClick();
		}
	}
}
