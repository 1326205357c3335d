/*
 * Runs when the undo button of the removal dialog is clicked. It writes the mix's original track
 * list back through updateTracks. When the update succeeds, it broadcasts the returned tracks and
 * a mix change event, then calls onUndone. A failure goes to onErrorUndo.
 */
package com.valrelor.beat.helpers

import android.support.v4.app.FragmentActivity
import com.valrelor.beat.Events.MixChangedEvent
import com.valrelor.beat.dialogs.MixActionDialogFragment
import com.valrelor.beat.provider.contents.MixContent
import com.valrelor.beat.provider.contents.MixTrackContent
import com.valrelor.beat.provider.resolvers.BaseResolver
import com.valrelor.beat.provider.resolvers.MixResolver

internal class MixUndoRemoveClickListener(private val activity: FragmentActivity, private val mix: MixContent, private val origMTCS: List<*>, private val callback: MixHelper.RemoveTracksWithUndoResultHandler?) : MixActionDialogFragment.OnDialogButtonClickListener {
    override fun onClick() {
        // Inside the anonymous handler below, this means the handler, so self gives plain access
        // to this listener's mix.
        val self = this
        @Suppress("UNCHECKED_CAST")
        MixResolver.getInstance(activity).updateTracks(mix.id,
                origMTCS as List<MixTrackContent>, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any?> {
            override fun onSuccess(result: Any?) {
                // The result is taken as the mix's track list after the update. If it is null,
                // updateMixTracks posts no track event.
                val mtcs = result as List<MixTrackContent>?
                MixHelper.updateMixTracks(self.mix.id, mtcs)
                MixChangedEvent.post(self.mix.id, 2)

                if (callback != null)
                    callback!!.onUndone(mtcs!!)
            }

            override fun onError(e: Throwable) {
                if (callback != null)
                    callback!!.onErrorUndo(e)
            }
        })
    }
}
