package com.valrelor.beat.chatting.viewholders;

import android.text.TextUtils;
import android.util.Log;

import com.valrelor.beat.api.MapperFactory;

/**
 * Converts the beat models sent as chat message data to and from JSON, with the API's mapper.
 */
public final class ChatDataConverter {
    private static final String TAG = "ChatDataConverter";

    private ChatDataConverter() {
    }

    /** Returns the JSON of the model, or null when it can't be written. */
    public static String toJson(Object model) {
        if (model == null) {
            return null;
        }
        try {
            return MapperFactory.getMapper().writeValueAsString(model);
        } catch (Exception e) {
            Log.e(TAG, "toJson failed", e);
            return null;
        }
    }

    /** Returns the model read from the JSON, or null when it can't be read. */
    public static <T> T toClass(String json, Class<T> type) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return MapperFactory.getMapper().readValue(json, type);
        } catch (Exception e) {
            Log.e(TAG, "toClass failed", e);
            return null;
        }
    }
}
