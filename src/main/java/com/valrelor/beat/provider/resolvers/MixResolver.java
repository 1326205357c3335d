/*
 * Wraps named resolver actions such as "mix.get_my_mixes" in ResolverTask objects, runs each with
 * alternating name/value arguments, and unpacks the resulting Bundle into mix, track or sharing
 * objects for the caller's handler. Several reads show a local copy first and then refresh:
 * getMyMixes, getMixTracks and getMixTracksAndTracks chain a server task after a local one, while
 * the booth and favorite lists first replay an in-memory cache. The two static LRU caches are
 * shared by every resolver instance and are changed only by those list reads. Create, update,
 * delete, import, gift and add-track successes also post a MixChangedEvent so other listeners can
 * react.
 */
package com.valrelor.beat.provider.resolvers;

import com.valrelor.beat.utils.CollectionUtil;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.valrelor.beat.Events;
import com.valrelor.beat.api.model.InvitationSharing;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.MixTrackContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.utils.NetworkUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MixResolver extends BaseResolver {
	
	/**
	 * 캐시된 리스트가 있으면 우선 보여주고, 변경사항이 있으면 갱신한다.
	 * Key : 유저의 Id
	 * Value : 해당 유저의 Mix 리스트
	 */
	private static LruCache<String, List<MixContent>> cachedBoothMixes = new LruCache<String, List<MixContent>>(18);
    /**
     * Same sizing as the booth cache, but keyed by user id joined with the forCurrentUser flag, so
     * the own-favorites and others'-favorites views of one user are cached apart.
     */
    private static LruCache<String, List<MixContent>> cachedFavoriteMixes = new LruCache<String, List<MixContent>>(18);

    /**
     * Builds a new resolver on every call rather than reusing one, so the static caches above are
     * the only state shared between calls.
     */
    public static MixResolver i(final Context context) {
		MixResolver resolver = new MixResolver();
        resolver.setContext(context);
		return resolver;
	}

    /**
     * Private so instances come only from the factory methods, which always attach a Context
     * before returning.
     */
    private MixResolver() {
        super();
    }

    /**
     * Alias of i(context); it also returns a fresh instance each time.
     */
    public static MixResolver create(Context context) {
        return i(context);
    }

    /**
     * Despite the name, this is not a singleton lookup: each call still creates a new resolver
     * through i(context).
     */
    public static MixResolver getInstance(Context context) {
        return i(context);
    }

    /**
     * Reads the locally stored list first, then may fetch from the server. Asking for server data
     * while offline is downgraded to local-only, yet an empty local list still triggers the server
     * task.
     */
    public ResolverTask getMyMixes(final boolean includeSmartMixes, final boolean onlyFromServer, final AlbumListWithTotalCountResultHandler handler) {
        final boolean onlyFromServerFinal;

        if (onlyFromServer && !NetworkUtil.isConnected()) {
            onlyFromServerFinal = false;
        } else {
            onlyFromServerFinal = onlyFromServer;
        }

		final ResolverTask task = new ResolverTask(getContext(), "mix.get_my_mixes", handler, new BundleResultHandler() {
			@Override
			public void onSuccess(Object result) {
				Bundle data = (Bundle) result;
				final ArrayList<MixContent> mixes = data.getParcelableArrayList("mixes");

                // An empty local list is not reported, so the caller is not shown an empty state
                // before the server answer arrives.
                if (null != handler && 0 < mixes.size()) {
					handler.onSuccess(mixes);
                }

				if(onlyFromServerFinal || 0 == mixes.size()) {
					final ResolverTask nextTask = new ResolverTask(getContext(), "mix.get_my_mixes_from_server", handler, new BundleResultHandler() {
						@Override
						public void onSuccess(Object newMixesResult) {
							Bundle newMixesData = (Bundle) newMixesResult;
							ArrayList<MixContent> newMixes = newMixesData.getParcelableArrayList("mixes");

							// 서버로부터 받아온 리스트의 사이즈와 DB에 저장된 리스트의 사이즈가 같을 경우
							boolean isSameEntry = false;
							// Compares ids position by position. For example, local [a, b] and
							// server [a, b] count as the same entry, but server [b, a] does not,
							// so a reordered list is still delivered.
							if(newMixes.size() == mixes.size()) {
								isSameEntry = true;
								int index = 0;
								for (MixContent item : newMixes ) {
									MixContent beforeMix = mixes.get(index++);
									if(!item.getId().equals(beforeMix.getId())) {
										isSameEntry = false;
										break;
									}
								}
							}

							// Requiring a non-empty local list means an empty server reply after
							// an empty local read still reaches the handler, so the caller always
							// gets at least one callback in that case.
							if(isSameEntry && 0 != mixes.size()) {
								Log.i("TAG", "서버로 부터 받은 믹스 목록이 로컬 DB와 동일해 handler를 호출하지 않는다");
							} else {
								if(null != handler) {
									handler.onSuccess(newMixes);
								}
							}
						}
					});
					// Runs only from inside the first task's success callback, so the server
					// result is always compared against the local list that was already read.
					nextTask.execute("include_smart_mixes", includeSmartMixes);
				}
			}
		});
		task.execute("include_smart_mixes", includeSmartMixes);
		return task;
	}
	
	/**
	 * Replays any cached list straight away, then always asks for the booth mixes and reports them
	 * again only if they differ from what was replayed.
	 */
	public ResolverTask getBoothMixes(final String userId, final AlbumListWithTotalCountResultHandler handler) {
		final String cacheKey = userId;

        // CACHE DATA - BEGIN
		final List<MixContent> cachedData = cachedBoothMixes.get(cacheKey);
        if (null != cachedData) {
            handler.onSuccess(cachedData);
        }
        // CACHE DATA - END

        final ResolverTask task = new ResolverTask(getContext(), "mix.get_booth_mixes", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object result) {
                Bundle data = (Bundle) result;
                ArrayList<MixContent> mixs = data.getParcelableArrayList("mixes");

                // CACHE DATA - BEGIN
                boolean isEqualMixList = CollectionUtil.equals(mixs, cachedData);

                // The cache and handler are updated only when CollectionUtil.equals reports the fresh list
                // differs from the cached one. If nothing was cached, cachedData is null.
                if (!isEqualMixList) {
                    // Stores the new list object itself, so later calls replay this same instance.
                    cachedBoothMixes.put(cacheKey, mixs);
                    handler.onSuccess(mixs);
                }
                // CACHE DATA - END
            }
        });
		task.execute("user_id", userId);
		return task;
	}

    /**
     * The cache key concatenates the id and the flag, so user "42" gives the keys "42true" and
     * "42false".
     */
    public ResolverTask getFavoriteMixes(final String userId, final boolean forCurrentUser, final AlbumListWithTotalCountResultHandler handler) {
		final String cacheKey = userId + forCurrentUser;

        // CACHE DATA - BEGIN
        final List<MixContent> cachedData = cachedFavoriteMixes.get(cacheKey);
        if (null != cachedData) {
            handler.onSuccess(cachedData);
        }
        // CACHE DATA - END

        final String action = forCurrentUser ? "mix.get_my_favorite_mixes" : "mix.get_favorite_mixes";
		final ResolverTask task = new ResolverTask(getContext(), action, handler, new BundleResultHandler() {
			@Override
			public void onSuccess(Object result) {
				Bundle data = (Bundle) result;
				ArrayList<MixContent> mixs = data.getParcelableArrayList("mixes");

                // CACHE DATA - BEGIN
                boolean isEqualMixList = CollectionUtil.equals(mixs, cachedData);

                if (!isEqualMixList) {
                    cachedFavoriteMixes.put(cacheKey, mixs);
                    handler.onSuccess(mixs);
                }
                // CACHE DATA - END
			}
		});
		task.execute("user_id", userId);
		return task;
	}
	
	/**
	 * Sends the search text as "keyword" and the limit as "count", and hands back the list as
	 * received, with no cache and no event.
	 */
	public ResolverTask searchMyMixesByName(final String query, final int limit, final AlbumListWithTotalCountResultHandler handler) {
		final ResolverTask task = new ResolverTask(getContext(), "mix.search_my_mixes_by_name", handler, new BundleResultHandler() {
			@Override
			public void onSuccess(Object result) {
				Bundle data = (Bundle) result;
				ArrayList<MixContent> mixs = data.getParcelableArrayList("mixes");
				handler.onSuccess(mixs);
			}
		});
		task.execute("keyword", query, "count", limit);
		return task;
	}

	/**
	 * Uses false for the synchronization flag.
	 */
	public ResolverTask getMix(final String mixId, final AlbumListWithTotalCountResultHandler handler) {
		return getMix(mixId, false, handler);
	}
	
	public ResolverTask getMix(final String mixId, final boolean alreadySynchronized, final AlbumListWithTotalCountResultHandler handler) {
		final ResolverTask task = new ResolverTask(getContext(), "mix.get_mix", handler, new BundleResultHandler() {
			@Override
			public void onSuccess(Object result) {
				Bundle data = (Bundle) result;
				MixContent mix = data.getParcelable("mix");
				handler.onSuccess(mix);
			}
		});
		// The alreadySynchronized parameter is sent under the "force_refresh" argument name.
		task.execute("mix_id", mixId, "force_refresh", alreadySynchronized);
		return task;
	}
	
	public ResolverTask createMix(final MixContent mix, final AlbumListWithTotalCountResultHandler handler) {
		final ResolverTask task = new ResolverTask(getContext(), "mix.create_mix", handler, new BundleResultHandler() {
			@Override
			public void onSuccess(Object result) {
				Bundle data = (Bundle) result;
				MixContent mix = data.getParcelable("mix");
				handler.onSuccess(mix);

				// Posts code 3 with the id and the mix, as import and gift receipt also do, after
				// the handler has been called.
				Events.MixChangedEvent.post(mix.getId(), mix, 3);
			}
		});
		task.execute("mix", mix);
		return task;
	}
	
	public ResolverTask updateMix(final MixContent mix, final AlbumListWithTotalCountResultHandler handler) {
		final ResolverTask task = new ResolverTask(getContext(), "mix.update_mix", handler, new BundleResultHandler() {
			@Override
			public void onSuccess(Object result) {
				Bundle data = (Bundle) result;
				MixContent updatedMix = data.getParcelable("mix");
                // Unlike createMix, a null handler is allowed here, and the change event is still
                // posted.
                if (null != handler)
				    handler.onSuccess(updatedMix);

				Events.MixChangedEvent.post(updatedMix.getId(), updatedMix, 2);
			}
		});
		task.execute("mix", mix);
		return task;
	}

	/**
	 * Success carries no data: the handler just gets true, and the event is posted with the id and
	 * code 1 but no mix object.
	 */
	public ResolverTask deleteMix(final String mixId, final Boolean deleteMixFiles, final AlbumListWithTotalCountResultHandler handler) {
		final ResolverTask task = new ResolverTask(getContext(), "mix.delete_mix", handler, new BundleResultHandler() {
			@Override
			public void onSuccess(Object result) {
				if (null != handler) {
                    handler.onSuccess(true);
                }
                Events.MixChangedEvent.post(mixId, 1);
            }
		});
		task.execute("mix_id", mixId, "delete_file", deleteMixFiles);
		return task;
	}
	
	public ResolverTask importMix(final String mixId, final AlbumListWithTotalCountResultHandler handler) {
		final ResolverTask task = new ResolverTask(getContext(), "mix.import_mix", handler, new BundleResultHandler() {
			@Override
			public void onSuccess(Object result) {
				Bundle data = (Bundle) result;
				MixContent mix = data.getParcelable("mix");
				handler.onSuccess(mix);

                Events.MixChangedEvent.post(mix.getId(), mix, 3);
            }
		});
		task.execute("mix_id", mixId);
		return task;
	}
	
	/**
	 * Sends the gift id under the argument name "sharing_id".
	 */
	public ResolverTask receiveMixGift(final String giftId, final AlbumListWithTotalCountResultHandler handler) {
		final ResolverTask task = new ResolverTask(getContext(), "mix.receive_mix_gift", handler, new BundleResultHandler() {
			@Override
			public void onSuccess(Object result) {
				Bundle data = (Bundle) result;
				MixContent mix = data.getParcelable("mix");

				// A missing mix or mix id is turned into an error callback, so no change event is
				// posted for an incomplete result.
				if (null == mix || null == mix.getId()) {
					handler.onError(new NullPointerException("mix is null"));
				} else {
					handler.onSuccess(mix);
					Events.MixChangedEvent.post(mix.getId(), mix, 3);
				}
			}
		});

		task.execute("sharing_id", giftId);
		return task;
	}
	
	/**
	 * Returns the track list produced by the action rather than the list that was sent, and posts
	 * no change event.
	 */
	public ResolverTask updateTracks(final String mixId, final List<MixTrackContent> mixTracks, final AlbumListWithTotalCountResultHandler handler) {
		final ResolverTask task = new ResolverTask(getContext(), "mix.update_tracks", handler, new BundleResultHandler() {
			@Override
			public void onSuccess(Object result) {
				Bundle data = (Bundle) result;
				ArrayList<MixTrackContent> mixTracks = data.getParcelableArrayList("mix_tracks");
				handler.onSuccess(mixTracks);
			}
		});
		task.execute("mix_id", mixId, "mix_tracks", mixTracks);
		return task;
	}
	
	public ResolverTask addTracks(final String mixId, final List<String> trackIds, final AddRemoveTracksResultHandler handler) {
		final ResolverTask task = new ResolverTask(context, "mix.add_tracks", handler, new BundleResultHandler() {
			@Override
			public void onSuccess(Object result) {
				Bundle data = (Bundle) result;
				// Bundle.getInt yields 0 when the key is absent.
				int addedTracksCount = data.getInt("added_tracks_count");
				ArrayList<MixTrackContent> mixTracks = data.getParcelableArrayList("mix_tracks");

                // Posts code 2 with a null mix before the handler runs, so listeners learn that
                // the mix changed without receiving its new content.
                Events.MixChangedEvent.post(mixId, null, 2);

                if (null != handler) {
                    handler.onSuccess(addedTracksCount, mixTracks);
                }
			}

            // Forwards failures only when a handler exists, so a null handler is tolerated on both
            // the success and the error path.
            @Override
            public void onError(Throwable throwable) {
                if (null != handler) {
                    handler.onError(throwable);
                }
            }
        });
		task.execute("mix_id", mixId, "track_ids", trackIds);
		return task;
	}
	
	/**
	 * Mirrors addTracks with a removed count, but it posts no change event and does not override
	 * onError.
	 */
	public ResolverTask removeTracks(final String mixId, final List<String> trackIds, final AddRemoveTracksResultHandler handler) {
		final ResolverTask task = new ResolverTask(getContext(), "mix.remove_tracks", handler, new BundleResultHandler() {
			@Override
			public void onSuccess(Object result) {
				Bundle data = (Bundle) result;
				int removedTracksCount = data.getInt("removed_tracks_count");
				ArrayList<MixTrackContent> mixTracks = data.getParcelableArrayList("mix_tracks");
				handler.onSuccess(removedTracksCount, mixTracks);
			}
		});
		task.execute("mix_id", mixId, "track_ids", trackIds);
		return task;
	}

    public ResolverTask toggleFavorite(final String mixId, final AlbumListWithTotalCountResultHandler handler) {
		final ResolverTask task = new ResolverTask(getContext(), "mix.toggle_favorite", handler, new BundleResultHandler() {
			@Override
			public void onSuccess(Object result) {
				Bundle data = (Bundle) result;
				// Bundle.getBoolean returns false when "favorite" is missing, so a reply without
				// the key is reported as not favorite.
				Boolean isFavorite = data.getBoolean("favorite");

				handler.onSuccess(isFavorite);
			}

            // Returns true here, while the other callbacks in this class keep the base behavior.
            @Override
            public boolean requireOnSuccess() {
                return true;
            }
        });

		task.execute("mix_id", mixId);
		return task;
	}

	/**
	 * Only the file's absolute path is sent as "filepath"; the handler receives the resulting
	 * caption URL as a string.
	 */
	public ResolverTask uploadVoiceCaption(final String mixId, final String trackId, final File file, final AlbumListWithTotalCountResultHandler handler) {
		final ResolverTask task = new ResolverTask(getContext(), "mix.upload_voice_caption", handler, new BundleResultHandler() {
			@Override
			public void onSuccess(Object result) {
				Bundle data = (Bundle) result;
				String voiceCaptionUrl = data.getString("voice_caption_url");
				handler.onSuccess(voiceCaptionUrl);
			}
		});

		task.execute("mix_id", mixId, "track_id", trackId, "filepath", file.getAbsolutePath());
		return task;
	}

	/**
	 * Like deleteMix, success is reported as true with no payload, but no change event is posted.
	 */
	public ResolverTask deleteVoiceCaption(final String mixId, final String trackId, final AlbumListWithTotalCountResultHandler handler) {
		final ResolverTask task = new ResolverTask(getContext(), "mix.delete_voice_caption", handler, new BundleResultHandler() {
			@Override
			public void onSuccess(Object result) {
                if (null != handler) {
                    handler.onSuccess(true);
                }
            }
		});

		task.execute("mix_id", mixId, "track_id", trackId);
		return task;
	}

	// 로컬 트랙 목록이 믹스의 트랙 수와 다르면 서버에서 다시 받아온다
	public ResolverTask getMixTracksAndTracks(final MixContent mix, final MixTrackListAndTracksMapResultHandler handler) {
		final ResolverTask task = new ResolverTask(getContext(), "mix.get_mix_tracks_and_tracks", handler, new BundleResultHandler() {

            @Override
            public void onSuccess(Object result) {
                Bundle data = (Bundle) result;
                ArrayList<MixTrackContent> mixTracks = data.getParcelableArrayList("mix_tracks");
                ArrayList<TrackContent> tracks = data.getParcelableArrayList("tracks");

                // A matching count is trusted as up to date: the local result is delivered at
                // once, and a server task with no handler is started alongside it.
                if (mixTracks.size() == mix.getTracksCount()) {
                    // 로컬 트랙 수와 믹스의 트랙 수 일치

                    // 서버 동기화 요청
                    final ResolverTask addTracksTask = new ResolverTask(getContext(), "mix.get_mix_tracks_and_tracks_from_server", null, null);
                    addTracksTask.execute("mix_id", mix.getId());

                    // Tracks are indexed by id so callers can resolve each mix track. Tracks that
                    // share an id collapse into one entry, and the later one wins.
                    Map<String, TrackContent> trackMap = new HashMap<String, TrackContent>(tracks.size());
                    for (TrackContent track : tracks) {
                        trackMap.put(track.getId(), track);
                    }

                    if (null != handler) {
                        handler.onSuccess(mixTracks, trackMap);
                    }
                } else {
                    // On a count mismatch the caller waits for the server result and sees no local
                    // data first.
                    final ResolverTask done = new ResolverTask(getContext(), "mix.get_mix_tracks_and_tracks_from_server", handler, new BundleResultHandler() {
                        @Override
                        public void onSuccess(Object result) {
                            Bundle data = (Bundle) result;
                            ArrayList<MixTrackContent> mixTracks = data.getParcelableArrayList("mix_tracks");
                            ArrayList<TrackContent> tracks = data.getParcelableArrayList("tracks");

                            Map<String, TrackContent> trackMap = new HashMap<String, TrackContent>(tracks.size());
                            for (TrackContent track : tracks) {
                                trackMap.put(track.getId(), track);
                            }

                            if (null != handler) {
                                handler.onSuccess(mixTracks, trackMap);
                            }
                        }
                    });
                    done.execute("mix_id", mix.getId());
                }
            }
        });

        task.execute("mix_id", mix.getId());
        return task;
	}

    // DB의 믹스 트랙 목록을 먼저 읽고, 트랙 수가 다르면 서버에서 다시 받아온다
    public ResolverTask getMixTracks(final MixContent mix, final AlbumListWithTotalCountResultHandler handler) {
        final ResolverTask task = new ResolverTask(getContext(), "mix.get_mix_tracks_from_db", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object result) {
                Bundle data = (Bundle) result;
                ArrayList<MixTrackContent> mixTracks = data.getParcelableArrayList("mix_tracks");

                if (mixTracks.size() == mix.getTracksCount()) {
                    // 로컬 트랙 수와 믹스의 트랙 수 일치
                    final ResolverTask updateMixDB = new ResolverTask(getContext(), "mix.get_mix_tracks_from_server", null, null);
                    updateMixDB.execute("mix_id", mix.getId());

                    if (null != handler) {
                        handler.onSuccess(mixTracks);
                    }
                } else {
                    final ResolverTask updateNewDB = new ResolverTask(getContext(), "mix.get_mix_tracks_from_server", handler, new BundleResultHandler() {
                        @Override
                        public void onSuccess(Object result) {
                            Bundle newData = (Bundle) result;
                            ArrayList<MixTrackContent> mixTracks = newData.getParcelableArrayList("mix_tracks");

                            if (null != handler) {
                                handler.onSuccess(mixTracks);
                            }
                        }
                    });
                    updateNewDB.execute("mix_id", mix.getId());
                }
            }

        });

        task.execute("mix_id", mix.getId());
        return task;
    }

	// 초대 방식(invitation)으로 믹스 보내기
	public ResolverTask sendInvitationSharing(final UserContent sender, final String mixId, final String note, final String promoCode, final AlbumListWithTotalCountResultHandler handler) {
		// Sends the fixed sharing mode "invitation" alongside the sender, note, promo code and mix
		// id, and returns the InvitationSharing found under "sharing".
		final ResolverTask task = new ResolverTask(context, "mix.send_mix", handler, new BundleResultHandler() {
			@Override
			public void onSuccess(Object result) {
				Bundle data = (Bundle) result;
                InvitationSharing sharing = data.getParcelable("sharing");
				handler.onSuccess(sharing);
			}
		});
		task.execute("sender", sender, "note", note, "promo_code", promoCode, "sharing_mode", "invitation", "mix_id", mixId);
		return task;
	}
}
