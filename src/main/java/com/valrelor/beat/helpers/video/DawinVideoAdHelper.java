/*
 * Plays a video ad in a DawinAdPlayer view placed inside a RelativeLayout, and turns the player's
 * callbacks into ad feedback and a return to radio playback. play hands its arguments to the base
 * class, builds a new player through showAd and reports a "request". The prepared listener then
 * hides the placeholder and reports "fill" and "expose". The finish listener maps each cause code
 * to a feedback call and a recoverRadioPlayWithFlag call. showAd replaces the player field each
 * time, so stop, pause, destroy and resume act on the latest player and do nothing before the
 * first play.
 */
package com.valrelor.beat.helpers.video;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.evtato.dawin.views.DawinAdPlayer;

public final class DawinVideoAdHelper extends AbstractVideoAdHelper {
    private Context context;
    private RelativeLayout adContainer;
    /**
     * Pixel height given to the player's layout params; the width always fills the container.
     */
    private int videoHeight;
    private DawinAdPlayer player;

    public DawinVideoAdHelper(Context context, RelativeLayout adContainer, int videoHeight, OnPlayingListener onPlayingListener) {
        super(onPlayingListener);
        this.context = context;
        this.adContainer = adContainer;
        this.videoHeight = videoHeight;
    }

    @Override
    public void stop() {
        if(player != null) {
            // The player's mIsDawinPlaying flag is read and passed to the base stop before
            // onDestroy tears the player down.
            super.stop(player.mIsDawinPlaying);
            player.onDestroy();
        }
    }

    @Override
    public void play(String radioSessionId, RadioPlayContext radioPlayContext, RadioAd ad) {
            // The request feedback below reads mAd and mRadioSessionId from the base class, so
            // super.play is given this call's arguments first.
            super.play(radioSessionId, radioPlayContext, ad);
        showAd(ad);
        feedbackForAd(ad.getId(), mAd.getGroupId(), "request", mRadioSessionId);
    }

    @Override
    public void destroy() {
        if(player != null) {
            player.destroy();
        }
    }

    @Override
    public void pause() {
        if (player != null) {
            // Pausing releases the player instead of keeping its position; resume builds a new
            // player for mAd through showAd.
            player.destroy();
        }
    }

    @Override
    public void resume() {
        if(player != null) {
                // The null check only shows that a player was made earlier; showAd swaps in a new
                // player and requests mAd again.
                showAd(mAd);
        }
    }

    private void showAd(RadioAd ad) {
        player = new DawinAdPlayer(context);
        // Clearing the container first leaves the new player as its only child and drops any
        // player from an earlier call.
        adContainer.removeAllViews();
        adContainer.addView(player, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, videoHeight));
        // 20000: real server, 10000: test server
        player.setDawinServerType(ad.isDawinRealServer() ? 20000 : 10000);
        // Captured so the anonymous listeners below can reach the base-class fields and methods of
        // this helper.
        final DawinVideoAdHelper helper = this;
        player.setOnPreparedListener(new DawinAdPlayer.OnPreparedListener() {
            @Override
            public final void onPrepared() {
                Log.i("beat.radio.ad.dawin", "dawin video ad prepared");
                helper.placeHolderView.setVisibility(View.INVISIBLE);
                helper.feedbackForAd(helper.mAd.getId(), helper.mAd.getGroupId(), "fill", helper.mRadioSessionId);
                helper.feedbackForAd(helper.mAd.getId(), helper.mAd.getGroupId(), "expose", helper.mRadioSessionId);
            }
        });
        player.setOnErrorListener(new DawinAdPlayer.OnErrorListener() {
            @Override
            public final void onError(int message, int code) {
                Log.i("beat.radio.ad.dawin", "onAdError " + message + " >> 0");
            }
        });
        player.setOnPlayFinishListener(new DawinAdPlayer.OnPlayFinishListener() {
            @Override
            public final void onPlayFinished(final int cause) {
                // Cause 30000 is logged as a completed play, 31000 as a skip and the listed codes
                // count as clicks. Any other cause is treated as an error, and that is the only
                // branch that passes true to recoverRadioPlayWithFlag.
                switch (cause) {
                    case 30000:
                        Log.i("beat.radio.ad.dawin", "case COMPLETE");
                        helper.feedbackForAd(helper.mAd.getId(), helper.mAd.getGroupId(), "whole_play", helper.mRadioSessionId);
                        helper.recoverRadioPlayWithFlag(false);
                        break;
                    // click finishes
                    case 32000:
                    case 33000:
                    case 35200:
                    case 35250:
                    case 35400:
                        helper.feedbackForAd(helper.mAd.getId(), helper.mAd.getGroupId(), "click", helper.mRadioSessionId);
                        helper.recoverRadioPlayWithFlag(false);
                        break;
                    case 31000:
                        Log.i("beat.radio.ad.dawin", "case SKIPPED");
                        // This helper tracks no playback position, so the skip is reported at
                        // position 0; recovery runs before onSkipBtnClicked(0).
                        feedbackForAdSkip(helper.mRadioSessionId, helper.mAd.getId(), helper.mAd.getGroupId(), 0, null);
                        helper.recoverRadioPlayWithFlag(false);
                        helper.onSkipBtnClicked(0);
                        break;
                    default:
                        Log.i("beat.radio.ad.dawin", "onAdError: " + cause);
                        helper.recoverRadioPlayWithFlag(true);
                        break;
                }
            }
        });
        // The five codes are read from the ad by key and passed in a fixed order; all three
        // listeners are already attached when the ad is requested.
        player.showAd(ad.getDawinCode("gcd"), ad.getDawinCode("mcd"), ad.getDawinCode("pcd"), ad.getDawinCode("scd"), ad.getDawinCode("ccd"));
    }
}
