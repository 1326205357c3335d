/*
 * Builds the app's HTTP calls to the API host, dispatches them and wraps their replies in futures.
 * authenticate posts a password grant and, once the reply arrives, stores the bearer token that
 * later requests carry in their Authorization header, so it should finish before calls that need a
 * signed-in user. Each request helper resolves a relative path through getUrl against the host
 * settings in config, fills a fresh Request with method, URL, token, payload and optional headers,
 * and hands it to RequestDispatcher. The registerBy method chosen fixes the reply shape: a JSON
 * map, an Integer, or a single or collection model response. The many public verbs only fix the
 * method, the payload and that shape.
 */
package com.valrelor.beat.net;

import android.content.Context;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.BeatSecurity;
import com.valrelor.beat.BeatSecurityFactory;
import com.valrelor.beat.api.model.BeatModel;
import com.valrelor.beat.api.responses.BeatCollectionResponse;
import com.valrelor.beat.api.responses.BeatSingleResponse;
import com.valrelor.beat.api.services.session.SessionConfiguration;
import com.valrelor.beat.api.services.session.UnsupportedTokenTypeException;
import com.valrelor.beat.concurrent.ChainFunction;
import com.valrelor.beat.concurrent.FutureChain;
import com.valrelor.beat.preference.BeatPreference;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public final class NetworkSession {
	/**
	 * Process-wide flag shared by all instances, read and written only inside setBlocked under the
	 * class lock.
	 */
	private static boolean sessionBlocked = false;
	/**
	 * Passed to every Request this session builds.
	 */
	public Context context;
	/**
	 * Must be set before any request, since getUrl reads its scheme and host fields.
	 */
	public Config config;
	/**
	 * Null until authenticate succeeds, and cleared again when a reply has an unsupported token
	 * type. Each request built afterwards sends it as a bearer Authorization header, and ping also
	 * puts it in the query string.
	 */
	public String token;
	/**
	 * Extra values for requests; authenticate adds a device_purge_id form field when that key is
	 * present.
	 */
	public Map<String, Object> tagMap = new HashMap<String, Object>();
	
	public final Config getConfig() {
		return config;
	}
	
	public final String getToken() {
		return token;
	}
	
	/**
	 * Snapshot of the host settings copied from a SessionConfiguration.
	 */
	public static final class Config {
		public final String clientId;
		public final String hostname;
		public final boolean secure;
		/**
		 * Host used instead of hostname for any path containing "v1/collect"; see getUrl.
		 */
		final String logCentreHostName;

		public Config(SessionConfiguration configuration) {
			clientId = configuration.clientId;
			hostname = configuration.hostName;
			secure = configuration.enableSsl;
			logCentreHostName = configuration.logCentreHostName;
		}
		
		public final String getClientId() {
			return clientId;
		}
	}
	
	public final Future<Boolean> authenticate(String username, String password) {
		List<NameValuePair> params;
		HttpEntity postEntity = null;
		BeatSecurity sec = BeatSecurityFactory.createInstance(BeatApp.getInstance());

		String deviceId = null;
		try {
			// An unsupported device stops sign-in here with an IllegalStateException, before any
			// request is built.
			deviceId = sec.getDeviceUniqueIdForAPI();
		} catch (BeatSecurity.UnsupportedDeviceException e) {
			throw new IllegalStateException(e);
		}
		
		// Form body of the password grant; the device id is sent both raw and as a signature made
		// from it.
		params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("grant_type", "password"));
        params.add(new BasicNameValuePair("client_id", config.clientId));
        params.add(new BasicNameValuePair("username", username));
        params.add(new BasicNameValuePair("password", password));
        params.add(new BasicNameValuePair("device_id", deviceId));
		params.add(new BasicNameValuePair("device_model", BeatSecurity.getModelName()));
		params.add(new BasicNameValuePair("device_sig", BeatSecurity.createSignature(deviceId)));
		final String PURGE_KEY = "device_purge_id";
		
		// This is a containment check, not a null check: a key mapped to null is still sent, as
		// the text "null" produced by String.valueOf.
		if (tagMap.containsKey(PURGE_KEY)) {
	        params.add(new BasicNameValuePair(PURGE_KEY, String.valueOf(tagMap.get(PURGE_KEY))));
		}
        
		// grant_type and client_id travel in the query string as well as in the form body.
		String url = "/1/oauth/access_token?grant_type=password&client_id=" + config.clientId;
        try {
			postEntity = new UrlEncodedFormEntity(params, "utf-8");
		} catch (UnsupportedEncodingException e) {}

		// Any token still held from an earlier sign-in is attached too, because requestJson always
		// calls setAuthorization.
		Future<Map<String, Object>> result = this.requestJson("POST", url, postEntity, Request.Priority.HIGH);
		// The function below turns the reply map into the Boolean result and, as a side effect,
		// sets or clears the shared token.
		return new FutureChain<Map<String, Object>, Boolean>(result, new ChainFunction<Map<String, Object>, Boolean>() {
			@Override
			public Boolean call(Map<String, Object> params) throws ExecutionException {
				String tokenType = (String)params.get("token_type");
				// The comparison ignores case, so "Bearer" and "BEARER" pass; any other type
				// clears the token and fails with an ExecutionException wrapping
				// UnsupportedTokenTypeException.
				if (!tokenType.equalsIgnoreCase("bearer")) { 
					String message = "\""+ tokenType + "\" isn't a supported OAuth2 token type";
					token = null;
					throw new ExecutionException(message, new UnsupportedTokenTypeException(message));
				}
				token = params.get("access_token").toString();
				
				// The result is only ever true; failures surface as exceptions rather than as
				// false.
				return new Boolean(true);
			}});
	}
	
	/* Blocks or unblocks all sessions; returns false if already blocked. */
	public static synchronized boolean setBlocked(boolean blocked) {
		boolean ret = true;
		// Only a repeat block fails, and unblocking always returns true, so this works as a
		// test-and-set: setBlocked(true) gives true, a second setBlocked(true) gives false, and
		// after setBlocked(false) the next block gives true again.
		if (blocked && sessionBlocked) {
			ret = false;
		} else {
			sessionBlocked = blocked;
			ret = true;
		}
		return ret;
	}
	
	public final Future<Map<String, Object>> ping() {
		if (BeatApp.isDevBuild()) { Log.i("beat.api", "access token: "+ token ); }
		// Example: in a global test with country KR and token abc the path becomes
		// /ping/?_country_code=KR&access_token=abc.
		StringBuilder url = new StringBuilder("/ping/?");
		if(BeatPreference.isGlobalTest()) {
			url.append("_country_code=");
			url.append(BeatPreference.getTestUserCountry());
			url.append("&");
		}
		url.append("access_token=");
		url.append(token);
		// The token also goes in the Authorization header, set inside requestJson.
		return getJson(url.toString(), Request.Priority.NORMAL);
	}
	
	public final String getUrl(String relativeUrl) {
		return String.format("%s%s%s", this.config.secure ? "https://" : "http://", relativeUrl.contains("v1/collect") ? this.config.logCentreHostName : this.config.hostname, relativeUrl);
	}
	
	private Future<Map<String, Object>> requestJson(String method, String relativeUrl, Object postObject, int prority) {
		return requestJson(method, relativeUrl, null, postObject, prority);
	}
	
	private Future<Map<String, Object>> requestJson(String method, String relativeUrl, Map<String, String> customHeader, Object postObject, int prority) {
		// A new Request starts with fresh default headers, so values added below sit on top of
		// them.
		Request req = new Request(this.context);
		req.setMethod(method);
		req.setUrl(this.getUrl(relativeUrl));
		// Skipped when the token is null or empty, which leaves the request without an
		// Authorization header.
		req.setAuthorization(this.token);
		req.payload = postObject;
		// Custom headers go in last, so a key that matches a default header or Authorization
		// replaces it.
		if(customHeader != null) {
			Iterator<String> i = customHeader.keySet().iterator();
			while(i.hasNext()) {
				String key = i.next();
				req.addHeader(key, customHeader.get(key));
			}
		}
		return RequestDispatcher.registerByMap(req);
	}

	/**
	 * Builds the request the same way as requestJson but registers it through registerByHttpCode,
	 * whose future yields an Integer instead of a map.
	 */
	public final Future<Integer> requestHttpCode(String method, String relativeUrl, Map<String, String> customHeader, Object postObject, int prority) {
		Request req = new Request(this.context);
		req.setMethod(method);
		req.setUrl(this.getUrl(relativeUrl));
		req.setAuthorization(this.token);
		req.payload = postObject;
		if(customHeader != null) {
			Iterator<String> i = customHeader.keySet().iterator();
			while(i.hasNext()) {
				String key = i.next();
				req.addHeader(key, customHeader.get(key));
			}
		}
		return RequestDispatcher.registerByHttpCode(req);
	}
	
	/**
	 * Unlike requestJson, takes no custom headers; the reply comes back as a single-model
	 * response.
	 */
	private <T extends BeatModel> Future<BeatSingleResponse<T>> requestBeatAsSingle(String method, String relativeUrl, Object postObject, int prority) {
		Request req = new Request(this.context);
		req.setMethod(method);
		req.setUrl(this.getUrl(relativeUrl));
		req.setAuthorization(this.token);
		req.payload = postObject;
		
		return RequestDispatcher.registerByBeatSingle(req);
	}
	
	/**
	 * Same request building as requestBeatAsSingle, but the reply comes back as a collection
	 * response.
	 */
	public final <T extends BeatModel> Future<BeatCollectionResponse<T>> requestBeatAsCollection(String method, String relativeUrl, Object postObject, int prority) {
		Request req = new Request(this.context);
		req.setMethod(method);
		req.setUrl(this.getUrl(relativeUrl));
		req.setAuthorization(this.token);
		req.payload = postObject;
		
		return RequestDispatcher.registerByBeatCollection(req);
	}
	
	public final <T extends BeatModel> Future<BeatSingleResponse<T>> getBeatAsSingle(String relativeUrl, int priority) {
		return requestBeatAsSingle("GET", relativeUrl, null, priority);
	}
	
	public final <T extends BeatModel> Future<BeatCollectionResponse<T>> getBeat(String relativeUrl, int priority) {
		return requestBeatAsCollection("GET", relativeUrl, null, priority);
	}
	
	public final <T extends BeatModel> Future<BeatSingleResponse<T>> putBeatAsSingle(String url, int priority) {
		return requestBeatAsSingle("PUT", url, null, priority);
	}
	
	public final <T extends BeatModel> Future<BeatSingleResponse<T>> postBeatAsSingle(String url) {
		return requestBeatAsSingle("POST", url, null, Request.Priority.NORMAL);
	}
	
	public final <T extends BeatModel> Future<BeatCollectionResponse<T>> postBeat(String relativeUrl, int priority) {
		return requestBeatAsCollection("POST", relativeUrl, null, priority);
	}
	
	public final <T extends BeatModel> Future<BeatSingleResponse<T>> getBeatAsSingle(String url) {
		return getBeatAsSingle(url, Request.Priority.NORMAL);
	}
	
	public final <T extends BeatModel> Future<BeatCollectionResponse<T>> getBeat(String relativeUrl) {
		return getBeat(relativeUrl, Request.Priority.NORMAL);
	}
	
	public final <T extends BeatModel> Future<BeatSingleResponse<T>> putBeatAsSingle(String url) {
		return putBeatAsSingle(url, Request.Priority.NORMAL);
	}
	
	public final <T extends BeatModel> Future<BeatSingleResponse<T>> putBeatAsSingle(String url, Object object) {
		return requestBeatAsSingle("PUT", url, object, Request.Priority.NORMAL);
	}
	
	public final <T extends BeatModel> Future<BeatSingleResponse<T>> postBeatAsSingle(String url, Object object) {
		return requestBeatAsSingle("POST", url, object, Request.Priority.NORMAL);
	}
	
	public final <T extends BeatModel> Future<BeatCollectionResponse<T>> postBeat(String relativeUrl, Object object) {
		return requestBeatAsCollection("POST", relativeUrl, object, Request.Priority.NORMAL);
	}
	
	public final <T extends BeatModel> Future<BeatSingleResponse<T>> deleteBeatAsSingle(String url) {
		return requestBeatAsSingle("DELETE", url, null, Request.Priority.NORMAL);
	}
	
	/**
	 * The raw Future cast only retypes the map's values for the caller; nothing checks that they
	 * really are of type V.
	 */
	public final <V> Future<Map<String, V>> getJson(String url, int prority) {
		return (Future) requestJson("GET", url, null, prority);
	}
	
	public final <V> Future<Map<String, V>> deleteJson(String relativeUrl) {
		return (Future) requestJson("DELETE", relativeUrl, null, Request.Priority.NORMAL);
	}
	
	public final <V> Future<Map<String, V>> getJson(String relativeUrl) {
		return (Future) requestJson("GET", relativeUrl, null, Request.Priority.NORMAL);
	}
	
	public final <V> Future<Map<String, V>> postJson(String relativeUrl, Object object) {
		return (Future) requestJson("POST", relativeUrl, object, Request.Priority.NORMAL);
	}
	
	public final <V> Future<Map<String, V>> postJson(String relativeUrl, Map<String, String> customHeader, Object object) {
		return (Future) requestJson("POST", relativeUrl, customHeader, object, Request.Priority.NORMAL);
	}
	
	public final <V> Future<Map<String, V>> putJson(String relativeUrl, Object object) {
		return (Future) requestJson("PUT", relativeUrl, object, Request.Priority.NORMAL);
	}
}
