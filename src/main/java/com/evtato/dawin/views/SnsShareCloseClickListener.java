package com.evtato.dawin.views;

import android.view.View;

/**
 * Undoes SnsShareOpenClickListener: hides the share content layout and shows the share button again, only while buttons
 * are clickable.
 */
final class SnsShareCloseClickListener implements View.OnClickListener {
    private DawinAdPlayer adPlayer;

    SnsShareCloseClickListener(DawinAdPlayer player) {
        adPlayer = player;
    }

    @Override
    public final void onClick(View v) {
        if (adPlayer.mIsButtonClickable) {
            if (adPlayer.mSnsShareContentLayout != null) {
                adPlayer.mSnsShareContentLayout.setVisibility(View.GONE);
            }

            if (adPlayer.mSnsShareButton != null) {
                adPlayer.mSnsShareButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
