/*
 * Shows a paged list of users, fetched through a resolver method whose name and arguments the
 * caller supplies. `start` stores the title, subtitle, method name and vararg params in the
 * intent. `onCreate` reads them back, sets up the list with a loading footer, loads the first
 * page, attaches scroll and click listeners, and registers for events, which `onDestroy` undoes.
 * `loadData` builds a resolver task from the method, appends paging keys to the params, and turns
 * the returned bundle into a `Pair` for the result handler. That handler appends users or, on
 * error, steps `page` back.
 */
package com.valrelor.beat.activities.paging

import com.valrelor.beat.utils.register
import com.valrelor.beat.utils.unregister


import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Pair
import android.view.LayoutInflater
import android.view.View
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar

import com.valrelor.beat.Events.UserFollowingStatusEvent
import com.valrelor.beat.R
import com.valrelor.beat.adapters.UserListAdapter
import com.valrelor.beat.booth.BoothActivity
import com.valrelor.beat.provider.contents.UserContent
import com.valrelor.beat.provider.resolvers.BaseResolver
import com.valrelor.beat.provider.resolvers.UserResolver

class UserPagingActivity : PagingActivity() {
    private lateinit var method: String
    /**
     * These are the caller's vararg values, passed to the task unchanged ahead of the paging keys.
     */
    private lateinit var params: Array<Any>

    private lateinit var progressBar: ProgressBar
    private lateinit var lvUsers: ListView
    private lateinit var loadingFooter: View
    private lateinit var adapter: UserListAdapter
    val users = ArrayList<UserContent>()

    protected override val layoutResId: Int
        get() = R.layout.activity_paging_list

    /**
     * Each call builds a new handler, but all of them work on the activity's shared `users`,
     * `isLoading`, `page` and views, so they behave alike.
     */
    protected fun getResultHandler(): BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
        return object : BaseResolver.AlbumListWithTotalCountResultHandler<Any> {
            override fun onSuccess(result: Any?) {
                @Suppress("UNCHECKED_CAST")
                val result = result as Pair<Int, List<UserContent>>?

                isLoading = false
                progressBar.visibility = View.GONE
                lvUsers.visibility = View.VISIBLE

                // Either a null result or a null list yields an empty list, which then ends paging
                // below.
                val users = if (result == null) ArrayList<UserContent>() else result.second ?: ArrayList<UserContent>()
                this@UserPagingActivity.users.addAll(users)
                adapter.notifyDataSetChanged()

                // For example, a page of 12 users sets `hasMore` to false and removes the footer.
                if (users.size < 20) {
                    hasMore = false
                    lvUsers.removeFooterView(loadingFooter)
                }
            }

            override fun onError(error: Throwable?) {
                // Clearing the flag lets a later scroll start another load.
                isLoading = false
                // The failed page is asked for again on the next scroll.
                page--
                progressBar.visibility = View.GONE
                lvUsers.visibility = View.VISIBLE
            }
        }
    }

    override fun onDestroy() {
        unregister()
        super.onDestroy()
    }

    override fun onCreate(savedInstance: Bundle?) {
        super.onCreate(savedInstance)

        method = intent.extras!!.getString("method")!!
        @Suppress("UNCHECKED_CAST")
        params = intent.extras!!.getSerializable("params") as Array<Any>

        progressBar = findViewById<View>(R.id.progress_bar) as ProgressBar
        lvUsers = findViewById<View>(R.id.lv_list) as ListView
        loadingFooter = LayoutInflater.from(this).inflate(R.layout.loading_footer, null)
        adapter = UserListAdapter(this, UserResolver.i(this).currentUser, users, 0)
        lvUsers.addFooterView(loadingFooter)
        lvUsers.adapter = adapter
        loadData()
        lvUsers.setOnScrollListener(this)
        // The footer row sits at position `users.size`, so this check ignores taps on it.
        lvUsers.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            if (position >= this@UserPagingActivity.users.size) return@OnItemClickListener
            val user = this@UserPagingActivity.users[position]
            BoothActivity.start(this@UserPagingActivity, user.userId)
        }

        // Registration is undone in `onDestroy`, before `super.onDestroy()`.
        register()
    }

    override fun loadData() {
        isLoading = true

        // The bundle handler reads `users` and `total_count` from the result `Bundle`, defaulting
        // to an empty list and 0 when missing or null. It then forwards them as a `Pair` through
        // `getResultHandler()`.
        val task = BaseResolver.makeResolverTaskWith(this, method, getResultHandler(), object : BaseResolver.BundleResultHandler() {
            override fun onSuccess(result: Any?) {
                val result = result as Bundle?
                val users = result?.getParcelableArrayList<UserContent>("users") ?: ArrayList<UserContent>()
                val total = result?.getInt("total_count") ?: 0
                getResultHandler().onSuccess(Pair<Int, List<UserContent>>(total, users))
            }
        })
        val objects = ArrayList(params.asList())
        // Unlike the review list, the page number itself is sent, not an offset. For example,
        // params `["genre", 5]` at page 2 become `"genre", 5, "page", 2, "per_page", 20`.
        objects.addAll(arrayOf<Any>("page", page, "per_page", 20))
        task.execute(*objects.toTypedArray())
    }

    fun onEventMainThread(event: UserFollowingStatusEvent) {
        // Only follow changes made by the logged-in user update the adapter; with no logged-in
        // user, nothing is refreshed.
        if (adapter.loginUser != null && event.followerId == adapter.loginUser.userId) {
            adapter.notifyFollowingStateChanged(event)
        }
    }

    companion object {

        fun start(context: Context, title: String, subtitle: String, method: String, vararg params: Any) {
            val intent = Intent(context, UserPagingActivity::class.java)
            intent.putExtra("title", title)
            intent.putExtra("subtitle", subtitle)
            intent.putExtra("method", method)
            // The vararg params arrive as an array and are stored as a `Serializable` extra, which
            // `onCreate` reads with `getSerializable`.
            intent.putExtra("params", params)
            context.startActivity(intent)
        }
    }
}
