/*
 * Timer task that reports the player's current position to mTimeListener on each tick. If reading
 * the position throws, it reports -1 and calls cancelTimer(13).
 */
package com.evtato.dawin.views;

import java.util.TimerTask;

final class PlayTimeTimerTask extends TimerTask {
    private DawinAdPlayer adPlayer;

    PlayTimeTimerTask(DawinAdPlayer player) {
        adPlayer = player;
    }

        @Override
        public final void run() {
        	if(adPlayer.mVideoPlayer != null && adPlayer.mTimeListener != null){
        		try{
        			adPlayer.mTimeListener.OnTime(adPlayer.mVideoPlayer.getCurrentPosition());
        		}catch(Exception e){
        			adPlayer.mTimeListener.OnTime(-1);
        			adPlayer.cancelTimer(13);
        		}
        	}
        }
};
