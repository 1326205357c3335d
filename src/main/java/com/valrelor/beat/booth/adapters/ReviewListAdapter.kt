/*
 * Shows a user's reviews as list rows, loaded in pages of 20 through ReviewResolver with a paging
 * cursor, and shows a single blank-slate row while the list is empty. init resets the paging state
 * and starts loadMore. Each page that loads is appended on the UI thread, its cursor is stored for
 * the next request, and notifyOnReachEnd reports whether more pages remain. The loading flag lets
 * only one request run at a time. Rows for the current user's own reviews open a ReviewActionSheet
 * when tapped, and delete events remove the matching row.
 */
package com.valrelor.beat.booth.adapters

import android.content.Context
import android.os.Bundle
import android.os.Parcelable
import android.text.Html
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.valrelor.beat.Events
import com.valrelor.beat.R
import com.valrelor.beat.activities.BeatActivity
import com.valrelor.beat.booth.BoothReviewItemView
import com.valrelor.beat.dialogs.action.ReviewActionSheet
import com.valrelor.beat.provider.contents.ReviewContent
import com.valrelor.beat.provider.contents.TrackContent
import com.valrelor.beat.provider.contents.UserContent
import com.valrelor.beat.provider.resolvers.BaseResolver
import com.valrelor.beat.provider.resolvers.ReviewResolver
import com.valrelor.beat.provider.resolvers.TrackResolver
import com.valrelor.beat.utils.ScreenObserver

class ReviewListAdapter(context: Context, owner: UserContent) : AbstractListAdapter(context, owner) {
    private var reviews: MutableList<ReviewContent> = ArrayList()
    @JvmField var hasMore: Boolean = false
    private var after: String? = null

    override fun init() {
        super.init()
        reviews.clear()
        hasMore = true
        after = null
        // Loading is cleared before loadMore so that the guard there does not skip the first page
        // after a reset.
        loading = false
        loadMore()
    }

    override fun hasMore() = hasMore

    override fun loadMore() {
        if (loading) return

        loading = true
        ReviewResolver.forContext(context).getReviewsFromUserId(owner.userId, after, 20, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
            override fun onSuccess(o: Any?) {
                // first is the paging cursor, second is the loaded page
                val pair = o as Pair<*, *>
                val data = pair.second as List<ReviewContent>

                (context as BeatActivity).runOnUiThread {
                    reviews.addAll(data)
                    notifyDataSetChanged()
                }

                after = pair.first as String?
                if (data.size >= 20 && after != null) {
                    hasMore = true
                    notifyOnReachEnd(false)
                } else {
                    hasMore = false
                    notifyOnReachEnd(true)
                }

                loading = false
            }

            override fun onError(e: Throwable) {
                // After a failure, hasMore stays true and the cursor is left unchanged, so a later
                // loadMore retries the same page.
                hasMore = true
                notifyOnReachEnd(false)
                loading = false
            }
        })
    }

    /**
     * When the list is empty the count is 1, so the blank-slate row still has a position to appear
     * in.
     */
    override fun getCount() = if (reviews.size == 0) 1 else reviews.size

    fun onEventMainThread(e: Events.ReviewDeleteEvent) {
        // Only the first review with the event's id is removed. If no review matches, the list
        // stays as it is and is still refreshed.
        reviews.indices.firstOrNull { reviews[it].id == e.reviewId }
                ?.run { reviews.removeAt(this) }

        notifyDataSetChanged()
    }

    // View type 1 is the blank slate shown when there are no reviews
    override fun getItemViewType(position: Int): Int {
        return if (position == 0 && reviews.size == 0) {
            1
        } else {
            0
        }
    }

    override fun getItem(i: Int) = getReview(i)

    private fun getReview(position: Int) = reviews[position]

    override fun getItemId(i: Int) = i.toLong()

    private var blankSlate: View? = null

    @JvmField var loading: Boolean = false

    override fun getView(i: Int, convertView: View?, viewGroup: ViewGroup?): View {
        if (1 == getItemViewType(i)) {
            // The blank slate is inflated once and then reused for every empty-state call.
            if (blankSlate == null) blankSlate = LayoutInflater.from(context).inflate(R.layout.booth_blank_slate, null)

            if (owner != null) {
                // The message depends on isMyHistory, gets the owner's name, and is rendered as
                // HTML.
                val msgId = if (isMyHistory()) R.string.booth_blank_slate_review_mine else R.string.booth_blank_slate_review
                val txtBlankSlate = blankSlate!!.findViewById(R.id.txt_blank_slate) as TextView
                txtBlankSlate.text = Html.fromHtml(context.resources.getString(msgId, owner.name))
            }

            return blankSlate!!
        }

        val item = getReview(i)

        // A recycled view is reused only if it is already a review row, so the blank-slate view is
        // never given review data.
        val reviewView = if (convertView is BoothReviewItemView) convertView else BoothReviewItemView(context)

        reviewView.setReview(item);

        // Only reviews written by the current user get the click listener that opens the action
        // sheet.
        if (currentUser.getUserId() == item.userId) {
            reviewView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    val track = reviewView.track
                    // If the row has no track yet, the track is fetched by its id first. If that
                    // fetch fails, no sheet is shown.
                    if (track == null) {
                        TrackResolver.create(view.getContext()).getTrackByTrackId(item.trackId, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
                            override fun onSuccess(o: Any) {
                                val track = o as TrackContent
                                showActionSheet(item, track)
                            }

                            override fun onError(e: Throwable) {

                            }
                        })
                    } else {
                        showActionSheet(item, track);
                    }
                }
            })
        }

        return reviewView
    }

    private fun showActionSheet(review: ReviewContent, track: TrackContent) {
        // The sheet is attached to the most recently shown activity's fragment manager rather than
        // to this adapter's context.
        val recentShownActivity = ScreenObserver.getRecentShownActivity()
        val sheet = ReviewActionSheet()
        val bundle = Bundle()
        // The sheet receives the review and the track as Parcelable arguments under the keys
        // "review" and "track".
        bundle.putParcelable("review", review as Parcelable)
        bundle.putParcelable("track", track as Parcelable)
        sheet.arguments = bundle
        sheet.show(recentShownActivity.supportFragmentManager, "review_action_sheet");
    }
}
