/*
 * Runs when the video is prepared and sets up playback of the current ad on the shared
 * DawinAdPlayer. Without ad info or a MediaPlayer it reports 36200 and resets the player.
 * Otherwise it posts message 1001 after 500 ms and cancels any running skip, charge, quarter and
 * play-time timers. Any task field that is null gets its task object. It then sizes the video for
 * the current orientation and derives the short-ad flag, charge time and quarter bounds from the
 * duration and ad info. Last, it starts playback, starts the skip timer and notifies
 * mPreparedListener.
 */
package com.evtato.dawin.views;

import com.evtato.dawin.util.BKLog;

import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Message;

import com.evtato.dawin.util.CommonUtils;

final class VideoPreparedListener implements BKVideoPlayer.OnPreparedListener {
    private DawinAdPlayer adPlayer;

    VideoPreparedListener(DawinAdPlayer player) {
        adPlayer = player;
    }

    @Override
    public final void onPrepared(MediaPlayer mp) {
        BKLog.i("onPrepared");

        // Without ad info no tracking can happen, so the player is released, 36200 is reported and
        // the ad player is reset.
        if (adPlayer.mAdInfos == null) {
            if (adPlayer.mVideoPlayer != null) {
                adPlayer.mVideoPlayer.release();
            }

            if (adPlayer.mPlayFinishListener != null) {
                adPlayer.mPlayFinishListener.onPlayFinished(36200);
            }
            adPlayer.reset();
        } else {
            // Removing pending 1001 messages first keeps only one delayed 1001 queued, even if
            // onPrepared runs again before the 500 ms pass.
            adPlayer.mHandler.removeMessages(1001);
            Message msg = new Message();
            msg.what = 1001;
            adPlayer.mHandler.sendMessageDelayed(msg, 500);
            // stop the running timers and create any missing timer tasks
            if (adPlayer.mSkipTimer != null) {
                // A cancelled java.util.Timer accepts no more tasks, so each timer is cancelled
                // and purged here and any later schedule needs a new Timer.
                adPlayer.mSkipTimer.cancel();
                adPlayer.mSkipTimer.purge();
                if (adPlayer.mSkipTimerTask != null) {
                    adPlayer.mSkipTimerTask.cancel();
                }
            }
            // A task object is created only when the field is null; an existing task object is
            // left in its field.
            if (adPlayer.mSkipTimerTask == null) {
                adPlayer.mSkipTimerTask = new SkipTimerTask(adPlayer);
            }
            if (adPlayer.mChargeTimer != null) {
                adPlayer.mChargeTimer.cancel();
                adPlayer.mChargeTimer.purge();
                if (adPlayer.mChargeTimerTask != null) {
                    adPlayer.mChargeTimerTask.cancel();
                }
            }
            if (adPlayer.mChargeTimerTask == null) {
                adPlayer.mChargeTimerTask = new ChargeTimerTask(adPlayer);
            }
            if (adPlayer.mQuarterTimer != null) {
                adPlayer.mQuarterTimer.cancel();
                adPlayer.mQuarterTimer.purge();
                if (adPlayer.mQuarterTimerTask != null) {
                    adPlayer.mQuarterTimerTask.cancel();
                }
            }
            if (adPlayer.mQuarterTimerTask == null) {
                adPlayer.mQuarterTimerTask = new QuarterTimerTask(adPlayer);
            }
            if (adPlayer.mTimer != null) {
                adPlayer.mTimer.cancel();
                adPlayer.mTimer.purge();
                if (adPlayer.mTimerTask != null) {
                    adPlayer.mTimerTask.cancel();
                }
            }
            if (adPlayer.mTimerTask == null) {
                adPlayer.mTimerTask = new PlayTimeTimerTask(adPlayer);
            }
            if (mp != null) {
                BKLog.d("media width : " + mp.getVideoWidth()
                        + ", media height : " + mp.getVideoHeight());
                BKLog.d("greatest common measure : "
                        + CommonUtils.getGreatestCommonMeasure(
                                mp.getVideoWidth(), mp.getVideoHeight()));

                // The orientation read from the context picks which stored parent size is passed
                // to the player. A width or height of zero or less skips setParentViewSize.
                if (CommonUtils.getOrientation(adPlayer.mContext) == Configuration.ORIENTATION_PORTRAIT) {
                    adPlayer.mCurrentOrientation = Configuration.ORIENTATION_PORTRAIT;
                    adPlayer.mVideoPlayer
                            .setCurrentOrientation(adPlayer.mCurrentOrientation);

                    if (adPlayer.mPortParentWidth > 0
                            && adPlayer.mPortParentHeight > 0) {
                        adPlayer.mVideoPlayer.setParentViewSize(
                                adPlayer.mCurrentOrientation,
                                adPlayer.mPortParentWidth,
                                adPlayer.mPortParentHeight);
                    }
                } else {
                    adPlayer.mCurrentOrientation = Configuration.ORIENTATION_LANDSCAPE;
                    adPlayer.mVideoPlayer
                            .setCurrentOrientation(adPlayer.mCurrentOrientation);

                    if (adPlayer.mLandParentWidth > 0
                            && adPlayer.mLandParentHeight > 0) {
                        adPlayer.mVideoPlayer.setParentViewSize(
                                adPlayer.mCurrentOrientation,
                                adPlayer.mLandParentWidth,
                                adPlayer.mLandParentHeight);
                    }
                }
                // The layout is applied only after the orientation and the parent size are set on
                // the player.
                adPlayer.setVideoLayoutParam();

                int duration = mp.getDuration();
                // A duration below 16000 ms counts as a short ad: 15000 sets mIsQuarterMinAd to
                // true, while 16000 sets it to false.
                if (duration < 16000) {
                    BKLog
                            .e("============================== 15sec ad ================================");
                    adPlayer.mIsQuarterMinAd = true;
                } else {
                    BKLog
                            .e("============================== other sec ad ================================");
                    adPlayer.mIsQuarterMinAd = false;
                }
                try {
                    // The charge time is clamped so ChargeTimerTask, which needs position >
                    // mChargeTime, can still fire. With duration 15000 and charge time 20000,
                    // mChargeTime becomes 14500; with charge time 10000 it stays 10000.
                    if (adPlayer.mAdInfos.getChargeTime() > duration) {
                        adPlayer.mChargeTime = duration - 500;
                    } else {
                        adPlayer.mChargeTime = adPlayer.mAdInfos
                                .getChargeTime();
                    }
                    BKLog.e("Duration : " + duration
                            + ", chargetime : " + adPlayer.mChargeTime
                            + "real chargetime : "
                            + adPlayer.mAdInfos.getChargeTime());
                } catch (NumberFormatException e) {
                    adPlayer.mChargeTime = adPlayer.mAdInfos.getChargeTime()
                            - 1000;
                }
                if (adPlayer.mAdInfos != null) {
                    BKLog.i("------------- Start new video");
                    // The tag counter and quarter bounds are reset before start, so
                    // QuarterTimerTask compares against this ad's times from the first tick.
                    adPlayer.mLastSendedTag = 0;
                    adPlayer.mQuarter = adPlayer.mAdInfos.getQuarterTime(1);
                    adPlayer.mQuarter2 = adPlayer.mAdInfos.getQuarterTime(2);
                    adPlayer.mQuarter3 = adPlayer.mAdInfos.getQuarterTime(3);

                    adPlayer.mVideoPlayer.start();
                    BKLog.e("Duration : " + mp.getDuration());
                    // The skip timer starts only when the skip button is not already shown. Its
                    // delay is 80% of the icon show time, truncated to int, so 5000 gives 4000 ms.
                    // The first SkipTimerTask check therefore runs before the threshold, and the
                    // task then polls every mTimerPeriod.
                    if (!adPlayer.mSkipButton.isShown()) {
                        BKLog.i("::> BKSkipTimer start");
                        int skipTimerDelay = (int) (adPlayer.mAdInfos
                                .getIconShowTime(400) * 0.8);
                        adPlayer.startTimer(12,
                                skipTimerDelay, adPlayer.mTimerPeriod);
                    }
                }
                // The prepared callback comes last, after playback and the skip timer have
                // started.
                if (adPlayer.mPreparedListener != null)
                    adPlayer.mPreparedListener.onPrepared();
            } else {
                // Without a MediaPlayer there is nothing to size or start, so 36200 is reported
                // and the player is reset, without the release done in the no-ad branch.
                if (adPlayer.mPlayFinishListener != null) {
                    adPlayer.mPlayFinishListener.onPlayFinished(36200);
                }
                adPlayer.reset();
            }
        }
    }
};
