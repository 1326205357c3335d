/*
 * Wraps the "sync" endpoints that fetch mixes, mix tracks, tracks and users, either the whole
 * collection, one item by id, or a batch by a list of ids, plus paged follower and followee lists.
 * Results stay as untyped JSON maps and lists taken from each reply's "result" field, unwrapped by
 * a ChainFunction once the session's future completes. The batch lookups POST an id array with an
 * empty "get" query parameter, and an empty id list returns an already-completed empty list
 * without any request. Lookups of a single mix, track or user yield null when the body is null,
 * while the paged lookups pair the reply's meta total_count with the page of results.
 */
package com.valrelor.beat.api.services;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.valrelor.beat.concurrent.ChainFunction;
import com.valrelor.beat.concurrent.DeterministicFuture;
import com.valrelor.beat.concurrent.FutureChain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class SyncService extends AbstractService {
    public SyncService(Context context) {
        super(context);
    }

    @Override
    protected final String getServiceCategory() {
        return "sync";
    }

    /**
     * Copies the ids into a String[] so the body becomes a JSON array, for example ids a and b
     * give {"mix_ids": ["a", "b"]}, POSTed to the mixes URL.
     */
    @SuppressWarnings("unchecked")
    public final Future<List<Map<String, Object>>> getMixes(List<String> mixIds) {
    	// An empty list needs no request and yields a completed future with a new empty list; a
    	// null list throws NullPointerException here.
    	if (mixIds.size() == 0) {
    		return new DeterministicFuture<List<Map<String, Object>>>(new ArrayList<Map<String, Object>>());
    	}

        Map<String, Object> queryParams = new HashMap<String, Object>();
        // The "get" parameter is sent with an empty value, as in the track and user batch lookups.
        queryParams.put("get", "");

        Map<String, Object> body = new HashMap<String, Object>(1);
        String[] idsArray = new String[mixIds.size()];
        mixIds.toArray(idsArray);
        body.put("mix_ids", idsArray);
        
        String url = getServiceUrl("mixes", queryParams);
        Future<Map<String, Object>> future = getSession().postJson(url, body);
        return new FutureChain<Map<String, Object>, List<Map<String, Object>>>(future, new ChainFunction<Map<String, Object>, List<Map<String, Object>>>() {
            @Override
            public List<Map<String, Object>> call(Map<String, Object> value) throws ExecutionException {
                return (List<Map<String, Object>>) value.get("result");
            }
        });
    }

    /**
     * Fetches the whole mixes collection through send.
     */
    public final Future<List<Map<String, Object>>> getMixes() {
        return send("mixes");
    }

    public final Future<List<Map<String, Object>>> getMixTracks() {
        return send("mix_tracks");
    }

    public final Future<List<Map<String, Object>>> getTracks() {
        return send("tracks");
    }

    /**
     * Shared GET helper for the collection endpoints: builds the URL from the path with an empty
     * query map and returns the result list from the reply.
     */
    private Future<List<Map<String, Object>>> send(String path) {
        Map<String, Object> queryParams = new HashMap<String, Object>();
        String url = getServiceUrl(path, queryParams);
        Future<Map<String, Object>> future = getSession().getJson(url);
        return new FutureChain<Map<String, Object>, List<Map<String, Object>>>(future, new ChainFunction<Map<String, Object>, List<Map<String, Object>>>() {
            @Override
            public List<Map<String, Object>> call(Map<String, Object> value) throws ExecutionException {
                return (List<Map<String, Object>>) value.get("result");
            }
        });
    }

    /**
     * Sends a GET to mixes/<mixId>; a null body gives null rather than an exception.
     */
    public final Future<Map<String, Object>> getMix(String mixId) {
        Future<Map<String, Object>> future = getSession().getJson(getServiceUrl("mixes", mixId));
        return new FutureChain<Map<String, Object>, Map<String, Object>>(future, new ChainFunction<Map<String, Object>, Map<String, Object>>() {
            @Override
            public Map<String, Object> call(Map<String, Object> value) throws ExecutionException {
                if (value == null)
                    return null;
                return (Map<String, Object>) value.get("result");
            }
        });
    }

    /**
     * Sends a GET to mixes/<mixId>/mix_tracks; a null body gives an empty list rather than null,
     * so callers can loop over the result either way.
     */
    public final Future<List<Map<String, Object>>> getMixTracksByMixId(String mixId) {
        Future<Map<String, Object>> future = getSession().getJson(getServiceUrl("mixes", mixId, "mix_tracks"));
        return new FutureChain<Map<String, Object>, List<Map<String, Object>>>(future, new ChainFunction<Map<String, Object>, List<Map<String, Object>>>() {
            @Override
            public List<Map<String, Object>> call(Map<String, Object> value) throws ExecutionException {
                if (value == null) {
                	return new ArrayList<Map<String, Object>>();
                }
                return (List<Map<String, Object>>) value.get("result");
            }
        });
    }

    /**
     * Same batch flow as the list form of getMixes, with the ids sent under track_ids to the
     * tracks URL.
     */
    @SuppressWarnings("unchecked")
    public final Future<List<Map<String, Object>>> getTracks(List<String> trackIds) {
    	if (trackIds.size() == 0) {
        	return new DeterministicFuture<List<Map<String, Object>>>(new ArrayList<Map<String, Object>>());
    	}
    	
       	Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("get", "");
        
        Map<String, Object> body = new HashMap<String, Object>(1);
        String[] idsArray = new String[trackIds.size()];
        trackIds.toArray(idsArray);
        body.put("track_ids", idsArray);
        
        String url = getServiceUrl("tracks", queryParams);
        Future<Map<String, Object>> future = getSession().postJson(url, body);
        return new FutureChain<Map<String, Object>, List<Map<String, Object>>>(future, new ChainFunction<Map<String, Object>, List<Map<String, Object>>>() {
            @Override
            public List<Map<String, Object>> call(Map<String, Object> value) throws ExecutionException {
                return (List<Map<String, Object>>) value.get("result");
            }
        });
    }
    
    /**
     * Sends a GET to tracks/<trackId>; a null body gives null.
     */
    public final Future<Map<String, Object>> getTrack(String trackId) {
        Future<Map<String, Object>> future = getSession().getJson(getServiceUrl("tracks", trackId));
        return new FutureChain<Map<String, Object>, Map<String, Object>>(future, new ChainFunction<Map<String, Object>, Map<String, Object>>() {
            @Override
            public Map<String, Object> call(Map<String, Object> value) throws ExecutionException {
                if (value == null)
                    return null;
                return (Map<String, Object>) value.get("result");
            }
        });
    }

    /**
     * Uses the path segment "me" in place of a user id and returns the result object, or null when
     * the body is null.
     */
    public final Future<Map<String, Object>> getCurrentUser() {
        Future<Map<String, Object>> future = getSession().getJson(getServiceUrl("users", "me"));
        return new FutureChain<Map<String, Object>, Map<String, Object>>(future, new ChainFunction<Map<String, Object>, Map<String, Object>>() {
            @Override
            public Map<String, Object> call(Map<String, Object> value) throws ExecutionException {
                if (value == null)
                    return null;
                return (Map<String, Object>) value.get("result");
            }
        });
    }

    /**
     * Sends a GET to users/<userId>; a null body gives null.
     */
    public final Future<Map<String, Object>> getUser(String userId) {
        Future<Map<String, Object>> future = getSession().getJson(getServiceUrl("users", userId));
        return new FutureChain<Map<String, Object>, Map<String, Object>>(future, new ChainFunction<Map<String, Object>, Map<String, Object>>() {
            @Override
            public Map<String, Object> call(Map<String, Object> value) throws ExecutionException {
                if (value == null)
                    return null;
                return (Map<String, Object>) value.get("result");
            }
        });
    }
    
    /**
     * Same batch flow as getMixes and getTracks, with the ids sent under user_ids to the users
     * URL.
     */
    public final Future<List<Map<String, Object>>> getUsers(List<String> userIds) {
    	if (userIds.size() == 0) {
        	return new DeterministicFuture<List<Map<String, Object>>>(new ArrayList<Map<String, Object>>());
    	}
    	
       	Map<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("get", "");
        
        Map<String, Object> body = new HashMap<String, Object>(1);
        String[] idsArray = new String[userIds.size()];
        userIds.toArray(idsArray);
        body.put("user_ids", idsArray);
        
        String url = getServiceUrl("users", queryParams);
        Future<Map<String, Object>> future = getSession().postJson(url, body);
        return new FutureChain<Map<String, Object>, List<Map<String, Object>>>(future, new ChainFunction<Map<String, Object>, List<Map<String, Object>>>() {
            @SuppressWarnings("unchecked")
            @Override
            public List<Map<String, Object>> call(Map<String, Object> value) throws ExecutionException {
                return (List<Map<String, Object>>) value.get("result");
            }
        });
	}

    /**
     * Pages through users/<userId>/followers with offset and limit as query parameters; offset 20
     * and limit 10 ask for the third page of ten, and the pair holds the total across all pages
     * and this page's entries.
     */
    public final Future<Pair<Integer, List<Map<String, Object>>>> getFollowers(String userId, int offset, int limit) {
        HashMap<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("offset", offset);
        queryParams.put("limit", limit);
        String search = null;
        if (TextUtils.isEmpty(search) == false)
        	queryParams.put("search", search);
        
        Future<Map<String, Object>> future = getSession().getJson(getServiceUrl("users", queryParams, userId, "followers"));
        return new FutureChain<Map<String, Object>, Pair<Integer, List<Map<String, Object>>>>(future, new ChainFunction<Map<String, Object>, Pair<Integer, List<Map<String, Object>>>>() {
            @SuppressWarnings("unchecked")
			@Override
            public Pair<Integer, List<Map<String, Object>>> call(Map<String, Object> value) throws ExecutionException {
                if (value == null) {
                    return null;
                }

                // total_count is cast straight to Integer, so the JSON mapper must produce an
                // Integer for it; the pair's first member is that total.
                Map<String, Object> meta = (Map<String, Object>) value.get("meta");
                Integer totalCounts = (Integer) meta.get("total_count");
                List<Map<String, Object>> result = (List<Map<String, Object>>) value.get("result");
                return new Pair<Integer, List<Map<String, Object>>>(totalCounts, result);
            }
        });
    }

    /**
     * Same paging and pair shape as getFollowers, against users/<userId>/followees; a null body
     * gives null.
     */
    public final Future<Pair<Integer, List<Map<String, Object>>>> getFollowees(String userId, int offset, int limit) {
        HashMap<String, Object> queryParams = new HashMap<String, Object>();
        queryParams.put("offset", offset);
        queryParams.put("limit", limit);
        Future<Map<String, Object>> future = getSession().getJson(getServiceUrl("users", queryParams, userId, "followees"));
        return new FutureChain<Map<String, Object>, Pair<Integer, List<Map<String, Object>>>>(future, new ChainFunction<Map<String, Object>, Pair<Integer, List<Map<String, Object>>>>() {
            @SuppressWarnings("unchecked")
			@Override
            public Pair<Integer, List<Map<String, Object>>> call(Map<String, Object> value) throws ExecutionException {
                if (value == null) {
                    return null;
                }
                Map<String, Object> meta = (Map<String, Object>) value.get("meta");
                Integer totalCounts = (Integer) meta.get("total_count");
                List<Map<String, Object>> result = (List<Map<String, Object>>) value.get("result");
                return new Pair<Integer, List<Map<String, Object>>>(totalCounts, result);
            }
        });
    }
}
