/*
 * Wraps the Jiver chat client as a lazily created singleton. The first getInstance call
 * initialises Jiver with the app id resource and logs in the current user, whose encoded id is
 * kept for isMyMessage. The other methods each run an asynchronous request and report back through
 * a CompleteCallback or the default EventBus. The nested classes give empty listener
 * implementations for callers to extend.
 */
package com.valrelor.beat.helpers;

import android.support.annotation.Nullable;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.User;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.caches.CacheUtil;
import com.valrelor.beat.caches.cache.MessagableUsersCache;
import com.valrelor.beat.caches.expire.NeverExpire;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.dortarel.jia.Jiver;
import com.dortarel.jia.JiverEventHandler;
import com.dortarel.jia.JiverNotificationHandler;
import com.dortarel.jia.MessageListQuery;
import com.dortarel.jia.MessagingUnreadCountQuery;
import com.dortarel.jia.model.BroadcastMessage;
import com.dortarel.jia.model.Channel;
import com.dortarel.jia.model.FileLink;
import com.dortarel.jia.model.Mention;
import com.dortarel.jia.model.Message;
import com.dortarel.jia.model.MessageModel;
import com.dortarel.jia.model.MessagingChannel;
import com.dortarel.jia.model.ReadStatus;
import com.dortarel.jia.model.SystemMessage;
import com.dortarel.jia.model.TypeStatus;

import de.greenrobot.event.EventBus;

import java.util.List;

public final class JiverChattingHelper {
    /**
     * Public and mutable; getInstance creates it on first use while holding the class lock.
     */
    public static JiverChattingHelper instance;
    /**
     * Holds the encoded id of the user who was signed in when the singleton was built; being
     * final, it is not refreshed if the user changes later.
     */
    private final String currentUserId;

    public static synchronized JiverChattingHelper getInstance() {
        if (instance == null) {
            instance = new JiverChattingHelper();
        }

        return instance;
    }

    private JiverChattingHelper() {
        Jiver.init(BeatApp.getInstance().getResources().getString(R.string.jiver_app_id));

        final UserContent user = UserResolver.i(BeatApp.getInstance()).getCurrentUser();
        // With no signed-in user the id is left empty and the Jiver login is skipped.
        if (user == null) {
            currentUserId = "";
        } else {
            currentUserId = user.getUserEncodedId();
            Jiver.login(currentUserId, user.getName(), user.getPictureUrl());
        }
    }

    /**
     * Compares against the cached id; userId must not be null, since equals is called on it.
     */
    public final boolean isMyMessage(String userId) {
        return userId.equals(currentUserId);
    }

    /**
     * 메시지를 보낼수 있는 유저 리스트를 다시 받아와서 캐쉬한다.
     */
    public final void updateMessagableUsersCache(@Nullable final CompleteCallback<List<User>> callback) {
        // The service request is run through BeatApp.then, and its outcome lands in one of the two
        // overrides below.
        BeatApp.getInstance().then(new UserService(BeatApp.getInstance()).getMessagableUsers(), new CompleteCallback<List<User>>() {
            @Override
            protected void onSuccess(List<User> result) {
                // A non-null list replaces the cached entry under the key messagable.user with one
                // that never expires, while a null result drops the entry.
                if (result != null && result.size() >= 0) {
                    CacheUtil.getInstance().put("messagable.user", new MessagableUsersCache(result, NeverExpire.get()));
                } else {
                    CacheUtil.getInstance().remove("messagable.user");
                }

                // The caller's callback, if there is one, gets the same list with a null error.
                if (callback != null) {
                    callback.onComplete(result, null);
                }
            }

            @Override
            protected void onError(Throwable error) {
                // On failure the cache entry is removed so readers do not keep an outdated list,
                // and the caller receives a null result with the error.
                super.onError(error);
                CacheUtil.getInstance().remove("messagable.user");

                if (callback != null) {
                    callback.onComplete(null, error);
                }
            }
        });
    }

    public final void checkUnreadMessage() {
        // Asks Jiver for the unread messaging count and broadcasts it as an OnChatUnreadCountEvent
        // on the default EventBus.
        Jiver.queryMessagingUnreadCount().get(new MessagingUnreadCountQuery.MessagingUnreadCountQueryResult() {
            @Override
            public void onResult(int count) {
                Events.OnChatUnreadCountEvent event = new Events.OnChatUnreadCountEvent(count);
                EventBus.getDefault().post(event);
            }

            @Override
            public void onError(Exception e) {
                // A count of -1 marks failure, so subscribers can tell it apart from a real count
                // of zero.
                EventBus.getDefault().post(new Events.OnChatUnreadCountEvent(-1));
            }
        });
    }

    /**
     * Empty result handler; a subclass can override only the callback it needs.
     */
    public static class SimpleMessageListQuery implements MessageListQuery.MessageListQueryResult {
        @Override
        public void onResult(List<MessageModel> channels) {
        }

        @Override
        public void onError(Exception e) {
        }
    }

    /**
     * No-op notification handler for callers that react to only some updates.
     */
    public static class SimpleJiverNotificationHandler implements JiverNotificationHandler {
        @Override
        public void onMessagingChannelUpdated(MessagingChannel channel) {
        }

        @Override
        public void onMentionUpdated(Mention mention) {
        }
    }

    /**
     * Every Jiver event callback is left empty, so subclasses override just the events they care
     * about.
     */
    public static class SimpleJiverEventHandler implements JiverEventHandler {
        @Override public void onConnect(Channel channel) { }
        @Override public void onError(int errorCode) { }
        @Override public void onChannelLeft(Channel channel) { }
        @Override public void onMessageReceived(Message message) { }
        @Override public void onSystemMessageReceived(SystemMessage systemMessage) { }
        @Override public void onBroadcastMessageReceived(BroadcastMessage broadcastMessage) { }
        @Override public void onFileReceived(FileLink fileLink) { }
        @Override public void onReadReceived(ReadStatus readStatus) { }
        @Override public void onTypeStartReceived(TypeStatus typeStatus) { }
        @Override public void onTypeEndReceived(TypeStatus typeStatus) { }
        @Override public void onAllDataReceived(Jiver.JiverDataType dataType, int count) { }
        @Override public void onMessageDelivery(boolean sent, String message, String data, String userId) { }

        // Messaging
        @Override public void onMessagingStarted(MessagingChannel channel) { }
        @Override public void onMessagingUpdated(MessagingChannel channel) { }
        @Override public void onMessagingEnded(MessagingChannel channel) { }
        @Override public void onAllMessagingEnded() { }
        @Override public void onMessagingHidden(MessagingChannel channel) { }
        @Override public void onAllMessagingHidden() { }

    }

}
