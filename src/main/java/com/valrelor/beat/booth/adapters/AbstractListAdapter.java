/*
 * Base for paged list adapters that fetch rows on demand: subclasses report whether more pages
 * exist through hasMore, fetch the next page in loadMore, then call notifyOnReachEnd so the
 * optional handler learns whether the end was reached. init and terminate pair a registration and
 * unregistration through ExtensionsKt, and isMyHistory compares the owner with the current user
 * read once at construction.
 */
package com.valrelor.beat.booth.adapters;

import com.valrelor.beat.utils.ExtensionsKt;


import android.content.Context;
import android.widget.BaseAdapter;

import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.UserResolver;

public abstract class AbstractListAdapter extends BaseAdapter {

    Context context;
    public OnReachEndHandler onReachEndHandler;
    UserContent currentUser;
    UserContent owner;

    public AbstractListAdapter(Context context, UserContent owner) {
        this.context = context;
        this.owner = owner;
        currentUser = UserResolver.i(context).getCurrentUser();
    }

    /**
     * Returns false whenever either user or either user id is null, so a missing current user
     * counts as viewing someone else's list.
     */
    protected final boolean isMyHistory() {
        if (currentUser != null && owner != null &&
                currentUser.getUserId() != null && owner.getUserId() != null) {
            return currentUser.getUserId().equals(owner.getUserId());
        }
        return false;
    }

    public void init() {
        ExtensionsKt.register(this, true);
    }

    public abstract boolean hasMore();
    public abstract void loadMore();

    public void terminate() {
        ExtensionsKt.unregister(this);
    }

    protected final void notifyOnReachEnd(boolean isFinish) {
        if (onReachEndHandler != null) {
            onReachEndHandler.onReachEnd(isFinish);
        }
    }

    public interface OnReachEndHandler {
        void onReachEnd(boolean isFinish);
    }
}
