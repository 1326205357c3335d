/*
 * Wraps the "syncplay" endpoints of the remote API: reading and updating a shared playback
 * channel, updating one listener's state in it, fetching a listener token, leaving a channel, and
 * reading or spending points. Each call sends its request through the session from
 * AbstractService, and FutureChain then runs a ChainFunction that unwraps the response body into
 * the value callers want. Update calls first turn a small map into a JSON StringEntity, and hand
 * back an already-completed future holding null if that fails. A static point balance and the time
 * it was stored are shared by every instance: getPoint fills it from the server and reuses it for
 * 20 minutes, and the static helpers let other code overwrite or reset it.
 */
package com.valrelor.beat.api.services;

import android.content.Context;
import android.util.Pair;

import com.valrelor.beat.api.MapperFactory;
import com.valrelor.beat.api.model.SyncPlayChannel;
import com.valrelor.beat.api.model.SyncPlayListener;
import com.valrelor.beat.api.responses.BeatSingleResponse;
import com.valrelor.beat.concurrent.ChainFunction;
import com.valrelor.beat.concurrent.DeterministicFuture;
import com.valrelor.beat.concurrent.FutureChain;
import com.fasterxml.jackson.core.JsonProcessingException;

import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.entity.StringEntity;

public class SyncPlayService extends AbstractService {
	public SyncPlayService(Context context) {
		super(context);
	}

	@Override
	protected final String getServiceCategory() {
		return "syncplay";
	}

	/**
	 * Each constant carries a string equal to its own name, and toString returns that string, so a
	 * State turned into text gives, for example, "check_cost_pass".
	 */
	public enum State {
		invited("invited"), ready("ready"), preparing("preparing"),
		prepared("prepared"), playing("playing"), paused("paused"),
		check_cost("check_cost"), check_cost_need("check_cost_need"),
		check_cost_pass("check_cost_pass");

		private final String value;

		State(String value) {
			this.value = value;
		}

		@Override
		public final String toString() {
			return value;
		}
	}

	/**
	 * Sends a GET to the URL built from the channel id and yields the result field of the
	 * single-object response as the channel.
	 */
	public final Future<SyncPlayChannel> getChannel(String id) {
		Future<BeatSingleResponse<SyncPlayChannel>> future = getSession().getBeatAsSingle(getServiceUrl(id));

		return new FutureChain<BeatSingleResponse<SyncPlayChannel>, SyncPlayChannel>(future, new ChainFunction<BeatSingleResponse<SyncPlayChannel>, SyncPlayChannel>() {
			@Override
			public SyncPlayChannel call(BeatSingleResponse<SyncPlayChannel> value) throws ExecutionException {
				return value.getResult();
			}
		});
	}

	/**
	 * PUTs the channel's state, track, next_track and position as JSON to the channel's URL, and
	 * yields the channel the server sends back.
	 */
	public final Future<SyncPlayChannel> updateState(SyncPlayChannel channel) {
		final String url = getServiceUrl(channel.getId());
		final Map<String, Object> body = new HashMap<String, Object>();
		body.put("state", channel.getState());
		body.put("track", channel.getTrackId());
		body.put("next_track", channel.getNextTrackId());
		body.put("position", channel.getPosition());

		StringEntity entity;
		try {
			// Both serialization failures end here with a completed future holding null rather
			// than an exception, so a null channel from this method can mean the request was never
			// sent.
			entity = new StringEntity(MapperFactory.getMapper().writeValueAsString(body), "UTF-8");
			entity.setContentType("application/json");
		} catch (UnsupportedCharsetException e) {
			return new DeterministicFuture<SyncPlayChannel>(null);
		} catch (JsonProcessingException e) {
			return new DeterministicFuture<SyncPlayChannel>(null);
		}

		Future<BeatSingleResponse<SyncPlayChannel>> future = getSession().putBeatAsSingle(url, entity);

		return new FutureChain<BeatSingleResponse<SyncPlayChannel>, SyncPlayChannel>(future, new ChainFunction<BeatSingleResponse<SyncPlayChannel>, SyncPlayChannel>() {
			@Override
			public SyncPlayChannel call(BeatSingleResponse<SyncPlayChannel> value) throws ExecutionException {
				return value.getResult();
			}
		});
	}

	/**
	 * Listener variant: the URL is built from both the channel id and the listener id, and the
	 * body takes state, track and position from the listener, with no next_track; the reply is
	 * still read as a channel.
	 */
	public final Future<SyncPlayChannel> updateState(SyncPlayChannel channel, SyncPlayListener listener) {
		final String url = getServiceUrl(channel.getId(), listener.getId());

		final Map<String, Object> body = new HashMap<String, Object>();
		body.put("state", listener.getState());
		body.put("track", listener.getTrackId());
		body.put("position", listener.getPosition());

		StringEntity entity;
		try {
			entity = new StringEntity(MapperFactory.getMapper().writeValueAsString(body), "UTF-8");
			entity.setContentType("application/json");
		} catch (UnsupportedCharsetException e) {
			return new DeterministicFuture<SyncPlayChannel>(null);
		} catch (JsonProcessingException e) {
			return new DeterministicFuture<SyncPlayChannel>(null);
		}

		Future<BeatSingleResponse<SyncPlayChannel>> future = getSession().putBeatAsSingle(url, entity);

		return new FutureChain<BeatSingleResponse<SyncPlayChannel>, SyncPlayChannel>(future, new ChainFunction<BeatSingleResponse<SyncPlayChannel>, SyncPlayChannel>() {
			@Override
			public SyncPlayChannel call(BeatSingleResponse<SyncPlayChannel> value) throws ExecutionException {
				return value.getResult();
			}
		});
	}

	/**
	 * Sends a GET to the same channel-plus-listener URL used by the listener update, and reads the
	 * token string from the result object of the JSON reply.
	 */
	public final Future<String> getToken(String channelId, String listenerId) {
		Future<Map<String, Object>> future = getSession().getJson(getServiceUrl(channelId, listenerId));

		return new FutureChain<Map<String, Object>, String>(future, new ChainFunction<Map<String, Object>, String>() {
			@Override
			public String call(Map<String, Object> value) throws ExecutionException {
				Map<String, Object> result = (Map<String, Object>) value.get("result");
				return (String) result.get("token");
			}
		});
	}

	/**
	 * Last known point balance and the millisecond time it was stored; a stored time of zero means
	 * no cached value, since the 20-minute window after that time has long passed.
	 */
	private static int remainedPoint = 0;
	private static long remainedPointTouched = 0;

	public static void clearPointCache() {
		remainedPoint = 0;
		remainedPointTouched = 0;
	}

	/**
	 * Stores a balance and stamps it with the current time, which restarts the 20-minute reuse
	 * window in getPoint.
	 */
	public static void updatePointCache(int point) {
		remainedPoint = point;
		remainedPointTouched = System.currentTimeMillis();
	}

	/**
	 * The window is 1000 * 60 * 20 = 1,200,000 ms, so a balance stored at time T is returned
	 * without a request until T + 1,200,000; after that the balance is fetched from the points URL
	 * and cached again.
	 */
	public final Future<Integer> getPoint() {
		// The cached point value is reused for 20 minutes after it was last updated.
		if (System.currentTimeMillis() < remainedPointTouched + 1000 * 60 * 20) {
			return new DeterministicFuture<Integer>(remainedPoint);
		}

		Future<Map<String, Object>> future = getSession().getJson(getServiceUrl("points"));

		return new FutureChain<Map<String, Object>, Integer>(future, new ChainFunction<Map<String, Object>, Integer>() {
			@Override
			public Integer call(Map<String, Object> value) throws ExecutionException {
				// A null body, a missing result or a missing point each fail the chain with an
				// ExecutionException whose cause names the missing key path.
				if (value == null)
					throw new ExecutionException(new IllegalArgumentException("value==null"));
				if (!value.containsKey("result"))
					throw new ExecutionException(new IllegalArgumentException("value[result]==null"));
				
				Map<String, Object> result = (Map<String, Object>) value.get("result");
				if (!result.containsKey("point"))
					throw new ExecutionException(new IllegalArgumentException("value[result][point]==null"));
				
				// Parsing the value's text accepts both a JSON number and a numeric string, so 120
				// and "120" both give 120; the cache is refreshed before the value is returned.
				int point = Integer.parseInt(result.get("point").toString());
				updatePointCache(point);
				return point;
			}
		});
	}

	/**
	 * Sends a DELETE to the points URL with path parts "1" and the track id, and yields a pair of
	 * points consumed and points remaining; unlike getPoint, the static cache is not updated here.
	 */
	public final Future<Pair<Integer, Integer>> deletePoints(int points, String trackId,
			String logType) {
		Map<String, Object> params = new HashMap<String, Object>();
		// The log_type query parameter is sent only when a value is given; null leaves it out.
		if (logType != null)
			params.put("log_type", logType);

		Future<Map<String, Object>> future = getSession().deleteJson(
				getServiceUrl("points", params, "1", trackId));
		return new FutureChain<Map<String, Object>, Pair<Integer, Integer>>(future, new ChainFunction<Map<String, Object>, Pair<Integer, Integer>>() {
			@Override
			public Pair<Integer, Integer> call(Map<String, Object> value) throws ExecutionException {
				if (value == null)
					throw new ExecutionException(new IllegalArgumentException("value==null"));
				
				// Crew members are not charged: report nothing consumed and no balance.
				if (value.containsKey("meta")) {
					Map<String, Object> meta = (Map<String, Object>) value.get("meta");
					if (meta.containsKey("beat-crew")
							&& (boolean) meta.get("beat-crew")) {
						return new Pair<Integer, Integer>(0, 0);
					}
				}
				
				if (!value.containsKey("result"))
					throw new ExecutionException(new IllegalArgumentException("value[result]==null"));
				
				Map<String, Object> result = (Map<String, Object>) value.get("result");
				if (!result.containsKey("point"))
					throw new ExecutionException(new IllegalArgumentException("value[result][point]==null"));
				
				int point = Integer.parseInt(result.get("point").toString());
				// Consumed defaults to zero when the reply has no consumed field; a result of
				// point 80 and consumed 20 gives the pair (20, 80).
				int consumed = 0;
				if (result.containsKey("consumed"))
					consumed = Integer.parseInt(result.get("consumed").toString());
				
				return new Pair<Integer, Integer>(consumed, point);
			}
		});
	}

	/**
	 * Sends a DELETE to the listener's URL; the body is not inspected, so the chain function
	 * returns true for any value it receives.
	 */
	public final Future<Boolean> leaveChannel(String channelId, String listenerId) {
		Future<Map<String, Object>> future = getSession().deleteJson(getServiceUrl(channelId, listenerId));
		
		return new FutureChain<Map<String, Object>, Boolean>(future, new ChainFunction<Map<String, Object>, Boolean>() {
			@Override
			public Boolean call(Map<String, Object> value) throws ExecutionException {
				return true;
			}
		});
	}
}
