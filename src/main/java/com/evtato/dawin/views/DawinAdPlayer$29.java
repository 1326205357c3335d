package com.evtato.dawin.views;

import android.view.View;

/**
 * Same action as $28: progress first, then the ticker click, only when ad info exists.
 */
final class DawinAdPlayer$29 implements View.OnClickListener {
	private DawinAdPlayer adPlayer;

    DawinAdPlayer$29(DawinAdPlayer player) {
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
