/*
 * Carries on with a track removal once the mix's current tracks have been fetched. It calls
 * removeTracksWithUndo again with that list, so undo can restore it. A fetch failure is reported
 * through onErrorRemove.
 */
package com.valrelor.beat.helpers

import android.support.v4.app.FragmentActivity
import com.valrelor.beat.provider.contents.MixContent
import com.valrelor.beat.provider.contents.MixTrackContent
import com.valrelor.beat.provider.resolvers.BaseResolver

internal class MixRemoveTracksFetchHandler
    (private val activity: FragmentActivity,
     private val mix: MixContent,
     private val trackIdsToRemove: List<*>,
     private val callback: MixHelper.RemoveTracksWithUndoResultHandler?) : BaseResolver.AlbumListWithTotalCountResultHandler<Any?> {
    // A null result comes back with origMixTracks null again, so removeTracksWithUndo starts
    // another fetch.
    override fun onSuccess(result: Any?) {
        // tracks fetched, go on with the removal
        MixHelper.removeTracksWithUndo(activity, mix,
                trackIdsToRemove, result as List<MixTrackContent>?, callback)
    }

    override fun onError(e: Throwable) {
        if (callback != null)
            callback!!.onErrorRemove(e)
    }
}
