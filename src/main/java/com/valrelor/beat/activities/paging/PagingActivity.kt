/*
 * Base for list screens that fetch data a page at a time. onCreate inflates the subclass's
 * layoutResId and fills the toolbar from the title and subtitle extras, and onScroll asks for the
 * next page. Subclasses implement loadData, register this activity as their list's scroll
 * listener, and keep isLoading and hasMore current so requests neither overlap nor continue past
 * the end.
 */
package com.valrelor.beat.activities.paging

import android.os.Bundle
import android.widget.AbsListView

import com.valrelor.beat.R
import com.valrelor.beat.activities.BeatActivity
import com.valrelor.beat.widgets.toolbar.TitleToolbar

abstract class PagingActivity : BeatActivity(), AbsListView.OnScrollListener {
    private lateinit var titleToolbar: TitleToolbar
    protected abstract val layoutResId: Int
    var isLoading = false
    var hasMore = true
    var page = 1

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)
        setContentView(layoutResId)

        titleToolbar = findViewById(R.id.title_toolbar) as TitleToolbar

        val title = intent.extras.getString("title")
        val subtitle = intent.extras.getString("subtitle")

        titleToolbar.setTitle(title)
        titleToolbar.setSubtitle(subtitle)
        titleToolbar.setBackButtonImageResource(R.drawable.btn_back_down)
    }

    protected abstract fun loadData()

    override fun onScrollStateChanged(v: AbsListView, scrollState: Int) {}

    override fun onScroll(v: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        // Load the next page once the last item is fully visible
        if (v.adapter != null) {
            // Example: with 40 adapter items, last visible position 39 and that row's bottom
            // within the list height, page goes from 1 to 2, unless hasMore is false or a load is
            // running.
            if (v.childCount > 0 &&
                    (v.lastVisiblePosition >= 0 &&
                            v.lastVisiblePosition == v.adapter.count - 1 &&
                            v.getChildAt(v.childCount - 1).bottom <= v.height) &&
                    hasMore && !isLoading) {
                page++
                loadData()
            }
        }
    }
}
