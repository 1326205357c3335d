/*
 * Shows the friends a track or mix can be shared with, and opens a confirmation dialog when one is
 * tapped. On OK it starts a chat conversation with that friend, passing the track or mix and the
 * message, then dismisses the action sheet. The three applyAndAnimate methods change the adapter's
 * own copy of friends to match a new filtered list, and notify RecyclerView of each removal,
 * insertion or move so the changes animate.
 */
package com.valrelor.beat.dialogs.action.share

import android.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.ViewGroup
import com.valrelor.beat.R
import com.valrelor.beat.chatting.ChattingConversationActivity
import com.valrelor.beat.dialogs.action.ShareActionSheet
import com.valrelor.beat.provider.contents.MixContent
import com.valrelor.beat.provider.contents.TrackContent
import com.valrelor.beat.provider.contents.UserContent

class ShareUserRecyclerAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private val friends: MutableList<UserContent>
    internal val actionSheet: ShareActionSheet
    internal var track: TrackContent? = null
    internal var mix: MixContent? = null
    internal val message: String

    /**
     * Both public constructors go through the private one and then set only one of track or mix.
     */
    constructor(actionSheet: ShareActionSheet, friends: List<UserContent>, track: TrackContent, message: String) : this(actionSheet, friends, message) {
        this.track = track
    }

    constructor(actionSheet: ShareActionSheet, friends: List<UserContent>, mix: MixContent, message: String) : this(actionSheet, friends, message) {
        this.mix = mix
    }

    private constructor(actionSheet: ShareActionSheet, friends: List<UserContent>, message: String) {
        // Copying the list means the removals, insertions and moves below never change the
        // caller's list.
        this.friends = ArrayList(friends)
        this.actionSheet = actionSheet
        this.message = message
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val shareUserView = ShareUserView(context)
        return ShareUserViewHolder(shareUserView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val user = friends[position]
        // The cast relies on onCreateViewHolder always returning a ShareUserViewHolder that wraps
        // a ShareUserView.
        val shareUserViewHolder = holder as ShareUserViewHolder
        (shareUserViewHolder.itemView as ShareUserView).setUser(user)
        (shareUserViewHolder.itemView as ShareUserView).setOnClickListener { v ->
            val context = v.context
            AlertDialog.Builder(context, R.style.WhiteDialogTheme)
                    .setTitle(track?.name)
                    .setMessage(context.getString(R.string.label_share_track_to, user.name))
                    .setPositiveButton(R.string.exit_ok) { dialog, which ->
                        val t = track
                        val m = mix
                        // Track is checked first. If neither track nor mix is set, no chat starts,
                        // but the sheet is still dismissed.
                        if(t != null)
                            context.startActivity(ChattingConversationActivity.getChatActivity(context, user, "", t, this@ShareUserRecyclerAdapter.message))
                        else if(m != null)
                            context.startActivity(ChattingConversationActivity.getChatActivity(context, user, "", m, this@ShareUserRecyclerAdapter.message))
                        // This dismisses the whole share sheet, not just this dialog, once the
                        // chat activity has been launched.
                        actionSheet.dismiss()
                    }
                    .setNegativeButton(R.string.cancel, { dialog, which ->
                        dialog.dismiss()
                    })
                    .show()
        }
    }

    override fun getItemCount(): Int {
        return this.friends.size
    }


    internal fun applyAndAnimateRemovals(newFiltered: List<UserContent>) {
        // Walking backwards keeps the indices not yet visited valid after a removal. For example,
        // friends [A,B,C] and new [A,C]: C at 2 is kept, then B is removed at 1 and
        // notifyItemRemoved(1) is sent.
        for (i in friends.indices.reversed()) {
            val model = friends[i]
            if (!newFiltered.contains(model)) {
                friends.removeAt(i)
                notifyItemRemoved(i)
            }
        }
    }

    internal fun applyAndAnimateAdditions(newFiltered: List<UserContent>) {
        var i = 0
        val count = newFiltered.size
        // A missing item is inserted at its index in the new list. This lines up only if the items
        // before it already match, for example after removals. Friends [A,C] and new [A,B,C]
        // inserts B at 1.
        while (i < count) {
            val model = newFiltered[i]
            if (!friends.contains(model)) {
                friends.add(i, model)
                notifyItemInserted(i)
            }
            i++
        }
    }

    internal fun applyAndAnimateMovedItems(newFiltered: List<UserContent>) {
        for (toPosition in newFiltered.indices.reversed()) {
            val model = newFiltered[toPosition]
            // fromPosition is -1 for an item not in friends, and that item is skipped. Items
            // already in place send no notification.
            val fromPosition = friends.indexOf(model)
            if (fromPosition >= 0 && fromPosition != toPosition) {
                val kind = friends.removeAt(fromPosition)
                friends.add(toPosition, kind)
                notifyItemMoved(fromPosition, toPosition)
            }
        }
    }
}
