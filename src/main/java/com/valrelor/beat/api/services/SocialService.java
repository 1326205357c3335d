/*
 * Links the user's account to social networks and fetches Facebook app links. It covers share and
 * invite links, saving a Facebook token, checking or removing a linked network, and listing the
 * linked networks. Each method starts a session request on a URL from getServiceUrl and wraps it
 * in a FutureChain whose ChainFunction converts the response. Most converters return null or a
 * false flag, not an exception, when the response lacks the expected field.
 */
package com.valrelor.beat.api.services;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.valrelor.beat.api.model.FbAppInviteLink;
import com.valrelor.beat.api.model.FbAppShareLink;
import com.valrelor.beat.api.responses.BeatSingleResponse;
import com.valrelor.beat.concurrent.ChainFunction;
import com.valrelor.beat.concurrent.FutureChain;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class SocialService extends AbstractService {
    public SocialService(Context context) {
        super(context);
    }
    @Override
    protected final String getServiceCategory() {
        return "social";
    }
    public final Future<FbAppShareLink> getFacebookAppShareLink(String type, String linkId) {
        // type and linkId become path segments after applinks/facebook. A link whose Facebook id
        // is empty is treated like a missing response and yields null.
        return new FutureChain(getSession().postBeatAsSingle(getServiceUrl("applinks", "facebook", type, linkId)), new ChainFunction() {
            @Override
            public final Object call(Object o)
                    throws ExecutionException {
                BeatSingleResponse response = (BeatSingleResponse) o;
                if (response == null || response.getResult() == null || TextUtils.isEmpty(((FbAppShareLink) response.getResult()).getFbId())) {
                    return null;
                }
                return (FbAppShareLink) response.getResult();
            }
        });
    }
    public final Future<FbAppInviteLink> getFacebookAppInviteLink() {
        return new FutureChain(getSession().postBeatAsSingle(getServiceUrl("applinks", "facebook", "invites")), new ChainFunction() {
            @Override
            public final Object call(Object o)
                    throws ExecutionException {
                BeatSingleResponse response = (BeatSingleResponse) o;
                // A null response gives null instead of an invite link.
                return response == null ? null : (FbAppInviteLink) response.getResult();
            }
        });
    }
    public final Future<Pair<Boolean, Integer>> saveFacebookLink(String userId, String accessToken) {
        List<NameValuePair> nameValuePairs = new ArrayList();
        nameValuePairs.add(new BasicNameValuePair("fb_user_id", userId));
        nameValuePairs.add(new BasicNameValuePair("fb_access_token", accessToken));
        UrlEncodedFormEntity entity = null;
        try {
            entity = new UrlEncodedFormEntity(nameValuePairs);
        } catch (UnsupportedEncodingException e) {
        }
        return new FutureChain(getSession().postJson(getServiceUrl("facebook"), entity), new ChainFunction() {
            @Override
            public final Object call(Object o)
                        throws ExecutionException {
                Map response = (Map) o;
                Map<String, Object> meta = (Map) response.get("meta");
                // Result codes work like this: no meta gives (false, 500), a false result gives
                // (false, the code from meta), and success gives (true, 200).
                if (meta == null) {
                    return new Pair(Boolean.valueOf(false), Integer.valueOf(500));
                }
                boolean result = ((Boolean) meta.get("result")).booleanValue();
                if (!result) {
                    return new Pair(Boolean.valueOf(result), (Integer) meta.get("code"));
                }
                return new Pair(Boolean.valueOf(result), Integer.valueOf(200));
            }
        });
    }
    public final Future<Pair<String, Boolean>> isServiceLinked(String sns) {
        // Only "facebook" and "twitter" are accepted. Any other name throws
        // IllegalArgumentException right away, before any request, instead of failing the future.
        if (sns.equals("facebook") || sns.equals("twitter")) {
            return new FutureChain(getSession().getJson(getServiceUrl(sns)), new ChainFunction() {
                @Override
                public final Object call(Object o)
                            throws ExecutionException {
                    Map response = (Map) o;
                    // The sns name is echoed back in the pair so callers can tell results apart. A
                    // missing or false result means the service is not linked.
                    if (response == null || !response.containsKey("result") || !((Boolean) response.get("result")).booleanValue()) {
                        return new Pair(sns, Boolean.valueOf(false));
                    }
                    return new Pair(sns, Boolean.valueOf(true));
                }
            });
        }
        throw new IllegalArgumentException("Unsupported sns service: " + sns);
    }
    public final Future<Pair<String, Boolean>> deleteService(String sns) {
        // Unlike isServiceLinked, any name is sent as a path segment here. The result flag is read
        // the same way.
        return new FutureChain(getSession().deleteJson(getServiceUrl(sns)), new ChainFunction() {
            @Override
            public final Object call(Object o)
                        throws ExecutionException {
                Map response = (Map) o;
                if (response == null || !response.containsKey("result") || !((Boolean) response.get("result")).booleanValue()) {
                    return new Pair(sns, Boolean.valueOf(false));
                }
                return new Pair(sns, Boolean.valueOf(true));
            }
        });
    }
    public final Future<List<String>> getAll() {
        return new FutureChain(getSession().getJson(getServiceUrl("")), new ChainFunction() {
            @Override
            public final Object call(Object o)
                        throws ExecutionException {
                Map response = (Map) o;
                List<String> services = null;
                // Yields null, not an empty list, when the response or its services key is
                // missing.
                if (response != null && response.containsKey("services")) {
                    services = (List) response.get("services");
                }
                return services;
            }
        });
    }
}
