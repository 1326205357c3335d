/*
 * Builds and starts one ResolverTask per track operation, each named by a method string such as
 * "track.get_tracks" and given alternating argument names and values. An anonymous
 * BundleResultHandler per task unpacks the returned Bundle and passes a track, a list, a
 * count-and-list Pair or a Boolean to the caller's handler, so callers must cast to what the
 * called method delivers. Star and purchase calls also post EventBus events and send analytics
 * through sendTrackGALog. Play-log pages are shared by all instances through a static LRU cache,
 * and matchTracksAndDo chains a matching request into a two-step MatchHandler.
 */
package com.valrelor.beat.provider.resolvers;

import com.valrelor.beat.utils.CollectionUtil;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.valrelor.beat.Events.TrackBuyEvent;
import com.valrelor.beat.Events.TrackStarStatusEvent;
import com.valrelor.beat.api.BeatPager;
import com.valrelor.beat.helpers.ga.GAHelper;
import com.valrelor.beat.helpers.ga.GAValue;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.widgets.BeatToastDialog;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class TrackResolver extends BaseResolver {
    /**
     * Shared by every TrackResolver instance, even though i() builds a new resolver per call; maps
     * a user/page key to the total count and track list last stored by getPlayLogs, holding up to
     * eight entries as set in the static block.
     */
    private static LruCache<String, Pair<Integer, List<TrackContent>>> playLogCache;
    
    /**
     * Private so that instances come only from i() or create(), which also set the context.
     */
    private TrackResolver() {
        super();
    }
    /**
     * Returns a fresh resolver on every call, not a shared one; the context is set here before any
     * task method can run, because those methods read it to build their tasks.
     */
    public static TrackResolver i(final Context context) {
        final TrackResolver resolver = new TrackResolver();
        resolver.setContext(context);
        return resolver;
    }

    /**
     * Alias of i(context), so it also returns a new instance each time.
     */
    public static TrackResolver create(Context context) {
        return i(context);
    }
    
    /**
     * Fetches one track by its catalog id; the Bundle's "track" parcelable is the payload, and
     * getParcelable yields null when the key is absent, so the handler can receive null.
     */
    public final ResolverTask getTrackByTrackId(final String trackId, final AlbumListWithTotalCountResultHandler handler) {
        final ResolverTask task = new ResolverTask(getContext(), "track.get_track_by_track_id", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                final TrackContent track = ((Bundle) data).getParcelable("track");
                if (handler != null)
                    handler.onSuccess(track);
            }
        });

        // Arguments to execute alternate a key name and its value; every method in this class
        // follows that layout, here with a single pair.
        task.execute("track_id", trackId);

        return task;
    }

    /**
     * Local-track counterpart of getTrackByTrackId, keyed by media id; the handler must be
     * non-null here because onSuccess calls it without a check.
     */
    public final ResolverTask getTrackByMediaId(final String mediaId, final AlbumListWithTotalCountResultHandler handler) {
        final ResolverTask task = new ResolverTask(getContext(), "track.get_track_by_media_id", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                final TrackContent track = ((Bundle) data).getParcelable("track");
                handler.onSuccess(track);
            }
        });

        task.execute("media_id", mediaId);

        return task;
    }

    /**
     * Routes by id form: ids that TrackContent.isLocalTrackId accepts are treated as device media
     * ids and go to getTrackByMediaId, all others go to getTrackByTrackId; both deliver a single
     * TrackContent, so the payload is the same either way.
     */
    public final ResolverTask getTrackById(final String trackId, final AlbumListWithTotalCountResultHandler handler) {
        if (TrackContent.isLocalTrackId(trackId)) {
            return getTrackByMediaId(trackId, handler);
        } else {
            return getTrackByTrackId(trackId, handler);
        }
    }

    /**
     * Records the catalog track id together with the given media id; the handler gets a
     * no-argument onSuccess and nothing is read from the Bundle.
     */
    public final ResolverTask setTrackDownloaded(final String trackId, final String audioTrackMediaId, final VoidResultHandler handler) {
        final ResolverTask task = new ResolverTask(getContext(), "track.set_track_downloaded", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                if (handler != null) handler.onSuccess();
            }
        });

        task.execute("track_id", trackId, "media_id", audioTrackMediaId);

        return task;
    }

    public final ResolverTask setLocalTrackGone(final String audioTrackMediaId, final VoidResultHandler handler) {
        final ResolverTask task = new ResolverTask(getContext(), "track.set_local_track_gone", null, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                // the given handler is not notified
            }
        });
        
      task.execute("media_id", audioTrackMediaId);
      
      return task;
    }

    /**
     * Bulk lookup by catalog ids, with the whole list passed to execute as one value;
     * sendBuyTracksGALog relies on this to turn bare ids into full tracks for analytics labels.
     */
    public final ResolverTask getTracks(final List<String> ids, final AlbumListWithTotalCountResultHandler handler) {
        final ResolverTask task = new ResolverTask(getContext(), "track.get_tracks", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                final List<TrackContent> tracks = ((Bundle) data).getParcelableArrayList("tracks");
                
                handler.onSuccess(tracks);
            }
        });

        task.execute("track_ids", ids);

        return task;
    }

    /**
     * Media-id counterpart of getTracks, delivering the list found under "tracks".
     */
    public final ResolverTask getTracksByMediaIds(final List<String> audioTrackMediaIds, final AlbumListWithTotalCountResultHandler handler) {
        final ResolverTask task = new ResolverTask(getContext(), "track.get_tracks_by_media_ids", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                final List<TrackContent> tracks = ((Bundle) data).getParcelableArrayList("tracks");
                handler.onSuccess(tracks);
            }
        });

        task.execute("media_ids", audioTrackMediaIds);

        return task;
    }

    /**
     * Pages local tracks using the pager's offset and limit fields exactly as given.
     */
    public final ResolverTask getLocalTracks(final BeatPager pager, final AlbumListWithTotalCountResultHandler handler) {
        final ResolverTask task = new ResolverTask(getContext(), "track.get_local_tracks", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                final List<TrackContent> tracks = ((Bundle) data).getParcelableArrayList("tracks");
                handler.onSuccess(tracks);
            }
        });

        task.execute("offset", pager.offset, "limit", pager.limit);

        return task;
    }

    /**
     * @param cur_id  현재 트랙 id, 없으면 null
     */
    public final ResolverTask getPreviousLocalTrack(final Long cur_id, final AlbumListWithTotalCountResultHandler handler) {
        // Delivers the Bundle's single "track" parcelable, which is null when the key is absent.
        final ResolverTask task = new ResolverTask(getContext(), "track.get_previous_local_track", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                final TrackContent track = ((Bundle) data).getParcelable("track");
                handler.onSuccess(track);
            }
        });

        // A null cur_id becomes -1; the conditional mixes an int and a Long, so both arms are
        // promoted to long and the task always receives a Long, -1L for null.
        task.execute("cur_id", cur_id == null ? -1 : cur_id);

        return task;
    }
    /**
     * Mirror of getPreviousLocalTrack for the following track, with the same null to -1L handling
     * of cur_id.
     */
    public final ResolverTask getNextLocalTrack(final Long cur_id, final AlbumListWithTotalCountResultHandler handler) {
        final ResolverTask task = new ResolverTask(getContext(), "track.get_next_local_track", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                final TrackContent track = ((Bundle) data).getParcelable("track");
                handler.onSuccess(track);
            }
        });

        task.execute("cur_id", cur_id == null ? -1 : cur_id);

        return task;
    }

    /**
     * Unlike the plain list methods, this delivers a Pair of total_count and the page's tracks;
     * Bundle.getInt yields 0 when total_count is missing, so a zero count can mean either no
     * results or no count in the reply.
     */
    public final ResolverTask getStarredTracksByUserId(final String userId, final int page, final AlbumListWithTotalCountResultHandler handler) {
        final ResolverTask task = new ResolverTask(getContext(), "track.get_starred_tracks_by_user_id", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                final Bundle bundle = (Bundle) data;
                final List<TrackContent> tracks = bundle.getParcelableArrayList("tracks");
                final int totalCount = bundle.getInt("total_count");
                handler.onSuccess(new Pair<Integer, List<TrackContent>>(totalCount, tracks));
            }
        });

        task.execute("user_id", userId, "page", page);

        return task;
    }
    
    /**
     * Same Pair payload and the same zero-count default as getStarredTracksByUserId, with year and
     * month added to the request.
     */
    public final ResolverTask getStarredTracksMonthly(int year, int month, final int page, final int per_page, final AlbumListWithTotalCountResultHandler handler) {
    	final ResolverTask task = new ResolverTask(getContext(), "track.get_starred_tracks_monthly", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
            	final Bundle bundle = (Bundle) data;
                final List<TrackContent> tracks = bundle.getParcelableArrayList("tracks");
                final int totalCount = bundle.getInt("total_count");
                handler.onSuccess(new Pair<Integer, List<TrackContent>>(totalCount, tracks));
            }
        });
        
    	task.execute("year", year, "month", month, "page", page, "per_page", 20);
    	
    	return task;
    }

    /**
     * Offset-based variant that delivers only the list, without a total count.
     */
    public final ResolverTask getStarredTracks(final int offset, final int limit, final AlbumListWithTotalCountResultHandler handler) {
        final ResolverTask task = new ResolverTask(getContext(), "track.get_starred_tracks", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                final List<TrackContent> tracks = ((Bundle) data).getParcelableArrayList("tracks");
                handler.onSuccess(tracks);
            }
        });

        task.execute("offset", offset, "limit", 20);

        return task;
    }

    /**
     * Pages bought tracks with the pager's offset and limit; the list arrives under "tracks".
     */
    public final ResolverTask getBoughtTracks(final BeatPager pager, final AlbumListWithTotalCountResultHandler handler) {
        final ResolverTask task = new ResolverTask(getContext(), "track.get_bought_tracks", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                final List<TrackContent> tracks = ((Bundle) data).getParcelableArrayList("tracks");
                handler.onSuccess(tracks);
            }
        });

        task.execute("offset", pager.offset, "limit", pager.limit);

        return task;
    }
    
    /**
     * Fetches the tracks belonging to a mix; buyTracksByMixId reuses it to log one purchase event
     * per track.
     */
    public final ResolverTask getTracksByMixId(String mixId, final AlbumListWithTotalCountResultHandler handler) {
        final ResolverTask task = new ResolverTask(getContext(), "track.get_tracks_by_mix_id", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                final List<TrackContent> tracks = ((Bundle) data).getParcelableArrayList("tracks");
                handler.onSuccess(tracks);
            }
        });

        task.execute("mix_id", mixId);

        return task; 
    }

    /**
     * Unpaged album listing; the overload below sends the same method name with offset and limit
     * added.
     */
    public final ResolverTask getAlbumTracks(final String albumId, final AlbumListWithTotalCountResultHandler handler) {
        final ResolverTask task = new ResolverTask(getContext(), "track.get_album_tracks", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                final List<TrackContent> tracks = ((Bundle) data).getParcelableArrayList("tracks");
                handler.onSuccess(tracks);
            }
        });

        task.execute("album_id", albumId);

        return task;
    }
    
    /**
     * Same remote method as the unpaged overload, with offset and limit sent as extra arguments.
     */
    public final ResolverTask getAlbumTracks(final String albumId, int offset, int limit, final AlbumListWithTotalCountResultHandler handler) {
        final ResolverTask task = new ResolverTask(getContext(), "track.get_album_tracks", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                final List<TrackContent> tracks = ((Bundle) data).getParcelableArrayList("tracks");
                handler.onSuccess(tracks);
            }
        });

        task.execute("album_id", albumId, "offset", offset, "limit", limit);

        return task; 
    }

    public final ResolverTask getAlbumTracksByMediaId(final long albumMediaId, final AlbumListWithTotalCountResultHandler handler) {
        final ResolverTask task = new ResolverTask(getContext(), "track.get_album_tracks_by_media_id", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                final List<TrackContent> tracks = ((Bundle) data).getParcelableArrayList("tracks");
                handler.onSuccess(tracks);
            }
        });

        // The long album media id is sent as its decimal string, e.g. 42 becomes "42".
        task.execute("album_media_id", Long.toString(albumMediaId));

        return task;
    }

    /**
     * Takes a single track's media id yet delivers a list found under "tracks".
     */
    public final ResolverTask getArtistTracksByMediaId(final String audioTrackMediaId, final AlbumListWithTotalCountResultHandler handler) {
        final ResolverTask task = new ResolverTask(getContext(), "track.get_artist_tracks_by_media_id", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                final List<TrackContent> tracks = ((Bundle) data).getParcelableArrayList("tracks");
                handler.onSuccess(tracks);
            }
        });

        task.execute("media_id", audioTrackMediaId);

        return task;
    }

    /**
     * This overload hands three values to a TrackSearchResultHandler: total_count (0 when absent),
     * the result page, and the Bundle's "trending_track", which may be null.
     */
    public final ResolverTask searchTracks(final String query, int offset, int limit, final TrackSearchResultHandler handler) {
        final ResolverTask task = new ResolverTask(getContext(), "track.search_tracks", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                final Bundle bundle = (Bundle) data;
                final int totalCount = bundle.getInt("total_count");
                new StringBuilder("total_count").append(totalCount);
                final List<TrackContent> tracks = bundle.getParcelableArrayList("tracks");
                final TrackContent trendingTrack = bundle.getParcelable("trending_track");
                handler.onSuccess(totalCount, tracks, trendingTrack);
            }
        });

        task.execute("query", query, "offset", offset, "limit", limit);

        return task;
    }

    /**
     * The overload is picked by the handler's static type; with an
     * AlbumListWithTotalCountResultHandler only the list is delivered, and total_count, though
     * read, is not passed on.
     */
    public final ResolverTask searchTracks(final String query, int offset, int limit, final AlbumListWithTotalCountResultHandler handler) {
        final ResolverTask task = new ResolverTask(getContext(), "track.search_tracks", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                final Bundle bundle = (Bundle) data;
                final int totalCount = bundle.getInt("total_count");
                new StringBuilder("total_count").append(totalCount);
                final List<TrackContent> tracks = bundle.getParcelableArrayList("tracks");
                handler.onSuccess(tracks);
            }
        });

        task.execute("query", query, "offset", offset, "limit", 20);

        return task;
    }

    /**
     * Delivers a plain list of played tracks with no total count and no caching.
     */
    public final ResolverTask getPlayedTracks(final int offset, final int limit, final AlbumListWithTotalCountResultHandler handler) {
        final ResolverTask task = new ResolverTask(getContext(), "track.get_played_tracks", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                final List<TrackContent> tracks = ((Bundle) data).getParcelableArrayList("tracks");
                handler.onSuccess(tracks);
            }
        });

        task.execute("offset", offset, "limit", 20);

        return task;
    }

    /**
     * Flips the star state on the remote side and treats the returned track as the new state; the
     * reply, not the request, decides whether analytics record "add star" or "remove star".
     */
    public final ResolverTask toggleStarTrack(String trackId, AlbumListWithTotalCountResultHandler handler) {
        final ResolverTask task = new ResolverTask(context, "track.toggle_star_track", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                TrackContent outTrack = ((Bundle) data).getParcelable("track");
                // The handler is notified before the TrackStarStatusEvent is posted.
                if (handler != null) handler.onSuccess(outTrack);
                // The event is posted even when the Bundle carried no track, so subscribers must
                // accept a null track; only the analytics call is guarded against null.
                EventBus.getDefault().post(new TrackStarStatusEvent(outTrack));
                if(outTrack != null) {
                    sendTrackGALog(outTrack, outTrack.isStarred() ? "add star" : "remove star");
                }
            }

            // Forwards failures to the caller's handler only when one was given.
            @Override
            public void onError(Throwable e) {
                if (handler != null) handler.onError(e);
            }
        });

        task.execute("track_id", trackId);

        return task;
    }

    /**
     * Stars rather than toggles, but handles the reply exactly like toggleStarTrack, including the
     * event posted even for a null track and the analytics action read from the returned star
     * state.
     */
    public final ResolverTask starTrack(String trackId, AlbumListWithTotalCountResultHandler handler) {
        final ResolverTask task = new ResolverTask(context, "track.star_track", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                TrackContent outTrack = ((Bundle) data).getParcelable("track");
                if (handler != null) handler.onSuccess(outTrack);
                EventBus.getDefault().post(new TrackStarStatusEvent(outTrack));
                if(outTrack != null) {
                    sendTrackGALog(outTrack, outTrack.isStarred() ? "add star" : "remove star");
                }
            }

            @Override
            public void onError(Throwable e) {
                if (handler != null) handler.onError(e);
            }
        });

        task.execute("track_id", trackId);

        return task;
    }
    
    /**
     * Sends all ids in one request, read in list order, so n tracks give an n-element array; an
     * empty list sends an empty array.
     */
    public final ResolverTask starTracks(List<TrackContent> tracks, AlbumListWithTotalCountResultHandler handler) {
    	String[] trackIds = new String[tracks.size()];
    	for(int i = 0, size = tracks.size(); i < size; i++) {
    		trackIds[i] = tracks.get(i).getId();
    	}
    	
    	final ResolverTask task = new ResolverTask(context, "track.star_tracks", handler, new BundleResultHandler() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object data) {
				ArrayList<TrackContent> outTracks = ((Bundle) data).getParcelableArrayList("tracks");
                // A missing or empty reply list skips everything: the handler gets no onSuccess,
                // and no events or analytics are sent.
                if(outTracks != null && outTracks.size() > 0) {
                    if (handler != null) handler.onSuccess(outTracks);
	                // One TrackStarStatusEvent and one analytics call per returned track, after
	                // the handler has received the whole list; a null entry still gets an event
	                // but no analytics.
	                for(TrackContent outTrack: outTracks) {
		                EventBus.getDefault().post(new TrackStarStatusEvent(outTrack));
		                if(outTrack != null) {
		                    sendTrackGALog(outTrack, outTrack.isStarred() ? "add star" : "remove star");
		                }
	                }
                }
			}
			
			@Override
	        public void onError(Throwable e) {
				if(handler != null) handler.onError(e);
			}
		});
        
        task.execute("track_ids", trackIds);
        
        return task;
    }

    /**
     * Same reply handling as starTrack, with the analytics action still taken from the returned
     * star state rather than assumed to be a removal.
     */
    public final ResolverTask unstarTrack(String trackId, AlbumListWithTotalCountResultHandler handler) {
        final ResolverTask task = new ResolverTask(getContext(), "track.unstar_track", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                TrackContent outTrack = ((Bundle) data).getParcelable("track");
                if (handler != null) handler.onSuccess(outTrack);
                EventBus.getDefault().post(new TrackStarStatusEvent(outTrack));
                if(outTrack != null) {
                    sendTrackGALog(outTrack, outTrack.isStarred() ? "add star" : "remove star");
                }
            }
        });

        task.execute("track_id", trackId);

        return task;
    }

    /**
     * Buys every track in a mix; the reply's "result" flag is delivered to the handler as a
     * Boolean.
     */
    public final ResolverTask buyTracksByMixId(String mixId, AlbumListWithTotalCountResultHandler handler) {
        final ResolverTask task = new ResolverTask(getContext(), "track.buy_tracks_by_mix_id", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                boolean result = ((Bundle) data).getBoolean("result");
                // The TrackBuyEvent sits inside the handler check, so it is posted only when a
                // handler was given and result is true; its id list comes from the reply's
                // "bought_ids".
                if (handler != null) {
                    handler.onSuccess(result);
                    if (result) {
                        final Bundle bundle = (Bundle) data;
                        final String[] trackIds = bundle.getStringArray("bought_ids");
                        EventBus.getDefault().post(new TrackBuyEvent(Arrays.<String>asList(trackIds)));
                    }
                }
            }
        });

        task.execute("mix_id", mixId);

        // This lookup starts right after the purchase request and runs independently of the
        // purchase reply, logging a "purchase music" event for each track in the mix; lookup
        // errors are ignored.
        getTracksByMixId(mixId, new AlbumListWithTotalCountResultHandler() {
			@SuppressWarnings("unchecked")
			@Override
			public void onSuccess(Object data) {
				for(TrackContent track: (List<TrackContent>)data) {
                    if(track != null) {
                        sendTrackGALog(track, "purchase music");
                    }
				}	
			}		
			@Override
			public void onError(Throwable e) {
				// ignore error
			}
		});
        return task;
    }

    /**
     * Buys explicit track ids with the same reply handling as buyTracksByMixId, including the
     * handler-gated TrackBuyEvent.
     */
    @SuppressWarnings("unchecked")
    public final ResolverTask buyTracks(String[] trackIds, AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(getContext(), "track.buy_tracks", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                final boolean result = ((Bundle) data).getBoolean("result");
                if (handler != null) {
                    handler.onSuccess(result);
                    if (result) {
                        final Bundle bundle = (Bundle) data;
                        final String[] trackIds = bundle.getStringArray("bought_ids");
                        EventBus.getDefault().post(new TrackBuyEvent(Arrays.<String>asList(trackIds)));
                    }
                }
            }
        });

        task.execute("track_ids", trackIds);

        // Analytics start as soon as the request is sent, through a separate getTracks lookup, not
        // on the purchase reply.
        sendBuyTracksGALog(trackIds);

        return task;
    }

    /**
     * Two-stage purchase: a check request first decides between opening an order screen, asking
     * for confirmation, or reporting failure; only the confirmation path can issue the actual buy
     * request.
     */
    public final ResolverTask buyTracksDirect(final String[] trackIds, final TrackResolver.BuyTrackDirectResultHandler handler) {
        ResolverTask task = new ResolverTask(getContext(), "track.check_buy_tracks_direct", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                Bundle bundle = (Bundle) data;

                // show_order_activity takes priority: when it is true, result and message are not
                // read at all.
                boolean showOrderActivity = bundle.getBoolean("show_order_activity");
                if (showOrderActivity) {
                    handler.onShowOrderActivity();

                } else {
                    final boolean result = bundle.getBoolean("result");
                    // Built before the outcome is known but never run by code here; the
                    // "track.buy_tracks_direct" request is sent only if the handler invokes this
                    // Runnable, e.g. after the user accepts the dialog.
                    Runnable buyRequest = new Runnable() {
                        @Override
                        public void run() {
                            ResolverTask task = new ResolverTask(getContext(), "track.buy_tracks_direct", handler, new BundleResultHandler() {
                                @Override
                                public void onSuccess(Object data) {
                                    Bundle bundle = (Bundle) data;
                                    if (handler != null) {
                                        // The handler's onSuccess fires on any reply to the buy
                                        // request, before result is checked; only a true result
                                        // posts a TrackBuyEvent built from "bought_ids".
                                        handler.onSuccess();

                                        final boolean result = bundle.getBoolean("result");
                                        if (result) {
                                            String[] trackIds = bundle.getStringArray("bought_ids");
                                            EventBus.getDefault().post(new TrackBuyEvent(Arrays.<String>asList(trackIds)));
                                        }
                                    }
                                }
                            });
                            task.execute("track_ids", trackIds);
                        }
                    };
                    // Check outcomes: result true passes the message and the Runnable to the
                    // handler for confirmation; result false with no message becomes an
                    // IllegalStateException on the handler, while a non-empty message is shown as
                    // an error toast and does not reach the handler; with a null handler neither
                    // branch runs.
                    if (result && handler != null) {
                        handler.onConfirmDialog(bundle.getString("message"), buyRequest);
                    } else if (!result && handler != null) {
                        String message = bundle.getString("message");
                        if (TextUtils.isEmpty(message)) {
                            handler.onError(new IllegalStateException("result is false"));
                        } else {
                            BeatToastDialog.showError(message);
                        }
                    }
                }
            }

            @Override
            public boolean requireOnSuccess() {
                return true;
            }
        });

        task.execute("track_ids", trackIds);

        // Analytics are sent when the check request starts, independent of the confirmation step.
        sendBuyTracksGALog(trackIds);

        return task;
    }

    /**
     * Turns bare ids into full tracks via getTracks so each label can carry artist, album and
     * track names; null or empty ids send nothing, and lookup failures are dropped.
     */
    private void sendBuyTracksGALog(String[] trackIds) {
        if (trackIds != null && trackIds.length > 0) {
            getTracks(CollectionUtil.createList(trackIds), new AlbumListWithTotalCountResultHandler() {
                @SuppressWarnings("unchecked")
                @Override
                public void onSuccess(Object data) {
                    for(TrackContent track: (List<TrackContent>)data) {
                        if(track != null) {
                            sendTrackGALog(track, "purchase music");
                        }
                    }
                }

                @Override
                public void onError(Throwable e) {
                    // ignore error
                }
            });
        }
    }

    /**
     * Builds a label of the form "/Song/<artist>/<album>/<track>", each segment produced by
     * GAHelper.getNameUnderBarIdString from a name and its id, and sends it as a MUSIC event under
     * GAHelper's last recorded screen name; the track must be non-null, which every caller in this
     * class checks first.
     */
    static void sendTrackGALog(final TrackContent track, final String eventAction) {
        String label = new StringBuilder("/Song/")
                .append(GAHelper.getNameUnderBarIdString(track.getArtistName(), track.getArtistId())).append("/")
                .append(GAHelper.getNameUnderBarIdString(track.getAlbumName(), track.getAlbumId())).append("/")
                .append(GAHelper.getNameUnderBarIdString(track.getName(), track.getId()))
                .toString();
        GAHelper.getInstance().sendEvent(GAHelper.getInstance().lastScreenName, GAValue.EVENT_CATEGORY.MUSIC, eventAction, label, GAHelper.NO_EVENT_VALUE, 0);
    }

    /**
     * Deletes the given local media ids and reports success as Boolean true without inspecting the
     * reply Bundle.
     */
    public final ResolverTask deleteLocalTracks(List<String> mediaIds, final AlbumListWithTotalCountResultHandler handler) {
        final ResolverTask task = new ResolverTask(getContext(), "track.delete_local_tracks", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                if (handler != null)
                    handler.onSuccess(true);
            }
        });
        task.execute("media_ids", mediaIds);

        return task;
    }

    /**
     * Requests catalog matches for local media ids; isBooster is sent unchanged under "with_afp",
     * and the list under "tracks" is delivered, which matchTracksAndDo pairs back to its inputs by
     * media id.
     */
    public final ResolverTask matchAndGetTracksByMediaIds(List<String> mediaIds, int isBooster, final AlbumListWithTotalCountResultHandler handler) {
        final ResolverTask task = new ResolverTask(getContext(), "track.match_and_get_tracks_by_media_ids", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                List<TrackContent> tracks = ((Bundle) data).getParcelableArrayList("tracks");
                handler.onSuccess(tracks);
            }
        });

        task.execute("media_ids", mediaIds, "with_afp", isBooster);

        return task;
    }

    /**
     * Plain list of matched tracks, without a total count.
     */
    public final ResolverTask getMatchedTracks(int offset, int limit, final AlbumListWithTotalCountResultHandler handler) {
        final ResolverTask task = new ResolverTask(getContext(), "track.get_matched_tracks", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                List<TrackContent> tracks = ((Bundle) data).getParcelableArrayList("tracks");
                handler.onSuccess(tracks);
            }
        });

        task.execute("offset", offset, "limit", 20);

        return task;
    }

    /**
     * May call the handler twice: synchronously with the cached page if there is one, then again
     * from the task when the fetched page differs; a fetched page equal to the cached one produces
     * no second call.
     */
    public final ResolverTask getPlayLogs(String userId, final int page, final int perPage, final AlbumListWithTotalCountResultHandler handler) {
        // Example key: user "u1" and page 3 give "u1,3,20v2".
        final String cacheKey = String.format("%s,%d,%dv2", userId, page, 20);
        final Pair<Integer, List<TrackContent>> cachedValue = playLogCache.get(cacheKey);

        // A cache hit is delivered before the task even starts, giving an immediate result that
        // the request may later replace.
        if (cachedValue != null) {
            handler.onSuccess(cachedValue);
        }

        final ResolverTask task = new ResolverTask(getContext(), "track.get_play_logs", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                Bundle bundle = (Bundle)data;
                int totalCount = bundle.getInt("total_count");
                List<TrackContent> tracks = bundle.getParcelableArrayList("tracks");

                // A fresh page equal to the cached one (by CollectionUtil.equals) is neither
                // stored nor delivered again, so the handler sees it only once.
                if (cachedValue == null || cachedValue.second == null || !CollectionUtil.equals(tracks, cachedValue.second)) {
                    Pair<Integer, List<TrackContent>> retval = new Pair<Integer, List<TrackContent>>(totalCount, tracks);
                    // Stored before notifying, so a later call with the same key finds this page
                    // in the cache.
                    playLogCache.put(cacheKey, retval);
                    if (handler != null) {
                        handler.onSuccess(retval);
                    }
                }
            }
        });

        task.execute("user_id", userId, "page", page, "per_page", 20);

        return task;
    }

    /**
     * Delivers a Pair of total_count and tracks like the starred-track queries, and skips delivery
     * when no handler was given.
     */
    public final ResolverTask getPopularArtistTracks(String artistId, final int page, int perPage, final AlbumListWithTotalCountResultHandler handler) {
        final ResolverTask task = new ResolverTask(context, "track.get_popular_artist_tracks", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object data) {
                Bundle bundle = (Bundle)data;
                List<TrackContent> tracks = bundle.getParcelableArrayList("tracks");
                int totalCount = bundle.getInt("total_count");

                if (handler != null) {
                    handler.onSuccess(new Pair<Integer, List<TrackContent>>(totalCount, tracks));
                }
            }
        });

        task.execute("artist_id", artistId, "page", 1, "per_page", perPage);

        return task;
    }

    static {
        // LruCache counts entries by default, so this holds at most eight play-log pages across
        // all users and pages, evicting the least recently used.
        playLogCache = new LruCache<String, Pair<Integer, List<TrackContent>>>(8);
    }

    /**
     * Two-step callback for matchTracksAndDo: afterMatch sees the split lists first, and its
     * return value decides whether action then runs with the same lists.
     */
    public interface MatchHandler {
        public boolean afterMatch(List<TrackContent> startTracks, List<TrackContent> starredTracks);
        public void action(List<TrackContent> startTracks, List<TrackContent> starredTracks);
    }

    /**
     * Matches only tracks without a catalog id, then splits the input into startTracks (tracks
     * that had or gained an id) and starredTracks (id-less tracks left unmatched), keeping input
     * order; mode is forwarded as the isBooster value.
     */
    public final ResolverTask matchTracksAndDo(final List<TrackContent> tracks, int mode, final MatchHandler handler) {
        List<String> mediaIds = new ArrayList<String>(tracks.size());

        // Only id-less tracks need matching, so only their media ids are collected; if there are
        // none, an empty list is still sent.
        for(int i = 0; i < tracks.size(); i++) {
            TrackContent track = tracks.get(i);
            if(track.getId() == null) {
                mediaIds.add(track.getMediaId());
            }
        }

        return matchAndGetTracksByMediaIds(mediaIds, mode, new AlbumListWithTotalCountResultHandler() {
            @Override
            public void onSuccess(Object data) {
                List<TrackContent> resultTracks = (List<TrackContent>) data;
                List<TrackContent> startTracks = new ArrayList<TrackContent>(tracks.size());
                List<TrackContent> starredTracks = new ArrayList<TrackContent>(tracks.size());

                // Example: input A (id 5), B (no id, media 7), C (no id, media 9) with a reply
                // holding media 7 under id 12 gives startTracks [A, matched B with id 12] and
                // starredTracks [C].
                for (TrackContent originalTrack : tracks) {
                    if (originalTrack.getId() == null) {
                        TrackContent matched = null;
                        // Linear scan for the first result with the same media id that now carries
                        // an id; a result without an id does not count as a match.
                        for (TrackContent resultTrack : resultTracks) {
                            if (resultTrack.getMediaId() != null && resultTrack.getMediaId().equals(originalTrack.getMediaId()) && resultTrack.getId() != null) {
                                matched = resultTrack;
                                break;
                            }
                        }

                        if (matched != null) {
                            // The matched result replaces the original, so the caller receives the
                            // returned track with its id rather than the local one.
                            startTracks.add(matched);
                        } else {
                            starredTracks.add(originalTrack);
                        }
                    } else {
                        startTracks.add(originalTrack);
                    }
                }

                doAction(startTracks, starredTracks);
            }

            @Override
            public void onError(Throwable e) {
                // On failure every id-less track counts as unmatched, so the caller still receives
                // a split and its MatchHandler runs as usual.
                Log.e("TrackResolver", "Error on matching tracks", e);
                List<TrackContent> startTracks = new ArrayList<TrackContent>(tracks.size());
                List<TrackContent> starredTracks = new ArrayList<TrackContent>(tracks.size());

                for (TrackContent originalTrack : tracks) {
                    if (originalTrack.getId() == null) {
                        starredTracks.add(originalTrack);
                    } else {
                        startTracks.add(originalTrack);
                    }
                }

                doAction(startTracks, starredTracks);
            }

            // With a null handler nothing happens; otherwise action runs only when afterMatch
            // returns true.
            private void doAction(List<TrackContent> startTracks, List<TrackContent> starredTracks) {
                if (handler != null) {
                    if (handler.afterMatch(startTracks, starredTracks)) {
                        handler.action(startTracks, starredTracks);
                    }
                }
            }
        });
    }
}
