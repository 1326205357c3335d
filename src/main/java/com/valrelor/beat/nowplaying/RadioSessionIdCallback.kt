/*
 * Stores a non-empty session id from the completed request on the fragment, then refreshes that
 * channel's user list; a null or empty result does nothing, and the error argument is never read.
 */
package com.valrelor.beat.nowplaying

import android.text.TextUtils
import com.valrelor.beat.api.model.RadioChannel
import com.valrelor.beat.concurrent.CompleteCallable

internal class RadioSessionIdCallback(private val fragment: RadioTrackFragment, private val radioChannel: RadioChannel) : CompleteCallable<String> {
    override fun onComplete(result: String?, e: Throwable?) {
        val sessionId = result
        if (!TextUtils.isEmpty(sessionId)) {
            fragment.mRadioSessionId = sessionId
            fragment.updateUserChannelList(radioChannel)
        }
    }
}
