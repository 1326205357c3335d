// Stand-in for the Jiver chat SDK (com.dortarel.jia): base of the items of a channel's message list.
package com.dortarel.jia.model;

public abstract class MessageModel {
    protected final long messageId;
    protected final long timestamp;

    protected MessageModel(long messageId, long timestamp) {
        this.messageId = messageId;
        this.timestamp = timestamp;
    }

    public long getMessageId() {
        return messageId;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
