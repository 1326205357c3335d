// Stand-in for the Kakao SDK: wraps a top-level JSONObject of a Kakao API response (the counterpart of
// the copied ResponseBodyArray).
package com.kakao.network.response.body;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class ResponseBody {
    private final int statusCode;
    private final JSONObject json;

    public ResponseBody(int statusCode, JSONObject json) throws ResponseBodyException {
        if (json == null) {
            throw new ResponseBodyException();
        }
        this.statusCode = statusCode;
        this.json = json;
    }

    /** Converts recursively: nested objects become maps, nested arrays lists. */
    public static Map<String, Object> toMap(ResponseBody body) throws ResponseBodyException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = body.json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = body.json.opt(key);
            if (value instanceof JSONObject) {
                value = toMap(new ResponseBody(body.statusCode, (JSONObject) value));
            } else if (value instanceof JSONArray) {
                value = ResponseBodyArray.toList(new ResponseBodyArray(body.statusCode, (JSONArray) value));
            }
            map.put(key, value);
        }
        return map;
    }

    public static class ResponseBodyException extends Exception {
        public ResponseBodyException() {
        }

        public ResponseBodyException(Exception cause) {
            super(cause);
        }
    }
}
