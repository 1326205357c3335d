package com.valrelor.beat.rights;

import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.widgets.BeatProgressDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Direct purchase of tracks: adult verification first when the user still needs it, then the
 * purchase with a progress dialog (TrackBuyHelper$2 handles the outcomes).
 */
public final class TrackBuyHelper {

    public static void buyTrack(BeatActivity activity, List<String> trackIds) {
        ArrayList<String> ids = new ArrayList<String>(trackIds);
        if (UserService.needVerification()) {
            new TrackBuyHelper$1(activity, ids).showDialog(activity);
        } else {
            continueBuyTrack(activity, ids);
        }
    }

    public static void continueBuyTrack(BeatActivity activity, List trackIds) {
        ArrayList<String> ids = new ArrayList<String>(trackIds);
        BeatProgressDialog bpd = new BeatProgressDialog(activity);
        bpd.show();
        TrackResolver.i(activity).buyTracksDirect(ids.toArray(new String[ids.size()]), new TrackBuyHelper$2(bpd, activity, ids));
    }
}
