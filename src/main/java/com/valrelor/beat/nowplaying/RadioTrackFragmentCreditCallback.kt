/*
 * Handles the radio helper's credit events for one channel on behalf of a track fragment. A status
 * update reloads user info and the credit menu without callbacks. The credit dialog first fetches
 * the session policy and then the heart count. The heart dialog fetches only hearts. Each builds
 * its dialog only after its data arrives and adds it through the activity's fragment manager. Both
 * dialogs are skipped once the fragment is detached or while a video ad panel is showing. The
 * credit dialog's charge button gets a CreditChargeListener holding that policy and heart count.
 */
package com.valrelor.beat.nowplaying

import android.view.View
import com.valrelor.beat.activities.BeatActivity
import com.valrelor.beat.activities.BeatVideoAdActivity
import com.valrelor.beat.api.model.RadioChannel
import com.valrelor.beat.api.model.RadioSessionPolicy
import com.valrelor.beat.concurrent.CompleteCallable
import com.valrelor.beat.concurrent.CompleteCallback
import com.valrelor.beat.dialogs.MixActionDialogFragment
import com.valrelor.beat.helpers.RadioHelper
import com.valrelor.beat.home.radio.RemainedCreditDialog
import com.valrelor.beat.home.radio.RemainedHeartDialog
import com.valrelor.beat.home.radio.UnlockFullListeningDialog
import java.util.Calendar

internal class RadioTrackFragmentCreditCallback(private val fragment: RadioTrackFragment, private val radioChannel: RadioChannel) : RadioHelper.RadioCreditCallback {
    override fun requestUpdateCreditStatus() {
        // Both calls pass null, so nothing here reacts to either result.
        fragment.loadUserInfo(null)
        fragment.refreshRadioCreditMenu(radioChannel.id, null)
    }

    override fun showRemainCreditDialog() {
        // Hides the inline credit text, when present and visible, before the dialog is built.
        if (fragment.txtCreditInfo != null && fragment.txtCreditInfo.visibility == View.VISIBLE) {
            fragment.txtCreditInfo.visibility = View.GONE
        }
        fragment.refreshRadioCreditMenu(radioChannel.id, object : CompleteCallable<RadioSessionPolicy> {
            override fun onComplete(result: RadioSessionPolicy?, e: Throwable?) {
                val policy = result
                // A null policy ends the flow without loading hearts or showing anything.
                if (policy != null) {
                    fragment.loadUserInfo(object : CompleteCallback<Int>() {
                        override fun onSuccess(`object`: Int?) {
                            val heart = `object`

                            // The fragment can be detached while the two requests run, and a
                            // detached fragment has no activity to host the dialog.
                            if (!fragment.isAdded) return

                            val activity = fragment.activity
                            val credits = policy.credits
                            val expiredAt = policy.expiredAt
                            // Captures this policy and heart count, which may be null, for the
                            // dialog's charge button.
                            val listener = CreditChargeListener(fragment, policy, heart)
                            // No dialog while the video ad panel is on screen
                            if (activity !is BeatVideoAdActivity || !activity.videoPanelIsShowing()) {
                                val dialog = RemainedCreditDialog()
                                // Without an expiry, the dialog's expiredAt is left unset.
                                if (expiredAt != null) {
                                    val calendar = Calendar.getInstance()
                                    calendar.time = expiredAt
                                    dialog.expiredAt = calendar
                                }
                                // The dialog gets the credits both as seconds and as milliseconds,
                                // e.g. 90 credits gives timeRemained 90000.
                                dialog.remainedSeconds = credits
                                dialog.timeRemained = (credits * 1000.0).toLong()
                                dialog.onChargeCreditClickListener = listener
                                val fragmentManager = activity.supportFragmentManager
                                val transaction = fragmentManager.beginTransaction()
                                // A heart dialog still attached is detached in the same
                                // transaction that adds the credit dialog, so the two do not
                                // stack.
                                if (fragmentManager.findFragmentByTag(RemainedHeartDialog.TAG) != null) {
                                    transaction.detach(fragmentManager.findFragmentByTag(RemainedHeartDialog.TAG))
                                }
                                // commitAllowingStateLoss lets the commit go through even after
                                // the activity saved its state; any exception from add or commit
                                // is swallowed, leaving no dialog.
                                try {
                                    transaction.add(dialog, RemainedCreditDialog.TAG)
                                    transaction.commitAllowingStateLoss()
                                } catch (ex: Exception) {
                                }
                            }
                        }
                    })
                }
            }
        })
    }

    override fun showRemainHeartDialog() {
        fragment.loadUserInfo(object : CompleteCallable<Int> {
            override fun onComplete(result: Int?, e: Throwable?) {
                val heart = result
                if (!fragment.isAdded) return
                // A null heart count shows nothing.
                if (heart != null) {
                    val activity = fragment.activity
                    // No dialog while the video ad panel is on screen
                    if (activity !is BeatVideoAdActivity || !activity.videoPanelIsShowing()) {
                        val dialog = RemainedHeartDialog()
                        dialog.remainedHeart = heart
                        val fragmentManager = activity.supportFragmentManager
                        val transaction = fragmentManager.beginTransaction()
                        // An earlier heart dialog under the same tag is detached before the new
                        // one is added.
                        if (fragmentManager.findFragmentByTag(RemainedHeartDialog.TAG) != null) {
                            transaction.detach(fragmentManager.findFragmentByTag(RemainedHeartDialog.TAG))
                        }
                        try {
                            transaction.add(dialog, RemainedHeartDialog.TAG)
                            transaction.commitAllowingStateLoss()
                        } catch (ex: Exception) {
                        }
                    }
                }
            }
        })
    }
}

/** The remaining-credit dialog's charge button opens the unlock dialog with the session's policy and hearts. */
internal class CreditChargeListener(private val fragment: RadioTrackFragment, private val policy: RadioSessionPolicy, private val heart: Int?) : MixActionDialogFragment.OnDialogButtonClickListener {
    /**
     * Only a BeatActivity opens the unlock dialog; otherwise the click does nothing. A null heart
     * count is passed as 0, and credits go through toInt, which drops any fraction.
     */
    override fun onClick() {
        val activity = fragment.activity
        if (activity is BeatActivity) {
            UnlockFullListeningDialog.show(activity, policy, heart ?: 0, policy.credits.toInt(), true, fragment.creditChargeCallback)
        }
    }
}
