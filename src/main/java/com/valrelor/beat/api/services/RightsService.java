/*
 * Client for purchase rights and ordering on the server. It lists and counts the tracks the user
 * holds rights to, fetches rights for one track, several tracks or a mix's followers, reads
 * vouchers, checks and performs a direct purchase, and verifies in-app billing purchases. Each
 * method builds its request from getServiceUrl plus a query map or a UTF-8 form body, starts it
 * through the shared session, and wraps it in a FutureChain whose ChainFunction turns the response
 * into the returned value. Some methods read typed Beat responses and others read raw JSON maps by
 * key. A few inputs are answered without any request by returning a DeterministicFuture that holds
 * a fixed value.
 */
package com.valrelor.beat.api.services;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.valrelor.beat.R;
import com.valrelor.beat.api.BeatPager;
import com.valrelor.beat.api.model.TrackRights;
import com.valrelor.beat.api.model.Vouchers;
import com.valrelor.beat.api.responses.BeatCollectionResponse;
import com.valrelor.beat.api.responses.BeatSingleResponse;
import com.valrelor.beat.concurrent.ChainFunction;
import com.valrelor.beat.concurrent.DeterministicFuture;
import com.valrelor.beat.concurrent.FutureChain;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class RightsService extends AbstractService {
    /**
     * Outcome of checkDirectBuy, paired there with a message string loaded from resources. OK is
     * the only value whose message is formatted with voucher figures.
     */
    public enum DirectBuyCheckResult {
        ERROR_TRACK_EMPTY,
        ERROR_HAS_NOT_AVAILABLE_TRACK,
        ERROR_HAS_PTRACK,
        OK;
    }
    public RightsService(Context context) {
        super(context);
    }
    @Override
    protected final String getServiceCategory() {
        return "rights";
    }
    /**
     * Pages through the user's rights using the pager's offset and limit. The collection result is
     * returned directly as the list.
     */
    public final Future<List<TrackRights>> getRights(boolean assoc, BeatPager pager) {
        Map<String, Object> params = new HashMap();
        params.put("assoc", Boolean.valueOf(true));
        params.put("offset", Integer.valueOf(pager.offset));
        params.put("limit", Integer.valueOf(pager.limit));
        return new FutureChain(getSession().getBeat(getServiceUrl("", params, new Object[0])), new ChainFunction() {
            @Override
            public final Object call(Object o)
                    throws ExecutionException {
                BeatCollectionResponse response = (BeatCollectionResponse) o;
                return (List) response.getResult();
            }
        });
    }
    /**
     * Reads raw JSON rather than a typed response. The count is the Integer found at
     * meta.total_count.
     */
    public final Future<Integer> getRightsCount() {
        return new FutureChain(getSession().getJson(getServiceUrl("count")), new ChainFunction() {
            @Override
            public final Object call(Object o)
                    throws ExecutionException {
                Map response = (Map) o;
                return (Integer) ((Map) response.get("meta")).get("total_count");
            }
        });
    }
    public final Future<TrackRights> getRights(String trackId, boolean assoc) {
        Map<String, Object> params = new HashMap();
        return new FutureChain(getSession().getBeatAsSingle(getServiceUrl("tracks", params, trackId)), new ChainFunction() {
            @Override
            public final Object call(Object o)
                    throws ExecutionException {
                BeatSingleResponse response = (BeatSingleResponse) o;
                return (TrackRights) response.getResult();
            }
        });
    }
    public final Future<List<TrackRights>> getRights(List<String> trackIds) {
        // An empty id list yields an empty list without touching the network.
        if (trackIds.size() == 0) {
            return new DeterministicFuture(new ArrayList());
        }
        Map<String, Object> params = new HashMap(1);
        // The ids go as one String array under track_ids. The request is a POST to the tracks path
        // with a literal "?get" query appended to it.
        params.put("track_ids", trackIds.toArray(new String[trackIds.size()]));
        return new FutureChain(getSession().postBeat(getServiceUrl("tracks") + "?get", params), new ChainFunction() {
            @Override
            public final Object call(Object o)
                    throws ExecutionException {
                BeatCollectionResponse response = (BeatCollectionResponse) o;
                return (List) response.getResult();
            }
        });
    }
    public final Future<List<TrackRights>> getFollowersMixTrackRights(String mixId, List<String> userIdParams) {
        // userIdParams are only joined with "&", so each element must already be a complete query
        // fragment. For example, ["a=1", "a=2"] gives ...followers?a=1&a=2&assoc=true.
        String params = TextUtils.join("&", userIdParams);
        StringBuilder buf = new StringBuilder(getServiceUrl("mix", mixId, "followers"));
        buf.append("?").append(params).append("&assoc=true");
        return new FutureChain(getSession().getBeat(buf.toString()), new ChainFunction() {
            @Override
            public final Object call(Object o)
                    throws ExecutionException {
                BeatCollectionResponse response = (BeatCollectionResponse) o;
                return (List) response.getResult();
            }
        });
    }
    /**
     * A null response yields null rather than failing the future.
     */
    public final Future<Vouchers> getVouchers() {
        return new FutureChain(getSession().getBeatAsSingle(getServiceUrl("vouchers")), new ChainFunction() {
            @Override
            public final Object call(Object o)
                    throws ExecutionException {
                BeatSingleResponse response = (BeatSingleResponse) o;
                return response == null ? null : (Vouchers) response.getResult();
            }
        });
    }
    public final Future<Pair<DirectBuyCheckResult, String>> checkDirectBuy(List<String> trackIds) {
        HttpEntity entity = null;
        // One track_ids pair is added per id, so the form body repeats the key, for example
        // track_ids=t1&track_ids=t2.
        List<NameValuePair> params = new ArrayList();
        for (String trackId : trackIds) {
            params.add(new BasicNameValuePair("track_ids", trackId));
        }
        try {
            entity = new UrlEncodedFormEntity(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return new FutureChain(getSession().postJson(getServiceUrl("order", "direct", "tracks"), entity), new ChainFunction() {
            @Override
            public final Object call(Object o)
                    throws ExecutionException {
                Map response = (Map) o;
                Map<String, Object> result = (Map) response.get("result");
                List<String> affPTracks = (List) result.get("aff_ptracks");
                List<String> affVTracks = (List) result.get("aff_vtracks");
                boolean hasNotAvailableTrack = ((Boolean) result.get("has_not_available_track")).booleanValue();
                // The checks run in priority order: nothing purchasable first, then any ptrack,
                // then unavailable tracks. So a request containing both a ptrack and an
                // unavailable track reports ERROR_HAS_PTRACK.
                if (affPTracks.isEmpty() && affVTracks.isEmpty()) {
                    return new Pair<DirectBuyCheckResult,
                    String>(DirectBuyCheckResult.ERROR_TRACK_EMPTY,
                    RightsService.this.context.getString(R.string.order_cart_empty));
                } else if (!affPTracks.isEmpty()) {
                    return new Pair<DirectBuyCheckResult,
                    String>(DirectBuyCheckResult.ERROR_HAS_PTRACK,
                    RightsService.this.context.getString(R.string.order_has_ptrack));
                } else if (hasNotAvailableTrack) {
                    return new Pair<DirectBuyCheckResult,
                    String>(DirectBuyCheckResult.ERROR_HAS_NOT_AVAILABLE_TRACK,
                    RightsService.this.context.getString(R.string.order_has_not_available_track));
                } else if (affVTracks.isEmpty()) {
                    throw new IllegalStateException("unknown state");
                } else {
                    // The confirmation message is formatted with arguments in the order
                    // voucher_point, voucher_consume, then the number of vtracks. For example,
                    // voucher_point 10, voucher_consume 3 and two vtracks format
                    // order_confirm_direct with 10, 3, 2.
                    int point = ((Integer) result.get("voucher_consume")).intValue();
                    int total = ((Integer) result.get("voucher_point")).intValue();
                    return new Pair<DirectBuyCheckResult,
                    String>(DirectBuyCheckResult.OK,
                    RightsService.this.context.getString(R.string.order_confirm_direct, new Object[] {
                        Integer.valueOf(total), Integer.valueOf(point), Integer.valueOf(affVTracks.size())
                    }));
                }
            }
        });
    }
    /**
     * Sends the same repeated track_ids form to the same order path as checkDirectBuy, but as a
     * PUT. The returned pair holds the result's track_ids and album_ids lists, in that order.
     */
    public final Future<Pair<List<String>, List<String>>> directBuy(List<String> trackIds) {
        HttpEntity entity = null;
        List<NameValuePair> params = new ArrayList();
        for (String trackId : trackIds) {
            params.add(new BasicNameValuePair("track_ids", trackId));
        }
        try {
            entity = new UrlEncodedFormEntity(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return new FutureChain(getSession().putJson(getServiceUrl("order", "direct", "tracks"), entity), new ChainFunction() {
            @Override
            public final Object call(Object o)
                        throws ExecutionException {
                Map response = (Map) o;
                Map<String, Object> result = (Map) response.get("result");
                return new Pair<List<String>, List<String>>((List) result.get("track_ids"), (List) result.get("album_ids"));
            }
        });
    }
    public final Future<Boolean> verifyPurchase(String signedData, String signature) {
        // Both values are required. If either is empty, no request is made and the future yields
        // false.
        if (TextUtils.isEmpty(signature) || TextUtils.isEmpty(signedData)) {
            return new DeterministicFuture(Boolean.valueOf(false));
        }
        HttpEntity entity = null;
        try {
            List<NameValuePair> params = new ArrayList();
            params.add(new BasicNameValuePair("signed_data", signedData));
            params.add(new BasicNameValuePair("signature", signature));
            entity = new UrlEncodedFormEntity(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return new FutureChain(getSession().postJson(getServiceUrl("order", "iap", "android", "verify"), entity), new ChainFunction() {
            @Override
            public final Object call(Object o)
                    throws ExecutionException {
                Map response = (Map) o;
                // A missing response or meta yields false rather than an exception; otherwise
                // meta.result is passed through as the answer.
                if (response != null && response.containsKey("meta")) {
                    return (Boolean) ((Map) response.get("meta")).get("result");
                }
                return Boolean.valueOf(false);
            }
        });
    }
    /**
     * Requests a payload string for an order id and sku. The returned value is the "result" entry
     * converted with toString.
     */
    public final Future<String> getIABPayload(String orderId, String sku) {
        HttpEntity entity = null;
        try {
            List<NameValuePair> params = new ArrayList();
            params.add(new BasicNameValuePair("order_id", orderId));
            params.add(new BasicNameValuePair("sku", sku));
            entity = new UrlEncodedFormEntity(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return new FutureChain(getSession().postJson(getServiceUrl("order", "iap", "android", "payload"), entity), new ChainFunction() {
            @Override
            public final Object call(Object o)
                    throws ExecutionException {
                Map response = (Map) o;
                // A missing result fails the future with an ExecutionException whose message
                // includes the response, instead of yielding null.
                if (response == null || !response.containsKey("result")) {
                    throw new ExecutionException(new IllegalStateException("result == null; " + response));
                }
                return response.get("result").toString();
            }
        });
    }
    public final Future<Pair<Boolean, String>> verifyAndConsumePurchase(String signedData, String signature, String developerPayload) {
        // All three values are required. If any of them is empty, the future yields (false, null)
        // without making a request.
        if (TextUtils.isEmpty(signature) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(developerPayload)) {
            return new DeterministicFuture(new Pair(Boolean.valueOf(false), null));
        }
        HttpEntity entity = null;
        try {
            List<NameValuePair> params = new ArrayList();
            params.add(new BasicNameValuePair("signed_data", signedData));
            params.add(new BasicNameValuePair("signature", signature));
            params.add(new BasicNameValuePair("payload", developerPayload));
            entity = new UrlEncodedFormEntity(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return new FutureChain(getSession().postJson(getServiceUrl("order", "iap", "android", "verify", "purchase"), entity), new ChainFunction() {
            @Override
            public final Object call(Object o)
                        throws ExecutionException {
                Map response = (Map) o;
                // The pair reads as (success, reason). It is (true, null) when meta.result is
                // true, (false, reason from meta) when the server refuses, and (false, null) when
                // there is no response or no meta.
                if (response == null || !response.containsKey("meta")) {
                    return new Pair<Boolean,
                    String>(Boolean.valueOf(false), null);
                }
                Map meta = (Map) response.get("meta");
                if (((Boolean) meta.get("result")).booleanValue()) {
                    return new Pair<Boolean,
                    String>(Boolean.valueOf(true), null);
                }
                return new Pair<Boolean, String>(Boolean.valueOf(false), (String) meta.get("reason"));
            }
        });
    }
    public final Future<Void> unsubscribeAutoRenew(boolean cancel) {
        String prefix;
        // cancel selects the path that ends in "cancel". Both variants are POSTed with no body.
        if (cancel) {
            prefix = getServiceUrl("unsubscribe", "download", "autorenew", "cancel");
        } else {
            prefix = getServiceUrl("unsubscribe", "download", "autorenew");
        }
        return new FutureChain(getSession().postJson(prefix, null), new ChainFunction() {
            @Override
            public final Object call(Object response)
                        throws ExecutionException {
                // The response is ignored, so the future only signals completion by yielding null.
                return null;
            }
        });
    }
}
