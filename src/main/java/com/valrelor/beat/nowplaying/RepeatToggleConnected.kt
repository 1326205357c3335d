/*
 * Toggles repeat on the fragment once the player service is reachable.
 */
package com.valrelor.beat.nowplaying

import com.valrelor.beat.BeatApp
import com.valrelor.beat.commons.RepeatMode
import com.valrelor.beat.services.IBeatPlayerService

internal class RepeatToggleConnected(private val clickListener: RepeatToggleClickListener) : BeatApp.PlayerServiceAdapter() {
    override fun onConnectedExpress(service: IBeatPlayerService) {
        // In effect, a service repeat code equal to SINGLE's code gives NONE, and any other code,
        // including other modes, gives SINGLE.
        clickListener.fragment.setRepeatMode(if ((if (service.repeat == RepeatMode.SINGLE.code) RepeatMode.NONE else RepeatMode.SINGLE) == RepeatMode.SINGLE) RepeatMode.SINGLE else RepeatMode.NONE)
    }
}
