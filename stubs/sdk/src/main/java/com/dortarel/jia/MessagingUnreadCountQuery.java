// Stand-in for the Jiver chat SDK (com.dortarel.jia; its host cannot be had): counts the messages from
// others that the signed-in user has not read, over all of the user's messaging channels.
package com.dortarel.jia;

public class MessagingUnreadCountQuery {
    public interface MessagingUnreadCountQueryResult {
        void onResult(int count);

        void onError(Exception e);
    }

    MessagingUnreadCountQuery() {
    }

    public void get(final MessagingUnreadCountQueryResult result) {
        int found = 0;
        Exception failure = null;
        try {
            found = Jiver.unreadCount();
        } catch (JiverException e) {
            failure = e;
        }
        final int count = found;
        final Exception error = failure;
        Jiver.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (result == null) return;
                if (error != null) result.onError(error);
                else result.onResult(count);
            }
        });
    }
}
