/*
 * Shows a full-screen dialog that adds a list of track IDs to one of the user's mixes, or starts a
 * new mix with them. The companion's createDialog overloads turn the input into an ArrayList,
 * store it in the arguments bundle and add the fragment under a fixed tag; onCreate reads the list
 * back into trackIds. onCreateView plays the entry animation and then loads the user's mixes
 * asynchronously. On success it builds a "new mix" header row and a mix list whose clicks hand the
 * tracks to MixHelper. The cancel button and both kinds of row click close the dialog through the
 * overridden dismiss, which animates out before the real dismissal.
 */
package com.valrelor.beat.mix

import com.valrelor.beat.utils.AnimUtil
import com.valrelor.beat.helpers.MixHelper

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.FragmentManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.AdapterView
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import com.valrelor.beat.R
import com.valrelor.beat.activities.BeatActivity
import com.valrelor.beat.activities.musicinfo.MixInfoActivity
import com.valrelor.beat.adapters.SelectMixListAdapter
import com.valrelor.beat.dialogs.BeatDialogFragment
import com.valrelor.beat.helpers.MixHelper.AddTracksAndDoResultHandler
import com.valrelor.beat.provider.contents.MixContent
import com.valrelor.beat.provider.contents.MixTrackContent
import com.valrelor.beat.provider.contents.ToastContent
import com.valrelor.beat.provider.contents.TrackContent
import com.valrelor.beat.provider.resolvers.BaseResolver
import com.valrelor.beat.provider.resolvers.MixResolver
import com.valrelor.beat.utils.AnimUtilListener
import com.valrelor.beat.widgets.BeatProgressDialog
import com.valrelor.beat.widgets.BeatToastDialog
import com.valrelor.beat.widgets.CoverImageView

/**
 * Dialog fragment with Mix selection mode bar
 */
class SaveToMixDialogFragment : BeatDialogFragment() {

    /**
     * Assigned only in onCreate, which throws if the list is missing, so the ?: throw branches in
     * the click handlers are not reached through createDialog.
     */
    private var trackIds: List<String>? = null

    private lateinit var mixAddModeBar: FrameLayout
    private lateinit var mixAddModeContainer: FrameLayout
    private lateinit var addMixCancelButton: Button

    /**
     * Visible while the mix list loads, and hidden again on success or on error.
     */
    lateinit var dialogProgressBar: ProgressBar
    private lateinit var dialogBackground: View

    lateinit var mixListView: ListView
    lateinit var header: View
    /**
     * Assigned only in the resolver's onSuccess, so it must not be read before the load finishes;
     * the item click listener that reads it is installed after that assignment.
     */
    lateinit var mixes: List<MixContent>

    /**
     * One instance serves the mode bar (100 ms) and the list (300 ms), so its duration is reset
     * before each start.
     */
    lateinit var slideDown: Animation
    private lateinit var slideUp: Animation

    /**
     * Set by createDialog on this instance only and not put into the arguments bundle.
     */
    var onAfterSaveToMixListener: OnAfterSaveToMixListener? = null

    /**
     * Called only after tracks were added successfully and the host activity was available for the
     * toast.
     */
    interface OnAfterSaveToMixListener {
        fun onAfterSaveToMix()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no frame and a no-title theme, the layout's own dialogBackground view provides the
        // dimming.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar)

        // Both a missing bundle and a missing list throw, so the fragment only works when built
        // through createDialog.
        val bundle = arguments ?: throw RuntimeException("Tracks xor track IDs array list is not specified to SaveToMixDialogFragment. use SaveToMixDialogFragment.newInstance() to create the fragment")
        trackIds = bundle.getStringArrayList(ARG_TRACK_IDS) ?: throw RuntimeException("Tracks xor track IDs array list is not specified to SaveToMixDialogFragment. use SaveToMixDialogFragment.newInstance() to create the fragment")
    }

    /**
     * Returns the view at once with the progress bar showing; the list is filled later by the
     * asynchronous callback below.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.dialog_save_to_mix, container, false)

        mixAddModeBar = v.findViewById(R.id.mix_add_mode_bar) as FrameLayout
        mixAddModeContainer = v.findViewById(R.id.mix_add_mode_container) as FrameLayout
        addMixCancelButton = v.findViewById(R.id.btn_add_mix_cancel) as Button
        dialogBackground = v.findViewById(R.id.dialog_background)
        dialogProgressBar = v.findViewById(R.id.dialog_progress_bar) as ProgressBar
        mixListView = v.findViewById(R.id.mix_list) as ListView

        slideDown = AnimationUtils.loadAnimation(activity, R.anim.slide_down)
        slideUp = AnimationUtils.loadAnimation(activity, R.anim.slide_up_2)

        addMixCancelButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })

        // The container must be visible before the animations start, or its children cannot be
        // seen while they animate.
        mixAddModeContainer.visibility = View.VISIBLE

        // Short entry slide for the bar; the same animation is reset to 300 ms before it is used
        // on the list.
        slideDown.run { duration = 100 }
        mixAddModeBar.startAnimation(slideDown)

        mixAddModeBar.visibility = View.VISIBLE
        // Fades in over 200 ms, the same length as the fade-out in dismiss.
        AnimUtil.startAlphaAnimation(dialogBackground, 0f, 1f, 200)
        dialogBackground.visibility = View.VISIBLE
        dialogProgressBar.visibility = View.VISIBLE

        // The result arrives typed as Any and is cast unchecked to List<MixContent>.
        MixResolver.i(activity).getMyMixes(false, false, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
            override fun onSuccess(result: Any) {
                mixes = result as List<MixContent>
                // A null activity means the fragment was detached before the result arrived; mixes
                // is still assigned, but no views are touched.
                if (activity == null) {
                    Log.e("SaveToMixDialogFragment", "Error on updating SaveToMixDialogFragment's mix list. activity or result is null")
                    return
                }

                dialogProgressBar.visibility = View.GONE

                slideDown.run { duration = 300 }
                mixListView.startAnimation(slideDown)
                mixListView.visibility = View.VISIBLE

                // Reuses the mix row layout as a "make new mix" row: the title is replaced, the
                // date is hidden and the cover is a plain rounded background.
                header = LayoutInflater.from(activity).inflate(R.layout.selectable_mix_item, null)
                val title = header.findViewById(R.id.cover_flow_item_title) as TextView
                val takedDate = header.findViewById(R.id.cover_flow_item_taked_at) as TextView
                val imageView = header.findViewById(R.id.cover_flow_item_image_view) as CoverImageView
                title.setText(R.string.make_new_mix)
                imageView.setBackgroundResource(R.drawable.rounded_corner_565758_export)
                takedDate.visibility = View.GONE
                header.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(view: View?) {
                        // The ArrayList cast holds because createDialog always stores an
                        // ArrayList, and the list is read back from the bundle with
                        // getStringArrayList.
                        trackIds?.let {
                            val context = activity as Context
                            context.startActivity(MixInfoActivity.createIntent(context, null, 0, it as ArrayList<String>))
                            dismiss()
                        } ?: throw RuntimeException("Unknown argument type")
                    }
                })

                // The header sits at position 0, so list position 1 maps to mixes[0] in the item
                // click handler.
                mixListView.addHeaderView(header)
                mixListView.adapter = SelectMixListAdapter(activity, mixes)
                mixListView.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                    override fun onItemClick(adapterView: AdapterView<*>, view: View?, i: Int, l: Long) {
                        trackIds?.let {
                            // position 0 is the header row
                            val mix = mixes[i - 1]
                            // Captured at click time, because dismiss() runs right after the add
                            // starts and the callback may arrive once the fragment has lost its
                            // activity.
                            val hostActivity = activity
                            // This progress dialog is separate from the fragment, so it stays on
                            // screen after the fragment dismisses and is closed by either
                            // callback.
                            val bpd = BeatProgressDialog(activity)
                            bpd.setCancelable(true)
                            bpd.show()
                            // For example, with two IDs and the tapped mix, the handler receives
                            // the updated mix, the number of tracks actually added and their
                            // MixTrackContent rows.
                            MixHelper.addTracksAndDo(activity, mix, it, object : AddTracksAndDoResultHandler {
                                override fun onSuccess(mix: MixContent, addedTrackCount: Int, addedMixTracks: List<MixTrackContent>) {
                                    if (bpd.isShowing) {
                                        bpd.dismiss()
                                    }
                                    // When there was no activity at the time of the click, the
                                    // toast and onAfterSaveToMix are both skipped.
                                    val activity = hostActivity as BeatActivity? ?: return

                                    val content = ToastContent(ToastContent.TYPE.MIX).apply {
                                        // The plural resource selects its form by count: 1 picks
                                        // the singular form, and 3 picks the plural form with 3
                                        // formatted in.
                                        this.title = activity.resources.getQuantityString(R.plurals.num_of_tracks_added, addedTrackCount, addedTrackCount)
                                        body = activity.getString(R.string.toast_press_to_check_mix)
                                        // Tapping the toast opens the info screen for the mix the
                                        // tracks went into.
                                        intent = MixInfoActivity.createIntent(activity, mix, 0, null)
                                    }
                                    BeatToastDialog.showToast(activity, content)
                                    // The listener fires only on this success path, not from
                                    // onError.
                                    onAfterSaveToMixListener?.onAfterSaveToMix()
                                }

                                override fun onError(t: Throwable) {
                                    Log.e("SaveToMixDialogFragment", "Error on adding tracks to mix", t)
                                    if (bpd.isShowing) {
                                        bpd.dismiss()
                                    }
                                    BeatToastDialog.showError(R.string.add_track_failed)
                                }
                            })
                            // Dismisses without waiting for the add to finish, which is why the
                            // callbacks rely on the captured hostActivity and bpd.
                            dismiss()
                        } ?: throw RuntimeException("Unknown argument type")
                    }
                })
            }

            override fun onError(t: Throwable) {
                Log.e("SaveToMixDialogFragment", "Error on getting my mixes", t)
                // The list stays hidden and the dialog stays open, leaving only the cancel button
                // to close it.
                dialogProgressBar.visibility = View.GONE
                BeatToastDialog.showError(R.string.get_mix_failed)
            }
        })
        return v
    }

    /**
     * Removes the title and makes the window background transparent, so only the inflated layout
     * is visible.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val d = super.onCreateDialog(savedInstanceState)
        d.requestWindowFeature(Window.FEATURE_NO_TITLE)
        d.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return d
    }

    /**
     * Not calling super means nothing is written into outState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // do nothing
    }

    /**
     * Needs the views bound in onCreateView. The container slides up over 100 ms and the real
     * dismissal happens only when that slide ends, while the background fades over 200 ms in
     * parallel.
     */
    override fun dismiss() {
        slideUp.duration = 100
        slideUp.setAnimationListener(object: Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
            }

            override fun onAnimationEnd(animation: Animation) {
                // Hides the views before the real dismissal, so nothing is left showing in its
                // final animated position.
                mixAddModeContainer.visibility = View.GONE
                mixListView.visibility = View.GONE
                mixAddModeBar.visibility = View.GONE
                super@SaveToMixDialogFragment.dismiss()
            }

            override fun onAnimationRepeat(animation: Animation) {
            }
        })
        mixAddModeContainer.startAnimation(slideUp)
        // The local copy is the one used by the fade-out and its listener.
        val dialogBackground = this.dialogBackground
        val fadeOut = AlphaAnimation(1f, 0f)
        fadeOut.duration = 200
        fadeOut.setAnimationListener(AnimUtilListener(dialogBackground, 0))
        dialogBackground.startAnimation(fadeOut)
    }

    companion object {

        /**
         * The writer in createDialog and the reader in onCreate share this key.
         */
        private const val ARG_TRACK_IDS = "track_ids"

        @JvmStatic
        fun createDialog(fm: FragmentManager?, track: TrackContent) {
            createDialog(fm, track.id)
        }

        @JvmStatic
        fun createDialog(fm: FragmentManager?, trackId: String) {
            // Wraps the single ID in a one-element ArrayList, so every overload ends up in the
            // full createDialog.
            val trackIds = ArrayList<String>(1).also{ it.add(trackId) }
            createDialog(fm, trackIds, null)
        }

        @JvmStatic
        fun createDialog(fm: FragmentManager?, trackIds: List<String>) {
            createDialog(fm, trackIds, null)
        }

        @JvmStatic
        fun createDialog(fm: FragmentManager?, trackIds: List<String>, onAfterSaveToMixListener: OnAfterSaveToMixListener?) {
            // With no manager, the call only logs and shows nothing.
            if (fm == null) {
                Log.e("SaveToMixDialogFragment", "FragmentManager fm is null on createDialog()")
                return
            }

            val ft = fm.beginTransaction()

            // Any dialog already under the same tag is removed in the same transaction, so a
            // second call replaces the first instead of stacking.
            val prev = fm.findFragmentByTag("save_to_mix_pop")
            if (prev != null) {
                ft.remove(prev)
            }
            // Back pops this transaction, which removes the dialog.
            ft.addToBackStack(null)

            val df = SaveToMixDialogFragment()
            // A list that is already an ArrayList is stored as it is; any other list is copied
            // into a new ArrayList, because putStringArrayList takes an ArrayList.
            val trackIdArrayList = trackIds as? ArrayList<String> ?: ArrayList(trackIds)
            df.arguments = Bundle().apply {
                putStringArrayList(ARG_TRACK_IDS, trackIdArrayList)
            }
            df.onAfterSaveToMixListener = onAfterSaveToMixListener
            ft.add(df, "save_to_mix_pop")
            // Allowing state loss lets the call commit even after the host saved its state, at the
            // cost that the transaction may not be restored.
            ft.commitAllowingStateLoss()
        }
    }
}
