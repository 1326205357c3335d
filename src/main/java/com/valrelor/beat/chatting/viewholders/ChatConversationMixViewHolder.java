/*
 * Holds the views of a chat row that shares a mix. mixView is filled later by MixResultHandler,
 * and because readTextView is private, only setReadStatus changes it. isMyMix and currentMessageId
 * are set by binding code in this package.
 */
package com.valrelor.beat.chatting.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.friend.FeedMixView;
import com.valrelor.beat.widgets.ProfileImageView;

public final class ChatConversationMixViewHolder extends RecyclerView.ViewHolder implements IReadableChat {
    ProfileImageView profileIcon;
    TextView nameTextView;
    TextView timeTextView;
    FeedMixView mixView;
    private TextView readTextView;

    boolean isMyMix = false;
    long currentMessageId = 0L;

    public ChatConversationMixViewHolder(View itemView) {
        super(itemView);

        profileIcon = (ProfileImageView) itemView.findViewById(R.id.view_chatting_conversation_mix_profile_icon);
        nameTextView = (TextView) itemView.findViewById(R.id.view_chatting_conversation_mix_username);
        mixView = (FeedMixView) itemView.findViewById(R.id.view_chatting_conversation_mix);
        readTextView = (TextView) itemView.findViewById(R.id.view_chatting_conversation_mix_info_read_indicator);
        timeTextView = (TextView) itemView.findViewById(R.id.view_chatting_conversation_mix_info_read_time);
    }

    @Override
    public final void setReadStatus(final boolean read) {
        // The read indicator appears only when the mix was sent by the user and has been read.
        // Either condition being false hides it.
        if (read && isMyMix) {
            readTextView.setVisibility(View.VISIBLE);
        } else {
            readTextView.setVisibility(View.GONE);
        }
    }
}
