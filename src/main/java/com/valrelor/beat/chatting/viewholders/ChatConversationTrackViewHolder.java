/*
 * Holds the views of a chat row that shares a track. trackView is filled later by
 * TrackResultHandler, and because readTextView is private, only setReadStatus changes it.
 * isMyTrack and currentMessageId are set by binding code in this package.
 */
package com.valrelor.beat.chatting.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.friend.FeedStarTrackView;
import com.valrelor.beat.widgets.ProfileImageView;

public final class ChatConversationTrackViewHolder extends RecyclerView.ViewHolder implements IReadableChat {
    ProfileImageView profileIcon;
    TextView nameTextView;
    FeedStarTrackView trackView;
    private TextView readTextView;
    TextView timeTextView;

    boolean isMyTrack = false;
    long currentMessageId = 0L;

    public ChatConversationTrackViewHolder(View itemView) {
        super(itemView);

        profileIcon = (ProfileImageView) itemView.findViewById(R.id.view_chatting_conversation_track_profile_icon);
        nameTextView = (TextView) itemView.findViewById(R.id.view_chatting_conversation_track_username);
        trackView = (FeedStarTrackView) itemView.findViewById(R.id.view_chatting_conversation_track);
        readTextView = (TextView) itemView.findViewById(R.id.view_chatting_conversation_track_info_read_indicator);
        timeTextView = (TextView) itemView.findViewById(R.id.view_chatting_conversation_track_info_read_time);
    }

    @Override
    public final void setReadStatus(final boolean read) {
        // The read indicator appears only when the track was sent by the user and has been read.
        // Either condition being false hides it.
        if (read && isMyTrack) {
            readTextView.setVisibility(View.VISIBLE);
        } else {
            readTextView.setVisibility(View.GONE);
        }
    }
}
