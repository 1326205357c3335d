package com.valrelor.beat.api.services;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import com.valrelor.beat.api.ModelWithMeta;
import com.valrelor.beat.api.model.Album;
import com.valrelor.beat.api.model.Artist;
import com.valrelor.beat.api.model.BeatVoidModel;
import com.valrelor.beat.api.model.LocalTrackMatchRequest;
import com.valrelor.beat.api.model.LocalTrackMatchResult;
import com.valrelor.beat.api.model.PlayTrack;
import com.valrelor.beat.api.model.Review;
import com.valrelor.beat.api.model.StarTrack;
import com.valrelor.beat.api.model.StarTrackFilter;
import com.valrelor.beat.api.model.Track;
import com.valrelor.beat.api.model.User;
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

/**
 * 음악 관련 API
 * ex) 앨범, 아티스트, 트랙, 검색, 재생
 */

public class MusicService extends AbstractService {
	/**
	 * Every method returns its Future at once. The chain function runs later on the resolved
	 * response and casts it to the model type. Each cast matches the session call used: getBeat
	 * gives a collection response, the AsSingle variants give a single response, and getJson,
	 * postJson and deleteJson give a raw map.
	 */
	@Override
	protected final String getServiceCategory() {
		return "music";
	}
	
	public MusicService(Context context) { super(context); }
	
	/**
	 * 트랙을 검색한다.
	 *
	 * @param query 검색 쿼리
	 * @param offset 페이지의 첫번째 항목의 순번
	 * @param limit 페이지당 항목 수
	 * @return 트랙 정보와 검색 결과에 대한 Meta 정보(검색 결과 수)
	 */
	public final Future<ModelWithMeta<List<Track>>> searchTrack(String query, int offset, int limit) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("offset", offset);
		params.put("limit", limit);
		String url = getServiceUrl("_search", params, new Object[]{"track", query});
		Future<BeatCollectionResponse<Track>> response = getSession().getBeat(url);
		return new FutureChain<>(response, new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				BeatCollectionResponse response = (BeatCollectionResponse) o;
				return new ModelWithMeta<>(response.getMeta(), response.getResult());
			}
		});
	}
	
	/**
	 * 앨범을 검색한다.
	 * 
	 * @param query 검색 쿼리
	 * @param offset 페이지의 첫번째 항목의 순번
	 * @param limit 페이지당 항목 수
	 * @return 앨범 정보와 검색 결과에 대한 Meta 정보(검색 결과 수)
	 */
	public final Future<ModelWithMeta<List<Album>>> searchAlbum(String query, int offset, int limit) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("offset", offset);
		params.put("limit", limit);
		String url = getServiceUrl("_search_album", params, new Object[]{"album", query});
		Future<BeatCollectionResponse<Album>> response = getSession().getBeat(url);
		return new FutureChain<>(response, new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				BeatCollectionResponse response = (BeatCollectionResponse) o;
				// A null response yields a ModelWithMeta holding null meta and a null list, so
				// callers must check both. The other search methods dereference the response
				// directly.
				return response == null ? new ModelWithMeta<>(null, null)
						: new ModelWithMeta<>(response.getMeta(), response.getResult());
			}
		});
	}
		
	/**
	 * 아티스트를 검색한다.
	 * 
	 * @param query 검색 쿼리
	 * @param offset 페이지의 첫번째 항목의 순번
	 * @param limit 페이지당 항목 수
	 * @return 아티스트 정보와 검색 결과에 대한 Meta 정보(검색 결과 수)
	 */
	public final Future<ModelWithMeta<List<Artist>>> searchArtist(String query, int offset, int limit) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("offset", offset);
		params.put("limit", limit);
		String url = getServiceUrl("_search_artist", params, new Object[]{"artist", query});
		Future<BeatCollectionResponse<Artist>> response = getSession().getBeat(url);
		return new FutureChain<>(response, new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				BeatCollectionResponse response = (BeatCollectionResponse) o;
				return new ModelWithMeta<>(response.getMeta(), response.getResult());
			}
		});
	}
		
	/**
	 * 트랙 정보를 요청한다.
	 * 
	 * @param trackId 트랙의 id
	 * @return 트랙 정보
	 */
	public final Future<Track> getTrack(String trackId) {
		Map<String, Object> queryStrings = new HashMap<String, Object>();
		// Track details are always requested without associated data.
		queryStrings.put("assoc", "false");
		String url = getServiceUrl("track", queryStrings, new Object[]{trackId});
		Future response = getSession().getBeatAsSingle(url);
		return new FutureChain<>(response, new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				return (Track) ((BeatSingleResponse) o).getResult();
			}
		});
	}
	
	/**
	 * 음악을 한 아티스트들의 리스트를 요청한다.
	 * 
	 * @param trackId 트랙의 id
	 * @return 트랙을 한 아티스트 리스트
	 */
	public final Future<List<Artist>> getTrackArtists(String trackId) {
		String url = getServiceUrl("track", trackId, "artist");
		Future<BeatCollectionResponse<Artist>> response = getSession().getBeat(url);
		return new FutureChain<>(response, new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				return ((BeatCollectionResponse) o).getResult();
			}
		});
	}
	
	/**
	 * 아티스트 정보를 요청한다.
	 * 
	 * @param artistId 아티스트의 id
	 * @param assoc 추가 정보 포함 여부
	 * @return 아티스트 정보
	 */
	public final Future<Artist> getArtist(String artistId, Boolean assoc) {
		Map<String, Object> queryStrings = new HashMap<String, Object>();
		// assoc is unboxed, so a null value throws NullPointerException before any request is
		// made.
		queryStrings.put("assoc", assoc.booleanValue() ? "true" : "false");
		String url = getServiceUrl("artist", queryStrings, new Object[]{artistId});
		Future<BeatSingleResponse<Artist>> response = getSession().getBeatAsSingle(url);
		return new FutureChain<>(response, new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				return (Artist) ((BeatSingleResponse) o).getResult();
			}
		});
	}
	
	/**
	 * 아티스트의 트랙들을 요청한다.<br>
	 * 
	 * @param artistId 트랙을 요청할 아티스트의 id
	 * @param cursor 다음 트랙 요청을 위한 커서
	 * @return 아티스트의 트랙들과 다음 트랙 요청을 위한 커서
	 */
	public final Future<Pair<List<Track>, String>> getTracksByArtist(String artistId, String cursor) {
		Map<String, Object> queryStrings = new HashMap<String, Object>();
		// A null cursor requests the first page. The next cursor comes from meta "next" and is
		// returned as the second element of the pair.
		if (cursor != null) {
			queryStrings.put("after", cursor);
		}
		String url = getServiceUrl("artist", queryStrings, new Object[]{artistId, "tracks"});
		Future<BeatCollectionResponse<Track>> tracks = getSession().getBeat(url);
		
		return new FutureChain<>(tracks, new ChainFunction() {
            @Override
            public final Object call(Object o) throws ExecutionException {
                BeatCollectionResponse response = (BeatCollectionResponse) o;
                List tracks = response.getResult();
                String cursor = response.getMeta().getString("next");

                // The list and the cursor are paired in that order. A null cursor here is passed
                // through as is.
                return new Pair<>(tracks, cursor);
            }
        });
	}

	/**
	 * 앨범의 정보를 요청한다.
	 *
	 * @param albumId 앨범의 id
	 * @return 앨범의 정보
	 */
	public final Future<Album> getAlbum(String albumId) {
		String url = getServiceUrl("album", albumId);
		Future<BeatSingleResponse<Album>> response = getSession().getBeatAsSingle(url);
		return new FutureChain<>(response, new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				return (Album) ((BeatSingleResponse) o).getResult();
			}
		});
	}

	/**
	 * 앨범들의 정보를 요청한다.
	 *
	 * @param albumIds 앨범들의 id
	 * @return 앨범들의 정보
	 */
	public final Future<List<Album>> getAlbums(List<String> albumIds) {
		HashMap<String, Object> ids = new HashMap<String, Object>(1);
		// The ids go in the POST body under album_ids, so the list length is not bounded by url
		// length. An empty list is still sent to the server.
		ids.put("album_ids", albumIds.toArray(new String[albumIds.size()]));
		String url = getServiceUrl("album") + "?get";
		Future<BeatCollectionResponse<Album>> response = getSession().postBeat(url, ids);
		return new FutureChain<>(response, new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				return ((BeatCollectionResponse) o).getResult();
			}
		});
	}

	/**
	 * 아티스트의 앨범들을 요청한다.
	 * 
	 * @param artistId 아티스트의 id
	 * @return 아티스트의 앨범들
	 */
	public final Future<List<Album>> getArtistAlbums(String artistId) {
		String url = getServiceUrl("artist", artistId, "albums");
		return new FutureChain<>(getSession().getBeat(url), new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				return ((BeatCollectionResponse) o).getResult();
			}
		});
	}

	/**
	 * 타입을 구분하여 아티스트의 앨범들을 요청한다.
	 * 
	 * @param artistId 아티스트의 id
	 * @return 아티스트의 앨범들
	 */
	public final Future<ModelWithMeta<List<Album>>> getArtistAlbumsByType(String artistId, String type, int page, int perPage) {
		// This method and the other page-based methods use page and per_page, while the search and
		// offset-based methods use offset and limit. The server expects whichever pair each path
		// defines.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", page);
		params.put("per_page", perPage);
		String url = getServiceUrl("artist", params, new Object[]{artistId, "albums", type});
		return new FutureChain<>(getSession().getBeat(url), new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				BeatCollectionResponse response = (BeatCollectionResponse) o;
				return new ModelWithMeta<>(response.getMeta(), response.getResult());
			}
		});
	}

	/**
	 * 아티스트의 최신 앨범을 요청한다.
	 * 
	 * @param artistId 아티스트의 id
	 * @return 아티스트의 최신 앨범
	 */
	public final Future<Album> getRecentArtistAlbum(String artistId) {
		String url = getServiceUrl("artist", artistId, "albums", "recent");
		return new FutureChain<>(getSession().getBeatAsSingle(url), new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				return (Album) ((BeatSingleResponse) o).getResult();
			}
		});
	}

	/**
	 * 아티스트의 인기 곡들을 요청한다.
	 *
	 * @param artistId 아티스트의 id
	 * @return 아티스트의 인기 곡들
	 */
	public final Future<ModelWithMeta<List<Track>>> getPopularArtistTracks(String artistId, int page, int perPage) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", page);
		params.put("per_page", perPage);
		String url = getServiceUrl("artist", params, new Object[]{artistId, "tracks", "popular"});
		return new FutureChain<>(getSession().getBeat(url), new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				BeatCollectionResponse response = (BeatCollectionResponse) o;
				return new ModelWithMeta<>(response.getMeta(), response.getResult());
			}
		});
	}
/**
	 * 앨범의 트랙들을 요청한다.
	 * 
	 * @param albumId 앨범의 id
	 * @param offset 페이지의 첫번째 항목의 순번
	 * @param limit 페이지당 항목 수
	 * @return 앨범에 포함되어 있는 트랙 리스트
	 */
	public final Future<List<Track>> getAlbumTracks(String albumId, int offset, int limit) {
		// This overload pages with offset and limit. The overload below requests the album's track
		// path without paging parameters.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("offset", offset);
		params.put("limit", limit);
		String url = getServiceUrl("album", params, new Object[]{albumId, "track"});
		Future<BeatCollectionResponse<Track>> response = getSession().getBeat(url);
		return new FutureChain<>(response, new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				return ((BeatCollectionResponse) o).getResult();
			}
		});
	}
	
	/**
	 * 앨범의 트랙들을 요청한다.
	 *
	 * @param albumId 앨범의 id
	 * @return 앨범에 포함되어 있는 트랙 리스트
	 */
	public final Future<List<Track>> getAlbumTracks(String albumId) {
		String url = getServiceUrl("album", albumId, "track");
		Future<BeatCollectionResponse<Track>> response = getSession().getBeat(url);
		return new FutureChain<>(response, new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				return ((BeatCollectionResponse) o).getResult();
			}
		});
	}
	
	/**
	 * 앨범의 아티스트들을 요청한다.
	 * 
	 * @param albumId 앨범의 id
	 * @return 앨범의 아티스트 리스트
	 */
	public final Future<List<Artist>> getAlbumArtists(String albumId) {
		String url = getServiceUrl("album", albumId, "artist");
		Future<BeatCollectionResponse<Artist>> response = getSession().getBeat(url);
		return new FutureChain<>(response, new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				return ((BeatCollectionResponse) o).getResult();
			}
		});
	}

	/**
	 * 트랙을 star한다.
	 * 
	 * @param trackId star 할 트랙의 id
	 * @return star한 트랙 정보
	 */
	public final Future<StarTrack> starTrack(String trackId, boolean withAssoc) {
		Map<String, Object> queryStrings = new HashMap<String, Object>();
		queryStrings.put("assoc", withAssoc ? "true" : "false");
		String url = getServiceUrl("star_tracks", queryStrings, new Object[]{trackId});
		Future<BeatSingleResponse<StarTrack>> response = getSession().putBeatAsSingle(url);
		return new FutureChain<>(response, new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				BeatSingleResponse response = (BeatSingleResponse) o;
				StarTrack star = null;
				// A missing result yields null instead of a cast of null; the response itself must
				// be non-null.
				if (response.getResult() != null) {
					star = (StarTrack) response.getResult();
				}
				return star;
			}
		});
	}

	/**
	 * 트랙을 unstar한다.
	 * 
	 * @param trackId unstar 할 트랙의 id
	 * @return true: 성공, false: 실패
	 */
	public final Future<Boolean> unstarTrack(String trackId) {
		String url = getServiceUrl("star_tracks", trackId);
		Future<BeatSingleResponse<BeatVoidModel>> response = getSession().deleteBeatAsSingle(url);
		return new FutureChain<>(response, new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				BeatSingleResponse response = (BeatSingleResponse) o;
				// A null response or a null meta is logged and yields null, not false. Otherwise
				// the value is the meta "result" flag.
				if (response == null) {
					Log.e("MusicService", "response is null");
				} else if (response.getMeta() != null) {
					return response.getMeta().getBoolean("result");
				} else {
					Log.e("MusicService", "meta is null");
				}
				return null;
			}
		});
	}

	/**
	 * 사용자가 스타한 track모음을 요청한다.(월별, 최신순)
	 * @param year
	 * @param month
	 * @param page
	 * @param perPage
	 * @return star한 track 정보
	 */
	public final Future<ModelWithMeta<List<StarTrack>>> getStarredTracksMonthly(int year, int month, int page, int perPage) {
		Map<String, Object> queryStrings = new HashMap<String, Object>();
		queryStrings.put("page", page);
		queryStrings.put("per_page", perPage);
		// The month is not zero-padded: month 3 produces a path segment ending in "-3", not "-03".
		String url = getServiceUrl("star_tracks", queryStrings, new Object[]{year + "-" + month});
		Future<BeatCollectionResponse<StarTrack>> response = getSession().getBeat(url);
		return new FutureChain<>(response, new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				BeatCollectionResponse response = (BeatCollectionResponse) o;
				return new ModelWithMeta<>(response.getMeta(), response.getResult());
			}
		});
	}

	/**
	 * 사용자가 스타한 track모음을 요청한다.
	 * 
	 * @param userId
	 * @param page
	 * @return star한 track 정보
	 */
	public final Future<ModelWithMeta<List<StarTrack>>> getStarredTracks(String userId, int page, boolean includeTrack) {
		Map<String, Object> queryStrings = new HashMap<String, Object>();
		queryStrings.put("assoc", "true");
		queryStrings.put("page", page);
		String url = getServiceUrl("star_tracks", queryStrings, new Object[]{userId});
		Future<BeatCollectionResponse<StarTrack>> response = getSession().getBeat(url);
		return new FutureChain<>(response, new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				BeatCollectionResponse response = (BeatCollectionResponse) o;
				return new ModelWithMeta<>(response.getMeta(), response.getResult());
			}
		});
	}
	
	
	/**
	 * 사용자가 스타한 track의 총개수를 요청한다.
	 * 
	 * @param userId
	 * @return star한 트랙 정보 갯수
	 */
	public final Future<Integer> getStarredTracksCount(String userId) {
		return new FutureChain<>(getSession().getJson(getServiceUrl("star_tracks", userId, "count")), new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				Map response = (Map) o;
				// The count is read from the raw JSON map as meta.total_count and cast to Integer.
				// A response without meta throws NullPointerException.
				return (Integer) ((Map) response.get("meta")).get("total_count");
			}
		});
	}

	/**
	 * 사용자가 월별 스타한 track의 총개수를 요청한다.(월별)
	 *
	 * @return star한 월별, 트랙 정보 갯수
	 */
	public final Future<List<StarTrackFilter>> getStarredTracksCountMonthly() {
		return new FutureChain<>(getSession().getJson(getServiceUrl("star_tracks", "overview_by_month")), new ChainFunction() {
			@SuppressWarnings("unchecked")
			@Override
			public final Object call(Object o) throws ExecutionException {
				Map response = (Map) o;
				List<StarTrackFilter> starTrackFilter = new ArrayList<StarTrackFilter>();

				// A null response or a null result list is logged and yields an empty list, never
				// null.
				if (response == null) {
					Log.e("MusicService", "star track counts response is null");
				} else {
					if (response.get("result") == null) {
						Log.e("MusicService", "star track counts is null");
					} else {
						// Each entry needs non-null month and count values. The count is parsed
						// from its string form, so it must render as a plain integer such as "12";
						// any other form makes Integer.parseInt throw NumberFormatException.
						for (Map filter : (List<Map>) response.get("result")) {
							starTrackFilter.add(new StarTrackFilter(filter.get("month").toString(),Integer.parseInt( filter.get("count").toString())));
						}
					}
				}
				return starTrackFilter;
			}
		});
	}

	/**
	 * 사용자가 스타한 track 1개를 요청한다.
	 * @param trackId
	 * @return star한 track 정보
	 */
	public final Future<StarTrack> getStarredTrack(String trackId, boolean includeTrack) {
		Future future;
		// A null trackId skips the request and resolves at once to null, the same value returned
		// when the server sends no result.
		if (trackId == null) {
			future = new DeterministicFuture<>(null);
		} else {
			Map<String, Object> queryStrings = new HashMap<String, Object>();
			queryStrings.put("assoc", "true");
			future = new FutureChain<>(getSession()
					.getBeatAsSingle(getServiceUrl("star_tracks", queryStrings, new Object[]{trackId})),
					new ChainFunction() {
						@Override
						public final Object call(Object o) throws ExecutionException {
							BeatSingleResponse response = (BeatSingleResponse) o;
							// Both a null response and a null result map to null, so callers see
							// one "not starred" value.
							return (response == null || response.getResult() == null) ? null : (StarTrack) response.getResult();
						}
					});
		}
		return future;
	}

	/**
	 * 사용자가 스타한 track 리스트를 요청한다.
	 * @param trackIds
	 * @return star한 track 정보
	 */
	public final Future<List<StarTrack>> getStarredTracks(List<String> trackIds, boolean includeTrack) {
		Future future;
		// An empty id list never reaches the server and resolves at once to an empty list.
		// trackIds itself must not be null, since size() is called on it.
		if (trackIds.size() == 0) {
			future = new DeterministicFuture<>(new ArrayList<StarTrack>());
		} else {
			Map<String, Object> queryStrings = new HashMap<String, Object>();
			queryStrings.put("assoc", "false");
			HashMap<String, Object> payload = new HashMap<String, Object>(1);
			payload.put("track_ids", trackIds.toArray(new String[trackIds.size()]));
			// The assoc query is already on the url, so the get flag is joined with & here.
			// getAlbums passes no query map and joins the same flag with ? instead.
			String url = getServiceUrl("star_tracks", queryStrings, new Object[0]) + "&get";
			Future<BeatCollectionResponse<StarTrack>> response = getSession().postBeat(url, payload);
			future = new FutureChain<>(response, new ChainFunction() {
				@Override
				public final Object call(Object o) throws ExecutionException {
					// The result list is returned without its meta, so paging information is
					// dropped.
					return ((BeatCollectionResponse) o).getResult();
				}
			});
		}
		return future;
	}
	
	/**
	 * 트랙을 star한 사용자 리스트를 요청한다.
	 * 
	 * @param trackId
	 * @param page
	 * @param perPage
	 * @return 트랙을 star한 사용자 리스트
	 */
	public final Future<ModelWithMeta<List<User>>> getStarredUsers(String trackId, int page, int perPage) {
		Map<String, Object> queryStrings = new HashMap<String, Object>();
		queryStrings.put("page", page);
		queryStrings.put("per_page", perPage);
		String url = getServiceUrl("star_tracks", queryStrings, new Object[]{trackId, "users"});
		Future<BeatCollectionResponse<User>> response = getSession().getBeat(url);
		return new FutureChain<>(response, new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				BeatCollectionResponse response = (BeatCollectionResponse) o;
				return new ModelWithMeta<>(response.getMeta(), response.getResult());
			}
		});
	}

	/**
	 * 최근 들은 트랙 리스트를 요청한다.
	 * 
	 * @param offset
	 * @param limit
	 * @return 최근 들은 트랙 리스트
	 */
	public final Future<List<Track>> getRecentListenedTracks(int offset, int limit) {
		Map<String, Object> queryStrings = new HashMap<String, Object>();
		queryStrings.put("offset", offset);
		queryStrings.put("limit", limit);
		String url = getServiceUrl("listen", queryStrings, new Object[]{"recent"});
		return new FutureChain<>(getSession().getBeat(url), new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				return ((BeatCollectionResponse) o).getResult();
			}
		});
	}

	/**
	 * 사용자 로컬 파일을 서비스에 존재하는 트랙과 매칭
	 *
	 * @param localTracks
	 * @return 로컬 트랙 매칭 결과
	 */
	public final Future<List<LocalTrackMatchResult>> matchLocalTracks(List<LocalTrackMatchRequest> localTracks) {
		// The local track list is sent as the result of a BeatCollectionResponse, the same wrapper
		// type that the match results are read from.
		BeatCollectionResponse<LocalTrackMatchRequest> request = new BeatCollectionResponse<LocalTrackMatchRequest>();
		request.setResult(localTracks);

		return new FutureChain<>(getSession().postBeat(getServiceUrl("locals", "match"), request), new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				BeatCollectionResponse responses = (BeatCollectionResponse) o;
				// The meta is only logged; callers receive just the result list.
				Log.i("MusicService", "Local matching result meta: " + responses.getMeta());
				return responses.getResult();
			}
		});
	}

	/**
	 * 트랙 재생을 로그로 남김
	 *
	 * @param trackId
	 * @param radioChannelId 채널 아이디, 채널재생이 아닌경우 -1
	 * @param mixId
	 * @param from 재생 시작 위치(ms)
	 */
	public final Future<Void> recordPlay(String trackId, int radioChannelId, String mixId, int from) {
		String url = getServiceUrl("track", trackId, "play");

		HashMap<String, Object> payload = new HashMap<String, Object>(2);
		// Milliseconds are truncated to whole seconds by integer division, e.g. 61500 gives 61 and
		// 999 gives 0.
		payload.put("start", from / 1000);
		if (mixId != null) payload.put("mix_id", mixId);
		// -1 is the sentinel for playback outside a radio channel, so the field is sent only for
		// real channel ids. A null mixId is likewise left out of the payload.
		if (radioChannelId != -1) payload.put("radio_channel_id", radioChannelId);

		// The response body is discarded and the future resolves to null; only completion matters.
		return new FutureChain<>(getSession().postJson(url, payload), new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				return null;
			}
		});
	}

	/**
	 * 트랙에 리뷰(comment)를 생성한다.
	 * @param trackId
	 * @param text
	 * @param snsList
	 * @return  생성된 리뷰
	 */
	public final Future<Review> addReviewToTrack(String trackId, String text, List<String> snsList, int stickerId) {
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("comment", text);
		payload.put("sticker_id", stickerId);
		// with_sns is sent only for a non-empty list, so a null list and an empty list produce the
		// same payload.
		if (snsList != null && snsList.size() > 0) {
			payload.put("with_sns", snsList);
		}

		String url = getServiceUrl("track", trackId, "comment");

		return new FutureChain<>(getSession().postBeatAsSingle(url, payload), new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				BeatSingleResponse response = (BeatSingleResponse) o;
				Boolean isSuccess = (Boolean) response.getMeta().get("result");
				// Only an explicit false result returns null. A missing result flag still returns
				// the review. The meta object is dereferenced without a check, so the response
				// must carry one.
				if (isSuccess != null && !isSuccess.booleanValue()) {
					return null;
				} else {
					return (Review) response.getResult();
				}
			}
		});
	}

	/**
	 * 사용자가 달았던 리뷰리스트(comment)를 요청한다.
	 * @param userId
	 * @param cursor
	 * @param limit
	 * @return 리뷰 리스트 cursor
	 */
	public final Future<Pair<String, List<Review>>> getReviewsFromUserId(String userId, String cursor, int limit) {
		Map<String, Object> params = new HashMap<String, Object>();
		// Here the cursor goes first in the pair and is read from meta "after", unlike
		// getTracksByArtist, which reads "next" and puts the list first.
		if (cursor != null) {
			params.put("after", cursor);
		}
		params.put("limit", limit);
		String url = getServiceUrl("user", params, new Object[]{userId, "comment"});

		return new FutureChain<>(getSession().getBeat(url), new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				BeatCollectionResponse response = (BeatCollectionResponse) o;
				String cursor = response.getMeta().getString("after");
				List reviews = response.getResult();
				return new Pair<>(cursor, reviews);
			}
		});
	}

	/**
	 * 트랙을 받은 comment를 전부 요청한다.
	 * @param trackId
	 * @param offset
	 * @param limit
	 * @return  총 리뷰 수와 해당 리뷰들
	 */
	public final Future<Pair<Integer,List<Review>>> getReviewsByTrack(String trackId, int offset, int limit) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("offset", offset);
		params.put("limit", limit);
		String url = getServiceUrl("track", params, new Object[]{trackId, "comment"});

		return new FutureChain<>(getSession().getBeat(url), new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				BeatCollectionResponse response = (BeatCollectionResponse) o;
				List reviews = response.getResult();
				// The page size is only a fallback. The meta total_count replaces it when present,
				// e.g. a page of 20 reviews with total_count 135 yields 135.
				int totalReviewNum = reviews.size();
				if (response.getMeta() != null) {
					Integer totalCount = (Integer) response.getMeta().get("total_count");
					if (totalCount != null) {
						totalReviewNum = totalCount;
					}
				}

				return new Pair<>(totalReviewNum, reviews);
			}
		});
	}

	/**
	 * 해당 리뷰 아이디로 리뷰를 요청한다.
	 * @param reviewId
	 * @return review
	 */
	public final Future<Review> getReviewByReviewId(String reviewId) {
		String url = getServiceUrl("comment", reviewId);
		return new FutureChain<>(getSession().getBeatAsSingle(url), new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				return (Review) ((BeatSingleResponse) o).getResult();
			}
		});
	}

	/**
	 * 친구들이 들은 track 로그 리스트를 요청한다.
	 * @param offset
	 * @param limit
	 * @return 친구들이 들은 트랙 로그
	 */
	public final Future<List<PlayTrack>> getFriendsListenTrack(int offset, int limit) {
		Map<String, Object> queryStrings = new HashMap<String, Object>();
		queryStrings.put("offset", offset);
		queryStrings.put("limit", limit);
		queryStrings.put("assoc", "true");
		queryStrings.put("filter", "all");
		String url = getServiceUrl("friends", queryStrings, new Object[]{"listen"});
		return new FutureChain<>(getSession().getBeat(url), new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				return ((BeatCollectionResponse) o).getResult();
			}
		});
	}

	/**
	 * 친구들이 들은 track 로그 건수를 요청한다.
	 * @return 친구들이 들은 track 로그 건수
	 */
	public final Future<Integer> getFriendsListenCount() {
		String url = getServiceUrl("friends", "listen", "count");
		return new FutureChain<>(getSession().getBeat(url), new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				// The count comes from the meta "count" field of a collection response; the result
				// list is ignored.
				return ((BeatCollectionResponse) o).getMeta().getInt("count");
			}
			});
	}

	/**
	 * 트랙을 선택된 친구에게 메시지와 함께 보낸다.
	 * 성공에 true 실패시 false
	 * @param trackId
	 * @param uids
	 * @param message
	 * @return 트랙을 선택된 친구에게 보냄
	 */
	public final Future<Boolean> sendTrack(String trackId, List<String> uids,
									 String message, int stickerId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// Each receiver becomes its own receiver_id pair, so the key repeats once per uid. An
		// empty uids list sends the body and sticker with no receivers.
		for(String uid : uids) {
			params.add(new BasicNameValuePair("receiver_id", uid));
		}
		params.add(new BasicNameValuePair("body", message));
		params.add(new BasicNameValuePair("sticker_id", String.valueOf(stickerId)));

		HttpEntity entity = null;
		// UTF-8 support is required of every Java platform, so the catch is not reached in
		// practice. If it were, entity would stay null and be posted as is.
		try {
			entity = new UrlEncodedFormEntity(params, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		String url = getServiceUrl("track", trackId, "send_to");
		return new FutureChain<>(getSession().postJson(url, entity), new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				Map response = (Map) o;
				// A null response or a missing meta yields false. When meta exists but has no
				// result entry, the cast passes null through.
				if (response == null) {
					Log.e("MusicService", "response is null");
				} else if (response.get("meta") != null) {
					return (Boolean) ((Map) response.get("meta")).get("result");
				} else {
					Log.e("MusicService", "meta is null");
				}
				return false;
			}
		});
	}

	/**
	 * 사용자의 재생 기록을 요청한다.
	 * @param userId
	 * @param page
	 * @param perPage
	 * @return 재생 기록의 트랙 리스트
	 */
	public final Future<ModelWithMeta<List<Track>>> getPlayLogs(String userId, int page, int perPage) {
		Map<String, Object> queryStrings = new HashMap<String, Object>();
		queryStrings.put("page", page);
		queryStrings.put("per_page", perPage);
		String url = getServiceUrl("play_logs", queryStrings, new Object[]{userId});
		return new FutureChain<>(getSession().getBeat(url), new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				BeatCollectionResponse response = (BeatCollectionResponse) o;
				return new ModelWithMeta<>(response.getMeta(), response.getResult());
			}
		});
	}


	/**
	 * 사용자가 가장 최근 들은 트랙정보를 요청한다.
	 * @return 최근 들은 트랙의 재생 기록
	 */
	public final Future<PlayTrack> getLatestPlay(String userId) {
		String url = getServiceUrl("play_logs", "latest", userId);

		return new FutureChain<>(getSession().getBeat(url), new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				List tracks = ((BeatCollectionResponse) o).getResult();
				// Only the first entry is used. An empty result makes get(0) throw
				// IndexOutOfBoundsException.
				return (PlayTrack) tracks.get(0);
			}
		});
	}
	/**
	 * 재생기록의 트랙하나를 삭제한다.
	 * @return 재생기록을 지우면 true 못지우면 false
	 */
	public final Future<Boolean> deletePlayTrack(String trackId) {
		String url = getServiceUrl("play_logs", trackId);
		return new FutureChain<>(getSession().deleteJson(url), new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				Map response = (Map) o;
				// Same contract as sendTrack: false when the response or meta is missing,
				// otherwise the meta "result" value, which may be null.
				if (response == null) {
					Log.e("MusicService", "response is null");
				} else if (response.get("meta") != null) {
					return (Boolean) ((Map) response.get("meta")).get("result");
				} else {
					Log.e("MusicService", "meta is null");
				}
				return false;
			}
		});
	}

	/**
	 * 사용자가 받은 트랙 리스트를 요청한다.
	 * @return 사용자가 받은 트랙 리스트
	 */
	public final Future<List<Track>> getReceivedTracks(String userId, int offset, int limit) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("offset", offset);
		params.put("limit", limit);
		String url = getServiceUrl("received_tracks", params, new Object[]{userId});
	
	return new FutureChain<>(getSession().getBeat(url), new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				return ((BeatCollectionResponse) o).getResult();
			}
		});
	}

	/**
	 * 트랙 링크와 메시지를 생성한다.
	 *
	 * @param trackId
	 * @return 트랙 링크와 메시지 쌍
	 */
	public final Future<Pair<String,String>> getTrackLinkMessage(String trackId, String utmSource, String matTag) {

		Map<String, Object> options = new HashMap<String, Object>();
		// Both tracking values are put into the query map even when null.
		options.put("utm_source", utmSource);
		options.put("mat_tag", matTag);
		// The track path is built as one string segment rather than from separate path parts.
		String path = getServiceUrl("track/" + trackId + "/link", options, new Object[0]);

		return new FutureChain<>(getSession().getJson(path), new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				Map meta = (Map) ((Map) o).get("meta");
				// A missing meta or a missing message yields null rather than a pair, so callers
				// must handle null as well as an empty first element.
				if (meta == null) {
					return null;
				} else {
					if (meta.get("message") == null) {
						return null;
					} else {
						String linksMessage = meta.get("message").toString();
						// The message is split at the fixed short-link prefix: the text before it
						// becomes the first element and the link through the end of the message
						// the second. For example, "Listen now " followed by the prefix and "abc"
						// gives ("Listen now ", prefix + "abc"). With no prefix present, the first
						// element is "" and the second is the whole message.
						int linkStartPos = linksMessage.indexOf("http://short-link.example/");
						if (linkStartPos >= 0) {
							return new Pair<String, String>(linksMessage.substring(0, linkStartPos), linksMessage.substring(linkStartPos, linksMessage.length()));
						} else {
							return new Pair<String, String>("", linksMessage);
						}
					}
				}
			}
		});
	}
	
	/**
	 * 트랙의 공유 로그
	 * @param trackId, snsType
	 */
	public final Future<Void> sendTrackShareLog(String trackId, String snsType) {
		String url = getServiceUrl("track", trackId, "share", "log", snsType);
		
		// No body is posted. The sns type is part of the path, and the future resolves to null.
		return new FutureChain<>(getSession().postJson(url, null), new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				return null;
			}
		});
	}

	/**
	 * 해당 아티스트와 유사한 아티스트들을 요청한다.
	 *
	 * @param artistId 아티스트의 id
	 * @return 유사한 아티스트 리스트
	 */
	public final Future<List<Artist>> getSimilarArtists(String artistId) {
		String url = getServiceUrl("artist", artistId, "artists", "similar");
		return new FutureChain<>(getSession().getBeat(url), new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				return ((BeatCollectionResponse) o).getResult();
			}
		});
	}

	/**
	 * 해당 아티스트의 팬들 리스트를 요청한다.
	 *
	 * @param artistId 아티스트의 id
	 * @return 아티스트의 팬들 리스트
	 */
	public final Future<ModelWithMeta<List<User>>> getFansOfArtist(String artistId, int page, int perPage) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", page);
		params.put("per_page", perPage);
		String url = getServiceUrl("artist", params, new Object[]{artistId, "fans"});
		return new FutureChain<>(getSession().getBeat(url), new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				BeatCollectionResponse response = (BeatCollectionResponse) o;
				return new ModelWithMeta<>(response.getMeta(), response.getResult());
			}
		});
	}

	/**
	 * 해당 앨범의 좋아요한 사용자들 리스트를 요청한다.
	 *
	 * @param albumId 앨범의 id
	 * @return 앨범을 좋아요한 사용자 리스트
	 */
	public final Future<ModelWithMeta<List<User>>> getAlbumLikers(String albumId, int page, int perPage) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", page);
		params.put("per_page", perPage);
		String url = getServiceUrl("album", params, new Object[]{albumId, "likes"});
		return new FutureChain<>(getSession().getBeat(url), new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				BeatCollectionResponse response = (BeatCollectionResponse) o;
				return new ModelWithMeta<>(response.getMeta(), response.getResult());
			}
		});
	}

	/**
	 * 해당 앨범을 공유할 수 있는 링크 정보를 요청한다.
	 * 실패시 null
	 * @param albumId
	 * @return 앨범을 공유할 수 있는 링크
	 */
	public final Future<String> getAlbumLinkMessage(String albumId, String utmSource, String matTag) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("utm_source", utmSource);
		params.put("mat_tag", matTag);
		String url = getServiceUrl("album", params, new Object[]{albumId, "link"});

		return new FutureChain<>(getSession().getJson(url), new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				Map response = (Map) o;
				if (response == null) {
					Log.e("MusicService", "response is null");
				} else if (response.get("meta") != null) {
					Map meta = (Map) response.get("meta");
					
					Boolean isSuccess = (Boolean) meta.get("result");
					// The message is returned only when result is true. A false or missing flag
					// yields null, and a true flag requires a non-null message entry.
					return isSuccess != null && isSuccess.booleanValue() ? meta.get("message").toString() : null;
				} else {
					Log.e("MusicService", "meta is null");
				}
				return null;
			}
		});
	}

	/**
	 * Log the action after search targets is selected.
	 * @param query search query
	 * @param type search context
	 * @param id selected item id
	 */
	public final Future<Void> sendSearchActionLog(String query, String type, String id) {
		Map<String, Object> payload = new HashMap<String, Object>();
		payload.put("qs", query);
		payload.put("context", type);
		payload.put("id", id);

		String url = getServiceUrl("_search", "log");

		// The response is discarded, and the future resolves to null once the log is posted.
		return new FutureChain<>(getSession().postJson(url, payload), new ChainFunction() {
			@Override
			public final Object call(Object o) throws ExecutionException {
				return null;
			}
		});
	}
}
