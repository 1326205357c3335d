// Stand-in for the Jiver chat SDK (com.dortarel.jia; its host cannot be had): a small in-process chat
// service. Signing in and connecting succeed; messaging channels and their messages are kept in memory
// for the process; a sent message is stored in its channel and handed to the event handler; message
// lists, channel lists and unread counts are computed from what was sent. Callbacks run on the main thread.
package com.dortarel.jia;

import android.os.Handler;
import android.os.Looper;

import com.dortarel.jia.model.Channel;
import com.dortarel.jia.model.Message;
import com.dortarel.jia.model.MessageModel;
import com.dortarel.jia.model.MessagingChannel;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Jiver {
    public static boolean DEBUG = false;

    /** Error codes reported through onError and JiverException. */
    static final int ERROR_NOT_LOGGED_IN = 400100;
    static final int ERROR_CHANNEL_NOT_FOUND = 400201;

    public enum JiverDataType {
        MESSAGE, SYSTEM_MESSAGE, BROADCAST_MESSAGE, FILE_LINK
    }

    /** A stored messaging channel. */
    private static final class ChannelState {
        final String url;
        final List<String> memberIds = new ArrayList<String>();
        final List<Message> messages = new ArrayList<Message>();
        final Map<String, Long> lastRead = new HashMap<String, Long>();
        final Map<String, Long> joinedAt = new HashMap<String, Long>();

        ChannelState(String url) {
            this.url = url;
        }
    }

    /** A known user: id, name and picture. */
    private static final class UserState {
        final String id;
        String name;
        String imageUrl;

        UserState(String id) {
            this.id = id;
        }
    }

    private static final Object lock = new Object();
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    private static final Map<String, ChannelState> channels = new LinkedHashMap<String, ChannelState>();
    private static final Map<String, UserState> users = new HashMap<String, UserState>();

    private static final JiverClient client = new JiverClient();

    private static String appId;
    private static UserState currentUser;
    private static boolean connected;
    private static String joinedChannelUrl;
    private static long lastTimestamp;
    private static long lastMessageId;
    private static JiverEventHandler eventHandler;
    private static JiverNotificationHandler notificationHandler;

    public static void init(String applicationId) {
        synchronized (lock) {
            appId = applicationId;
        }
    }

    public static void login(String userId, String nickname, String imageUrl) {
        synchronized (lock) {
            UserState user = user(userId);
            user.name = nickname;
            user.imageUrl = imageUrl;
            currentUser = user;
        }
    }

    public static void setEventHandler(JiverEventHandler handler) {
        synchronized (lock) {
            eventHandler = handler;
        }
    }

    public static void registerNotificationHandler(JiverNotificationHandler handler) {
        synchronized (lock) {
            notificationHandler = handler;
        }
    }

    /** Sets the channel that the next connect opens. */
    public static void join(String channelUrl) {
        synchronized (lock) {
            joinedChannelUrl = channelUrl;
        }
    }

    /** Opens the connection; with a joined channel, onConnect reports it. */
    public static void connect() {
        final String url;
        synchronized (lock) {
            if (currentUser == null) {
                postError(ERROR_NOT_LOGGED_IN);
                return;
            }
            connected = true;
            url = joinedChannelUrl != null && joinedChannelUrl.length() > 0 && channels.containsKey(joinedChannelUrl)
                    ? joinedChannelUrl : null;
        }
        if (url != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JiverEventHandler handler = eventHandler();
                    if (handler != null) handler.onConnect(new Channel(url));
                }
            });
        }
    }

    /** Closes the connection and leaves the joined channel. */
    public static void disconnect() {
        synchronized (lock) {
            connected = false;
            joinedChannelUrl = null;
        }
    }

    /** Opens (or reopens) the 1:1 messaging channel with the user. */
    public static void startMessaging(String userId) {
        ChannelState channel;
        synchronized (lock) {
            if (currentUser == null) {
                postError(ERROR_NOT_LOGGED_IN);
                return;
            }
            channel = null;
            for (ChannelState c : channels.values()) {
                if (c.memberIds.size() == 2 && c.memberIds.contains(currentUser.id) && c.memberIds.contains(userId)) {
                    channel = c;
                    break;
                }
            }
            if (channel == null) {
                channel = new ChannelState("jia_messaging_" + UUID.randomUUID());
                long now = nextTimestamp();
                addMember(channel, currentUser.id, now);
                addMember(channel, userId, now);
                channels.put(channel.url, channel);
            }
        }
        postMessagingStarted(channel);
    }

    /** Opens an existing messaging channel of the signed-in user. */
    public static void joinMessaging(String channelUrl) {
        ChannelState channel;
        synchronized (lock) {
            if (currentUser == null) {
                postError(ERROR_NOT_LOGGED_IN);
                return;
            }
            channel = channels.get(channelUrl);
            if (channel == null || !channel.memberIds.contains(currentUser.id)) {
                postError(ERROR_CHANNEL_NOT_FOUND);
                return;
            }
        }
        postMessagingStarted(channel);
    }

    /** Marks every message of the channel as read by the signed-in user. */
    public static void markAsRead(String channelUrl) {
        synchronized (lock) {
            ChannelState channel = channels.get(channelUrl);
            if (channel == null || currentUser == null) return;
            long last = channel.messages.isEmpty() ? 0L : channel.messages.get(channel.messages.size() - 1).getTimestamp();
            Long read = channel.lastRead.get(currentUser.id);
            if (read == null || read < last) channel.lastRead.put(currentUser.id, last);
        }
    }

    public static void send(String message) {
        sendWithData(message, "");
    }

    /** Sends a message with data to the joined channel. */
    public static void sendWithData(final String message, final String data) {
        final Message sent;
        final MessagingChannel updated;
        synchronized (lock) {
            ChannelState channel = joinedChannelUrl == null ? null : channels.get(joinedChannelUrl);
            if (!connected || currentUser == null || channel == null) {
                sent = null;
                updated = null;
            } else {
                long now = nextTimestamp();
                sent = new Message(++lastMessageId, now, channel.url, currentUser.id, currentUser.name, currentUser.imageUrl,
                        message, data);
                channel.messages.add(sent);
                channel.lastRead.put(currentUser.id, now);
                updated = MessagingChannel.build(toJson(channel, currentUser.id));
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JiverEventHandler handler = eventHandler();
                if (sent == null) {
                    if (handler != null) handler.onMessageDelivery(false, message, data, null);
                    return;
                }
                if (handler != null) {
                    handler.onMessageReceived(sent);
                    handler.onMessageDelivery(true, message, data, String.valueOf(sent.getMessageId()));
                }
                JiverNotificationHandler notification = notificationHandler();
                if (notification != null) notification.onMessagingChannelUpdated(updated);
            }
        });
    }

    /** Typing status goes to the other members; none of them is in this process. */
    public static void typeStart() {
    }

    public static void typeEnd() {
    }

    public static MessageListQuery queryMessageList(String channelUrl) {
        return new MessageListQuery(channelUrl);
    }

    /** Pages through the signed-in user's messaging channels that have messages. */
    public static MessagingChannelListQuery queryMessagingChannelList() {
        return new MessagingChannelListQuery(client);
    }

    public static MessagingUnreadCountQuery queryMessagingUnreadCount() {
        return new MessagingUnreadCountQuery();
    }

    static List<MessageModel> messagesBefore(String channelUrl, long timestamp, int limit) throws JiverException {
        synchronized (lock) {
            ChannelState channel = channels.get(channelUrl);
            if (channel == null) throw new JiverException(ERROR_CHANNEL_NOT_FOUND, "No channel " + channelUrl);
            List<MessageModel> found = new ArrayList<MessageModel>();
            for (int i = channel.messages.size() - 1; i >= 0 && found.size() < limit; i--) {
                Message m = channel.messages.get(i);
                if (m.getTimestamp() < timestamp) found.add(m);
            }
            return found;
        }
    }

    static int unreadCount() throws JiverException {
        synchronized (lock) {
            if (currentUser == null) throw new JiverException(ERROR_NOT_LOGGED_IN, "Not logged in");
            int count = 0;
            for (ChannelState channel : channels.values()) {
                if (!channel.memberIds.contains(currentUser.id)) continue;
                Long read = channel.lastRead.get(currentUser.id);
                for (Message m : channel.messages) {
                    if (!currentUser.id.equals(m.getSenderId()) && (read == null || m.getTimestamp() > read)) count++;
                }
            }
            return count;
        }
    }

    static void runOnUiThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private static JiverEventHandler eventHandler() {
        synchronized (lock) {
            return eventHandler;
        }
    }

    private static JiverNotificationHandler notificationHandler() {
        synchronized (lock) {
            return notificationHandler;
        }
    }

    private static UserState user(String id) {
        UserState user = users.get(id);
        if (user == null) {
            user = new UserState(id);
            users.put(id, user);
        }
        return user;
    }

    private static void addMember(ChannelState channel, String userId, long now) {
        user(userId);
        channel.memberIds.add(userId);
        channel.joinedAt.put(userId, now);
    }

    /** Strictly increasing timestamps, so message order is kept within one millisecond. */
    private static long nextTimestamp() {
        long now = System.currentTimeMillis();
        lastTimestamp = now > lastTimestamp ? now : lastTimestamp + 1;
        return lastTimestamp;
    }

    private static void postError(final int code) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JiverEventHandler handler = eventHandler();
                if (handler != null) handler.onError(code);
            }
        });
    }

    private static void postMessagingStarted(ChannelState channel) {
        final MessagingChannel snapshot;
        synchronized (lock) {
            snapshot = MessagingChannel.build(toJson(channel, currentUser.id));
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                JiverEventHandler handler = eventHandler();
                if (handler != null) handler.onMessagingStarted(snapshot);
            }
        });
    }

    /** The channel as the viewer sees it, members listed viewer first. */
    private static JsonObject toJson(ChannelState channel, String viewerId) {
        JsonObject o = new JsonObject();
        o.addProperty("channel_url", channel.url);
        JsonArray members = new JsonArray();
        List<String> ids = new ArrayList<String>(channel.memberIds);
        if (ids.remove(viewerId)) ids.add(0, viewerId);
        for (String id : ids) {
            UserState user = user(id);
            JsonObject m = new JsonObject();
            m.addProperty("id", user.id);
            m.addProperty("name", user.name);
            m.addProperty("image", user.imageUrl);
            members.add(m);
        }
        o.add("members", members);
        JsonObject read = new JsonObject();
        for (Map.Entry<String, Long> entry : channel.lastRead.entrySet()) {
            read.addProperty(entry.getKey(), entry.getValue());
        }
        o.add("read_status", read);
        long last = channel.messages.isEmpty() ? 0L : channel.messages.get(channel.messages.size() - 1).getTimestamp();
        o.addProperty("last_message_ts", last);
        Long joined = channel.joinedAt.get(viewerId);
        int count = 0;
        for (Message m : channel.messages) {
            if (joined == null || m.getTimestamp() >= joined) count++;
        }
        o.addProperty("message_count_since_joined", count);
        return o;
    }

    /** The service's API client: pages of the signed-in user's messaging channels. */
    public static class JiverClient {
        private boolean cancelled;

        JiverClient() {
        }

        /**
         * One page of channels, newest activity first, as {"token", "next", "channels"}. The token is
         * the time the listing began, so later pages see the same channels; next is 0 on the last page.
         */
        public void messagingList_v2(String token, int page, int limit, boolean showEmpty,
                final APIClient.APIClientEventHandler handler) {
            JsonObject result = null;
            JiverException error = null;
            synchronized (lock) {
                cancelled = false;
                if (currentUser == null) {
                    error = new JiverException(ERROR_NOT_LOGGED_IN, "Not logged in");
                } else {
                    long since = token == null || token.length() == 0 ? nextTimestamp() : Long.parseLong(token);
                    List<ChannelState> mine = new ArrayList<ChannelState>();
                    for (ChannelState c : channels.values()) {
                        Long joined = c.joinedAt.get(currentUser.id);
                        if (joined != null && joined <= since && (showEmpty || !c.messages.isEmpty())) mine.add(c);
                    }
                    Collections.sort(mine, new Comparator<ChannelState>() {
                        @Override
                        public int compare(ChannelState a, ChannelState b) {
                            long la = a.messages.isEmpty() ? 0L : a.messages.get(a.messages.size() - 1).getTimestamp();
                            long lb = b.messages.isEmpty() ? 0L : b.messages.get(b.messages.size() - 1).getTimestamp();
                            return la == lb ? 0 : (la < lb ? 1 : -1);
                        }
                    });
                    int from = Math.max(0, (page - 1) * limit);
                    int to = Math.min(mine.size(), from + limit);
                    JsonArray list = new JsonArray();
                    for (int i = from; i < to; i++) list.add(toJson(mine.get(i), currentUser.id));
                    result = new JsonObject();
                    result.addProperty("token", String.valueOf(since));
                    result.addProperty("next", to < mine.size() ? page + 1 : 0);
                    result.add("channels", list);
                }
            }
            final JsonObject response = result;
            final JiverException e = error;
            runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (lock) {
                        if (cancelled) return;
                    }
                    handler.onResult(response, e);
                }
            });
        }

        public void messagingListCancel() {
            synchronized (lock) {
                cancelled = true;
            }
        }

        public void runOnUIThread(Runnable runnable) {
            Jiver.runOnUiThread(runnable);
        }
    }
}
