/*
 * Wraps the server's "mixes" endpoints for mixes, their tracks, covers, favorites, play times and
 * voice captions. Each public method checks some of its arguments, builds a URL with
 * getServiceUrl, starts one request through getSession(), and returns a FutureChain whose
 * ChainFunction turns the raw response into the value the caller wants. Responses arrive either as
 * typed BeatSingleResponse or BeatCollectionResponse objects, whose meta block is read for flags
 * and counts, or as plain JSON maps unpacked by hand with casts. The class holds no fields of its
 * own, and createMixTracks and deleteMixTracks share one helper that differs only by a query flag
 * and the meta count key read.
 */
package com.valrelor.beat.api.services;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.valrelor.beat.api.MapperFactory;
import com.valrelor.beat.api.model.Mix;
import com.valrelor.beat.api.model.MixPresetCover;
import com.valrelor.beat.api.model.MixTrack;
import com.valrelor.beat.api.model.StarTrack;
import com.valrelor.beat.api.model.User;
import com.valrelor.beat.api.responses.BeatCollectionResponse;
import com.valrelor.beat.api.model.BeatModel;
import com.valrelor.beat.api.responses.BeatSingleResponse;
import com.valrelor.beat.concurrent.ChainFunction;
import com.valrelor.beat.concurrent.FutureChain;
import com.valrelor.beat.exceptions.BeatServerException;
import com.valrelor.beat.net.MultipartFile;
import com.valrelor.beat.net.Request;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.File;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class MixService extends AbstractService {
    @Override
    protected final String getServiceCategory() {
        return "mixes";
    }

    public MixService(Context context) {
        super(context);
    }

    /**
     * Fetches one mix; mixId must be non-null and is the only path segment given to getServiceUrl,
     * and the result is returned without checking meta.
     */
    public final Future<Mix> getMix(String mixId) {
        if (mixId == null) throw new IllegalArgumentException("mixId is null");

        return new FutureChain<>(getSession().getBeatAsSingle(getServiceUrl(mixId)),
            new ChainFunction<BeatSingleResponse<Mix>, Mix>() {
                @Override
                public Mix call(BeatSingleResponse<Mix> response) throws ExecutionException {
                    return response.getResult();
                }
            });
    }

    /**
     * condition goes in as the first path segment before "count"; the total is read from the raw
     * JSON's meta.total_count and cast straight to Integer, so the JSON value must be one the
     * parser holds as an Integer.
     */
    public final Future<Integer> getMixesCount(String condition) {
        String url = getServiceUrl(condition, "count");
        return new FutureChain<>(getSession().getJson(url),
            new ChainFunction<Map<String, Object>, Integer>() {
                @Override
                public Integer call(Map<String, Object> result) throws ExecutionException {
                    Map<String, Object> meta = (Map)result.get("meta");
                    return (Integer)meta.get("total_count");
                }
            });
    }

    public final Future<List<Mix>> searchMixBooth(String searchTerm) {
        String filter = "booth";
        if (!"createdBy".equals(filter) && !"ownedBy".equals(filter) && !"booth".equals(filter) && !"name".equals(filter))
            throw new IllegalArgumentException("Unknown search filter " + filter);
        // The filter is fixed to "booth" above, so it always passes the filter check; only a null
        // or empty searchTerm stops the call before any request is made.
        if (searchTerm == null || searchTerm.length() <= 0)
            throw new IllegalArgumentException("condition was required");

        Map<String, Object> params = new HashMap<>();
        // The empty params map and the segments filter then searchTerm are handed to getServiceUrl
        // under "_search".
        return new FutureChain<>(
            getSession().getBeat(
                getServiceUrl("_search", params, new Object[]{filter, searchTerm})),
            new ChainFunction<BeatCollectionResponse<Mix>, List<Mix>>() {
                @Override
                public List<Mix> call(BeatCollectionResponse<Mix> response) throws ExecutionException {
                    return response.getResult();
                }
            });
    }

    public final Future<List<MixTrack>> getTracks(String mixId) {
        if (mixId == null) throw new IllegalArgumentException("mixId is null");

        return new FutureChain<>(getSession().getBeat(getServiceUrl(mixId, "tracks")),
            new ChainFunction<BeatCollectionResponse<MixTrack>, List<MixTrack>>() {
                @Override
                public List<MixTrack> call(BeatCollectionResponse<MixTrack> response) throws ExecutionException {
                    // Unlike getMix, a null response or a null result list yields null rather than
                    // being dereferenced.
                    return response != null && response.getResult() != null ? response.getResult() : null;
                }
            });
    }

    public final Future<MixTrack> getMixTrackByTrackId(String mixId, String trackId) {
        return new FutureChain<>(getSession().getBeatAsSingle(getServiceUrl(mixId, "tracks", trackId)),
            new ChainFunction<BeatSingleResponse<MixTrack>, MixTrack>() {
                @Override
                public MixTrack call(BeatSingleResponse<MixTrack> response) throws ExecutionException {
                    return response.getResult();
                }
            });
    }

    /**
     * Replaces the mix's track list with a PUT of lightweight copies; tracks must be non-null, and
     * an empty list sends an empty list.
     */
    public final Future<List<MixTrack>> updateTracks(final String mixId, List<MixTrack> tracks) {
        if (mixId == null) throw new IllegalArgumentException("mixId is not specified");

        // instantiate copies of older tracks
        List<MixTrack> copies = new ArrayList<>(tracks.size());
        for (MixTrack track : tracks) {
            // Only mixId, trackId, position and voiceCaptionUrl carry over and trackProperty is
            // set to null on the copy, so the caller's MixTrack objects are left unmodified.
            MixTrack copy = new MixTrack();
            copy.setMixId(track.getMixId());
            copy.setTrackId(track.getTrackId());
            copy.setPosition(track.getPosition());
            copy.setVoiceCaptionUrl(track.getVoiceCaptionUrl());
            copy.setTrackProperty(null);
            copies.add(copy);
        }
        // Sent as a collection request with NORMAL priority, so the reply is read as a list of
        // MixTrack items.
        Future<BeatCollectionResponse<MixTrack>> future = getSession().requestBeatAsCollection("PUT", getServiceUrl(mixId, "tracks"), copies, Request.Priority.NORMAL);
        return new FutureChain<>(future,
            new ChainFunction<BeatCollectionResponse<MixTrack>, List<MixTrack>>() {
                @Override
                public List<MixTrack> call(BeatCollectionResponse<MixTrack> response) throws ExecutionException {
                    return response != null && response.getResult() != null ? response.getResult() : null;
                }
            });
    }

    /**
     * Adds tracks by posting their ids; the pair holds the server's added_tracks_count and the
     * returned track list.
     */
    public final Future<Pair<Integer, List<MixTrack>>> createMixTracks(String mixId, List<String> trackIds) {
        return createOrDeleteMixTracks(mixId, trackIds, false);
    }

    /**
     * Same POST as createMixTracks with the delete flag set; the pair's count comes from
     * removed_tracks_count instead.
     */
    public final Future<Pair<Integer, List<MixTrack>>> deleteMixTracks(String mixId, List<String> trackIds) {
        return createOrDeleteMixTracks(mixId, trackIds, true);
    }

    private Future<Pair<Integer, List<MixTrack>>> createOrDeleteMixTracks(final String mixId, final List<String> trackIds, final boolean isDelete) {
        if (mixId == null) throw new IllegalArgumentException("mixId is not specified");

        Map<String, Object> payload = new HashMap<>(2);
        // trackIds must be non-null; it is copied into a String array under "track_ids", e.g. ids
        // a and b become {"track_ids": ["a","b"]}.
        payload.put("track_ids", trackIds.toArray(new String[trackIds.size()]));
        // For deletion the tracks URL gets "?delete" appended; for creation nothing is appended,
        // so the two operations differ only by this flag and the meta key below.
        String url = getServiceUrl(mixId, "tracks") + (isDelete ? "?delete" : "");
        return new FutureChain<>(getSession().postBeat(url, payload),
            new ChainFunction<BeatCollectionResponse<MixTrack>, Pair<Integer, List<MixTrack>>>() {
                @Override
                public Pair<Integer, List<MixTrack>> call(BeatCollectionResponse<MixTrack> response) throws ExecutionException {
                    // A null response yields null instead of a pair.
                    if (response == null) return null;

                    String metaField = isDelete ? "removed_tracks_count" : "added_tracks_count";
                    // Example: a delete that removed two tracks returns meta removed_tracks_count
                    // 2, giving the pair (2, the returned tracks).
                    int count = response.getMeta().getInt(metaField);
                    List<MixTrack> tracks = response.getResult();
                    return new Pair<>(count, tracks);
                }
        });
    }

    public final Future<Mix> save(Mix mix) throws JsonProcessingException {
        // A mix with no id is created by POST to the category root; one with an id is updated by
        // PUT to its own URL.
        boolean isNewMix = (mix.getId() == null);
        Future<BeatSingleResponse<Mix>> future = isNewMix ?
            getSession().postBeatAsSingle(getServiceUrl(""), mix):
            getSession().putBeatAsSingle(getServiceUrl(mix.getId()), mix);

        return new FutureChain<>(future,
            new ChainFunction<BeatSingleResponse<Mix>, Mix>() {
                @Override
                public Mix call(BeatSingleResponse<Mix> response) throws ExecutionException {
                    // A false meta result becomes an ExecutionException wrapping
                    // BeatServerException with the server's message, rather than a null mix.
                    if (!response.getMeta().getBoolean("result"))
                        throw new ExecutionException(new BeatServerException(response.getMeta().getString("message")));

                    return response.getResult();
                }
            });
    }

    public final Future<Mix> createArtistMix(String artistId) {
        Map<String, Object> params = new HashMap<>();
        // artist_id travels as a URL parameter; the POST is made with the URL alone, and a false
        // meta result is reported the same way as in save.
        params.put("artist_id", artistId);

        Future<BeatSingleResponse<Mix>> future = getSession().postBeatAsSingle(getServiceUrl("", params));
        return new FutureChain<>(future,
            new ChainFunction<BeatSingleResponse<Mix>, Mix>() {
                @Override
                public Mix call(BeatSingleResponse<Mix> response) throws ExecutionException {
                    if (!response.getMeta().getBoolean("result"))
                        throw new ExecutionException(new BeatServerException(response.getMeta().getString("message")));

                    return response.getResult();
                }
            });
    }

    public final Future<Mix> importMix(String mixId) {
        // mixId is appended as is to the import_mix_id query parameter, and the result is returned
        // without checking meta.
        Future<BeatSingleResponse<Mix>> future = getSession().postBeatAsSingle(getServiceUrl("") + "?import_mix_id=" + mixId);
        return new FutureChain<>(future,
            new ChainFunction<BeatSingleResponse<Mix>, Mix>() {
                @Override
                public Mix call(BeatSingleResponse<Mix> response) throws ExecutionException {
                    return response.getResult();
                }
            });
    }

    public final Future<Mix> deleteMix(final String mixId) {
        return new FutureChain<>(getSession().deleteBeatAsSingle(getServiceUrl(mixId)),
            new ChainFunction<BeatSingleResponse<Mix>, Mix>() {
                @Override
                public Mix call(BeatSingleResponse<Mix> response) throws ExecutionException {
                    // A null response yields null; otherwise a false meta result raises
                    // ExecutionException as in save.
                    if (response == null)
                        return null;

                    if (!response.getMeta().getBoolean("result"))
                        throw new ExecutionException(new BeatServerException(response.getMeta().getString("message")));

                    return response.getResult();
                }
            });
    }

    public final Future<Pair<Boolean, Mix>> toggleFavorite(String mixId) {
        Future<BeatSingleResponse<Mix>> future = getSession().postBeatAsSingle(getServiceUrl(mixId, "favorite", "toggle"));
        return new FutureChain<>(future,
            new ChainFunction<BeatSingleResponse<Mix>, Pair<Boolean, Mix>>() {
                @Override
                public Pair<Boolean, Mix> call(BeatSingleResponse<Mix> response) throws ExecutionException {
                    // The server flags removed when the toggle took the favorite away, so the
                    // first value is true when the mix is now a favorite; e.g. removed=false gives
                    // (true, mix).
                    return new Pair<>(!response.getMeta().getBoolean("removed"), response.getResult());
                }
            });
    }

    public final Future<List<User>> getOwners(String mixId) {
        // Lists the users under the mix's owners path; the result is returned unchecked.
        return new FutureChain<>(getSession().getBeat(getServiceUrl(mixId, "owners")),
            new ChainFunction<BeatCollectionResponse<User>, List<User>>() {
                @Override
                public List<User> call(BeatCollectionResponse<User> response) throws ExecutionException {
                    return response.getResult();
                }
            });
    }

    public final Future<List<User>> getFavoriteUsers(String mixId) {
        // Same as getOwners but for the favorite_users path.
        return new FutureChain<>(getSession().getBeat(getServiceUrl(mixId, "favorite_users")),
            new ChainFunction<BeatCollectionResponse<User>, List<User>>() {
                @Override
                public List<User> call(BeatCollectionResponse<User> response) throws ExecutionException {
                    return response.getResult();
                }
            });
    }

    public final Future<List<Mix>> getFriendsRecentMixes(int page) {
        // page is appended raw after assoc=true, so page 2 gives a URL ending in
        // ?assoc=true&page=2.
        String url = getServiceUrl("friends", "recent") + "?assoc=true&page=" + page;
        return new FutureChain<>(getSession().getBeat(url),
            new ChainFunction<BeatCollectionResponse<Mix>, List<Mix>>() {
                @Override
                public List<Mix> call(BeatCollectionResponse<Mix> result) throws ExecutionException {
                    return result.getResult();
                }
            });
    }

    public final Future<List<Mix>> getFavoriteMixes(final String userId) {
        // userId sits between the "user" and "favorites" segments.
        String url = getServiceUrl("user", userId, "favorites");
        return new FutureChain<>(getSession().getBeat(url),
            new ChainFunction<BeatCollectionResponse<Mix>, List<Mix>>() {
                @Override
                public List<Mix> call(BeatCollectionResponse<Mix> response) throws ExecutionException {
                    return response.getResult();
                }
            });
    }

    public final Future<String> uploadVoiceCaption(String mixId, String trackId, File file) {
        String uRL = getServiceUrl(mixId, "track", trackId, "voice");
        // The file is sent as multipart field voice_caption to the singular "track" path, unlike
        // the "tracks" path used elsewhere.
        Future<Map<String, Object>> future = getSession().postJson(uRL, new MultipartFile(file, "voice_caption"));
        return new FutureChain<>(future,
            new ChainFunction<Map<String, Object>, String>() {
                @Override
                public String call(Map<String, Object> value) throws ExecutionException {
                    Map<String, Object> meta = (Map<String, Object>)value.get("meta");
                    Map<String, Object> result = (Map<String, Object>)value.get("result");
                    Boolean metaResult = (Boolean)meta.get("result");
                    // A missing or false meta result yields null; otherwise the new caption URL is
                    // read from result.voice_caption_url.
                    if (metaResult == null || !metaResult) return null;
                    return (String)result.get("voice_caption_url");
                }
            });
    }

    public final Future<Boolean> deleteVoiceCaption(String mixId, String trackId) {
        String url = getServiceUrl(mixId, "track", trackId, "voice");
        return new FutureChain<>(getSession().deleteBeatAsSingle(url),
            new ChainFunction<BeatSingleResponse<BeatModel>, Boolean>() {
                @Override
                public Boolean call(BeatSingleResponse<BeatModel> response) throws ExecutionException {
                    // Only the meta result flag is used; the rest of the response is ignored.
                    return response.getMeta().getBoolean("result");
                }
            });
    }

    public final Future<Mix> uploadMixCover(String mixId, File file) {
        String url = getServiceUrl(mixId, "cover");
        // The cover image goes as multipart field "cover" in a PUT; a false meta result yields
        // null instead of the updated mix.
        Future<BeatSingleResponse<Mix>> future = getSession().putBeatAsSingle(url, new MultipartFile(file, "cover"));
        return new FutureChain<>(future,
            new ChainFunction<BeatSingleResponse<Mix>, Mix>() {
                @Override
                public Mix call(BeatSingleResponse<Mix> response) throws ExecutionException {
                    return response.getMeta().getBoolean("result") ? response.getResult() : null;
                }
            });
    }

    public final Future<Mix> setPresetMixCover(String mixId, String presetCoverId) {
        // The preset id is appended as is to the preset_cover query and the PUT carries only the
        // URL; a false meta result yields null.
        String url = getServiceUrl(mixId, "cover") + "?preset_cover=" + presetCoverId;
        Future<BeatSingleResponse<Mix>> future = getSession().putBeatAsSingle(url);
        return new FutureChain<>(future,
            new ChainFunction<BeatSingleResponse<Mix>, Mix>() {
                @Override
                public Mix call(BeatSingleResponse<Mix> response) throws ExecutionException {
                    return response.getMeta().getBoolean("result") ? response.getResult() : null;
                }
            });
    }

    public final Future<List<StarTrack>> getStarredMixTracks(String mixId) {
        if (mixId == null) throw new IllegalArgumentException("mixId is null");

        // assoc=true is passed as a parameter and "star_tracks" as the segment after mixId, which
        // must be non-null.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("assoc", "true");
        String url = getServiceUrl(mixId, params, new Object[]{"star_tracks"});
        return new FutureChain<>(getSession().getBeat(url),
            new ChainFunction<BeatCollectionResponse<StarTrack>, List<StarTrack>>() {
                @Override
                public List<StarTrack> call(BeatCollectionResponse<StarTrack> response) throws ExecutionException {
                    return response.getResult();
                }
            });
    }

    public final Future<Map<String, Date>> getPlayedAts(List<String> mixIds) {
        Map<String, Object> payload = new HashMap<>(1);
        // The ids go as a String array under "mix_ids" in a POST to played_ats with the "?get"
        // flag; mixIds must be non-null.
        payload.put("mix_ids", mixIds.toArray(new String[mixIds.size()]));
        String url = getServiceUrl("played_ats") + "?get";
        Future<Map<String, Object>> future = getSession().postJson(url, payload);
        return new FutureChain<>(future,
            new ChainFunction<Map<String, Object>, Map<String, Date>>() {
                @Override
                public Map<String, Date> call(Map<String, Object> value) throws ExecutionException {
                    Map<String, Date> r;
                    // A missing or false meta result gives an empty map, never null.
                    Boolean res = (Boolean)((Map<String, Object>)value.get("meta")).get("result");
                    if (res != null && res) {
                        r = new HashMap<>();
                        List<Map<String, Object>> playedAts = (List<Map<String, Object>>)value.get("result");
                        for(Map<String, Object> playedAt : playedAts) {
                            // mix_id is read with toString, so a numeric id such as 42 becomes the
                            // key "42".
                            String mixId = playedAt.get("mix_id").toString();
                            String sPlayedAt = (String)playedAt.get("played_at");
                            Date dt = null;
                            // An absent or empty played_at, or one the formatter cannot parse
                            // (which is logged), stores null for that mix, so every returned entry
                            // keeps its key.
                            if (sPlayedAt != null && !sPlayedAt.isEmpty()) {
                                try {
                                    dt = MapperFactory.BEAT_DATETIME_FORMATTER.parse(sPlayedAt);
                                }
                                catch (ParseException e) {
                                    Log.e("MixService", "Error on parse played_at response", e);
                                }
                            }
                            r.put(mixId, dt);
                        }
                    }
                    else
                        r = new HashMap<>();

                    return r;
                }
        });
    }

    public final Future<List<MixPresetCover>> getPresetCovers() {
        Future<BeatCollectionResponse<MixPresetCover>> future = getSession().getBeat(getServiceUrl("preset_covers"));
        return new FutureChain<>(future,
            new ChainFunction<BeatCollectionResponse<MixPresetCover>, List<MixPresetCover>>() {
                @Override
                public List<MixPresetCover> call(BeatCollectionResponse<MixPresetCover> response) throws ExecutionException {
                    // A false meta result yields null rather than the list of preset covers.
                    return response.getMeta().getBoolean("result") ? response.getResult() : null;
                }
            });
    }
}
