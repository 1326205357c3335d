/*
 * Shows a paged list of reviews for one track. The companion `start` puts the title, a plural
 * subtitle, the track id and the parcelable track into the intent, and `onCreate` reads the id and
 * track back. `onCreate` then wires the list to the adapter with a loading footer, requests the
 * first page, and attaches the activity as scroll listener. `loadData` asks `ReviewResolver` for
 * 20 reviews at an offset derived from `page`, appends them to the shared list, and removes the
 * footer once a short page arrives.
 */
package com.valrelor.beat.activities.paging

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import android.widget.ProgressBar

import com.valrelor.beat.R
import com.valrelor.beat.adapters.TrackReviewAdapter
import com.valrelor.beat.helpers.ga.GAHelper
import com.valrelor.beat.helpers.ga.GAStateMachine
import com.valrelor.beat.helpers.ga.GAValue
import com.valrelor.beat.provider.contents.ReviewContent
import com.valrelor.beat.provider.contents.TrackContent
import com.valrelor.beat.provider.resolvers.BaseResolver
import com.valrelor.beat.provider.resolvers.ReviewResolver
import com.valrelor.beat.utils.TextUtil

class ReviewPagingActivity : PagingActivity() {

    private lateinit var trackId: String
    private lateinit var track: TrackContent

    protected override val layoutResId: Int
        get() = R.layout.activity_paging_list

    private lateinit var lvReviews: ListView
    private lateinit var progressBar: ProgressBar
    private lateinit var loadingFooter: View
    private lateinit var adapter: TrackReviewAdapter
    /**
     * The adapter is built over this same list, so appending to it and calling
     * `notifyDataSetChanged` is what updates the screen.
     */
    val reviews = ArrayList<ReviewContent>()

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        // The `!!` throws if the activity is launched without the extras that `start` puts in.
        this.trackId = intent.extras!!.getString("track_id")!!
        this.track = intent.extras!!.getParcelable<Parcelable>("track") as TrackContent
        progressBar = findViewById<View>(R.id.progress_bar) as ProgressBar
        lvReviews = findViewById<View>(R.id.lv_list) as ListView
        loadingFooter = LayoutInflater.from(this).inflate(R.layout.loading_footer, null)
        adapter = TrackReviewAdapter(this, reviews)
        // The footer is added before the adapter is set, which older `ListView` versions require.
        lvReviews.addFooterView(loadingFooter)
        lvReviews.adapter = adapter
        loadData()
        lvReviews.setOnScrollListener(this)
    }

    override fun loadData() {
        isLoading = true
        // The offset is derived from the page number with a fixed size of 20; for example, page 3
        // asks for offset 40, limit 20.
        ReviewResolver.i(this).getReviewsByTrack(trackId, (page - 1) * 20, 20, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
            override fun onSuccess(result: Any?) {
                @Suppress("UNCHECKED_CAST")
                val result = result as Pair<Int, List<ReviewContent>>?
                isLoading = false
                progressBar.visibility = View.GONE
                lvReviews.visibility = View.VISIBLE

                // A null result and a null list both become an empty list, which counts as a short
                // page below and ends paging.
                val reviews = (if (result == null) ArrayList<ReviewContent>() else result.second) ?: ArrayList<ReviewContent>()
                this@ReviewPagingActivity.reviews.addAll(reviews)
                adapter.notifyDataSetChanged()
                // For example, a page of 7 reviews sets `hasMore` to false and drops the footer. A
                // last page of exactly 20 leaves paging on, so the next request returns 0 and ends
                // it then.
                if (reviews.size < 20) {
                    hasMore = false
                    lvReviews.removeFooterView(loadingFooter)
                }
            }

            override fun onError(e: Throwable?) {
                throw UnsupportedOperationException()
            }
        })

        // The state machine is rebuilt on every call, so each page load sends another screen view.
        gaState = GAStateMachine()
        gaState!!.transition(GAValue.STATE.DATA, GAStateMachine.convert(GAValue.STATE.DATA, GAHelper.getNameUnderBarIdString(track.name, track.artistId)))
        GAHelper.getInstance().sendScreenView(gaState!!.peekTransition(GAValue.STATE.REVIEW))
    }

    companion object {

        fun start(context: Context, track: TrackContent) {
            val total = track.reviewCount
            val subtitle = context.resources.getQuantityString(R.plurals.n_ea_comments, total, TextUtil.numStr(total))
            val trackName = track.name!!
            val trackId = track.id!!

            val intent = Intent(context, ReviewPagingActivity::class.java)
            intent.putExtra("title", trackName)
            intent.putExtra("subtitle", subtitle)
            intent.putExtra("track_id", trackId)
            // The cast selects the `Parcelable` overload of `putExtra`, matching the
            // `getParcelable` read in `onCreate`.
            intent.putExtra("track", track as Parcelable)
            context.startActivity(intent)
        }
    }
}
