/*
 * Handles the result of adding tracks to a mix. It broadcasts the mix's new track list, updates
 * its count and passes everything on to the optional callback.
 */
package com.valrelor.beat.helpers

import com.valrelor.beat.provider.contents.MixContent
import com.valrelor.beat.provider.contents.MixTrackContent
import com.valrelor.beat.provider.resolvers.BaseResolver

internal class MixAddTracksResultHandler(private val mix: MixContent, private val callback: MixHelper.AddTracksAndDoResultHandler?) : BaseResolver.AddRemoveTracksResultHandler<List<MixTrackContent>> {
    override fun onSuccess(addedTracksCount: Int, mixTracks: List<MixTrackContent>) {
        MixHelper.updateMixTracks(mix.id, mixTracks)
        // The count follows the returned list, not addedTracksCount. If 5 tracks come back after
        // adding 2, it becomes 5.
        mix.tracksCount = mixTracks.size
        if (callback != null) callback.onSuccess(mix, addedTracksCount, mixTracks)
    }

    override fun onError(e: Throwable) {
        if (callback != null) callback.onError(e)
    }
}
