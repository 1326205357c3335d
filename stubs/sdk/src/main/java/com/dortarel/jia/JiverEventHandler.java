// Stand-in for the Jiver chat SDK (com.dortarel.jia; its host cannot be had): events of the
// connected channel and of messaging channels.
package com.dortarel.jia;

import com.dortarel.jia.model.BroadcastMessage;
import com.dortarel.jia.model.Channel;
import com.dortarel.jia.model.FileLink;
import com.dortarel.jia.model.Message;
import com.dortarel.jia.model.MessagingChannel;
import com.dortarel.jia.model.ReadStatus;
import com.dortarel.jia.model.SystemMessage;
import com.dortarel.jia.model.TypeStatus;

public interface JiverEventHandler {
    void onConnect(Channel channel);

    void onError(int errorCode);

    void onChannelLeft(Channel channel);

    void onMessageReceived(Message message);

    void onSystemMessageReceived(SystemMessage systemMessage);

    void onBroadcastMessageReceived(BroadcastMessage broadcastMessage);

    void onFileReceived(FileLink fileLink);

    void onReadReceived(ReadStatus readStatus);

    void onTypeStartReceived(TypeStatus typeStatus);

    void onTypeEndReceived(TypeStatus typeStatus);

    void onAllDataReceived(Jiver.JiverDataType dataType, int count);

    void onMessageDelivery(boolean sent, String message, String data, String messageId);

    void onMessagingStarted(MessagingChannel channel);

    void onMessagingUpdated(MessagingChannel channel);

    void onMessagingEnded(MessagingChannel channel);

    void onAllMessagingEnded();

    void onMessagingHidden(MessagingChannel channel);

    void onAllMessagingHidden();
}
