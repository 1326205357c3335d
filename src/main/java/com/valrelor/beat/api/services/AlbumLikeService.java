/*
 * Client for album likes. Like, unlike and like-status all address the same path
 * /1/album_like/album/{albumId}/ and differ only in HTTP method. Each wraps the session's
 * single-item future in a FutureChain whose step reads the "result" flag from the response meta,
 * so callers receive a Boolean rather than the AlbumLike model.
 */
package com.valrelor.beat.api.services;

import android.content.Context;
import android.util.Log;

import com.valrelor.beat.api.model.AlbumLike;
import com.valrelor.beat.api.responses.BeatResponseMeta;
import com.valrelor.beat.api.responses.BeatSingleResponse;
import com.valrelor.beat.concurrent.ChainFunction;
import com.valrelor.beat.concurrent.FutureChain;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class AlbumLikeService extends AbstractService {
	private final static String TAG = "AlbumLikeService";

	public AlbumLikeService(Context context) {
		super(context);
	}

	@Override
	public final String getServiceCategory() {
		return "album_like";
	}

	// POST
	// /1/album_like/album/{albumId}
	// Returns the "result" flag of meta
	public final Future<Boolean> likeAlbum(String albumId) {
		// getServiceUrl adds the closing slash, so albumId "7" gives /1/album_like/album/7/, and a
		// null albumId is dropped, giving /1/album_like/album/.
		String serviceUrl = getServiceUrl("album", albumId);
		return new FutureChain<BeatSingleResponse<AlbumLike>, Boolean>(
				getSession().postBeatAsSingle(serviceUrl), new ChainFunction<BeatSingleResponse<AlbumLike>, Boolean>() {
			@Override
			public Boolean call(BeatSingleResponse<AlbumLike> source) throws ExecutionException {
				BeatSingleResponse<AlbumLike> response = source;
				if (response == null) {
				    Log.e(TAG, "response is null");
				    // A missing response or meta yields null rather than false, so callers must
				    // check the future's value before unboxing it.
				    return null;
				}

				BeatResponseMeta meta = response.getMeta();
				if (meta == null) {
				    Log.e(TAG, "meta is null");
				    return null;
				}

				// getBoolean accepts a Boolean or a string, and any string other than "true"
				// (ignoring case) reads as false. A missing "result" key throws from toString
				// inside this step.
				return meta.getBoolean("result");
			}
		});
	}

	// DELETE
	// /1/album_like/album/{albumId}
	// Returns the "result" flag of meta
	public final Future<Boolean> unlikeAlbum(String albumId) {
		String serviceUrl = getServiceUrl("album", albumId);
		// Same path and same null handling as likeAlbum; only the request is a DELETE.
		return new FutureChain<BeatSingleResponse<AlbumLike>, Boolean>(
				getSession().deleteBeatAsSingle(serviceUrl), new ChainFunction<BeatSingleResponse<AlbumLike>, Boolean>() {
			@Override
			public Boolean call(BeatSingleResponse<AlbumLike> source) throws ExecutionException {
				BeatSingleResponse<AlbumLike> response = source;
				if (response == null) {
				    Log.e(TAG, "response is null");
				    return null;
				}

				BeatResponseMeta meta = response.getMeta();
				if (meta == null) {
				    Log.e(TAG, "meta is null");
				    return null;
				}

				return meta.getBoolean("result");
			}
		});
	}

	// GET
	// /1/album_like/album/{albumId}
	// Returns the "result" flag of meta
	public final Future<Boolean> getAlbumLike(String albumId) {
		String serviceUrl = getServiceUrl("album", albumId);
		// Uses a GET through getBeatAsSingle, with the same meta checks as the other two methods.
		return new FutureChain<BeatSingleResponse<AlbumLike>, Boolean>(getSession().getBeatAsSingle(serviceUrl),
				new ChainFunction<BeatSingleResponse<AlbumLike>, Boolean>() {
			@Override
			public Boolean call(BeatSingleResponse<AlbumLike> source) throws ExecutionException {
				BeatSingleResponse<AlbumLike> response = source;
				if (response == null) {
				    Log.e(TAG, "response is null");
				    return null;
				}

				BeatResponseMeta meta = response.getMeta();
				if (meta == null) {
				    Log.e(TAG, "meta is null");
				    return null;
				}

				return meta.getBoolean("result");
			}
		});
	}

}
