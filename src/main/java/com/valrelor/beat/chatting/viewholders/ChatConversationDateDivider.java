/*
 * Row holder for a date divider that shows whatever date string the caller gives.
 */
package com.valrelor.beat.chatting.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.valrelor.beat.R;

public final class ChatConversationDateDivider extends RecyclerView.ViewHolder {
    private TextView dateTextView;

    public ChatConversationDateDivider(final View itemView) {
        super(itemView);
        dateTextView = (TextView) itemView.findViewById(R.id.view_chatting_conversation_date_divider_date_text);
    }

    /**
     * The text is shown as given; no date formatting happens here.
     */
    public final void setDateTextView(final String date) {
        dateTextView.setText(date);
    }
}
