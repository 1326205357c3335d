/*
 * Finishes a removal whose undo dialog is already showing. On success it broadcasts the remaining
 * tracks and a mix change event, then calls onRemoved. On failure it closes the dialog and calls
 * onErrorRemove.
 */
package com.valrelor.beat.helpers

import com.valrelor.beat.Events.MixChangedEvent
import com.valrelor.beat.dialogs.MixActionDialogFragment
import com.valrelor.beat.provider.contents.MixContent
import com.valrelor.beat.provider.contents.MixTrackContent
import com.valrelor.beat.provider.resolvers.BaseResolver

internal class MixRemoveTracksResultHandler(private val mix: MixContent, private val callback: MixHelper.RemoveTracksWithUndoResultHandler?, private val dlg: MixActionDialogFragment) : BaseResolver.AddRemoveTracksResultHandler<List<MixTrackContent>> {
    override fun onSuccess(addedRemovedTracksCount: Int, mixTracks: List<MixTrackContent>) {
        MixHelper.updateMixTracks(mix.id, mixTracks)
        MixChangedEvent.post(mix.id, 2)

        if (callback != null)
            callback.onRemoved(mixTracks)
    }

    override fun onError(e: Throwable) {
        // The dialog is dismissed only when a callback is present. With a null callback it stays
        // open after a failure.
        if (callback != null) {
            dlg.dismiss()
            callback.onErrorRemove(e)
        }
    }
}
