/*
 * A chat icon with an unread badge that opens chatting screens when tapped. init inflates the
 * layout and binds both views. initEvent must then be called to set up the badge and the click
 * target.
 */
package com.valrelor.beat.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valrelor.beat.R;
import com.valrelor.beat.chatting.ChattingConversationActivity;
import com.valrelor.beat.chatting.ChattingMainActivity;
import com.valrelor.beat.provider.contents.UserContent;

public class ChatButton extends RelativeLayout {

    private ImageView chatIcon;
    private UnreadChattingNotifyTextView unreadBadge;

    public ChatButton(Context context) {
        super(context);
        init(context);
    }

    public ChatButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ChatButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.view_chat_button, this);
        chatIcon = (ImageView) findViewById(R.id.view_chat_button_icon);
        unreadBadge = (UnreadChattingNotifyTextView) findViewById(R.id.view_chat_button_unread_badge);
    }

    public final void initEvent(final UserContent userContent, final boolean isMyBooth) {
        // The badge is forced hidden unless this is the viewer's own booth.
        unreadBadge.setForceHide(!isMyBooth);

        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the own booth, user is null and the tap opens the chatting main screen.
                // Otherwise the tap opens a conversation with userContent. If userContent is null,
                // it falls back to the main screen.
                final UserContent user = isMyBooth ? null : userContent;
                if(user != null) {
                    getContext().startActivity(ChattingConversationActivity.getChatActivity(getContext(), user, ""));
                    // overridePendingTransition exists only on Activity, so it is skipped for
                    // other contexts.
                    if(getContext() instanceof Activity) {
                        (((Activity) getContext())).overridePendingTransition(R.anim.slide_up, -1);
                    }
                } else {
                    final Context context = getContext();
                    context.startActivity(new Intent(context, ChattingMainActivity.class));
                    if(context instanceof Activity) {
                        ((Activity)context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
                    }
                }
            }
        });
    }

    public void setChatIconImageResource(int resId) {
        chatIcon.setImageResource(resId);
    }
}
