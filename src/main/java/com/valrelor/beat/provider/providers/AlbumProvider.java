/*
 * Serves album data to callers through Bundle-in, Bundle-out methods. Each one reads its inputs
 * from params and answers with a boolean "result" plus an "album", "albums" or "total_count"
 * payload. Albums come from three sources: the device MediaStore (through MediaProviderQuery), the
 * remote MusicService and UserService (whose get() calls block the calling thread until the
 * response arrives), and the local AlbumTable. Most network paths resolve each album through
 * getAlbumByAlbumId(String), which prefers the stored row and only fetches and stores the album
 * when it is missing. updateOrAddAlbum and updateOrAddAlbumByMediaProviderAlbum merge fresh data
 * into any stored row before writing it, matching by album id and media id respectively.
 */
package com.valrelor.beat.provider.providers;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.valrelor.beat.api.ModelWithMeta;
import com.valrelor.beat.api.model.Album;
import com.valrelor.beat.api.model.AlbumLike;
import com.valrelor.beat.api.services.MusicService;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.match.MediaProviderQuery;
import com.valrelor.beat.provider.contents.AlbumContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.db.tables.AlbumTable;
import com.valrelor.beat.provider.db.tables.TrackTable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

public class AlbumProvider extends BaseProvider {
	private static final String TAG = "AlbumProvider";

	public AlbumProvider(Context context) {
		setContext(context);
	}

	/**
	 * Returns a new provider bound to the given context on each call.
	 */
	public static AlbumProvider getInstance(Context context) {
		return new AlbumProvider(context);
	}

	// MediaStore Album
	public Bundle getAlbums(Bundle params) {
		String order = params.getString("order");
		Bundle bundle = new Bundle();
		List<AlbumContent> albums = new ArrayList<AlbumContent>();
		MediaProviderQuery query = new MediaProviderQuery(context);
		// Defaults to descending _ID when order is null or unrecognised; "album_name" and
		// "artist_name" switch to ascending sorts.
		String sortBy = MediaStore.Audio.Albums._ID + " DESC";
		if ("album_name".equals(order)) {
			sortBy = MediaStore.Audio.Albums.ALBUM + " ASC";
		} else if ("artist_name".equals(order)) {
			sortBy = MediaStore.Audio.Albums.ARTIST + " ASC";
		}
		// Requires at least two songs, so MediaStore albums holding a single track are left out.
		String selection = MediaStore.Audio.Albums.NUMBER_OF_SONGS + " >= 2";
		Cursor albumC = query.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, MediaProviderQuery.albumProjection, selection, null, sortBy);
		while (albumC.moveToNext()) {
			AlbumContent album = AlbumContent.fromMediaProviderAlbum(albumC);
			albums.add(album);
		}
		albumC.close();
		bundle.putBoolean("result", true);
		// The cast holds because albums was created as an ArrayList.
		bundle.putParcelableArrayList("albums", (ArrayList<? extends Parcelable>) albums);
		return bundle;
	}

	public Bundle getAlbumsByAlbumIds(Bundle params) {
		List<String> albumIds = params.getStringArrayList("album_ids");
		Bundle bundle = new Bundle();
		List<AlbumContent> albums = new ArrayList<AlbumContent>(albumIds.size());
		// Any Throwable for one id discards the whole list with result false, but a null returned
		// by getAlbumByAlbumId is added as a null entry.
		for (String id : albumIds) {
			AlbumContent album;
			try {
				album = getAlbumByAlbumId(id);
			} catch (Throwable tr) {
				Log.e(TAG, "Error on getAlbumsByAlbumIds()", tr);
				bundle.putBoolean("result", false);
				return bundle;
			}
			albums.add(album);
		}
		bundle.putBoolean("result", true);
		bundle.putParcelableArrayList("albums", (ArrayList<? extends Parcelable>) albums);
		return bundle;
	}

	// network
	public Bundle getAlbumsByArtistId(Bundle params) {
		String artistId = params.getString("artist_id");
		Bundle bundle = new Bundle();
		List<AlbumContent> albums = new ArrayList<AlbumContent>();
		try {
			MusicService musicService = new MusicService(context);
			List<Album> as = musicService.getArtistAlbums(artistId).get();
			for (Album album : as) {
				// Each album is resolved again by id, so a stored copy is used when present and
				// otherwise fetched per album and stored.
				AlbumContent ac = getAlbumByAlbumId(album.getId());
				albums.add(ac);
			}
		} catch (InterruptedException e) {
			Log.e(TAG, "Error on getAlbumsByArtistId()", e);
			bundle.putBoolean("result", false);
			return bundle;
		} catch (ExecutionException e) {
			Log.e(TAG, "Error on getAlbumsByArtistId()", e);
			bundle.putBoolean("result", false);
			return bundle;
		}
		bundle.putBoolean("result", true);
		bundle.putParcelableArrayList("albums", (ArrayList<? extends Parcelable>) albums);

		return bundle;
	}

	public Bundle getAlbumsByArtistIdAndType(Bundle params) {
		String artistId = params.getString("artist_id");
		String type     = params.getString("type");
		int    page     = params.getInt("page");
		int    perPage  = params.getInt("per_page");
		Bundle bundle = new Bundle();
		List<AlbumContent> albums = new ArrayList<AlbumContent>();
		try {
			MusicService musicService = new MusicService(context);
			ModelWithMeta<List<Album>> res = musicService.getArtistAlbumsByType(artistId, type, page, perPage).get();
			List<Album> as = res.result;
			// total_count is put before the loop, so a failure while resolving albums returns a
			// bundle holding both total_count and result false.
			bundle.putInt("total_count", res.meta.getInt("total_count"));
			for (Album album : as) {
				AlbumContent ac = getAlbumByAlbumId(album.getId());
				albums.add(ac);
			}
		} catch (InterruptedException e) {
			Log.e(TAG, "Error on getAlbumsByArtistIdAndType()", e);
			bundle.putBoolean("result", false);
			return bundle;
		} catch (ExecutionException e) {
			Log.e(TAG, "Error on getAlbumsByArtistIdAndType()", e);
			bundle.putBoolean("result", false);
			return bundle;
		}
		bundle.putBoolean("result", true);
		bundle.putParcelableArrayList("albums", (ArrayList<? extends Parcelable>) albums);

		return bundle;
	}

	public Bundle getRecentArtistAlbum(Bundle params) {
		String artistId = params.getString("artist_id");
		Bundle bundle = new Bundle();
		AlbumContent ac = null;
		try {
			MusicService musicService = new MusicService(context);
			Album a = musicService.getRecentArtistAlbum(artistId).get();
			// When the service has no recent album, the reply still has result true, with a null
			// album.
			if (a != null) {
				ac = getAlbumByAlbumId(a.getId());
			}
		} catch (InterruptedException e) {
			Log.e(TAG, "Error on getRecentArtistAlbum()", e);
			bundle.putBoolean("result", false);
			return bundle;
		} catch (ExecutionException e) {
			Log.e(TAG, "Error on getRecentArtistAlbum()", e);
			bundle.putBoolean("result", false);
			return bundle;
		}
		bundle.putBoolean("result", true);
		bundle.putParcelable("album", ac);

		return bundle;
	}

	public Bundle getMyAlbums(Bundle params) {
		String userId = params.getString("user_id");
		int    page   = params.getInt("page");
		int    perPage = params.getInt("per_page");
		Bundle bundle = new Bundle();
		List<AlbumContent> albums = new ArrayList<AlbumContent>();
		try {
			UserService userService = new UserService(context);
			ModelWithMeta<List<AlbumLike>> res = userService.getMyAlbums(userId, page, perPage).get();
			List<Album> as = new ArrayList<Album>();
			List<AlbumLike> likes = res.result;
			// The service returns like records; only the album each one wraps is kept and then
			// resolved through the local table.
			for (AlbumLike like : likes) {
				as.add(like.getAlbum());
			}
			bundle.putInt("total_count", res.meta.getInt("total_count"));
			for (Album album : as) {
				AlbumContent ac = getAlbumByAlbumId(album.getId());
				albums.add(ac);
			}
		} catch (InterruptedException e) {
			Log.e(TAG, "Error on getMyAlbums()", e);
			bundle.putBoolean("result", false);
			return bundle;
		} catch (ExecutionException e) {
			Log.e(TAG, "Error on getMyAlbums()", e);
			bundle.putBoolean("result", false);
			return bundle;
		}
		bundle.putBoolean("result", true);
		bundle.putParcelableArrayList("albums", (ArrayList<? extends Parcelable>) albums);
		return bundle;
	}

	public Bundle getAlbumByAlbumId(Bundle params) {
		String albumId = params.getString("album_id");
		Bundle bundle = new Bundle();
		AlbumContent album;
		try {
			// Any Throwable becomes result false, but a null album from the lookup is returned
			// with result true.
			album = getAlbumByAlbumId(albumId);
		} catch (Throwable tr) {
			Log.e(TAG, "Error on getAlbumByAlbumId()", tr);
			bundle.putBoolean("result", false);
			return bundle;
		}
		bundle.putBoolean("result", true);
		bundle.putParcelable("album", album);
		return bundle;
	}

	public AlbumContent getAlbumByAlbumId(String albumId) {
		// The local table is checked first; the network is used only when no stored row has this
		// album id.
		AlbumContent album = AlbumTable.getInstance().findByAlbumId(albumId);
		if (album == null) {
			Album a;
			try {
				MusicService ms = new MusicService(context);
				a = ms.getAlbum(albumId).get();
				if (a == null) {
					Log.e(TAG, "MusicService#getAlubm() return null");
					// Service failure or an empty response yields null rather than an exception,
					// and in that case nothing is stored.
					return null;
				}
			} catch (InterruptedException e) {
				Log.e(TAG, "Error on MusicService#getAlubm()", e);
				return null;
			} catch (ExecutionException e) {
				Log.e(TAG, "Error on MusicService#getAlubm()", e);
				return null;
			}
			// Stores the fetched album so the next lookup for this id is answered from AlbumTable.
			album = updateOrAddAlbum(a);
		}
		return album;
	}

	/**
	 * Unlike getAlbumByAlbumId, skips the local lookup and fetches all ids in one service call,
	 * then merges each result into the table; returns null if that call fails.
	 */
	public List<AlbumContent> getAlbumsByAlbumIdsFromServer(List<String> albumIds) {
		List<Album> as;
		try {
			MusicService ms = new MusicService(context);
			as = ms.getAlbums(albumIds).get();
			if (as == null) {
				Log.e(TAG, "MusicService#getAlubm() return null");
				return null;
			}
		} catch (InterruptedException e) {
			Log.e(TAG, "Error on MusicService#getAlubm()", e);
			return null;
		} catch (ExecutionException e) {
			Log.e(TAG, "Error on MusicService#getAlubm()", e);
			return null;
		}
		List<AlbumContent> albums = new ArrayList<AlbumContent>();
		for (Album a : as) {
			albums.add(updateOrAddAlbum(a));
		}
		return albums;
	}

	public Bundle getAlbumByMediaId(Bundle params) {
		String mediaId = params.getString("media_id");
		Bundle bundle = new Bundle();
		AlbumContent album;
		try {
			// A non-numeric media_id makes Long.parseLong throw, which lands in this catch and
			// gives result false.
			album = getAlbumByMediaId(mediaId);
		} catch (Throwable tr) {
			Log.e(TAG, "Error on getAlbumByMediaId()", tr);
			bundle.putBoolean("result", false);
			return bundle;
		}
		bundle.putBoolean("result", true);
		bundle.putParcelable("album", album);
		return bundle;
	}

	public AlbumContent getAlbumByMediaId(String albumMediaId) {
		// Looks up by the MediaStore id; with no stored row and no MediaStore row for that id, the
		// method returns null.
		AlbumContent album = AlbumTable.getInstance().findByMediaId(albumMediaId);
		if (album == null) {
			MediaProviderQuery query = new MediaProviderQuery(context);
			Cursor ac = query.getAlbumCursor(Long.parseLong(albumMediaId));
			if (ac.moveToFirst()) {
				album = updateOrAddAlbumByMediaProviderAlbum(ac);
			}
			ac.close();
		}
		return album;
	}

	public Bundle searchAlbums(Bundle params) {
		String query = params.getString("query");
		int offset = params.getInt("offset");
		int limit = params.getInt("limit");
		Bundle bundle = new Bundle();
		ModelWithMeta<List<Album>> albums;
		try {
			MusicService ms = new MusicService(context);
			albums = ms.searchAlbum(query, offset, limit).get();
		} catch (Exception e) {
			Log.e(TAG, "Error on MusicService#searchAlbums()", e);
			bundle.putBoolean("result", false);
			return bundle;
		}

		List<AlbumContent> albumContents = new ArrayList<AlbumContent>();
		for (Album a : albums.result) {
			// Search hits are wrapped directly and never written to AlbumTable.
			albumContents.add(new AlbumContent(a));
		}
		bundle.putBoolean("result", true);
		bundle.putInt("total_count", albums.meta.getInt("total_count"));
		bundle.putParcelableArrayList("albums", (ArrayList<? extends Parcelable>) albumContents);
		return bundle;
	}

	/**
	 * When a stored row exists, that stored copy is updated from the values in a before it is
	 * written back. Otherwise a new row is built from a.
	 */
	public AlbumContent updateOrAddAlbum(Album a) {
		AlbumContent album = AlbumTable.getInstance().findByAlbumId(a.getId());
		if (album == null)
			album = new AlbumContent(a);
		else
			album.update(new AlbumContent(a));
		AlbumTable.getInstance().updateOrCreate(album);
		return album;
	}

	public AlbumContent updateOrAddAlbumByMediaProviderAlbum(Cursor c) {
		AlbumContent newAlbum = AlbumContent.fromMediaProviderAlbum(c);
		// Matches the stored row by MediaStore id, not album id, so a MediaStore album already
		// stored is merged rather than inserted twice.
		AlbumContent album = AlbumTable.getInstance().findByMediaId(newAlbum.getMediaId());
		if (album == null) {
			album = newAlbum;
		} else {
			album.update(newAlbum);
		}
		AlbumTable.getInstance().updateOrCreate(album);
		return album;
	}

	public Bundle guessAlbumIdByMediaId(Bundle params) {
		String albumMediaId = params.getString("media_id");
		Bundle bundle = new Bundle();
		String albumId = null;
		// Guesses the album id from locally stored tracks that share this MediaStore album id.
		List<TrackContent> tracks = TrackTable.getInstance().findByAlbumMediaId(albumMediaId);
		if (tracks != null) {
			for (TrackContent t : tracks) {
				// Takes the first track whose album id is non-empty; if none has one, album_id is
				// null while result is still true.
				if (!TextUtils.isEmpty(t.getAlbumId())) {
					albumId = t.getAlbumId();
					break;
				}
			}
		}
		bundle.putBoolean("result", true);
		bundle.putString("album_id", albumId);
		return bundle;
	}
}
