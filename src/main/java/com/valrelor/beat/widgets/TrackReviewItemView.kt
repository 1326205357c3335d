/*
 * Renders one track review row: the author picture, a sticker, the HTML-formatted body and the
 * elapsed time, with the author's name filled in later by an asynchronous user lookup. setReview
 * may be called again on the same view, and setFullSize switches between a one-line body and the
 * full text with its timestamp.
 */
package com.valrelor.beat.widgets

import com.valrelor.beat.utils.inflate

import android.content.Context
import android.text.Html
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.valrelor.beat.R
import com.valrelor.beat.provider.contents.ReviewContent
import com.valrelor.beat.provider.contents.UserContent
import com.valrelor.beat.provider.resolvers.BaseResolver
import com.valrelor.beat.provider.resolvers.UserResolver
import com.valrelor.beat.utils.TimeUtil

class TrackReviewItemView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : RelativeLayout(context, attrs, defStyleAttr) {

    private val ivProfile: ProfileImageView
    private val txtName: TextView
    private val stickerView: StickerView
    private val txtContent: TextView
    private val txtCreatedAt: TextView
    /**
     * The review now bound; the user lookup callback compares against it by reference.
     */
    private var currentReview: ReviewContent? = null

    init {

        val tv = TypedValue()
        context.theme.resolveAttribute(R.attr.selectableItemBackground, tv, true)
        setBackgroundResource(tv.resourceId)

        context.inflate(R.layout.trackinfo_review_item, this)

        ivProfile = findViewById(R.id.iv_profile) as ProfileImageView
        txtName = findViewById(R.id.txt_name) as TextView
        stickerView = findViewById(R.id.sticker_view) as StickerView
        txtContent = findViewById(R.id.txt_content) as TextView
        txtCreatedAt = findViewById(R.id.txt_created_at) as TextView
    }

    fun setReview(review: ReviewContent) {
        currentReview = review
        // Clearing first keeps the previous review's picture, name and text from showing while the
        // new ones load.
        ivProfile.setImageBitmap(null)
        txtName.text = ""
        txtContent.text = ""

        ivProfile.setUserId(review.userId)

        stickerView.setStickerId(review.stickerId)

        // fromHtml turns the markup in formattedBody into styled text.
        txtContent.text = Html.fromHtml(review.formattedBody)
        txtCreatedAt.text = TimeUtil.elapsedReviewTimeString(review.createdAt)

        // The result can arrive after the view has been bound to another review.
        UserResolver.create(context).getUser(review.userId, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any?> {
            override fun onSuccess(result: Any?) {
                // Drops the result if setReview has run since; the check is by reference, so an
                // equal but different review object also counts as newer.
                if (currentReview !== review) return
                txtName.text = (result as UserContent?)?.name
            }

            // Errors are ignored, so the name stays empty.
            override fun onError(throwable: Throwable) {
            }
        })
    }

    fun setFullSize(fullSize: Boolean) {
        // When not full size, the body is cut to one line and the creation time is hidden (GONE,
        // so it takes no space).
        txtContent.setSingleLine(!fullSize)
        txtCreatedAt.visibility = if (fullSize) View.VISIBLE else View.GONE
    }
}
