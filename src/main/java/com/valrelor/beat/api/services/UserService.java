/*
 * Wraps the backend's user endpoints in asynchronous calls. Most public methods build a path with
 * getServiceUrl, start a request on the NetworkSession returned by getSession(), and return a
 * FutureChain. That chain's ChainFunction turns the raw response (a BeatSingleResponse or
 * BeatCollectionResponse envelope, or a plain JSON map) into the type the caller wants. The three
 * signup methods also store the returned bearer token on the app session and install an
 * IAuthProvider on the default SessionBuilder. Follow and unfollow post a UserFollowingStatusEvent
 * on the default EventBus once the server has answered. A static tri-state flag caches whether the
 * current user needs parental verification, shared by every instance.
 */
package com.valrelor.beat.api.services;

import org.apache.commons.io.IOUtils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.BeatSecurity;
import com.valrelor.beat.BeatSecurityFactory;
import com.valrelor.beat.Events;
import com.valrelor.beat.api.MapperFactory;
import com.valrelor.beat.api.ModelWithMeta;
import com.valrelor.beat.api.model.AlbumLike;
import com.valrelor.beat.api.model.Feed;
import com.valrelor.beat.api.model.Following;
import com.valrelor.beat.api.model.Invitation;
import com.valrelor.beat.api.model.InvitationSharing;
import com.valrelor.beat.api.model.Mix;
import com.valrelor.beat.api.model.MixSharing;
import com.valrelor.beat.api.model.Quests;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.Review;
import com.valrelor.beat.api.model.User;
import com.valrelor.beat.api.model.UserSettings;
import com.valrelor.beat.api.responses.BeatCollectionResponse;
import com.valrelor.beat.api.responses.BeatSingleResponse;
import com.valrelor.beat.api.services.session.IAuthProvider;
import com.valrelor.beat.api.services.session.SessionBuilder;
import com.valrelor.beat.api.services.session.UnsupportedTokenTypeException;
import com.valrelor.beat.concurrent.ChainFunction;
import com.valrelor.beat.concurrent.DeterministicFuture;
import com.valrelor.beat.concurrent.FutureChain;
import com.valrelor.beat.exceptions.BeatServerException;
import com.valrelor.beat.net.NetworkSession;
import com.valrelor.beat.net.Request;
import com.valrelor.beat.net.RequestDispatcher;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.utils.BeatUtil;
import com.fasterxml.jackson.core.JsonProcessingException;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * Every method returns a chained future as soon as the request is started. The mapping code inside
 * each ChainFunction runs only when that chain is evaluated with the response, so parsing errors
 * surface from Future.get() as ExecutionException or runtime exceptions, not at call time.
 */
public class UserService extends AbstractService {
	@Override
	protected final String getServiceCategory() {
		return "users";
	}
	
	public UserService(Context context) {
		super(context);
	}

	public static boolean isUserOnBeatStartQuest;
	
	/**
	 * Single-object lookup: the envelope is unwrapped with getResult(), so whatever object (or
	 * null) the response carries is passed straight through.
	 */
	public final Future<User> getUser(final String userId) {
		Future<BeatSingleResponse<User>> future = getSession().getBeatAsSingle(getServiceUrl(userId));
		return new FutureChain<BeatSingleResponse<User>, User>(future, new ChainFunction<BeatSingleResponse<User>, User>() {
			@Override
			public User call(BeatSingleResponse<User> result) throws ExecutionException {
				return result.getResult();
			}
		});
	}
	
	/**
	 * Reads the "me/messagables" collection for the current session's user; no id is passed
	 * because the "me" segment stands in for it on the server side.
	 */
	public final Future<List<User>> getMessagableUsers() {
		Future<BeatCollectionResponse<User>> future = getSession().getBeat(getServiceUrl("me", "messagables"));
		return new FutureChain<BeatCollectionResponse<User>, List<User>>(future, new ChainFunction<BeatCollectionResponse<User>, List<User>>() {
			@Override
			public List<User> call(BeatCollectionResponse<User> result) throws ExecutionException {
				return result.getResult();
			}
		});
	}
	
	/**
	 * Looks up by email through a query parameter on the category root rather than a path segment,
	 * and reduces the returned collection to one user.
	 */
	public final Future<User> getUserByEmail(String email) {
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("email", email);
		String url = getServiceUrl("", params);
		Future<BeatCollectionResponse<User>> future = getSession().getBeat(url);
		return new FutureChain<BeatCollectionResponse<User>, User>(future, new ChainFunction<BeatCollectionResponse<User>, User>() {
			@Override
			public User call(BeatCollectionResponse<User> userBeatCollectionResponse) throws ExecutionException {
				List<User> ret = userBeatCollectionResponse.getResult();
				// No match yields null instead of an exception. When several users come back, only
				// the first is returned, e.g. a two-element result [a, b] gives a.
				return ret.size() > 0 ? ret.get(0) : null;
			}
		});
	}
	
	public final Future<List<User>> searchUsersByName(String name) {
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("name", name);
		String url = getServiceUrl("", params);
		Future<BeatCollectionResponse<User>> future = getSession().getBeat(url);
		return new FutureChain<BeatCollectionResponse<User>, List<User>>(future, new ChainFunction<BeatCollectionResponse<User>, List<User>>() {
			@Override
			public List<User> call(BeatCollectionResponse<User> collection) throws ExecutionException {
				return collection.getResult();
			}
		});
	}
	
	/**
	 * Hits the same root-plus-email URL as getUserByEmail, but reads the reply as a raw JSON map
	 * and looks only at its "result" string.
	 */
	public final Future<Boolean> checkEmailAvailable(String email) {
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("email", email);
		String url = getServiceUrl("", params);
		Future<Map<String, Object>> future = getSession().getJson(url);
		return new FutureChain<Map<String, Object>, Boolean>(future, new ChainFunction<Map<String, Object>, Boolean>() {
			@Override
			public Boolean call(Map<String, Object> map) throws ExecutionException {
				String result = (String)map.get("result");
				// Only the exact strings "available" and "not available" are recognised. Any other
				// value, including a missing key (null), is logged and also reported as false, so
				// a false answer can mean either taken or an unexpected reply.
				if ("available".equals(result)) {
					return true;
				} else if ("not available".equals(result)) {
					return false;
				} else {
					Log.e("services.User", "Error on checkEmailAvailable: return "+result);
					return false;
				}
			}
		});
	}
	
	/**
	 * Both ids are checked up front so a null fails fast with a message naming the argument. The
	 * relationship is then read from the followee/followers/follower path.
	 */
	public final Future<Boolean> follows(String follower, String followee) {
		if (follower == null) {
			throw new NullPointerException("follower must not be null");
		}
		if (followee == null) {
			throw new NullPointerException("followee must not be null");
		}
		String url = null;
		Future<BeatSingleResponse<Following>> future = null;
		// A NullPointerException thrown while building the URL or starting the request is printed
		// and turned into an already resolved future holding false, so callers see "not following"
		// instead of an exception.
		try {
			url = getServiceUrl(followee, "followers", follower);
			future = getSession().getBeatAsSingle(url);
		} catch (NullPointerException e) {
			e.printStackTrace();
			return new DeterministicFuture<>(false);
		}

		return new FutureChain<BeatSingleResponse<Following>, Boolean>(future, new ChainFunction<BeatSingleResponse<Following>, Boolean>() {
			@Override
			public Boolean call(BeatSingleResponse<Following> result) throws ExecutionException {
				// The answer is simply whether the envelope holds a Following object: any non-null
				// result means true, an empty result means false.
				return result.getResult() != null;
			}
		});
	}
	
	/**
	 * Creates the relationship with a PUT on the same followee/followers/follower path that
	 * follows() reads. Self-follow is rejected before any request is made. follower.equals throws
	 * NullPointerException when follower is null, because this method has no explicit null checks.
	 */
	public final Future<Void> follow(final String follower, final String followee) {
		if (follower.equals(followee)) {
			throw new IllegalArgumentException("cannot follow themself");
		}
		
		String url = getServiceUrl(followee, "followers", follower);
		Future<BeatSingleResponse<Following>> future = getSession().putBeatAsSingle(url);
		return new FutureChain<BeatSingleResponse<Following>, Void>(future, new ChainFunction<BeatSingleResponse<Following>, Void>() {
			@Override
			public Void call(BeatSingleResponse<Following> result) throws ExecutionException {
				// The response body is not inspected. Reaching the chain function is what triggers
				// the event, so subscribers hear about the change only after the PUT has returned.
				return postFollowingEvent();
			}

			private Void postFollowingEvent() {
				// post bus about the following result
				EventBus.getDefault().post(new Events.UserFollowingStatusEvent(followee, follower, true));
				return null;
			}
		});
	}

	/**
	 * Mirror of follow(): a DELETE on the same path, the same self-check, and an event whose last
	 * argument is false.
	 */
	public final Future<Void> unfollow(final String follower, final String followee) {
		if (follower.equals(followee)) {
			throw new IllegalArgumentException("cannot unfollow themself");
		}

		String url = getServiceUrl(followee, "followers", follower);
		Future<BeatSingleResponse<Following>> future = getSession().deleteBeatAsSingle(url);
		return new FutureChain<BeatSingleResponse<Following>, Void>(future, new ChainFunction<BeatSingleResponse<Following>, Void>() {
			@Override
			public Void call(BeatSingleResponse<Following> result) throws ExecutionException {
				return postFollowingEvent();
			}

			private Void postFollowingEvent() {
				// post bus about the following result
				EventBus.getDefault().post(new Events.UserFollowingStatusEvent(followee, follower, false));
				return null;
			}
		});
	}
	
	/**
	 * Returns the user's friends list straight from the collection envelope, with no copying or
	 * filtering.
	 */
	public final Future<List<User>> getFriends(String user) {
		String url = getServiceUrl(user, "friends");
		Future<BeatCollectionResponse<User>> future = getSession().getBeat(url);
		return new FutureChain<BeatCollectionResponse<User>, List<User>>(future, new ChainFunction<BeatCollectionResponse<User>, List<User>>() {
			@Override
			public List<User> call(BeatCollectionResponse<User> result) throws ExecutionException {
				return result.getResult();
			}
		});
	}

	/**
	 * The Integer half of the pair is read from the meta field total_size, not counted from the
	 * list. It therefore reflects what the server reports, even when this response carries fewer
	 * users.
	 */
	public final Future<Pair<Integer,List<User>>> getRecommendUsers() {
		String url = getServiceUrl("recommend");
		Future<BeatCollectionResponse<User>> future = getSession().getBeat(url);
		return new FutureChain<BeatCollectionResponse<User>, Pair<Integer,List<User>>>(future, new ChainFunction<BeatCollectionResponse<User>, Pair<Integer,List<User>>>() {
			@Override
			public Pair<Integer,List<User>> call(BeatCollectionResponse<User> result) throws ExecutionException {
				int total_size = result.getMeta().getInt("total_size");
				return new Pair<Integer,List<User>>(total_size, result.getResult());
			}
		});
	}

	/**
	 * Same "recommend" path as getRecommendUsers, but as a POST whose form body lists the ids.
	 * Each id becomes its own repeated fb_user_ids field, e.g. ["11","22"] encodes as
	 * fb_user_ids=11&fb_user_ids=22. An empty list sends an empty form.
	 */
	public final Future<Pair<Integer,List<User>>> getRecommendUsersByFacebookId(List<String> facebookUserIds) {
		String url = getServiceUrl("recommend");
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		for (String id : facebookUserIds) {
			params.add(new BasicNameValuePair("fb_user_ids", id));
		}
		HttpEntity payload = null;
		try {
			payload = new UrlEncodedFormEntity(params, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}

		Future<BeatCollectionResponse<User>> future = getSession().postBeat(url, payload);
		return new FutureChain<BeatCollectionResponse<User>, Pair<Integer,List<User>>>(future, new ChainFunction<BeatCollectionResponse<User>, Pair<Integer,List<User>>>() {
			@Override
			public Pair<Integer,List<User>> call(BeatCollectionResponse<User> result) throws ExecutionException {
				int total_size = result.getMeta().getInt("total_size");
				return new Pair<Integer,List<User>>(total_size, result.getResult());
			}
		});
	}

	/**
	 * Sends the reply as a JSON map with the message under "note" and the sticker under
	 * "note_sticker_id". The server's answer is discarded and the future yields null once it
	 * arrives.
	 */
	public final Future<Void> replyMixSharing(String sharingId, String message, int stickerId) {
		Map<String,Object> req = new HashMap<String,Object>();
		req.put("note", message);
		req.put("note_sticker_id", stickerId);
		String url = getServiceUrl("reply_sharing", sharingId);
		Future<Map<String,Object>> future = getSession().postJson(url, req);
		return new FutureChain<Map<String,Object>, Void>(future, new ChainFunction<Map<String,Object>, Void>() {
			@Override
			public Void call(Map<String,Object> result) throws ExecutionException {
				return null;
			}
		});
	}
	
	/**
	 * The sharing is wrapped in a BeatSingleResponse envelope, which serves as the request body.
	 * The sharing must not have an id yet, and it must have a sender with an id, because the POST
	 * goes to that sender's "sent" path with assoc=true appended literally.
	 */
	public final Future<MixSharing> sendMixSharing(MixSharing sharing) throws JsonProcessingException {
		BeatSingleResponse<MixSharing> res = new BeatSingleResponse<MixSharing>();
		res.setResult(sharing);
		if (sharing.getId() != null) {
			throw new IllegalArgumentException("id should be automatically generated");
		}
		String user_id = sharing.getSender().getId();
		String base_url = getServiceUrl(user_id, "sent");
		Future<BeatSingleResponse<MixSharing>> future = getSession().postBeatAsSingle(base_url+"?assoc=true", res);
		return new FutureChain<BeatSingleResponse<MixSharing>, MixSharing>(future, new ChainFunction<BeatSingleResponse<MixSharing>, MixSharing>() {
			@Override
			public MixSharing call(BeatSingleResponse<MixSharing> result) throws ExecutionException {
				return result.getResult();
			}
		});
	}
	
	/**
	 * Posts a form with the note and promotion code to the invite/mix/trackId path. The server's
	 * single-object reply is unwrapped as the created InvitationSharing.
	 */
	public final Future<InvitationSharing> sendInvitationSharing(String trackId, String note, String promotionCode) {
		List<BasicNameValuePair> payload = new ArrayList<>();
		payload.add(new BasicNameValuePair("note", note));
		payload.add(new BasicNameValuePair("promotion_code", promotionCode));

		HttpEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(payload, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
		
		String url = getServiceUrl("invite", "mix", trackId);
		Future<BeatSingleResponse<InvitationSharing>> future = getSession().postBeatAsSingle(url, entity);
		return new FutureChain<>(future, new ChainFunction<BeatSingleResponse<InvitationSharing>, InvitationSharing>() {
			@Override
			public InvitationSharing call(BeatSingleResponse<InvitationSharing> result) throws ExecutionException {
				return result.getResult();
			}
		});
	}

	/**
	 * Convenience overload that delegates with the last flag fixed to true.
	 */
	public final Future<List<MixSharing>> getMixSharings(String userId, boolean sent, boolean yetTaken) {
		return getMixSharings(userId, sent, yetTaken, true);
	}

	/**
	 * Lists the sharings sent by or received by the user, depending on the sent flag. assoc is
	 * always true and yet_taken is sent as the string "true" or "false". For example, userId "u1",
	 * sent=false, yetTaken=true requests the segments u1 and received with yet_taken=true. The
	 * request uses HIGH priority.
	 */
	public final Future<List<MixSharing>> getMixSharings(String userId, boolean sent, boolean yetTaken, boolean isWithMix) {
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("assoc", true);
		if (yetTaken) {
			params.put("yet_taken", "true");
		} else {
			params.put("yet_taken", "false");
		}
		String url = getServiceUrl(userId, params, sent ? "sent" : "received");
		Future<BeatCollectionResponse<MixSharing>> future = getSession().getBeat(url, Request.Priority.HIGH);
		return new FutureChain<BeatCollectionResponse<MixSharing>, List<MixSharing>>(future, new ChainFunction<BeatCollectionResponse<MixSharing>, List<MixSharing>>() {
			@Override
			public List<MixSharing> call(BeatCollectionResponse<MixSharing> result) throws ExecutionException {
				// The result is copied into a new ArrayList, so callers can modify the returned
				// list without touching the envelope's list.
				return new ArrayList<MixSharing>(result.getResult());
			}
		});
	}
	
	/**
	 * Both ids are mandatory and checked before any request. The path is always
	 * userId/received/sharingId, fetched with assoc=true appended literally and at HIGH priority.
	 */
	public final Future<MixSharing> getMixSharing(String userId, boolean isReceivedMixes, String mixSharingId) {
		if (userId == null) {
			throw new IllegalArgumentException("userId is null");
		}
		if (mixSharingId == null) {
			throw new IllegalArgumentException("sharingId is null");
		}
		String url = getServiceUrl(userId, "received", mixSharingId);

		Future<BeatSingleResponse<MixSharing>> future = getSession().getBeatAsSingle(url+"?assoc=true", Request.Priority.HIGH);
		return new FutureChain<BeatSingleResponse<MixSharing>, MixSharing>(future, new ChainFunction<BeatSingleResponse<MixSharing>, MixSharing>() {
			@Override
			public MixSharing call(BeatSingleResponse<MixSharing> result) throws ExecutionException {
				return result.getResult();
			}
		});
	}

	/**
	 * Marks a received sharing as skipped with a PUT on its "skip" sub-path; the server's reply is
	 * unwrapped as a Mix.
	 */
	public final Future<Mix> skipMixSharing(String userId, String sharingId) {
		String url = getServiceUrl(userId, "received", sharingId, "skip");
		Future<BeatSingleResponse<Mix>> future = getSession().putBeatAsSingle(url);
		return new FutureChain<BeatSingleResponse<Mix>, Mix>(future, new ChainFunction<BeatSingleResponse<Mix>, Mix>() {
			@Override
			public Mix call(BeatSingleResponse<Mix> mixBeatSingleResponse) throws ExecutionException {
				return mixBeatSingleResponse.getResult();
			}
		});
	}

	/**
	 * POSTs to the received sharing's "take" sub-path with assoc=true and returns the single Mix
	 * from the reply.
	 */
	public final Future<Mix> takeReceivedMixSharing(String userId, String sharingId) {
		String url = getServiceUrl(userId, "received", sharingId, "take");
		Future<BeatSingleResponse<Mix>> future = getSession().postBeatAsSingle(url+"?assoc=true");
		return new FutureChain<BeatSingleResponse<Mix>, Mix>(future, new ChainFunction<BeatSingleResponse<Mix>, Mix>() {
			@Override
			public Mix call(BeatSingleResponse<Mix> mixBeatSingleResponse) throws ExecutionException {
				return mixBeatSingleResponse.getResult();
			}
		});
	}

	/**
	 * Same "take" path as takeReceivedMixSharing, but sent as a PUT with no body and no assoc
	 * flag, at HIGH priority. The reply is read as a collection of sharings and copied into a new
	 * list.
	 */
	public final Future<List<MixSharing>> takeMixSharing(String userId, String sharingId) {
		String url = getServiceUrl(userId, "received", sharingId, "take");
		Future<BeatCollectionResponse<MixSharing>> future = getSession().requestBeatAsCollection("PUT", url, null, Request.Priority.HIGH);
		return new FutureChain<BeatCollectionResponse<MixSharing>, List<MixSharing>>(future, new ChainFunction<BeatCollectionResponse<MixSharing>, List<MixSharing>>() {
			@Override
			public List<MixSharing> call(BeatCollectionResponse<MixSharing> result) throws ExecutionException {
				return new ArrayList<MixSharing>(result.getResult());
			}
		});
	}

	/**
	 * Accepts an invitation by POSTing to invite/invitationId at HIGH priority. The sharings in
	 * the reply are returned as a fresh list.
	 */
	public final Future<List<MixSharing>> takeInvitationSharing(String invitationId) {
		String url = getServiceUrl("invite", invitationId);
		Future<BeatCollectionResponse<MixSharing>> future = getSession().postBeat(url, Request.Priority.HIGH);
		return new FutureChain<BeatCollectionResponse<MixSharing>, List<MixSharing>>(future, new ChainFunction<BeatCollectionResponse<MixSharing>, List<MixSharing>>() {
			@Override
			public List<MixSharing> call(BeatCollectionResponse<MixSharing> result) throws ExecutionException {
				return new ArrayList<MixSharing>(result.getResult());
			}
		});
	}

	/**
	 * GET variant: the received sharings are filtered by a single mix_id query parameter, with the
	 * caller choosing the assoc flag.
	 */
	public final Future<List<MixSharing>> getReceivedMixSharingsByMixId(String userId, String mixId, boolean assoc) {
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("assoc", assoc);
		params.put("mix_id", mixId);
		String url = getServiceUrl(userId, params, "received");
		Future<BeatCollectionResponse<MixSharing>> future = getSession().getBeat(url);
		return new FutureChain<BeatCollectionResponse<MixSharing>, List<MixSharing>>(future, new ChainFunction<BeatCollectionResponse<MixSharing>, List<MixSharing>>() {
			@Override
			public List<MixSharing> call(BeatCollectionResponse<MixSharing> result) throws ExecutionException {
				return new ArrayList<MixSharing>(result.getResult());
			}
		});
	}

	/**
	 * Batch variant: assoc stays in the query, while the ids go in a POST body map whose single
	 * key, track_ids, holds a String array. For example, ["a","b"] becomes {track_ids: ["a","b"]}.
	 * The map is sized for that one entry.
	 */
	public final Future<List<MixSharing>> getReceivedMixSharingsByMixIds(String userId, List<String> mixIds, boolean assoc) {
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("assoc", assoc);
		String url = getServiceUrl(userId, params, "received");
		Map<String,Object> payload = new HashMap<String,Object>(1);
		payload.put("track_ids", mixIds.toArray(new String[mixIds.size()]));
		Future<BeatCollectionResponse<MixSharing>> future = getSession().postBeat(url, payload);
		return new FutureChain<BeatCollectionResponse<MixSharing>, List<MixSharing>>(future, new ChainFunction<BeatCollectionResponse<MixSharing>, List<MixSharing>>() {
			@Override
			public List<MixSharing> call(BeatCollectionResponse<MixSharing> result) throws ExecutionException {
				return new ArrayList<MixSharing>(result.getResult());
			}
		});
	}

	/**
	 * Uploads the picture by building the request by hand rather than through a getSession()
	 * helper. That way the raw image stream becomes the PUT body and the reply can be read as a
	 * plain string.
	 */
	public final Future<Pair<Boolean,String>> setUserPicture(String userId, final InputStream inputStream, final long size, final String mimetype) {
		String url = getServiceUrl(userId, "picture");
		NetworkSession session = getSession();
		// A one-shot entity over the caller's stream: it is not repeatable, because the stream can
		// be read only once. It reports size as its length, so size must equal the number of bytes
		// the stream will yield. The Content-Type header is built from mimetype.
		HttpEntity entity = new HttpEntity() {
			@Override
			public boolean isRepeatable() {
				return false;
			}

			@Override
			public boolean isChunked() {
				return false;
			}

			@Override
			public long getContentLength() {
				return size;
			}

			@Override
			public Header getContentType() {
				return new BasicHeader("Content-Type", mimetype);
			}

			@Override
			public Header getContentEncoding() {
				return null;
			}

			@Override
			public InputStream getContent() throws IOException, IllegalStateException {
				return inputStream;
			}

			// Copies the stream in 4096-byte chunks until read returns -1; a 10000-byte image is
			// written as 4096, 4096 and 1808 bytes. The finally block closes the stream even when
			// a write fails, so the caller's stream is consumed and closed once it is sent.
			@Override
			public void writeTo(OutputStream outstream) throws IOException {
				try {
					byte[] buf = new byte[4096];
					int readlen;
					while ((readlen = inputStream.read(buf)) >= 0) {
						outstream.write(buf, 0, readlen);
					}
				} finally {
					IOUtils.closeQuietly(inputStream);
				}
			}

			@Override
			public boolean isStreaming() {
				return false;
			}

			// Nothing to release here, because writeTo already closes the stream.
			@Override
			public void consumeContent() throws IOException {
				// ignore
			}
		};
		// The request copies the session's context, absolute URL and current token at call time. A
		// token set on the session after this point is not used for this upload.
		Request request = new Request(session.context);
		request.setMethod("PUT");
		request.setUrl(session.getUrl(url));
		request.setAuthorization(session.token);
		request.payload = entity;
		// registerByString yields the raw response body, which the chain below parses itself.
		Future<String> future = RequestDispatcher.registerByString(request);
		return new FutureChain<String, Pair<Boolean,String>>(future, new ChainFunction<String, Pair<Boolean,String>>() {
			@Override
			public Pair<Boolean,String> call(String contents) throws ExecutionException {
				// Any failure while parsing or casting (bad JSON, wrong value types, null
				// contents) is logged and mapped to (false, null). If the "result" key is absent,
				// the first element is null rather than false.
				try {
					Map<String, Object> json = MapperFactory.getMapper().readValue(contents, Map.class);
					return new Pair<Boolean, String>((Boolean) json.get("result"), (String) json.get("picture_url"));
				} catch (Exception e) {
					Log.e("services.User", "setUserPicture", e);
					return new Pair<Boolean,String>(false, null);
				}
			}
		});
	}

	/**
	 * Updates an existing user only: a null id is refused with a NullPointerException before any
	 * request. Name, email and description come from the user object, while gender and birth date
	 * come from the parameters. Everything is PUT as JSON tagged with _type "user", and the reply
	 * is ignored.
	 */
	public final Future<Void> save(User user, String gender, int birth_year, int birth_month, int birth_day) {
		if (user.getId() == null) {
			throw new NullPointerException("save() currently does not support creating a new user but only updating");
		}
		Map<String,Object> payload = new HashMap<String,Object>();
		payload.put("_type", "user");
		payload.put("id", user.getId());
		payload.put("name", user.getName());
		payload.put("email", user.getEmail());
		payload.put("description", user.getDescription());
		payload.put("gender", gender);
		payload.put("birth_year", birth_year);
		payload.put("birth_month", birth_month);
		payload.put("birth_day", birth_day);

		String url = getServiceUrl(user.getId());
		Future<Map<String,Object>> future = getSession().putJson(url, payload);
		return new FutureChain<Map<String,Object>, Void>(future, new ChainFunction<Map<String, Object>, Void>() {
			@Override
			public Void call(Map<String, Object> stringObjectMap) throws ExecutionException {
				return null;
			}
		});
	}

	/**
	 * @return accessToken
	 * @throws BeatSecurity.UnsupportedDeviceException
	 */
	final public Future<String> signupByEmail(final String email, String password, String clientId, String realName, String nickname, String gender, int age, String invitationCode) throws BeatSecurity.UnsupportedDeviceException
	{
		// These device values are added to the signup form below. The signature is derived from
		// the same device id that is sent alongside it.
		BeatSecurity beatSec = BeatSecurityFactory.createInstance(BeatApp.getInstance());
		String deviceId = beatSec.getDeviceUniqueIdForAPI();
		String deviceMdl = BeatSecurity.getModelName();
		String deviceSig = BeatSecurity.createSignature(deviceId);

		// Form fields in the order the server receives them. The nickname is sent under
		// "description", and age is sent as a decimal string, e.g. 27 becomes "27".
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", password));
		params.add(new BasicNameValuePair("client_id", clientId));
		params.add(new BasicNameValuePair("name", realName));
		params.add(new BasicNameValuePair("description", nickname));
		params.add(new BasicNameValuePair("gender", gender));
		params.add(new BasicNameValuePair("age", Integer.toString(age)));
		params.add(new BasicNameValuePair("invitation_code", invitationCode));
		params.add(new BasicNameValuePair("device_id", deviceId));
		params.add(new BasicNameValuePair("device_model", deviceMdl));
		params.add(new BasicNameValuePair("device_sig", deviceSig));

		HttpEntity payload = null;
		try {
			payload = new UrlEncodedFormEntity(params, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}

		// Signup is a form POST to the category root; the reply is read as a JSON map carrying the
		// OAuth2 token fields.
		Future<Map<String, Object>> future = getSession().postJson(getServiceUrl(""), payload);
		return new FutureChain<Map<String, Object>, String>(future, new ChainFunction<Map<String, Object>, String>() {
			@Override
			public String call(Map<String, Object> stringObjectMap) throws ExecutionException {
				// Only a bearer token is accepted, compared ignoring case, so "Bearer" passes. Any
				// other type clears the session token and fails the future with an
				// ExecutionException wrapping UnsupportedTokenTypeException. A missing token_type
				// throws NullPointerException at compareToIgnoreCase.
				String token_type = (String) stringObjectMap.get("token_type");
				if( 0 != token_type.compareToIgnoreCase("bearer") )
				{
					String errmsg = "\""+token_type+"\" isn't a supported OAuth2 token type";
					BeatApp.getSession(context).token = null;
					throw new ExecutionException(errmsg, new UnsupportedTokenTypeException(errmsg));
				}
				// access_token is read with toString(), so a non-string JSON value is still
				// accepted. The auth provider is installed with the token and the signup email,
				// and then the token is written to the app session that other requests read from.
				String accessToken = stringObjectMap.get("access_token").toString();
				SessionBuilder.defaultBuilder().authProvider = new IAuthProvider(accessToken, email);
				BeatApp.getSession(context).token = accessToken;
				return accessToken;
			}
		});
	}

	/**
	 * @return accessToken
	 * @throws BeatSecurity.UnsupportedDeviceException
	 */
	final public Future<String> signupByFacebook(String graphUserId, String clientId,	String accessToken, final String realName, String nickname, String gender, int age, final String email, String invitationCode) throws BeatSecurity.UnsupportedDeviceException
	{
		// Same device id, model and signature steps as signupByEmail; the form identifies the
		// account by graph user id and access token instead of a password.
		BeatSecurity beatSec = BeatSecurityFactory.createInstance(BeatApp.getInstance());
		String deviceId = beatSec.getDeviceUniqueIdForAPI();
		String deviceMdl = BeatSecurity.getModelName();
		String deviceSig = BeatSecurity.createSignature(deviceId);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("graph_user_id", graphUserId));
		params.add(new BasicNameValuePair("client_id", clientId));
		params.add(new BasicNameValuePair("access_token", accessToken));
		params.add(new BasicNameValuePair("name", realName));
		params.add(new BasicNameValuePair("description", nickname));
		params.add(new BasicNameValuePair("gender", gender));
		params.add(new BasicNameValuePair("age", Integer.toString(age)));
		params.add(new BasicNameValuePair("invitation_code", invitationCode));
		params.add(new BasicNameValuePair("device_id", deviceId));
		params.add(new BasicNameValuePair("device_model", deviceMdl));
		params.add(new BasicNameValuePair("device_sig", deviceSig));
		// TextUtils.isEmpty treats both null and "" as empty, so the email field is sent only when
		// it has content.
		if (!TextUtils.isEmpty(email)) {
			params.add(new BasicNameValuePair("email", email));
		}

		HttpEntity payload = null;
		try {
			payload = new UrlEncodedFormEntity(params, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}

		Future<Map<String, Object>> future = getSession().postJson(getServiceUrl(""), payload);
		return new FutureChain<Map<String, Object>, String>(future, new ChainFunction<Map<String, Object>, String>() {
			@Override
			public String call(Map<String, Object> stringObjectMap) throws ExecutionException {
				String token_type = (String) stringObjectMap.get("token_type");
				if( 0 != token_type.compareToIgnoreCase("bearer") )
				{
					String errmsg = "\""+token_type+"\" isn't a supported OAuth2 token type";
					BeatApp.getSession(context).token = null;
					throw new ExecutionException(errmsg, new UnsupportedTokenTypeException(errmsg));
				}
				String accessToken = stringObjectMap.get("access_token").toString();
				// Unlike signupByEmail, the provider here is keyed by realName, because email may
				// be absent for this kind of signup.
				SessionBuilder.defaultBuilder().authProvider = new IAuthProvider(accessToken, realName);
				BeatApp.getSession(context).token = accessToken;
				return accessToken;
			}
		});
	}

	/**
	 * Pages through friends' reviews using offset and limit query parameters, with assoc always
	 * "true". includeMine decides whether the caller's own reviews are included.
	 */
	final public Future<List<Review>> getFriendsReviews(String user, boolean includeMine, int offset, int limit) {
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("include_mine", includeMine);
		params.put("offset", offset);
		params.put("limit", limit);
		params.put("assoc", "true");

		String url = getServiceUrl(user, params, "friends", "track_comments");
		Future<BeatCollectionResponse<Review>> future = getSession().getBeat(url);
		return new FutureChain<>(future, new ChainFunction<BeatCollectionResponse<Review>, List<Review>>() {
			@Override
			public List<Review> call(BeatCollectionResponse<Review> result) throws ExecutionException {
				return result.getResult();
			}
		});
	}

	/**
	 * @return url
	 */
	final public Future<String> getDefaultUserPicture(String gender)
	{
		// Asks for the default picture URL for a gender. Null is returned when the reply map is
		// null or meta.result is false. A missing meta map or meta.result value throws a
		// NullPointerException during unboxing.
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("gender", gender);

		String url = getServiceUrl("default_picture", params);
		Future<Map<String, Object>> future = getSession().getJson(url);
		return new FutureChain<Map<String, Object>, String> (future, new ChainFunction<Map<String, Object>, String>() {
			@Override
			public String call(Map<String, Object> map) throws ExecutionException {
				if (map != null) {
					Map meta = (Map) map.get("meta");
					Map result = (Map) map.get("result");
					if ((Boolean) meta.get("result")) {
						return (String) result.get("url");
					}
				}
				return null;
			}
		});
	}

	/**
	 * Deletes the user.
	 */
	final public Future<User> deleteUser(String userId)
	{
		// A DELETE on the user's path. A reply whose meta.result is false fails the future with an
		// ExecutionException wrapping BeatServerException, which carries the server's message.
		// Otherwise the deleted user from the envelope is returned.
		String url = getServiceUrl(userId);
		Future<BeatSingleResponse<User>> future = getSession().deleteBeatAsSingle(url);
		return new FutureChain<BeatSingleResponse<User>, User>(future, new ChainFunction<BeatSingleResponse<User>, User>() {
			@Override
			public User call(BeatSingleResponse<User> result) throws ExecutionException {
				if( !result.getMeta().getBoolean("result") ) {
					throw new ExecutionException(new BeatServerException(result.getMeta().getString("message")));
				}
				return result.getResult();
			}
		});
	}

	final public Future<Map<String,Object>> getUnsubscribeFeedback()
	{
		// The chain function returns the JSON map unchanged, so callers get the whole reply, meta
		// included.
		String url = getServiceUrl("cs", "unsubscribe");

		Future<Map<String, Object>> json = getSession().getJson(url);
		return new FutureChain<>(json, new ChainFunction<Map<String, Object>,Map<String,Object>>() {
			@Override
			public Map<String,Object> call(Map<String, Object> map) throws ExecutionException {
				return map;
			}
		});
	}

	final public Future<String> signupByKakao(long kakaoIdLong, final String email, String clientId,	String accessToken, final String realName, String nickname, String gender, int age, String invitationCode) throws BeatSecurity.UnsupportedDeviceException
	{
		// Same device values as the other signups; the account is identified by the numeric
		// kakao_id and its access token.
		BeatSecurity beatSec = BeatSecurityFactory.createInstance(BeatApp.getInstance());
		String deviceId = beatSec.getDeviceUniqueIdForAPI();
		String deviceMdl = BeatSecurity.getModelName();
		String deviceSig = BeatSecurity.createSignature(deviceId);

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// The numeric id is sent as a decimal string. Unlike the Facebook variant, email is always
		// added here, even when it is empty or null.
		params.add(new BasicNameValuePair("kakao_id", Long.toString(kakaoIdLong)));
		params.add(new BasicNameValuePair("client_id", clientId));

		params.add(new BasicNameValuePair("kakao_access_token", accessToken));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("name", realName));
		params.add(new BasicNameValuePair("description", nickname));
		params.add(new BasicNameValuePair("gender", gender));
		params.add(new BasicNameValuePair("age", Integer.toString(age)));
		params.add(new BasicNameValuePair("invitation_code", invitationCode));
		params.add(new BasicNameValuePair("device_id", deviceId));
		params.add(new BasicNameValuePair("device_model", deviceMdl));
		params.add(new BasicNameValuePair("device_sig", deviceSig));

		HttpEntity payload = null;
		try {
			payload = new UrlEncodedFormEntity(params, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}

		Future<Map<String, Object>> future = getSession().postJson(getServiceUrl(""), payload);
		return new FutureChain<Map<String, Object>, String>(future, new ChainFunction<Map<String, Object>, String>() {
			@Override
			public String call(Map<String, Object> stringObjectMap) throws ExecutionException {
				String token_type = (String) stringObjectMap.get("token_type");
				if( 0 != token_type.compareToIgnoreCase("bearer") )
				{
					String errmsg = "\""+token_type+"\" isn't a supported OAuth2 token type";
					BeatApp.getSession(context).token = null;
					throw new ExecutionException(errmsg, new UnsupportedTokenTypeException(errmsg));
				}
				String accessToken = stringObjectMap.get("access_token").toString();
				// As in signupByFacebook, the provider is keyed by realName, and the session token
				// is set only after the bearer check has passed.
				SessionBuilder.defaultBuilder().authProvider = new IAuthProvider(accessToken, realName);
				BeatApp.getSession(context).token = accessToken;
				return accessToken;
			}
		});
	}

	/**
	 * Cursor-based feed paging: after is omitted for the first page. The ad_facebook and ad
	 * parameters are always sent, and ad_force is added only when the ad debug preference for
	 * "friends_feed" is on.
	 */
	final public Future<Pair<String, List<Feed>>> getFeeds(String after, int limit) {
		Map<String,Object> params = new HashMap<String,Object>();
		if (after != null) {
			params.put("after", after);
		}
		params.put("limit", limit);
		params.put("ad_facebook", BeatUtil.isFacebookInstalled(context) ? "true" : "false");
		params.put("ad", true);
		if (BeatPreference.isAdDebugMode(context, "friends_feed")) {
			params.put("ad_force", "true");
		}
		String url = getServiceUrl("feed_v2", params);
		Future<BeatCollectionResponse<Feed>> future = getSession().getBeat(url);
		return new FutureChain<BeatCollectionResponse<Feed>, Pair<String, List<Feed>>>(future, new ChainFunction<BeatCollectionResponse<Feed>, Pair<String, List<Feed>>>() {
			@Override
			public Pair<String, List<Feed>> call(BeatCollectionResponse<Feed> result) throws ExecutionException {
				// The cursor comes from the reply's meta "after" field and has the same form as
				// this method's after argument, so it can request the following page.
				String after = result.getMeta().getString("after");
				return new Pair<String, List<Feed>>(after, result.getResult());
			}
		});
	}

	/**
	 * POSTs with no body to the "invitation" path and returns the Invitation the server creates.
	 */
	final public Future<Invitation> makeInvitation() {
		String path = getServiceUrl("invitation");
		Future<BeatSingleResponse<Invitation>> future = getSession().postBeatAsSingle(path);
		return new FutureChain<BeatSingleResponse<Invitation>, Invitation>(future, new ChainFunction<BeatSingleResponse<Invitation>, Invitation>() {
			@Override
			public Invitation call(BeatSingleResponse<Invitation> invitationBeatSingleResponse) throws ExecutionException {
				return invitationBeatSingleResponse.getResult();
			}
		});
	}

	/**
	 * The invitation code travels both as the last path segment and inside the JSON body.
	 */
	final public Future<Map<String,Object>> insertInvitationCode(String invitation_code) {
		Map<String, Object> payload = new HashMap<>();
		payload.put("inviation_code", invitation_code);

		String path = getServiceUrl("invitations", "code", invitation_code);
		Future<Map<String,Object>> future = getSession().postJson(path, payload);
		return new FutureChain<Map<String,Object>, Map<String,Object>>(future, new ChainFunction<Map<String,Object>, Map<String,Object>>() {
			@Override
			public Map<String,Object> call(Map<String,Object> map) throws ExecutionException {
				// Callers get only the reply's meta object, or an empty map when the reply has
				// none, so the returned map itself is never null.
				map = (Map<String,Object>)map.get("meta");
				return (map == null) ? new HashMap<String,Object>() : map;
			}
		});
	}

	/**
	 * Reads the point balance. Null is returned when meta.result is false or missing. On success,
	 * the hearts count is pushed into SyncPlayService's cache before the pair is returned. For
	 * example, result {downloads: 3, hearts: 12} updates the cache with 12 and yields (3, 12). The
	 * casts need values that the mapper read as Integer.
	 */
	final public Future<Pair<Integer, Integer>> getRemainPoints() {
		String path = getServiceUrl("me", "points");
		Future<Map<String, Object>> future = getSession().getJson(path);
		return new FutureChain<Map<String, Object>, Pair<Integer, Integer>>(future, new ChainFunction<Map<String, Object>, Pair<Integer, Integer>>() {
			@Override
			public Pair<Integer, Integer> call(Map<String, Object> map) throws ExecutionException {
				Pair<Integer, Integer> result;

				Map meta = (Map) map.get("meta");
				Map _result = (Map) map.get("result");

				Boolean success = (Boolean) meta.get("result");
				if (success == null || !success) {
					result = null;
				} else {
					int downloads = (Integer) _result.get("downloads");
					int hearts = (Integer) _result.get("hearts");
					SyncPlayService.updatePointCache(hearts);
					result = new Pair<>(downloads, hearts);
				}
				return result;
			}
		});
	}

	/**
	 * Passes the reply's "result" map, together with the service's context, to the UserSettings
	 * constructor, which is responsible for reading it.
	 */
	final public Future<UserSettings> getUserSettings() {
		String path = getServiceUrl("me", "settings");
		Future<Map<String, Object>> future = getSession().getJson(path);
		return new FutureChain<Map<String, Object>, UserSettings>(future, new ChainFunction<Map<String, Object>, UserSettings>() {
			@Override
			public UserSettings call(Map<String, Object> map) throws ExecutionException {
				Map result = (Map) map.get("result");
				return new UserSettings(result, context);
			}
		});
	}

	/**
	 * POSTs settings.toMap() as JSON. Success comes from meta.result through toString and
	 * Boolean.valueOf, so both true and "true" give true. Any other value, or a reply without
	 * meta, gives false.
	 */
	final public Future<Boolean> setUserSettings(UserSettings settings) {
		String path = getServiceUrl("me", "settings");
		Future<Map<String, Object>> future = getSession().postJson(path, settings.toMap());
		return new FutureChain<Map<String, Object>, Boolean>(future, new ChainFunction<Map<String, Object>, Boolean>() {
			@Override
			public Boolean call(Map<String, Object> map) throws ExecutionException {
				Boolean result = false;
				if (map.containsKey("meta")) {
					result = Boolean.valueOf(((Map)map.get("meta")).get("result").toString());
				}
				return result;
			}
		});
	}

	/**
	 * Reads the now-playing pause state from meta.result of the settings/nowplaying path, parsed
	 * the same way as in setUserSettings.
	 */
	final public Future<Boolean> isPausedUpdateNowPlaying() {
		String path = getServiceUrl("me", "settings", "nowplaying");
		Future<Map<String, Object>> future = getSession().getJson(path);
		return new FutureChain<Map<String, Object>, Boolean>(future, new ChainFunction<Map<String, Object>, Boolean>() {
			@Override
			public Boolean call(Map<String, Object> map) throws ExecutionException {
				Boolean result = false;
				if (map.containsKey("meta")) {
					result = Boolean.valueOf(((Map)map.get("meta")).get("result").toString());
				}
				return result;
			}
		});
	}

	/**
	 * Pausing is a POST with an empty body and resuming is a DELETE, both on the same path. The
	 * boolean returned reports whether the server accepted the change, not the new state.
	 */
	final public Future<Boolean> setPauseUpdateNowPlaying(boolean isPause) {
		String path = getServiceUrl("me", "settings", "nowplaying");

		Future<Map<String, Object>> future;
		if (isPause) {
			future = getSession().postJson(path, "");
		} else {
			future = getSession().deleteJson(path);
		}
		return new FutureChain<Map<String, Object>, Boolean>(future, new ChainFunction<Map<String, Object>, Boolean>() {
			@Override
			public Boolean call(Map<String, Object> map) throws ExecutionException {
				Boolean result = false;
				if (map.containsKey("meta")) {
					result = Boolean.valueOf(((Map)map.get("meta")).get("result").toString());
				}
				return result;
			}
		});
	}

	/**
	 * Blocks a user with a POST of an empty body to blocks/blockUserId; the reply's meta.result is
	 * parsed as in setUserSettings.
	 */
	final public Future<Boolean> blockUser(String blockUserId) {
		String path = getServiceUrl("blocks", blockUserId);
		Future<Map<String, Object>> future = getSession().postJson(path, "");
		return new FutureChain<Map<String, Object>, Boolean>(future, new ChainFunction<Map<String, Object>, Boolean>() {
			@Override
			public Boolean call(Map<String, Object> map) throws ExecutionException {
				Boolean result = false;
					if (map.containsKey("meta")) {
						result = Boolean.valueOf(((Map)map.get("meta")).get("result").toString());
					}
				return result;
			}
		});
	}

	/**
	 * Unblocking is a DELETE on the same blocks/blockUserId path used by blockUser.
	 */
	final public Future<Boolean> unBlockUser(String blockUserId) {
		String path = getServiceUrl("blocks", blockUserId);
		Future<Map<String, Object>> future = getSession().deleteJson(path);
		return new FutureChain<Map<String, Object>, Boolean>(future, new ChainFunction<Map<String, Object>, Boolean>() {
			@Override
			public Boolean call(Map<String, Object> map) throws ExecutionException {
				Boolean result = false;
					if (map.containsKey("meta")) {
						result = Boolean.valueOf(((Map)map.get("meta")).get("result").toString());
					}
				return result;
			}
		});
	}

	/**
	 * Returns the blocked users straight from the collection envelope.
	 */
	final public Future<List<User>> getBlocks() {
		String path = getServiceUrl("blocks");
		Future<BeatCollectionResponse<User>> future = getSession().getBeat(path);
		return new FutureChain<BeatCollectionResponse<User>, List<User>>(future, new ChainFunction<BeatCollectionResponse<User>, List<User>>() {
			@Override
			public List<User> call(BeatCollectionResponse<User> result) throws ExecutionException {
				return result.getResult();
			}
		});
	}

	/**
	 * The first element of the pair is always 0; only the list carries data. The future yields
	 * null when the envelope or its list is null.
	 */
	final public Future<Pair<Integer, List<Quests>>> getQuestsStatus(String uuId) {
		String path = getServiceUrl(uuId, "quests");
		Future<BeatCollectionResponse<Quests>> future = getSession().getBeat(path);
		return new FutureChain<BeatCollectionResponse<Quests>, Pair<Integer, List<Quests>>>(future, new ChainFunction<BeatCollectionResponse<Quests>, Pair<Integer, List<Quests>>>() {
			@Override
			public Pair<Integer, List<Quests>> call(BeatCollectionResponse<Quests> result) throws ExecutionException {
				Pair<Integer, List<Quests>> results = null;
				if (result != null && result.getResult() != null) {
					results = new Pair<>(0, result.getResult());
				}
				return results;
			}
		});
	}

	/**
	 * Reads the user's recent radio channels from the radio/channels/recent sub-path.
	 */
	final public Future<List<RadioChannel>> getPlayChannelLogs(String uuid) {
		String path = getServiceUrl(uuid, "radio", "channels", "recent");
		Future<BeatCollectionResponse<RadioChannel>> future = getSession().getBeat(path);
		return new FutureChain<BeatCollectionResponse<RadioChannel>, List<RadioChannel>>(future, new ChainFunction<BeatCollectionResponse<RadioChannel>, List<RadioChannel>>() {
			@Override
			public List<RadioChannel> call(BeatCollectionResponse<RadioChannel> result) throws ExecutionException {
				return result.getResult();
			}
		});
	}

	/**
	 * The "result" value is cast to a list of strings without checking its element types. When the
	 * reply or its "result" key is absent, null is returned.
	 */
	final public Future<List<String>> getWelcomeImages() {
		String path = getServiceUrl("welcome", "images");
		Future<Map<String, Object>> future = getSession().getJson(path);
		return new FutureChain<Map<String, Object>, List<String>>(future, new ChainFunction<Map<String, Object>, List<String>>() {
			@Override
			public List<String> call(Map<String, Object> result) throws ExecutionException {
				List<String> images = null;
				if (result != null && result.containsKey("result")) {
					images = (List<String>)result.get("result");
				}
				return images;
			}
		});
	}

	/**
	 * Page-numbered listing using page and per_page query parameters. The reply's meta and list
	 * are kept together in a ModelWithMeta so callers can read paging data next to the items.
	 */
	final public Future<ModelWithMeta<List<AlbumLike>>> getMyAlbums(String uuid, int pageIndex, int perPage) {
		Map<String,Object> params = new HashMap<>();
		params.put("page", pageIndex);
		params.put("per_page", perPage);
		String path = getServiceUrl(uuid, params, "album_likes");

		Future<BeatCollectionResponse<AlbumLike>> future = getSession().getBeat(path);
		return new FutureChain<BeatCollectionResponse<AlbumLike>, ModelWithMeta<List<AlbumLike>>>(future, new ChainFunction<BeatCollectionResponse<AlbumLike>, ModelWithMeta<List<AlbumLike>>>() {
			@Override
			public ModelWithMeta<List<AlbumLike>> call(BeatCollectionResponse<AlbumLike> album_like) throws ExecutionException {
				return new ModelWithMeta(album_like.getMeta(), album_like.getResult());
			}
		});
	}

	/**
	 * Tri-state cache shared across the app: null means not yet known, and a Boolean means a value
	 * set by setNeedVerification or by the refresh handler below.
	 */
	protected static Boolean needVerification = null;
	/**
	 * Overrides the cached answer; once set, needVerification() returns it without consulting the
	 * resolver.
	 */
	public static void setNeedVerification(boolean val) {
		needVerification = val;
	}
	/**
	 * When the cache is empty, a refresh of the current user is started. Its handler stores true
	 * if the user is missing, lacks parental advisory, or the refresh fails. The value returned on
	 * this first path, however, comes from the locally held current user, negated, not from the
	 * handler. Calls after the handler has run return the cached value.
	 */
	public static boolean needVerification() {
		if (needVerification == null) {
			UserResolver.create(BeatApp.getInstance()).refreshCurrentUser(new BaseResolver.AlbumListWithTotalCountResultHandler() {
				@Override
				public void onSuccess(Object result) {
					UserContent uc = (UserContent) result;
					needVerification = (uc == null) || !uc.getParentalAdvisory();
				}

				@Override
				public void onError(Throwable error) {
					needVerification = true;
				}
			});
			return !UserResolver.create(BeatApp.getInstance()).getCurrentUser().getParentalAdvisory();
		}
		return needVerification;
	}
}
