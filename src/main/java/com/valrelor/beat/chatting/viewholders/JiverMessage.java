/*
 * Wraps a chat message as a list entry, classifying it as text, track or mix and recording whether
 * it is the user's own and already read. Divider entries carry only a timestamp and leave mMessage
 * null, which the adapter checks before merging neighbours.
 */
package com.valrelor.beat.chatting.viewholders;

import android.text.TextUtils;

import com.valrelor.beat.helpers.JiverChattingHelper;
import com.dortarel.jia.model.Message;

import org.json.JSONException;
import org.json.JSONObject;

public final class JiverMessage {
    long dividerTime;
    public MESSAGE_TYPE mMessageType;
    public Message mMessage;
    public boolean isRead;
    boolean mIsMyMessage;

    public JiverMessage(Message message, long lastReadAt) {
        this(message);
        // Read when sent at or before lastReadAt, so a timestamp of 1000 with lastReadAt 1000
        // counts as read.
        isRead = message.getTimestamp() <= lastReadAt;
    }

    public JiverMessage(Message message) {
        mIsMyMessage = JiverChattingHelper.getInstance().isMyMessage(message.getSenderId());
        mMessageType = guessMessageType(message);
        mMessage = message;
        isRead = false;
    }

    /**
     * Divider entry: mMessage stays null and mIsMyMessage false.
     */
    public JiverMessage(long dividerTime) {
        this.dividerTime = dividerTime;
        mMessageType = MESSAGE_TYPE.DIVIDER;
    }

    /**
     * Non-empty data is parsed as JSON, and its _type value picks TRACK for "track" or MIX for
     * "mix". Empty data, malformed JSON, a missing key or any other value falls back to CHAT.
     */
    public static MESSAGE_TYPE guessMessageType(Message message) {
        String dataString = message.getData();
        boolean isTextMessage = TextUtils.isEmpty(dataString);

        if (!isTextMessage) {
            String type = null;
            try {
                JSONObject json = new JSONObject(dataString);
                type = json.get("_type").toString();
            } catch (NullPointerException | JSONException e) {
                e.printStackTrace();
            }

            if ("track".equals(type)) {
                return MESSAGE_TYPE.TRACK;
            } else if ("mix".equals(type)) {
                return MESSAGE_TYPE.MIX;
            }
        }

        return MESSAGE_TYPE.CHAT;
    }

    public enum MESSAGE_TYPE {
        CHAT, TRACK, MIX, DIVIDER
    }
}
