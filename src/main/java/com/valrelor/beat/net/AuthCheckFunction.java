/*
 * Reduces a decoded auth response to a boolean, first saving its first preferred endpoint as the
 * API host.
 */
package com.valrelor.beat.net;

import com.valrelor.beat.concurrent.ChainFunction;
import com.valrelor.beat.preference.BeatPreference;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public final class AuthCheckFunction implements ChainFunction<Map<String, Object>, Boolean> {
	public AuthCheckFunction(NetworkSession networkSession) {
		//nop
	}

	@Override
	public Boolean call(Map<String, Object> complete) throws ExecutionException {
		if(complete != null) {
			Map<String, Object> auth = complete;
			List<String> endpoint = (List<String>) auth.get("prefer_endpoints");
			BeatPreference.setApiHost(endpoint.get(0));
		}
		// Null input gives false and leaves the host alone, while a map that lacks the user key
		// still changes the host before returning false.
		return complete != null && complete.get("authenticated_user") != null;
	}

}
