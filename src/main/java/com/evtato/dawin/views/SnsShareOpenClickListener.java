/*
 * Opens the share panel. While buttons are clickable, it hides the share button and shows the
 * share content layout, skipping any view that is null; SnsShareCloseClickListener reverses this.
 */
package com.evtato.dawin.views;

import android.view.View;

final class SnsShareOpenClickListener implements View.OnClickListener {
	private DawinAdPlayer adPlayer;

    SnsShareOpenClickListener(DawinAdPlayer player) {
		adPlayer = player;
	}

        @Override
        public final void onClick(View v) {
        	if(adPlayer.mIsButtonClickable){
        		if(adPlayer.mSnsShareButton != null){
            		adPlayer.mSnsShareButton.setVisibility(View.GONE);
            	}
            	
            	if(adPlayer.mSnsShareContentLayout != null){
            		adPlayer.mSnsShareContentLayout.setVisibility(View.VISIBLE);
            	}
        	}
        }
};
