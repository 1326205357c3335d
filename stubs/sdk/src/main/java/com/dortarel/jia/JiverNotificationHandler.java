// Stand-in for the Jiver chat SDK (com.dortarel.jia; its host cannot be had): notifications about
// messaging channels that are not the connected one.
package com.dortarel.jia;

import com.dortarel.jia.model.Mention;
import com.dortarel.jia.model.MessagingChannel;

public interface JiverNotificationHandler {
    void onMessagingChannelUpdated(MessagingChannel channel);

    void onMentionUpdated(Mention mention);
}
