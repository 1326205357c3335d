/*
 * Shows an artist's albums of one type in a grid that grows page by page, 20 albums per request.
 * PagingActivity's scroll handler advances page and calls loadData. loadData sets isLoading, asks
 * AlbumResolver for that page and appends the results to albums, the same list the adapter
 * displays. A page shorter than 20 ends paging and removes the loading footer. Tapping an album
 * opens AlbumInfoActivity with its mediaId for local albums and its albumId otherwise.
 */
package com.valrelor.beat.activities.paging

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.widget.ProgressBar

import com.valrelor.beat.R
import com.valrelor.beat.activities.musicinfo.AlbumInfoActivity
import com.valrelor.beat.adapters.MusicAlbumsAdapter
import com.valrelor.beat.provider.contents.AlbumContent
import com.valrelor.beat.provider.resolvers.AlbumResolver
import com.valrelor.beat.provider.resolvers.BaseResolver
import com.valrelor.beat.widgets.GridViewWithHeaderAndFooter

import java.util.ArrayList

class AlbumPagingActivity : PagingActivity() {
    /**
     * Shared with the adapter, so addAll followed by notifyDataSetChanged is enough to show new
     * albums.
     */
    val albums = ArrayList<AlbumContent>()
    private lateinit var artistId: String
    private lateinit var type: String
    private lateinit var adapter: MusicAlbumsAdapter
    private lateinit var loadingFooter: View
    private lateinit var progressBar: ProgressBar
    private lateinit var lvAlbums: GridViewWithHeaderAndFooter
    var isLocalAlbum = false

    override val layoutResId: Int
        get() = R.layout.activity_paging_grid

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)

        artistId = intent.extras.getString("artist_id")
        type = intent.extras.getString("type")
        isLocalAlbum = intent.extras.getBoolean("is_local_album")
        progressBar = findViewById(R.id.progress_bar) as ProgressBar
        lvAlbums = findViewById(R.id.lv_grid) as GridViewWithHeaderAndFooter

        loadingFooter = LayoutInflater.from(this).inflate(R.layout.loading_footer, null)
        adapter = MusicAlbumsAdapter(this, albums, true)

        lvAlbums.addFooterView(loadingFooter)
        lvAlbums.adapter = adapter

        loadData()
        lvAlbums.setOnScrollListener(this)
        lvAlbums.setOnItemClickListener { parent, view, position, id ->
            AlbumInfoActivity.start(this@AlbumPagingActivity, if (isLocalAlbum) adapter.getItem(position).mediaId else adapter.getItem(position).albumId, isLocalAlbum)
        }
    }

    override fun loadData() {
        // Set before the request so onScroll cannot start a second load while this one is pending.
        isLoading = true

        val albumResolver = AlbumResolver.i(this)
        albumResolver.getAlbumsByArtistIdAndType(artistId, type, page, 20, object : BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
            override fun onSuccess(o: Any?) {
                @Suppress("UNCHECKED_CAST")
                val pair = o as Pair<Int, List<AlbumContent>>?

                isLoading = false

                progressBar.visibility = View.GONE
                lvAlbums.visibility = View.VISIBLE

                // A null pair or null list counts as an empty page, which is then also short and
                // stops paging.
                val result: List<AlbumContent> = pair?.second ?: ArrayList<AlbumContent>()

                albums.addAll(result)
                adapter.notifyDataSetChanged()

                val size = result.size
                // Example: 20 results keep hasMore true for another page, while 7 results end it;
                // a final page of exactly 20 costs one more request that returns none.
                if (size < 20) {
                    hasMore = false
                    lvAlbums.removeFooterView(loadingFooter)
                }
            }

            override fun onError(e: Throwable) {
                isLoading = false
                // The failed page is asked for again on the next scroll.
                page--

                progressBar.visibility = View.GONE
                // The progress bar is hidden and the grid shown even on failure, so a failed first
                // page leaves an empty grid rather than a spinner.
                lvAlbums.visibility = View.VISIBLE
            }
        })
    }

    companion object {
        /**
         * title and subtitle are read by PagingActivity for the toolbar; the other extras are read
         * in this class's onCreate.
         */
        fun start(context: Context, title: String, subtitle: String, artistId: String, type: String, isLocalAlbum: Boolean) {
            val intent = Intent(context, AlbumPagingActivity::class.java)
            intent.putExtra("title", title)
            intent.putExtra("subtitle", subtitle)
            intent.putExtra("artist_id", artistId)
            intent.putExtra("type", type)
            intent.putExtra("is_local_album", isLocalAlbum)
            context.startActivity(intent)
        }
    }
}
