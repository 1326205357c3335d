/*
 * Holds the views of one text chat row, plus flags that binding code in this package sets
 * directly: whether the message is the user's own, whether it is merged with a neighbour, and
 * whether read status is hidden. isMergable decides whether two adjacent messages may be grouped.
 * setReadStatus uses the flags to choose which of the two read indicators, if any, to show.
 */
package com.valrelor.beat.chatting.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.utils.TimeUtil;
import com.valrelor.beat.widgets.ProfileImageView;

public final class ChatConversationChattingViewHolder extends RecyclerView.ViewHolder implements IReadableChat {
    ProfileImageView profileIcon;
    TextView nameTextView;
    TextView chattingTextView;
    private TextView readTextView;
    private TextView mergedReadTextView;
    TextView timeTextView;

    boolean isMyMessage = false;
    boolean isMergedMessage = false;
    boolean hideReadStatus = false;
    long currentMessageId = 0L;

    JiverMessage currentMessage;

    public ChatConversationChattingViewHolder(final View itemView) {
        super(itemView);
        profileIcon = (ProfileImageView) itemView.findViewById(R.id.view_chatting_conversation_chat_profile_icon);
        nameTextView = (TextView) itemView.findViewById(R.id.view_chatting_conversation_chat_username);
        chattingTextView = (TextView) itemView.findViewById(R.id.view_chatting_conversation_chat_text);
        readTextView = (TextView) itemView.findViewById(R.id.view_chatting_conversation_chat_info_read_indicator);
        mergedReadTextView = (TextView) itemView.findViewById(R.id.view_chatting_conversation_chat_info_read_indicator_merged);
        timeTextView = (TextView) itemView.findViewById(R.id.view_chatting_conversation_chat_info_read_time);
    }

    /**
     * Returns true only when both messages are CHAT, share a sender and are at most 10 minutes
     * apart. The parameter hides the field of the same name. nextMessage and its mMessage must be
     * non-null.
     */
    boolean isMergable(JiverMessage currentMessage, JiverMessage nextMessage) {
        if (currentMessage.mMessage == null) {
            return false;
        }

        // elapsed time counted in minutes (60000 ms units)
        if (TimeUtil.getElapsedTimeBetween(currentMessage.mMessage.getTimestamp(), nextMessage.mMessage.getTimestamp(), 60000) > 10) {
            return false;
        }

        boolean isChatMessage = JiverMessage.MESSAGE_TYPE.CHAT.equals(nextMessage.mMessageType) && JiverMessage.MESSAGE_TYPE.CHAT.equals(currentMessage.mMessageType);

        boolean hasSameSender = currentMessage.mMessage.hasSameSender(nextMessage.mMessage);
        return isChatMessage && hasSameSender;
    }

    @Override
    public final void setReadStatus(final boolean read) {
        // Shows at most one indicator, and only for the user's own read message: the merged
        // indicator if the row is merged, else the regular one. hideReadStatus hides both.
        if (read && isMyMessage) {
            mergedReadTextView.setVisibility(isMergedMessage && !hideReadStatus ? View.VISIBLE : View.GONE);
            readTextView.setVisibility(!isMergedMessage && !hideReadStatus ? View.VISIBLE : View.GONE);
        } else {
            mergedReadTextView.setVisibility(View.GONE);
            readTextView.setVisibility(View.GONE);
        }
    }
}
