/*
 * Wraps the app's radio back-end calls: each public method builds a request path from string
 * segments and a query map, sends it through getSession(), and returns a Future whose
 * ChainFunction turns the decoded reply into a model object, a list, a flag or null. Most calls
 * take a radio session id from getRadioSessionId and start from getRadioCommonParams, which adds
 * that id as the radio_session query value when it is non-empty. Ad calls share getAdParameter,
 * which reads the advertisingId set through with() and several debug preferences. Some replies
 * also write to CacheUtil, BeatPreference or static BeatApp fields, where other screens and the
 * playback service can read them.
 */
package com.valrelor.beat.api.services;

import com.valrelor.beat.utils.MapUtil;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.MapperFactory;
import com.valrelor.beat.api.model.Artist;
import com.valrelor.beat.api.model.BackgroundTheme;
import com.valrelor.beat.api.model.ImpressFeedbackModel;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.RadioChannelComment;
import com.valrelor.beat.api.model.RadioChannelCover;
import com.valrelor.beat.api.model.RadioChannelListAdsBundle;
import com.valrelor.beat.api.model.RadioChannelSlot;
import com.valrelor.beat.api.model.RadioEpisode;
import com.valrelor.beat.api.model.RadioSection;
import com.valrelor.beat.api.model.RadioSectionChannelCover;
import com.valrelor.beat.api.model.RadioSessionPolicy;
import com.valrelor.beat.api.model.RadioStream;
import com.valrelor.beat.api.model.SituationRecoChannelItem;
import com.valrelor.beat.api.model.TrackCTAPolicy;
import com.valrelor.beat.api.responses.BeatCollectionResponse;
import com.valrelor.beat.api.responses.BeatResponseMeta;
import com.valrelor.beat.api.responses.BeatSingleResponse;
import com.valrelor.beat.caches.CacheUtil;
import com.valrelor.beat.caches.cache.RadioCache;
import com.valrelor.beat.caches.expire.DueExpire;
import com.valrelor.beat.caches.expire.NeverExpire;
import com.valrelor.beat.concurrent.ChainFunction;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.concurrent.DeterministicFuture;
import com.valrelor.beat.concurrent.FutureChain;
import com.valrelor.beat.helpers.DeviceInfoHelper;
import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.helpers.ga.GAHelper;
import com.valrelor.beat.helpers.ga.GAValue;
import com.valrelor.beat.net.Request;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.AdLogContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.db.tables.AdLogTable;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.services.BeatPlaybackService;
import com.valrelor.beat.utils.BeatUtil;
import com.valrelor.beat.utils.NetworkUtil;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.utils.TimeUtil;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;

public class RadioService extends AbstractService {
    /**
     * Allow-list of ad placements that checkAdNew accepts; a placement not in this set makes it
     * throw before any request is sent or any ad log row is written.
     */
    private static final Set<String> PLACEMENT_IDS = new HashSet<String>(Arrays.asList("app_entrance", "app_exit", "channel_entrance", "ondemand_channel_entrance",
            "channel_interlude_v2", "channel_play", "friends_feed", "channel_display", "channel_list_display",
            "channel_list_banner_top", "channel_list_banner_middle", "beatv_card_display", "search_card_display",
            "heart_track", "heart_album", "heart_friends", "profile_recently", "profile_star", "mix_play",
            "friends_feed_banner", "channel_play_v2", "track_album_banner", "album_track_banner",
            "artist_track_banner", "search_chart_banner", "heart_station", "heart_station_top", "radio_entrance"));
    /**
     * Subset of placements that make getAdParameter add the four per-network video flags;
     * placements outside it, including a null placement, get none of them.
     */
    private static final Set<String> VIDEO_AD_PLACEMENT = new HashSet<String>(Arrays.asList("channel_interlude_v2", "channel_entrance", "radio_entrance"));

    /**
     * Static and shared by every RadioService instance; initRadioSkipAdPolicy fills it with
     * default counts, and nothing in this class reads it back.
     */
    public static Map<String, Integer> adSkipPolicy = new HashMap<String, Integer>();
    /**
     * Ad types whose expose threshold checkAdPolicy copies from the server's result map, one
     * policy entry per type that the reply carries.
     */
    private static final String[] policy_types = {"audio", "cpc", "visual"};
    /**
     * Starts empty, and getAdParameter only adds the adid keys when it is non-empty, so with() has
     * to be called before ad requests that need those keys.
     */
    public String advertisingId = "";

    public RadioService(Context context) {
        super(context);
    }

    /**
     * Fluent setter: stores the id on this instance and returns the same object, so a call can be
     * chained straight into an ad request.
     */
    public final RadioService with(String adId) {
        this.advertisingId = adId;
        return this;
    }

    @Override
    protected final String getServiceCategory() {
        return "radio";
    }

    /**
     * Returns the session id kept in BeatPreference when it is non-empty, wrapped in a
     * DeterministicFuture so no request is sent; otherwise it posts to the sessions endpoint and
     * returns the id that the server assigns.
     */
    public final Future<String> getRadioSessionId()  {
        String sessionIdFromPreference = BeatPreference.getRadioSessionId();
        if (!TextUtils.isEmpty(sessionIdFromPreference)) {
            return new DeterministicFuture<String>(sessionIdFromPreference);

        }
        // Stream quality for the new session follows the current network: on WiFi the server is
        // asked for mp3_192, on any other connection for aac.
        String quality = NetworkUtil.isWiFi() ? "mp3_192" : "aac";
        Map<String, Object> preferenceMap = MapUtil.createMap("quality", quality);
        Map<String, Object> requestPayload = MapUtil.createMap("preference", preferenceMap);
        Future<Map<String, Map>> requestFuture = getSession().postJson(getServiceUrl("sessions"), requestPayload);
        return new FutureChain<Map<String, Map>, String>(requestFuture, new ChainFunction<Map<String, Map>, String>() {
            @Override
            public final String call(Map<String, Map> resultMap) throws ExecutionException {
                // Expects the reply to have a result map holding session_id; a reply without the
                // result map fails here on a null map before anything is stored.
                String sessionIdFromServer = (String) resultMap.get("result").get("session_id");
                if (!TextUtils.isEmpty(sessionIdFromServer)) {
                    // Only a non-empty id is written to preferences, so an empty server answer
                    // does not replace the stored value and the next call asks the server again.
                    BeatPreference.setRadioSessionId(sessionIdFromServer);
                }

                // The in-memory cache entry is written whether or not the id is empty and never
                // expires, unlike the preference write just above.
                CacheUtil.getInstance().put("radio.session.id", new RadioCache.SessionId(sessionIdFromServer, NeverExpire.get()));
                return sessionIdFromServer;
            }
        });
    }

    /**
     * Fetches the situation channels and returns the first one whose time window contains the
     * current time of day, caching it for the hour both in memory and on disk; the future yields
     * null when no window matches or the reply is null.
     */
    public final Future<SituationRecoChannelItem> getSituationRecommendationChannels(final String radioSessionId) {
        final Map<String, Object> params = getRadioCommonParams(radioSessionId);
        Future<BeatCollectionResponse<SituationRecoChannelItem>> requestFuture =
                getSession().getBeat(getServiceUrl("recommend_situation", params, "channels"));
        return new FutureChain<BeatCollectionResponse<SituationRecoChannelItem>, SituationRecoChannelItem>(requestFuture, new ChainFunction<BeatCollectionResponse<SituationRecoChannelItem>, SituationRecoChannelItem>() {
            @Override
            public final SituationRecoChannelItem call(BeatCollectionResponse<SituationRecoChannelItem> collectionResponse) throws ExecutionException {
                if (collectionResponse != null) {
                    long currentTime = TimeUtil.getCurrentHourMinuteSecond();
                    for (SituationRecoChannelItem item : collectionResponse.getResult()) {
                        // Each item's periods list has to hold at least two entries: index 0 is
                        // parsed as the opening time and index 1 as the closing time.
                        long openTime = TimeUtil.string2Time(item.getPeriods().get(0));
                        long closeTime = TimeUtil.string2Time(item.getPeriods().get(1));
                        // Example: with periods of 07:00 and 10:00 and a current time of 08:30,
                        // this item is cached and returned, and later items are not checked.
                        if (TimeUtil.isBetween(openTime, closeTime, currentTime)) {
                            CacheUtil.getInstance().put("radio.situation",
                                    new RadioCache.Situation(item, DueExpire.getHourlyDueExpire()));
                            CacheUtil.getInstance().putCacheToDisk("radio.situation", item);
                            return item;
                        }
                    }
                    return null;
                }
                return null;
            }
        });
    }

    /**
     * Loads the user's channel list and moves one channel to the front of it: the first
     * promotional channel from the reply's meta when present, otherwise the channel last played
     * for five minutes if it is in the list. The reordered list is cached without expiry and
     * returned.
     */
    public final Future<List<RadioChannel>> getChannels(final String radioSessionId) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);
        Future<BeatCollectionResponse<RadioChannel>> requestFuture = getSession().getBeat(getServiceUrl("channels", params));
        return new FutureChain<BeatCollectionResponse<RadioChannel>, List<RadioChannel>>(requestFuture, new ChainFunction<BeatCollectionResponse<RadioChannel>, List<RadioChannel>>() {
            @Override
            public final List<RadioChannel> call(BeatCollectionResponse<RadioChannel> resultCollection) throws ExecutionException {
                ObjectMapper mapper = MapperFactory.getMapper();
                List<RadioChannel> radioChannelList = resultCollection.getResult();
                RadioChannel promotionalChannel = null;
                // Promotional channels arrive as raw meta values and are converted to RadioChannel
                // objects with the shared mapper before use.
                if (resultCollection.getMeta() != null && resultCollection.getMeta().containsKey("promotion_channels")) {
                    List<RadioChannel> promotionalChannels = mapper.convertValue(resultCollection.getMeta().get("promotion_channels"),
                            new TypeReference<List<RadioChannel>>() {});
                    if ((promotionalChannels != null) && (promotionalChannels.size() > 0) && (promotionalChannels.get(0) != null)) {
                        promotionalChannel = promotionalChannels.get(0);
                        // Records the promotion's id in preferences and keeps the channel object
                        // in BeatApp.promotionChannel for other code to read.
                        BeatPreference.setCurrentPromotionChannel(promotionalChannel.getId());
                        if (promotionalChannel != null) {
                            RadioService.addChannel(radioChannelList, promotionalChannel);
                            BeatApp.promotionChannel = promotionalChannel;
                        }
                    }
                }
                // The fallback runs only when no promotional channel was found, so a promotion
                // always takes the first slot over the last-played channel.
                if (promotionalChannel == null) {
                    // A stored value of -1 means no channel was recorded; any other id is searched
                    // for in the list, and if several entries match, the last one is the one
                    // moved.
                    int channelId = BeatPreference.getLast5MinutePlayedChannel();
                    if (channelId != -1) {
                        for (RadioChannel channel : radioChannelList) {
                            if (channelId == channel.getId()) {
                                promotionalChannel = channel;
                            }
                        }
                    }
                    if (promotionalChannel != null) {
                        RadioService.addChannel(radioChannelList, promotionalChannel);
                    }
                }
                // The cache holds the reordered list, so a reader of radio.channels sees the same
                // order that this call returns.
                CacheUtil.getInstance().put("radio.channels", new RadioCache.Channels(radioChannelList, NeverExpire.get()));
                return radioChannelList;
            }
        });
    }

    /**
     * Removes every entry whose id equals the promoted channel's id, then inserts the promoted
     * object at index 0. Example: ids [3, 7, 5] with promoted id 5 give [5, 3, 7]; with promoted
     * id 9 they give [9, 3, 7, 5]. The list has to be modifiable.
     */
    public static void addChannel(List<RadioChannel> channels, RadioChannel promotionChannel) {
        Iterator<RadioChannel> iterator = channels.iterator();
        while (iterator.hasNext()) {
            RadioChannel channel = iterator.next();
            if (promotionChannel.getId() == channel.getId()) {
                iterator.remove();
            }
        }
        channels.add(0, promotionChannel);
    }

    /**
     * Convenience entry point: no start track, no prefetch, start track not forced, and episode
     * -1, so the episode parameter is left out. Note the order of curatedBy and channelId differs
     * from the private overload.
     */
    public final Future<RadioChannel> getChannel(String radioSessionId, String curatedBy, int channelId, boolean restart, String slotId) {
        return getChannel(radioSessionId, channelId, curatedBy, null, restart, 0, false, -1, slotId);
    }

    /**
     * Builds the query for a single channel request and returns the channel from the single-item
     * reply.
     */
    private Future<RadioChannel> getChannel(String radioSessionId, int channelId, String curatedBy, String startTrackId, boolean restart, int prefetch, boolean forceStartTrackId, int episodeNumber, String slotId) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);
        // Boolean flags are sent as the strings "true" and "false" rather than as JSON booleans.
        params.put("restart", restart ? "true" : "false");
        params.put("force_start_track_id", forceStartTrackId ? "true" : "false");
        // Negative episode numbers leave the key out, which is how callers ask for no specific
        // episode; a zero or positive value is sent as is. Likewise prefetch is sent only when it
        // is above zero.
        if (episodeNumber >= 0) {
            params.put("episode", Integer.valueOf(episodeNumber));
        }
        if (prefetch > 0) {
            params.put("prefetch", Integer.valueOf(prefetch));
        }
        // A null slot is sent as "default"; getCover, getCovers and getNextStreams apply the same
        // rule.
        params.put("slot", slotId == null ? "default" : slotId);
        params.put("allow_preview", "true");
        // The curator value is sent only for channel id 157 and only when non-empty; for any other
        // id it is dropped.
        if (curatedBy != null && !TextUtils.isEmpty(curatedBy) && channelId == 157) {
            params.put("by", curatedBy);
        }
        // With a non-empty start track id, the track id becomes an extra path segment after the
        // channel id; otherwise the path ends at the channel id.
        String apiUrl = !TextUtils.isEmpty(startTrackId) ? getServiceUrl("channels", params, channelId, startTrackId) : getServiceUrl("channels", params, channelId);
        return new FutureChain<BeatSingleResponse<RadioChannel>, RadioChannel>(getSession().getBeatAsSingle(apiUrl), new ChainFunction<BeatSingleResponse<RadioChannel>, RadioChannel>() {
            @Override
            public final RadioChannel call(BeatSingleResponse<RadioChannel> radioChannelBeatSingleResponse) throws ExecutionException {
                return (RadioChannel)((BeatSingleResponse)radioChannelBeatSingleResponse).getResult();
            }
        });
    }

    /**
     * Returns the channels listed under the alarm path, or null when the reply itself is null.
     */
    public final Future<List<RadioChannel>> getAlarmRadioChannels(String radioSessionId) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);
        Future<BeatCollectionResponse<RadioChannel>> requestFuture = getSession().getBeat(getServiceUrl("channels", params, "alarm"));
        return new FutureChain<BeatCollectionResponse<RadioChannel>, List<RadioChannel>>(requestFuture, new ChainFunction<BeatCollectionResponse<RadioChannel>, List<RadioChannel>>() {
            @Override
            public final List<RadioChannel> call(BeatCollectionResponse<RadioChannel> beatCollectionResponse) throws ExecutionException {
                return beatCollectionResponse == null ? null : beatCollectionResponse.getResult();
            }
        });
    }

    /**
     * Runs three steps in order: fetches the channel, then its cover for the same slot, then the
     * curator's user record, and decorates the channel with the cover URL and curator name before
     * completing the callback. A cover or user failure still completes the callback with the
     * channel as filled so far, always with a null second argument.
     */
    public final void getChannelWithCoverInfo(final String radioSessionId, int channelId, String curatedBy, String startTrackId, boolean restart,
            int prefetch, boolean forceStartTrackId, int episodeNumber, final String slotId, final CompleteCallback<RadioChannel> callback) {
        final BeatApp beatApp = BeatApp.getInstance();
        // Only onSuccess is overridden for the channel fetch, so if that first request fails this
        // method never calls the given callback itself.
        beatApp.then(getChannel(radioSessionId, channelId, curatedBy, startTrackId, restart, prefetch, forceStartTrackId, episodeNumber, slotId),
                new CompleteCallback<RadioChannel>() {
                    @Override
                    protected final void onSuccess(final RadioChannel channel) {
                        // The cover is requested with the id of the channel the server returned,
                        // not with the channelId argument.
                        beatApp.then(getCover(radioSessionId, channel.getId(), slotId), new CompleteCallback<RadioChannelCover>() {
                            @Override
                            protected final void onSuccess(RadioChannelCover cover) {
						// The album pager dimension is converted to pixels and used for both width
						// and height of the requested cover image.
						int toPx = ScreenUtil.toPx(beatApp.getResources().getDimension(R.dimen.album_in_pager_size));
						channel.setChannelCoverUrl(ImageHelper.getAlbumCoverUrlBySize(cover.getCoverUrl(), toPx, toPx));
						UserResolver userResolver = UserResolver.create(beatApp);
						String curatedBy = channel.getCuratedBy();
						// The curator lookup uses the curator id from the fetched channel; both of
						// its outcomes complete the callback, with the curator name set only on
						// success.
						userResolver.getUser(curatedBy, new BaseResolver.AlbumListWithTotalCountResultHandler<UserContent>() {
							@Override
							public void onError(Throwable throwable) {
								callback.onComplete(channel, null);
							}
							@Override
							public void onSuccess(UserContent user) {
								channel.setCuratorName(user.getName());
								callback.onComplete(channel, null);
							}
						});
                            }

                            @Override
                            protected final void onError(Throwable error) {
                                super.onError(error);
                                callback.onComplete(channel, null);
                            }
                        });
                    }
                });
    }

    /**
     * Fetches the cover of one channel for the given slot, or the default slot when slotId is
     * null.
     */
    public final Future<RadioChannelCover> getCover(String radioSessionId, int channelId, String slotId) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);
        params.put("slot", slotId == null ? "default" : slotId);
        return new FutureChain<BeatSingleResponse<RadioChannelCover>, RadioChannelCover>(
                getSession().getBeatAsSingle(getServiceUrl("channels", params, channelId, "cover")), new ChainFunction<BeatSingleResponse<RadioChannelCover>, RadioChannelCover>() {
            @Override
            public final RadioChannelCover call(BeatSingleResponse<RadioChannelCover> radioChannelCoverBeatSingleResponse) throws ExecutionException {
                return (RadioChannelCover)((BeatSingleResponse)radioChannelCoverBeatSingleResponse).getResult();
            }
        });
    }

    /**
     * Fetches the list of covers for one channel from its covers path, with the same slot rule as
     * getCover.
     */
    public final Future<List<RadioChannelCover>> getCovers(String radioSessionId, int channelId, List<String> shownTrackIds, String slotId) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);
        params.put("slot", slotId == null ? "default" : slotId);
        return new FutureChain<BeatCollectionResponse<RadioChannelCover>, List<RadioChannelCover>>(
                getSession().getBeat(getServiceUrl("channels", params, channelId, "covers")), new ChainFunction<BeatCollectionResponse<RadioChannelCover>, List<RadioChannelCover>>() {
            @Override
            public final List<RadioChannelCover> call(BeatCollectionResponse<RadioChannelCover> radioChannelCoverBeatCollectionResponse) throws ExecutionException {
                return (List<RadioChannelCover>)((BeatCollectionResponse)radioChannelCoverBeatCollectionResponse).getResult();
            }
        });
    }

    /**
     * Asks the channel's next path for upcoming streams and returns the list from the reply.
     */
    public final Future<List<RadioStream>> getNextStreams(String radioSessionId, RadioChannel channel, String shuffledBy, int streamCount, String slotId) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);
        // The requested count is fixed at 15 for every call.
        params.put("nr_stream", Integer.valueOf(15));
        params.put("slot", slotId == null ? "default" : slotId);
        params.put("allow_preview", "true");
        // As in getChannel, the shuffle value is sent only for channel id 157 and only when
        // non-empty.
        if (shuffledBy != null && !TextUtils.isEmpty(shuffledBy) && channel.getId() == 157) {
            params.put("by", shuffledBy);
        }
        return new FutureChain<BeatCollectionResponse<RadioStream>, List<RadioStream>>(
                getSession().getBeat(getServiceUrl("channels", params, channel.getId(), "next")), new ChainFunction<BeatCollectionResponse<RadioStream>, List<RadioStream>>() {
            @Override
            public final List<RadioStream> call(BeatCollectionResponse<RadioStream> radioStreamBeatCollectionResponse) throws ExecutionException {
                return (List<RadioStream>)((BeatCollectionResponse)radioStreamBeatCollectionResponse).getResult();
            }
        });
    }

    /**
     * Posts a stream event with an empty body, the event name as log_type; the reply is discarded
     * and the future yields null once the request completes.
     */
    public final Future<Void> logStream(String radioSessionId, String radioStreamId, String radioStreamEventName) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);
        params.put("log_type", radioStreamEventName);
        return new FutureChain<Map<String, String>, Void>(
                getSession().postJson(getServiceUrl("stream", params, radioStreamId, "log"), ""), new ChainFunction<Map<String, String>, Void>() {
            @Override
            public final Void call(Map<String, String> stringStringMap) throws ExecutionException {
                return null;
            }
        });
    }

    /**
     * Same as the shorter overload, plus the playback position sent as progress.
     */
    public final Future<Void> logStream(String radioSessionId, String radioStreamId, String radioStreamEventName, int progressiveTime) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);
        params.put("log_type", radioStreamEventName);
        params.put("progress", Integer.valueOf(progressiveTime));
        return new FutureChain<Map<String, String>, Void>(
                getSession().postJson(getServiceUrl("stream", params, radioStreamId, "log"), ""), new ChainFunction<Map<String, String>, Void>() {
            @Override
            public final Void call(Map<String, String> stringStringMap) throws ExecutionException {
                return null;
            }
        });
    }

    /**
     * Sends all impression feedback in one post, wrapped under the feedbacks key of the JSON body;
     * the reply is ignored.
     */
    public final Future<Void> postImpressFeedback(List<ImpressFeedbackModel> impressFeedback) {
        Map<String, Object> requestJson = MapUtil.createMap("feedbacks", impressFeedback);
        return new FutureChain<Map<String, String>, Void>(getSession().postJson(getServiceUrl("channels", "feedbacks"), requestJson), new ChainFunction<Map<String, String>, Void>() {
            @Override
            public final Void call(Map<String, String> stringStringMap) throws ExecutionException {
                return null;
            }
        });
    }

    /**
     * Builds a new mutable map on each call, so callers add their own keys without affecting other
     * requests; a null or empty session id leaves the map empty.
     */
    private static Map<String, Object> getRadioCommonParams(String radioSessionId) {
        Map<String, Object> params = new HashMap<String, Object>();
        if (!TextUtils.isEmpty(radioSessionId)) {
            params.put("radio_session", radioSessionId);
        }
        return params;
    }

    /**
     * Variant tied to one channel that always consumes the ad (posts rather than gets) and uses
     * the default capacity of 3.
     */
    public final Future<RadioAd> checkAdNewPolicy(String radioSessionId, String channelId, int playTime,
            int todayPlayTime, int skipCount, boolean forceAd, String placement) {
        return checkAdNew(radioSessionId, channelId, playTime, todayPlayTime, skipCount, forceAd, true, placement);
    }

    /**
     * Variant without a channel id that lets the caller choose whether the pick consumes the ad;
     * capacity stays at 3.
     */
    public final Future<RadioAd> checkAdNewPolicy(String radioSessionId, int playTime, int todayPlayTime,
            int skipCount, boolean forceAd, boolean consume, String placement) {
        return checkAdNew(radioSessionId, null, playTime, todayPlayTime, skipCount, forceAd, consume, placement);
    }

    public final Future<RadioAd> checkAdNewPolicy(String radioSessionId, int capacity, int playTime,
            int todayPlayTime, int skipCount, boolean forceAd, boolean consume, String placement) {
        // Raises any capacity below 3 to 3. Example: 1 becomes 3, while 5 stays 5.
        return checkAdNew(radioSessionId, null, (capacity < 3) ? 3 : capacity, playTime, todayPlayTime, skipCount, forceAd, consume, placement);
    }

    private Future<RadioAd> checkAdNew(String radioSessionId, String channelId, int playTime, int todayPlayTime, int skipCount, boolean forceAd,
            boolean consume, String placement) {
        return checkAdNew(radioSessionId, channelId, 3, playTime, todayPlayTime, skipCount, forceAd, consume, placement);
    }

    /**
     * Picks ads for one placement. Throws IllegalArgumentException for an empty or unknown
     * placement, otherwise sends the pick request and returns a chain of the ads whose app is not
     * installed, starting with the first such ad, or null when the reply has no usable result.
     */
    private Future<RadioAd> checkAdNew(String radioSessionId, String channelId, int capacity, int playTime,
            int todayPlayTime, int skipCount, boolean forceAd, boolean consume, String placement) {
        if (TextUtils.isEmpty(placement) || !PLACEMENT_IDS.contains(placement)) {
            throw new IllegalArgumentException("placement == null or unknown placement: " + placement);
        }
        // Starts from getAdParameter so the ad network flags, forced ad id and advertising id are
        // already in the query before the playback counters are added.
        Map<String, Object> parameters = getAdParameter(radioSessionId, placement);
        parameters.put("capacity", Integer.valueOf(capacity));
        parameters.put("play_time", Integer.valueOf(playTime));
        parameters.put("todays_play_time", Integer.valueOf(todayPlayTime));
        parameters.put("skip_count", Integer.valueOf(skipCount));
        if (channelId != null) {
            parameters.put("channel_id", channelId);
        }
        if (forceAd) {
            // The __force and __ad_type keys are only added when the caller forces an ad or the
            // audio ad debug preference is on.
            parameters.put("__force", Boolean.valueOf(true));
        }
        if (BeatPreference.isAudioAdDebugMode(BeatApp.getInstance())) {
            parameters.put("__ad_type", "audio");
        }
        // The path has the form ads, placements, the placement name, pick, with the parameters as
        // query values.
        String path = getServiceUrl("ads", parameters, "placements", placement, "pick");
        Future<BeatCollectionResponse<RadioAd>> beatCollectionResponseFuture;
        // Consuming picks are posted at normal priority; non-consuming picks use a plain get, so
        // the same path serves both.
        if (consume) {
            beatCollectionResponseFuture = getSession().postBeat(path, Request.Priority.NORMAL);
        } else {
            beatCollectionResponseFuture = getSession().getBeat(path);
        }
        // The local ad log row is written as soon as the request is issued, before the reply
        // arrives and whatever its outcome; -1 stands in the ad id column because no ad is known
        // yet.
        AdLogTable.getInstance().insert(new AdLogContent(-1, placement, "beat", "check_ad"));
        return new FutureChain<BeatCollectionResponse<RadioAd>, RadioAd>(beatCollectionResponseFuture, new ChainFunction<BeatCollectionResponse<RadioAd>, RadioAd>() {
            @Override
            public final RadioAd call(BeatCollectionResponse<RadioAd> beatCollectionResponse) throws ExecutionException {
                RadioAd result = null;
                // A reply counts only if its meta result flag is true and the result list is
                // present; otherwise the future yields null.
                if (beatCollectionResponse != null && beatCollectionResponse.getMeta().getBoolean("result") && beatCollectionResponse.getResult() != null) {
                    int num;
                    Collection<RadioAd> radioAds = beatCollectionResponse.getResult();
                    // Counted before preview ads are appended, so hasResultAd below reflects only
                    // the real result ads. Example: zero result ads and two previews give a size
                    // of 0 and hasResultAd false, even though a preview ad may be returned.
                    int radioAdsSize = radioAds.size();
                    // Preview ads are appended to the result collection, so they take part in the
                    // install check and the linking below after all result ads.
                    Collection<RadioAd> previewAdList = beatCollectionResponse.getPreview();
                    if (previewAdList != null) {
                        Iterator<RadioAd> it = previewAdList.iterator();
                        while (it.hasNext()) {
                            radioAds.add(it.next());
                        }
                    }
                    // Shared meta values are copied onto every ad, previews included: offer lists,
                    // the group id and the display message.
                    Map<String, Object> meta = beatCollectionResponse.getMeta();
                    String groupId = "";
                    if (meta != null) {
                        if (meta.containsKey("adpopcorn_offers")) {
                            ArrayList<Map<String, Object>> adpopcornOffers = (ArrayList) meta.get("adpopcorn_offers");
                            for (RadioAd ad : radioAds) {
                                ad.setAdpopcornOffers(adpopcornOffers);
                            }
                        }
                        if (meta.containsKey("group_id")) {
                            groupId = (String)meta.get("group_id");
                            for (RadioAd ad : radioAds) {
                                ad.setGroupId(groupId);
                            }
                        }

                        if (meta.containsKey("message")) {
                            String adMessage = (String)meta.get("message");
                            for (RadioAd ad : radioAds) {
                                ad.setAdMessage(adMessage);
                            }
                        }
                        // required_count defaults to 0 when the key or the whole meta is absent.
                        num = meta.containsKey("required_count") ? (Integer)meta.get("required_count") : 0;
                    } else {
                        num = 0;
                    }

                    // Chain the ads whose app is not installed yet; head is the first of them, tail the last linked one.
                    Iterator<RadioAd> it;
                    RadioAd head = null;
                    RadioAd tail = null;
                    for (it = radioAds.iterator(); it.hasNext();) {
                        RadioAd next;
                        RadioAd ad = head;
                        RadioAd radioAd = it.next();
                        String packageName = radioAd.getAppPackageName();
                        DeviceInfoHelper.getInstance();
                        // An ad with no package name or an app that is not installed joins the
                        // chain; an installed one leaves head and tail as they were. Example: A
                        // installed, B and C not installed gives head B with B's next ad set to C,
                        // and tail C.
                        if (TextUtils.isEmpty(packageName) || !DeviceInfoHelper.getInstance().isPackageInstalled(packageName)) {
                            radioAd.setPlacement(placement);
                            if (ad == null) {
                                ad = radioAd;
                            }
                            if (tail != null) {
                                tail.setNextAd(radioAd);
                            }
                            next = ad;
                            ad = radioAd;
                            radioAd = next;
                        } else {
                            next = ad;
                            ad = tail;
                            radioAd = next;
                        }
                        tail = ad;
                        head = radioAd;
                    }
                    // Only the head carries the summary values, hasResultAd, required count and
                    // group id; the later ads in the chain are reached through their next links.
                    result = head;
                    if (result != null) {
                        result.setHasResultAd(radioAdsSize > 0);
                        result.setRequiredCount(num);
                        result.setGroupId(groupId);
                    }
                    return result;
                }
                return result;
            }
        });
    }

    /**
     * Reads the credit policy for a channel: the reply's meta becomes a RadioSessionPolicy, and
     * when the result holds both seconds and expired_at the credit amount and expiry are added.
     * The policy is also stored in BeatApp before it is returned.
     */
    public final Future<RadioSessionPolicy> checkCreditPolicy(String radioSessionId, int channelId) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);
        params.put("channel_id", Integer.valueOf(channelId));

       return new FutureChain<Map<String, Object>, RadioSessionPolicy>(getSession().getJson(getServiceUrl("credit", params)), new ChainFunction<Map<String, Object>, RadioSessionPolicy>() {
           @Override
           public final RadioSessionPolicy call(Map<String, Object> creditInfoRequestBeatResponse) throws ExecutionException {
               RadioSessionPolicy policy = null;
               // A reply without meta returns null and leaves the policy stored in BeatApp
               // untouched.
               if (!creditInfoRequestBeatResponse.containsKey("meta")) {
                   return policy;
               }
               Map<String, Object> meta = (Map<String, Object>) creditInfoRequestBeatResponse.get("meta");
               ObjectMapper mapper = MapperFactory.getMapper();
               try {
                   policy = mapper.convertValue(meta, new TypeReference<RadioSessionPolicy>() {});
                   if (creditInfoRequestBeatResponse.containsKey("result")) {
                       Map<String, Object> mapResult = (Map<String, Object>)(creditInfoRequestBeatResponse).get("result");
                       if (mapResult.containsKey("seconds") && mapResult.containsKey("expired_at")) {
                           final double credit = (Double) mapResult.get("seconds");
                           policy.setCredits(credit);
                           // A zero credit leaves the expiry unset; any other amount parses
                           // expired_at with the app's date parser.
                           if (credit != 0.0) {
                               final long expired = TimeUtil.beatDateStringToLong((String) mapResult.get("expired_at"));
                               policy.setExpiredAt(new Date(expired));
                           }
                       }
                   }
                   BeatApp.setCurrentRadioCreditPolicy(policy);
               } catch (Exception e) {
                   Log.e("beat.api.radio.credit", e.getMessage());
                   BeatApp.setCurrentRadioCreditPolicy(null);
                   return null;
               }
               return policy;
           }
       });
    }

    /**
     * Posts a charge of the given quantity with the session as query value; the result is true
     * unless the reply's meta carries a reason key.
     */
    public final Future<Boolean> chargeRadioCredit(int amount, String radioSessionId) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);
        Map<String, Object> json = new HashMap<String, Object>();
        json.put("quantity", Integer.valueOf(amount));
        return new FutureChain<Map<String, Object>, Boolean>(getSession().postJson(getServiceUrl("credit", params, "charge"), json), new ChainFunction<Map<String, Object>, Boolean>() {
            @Override
            public final Boolean call(Map<String, Object> resultMap) throws ExecutionException {
                boolean succAccque = true;
                if (resultMap != null && resultMap.containsKey("meta")) {
                    Map meta = (Map)resultMap.get("meta");
                    if (meta.containsKey("reason") || "not_enough_heart".equals(meta.get("reason"))) {
                        succAccque = false;
                    }
                }
                return succAccque;
            }
        });
    }

    /**
     * Reports consumed credit seconds together with the target value, play time, channel and track
     * in the JSON body; true unless the reply's meta carries a reason key.
     */
    public final Future<Boolean> consumeRadioCredit(String type, int consumed, int consumeTo, int playTime, int channelId, String trackId, String radioSessionId) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);
        Map<String, Object> json = new HashMap<String, Object>();
        json.put("type", type);
        json.put("seconds", Integer.valueOf(consumed));
        json.put("to", Integer.valueOf(consumeTo));
        json.put("play_time", Integer.valueOf(playTime));
        json.put("channel_id", Integer.valueOf(channelId));
        json.put("track_id", trackId);
        return new FutureChain<Map<String, Object>, Boolean>(getSession().postJson(getServiceUrl("credit", params, "report"), json), new ChainFunction<Map<String, Object>, Boolean>() {
            @Override
            public final Boolean call(Map<String, Object> resultMap) throws ExecutionException {
                boolean succConsume = true;
                if (resultMap != null && resultMap.containsKey("meta")) {
                    Map meta = (Map)resultMap.get("meta");
                    if (meta.containsKey("reason") || "not_enough_credit".equals(meta.get("reason"))) {
                        succConsume = false;
                    }
                }
                return succConsume;
            }
        });
    }

    /**
     * Fetches the ads for the channel list screen in one post that names three placements: the
     * list display placement with its capacity and the top and middle banners with empty settings.
     * A successful bundle is cached for the hour in memory and on disk.
     */
    public final Future<RadioChannelListAdsBundle> getChannelListAdsBundle(String radioSessionId, int playTime, int todayPlayTime, int listDisplayAdCapacity) {
        String placementId_channelList = "channel_list_display";
        String placementId_topBanner = "channel_list_banner_top";
        String placementId_middleBanner = "channel_list_banner_middle";
        // Only the list display placement gets a capacity; the two banner entries are empty maps,
        // so the server applies its own settings for them.
        Map<String, Object> channelListAdParam = new HashMap<String, Object>();
        channelListAdParam.put("capacity", Integer.valueOf(listDisplayAdCapacity));
        Map<String, Object> banner1 = new HashMap<String, Object>();
        Map<String, Object> banner2 = new HashMap<String, Object>();
        Map<String, Object> placements = new HashMap<String, Object>();
        placements.put(placementId_channelList, channelListAdParam);
        placements.put(placementId_topBanner, banner1);
        placements.put(placementId_middleBanner, banner2);

        Map<String, Object> json = new HashMap<String, Object>();
        json.put("play_time", Integer.valueOf(playTime));
        json.put("todays_play_time", Integer.valueOf(todayPlayTime));
        json.put("placements", placements);
        // getAdParameter is given a null placement, so no video network flags or
        // placement-specific keys are added for this combined request.
        return new FutureChain<BeatSingleResponse<RadioChannelListAdsBundle>, RadioChannelListAdsBundle>(getSession().postBeatAsSingle(getServiceUrl("ads", getAdParameter(radioSessionId, null), "pick"), json), new ChainFunction<BeatSingleResponse<RadioChannelListAdsBundle>, RadioChannelListAdsBundle>() {
            @Override
            public final RadioChannelListAdsBundle call(BeatSingleResponse<RadioChannelListAdsBundle> beatResponse) throws ExecutionException {
                RadioChannelListAdsBundle result = null;
                // A null reply or a false meta result returns null and leaves any earlier cached
                // bundle in place.
                if (beatResponse != null && beatResponse.getMeta().getBoolean("result")) {
                    result = beatResponse.getResult();
                    CacheUtil.getInstance().put("radio.channel.list.ads", new RadioCache.ListAds(result, DueExpire.getHourlyDueExpire()));
                    CacheUtil.getInstance().putCacheToDisk("radio.channel.list.ads", result);
                }
                return result;
            }
        });
    }

    /**
     * Builds the shared query for ad requests from the radio common params, then adds debug and
     * network keys that depend on the placement, the preferences and the advertising id.
     */
    private Map<String, Object> getAdParameter(String radioSessionId, String placement) {
        Map<String, Object> parameters = getRadioCommonParams(radioSessionId);
        // Video placements get four network flags, each "force" when its debug preference is on
        // and "true" otherwise.
        if (VIDEO_AD_PLACEMENT.contains(placement)) {
            if (BeatPreference.isMezzoAdDebugMode(BeatApp.getInstance())) {
                parameters.put("mezzo", "force");
            } else {
                parameters.put("mezzo", "true");
            }
            if (BeatPreference.isAdxAdDebugMode()) {
                parameters.put("adx", "force");
            } else {
                parameters.put("adx", "true");
            }
            if (BeatPreference.isPrismAdDebugMode()) {
                parameters.put("prism", "force");
            } else {
                parameters.put("prism", "true");
            }
            if (BeatPreference.isDawinAdDebugMode()) {
                parameters.put("dawin", "force");
            } else {
                parameters.put("dawin", "true");
            }
        }
        // A non-empty forced ad id from preferences is passed as force on every ad request,
        // whatever the placement.
        String forceAdId = BeatPreference.getForceAdId();
        if (!TextUtils.isEmpty(forceAdId)) {
            parameters.put("force", forceAdId);
        }
        if (BeatPreference.isBrandAudioAdDebugMode()) {
            parameters.put("brandaudio", "force");
        }
        // The advertising id and its network flag are only sent when with() stored a non-empty id.
        if (!TextUtils.isEmpty(advertisingId)) {
            if (BeatPreference.isAdpopcornAdDebugMode()) {
                parameters.put("adpopcorn", "force");
            } else {
                parameters.put("adpopcorn", "true");
            }
            parameters.put("adid", advertisingId);
        }
        // One extra network flag is sent only for the heart_station placement.
        if ("heart_station".equals(placement)) {
            parameters.put("tnk", "true");
        }
        // An installed-app flag from BeatUtil is always sent, as the string "true" or "false".
        parameters.put("facebook", BeatUtil.isFacebookInstalled(context) ? "true" : "false");
        return parameters;
    }

    /**
     * Asks to skip the current ad, sending the current played time, today's played time and skip
     * count from the playback service. Yields 0 when the skip is allowed or the meta or result is
     * missing; otherwise the heart count the server requires.
     */
    public final Future<Integer> skipAd(String radioSessionId, String skipType) {
        Map<String, Object> parameters = getRadioCommonParams(radioSessionId);
        parameters.put("skip_type", skipType);
        parameters.put("play_time", Integer.valueOf(BeatPlaybackService.getPlayedTime()));
        parameters.put("todays_play_time", Integer.valueOf(BeatPlaybackService.getTodayPlayedTime()));
        parameters.put("skip_count", Integer.valueOf(BeatPlaybackService.getSkipCount()));

        String path = getServiceUrl("ads", parameters, "skip");
        return new FutureChain<Map<String, Map>, Integer>(getSession().postJson(path, null), new ChainFunction<Map<String, Map>, Integer>() {
            @Override
            public final Integer call(Map<String, Map> resultMap) throws ExecutionException {
                Map meta = resultMap.get("meta");
                if (meta == null) {
                    return 0;
                }
                if (meta.get("result") == null) {
                    return 0;
                }
                boolean result = (Boolean) meta.get("result");
                if (result) {
                    return 0;
                }
                // Example: a meta of result false and heart_requirement 3 yields 3.
                return (Integer) meta.get("heart_requirement");
            }
        });
    }

    /**
     * Reads the skip heart policy from the same skip path with a get and returns the reply's
     * result map unchanged, or null when it is absent.
     */
    public final Future<Map<String, Integer>> getSkipHeartPolicy(String radioSessionId) {
        Map<String, Object> parameters = getRadioCommonParams(radioSessionId);

        String path = getServiceUrl("ads", parameters, "skip");
        return new FutureChain<Map<String, Map<String, Integer>>, Map<String, Integer>>(getSession().getJson(path, 0), new ChainFunction<Map<String, Map<String, Integer>>, Map<String, Integer>>() {
            @Override
            public final Map<String, Integer> call(Map<String, Map<String, Integer>> resultMap) throws ExecutionException {
                Map meta = resultMap.get("result");
                if (meta == null) {
                    return null;
                }
                return meta;
            }
        });
    }

    /**
     * Converts the numeric id to a string and delegates to the string overload, so both share one
     * request path.
     */
    public final Future<List<RadioEpisode>> getEpisodes(String radioSessionId, int channelId) {
        return getEpisodes(radioSessionId, String.valueOf(channelId));
    }

    public final Future<List<RadioEpisode>> getEpisodes(String radioSessionId, String channelId) {
        Map<String, Object> requestParams = getRadioCommonParams(radioSessionId);

        String requestUrl = getServiceUrl("channels", requestParams, channelId, "episodes");
        Future<BeatCollectionResponse<RadioEpisode>> episodes = getSession().getBeat(requestUrl);
        return new FutureChain<BeatCollectionResponse<RadioEpisode>, List<RadioEpisode>>(episodes, new ChainFunction<BeatCollectionResponse<RadioEpisode>, List<RadioEpisode>>() {
            @Override
            public final List<RadioEpisode> call(BeatCollectionResponse<RadioEpisode> beatCollectionResponse) throws ExecutionException {
                return beatCollectionResponse.getResult();
            }
        });
    }

    /**
     * Replaces the user's channel selection with a PUT of form-encoded channel_id pairs, one per
     * distinct id; yields meta.result, or false when the reply or its meta is null.
     */
    public final Future<Boolean> updateChannels(List<Integer> channelIds) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The insertion-ordered set drops repeats but keeps the first position of each id.
        // Example: [4, 2, 4, 9] sends channel_id 4, 2 and 9 in that order.
        Set<Integer> dupset =  new LinkedHashSet<Integer>();
        for (Integer id: channelIds) {
            dupset.add(id);
        }
        for (Integer id: dupset) {
            params.add(new BasicNameValuePair("channel_id", id.toString()));
        }

        HttpEntity entity = null;
        try {
            // UTF-8 is a charset every Java runtime supports, so the encoding exception is not
            // expected to occur.
            entity = new UrlEncodedFormEntity(params, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        String requestUrl = getServiceUrl("channels");
        return new FutureChain<Map<String, Map>, Boolean>(getSession().putJson(requestUrl, entity), new ChainFunction<Map<String, Map>, Boolean>() {
            @Override
            public final Boolean call(Map<String, Map> response) throws ExecutionException {
                if (response == null) {
                    Log.e("radio", "response is null");
                } else if (response.get("meta") != null) {
                    return (Boolean)response.get("meta").get("result");
                } else {
                    Log.e("radio", "meta is null");
                }
                return false;
            }
        });
    }

    /**
     * Fetches every channel and returns a pair of the selected list and the extra list, each
     * converted with the shared mapper; yields null when the reply or its result is missing.
     */
    public final Future<Pair<List<RadioChannel>, List<RadioChannel>>> getAllChannels() {
        String requestUrl = getServiceUrl("channels", "all");
        return new FutureChain<Map<String, Map<String, List<RadioChannel>>>, Pair<List<RadioChannel>, List<RadioChannel>>>(getSession().getJson(requestUrl), new ChainFunction<Map<String, Map<String, List<RadioChannel>>>, Pair<List<RadioChannel>, List<RadioChannel>>>() {
            @Override
            public final Pair<List<RadioChannel>, List<RadioChannel>> call(Map<String, Map<String, List<RadioChannel>>> response) throws ExecutionException {
                if (response == null) {
                    Log.e("radio", "response is null");
                } else if (response.get("result") != null) {
                    ObjectMapper mapper = MapperFactory.getMapper();
                    TypeReference<List<RadioChannel>> channelTypeRef = new TypeReference<List<RadioChannel>>() { };
                    // The declared generic types do not match the raw JSON shape, so the result is
                    // cast to a map of raw lists before conversion.
                    Map<String, List> channelMap = (Map<String, List>) (Map) response.get("result");
                    List<RadioChannel> selectedChannels = mapper.convertValue(channelMap.get("selected"), channelTypeRef);
                    List<RadioChannel> extraChannels = mapper.convertValue(channelMap.get("extras"), channelTypeRef);
                    return new Pair<List<RadioChannel>, List<RadioChannel>>(selectedChannels, extraChannels);
                } else {
                    Log.e("radio", "result is null");
                }
                return null;
            }
        });
    }

    /**
     * Posts a timing sample for a channel under stats, perf and the given category, with network
     * type, network name and carrier as query values; the reply is ignored.
     */
    public final Future<Void> logRadioPerformance(String radioSessionId, String category, int channelId, long timeMs) {
        Map<String, Object> parameters = getRadioCommonParams(radioSessionId);
        parameters.put("channel_id", Integer.valueOf(channelId));
        parameters.put("elapsed_time", Long.valueOf(timeMs));
        // The timestamp is in whole seconds. Example: a clock of 12,345 ms sends 12.
        parameters.put("timestamp", Long.valueOf(System.currentTimeMillis() / 1000));
        parameters.put("is_wifi", Boolean.valueOf(NetworkUtil.isWiFi()));
        parameters.put("network_name", NetworkUtil.getNetworkName());
        parameters.put("carrier_name", NetworkUtil.getCarrierName());

        return new FutureChain<Map<String, String>, Void>(getSession().postJson(getServiceUrl("stats", parameters, "perf", category), ""), new ChainFunction<Map<String, String>, Void>() {
            @Override
            public final Void call(Map<String, String> stringStringMap) throws ExecutionException {
                return null;
            }
        });
    }

    /**
     * Sends ad feedback when no session id is at hand: resolves one through getRadioSessionId,
     * which may create a session, then calls feedbackAd. Empty ad ids or feedback names do
     * nothing, and the result of the feedback request is not returned to the caller.
     */
    public final void feedbackAdWithoutRadioSessionId(final String adId, final String adFeedParam) {
        if (!TextUtils.isEmpty(adId) && !TextUtils.isEmpty(adFeedParam)) {
            BeatApp beatApp = BeatApp.getInstance();
            beatApp.then(getRadioSessionId(), new CompleteCallback<String>() {
                @Override
                protected final void onSuccess(String sessionId) {
                    if (!TextUtils.isEmpty(sessionId)) {
                        feedbackAd(sessionId, adId, adFeedParam);
                    }
                }
            });
        }
    }

    /**
     * Same as the four-argument form with a null group id.
     */
    public final Future<Boolean> feedbackAd(String radioSessionId, String adId, String adFeedParam) {
        return feedbackAd(radioSessionId, adId, null, adFeedParam);
    }

    /**
     * Posts one ad feedback event under ads, the ad id and the event name, and yields meta.result
     * or false when the meta or its result is missing. Two event names are rewritten first, and
     * expose and click events are also reported to GAHelper.
     */
    public final Future<Boolean> feedbackAd(String radioSessionId, String adId, String groupId, String adFeedParam) {
        Map<String, Object> parameters = getRadioCommonParams(radioSessionId);
        new StringBuilder("feedbackAd(").append(radioSessionId).append(", ").append(adId).append(", ").append(adFeedParam).append(")");
        // whole_play is sent to the play endpoint with whole set to true.
        if ("whole_play".equals(adFeedParam)) {
            parameters.put("whole", "true");
            adFeedParam = "play";
        }
        // expose_type is sent to the expose endpoint with expose_type set to title. This rewrite
        // comes before the GAHelper check below, so it is also reported as a display event.
        if ("expose_type".equals(adFeedParam)) {
            parameters.put("expose_type", "title");
            adFeedParam = "expose";
        }
        // Unlike skipAd, the skip count here comes from BeatPreference, not from the playback
        // service.
        parameters.put("play_time", Integer.valueOf(BeatPlaybackService.getPlayedTime()));
        parameters.put("todays_play_time", Integer.valueOf(BeatPlaybackService.getTodayPlayedTime()));
        parameters.put("skip_count", Integer.valueOf(BeatPreference.getRadioSkipCount()));
        // The group id key is always added, with a null value for the three-argument overload.
        parameters.put("group_id", groupId);

        if ("expose".equals(adFeedParam)) {
            GAHelper.getInstance().sendEvent(GAHelper.getInstance().lastScreenName,
                    GAValue.EVENT_CATEGORY.AD, "display ad", "/Ad/" + adId, GAHelper.NO_EVENT_VALUE, GAHelper.NON_INTERACTIVE_EVENT);
        } else if ("click".equals(adFeedParam)) {
            GAHelper.getInstance().sendEvent(GAHelper.getInstance().lastScreenName,
                    GAValue.EVENT_CATEGORY.AD, "click ad", "/Ad/" + adId, GAHelper.NO_EVENT_VALUE, GAHelper.NON_INTERACTIVE_EVENT);
        }

        // The local ad log needs a numeric ad id; a non-numeric id is only logged at info level
        // and the feedback request is still sent.
        try {
            AdLogTable.getInstance().insert(new AdLogContent(Integer.parseInt(adId), "feedback", "beat", adFeedParam));
        } catch (NumberFormatException e) {
            Log.i("RadioService", e.toString());
        }

        return new FutureChain<Map<String, Map>, Boolean>(getSession().postJson(getServiceUrl("ads", parameters, adId, adFeedParam), null), new ChainFunction<Map<String, Map>, Boolean>() {
            @Override
            public final Boolean call(Map<String, Map> resultMap) throws ExecutionException {
                Map meta = resultMap.get("meta");
                if (meta == null) {
                    return false;
                }
                if (meta.get("result") == null) {
                    return false;
                }
                return (Boolean) meta.get("result");
            }
        });
    }

    /**
     * Posts feedback for an ad attached to a track, under ads, the ad id, track and the event
     * name; no event names are rewritten and nothing is sent to GAHelper. Yields meta.result, or
     * false when it is missing.
     */
    public final Future<Boolean> feedbackTrackAd(String radioSessionId, String adId, String adFeedParam) {
        Map<String, Object> parameters = getRadioCommonParams(radioSessionId);
        parameters.put("play_time", Integer.valueOf(BeatPlaybackService.getPlayedTime()));
        parameters.put("todays_play_time", Integer.valueOf(BeatPlaybackService.getTodayPlayedTime()));
        parameters.put("skip_count", Integer.valueOf(BeatPreference.getRadioSkipCount()));
        try {
            AdLogTable.getInstance().insert(new AdLogContent(Integer.parseInt(adId), "feedback", "beat", adFeedParam));
        } catch (NumberFormatException e) {
            Log.i("RadioService", e.toString());
        }

        return new FutureChain<Map<String, Map>, Boolean>(getSession().postJson(getServiceUrl("ads", parameters, adId, "track", adFeedParam), null), new ChainFunction<Map<String, Map>, Boolean>() {
            @Override
            public final Boolean call(Map<String, Map> resultMap) throws ExecutionException {
                Map meta = resultMap.get("meta");
                if (meta == null) {
                    return false;
                }
                if (meta.get("result") == null) {
                    return false;
                }
                return (Boolean) meta.get("result");
            }
        });
    }

    /**
     * Reports how many seconds the user stayed on an ad's landing page; yields meta.result, or
     * false when it is missing.
     */
    public final Future<Boolean> feedbackChannelDaStayTime(String radioSessionId, String adId, int stayingTime) {
        Map<String, Object> parameters = getRadioCommonParams(radioSessionId);
        parameters.put("seconds", Integer.valueOf(stayingTime));
        return new FutureChain<Map<String, Map>, Boolean>(getSession().postJson(getServiceUrl("ads", parameters, adId, "stay_landing"), null), new ChainFunction<Map<String, Map>, Boolean>() {
            @Override
            public final Boolean call(Map<String, Map> resultMap) throws ExecutionException {
                Map meta = resultMap.get("meta");
                if (meta == null) {
                    return false;
                }
                if (meta.get("result") == null) {
                    return false;
                }
                return (Boolean) meta.get("result");
            }
        });
    }

    /**
     * Reads the ad type policy and flattens it into one map: an expose threshold for each type in
     * policy_types, the minimum daily play time and the click delay when present, and the two
     * display delays with defaults of 30 and 5. Yields null when the reply has no result.
     */
    public final Future<Map<String, Object>> checkAdPolicy(String radioSessionId) {
        Map<String, Object> parameters = getRadioCommonParams(radioSessionId);

        String path = getServiceUrl("ads", parameters, "types");
        return new FutureChain<Map<String, Object>, Map<String, Object>>(getSession().getJson(path), new ChainFunction<Map<String, Object>, Map<String, Object>>() {
            @Override
            public final Map<String, Object> call(Map<String, Object> stringObjectMap) throws ExecutionException {
                Map<String, Object> policies = new HashMap<String, Object>();
                Map result = (Map)stringObjectMap.get("result");
                if (result == null) {
                    return null;
                }
                // Example: a result of audio with expose threshold 2 and nothing else gives audio
                // 2, play_da_refresh_delay 30 and show_channel_da_delay_after_close_play_da 5.
                for (String adPolicy : RadioService.policy_types) {
                    if (result.containsKey(adPolicy)) {
                        Map exposeThreshold = null;
                        // A type section that is not a map is caught here and treated as having no
                        // threshold, so one malformed entry does not stop the other types.
                        try {
                            exposeThreshold = (Map) ((Map)result.get(adPolicy)).get("expose");
                        } catch (Exception e) {
                        }
                        if (exposeThreshold != null && exposeThreshold.containsKey("threshold")) {
                            int threshold = (Integer) exposeThreshold.get("threshold");
                            policies.put(adPolicy, Integer.valueOf(threshold));
                        }
                    }
                }
                if (result.containsKey("min_todays_play_time")) {
                    int threshold = (Integer)result.get("min_todays_play_time");
                    policies.put("min_todays_play_time", Integer.valueOf(threshold));
                }
                if (result.containsKey("click_delay")) {
                    int delay = (Integer) result.get("click_delay");
                    policies.put("click_delay", Integer.valueOf(delay));
                }
                if (result.containsKey("play_da_refresh_delay")) {
                    policies.put("play_da_refresh_delay", result.get("play_da_refresh_delay"));
                } else {
                    policies.put("play_da_refresh_delay", 30);
                }
                if (result.containsKey("show_channel_da_delay_after_close_play_da")) {
                    policies.put("show_channel_da_delay_after_close_play_da", result.get("show_channel_da_delay_after_close_play_da"));
                } else {
                    policies.put("show_channel_da_delay_after_close_play_da", 5);
                }
                return policies;
            }
        });
    }

    /**
     * Loads a page of channel comments, older than the before cursor when one is given, and
     * returns the cursor from the reply's meta before field together with the comments. The page
     * size sent is always 20.
     */
    public final Future<Pair<String, List<RadioChannelComment>>> getChannelComments(int channelId, String before, int limit) {
        Map<String, Object> params = new HashMap<String, Object>();
        if (before != null) {
            params.put("before", before);
        }
        params.put("limit", Integer.valueOf(20));

        String path = getServiceUrl("channels", params, Integer.valueOf(channelId), "comments");
        return new FutureChain<BeatCollectionResponse<RadioChannelComment>, Pair<String, List<RadioChannelComment>>>(
                getSession().getBeat(path), new ChainFunction<BeatCollectionResponse<RadioChannelComment>, Pair<String, List<RadioChannelComment>>>() {
            @Override
            public final Pair<String, List<RadioChannelComment>> call(BeatCollectionResponse<RadioChannelComment> beatCollectionResponse) throws ExecutionException {

                // The cursor is read from the same before key the request sends, so a caller can
                // pass it back to load the next page.
                String nextToken = beatCollectionResponse.getMeta().getString("before");
                List<RadioChannelComment> comments = beatCollectionResponse.getResult();
                return new Pair<String, List<RadioChannelComment>>(nextToken, comments);
            }
        });
    }

    /**
     * Loads comments newer than the given token; the token is sent even when null.
     */
    public final Future<List<RadioChannelComment>> getRecentChannelComments(int channelId, String token) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("after", token);

        String path = getServiceUrl("channels", params, Integer.valueOf(channelId), "recent_comments");
        return new FutureChain<BeatCollectionResponse<RadioChannelComment>, List<RadioChannelComment>>(getSession().getBeat(path), new ChainFunction<BeatCollectionResponse<RadioChannelComment>, List<RadioChannelComment>>() {
            @Override
            public final List<RadioChannelComment> call(BeatCollectionResponse<RadioChannelComment> beatCollectionResponse) throws ExecutionException {
                return beatCollectionResponse.getResult();
            }
        });
    }

    /**
     * Posts a new comment body to the channel and returns the stored comment from the single-item
     * reply.
     */
    public final Future<RadioChannelComment> writeChannelComment(int channelId, String contents) {
        Map<String, Object> parameters = new HashMap<String, Object>();
        parameters.put("body", contents);

        String path = getServiceUrl("channels", Integer.valueOf(channelId), "comments");
        return new FutureChain<BeatSingleResponse<RadioChannelComment>, RadioChannelComment>(getSession().postBeatAsSingle(path, parameters), new ChainFunction<BeatSingleResponse<RadioChannelComment>, RadioChannelComment>() {
            @Override
            public final RadioChannelComment call(BeatSingleResponse<RadioChannelComment> beatSingleResponse) throws ExecutionException {
                return beatSingleResponse.getResult();
            }
        });
    }

    /**
     * Deletes one comment by id; yields meta.result, or false when the meta or its result is
     * missing.
     */
    public final Future<Boolean> deleteChannelComment(int channelId, int commentId) {
        String path = getServiceUrl("channels", Integer.valueOf(channelId), "comments", Integer.valueOf(commentId));
        return new FutureChain<Map<String, Map>, Boolean>(getSession().deleteJson(path), new ChainFunction<Map<String, Map>, Boolean>() {
            @Override
            public final Boolean call(Map<String, Map> resultMap) throws ExecutionException {
                Map meta = resultMap.get("meta");
                if (meta == null) {
                    return false;
                }
                if (meta.get("result") == null) {
                    return false;
                }
                return (Boolean) meta.get("result");
            }
        });
    }

    /**
     * Lists the artists attached to one channel.
     */
    public final Future<List<Artist>> getChannelArtists(String radioSessionId, int channelId) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);
        String path = this.getServiceUrl("channels", params, channelId, "artists");
        return new FutureChain<BeatCollectionResponse<Artist>, List<Artist>>(getSession().getBeat(path), new ChainFunction<BeatCollectionResponse<Artist>, List<Artist>>() {
            @Override
            public final List<Artist> call(BeatCollectionResponse<Artist> beatCollectionResponse) throws ExecutionException {
                return beatCollectionResponse.getResult();
            }
        });
    }

    /**
     * Lists artists from the channels artists path without a channel id.
     */
    public final Future<List<Artist>> getChannelArtists(String radioSessionId) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);
        String path = this.getServiceUrl("channels", params, "artists");
        return new FutureChain<BeatCollectionResponse<Artist>, List<Artist>>(getSession().getBeat(path), new ChainFunction<BeatCollectionResponse<Artist>, List<Artist>>() {
            @Override
            public final List<Artist> call(BeatCollectionResponse<Artist> beatCollectionResponse) throws ExecutionException {
                return beatCollectionResponse.getResult();
            }
        });
    }

    /**
     * Adds an artist to a channel with an empty post; yields meta.result, or false when missing.
     */
    public final Future<Boolean> addChannelArtist(String radioSessionId, int channelId, String artistId) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);
        String path = this.getServiceUrl("channels", params, channelId, "artists", artistId);
        return new FutureChain<Map<String, Map>, Boolean>(getSession().postJson(path, null), new ChainFunction<Map<String, Map>, Boolean>() {
            @Override
            public final Boolean call(Map<String, Map> resultMap) throws ExecutionException {
                Map meta = resultMap.get("meta");
                if (meta == null) {
                    return false;
                }
                if (meta.get("result") == null) {
                    return false;
                }
                return (Boolean) meta.get("result");
            }
        });
    }

    /**
     * Adds an artist under the channels artists path without a channel id, with the same result
     * handling.
     */
    public final Future<Boolean> addChannelArtist(String radioSessionId, String artistId) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);
        String path = this.getServiceUrl("channels", params, "artists", artistId);
        return new FutureChain<Map<String, Map>, Boolean>(getSession().postJson(path, null), new ChainFunction<Map<String, Map>, Boolean>() {
            @Override
            public final Boolean call(Map<String, Map> resultMap) throws ExecutionException {
                Map meta = resultMap.get("meta");
                if (meta == null) {
                    return false;
                }
                if (meta.get("result") == null) {
                    return false;
                }
                return (Boolean) meta.get("result");
            }
        });
    }

    /**
     * Removes an artist from a channel with a delete; yields meta.result, or false when missing.
     */
    public final Future<Boolean> deleteChannelArtist(String radioSessionId, int channelId, String artistId) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);
        String path = this.getServiceUrl("channels", params, channelId, "artists", artistId);
        return new FutureChain<Map<String, Map>, Boolean>(getSession().deleteJson(path), new ChainFunction<Map<String, Map>, Boolean>() {
            @Override
            public final Boolean call(Map<String, Map> resultMap) throws ExecutionException {
                Map meta = resultMap.get("meta");
                if (meta == null) {
                    return false;
                }
                if (meta.get("result") == null) {
                    return false;
                }
                return (Boolean) meta.get("result");
            }
        });
    }

    /**
     * Removes an artist under the channels artists path without a channel id.
     */
    public final Future<Boolean> deleteChannelArtist(String radioSessionId, String artistId) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);
        String path = this.getServiceUrl("channels", params, "artists", artistId);
        return new FutureChain<Map<String, Map>, Boolean>(getSession().deleteJson(path), new ChainFunction<Map<String, Map>, Boolean>() {
            @Override
            public final Boolean call(Map<String, Map> resultMap) throws ExecutionException {
                Map meta = resultMap.get("meta");
                if (meta == null) {
                    return false;
                }
                if (meta.get("result") == null) {
                    return false;
                }
                return (Boolean) meta.get("result");
            }
        });
    }

    /**
     * Fetches suggested artists for a channel from its artists _suggest path.
     */
    public final Future<List<Artist>> getChannelArtistsSuggest(String radioSessionId, int channelId) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);
        String path = this.getServiceUrl("channels", params, channelId, "artists", "_suggest");
        return new FutureChain<BeatCollectionResponse<Artist>, List<Artist>>(getSession().getBeat(path), new ChainFunction<BeatCollectionResponse<Artist>, List<Artist>>() {
            @Override
            public final List<Artist> call(BeatCollectionResponse<Artist> beatCollectionResponse) throws ExecutionException {
                return beatCollectionResponse.getResult();
            }
        });
    }

    /**
     * Returns the comment count of a channel; yields 0 when meta or its result field is missing.
     */
    public final Future<Integer> getChannelCommentsCount(int channelId) {
        String path = this.getServiceUrl("channels", Integer.valueOf(channelId), "comments", "count");
        return new FutureChain<Map<String, Map>, Integer>(getSession().getJson(path), new ChainFunction<Map<String, Map>, Integer>() {
            @Override
            public final Integer call(Map<String, Map> resultMap) throws ExecutionException {
                Map meta = resultMap.get("meta");
                if (meta == null) {
                    return 0;
                }
                if (meta.get("result") == null) {
                    return 0;
                }
                // The count is read from meta.count, while meta.result only decides whether the
                // count is used.
                return (Integer) meta.get("count");
            }
        });
    }

    /**
     * Returns the artist count of a channel with the same rules as getChannelCommentsCount.
     */
    public final Future<Integer> getChannelArtistsCount(String radioSessionId, int channelId) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);
        String path = this.getServiceUrl("channels", params, channelId, "artists", "count");
        return new FutureChain<Map<String, Map>, Integer>(getSession().getJson(path), new ChainFunction<Map<String, Map>, Integer>() {
            @Override
            public final Integer call(Map<String, Map> resultMap) throws ExecutionException {
                Map meta = resultMap.get("meta");
                if (meta == null) {
                    return 0;
                }
                if (meta.get("result") == null) {
                    return 0;
                }
                return (Integer) meta.get("count");
            }
        });
    }

    /**
     * Fetches a shareable message for a channel and splits it into the text before a fixed
     * short-link prefix and the rest starting at that prefix. Yields null when meta or its message
     * is missing.
     */
    public final Future<Pair<String, String>> getChannelLinkMessage(int channelId, String utmSource, String matTag) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("utm_source", utmSource);
        params.put("mat_tag", matTag);

        String path = this.getServiceUrl("channels", params, channelId, "link");
        return new FutureChain<Map<String, Map>, Pair<String, String>>(getSession().getJson(path), new ChainFunction<Map<String, Map>, Pair<String, String>>() {
            @Override
            public final Pair<String, String> call(Map<String, Map> resultMap) throws ExecutionException {
                Map meta = resultMap.get("meta");
                if (meta == null) {
                    return null;
                }
                if (meta.get("message") == null) {
                    return null;
                }

                String link_message = meta.get("message").toString();
                String link_string = "http://short-link.example/";

                // Only the first occurrence of the prefix counts. Example: "Listen now " followed
                // by the prefix and a code gives "Listen now " and the prefix with its code.
                int link_start_pos = link_message.indexOf(link_string);

                // Without the prefix, the first part is empty and the whole message becomes the
                // second part.
                if (link_start_pos >= 0) {
                    return new Pair<String, String>(link_message.substring(0, link_start_pos), link_message.substring(link_start_pos, link_message.length()));
                } else {
                    return new Pair<String, String>("", link_message);
                }
            }
        });
    }

    /**
     * Lists the slots of one channel.
     */
    public final Future<List<RadioChannelSlot>> getSlots(String radioSessionId, int channelId) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);

        String path = getServiceUrl("channels", params, channelId, "slots");
        return new FutureChain<BeatCollectionResponse<RadioChannelSlot>, List<RadioChannelSlot>>(getSession().getBeat(path), new ChainFunction<BeatCollectionResponse<RadioChannelSlot>, List<RadioChannelSlot>>() {
            @Override
            public final List<RadioChannelSlot> call(BeatCollectionResponse<RadioChannelSlot> beatCollectionResponse) throws ExecutionException {
                return beatCollectionResponse.getResult();
            }
        });
    }

    /**
     * Loads the Android background themes and builds one BackgroundTheme per entry from its from,
     * to and urls values; returns an empty list when the reply has no result.
     */
    public final Future<List<BackgroundTheme>> getBackgroundThemes() {
        String path = getServiceUrl("themes", "android");
        return new FutureChain<Map<String, List>, List<BackgroundTheme>>(getSession().getJson(path), new ChainFunction<Map<String, List>, List<BackgroundTheme>>() {
            @Override
            public final List<BackgroundTheme> call(Map<String, List> backgroundThemesList) throws ExecutionException {
                List<BackgroundTheme> themes = new ArrayList<BackgroundTheme>();
                Map result = (Map) backgroundThemesList.get("result");
                if (result == null) {
                    return themes;
                }
                // Each theme entry has to hold integer from and to values, since they are cast to
                // Integer and unboxed by the constructor call.
                for (Map<String, Object> themeMap : (List<Map<String, Object>>)result.get("themes")) {
                    BackgroundTheme theme = new BackgroundTheme(
                            (Integer)themeMap.get("from"),
                            (Integer)themeMap.get("to"),
                            (List<String>)themeMap.get("urls")
                    );
                    themes.add(theme);
                }
                return themes;
            }
        });
    }

    /**
     * Reads the ad test points: the cool time and welcome display dates are parsed with the app's
     * date format, and the audio and video counts are copied.
     */
    public final Future<RadioTestPoint> getTestPoint(String radioSessionId) {
        final Map<String, Object> params = getRadioCommonParams(radioSessionId);
        return new FutureChain<Map<String, Object>, RadioTestPoint>(getSession().getJson(getServiceUrl("ads", params, "test-points")),
                new ChainFunction<Map<String, Object>, RadioTestPoint>() {
                    @Override
                    public final RadioTestPoint call(Map<String, Object> testPointResponse) throws ExecutionException {
                        RadioTestPoint rp = new RadioTestPoint();
                        Map<String, Object> result = (Map<String, Object>) testPointResponse.get("result");
                        // All fields share one try, so a parse failure on cool_time skips the
                        // counts and welcome_display, and the partly filled object is still
                        // returned.
                        try {
                            if (result.get("cool_time") != null) {
                                rp.coolTime = MapperFactory.BEAT_DATETIME_FORMATTER.parse((String)result.get("cool_time"));
                            }
                            rp.instreamAudio = (Integer)result.get("instream_audio");
                            rp.instreamVideo = (Integer)result.get("instream_video");
                            if (result.get("welcome_display") != null) {
                                rp.welcomeDisplay = MapperFactory.BEAT_DATETIME_FORMATTER.parse((String)result.get("welcome_display"));
                            }
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                        return rp;
                    }
                });
    }

    /**
     * Plain holder for the ad test point values that getTestPoint fills and putTestPoint sends;
     * counts default to 0 and dates to null.
     */
    public static final class RadioTestPoint {
        public Date coolTime;
        public int instreamAudio;
        public int instreamVideo;
        public Date welcomeDisplay;

        @Override
        public final String toString() {
            return "RadioTestPoint{channelVideo=null, coolTime=" + coolTime +
                    ", instreamAudio=" + instreamAudio + ", instreamVideo=" + instreamVideo + ", welcomeDisplay=" + welcomeDisplay + '}';
        }
    }

    /**
     * Sends the test point values as query parameters on a post; the future yields true once the
     * request completes, whatever the reply says.
     */
    public final Future<Boolean> putTestPoint(String radioSessionId, RadioTestPoint rp) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);
        params.put("instream_video", Integer.valueOf(rp.instreamVideo));
        params.put("instream_audio", Integer.valueOf(rp.instreamAudio));

        // A clone of the shared formatter is set to UTC, so the shared formatter's zone stays
        // unchanged for other callers.
        SimpleDateFormat sdf = (SimpleDateFormat) MapperFactory.BEAT_DATETIME_FORMATTER.clone();
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        // A null date leaves its key out of the request.
        if (rp.coolTime != null) {
            params.put("cool_time", sdf.format(rp.coolTime));
        }
        if (rp.welcomeDisplay != null) {
            params.put("welcome_display", sdf.format(rp.welcomeDisplay));
        }

        return new FutureChain<Map<String, String>, Boolean>(getSession().postJson(getServiceUrl("ads", params, "test-points"),null),
                new ChainFunction<Map<String, String>, Boolean>() {
                    @Override
                    public final Boolean call(Map<String, String> result) throws ExecutionException {
                        return true;
                    }
                });
    }

    /**
     * Fills the static skip policy with fixed defaults, replacing any values stored under the same
     * four keys.
     */
    public static void initRadioSkipAdPolicy() {
        RadioService.adSkipPolicy.put("skip_one", 8);
        RadioService.adSkipPolicy.put("skip_hour", 6);
        RadioService.adSkipPolicy.put("skip_day", 50);
        RadioService.adSkipPolicy.put("skip_7day", 200);
    }

    /**
     * Reads the streaming policy and stores its charge points and skip rules in BeatPreference;
     * the future yields null.
     */
    public final Future<Void> updateRadioLogPolicy(String radioSessionId) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);

        return new FutureChain<Map<String, Map<String, Map>>, Void>(getSession().getJson(getServiceUrl("policy", params)),
                new ChainFunction<Map<String, Map<String, Map>>, Void>() {
                    @Override
                    public final Void call(Map<String, Map<String, Map>> policyResult) throws ExecutionException {
                        ObjectMapper mapper = MapperFactory.getMapper();
                        Map streamingResult = policyResult.get("result").get("streaming");
                        try {
                            // The raw map is written to a JSON string and read back as a tree, so
                            // the values can be read with JsonNode's typed accessors.
                            String objectStr = mapper.writeValueAsString(streamingResult);
                            JsonNode root = mapper.readValue(objectStr, JsonNode.class);
                            List<Integer> radioChargePoints = new ArrayList<Integer>();
                            JsonNode log = root.get("log");
                            // Charge points are saved before the skip section is read, so a later
                            // failure still leaves the new charge points stored.
                            for (JsonNode charge : log.get("charges")) {
                                radioChargePoints.add(charge.asInt());
                            }
                            BeatPreference.setRadioChargePoints(radioChargePoints);

                            // Without a skip node, the stored values are a limit of -1, skipping
                            // allowed and 60 for track progress; with a skip node, each missing
                            // key falls back to 0 or false instead.
                            int daily_skip_limit = -1;
                            JsonNode skip = root.get("skip");
                            boolean allow_track_skip = true;
                            int track_progress_before = 60;
                            if (skip != null) {
                                daily_skip_limit = (skip.get("daily_limit") == null ? 0 : skip.get("daily_limit").asInt());
                                allow_track_skip = (skip.get("allow") != null && skip.get("allow").asBoolean());
                                track_progress_before = (skip.get("track_progress_before") == null ? 0 : skip.get("track_progress_before").asInt());
                            }
                            BeatPreference.setDailySkipLimit(daily_skip_limit);
                            BeatPreference.setIsAllowTrackSkip(allow_track_skip);
                            BeatPreference.setTrackProgressBefore(track_progress_before);
                        } catch (JsonProcessingException e) {
                        } catch (IOException e) {

                        }

                        return null;
                    }
                });
    }

    /**
     * Reads the track list call-to-action policy and stores each of its two entries that is
     * present; when the reply or its result is missing, both stored policies are cleared.
     */
    public final Future<Void> updateTrackListCTAPolicy() {
        return new FutureChain<Map<String, Map<String, Map>>, Void>(getSession().getJson(getServiceUrl("tlcta", "policy")),
                new ChainFunction<Map<String, Map<String, Map>>, Void>() {
                    @Override
                    public final Void call(Map<String, Map<String, Map>> policyResult) throws ExecutionException {
                        if (policyResult != null && policyResult.containsKey("result")) {
                            Map<String, Map> result = policyResult.get("result");
                            if (result.containsKey("request_friend_invite")) {
                                BeatPreference.setTrackCTAPolicy(
                                        "request_friend_invite",
                                        MapperFactory.getMapper().convertValue(result.get("request_friend_invite"), TrackCTAPolicy.class));
                            }
                            if (result.containsKey("request_app_review")) {
                                BeatPreference.setTrackCTAPolicy(
                                        "request_app_review",
                                        MapperFactory.getMapper().convertValue(result.get("request_app_review"), TrackCTAPolicy.class));
                            }
                        } else {
                            // Clearing both entries here means a failed fetch disables both
                            // prompts rather than keeping older policies.
                            Log.e("RadioService", "Cannot update Track List Call to Action Policy");
                            BeatPreference.setTrackCTAPolicy("request_friend_invite", null);
                            BeatPreference.setTrackCTAPolicy("request_app_review", null);
                        }
                        return null;
                    }
                });
    }

    /**
     * Returns the newbie channel status reply as the raw map.
     */
    public final Future<Map<String, Object>> getQuestStatus(String radioSessionId) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);

        String apiUrl = getServiceUrl("channel_newbie", params, "status");
        return new FutureChain<Map<String, Object>, Map<String, Object>>(getSession().getJson(apiUrl), new ChainFunction<Map<String, Object>, Map<String, Object>>() {
            @Override
            public final Map<String, Object> call(Map<String, Object> stringObjectMap) throws ExecutionException {
                return stringObjectMap;
            }
        });
    }

    /**
     * Posts the star feedback for the newbie channel; yields null for a null reply, false without
     * meta, and otherwise the meta result read through its string form.
     */
    public final Future<Boolean> sendStarFeedback(String radioSessionId) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);

        String apiUrl = getServiceUrl("channel_newbie", params, "feedback", "starred_v2");
        return new FutureChain<Map<String, Object>, Boolean>(getSession().postJson(apiUrl, null), new ChainFunction<Map<String, Object>, Boolean>() {
            @Override
            public final Boolean call(Map<String, Object> stringObjectMap) throws ExecutionException {
                if (stringObjectMap == null) {
                    return null;
                }
                if (stringObjectMap.containsKey("meta")) {
                    Map meta = (Map)stringObjectMap.get("meta");
                    // Converting through toString accepts either a boolean or the text "true"; a
                    // meta without result fails here.
                    return Boolean.valueOf(Boolean.valueOf(meta.get("result").toString()));
                }
                return false;
            }
        });
    }

    /**
     * Posts the exit feedback for the newbie channel and yields the meta result read through its
     * string form, or false without meta.
     */
    public final Future<Boolean> escapeBeatStartChannel(String radioSessionId) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);

        String apiUrl = getServiceUrl("channel_newbie", params, "feedback", "exit_channel");
        return new FutureChain<Map<String, Object>, Boolean>(getSession().postJson(apiUrl, null), new ChainFunction<Map<String, Object>, Boolean>() {
            @Override
            public final Boolean call(Map<String, Object> stringObjectMap) throws ExecutionException {
                if (stringObjectMap.containsKey("meta")) {
                    Map meta = (Map)stringObjectMap.get("meta");
                    return Boolean.valueOf(meta.get("result").toString());
                }
                return false;
            }
        });
    }

    /**
     * Sends an email address and country code as a form-encoded post; yields meta.result, or false
     * for an empty or meta-less reply.
     */
    public final Future<Boolean> sendServiceCountryInquiry(String email, String countyCode) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("email", email));
        params.add(new BasicNameValuePair("country_code", countyCode));

        UrlEncodedFormEntity entity = null;
        try {
            entity = new UrlEncodedFormEntity(params, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        return new FutureChain<Map<String, Map>, Boolean>(getSession().postJson(getServiceUrl("service_inquiry"), entity), new ChainFunction<Map<String, Map>, Boolean>() {
            @Override
            public final Boolean call(Map<String, Map> response) throws ExecutionException {
                if (response == null || response.size() == 0 || response.get("meta") == null) {
                    return false;
                }
                Map meta = response.get("meta");
                if (meta == null || meta.size() == 0) {
                    return false;
                }
                return (Boolean)meta.get("result");
            }
        });
    }

    /**
     * Loads the radio sections and caches them without expiry in memory and on disk before
     * returning them.
     */
    public final Future<List<RadioSection>> getRadioSections(String radioSessionId) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);

        String apiUrl = getServiceUrl("sections", params);
        return new FutureChain<BeatCollectionResponse<RadioSection>, List<RadioSection>>(getSession().getBeat(apiUrl), new ChainFunction<BeatCollectionResponse<RadioSection>, List<RadioSection>>() {
            @Override
            public final List<RadioSection> call(BeatCollectionResponse<RadioSection> response) throws ExecutionException {
                // The cast requires the result list to be an ArrayList.
                ArrayList<RadioSection> radioSectionList = (ArrayList<RadioSection>)response.getResult();
                CacheUtil.getInstance().put("radio.sections", new RadioCache.Sections(radioSectionList, NeverExpire.get()));
                CacheUtil.getInstance().putCacheToDisk("radio.sections", radioSectionList);
                return radioSectionList;
            }
        });
    }

    /**
     * Asks for the channel to play after an on-demand track; yields null when the reply is null.
     */
    public final Future<RadioChannel> getAutoPlayRecommendChannel(String trackId) {
        String apiPath = getServiceUrl("autoplay", "for", "ondemand", trackId);

        return new FutureChain<BeatSingleResponse<RadioChannel>, RadioChannel>(getSession().getBeatAsSingle(apiPath), new ChainFunction<BeatSingleResponse<RadioChannel>, RadioChannel>() {
            @Override
            public RadioChannel call(BeatSingleResponse<RadioChannel> response) throws ExecutionException {
                if (response == null) {
                    return null;
                }
                return response.getResult();
            }
        });
    }

    /**
     * Asks the same autoplay path with continue set to false, and returns the entrance placement
     * id paired with the channel. Yields null unless the reply has both meta keys and
     * radio_availability is true.
     */
    public final Future<Pair<String, RadioChannel>> getOnDemandAdPlacementAndChannel(String trackId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("continue", false);

        String apiPath = getServiceUrl("autoplay", params, "for", "ondemand", trackId);

        return new FutureChain<BeatSingleResponse<RadioChannel>, Pair<String, RadioChannel>>(getSession().getBeatAsSingle(apiPath), new ChainFunction<BeatSingleResponse<RadioChannel>, Pair<String, RadioChannel>>() {
            @Override
            public Pair<String, RadioChannel> call(BeatSingleResponse<RadioChannel> response) throws ExecutionException {
                if (response == null || response.getMeta() == null || response.getResult() == null)  {
                    return null;
                }
                BeatResponseMeta meta = response.getMeta();
                if ((!meta.containsKey("radio_availability")) || (!meta.containsKey("entrance_placement_id"))) {
                    return null;
                }
                if (!meta.getBoolean("radio_availability")) {
                    return null;
                }
                return new Pair<String, RadioChannel>(
                        meta.getString("entrance_placement_id"),
                        response.getResult()
                );
            }
        });
    }

    /**
     * Posts the stored advertising id to complete one offer; yields meta.result, or false for an
     * empty or meta-less reply.
     */
    public final Future<Boolean> completeAdpopcorn(String offerId) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("adid", advertisingId);

        String apiPath = getServiceUrl("ads", "adpopcorn", "complete", offerId);

        return new FutureChain<Map<String, Map>, Boolean>(getSession().postJson(apiPath, params), new ChainFunction<Map<String, Map>, Boolean>() {
            @Override
            public Boolean call(Map<String, Map> response) throws ExecutionException {
                if (response == null || response.size() == 0 || response.get("meta") == null) {
                    return false;
                }
                Map meta = response.get("meta");
                if (meta == null || meta.size() == 0) {
                    return false;
                }
                return (Boolean)meta.get("result");
            }
        });
    }

    /**
     * Checks whether an instant channel can be built for the given type and id; false unless
     * meta.result says so.
     */
    public final Future<Boolean> getShuffledPlayAvailability(String radioSessionId, String shuffledType, String shuffledId) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);

        String apiPath = getServiceUrl("channels", params, "instant", shuffledType, shuffledId);
        return new FutureChain<Map<String, Object>, Boolean>(getSession().getJson(apiPath), new ChainFunction<Map<String, Object>, Boolean>() {
            @Override
            public Boolean call(Map<String, Object> response) throws ExecutionException {
                boolean shuffledAvailable = false;
                if (response != null && response.containsKey("meta")) {
                    Map meta = (Map)response.get("meta");
                    if (meta.containsKey("result")) {
                        shuffledAvailable = (Boolean)meta.get("result");
                    }
                }
                return shuffledAvailable;
            }
        });
    }

    /**
     * Creates the instant channel with a PUT and returns it; yields null when there is no result,
     * and when meta.result is explicitly false it also shows the shuffle failure toast.
     */
    public final Future<RadioChannel> getInstantChannel(String radioSessionId, String shuffledType, String shuffledId) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);

        return new FutureChain<BeatSingleResponse<RadioChannel>, RadioChannel>(getSession().putBeatAsSingle(getServiceUrl("channels", params, "instant", shuffledType, shuffledId), 0), new ChainFunction<BeatSingleResponse<RadioChannel>, RadioChannel>() {
            @Override
            public RadioChannel call(BeatSingleResponse<RadioChannel> response) throws ExecutionException {
                if (response == null || response.getResult() == null) {
                    return null;
                }
                // The toast is shown only when meta has a result key set to false; a missing key
                // or meta returns the channel.
                if (response.getMeta() != null && response.getMeta().containsKey("result") &&
                        !response.getMeta().getBoolean("result")) {
                    BeatToastDialog.showError(R.string.shuffle_play_failed);
                    return null;
                }
                return response.getResult();
            }
        });
    }

    /**
     * Reports why a track was disliked by PUT to channels, channel id, track id, complain and the
     * reason id; the common params travel as the body rather than as query values. False unless
     * meta.result is true.
     */
    public final Future<Boolean> sendTrackDislikeFeedback(String radioSessionId, int channelId, String trackId, String negativeReasonId) {
        Map<String, Object> params = getRadioCommonParams(radioSessionId);

        return new FutureChain<Map<String, Object>, Boolean>(getSession().putJson(
                getServiceUrl("channels", channelId, trackId, "complain", negativeReasonId), params),
                new ChainFunction<Map<String, Object>, Boolean>() {
                    @Override
                    public Boolean call(Map<String, Object> response) throws ExecutionException {
                        boolean sendFeedbackSuccess = false;
                        if (response != null && response.containsKey("meta")) {
                            Map meta = (Map)response.get("meta");
                            if (meta.containsKey("result")) {
                                sendFeedbackSuccess = (Boolean)meta.get("result");
                            }
                        }
                        return sendFeedbackSuccess;
                    }
                });
    }

    /**
     * Fetches the section cover of one channel; the path has no session or slot parameters.
     */
    public final Future<RadioSectionChannelCover> getSectionCover(int channelId) {
        String path = getServiceUrl("channels", channelId, "cover", "section");
        return new FutureChain<BeatSingleResponse<RadioSectionChannelCover>, RadioSectionChannelCover>(getSession().getBeatAsSingle(path), new ChainFunction <BeatSingleResponse<RadioSectionChannelCover>, RadioSectionChannelCover>() {
            @Override
            public final RadioSectionChannelCover call(BeatSingleResponse<RadioSectionChannelCover> response) throws ExecutionException {
                return response.getResult();
            }
        });
    }
}
