/*
 * Gets the result of creating or fetching a mix, copies it into the caller's mix and then starts
 * the track-adding step. A failure goes only to the optional callback, and step 2 is skipped.
 */
package com.valrelor.beat.helpers

import android.support.v4.app.FragmentActivity
import com.valrelor.beat.provider.contents.MixContent
import com.valrelor.beat.provider.resolvers.BaseResolver

internal class MixAddTracksFetchHandler
    (private val mix: MixContent,
     private val activity: FragmentActivity,
     private val newTrackIds: List<*>,
     private val callback: MixHelper.AddTracksAndDoResultHandler?) : BaseResolver.AlbumListWithTotalCountResultHandler<Any?> {
    override fun onSuccess(result: Any?) {
        // fetch tracks success, do step2
        val mc = result as MixContent
        // The copy comes first so that step 2 sees the values of the created or fetched mix.
        mix.copy(mc)
        MixHelper.addTracksAndDoStep2(activity, mix, newTrackIds,
                callback)
    }

    override fun onError(e: Throwable) {
        if (callback != null)
            callback!!.onError(e)
    }
}
