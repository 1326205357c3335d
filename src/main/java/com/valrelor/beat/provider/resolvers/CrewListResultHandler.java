/*
 * Unpacks the crew-membership reply for AlbumResolver.getMembershipStatus. It passes the
 * "beat_crew_list" ArrayList to the caller's handler only when the bundle, the list and the
 * handler are all non-null. Otherwise it delivers nothing, not even an error.
 */
package com.valrelor.beat.provider.resolvers;

import android.os.Bundle;

import java.util.ArrayList;

final class CrewListResultHandler extends BaseResolver.BundleResultHandler {
    private BaseResolver.AlbumListWithTotalCountResultHandler handler;
    
    CrewListResultHandler(AlbumResolver resolver,
            BaseResolver.AlbumListWithTotalCountResultHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onSuccess(Object result) {
        Bundle bundle = (Bundle) result;
        if (bundle != null) {
            // The list is read once to test for null and again below to deliver it.
            if((ArrayList) bundle.getParcelableArrayList("beat_crew_list") != null) {
                if(this.handler != null) {
                    ArrayList crew = bundle.getParcelableArrayList("beat_crew_list");
                    handler.onSuccess(crew);
                }
            }
        }
    }
}
