package com.valrelor.beat.chatting.viewholders;

import android.text.TextUtils;
import android.util.Log;

import com.valrelor.beat.api.MapperFactory;
import com.valrelor.beat.api.model.BeatModel;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Converts the beat models sent as chat message data to and from JSON, with the API's mapper.
 */
public final class ChatDataConverter {
    private static final String TAG = "ChatDataConverter";

    /**
     * The API's mapper, writing a model's kind once, as its type id: the model's own _type field
     * (null on models made here) would follow it, and the chat reads the last _type.
     */
    private static final ObjectMapper WRITER = MapperFactory.getMapper().copy().addMixIn(BeatModel.class, TypeIdOnly.class);

    @JsonIgnoreProperties("_type")
    private interface TypeIdOnly {
    }

    private ChatDataConverter() {
    }

    /** Returns the JSON of the model, or null when it can't be written. */
    public static String toJson(Object model) {
        if (model == null) {
            return null;
        }
        try {
            return WRITER.writeValueAsString(model);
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
