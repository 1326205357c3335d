/*
 * Lists channel comments, using one row layout for the current user's own comments and another for
 * everyone else's. afterAdded looks up each distinct commenter through UserResolver, which calls
 * back into onSuccess or onError. When every lookup has answered, the list is refreshed so rows
 * can show the fetched users. Each refresh also records a timestamp in lastNotifiedTime.
 */
package com.valrelor.beat.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valrelor.beat.api.model.RadioChannelComment;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.widgets.ChannelCommentView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ChannelCommentsAdapter extends BaseAdapter implements BaseResolver.AlbumListWithTotalCountResultHandler {
    private List<RadioChannelComment> comments;
    private Context context;
    private UserContent currentUser;
    /**
     * These count expected and answered user lookups. A refresh fires when the two are equal.
     */
    private int userQueryCount = 0;
    private int userQueried = 0;
    public String lastNotifiedTime;
    private Map<String, UserContent> prefetchedUser = new HashMap<String, UserContent>();

    public ChannelCommentsAdapter(Context context, List<RadioChannelComment> comments, UserContent user) {
        this.context = context;
        this.comments = comments;
        this.currentUser = user;
    }

    /**
     * Call this after the comment list changes. The Set collapses repeats, so a user with many
     * comments is looked up once. An empty list makes zero lookups, so no refresh comes from this
     * path.
     */
    public final void afterAdded() {
        Set<String> userIds = new HashSet<String>(comments.size());
        for (RadioChannelComment comment : comments) {
            userIds.add(comment.getUserId());
        }
        userQueryCount = userIds.size();
        userQueried = 0;

        UserResolver ur = UserResolver.create(context);
        for (String userId : userIds) {
            ur.getUser(userId, this);
        }
    }

    @Override
    public final int getCount() {
        return comments.size();
    }

    @Override
    public final Object getItem(int pos) {
        return getComment(pos);
    }

    private RadioChannelComment getComment(int pos) {
        return comments.get(pos);
    }

    @Override
    public final long getItemId(int pos) {
        return pos;
    }

    @Override
    public final int getViewTypeCount() {
        // There are two view types, 0 for the current user's comments and 1 for all others,
        // matching getItemViewType.
        return 2;
    }

    @Override
    public final int getItemViewType(int position) {
        RadioChannelComment comment = getComment(position);
        // Each null check sends the comment to type 1 rather than throwing.
        if (comment != null && currentUser != null && currentUser.getUserId() != null
                && currentUser.getUserId().equals(comment.getUserId())) {
            return 0;
        }
        return 1;
    }

    @Override
    public final View getView(int pos, View convertView, ViewGroup parent) {
        RadioChannelComment comment = getComment(pos);
        int viewType = getItemViewType(pos);

        if (convertView != null && !(convertView instanceof ChannelCommentView)) {
            convertView = null;
        }
        ChannelCommentView view = convertView == null ? new ChannelCommentView(context) : (ChannelCommentView) convertView;
        view.setChannelComment(viewType, comment);

        UserContent user;
        // A user attached to the comment wins. Otherwise the adapter uses the prefetched one,
        // which is null until its lookup succeeds.
        if (comment.getUser() != null) {
            user = comment.getUser();
        } else {
            user = prefetchedUser.get(comment.getUserId());
        }
        view.setUser(user);
        return view;
    }

    @Override
    public final void onError(Throwable e) {
        e.printStackTrace();
        // A failure still counts as an answer, so the refresh fires once the last lookup returns,
        // whether or not it succeeded.
        userQueried++;
        if (userQueried == userQueryCount) {
            notifyDataSetChanged();
        }
    }

    @Override
    public final void onSuccess(Object o) {
        UserContent user = (UserContent) o;
        prefetchedUser.put(user.getUserId(), user);
        userQueried++;
        // onError also advances userQueried, so a failed lookup does not block the refresh.
        if (userQueried == userQueryCount) {
            notifyDataSetChanged();
        }
    }

    @Override
    public final void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Stored as whole seconds minus 60. For example, 120,000 ms becomes 120 s and then "60".
        lastNotifiedTime = String.valueOf((System.currentTimeMillis() / 1000L) - 60);
    }
}
