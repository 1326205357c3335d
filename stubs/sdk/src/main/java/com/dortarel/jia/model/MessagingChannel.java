// Stand-in for the Jiver chat SDK (com.dortarel.jia): a 1:1 or group messaging
// channel as the service describes it in JSON: url, members, read times and message counts.
package com.dortarel.jia.model;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessagingChannel {
    public static class Member {
        private final String id;
        private final String name;

        Member(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }
    }

    private String url;
    private final List<Member> members = new ArrayList<Member>();
    private final Map<String, Long> readStatus = new HashMap<String, Long>();
    private long lastMessageTimestamp;
    private int messageCountSinceJoined;

    public static MessagingChannel build(JsonElement element) {
        JsonObject o = element.getAsJsonObject();
        MessagingChannel channel = new MessagingChannel();
        channel.url = o.get("channel_url").getAsString();
        JsonArray members = o.get("members").getAsJsonArray();
        for (int i = 0; i < members.size(); i++) {
            JsonObject m = members.get(i).getAsJsonObject();
            JsonElement name = m.get("name");
            channel.members.add(new Member(m.get("id").getAsString(), name == null || name.isJsonNull() ? null : name.getAsString()));
        }
        JsonObject read = o.get("read_status").getAsJsonObject();
        for (Map.Entry<String, JsonElement> entry : read.entrySet()) {
            channel.readStatus.put(entry.getKey(), entry.getValue().getAsLong());
        }
        channel.lastMessageTimestamp = o.get("last_message_ts").getAsLong();
        channel.messageCountSinceJoined = o.get("message_count_since_joined").getAsInt();
        return channel;
    }

    public String getUrl() {
        return url;
    }

    /** Members, the signed-in user first. */
    public List<Member> getMembers() {
        return Collections.unmodifiableList(members);
    }

    /** When the user last read this channel; 0 if never. */
    public long getLastReadMillis(String userId) {
        Long millis = readStatus.get(userId);
        return millis == null ? 0L : millis;
    }

    public long getLastMessageTimestamp() {
        return lastMessageTimestamp;
    }

    public int getMessageCountSinceJoined() {
        return messageCountSinceJoined;
    }
}
