// Stand-in for the Jiver chat SDK (com.dortarel.jia; its host cannot be had): one newline-framed
// command of the chat wire protocol: a 4-letter type followed by a JSON payload.
package com.dortarel.jia;

import com.google.gson.JsonObject;

public class Command {
    private final String type;
    private final JsonObject payload;

    public Command(String type, JsonObject payload) {
        this.type = type;
        this.payload = payload;
    }

    /** A keep-alive ping carrying the time it was made. */
    public static Command bPing() {
        JsonObject payload = new JsonObject();
        payload.addProperty("id", System.currentTimeMillis());
        return new Command("PING", payload);
    }

    public String encode() {
        return type + payload.toString() + "\n";
    }
}
