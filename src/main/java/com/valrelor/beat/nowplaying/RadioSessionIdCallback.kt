package com.valrelor.beat.nowplaying

import android.text.TextUtils
import com.valrelor.beat.api.model.RadioChannel
import com.valrelor.beat.concurrent.CompleteCallable

internal class RadioSessionIdCallback(private val fragment: RadioTrackFragment, private val radioChannel: RadioChannel) : CompleteCallable<Any> {
    override fun onComplete(result: Any?, e: Throwable?) {
        val sessionId = result as String?
        if (!TextUtils.isEmpty(sessionId)) {
            fragment.mRadioSessionId = sessionId
            fragment.updateUserChannelList(radioChannel)
        }
    }
}
