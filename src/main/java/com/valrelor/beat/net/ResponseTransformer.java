/*
 * Names the ways a response body can become a result and supplies the static conversion for each;
 * RequestCallable switches on the chosen constant and calls the matching method. Beat responses
 * and maps are parsed with the shared Jackson mapper from MapperFactory, and TO_JSON uses
 * org.json. TO_STRING returns the text unchanged, and TO_HTTP_CODE returns the status while
 * ignoring the body.
 */
package com.valrelor.beat.net;

import com.valrelor.beat.api.MapperFactory;
import com.valrelor.beat.api.responses.BeatCollectionResponse;
import com.valrelor.beat.api.responses.BeatSingleResponse;
import com.fasterxml.jackson.databind.type.TypeFactory;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public enum ResponseTransformer {

	TO_BEAT_SINGLE,
	TO_BEAT_COLLECTION,
	TO_MAP,
	TO_JSON,
	TO_STRING,
	TO_HTTP_CODE

	;

	public static BeatSingleResponse toBeatSingle(String data) throws IOException {
		return MapperFactory.getMapper().readValue(data, BeatSingleResponse.class);
	}

	public static BeatCollectionResponse toBeatCollection(String data) throws IOException {
		return MapperFactory.getMapper().readValue(data, BeatCollectionResponse.class);
	}

	public static String toString(String data) {
		return data;
	}

	public static int toHttpCode(int code) {
		return code;
	}

	public static JSONObject toJson(String data) throws JSONException {
		return new JSONObject(data);
	}

	public static Map<String, Object> toMap(String data) throws IOException {
		return (Map<String,Object>)MapperFactory.getMapper().readValue(
				data, 
				TypeFactory.defaultInstance().constructMapType(HashMap.class, String.class, Object.class));
	}

}
