/*
 * Timer task that waits for playback to pass the skip icon's show time, taken from
 * getIconShowTime(400), or 5000 without ad info. It then sends message 100 to mHandler and calls
 * cancelTimer(12). Exceptions are only printed, so the timer keeps ticking.
 */
package com.evtato.dawin.views;

import java.util.TimerTask;

final class SkipTimerTask extends TimerTask {
    private DawinAdPlayer adPlayer;

    SkipTimerTask(DawinAdPlayer player) {
        adPlayer = player;
    }

            @Override
            public final void run() {
                try {
                    if (adPlayer.mVideoPlayer != null && adPlayer.mVideoPlayer.isPlaying()
                    ) {
                        int showTime = adPlayer.mAdInfos != null ? adPlayer.mAdInfos.getIconShowTime(400) : 5000;
                        if (adPlayer.mVideoPlayer.getCurrentPosition() > showTime) {
                            adPlayer.mHandler.sendEmptyMessage(100);
                            adPlayer.cancelTimer(12);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
}
