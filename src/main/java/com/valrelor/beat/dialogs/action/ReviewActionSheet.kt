/*
 * Builds an action sheet for a single review, with a share item, a delete item and a header
 * showing the track cover, the review body and its author's name. setContent reads the review and
 * track from the fragment arguments, builds both items, then inflates the header. The header first
 * shows a progress view and switches to the content once the user lookup returns, whether it
 * succeeds or fails. Deleting asks for confirmation in an alert dialog, and the sheet closes only
 * when the review resolver reports success or error.
 */
package com.valrelor.beat.dialogs.action

import android.content.DialogInterface
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.valrelor.beat.R
import com.valrelor.beat.activities.BeatActivity
import com.valrelor.beat.helpers.ImageHelper
import com.valrelor.beat.provider.contents.ReviewContent
import com.valrelor.beat.provider.contents.TrackContent
import com.valrelor.beat.provider.contents.UserContent
import com.valrelor.beat.provider.resolvers.BaseResolver
import com.valrelor.beat.provider.resolvers.ReviewResolver
import com.valrelor.beat.provider.resolvers.UserResolver
import com.valrelor.beat.widgets.BeatAlertDialog
import com.valrelor.beat.widgets.BeatToast
import com.valrelor.beat.utils.dimen

class ReviewActionSheet : BeatActionSheet() {

    /**
     * Both fields are set from the arguments in setContent and read later by the click listeners;
     * either stays null if its argument is missing.
     */
    private var review: ReviewContent? = null
    private var track: TrackContent? = null

    override fun setContent() {
        review = arguments.getParcelable("review")
        track = arguments.getParcelable("track")

        val items: MutableList<BeatActionSheet.ActionSheetItem> = mutableListOf()

        items.add(BeatActionSheet.ActionSheetItem(R.drawable.icon_asheet_share, R.string.option_label_share, View.OnClickListener {
            // Sharing needs a track; with no track the tap does nothing and the sheet stays open.
            if(track != null){
                // A review without a body is shared with an empty string as its text.
                ShareActionSheet.show(activity as BeatActivity, track!!, review?.body ?: "", true)
                dismiss()
            }
        }))
        items.add(BeatActionSheet.ActionSheetItem(R.drawable.icon_asheet_delete, R.string.delete_review_title, View.OnClickListener {

            val builder = BeatAlertDialog.Builder(activity)
            builder.setTitle(R.string.delete_review_title)
            builder.setMessage(R.string.delete_review_dialog)
            // The neutral button confirms the delete; the confirmation dialog closes right away
            // while the sheet stays open until the delete result arrives.
            builder.setNeutralButton(R.string.dialog_yes, DialogInterface.OnClickListener { dialog, which ->

                val resolver = ReviewResolver.i(activity)
                // With no review, a null id and a null track id are passed to the resolver.
                resolver.deleteReview(review?.id, review?.trackId, object: BaseResolver.AlbumListWithTotalCountResultHandler<Any?>{
                    override fun onError(e: Throwable) {
                        BeatToast.makeText(activity, R.string.delete_review_fail, BeatToast.LENGTH_SHORT).show()
                        dismiss()
                    }

                    override fun onSuccess(c: Any?) {
                        BeatToast.makeText(activity, R.string.delete_review_success, BeatToast.LENGTH_SHORT).show()
                        dismiss()
                    }

                })

                dialog.dismiss()
            })
            builder.setNegativeButton(R.string.dialog_no, DialogInterface.OnClickListener { dialog, id ->
                dialog.cancel()
            })
            builder.show()
        }))
        setItems(items)

        // header
        val headerView = LayoutInflater.from(activity).inflate(R.layout.asheet_review_header, null)
        headerView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                dimen(R.dimen.action_sheet_header_height))
        // A clickable header takes in its own taps, so they do not pass through the header.
        headerView.isClickable = true
        val pb = headerView.findViewById<View>(R.id.progress_container)
        val content = headerView.findViewById<View>(R.id.content_container)
        val ivCover = headerView.findViewById(R.id.iv_cover) as ImageView
        val txtUser = headerView.findViewById(R.id.txt_user) as TextView
        val txtContent = headerView.findViewById(R.id.txt_content) as TextView

        ImageHelper.displayAlbumCover(track, ivCover)
        // The formatted body is parsed as HTML, so its markup appears as styled text.
        txtContent.setText(Html.fromHtml(review?.getFormattedBody()))

        val resolver = UserResolver.i(activity)
        resolver.getUser(review?.userId, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any?> {
            override fun onSuccess(c: Any?) {
                // The result is cast to UserContent; a null result leaves the name field empty.
                val user = c as UserContent?

                pb.visibility = View.GONE
                content.visibility = View.VISIBLE
                txtUser.setText(user?.name)
            }

            // On error the content is still shown, but without a user name.
            override fun onError(e: Throwable?) {
                pb.visibility = View.GONE
                content.visibility = View.VISIBLE
            }
        })

        setHeader(headerView)
    }

    companion object

}
