// Stand-in for the Jiver chat SDK (com.dortarel.jia; its host cannot be had): pages back through the
// messages of a channel, newest first.
package com.dortarel.jia;

import com.dortarel.jia.model.MessageModel;

import java.util.List;

public class MessageListQuery {
    public interface MessageListQueryResult {
        void onResult(List<MessageModel> messages);

        void onError(Exception e);
    }

    private final String channelUrl;

    MessageListQuery(String channelUrl) {
        this.channelUrl = channelUrl;
    }

    /** Up to limit messages older than the timestamp, newest first. */
    public void prev(long timestamp, int limit, final MessageListQueryResult result) {
        final List<MessageModel> messages;
        final Exception error;
        List<MessageModel> found = null;
        Exception failure = null;
        try {
            found = Jiver.messagesBefore(channelUrl, timestamp, limit);
        } catch (JiverException e) {
            failure = e;
        }
        messages = found;
        error = failure;
        Jiver.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result == null) return;
                if (error != null) result.onError(error);
                else result.onResult(messages);
            }
        });
    }
}
