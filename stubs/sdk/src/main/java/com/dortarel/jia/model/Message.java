// Stand-in for the Jiver chat SDK (com.dortarel.jia): a user message: text and optional JSON data, with its sender.
package com.dortarel.jia.model;

public class Message extends MessageModel {
    private final String channelUrl;
    private final String senderId;
    private final String senderName;
    private final String senderImageUrl;
    private final String message;
    private final String data;

    public Message(long messageId, long timestamp, String channelUrl, String senderId, String senderName,
            String senderImageUrl, String message, String data) {
        super(messageId, timestamp);
        this.channelUrl = channelUrl;
        this.senderId = senderId;
        this.senderName = senderName;
        this.senderImageUrl = senderImageUrl;
        this.message = message;
        this.data = data;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getSenderImageUrl() {
        return senderImageUrl;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public boolean hasSameSender(Message other) {
        return other != null && senderId != null && senderId.equals(other.senderId);
    }
}
