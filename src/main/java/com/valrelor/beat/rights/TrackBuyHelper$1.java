/*
 * Adult-verification dialog callback for a purchase: on success it resumes buying the given track
 * ids through TrackBuyHelper.continueBuyTrack with the stored activity, and a cancel does nothing.
 */
package com.valrelor.beat.rights;



import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.widgets.AdultVerifyDialog;

import java.util.List;

public final class TrackBuyHelper$1 extends AdultVerifyDialog {
    private BeatActivity context;
    private List trackIds;

    public TrackBuyHelper$1(BeatActivity activity, List list) {
        this.context = activity;
        this.trackIds = list;
    }

    public final void onSuccess() {
        TrackBuyHelper.continueBuyTrack(this.context, this.trackIds);
    }

    public final void onCancel() {
    }
}
