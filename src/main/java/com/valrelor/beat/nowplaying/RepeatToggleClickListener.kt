/*
 * Each click requests the player service, and the repeat mode changes only once the service
 * connects.
 */
package com.valrelor.beat.nowplaying

import android.view.View

import com.valrelor.beat.BeatApp

class RepeatToggleClickListener(internal val fragment: RadioTrackFragment) : View.OnClickListener{
    override fun onClick(view: View) {
        BeatApp.getInstance().getPlayerService(RepeatToggleConnected(this))
    }
}
