/*
 * Timer task that sends the charge request once playback passes mChargeTime. On each tick it
 * checks that the video player exists, that its position exceeds mChargeTime and that it is
 * playing. It then sends request 1900 with the ad's charge tag and calls cancelTimer(11).
 */
package com.evtato.dawin.views;

import com.evtato.dawin.util.BKLog;

import java.util.TimerTask;

final class ChargeTimerTask extends TimerTask {
    private DawinAdPlayer adPlayer;

    ChargeTimerTask(DawinAdPlayer player) {
        adPlayer = player;
    }

            @Override
            public final void run() {
                BKLog.d("Charge Timer ----");
                try {
                    if (adPlayer.mVideoPlayer != null &&
                            adPlayer.mVideoPlayer.getCurrentPosition() > adPlayer.mChargeTime
                            && adPlayer.mVideoPlayer.isPlaying()) {
                        if (adPlayer.mAdInfos != null) {
                            adPlayer.mConnectionManager.sendRequest(
                                    1900, adPlayer.mAdInfos.getChargeTag(), null);
                        }
                        adPlayer.cancelTimer(11);
                    }
                } catch (Exception e) {
                    // Any exception, for example from the player, leads to cancelAllTimer rather
                    // than only this task's timer.
                    e.printStackTrace();
                    adPlayer.cancelAllTimer();
                }
            }
};
