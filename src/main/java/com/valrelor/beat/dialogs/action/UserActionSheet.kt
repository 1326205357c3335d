/*
 * Builds an action sheet for another user with one item that blocks or unblocks them, chosen by
 * the is_user_blocked argument. Tapping it sends the request through UserResolver and closes the
 * sheet; the result handler then tells onUserBlockListener which change succeeded.
 */
package com.valrelor.beat.dialogs.action

import android.view.View

import com.valrelor.beat.R
import com.valrelor.beat.provider.contents.UserContent
import com.valrelor.beat.provider.resolvers.BaseResolver
import com.valrelor.beat.provider.resolvers.UserResolver

class UserActionSheet : BeatActionSheet() {
    var onUserBlockListener: OnUserBlockListener? = null
    private var user: UserContent? = null
    private var currentUser: UserContent? = null

    private var isUserBlocked: Boolean = false
    private var isMine: Boolean = false

    override fun setContent() {
        currentUser = UserResolver.create(activity!!).currentUser
        user = arguments!!.getParcelable<UserContent>("user")
        isUserBlocked = arguments!!.getBoolean("is_user_blocked")
        // Equal user ids, including both being null, mark the profile as the viewer's own and
        // leave the sheet empty.
        isMine = currentUser?.userId == user?.userId

        val items = ArrayList<BeatActionSheet.ActionSheetItem>()
        if (!isMine) {
            items.add(BeatActionSheet.ActionSheetItem(R.drawable.icon_asheet_user_block,
                    if (isUserBlocked)
                        R.string.unblock_user
                    else
                        R.string.block_user
                    , View.OnClickListener {
                // The handler reads isUserBlocked as set in setContent, so onUnblock fires after
                // an unblock request and onBlock after a block.
                val handler = object : BaseResolver.AlbumListWithTotalCountResultHandler<Any?> {
                    override fun onSuccess(result: Any?) {
                        // Dismisses only if still showing, since the click already dismissed the
                        // sheet after sending the request.
                        if (isVisible) {
                            dismiss()
                        }

                        if (isUserBlocked) {
                            onUserBlockListener?.onUnblock(user)
                        } else {
                            onUserBlockListener?.onBlock(user)
                        }
                    }

                    override fun onError(e: Throwable?) {
                    }
                }

                if (isUserBlocked) {
                    UserResolver.create(activity!!).unBlockUser(user?.userId, handler)
                } else {
                    UserResolver.create(activity!!).blockUser(user?.userId, handler)
                }
                dismiss()
            }
            ))
        }

        setItems(items)

    }

    /**
     * Receives the user from the arguments, which may be null.
     */
    interface OnUserBlockListener {
        fun onBlock(user: UserContent?);
        fun onUnblock(user: UserContent?);
    }

    companion object {
    }
}
