/*
 * Timer task that sends quarter progress requests while the video plays, using the bounds
 * mQuarter, mQuarter2 and mQuarter3 that VideoPreparedListener loads. Each tick maps the position
 * to a quarter. Between mQuarter and mQuarter2 it sends 1100 with quarter tag 1, and between
 * mQuarter2 and mQuarter3 it sends 1200 with tag 2. Past mQuarter3 it sends 1300 with tag 3 and
 * calls cancelTimer(10). The task writes mCurrentQuarter and mLastSendedTag on the shared player.
 */
package com.evtato.dawin.views;

import com.evtato.dawin.util.BKLog;

import java.util.TimerTask;

final class QuarterTimerTask extends TimerTask {
    private DawinAdPlayer adPlayer;

    QuarterTimerTask(DawinAdPlayer player) {
        adPlayer = player;
    }

            @Override
            public final void run() {
            	try{
                	if(adPlayer.mVideoPlayer != null && adPlayer.mVideoPlayer.isPlaying()) {
                		// Comparisons are strict, so a position exactly on a bound matches no
                		// branch on that tick. For example, with mQuarter 3750 and mQuarter2 7500,
                		// position 5000 picks quarter 2.
                		if(adPlayer.mVideoPlayer.getCurrentPosition() > adPlayer.mQuarter 
                				&& adPlayer.mVideoPlayer.getCurrentPosition() < adPlayer.mQuarter2){
                			// mCurrentQuarter stops the same quarter from being sent on every tick
                			// while the position stays in that range.
                			if( adPlayer.mCurrentQuarter != 2){
                				adPlayer.mCurrentQuarter = 2;
                				
                				BKLog.d("Quarter2!");
                                if(adPlayer.mAdInfos != null){
                                	adPlayer.mConnectionManager.sendRequest(1100, adPlayer.mAdInfos.getQuarterTag(1), null);
                                }
                                adPlayer.mLastSendedTag = 1;
                			}
                			
                		}else if(adPlayer.mVideoPlayer.getCurrentPosition() > adPlayer.mQuarter2
                				&& adPlayer.mVideoPlayer.getCurrentPosition() < adPlayer.mQuarter3){
                			if( adPlayer.mCurrentQuarter != 3){
                				adPlayer.mCurrentQuarter = 3;
                				
                                BKLog.d("Quarter3!");
                                if(adPlayer.mAdInfos != null){
                                	adPlayer.mConnectionManager.sendRequest(1200, adPlayer.mAdInfos.getQuarterTag(2), null);
                                }
                                adPlayer.mLastSendedTag = 2;
                			}
                		}else if(adPlayer.mVideoPlayer.getCurrentPosition() > adPlayer.mQuarter3){
                			adPlayer.mCurrentQuarter = 4;
                			
                            BKLog.d("Quarter4!");
                            if(adPlayer.mAdInfos != null){
                            	adPlayer.mConnectionManager.sendRequest(1300, adPlayer.mAdInfos.getQuarterTag(3), null);
                            }
                            adPlayer.mLastSendedTag = 3;
                            
                            adPlayer.cancelTimer(10);
                		}
                	}
            	}catch(Exception e){
            		e.printStackTrace();
            	}
            }
}
