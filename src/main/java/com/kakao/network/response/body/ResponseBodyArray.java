package com.kakao.network.response.body;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json 데이터의 top level JSONArray 를 wrapping
 * 내부 데이터 파싱에서 명시적 예외 처리를 위해 wrapping하는 것임
 */
@SuppressWarnings({ "WeakerAccess", "unused" })
public final class ResponseBodyArray {
    private final int statusCode;
    public final JSONArray jsonArray;

    static {
        new PrimitiveConverter<String>() {};
    }

    public ResponseBodyArray(int statusCode, JSONArray jsonArray) throws ResponseBody.ResponseBodyException {
        this.statusCode = statusCode;
        if (jsonArray == null) {
            throw new ResponseBody.ResponseBodyException();
        }
        this.jsonArray = jsonArray;
    }

    public abstract static class PrimitiveConverter<T> {
    }

    public final String getString(int pos) throws ResponseBody.ResponseBodyException {
        try {
            return (String) getOrThrow(pos);
        } catch (Exception e) {
            throw new ResponseBody.ResponseBodyException(e);
        }
    }

    public final long getLong(int pos) throws ResponseBody.ResponseBodyException {
        try {
            Object obj = getOrThrow(pos);
            if (obj instanceof Integer) {
                return ((Integer)obj).longValue();
            } else if (obj instanceof Long) {
                return (Long)obj;
            }
            throw new ResponseBody.ResponseBodyException();
        } catch (Exception e) {
            throw new ResponseBody.ResponseBodyException(e);
        }
    }

    private Object getOrThrow(int pos) {
        Object obj = null;
        try {
            obj = jsonArray.get(pos);
        } catch (JSONException e) {
            // skip
        }
        if (obj == null) {
            throw new NoSuchElementException();
        }
        return obj;
    }

    @Override
    public final String toString() {
        return jsonArray.toString();
    }

    /**
     * convert recursively
     * @return List<T> (Map or String or List ...)
     * @throws ResponseBody.ResponseBodyException
     */
    @SuppressWarnings("unchecked")
    public static <T> List<T> toList(ResponseBodyArray array) throws ResponseBody.ResponseBodyException {
        List<T> list = new ArrayList<T>();
        for (int i = 0; i < array.jsonArray.length(); i++) {
            Object obj = array.getOrThrow(i);
            T value;
            if (obj instanceof JSONArray) { // nested
                ResponseBodyArray nested = new ResponseBodyArray(array.statusCode, (JSONArray) obj);
                value = (T) toList(nested);
            } else if (obj instanceof JSONObject) { // nested
                ResponseBody nested = new ResponseBody(array.statusCode, (JSONObject) obj);
                value = (T) ResponseBody.toMap(nested);
            } else {
                value = (T) obj;
            }
            list.add(value);
        }
        return list;
    }
}
