/*
 * Moves mix data between the remote services and the local SQLite tables. Each Bundle-taking
 * method reads string keys from its Bundle and calls a typed helper. It returns a Bundle with a
 * boolean under "result" and, on success, a payload. Service calls return futures that are awaited
 * with get(), so any method that calls a service blocks its thread, and failures become null, 0,
 * -1 or result false. Replies are written through the table singletons, with updateOrAddMix as the
 * central upsert for ownership, received sharing, favorite flag and last-played time; both
 * mix-track writers replace a mix's whole track list.
 */
package com.valrelor.beat.provider.providers;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Pair;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.api.model.InvitationSharing;
import com.valrelor.beat.api.model.Mix;
import com.valrelor.beat.api.model.MixSharing;
import com.valrelor.beat.api.model.MixTrack;
import com.valrelor.beat.api.model.Track;
import com.valrelor.beat.api.model.User;
import com.valrelor.beat.api.services.MixService;
import com.valrelor.beat.api.services.SyncService;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.MixTrackContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.db.tables.MixTable;
import com.valrelor.beat.provider.db.tables.MixTrackTable;
import com.valrelor.beat.provider.db.tables.TrackTable;
import com.valrelor.beat.provider.db.tables.UserTable;
import com.valrelor.beat.utils.TextUtil;
import com.fasterxml.jackson.core.JsonProcessingException;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

/**
 * Holds only the Context set in the constructor, so each instance is cheap and stateless. Callers
 * create a new one per use through i().
 */
public class MixProvider extends BaseProvider {
    /**
     * Log tag for some of the calls below; other calls pass the literal class name instead, with
     * the same result.
     */
    private static final String TAG = "MixProvider";

    /**
     * Sentinel passed as the sharing argument of updateOrAddMix to mean "explicitly not shared,
     * clear the sharing fields". A plain null instead means "look it up for a new mix, leave it
     * alone for an existing one".
     */
    public static class NotShared extends MixSharing {}
    /**
     * Sentinel passed as the playedAt argument of updateOrAddMix to mean "explicitly never played,
     * store null". A plain null instead means "fetch it for a new mix, keep the stored value
     * otherwise". It is told apart from a real date by instanceof, not by its time value.
     */
    public static final class NotPlayed extends Date {}

    /**
     * Returns a new instance on every call; nothing is cached between calls.
     */
    public static MixProvider i(Context context) {
        return new MixProvider(context);
    }

    public MixProvider(Context context) {
        setContext(context);
    }

    /**
     * Reads "include_smart_mixes" and answers from the local table only. "mixes" is filled only
     * when the helper returns a list, and the cast requires that list to be an ArrayList.
     */
    public Bundle getMyMixes(Bundle params) {
        boolean includeSmartMixes = params.getBoolean("include_smart_mixes");
        Bundle result = new Bundle();
        List<MixContent> myMixes = getMyMixes(includeSmartMixes);

        if (myMixes == null) {
            result.putBoolean("result", false);
        } else {
            result.putBoolean("result", true);
            result.putParcelableArrayList("mixes", (ArrayList<MixContent>)myMixes);
        }
        return result;
    }

    /**
     * Same Bundle contract as getMyMixes, but the list first goes through a full server sync of
     * the owned mixes, so it costs a network round trip and rewrites the table.
     */
    public Bundle getMyMixesFromServer(Bundle params) {
        boolean includeSmartMixes = params.getBoolean("include_smart_mixes");
        Bundle result = new Bundle();
        List<MixContent> myMixes = getMyMixesFromServer(includeSmartMixes);

        if (myMixes == null) {
            result.putBoolean("result", false);
        } else {
            result.putBoolean("result", true);
            result.putParcelableArrayList("mixes", (ArrayList<MixContent>)myMixes);
        }
        return result;
    }

    /**
     * Reads owned mixes from the local table, most recently played first and falling back to owned
     * time; rows with neither sort last as 0. When smart mixes are included, the first "star" and
     * "received_track" smart mixes are moved to the head of the list in that order.
     */
    public List<MixContent> getMyMixes(boolean includeSmartMixes) {
        MixTable t = MixTable.i();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("mixes");
        Cursor c = qb.query(t.getDB(false), MixTable.getColumnNames(), "owned = 1",
                new String[]{}, null, null, "coalesce(played_at,owned_at, 0) DESC");

        // includeSmartMixes is passed on so that the cursor conversion can drop smart mixes when
        // they are not wanted; the reordering below only runs when they are kept.
        List<MixContent> myMixes = MixTable.cursorToMixList(c, includeSmartMixes);

        if (includeSmartMixes) {
            int starMixIdx = -1;
            int receivedMixIdx = -1;
            // The scan stops as soon as both smart kinds have been seen, so any later smart mixes
            // of the same kinds stay where the query put them.
            for (int i = 0; i < myMixes.size(); i++) {
                MixContent mix = myMixes.get(i);
                if (!"smart".equals(mix.getMixType())) {
                    continue;
                }
                if ("star".equals(mix.getMixSmartType())) {
                    starMixIdx = i;
                } else if ("received_track".equals(mix.getMixSmartType())) {
                    receivedMixIdx = i;
                }
                if (starMixIdx >= 0 && receivedMixIdx >= 0) {
                    MixContent starMix;
                    MixContent receivedMix;
                    // The higher index is removed first so the lower index still points at the
                    // right element. Example: star at 4 and received at 1 removes index 4, then
                    // index 1. Removing index 1 first would shift the star mix to index 3.
                    if (starMixIdx > receivedMixIdx) {
                        starMix = myMixes.remove(starMixIdx);
                        receivedMix = myMixes.remove(receivedMixIdx);
                    } else {
                        receivedMix = myMixes.remove(receivedMixIdx);
                        starMix = myMixes.remove(starMixIdx);
                    }
                    myMixes.add(0, starMix);
                    myMixes.add(1, receivedMix);
                    break;
                }
            }
            // If either smart kind is missing, the list is returned in plain query order and only
            // an error is logged.
            if (starMixIdx < 0 || receivedMixIdx < 0) {
                Log.e("MixTable", "이런 상황에 대해서는 가정하지 않았다.");
            }
        }

        // The cursor is closed only after cursorToMixList has read it; closing it earlier would
        // leave the conversion nothing to read.
        if (c != null) c.close();

        return myMixes;
    }

    /**
     * Fetches every owned mix as raw maps from SyncService and rebuilds the owned rows of the
     * local table from them. It returns null when the call fails or yields null; otherwise the
     * stored contents, without smart mixes unless includeSmartMixes is set.
     */
    public List<MixContent> getMyMixesFromServer(boolean includeSmartMixes) {
        List<MixContent> myMixes = null;
        List<Map<String,Object>> mixItemList = null;
        try {
            mixItemList = new SyncService(context).getMixes().get();
        } catch (InterruptedException e) {
            Log.e("MixProvider", "Error on SyncService#getMixes()", e);
        } catch (ExecutionException e) {
            Log.e("MixProvider", "Error on SyncService#getMixes()", e);
        }

        if (mixItemList == null) {
            Log.e("MixProvider", "Error on SyncService#getMixes(): return null");
        } else {
            final SQLiteDatabase db = MixTable.i().getDB(true);
            myMixes = new ArrayList<MixContent>();
            try {
                // The delete and all the inserts happen inside one transaction begun on db. If any
                // step throws before setTransactionSuccessful, endTransaction rolls back the work
                // done in it instead of leaving a half-emptied owned set.
                db.beginTransaction();
                // All owned rows are removed first, so owned mixes that the server no longer
                // returns disappear locally. Mixes that are not owned are kept.
                MixTable.i().getDB(true).delete("mixes", "owned = 1", null);
                for (Map<String, Object> mixItem : mixItemList) {
                    MixContent content = MixTable.i().updateOrCreate(new MixContent(mixItem));

                    // Smart mixes are always stored; includeSmartMixes only decides whether they
                    // appear in the returned list.
                    if ("smart".equals(content.getMixType())) {
                        if (includeSmartMixes) {
                            myMixes.add(content);
                        }
                    } else {
                        myMixes.add(content);
                    }
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        return myMixes;
    }


    /**
     * Fetches the given mixes as raw maps and upserts each one locally, with no transaction and no
     * ownership change. It returns null on any failure and otherwise one stored content per
     * returned map, in server order.
     */
    public List<MixContent> getMixesFromServer(List<String> mixItemIds) {
        List<MixContent> mixes = null;
        List<Map<String,Object>> mixItemList = null;
        try {
            mixItemList = new SyncService(context).getMixes(mixItemIds).get();
        } catch (InterruptedException e) {
            Log.e("MixProvider", "Error on SyncService#getMixesFromServer()", e);
            return null;
        } catch (ExecutionException e) {
            Log.e("MixProvider", "Error on SyncService#getMixesFromServer()", e);
            return null;
        }

        if (mixItemList == null) {
            Log.e("MixProvider", "Error on SyncService#getMixesFromServer() - return null");
        } else {
            mixes = new ArrayList<MixContent>(mixItemList.size());
            for (Map<String, Object> mixItem : mixItemList) {
                MixContent content = MixTable.i().updateOrCreate(new MixContent(mixItem));
                mixes.add(content);
            }
        }
        return mixes;
    }

    /**
     * Searches owned mixes by name locally, with count passed on as the limit; the result flag is
     * always true, even for no matches. The cursor returned by searchMyMixesByName must be
     * non-null here, since getCount is called on it directly.
     */
    public Bundle searchMyMixesByName(Bundle params) {
        String searchString = params.getString("keyword");
        int count = params.getInt("count");

        Bundle result = new Bundle();
        Cursor c = MixTable.i().searchMyMixesByName(searchString, count);
        ArrayList<MixContent> mixes = new ArrayList<MixContent>(c.getCount());
        // Each row is turned into a MixContent straight from the cursor position; moveToFirst
        // returning false means no rows and an empty list.
        if (c.moveToFirst()) {
            do {
                mixes.add(new MixContent(c));
            } while (c.moveToNext());
        }
        c.close();
        result.putBoolean("result", true);
        result.putParcelableArrayList("mixes", mixes);
        return result;
    }

    /**
     * Reads "page" (0 when absent, per Bundle.getInt) and returns friends' recent mixes without
     * storing them.
     */
    public Bundle getFriendsMixes(Bundle params) {
        int page = params.getInt("page");

        Bundle result = new Bundle();
        List<MixContent> mixes = getFriendsMixes(page);
        if (mixes == null) {
            result.putBoolean("result", false);
        } else {
            result.putBoolean("result", true);
            result.putParcelableArrayList("mixes", (ArrayList<MixContent>)mixes);
        }
        return result;
    }

    /**
     * Builds transient contents from the API models: owned 0, NotShared and NotPlayed, so no
     * ownership, sharing or play-time lookups happen. firstOwner is copied from the model because
     * the constructor does not fill it. Returns null on any failure.
     */
    List<MixContent> getFriendsMixes(int page) {
        List<Mix> mixModelList = null;
        try {
            mixModelList = new MixService(getContext()).getFriendsRecentMixes(page).get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on API get mixes of friends", e);
            return null;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on API get mixes of friends", e);
            return null;
        }

        if (mixModelList == null) {
            Log.e(TAG, "Error on API get mixes of friends - return null");
        } else {
            List<MixContent> mixes = new ArrayList<MixContent>(mixModelList.size());
            for (Mix m : mixModelList) {
                MixContent mix = new MixContent(m, null, 0, new NotShared(), new NotPlayed());
                mix.firstOwner = m.peekFirstOwner();
                mixes.add(mix);
            }
            return mixes;
        }
        return null;
    }


    /**
     * Reads "user_id" and returns that user's booth mixes; an empty list with result true means no
     * user is signed in locally.
     */
    public Bundle getBoothMixes(Bundle params) {
        String userId = params.getString("user_id");

        Bundle result = new Bundle();
        List<MixContent> boothMixes = getBoothMixes(userId);
        if (boothMixes == null) {
            result.putBoolean("result", false);
        } else {
            result.putBoolean("result", true);
            result.putParcelableArrayList("mixes", (ArrayList<MixContent>)boothMixes);
        }
        return result;
    }

    /**
     * Loads another user's or one's own booth mixes. One's own mixes are upserted as owned (owned
     * 1) so they land in the local table; anyone else's stay transient with owned 0, NotShared and
     * NotPlayed. userId must be non-null once a current user exists, because equals is called on
     * it.
     */
    public List<MixContent> getBoothMixes(String userId) {
        List<Mix> mixModelList = null;
        try {
            mixModelList = new MixService(getContext()).searchMixBooth(userId).get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on API MixService#searchMixBooth", e);
            return null;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on API MixService#searchMixBooth", e);
            return null;
        }

        if (mixModelList == null) {
            Log.e(TAG, "Error on API MixService#searchMixBooth - return null");
        } else {
            UserProvider up = UserProvider.i(context);
            UserContent currentUser = up.getCurrentUser();

            // With no signed-in user an empty list is returned rather than null, so the Bundle
            // wrapper reports success with no mixes.
            if (currentUser == null) {
                return new ArrayList<MixContent>();
            } else {
                List<MixContent> mixes = new ArrayList<MixContent>(mixModelList.size());
                if (userId.equals(currentUser.getUserId())) {
                    for (Mix m : mixModelList) {
                        MixContent mc = updateOrAddMix(m, 1, null, null);
                        mixes.add(mc);
                    }
                } else {
                    for (Mix m : mixModelList) {
                        MixContent mc = new MixContent(m, null, 0, new NotShared(), new NotPlayed());
                        mixes.add(mc);
                    }
                }
                return mixes;
            }
        }
        return null;
    }

    /**
     * Reads "user_id" and always asks the server for that user's favorite mixes, never the local
     * table.
     */
    public Bundle getFavoriteMixes(Bundle params) {
        String userId = params.getString("user_id");

        Bundle result = new Bundle();
        List<MixContent> favoriteMixes = getFavoriteMixes(userId);
        if (favoriteMixes == null) {
            result.putBoolean("result", false);
        } else {
            result.putBoolean("result", true);
            result.putParcelableArrayList("mixes", (ArrayList<MixContent>)favoriteMixes);
        }
        return result;
    }


    /**
     * Same contract as getFavoriteMixes, but it tries the local my_favorite rows first and only
     * goes to the server when none are stored.
     */
    public Bundle getMyFavoriteMixes(Bundle params) {
        String userId = params.getString("user_id");

        Bundle result = new Bundle();
        List<MixContent> myFavoriteMixes = getMyFavoriteMixes(userId);
        if (myFavoriteMixes == null) {
            result.putBoolean("result", false);
        } else {
            result.putBoolean("result", true);
            result.putParcelableArrayList("mixes", (ArrayList<MixContent>)myFavoriteMixes);
        }
        return result;
    }

    /**
     * Orders local favorites by the later of owned_at and played_at, with nulls as 0. Example:
     * owned_at 100 and played_at null sorts as 100, ahead of a row with owned_at 50 and played_at
     * 80.
     */
    private List<MixContent> getMyFavoriteMixes(String userId) {
        MixTable t = MixTable.i();
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("mixes");
        Cursor c = qb.query(t.getDB(false), MixTable.getColumnNames(),
                "owned = 1 AND my_favorite = 1",
                null, null, null,
                "max(coalesce(owned_at, 0), coalesce(played_at, 0)) DESC");
        List<MixContent> res = MixTable.cursorToMixList(c, true);
        c.close();

        // An empty local result falls back to the server, so a device with no cached favorites
        // still shows them; a server failure then turns into null.
        if (res == null || res.size() == 0) {
            res = getFavoriteMixes(userId);
        }

        return res;
    }


    /**
     * Loads a user's favorite mixes. Each mix is checked against its owners property: mixes the
     * signed-in user owns are upserted with owned 1, others are returned transient with NotShared
     * and NotPlayed. A null owners property counts as not owned.
     */
    public List<MixContent> getFavoriteMixes(String userId) {
        List<Mix> mixModelList = null;
        try {
            mixModelList = new MixService(getContext()).getFavoriteMixes(userId).get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on API MixService#getFavoriteMixes", e);
            return null;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on API MixService#getFavoriteMixes", e);
            return null;
        }

        if (mixModelList == null) {
            Log.e(TAG, "Error on API MixService#getFavoriteMixes - return null");
        } else {
            UserProvider up = UserProvider.i(context);
            UserContent currentUser = up.getCurrentUser();

            if (currentUser == null) {
                return new ArrayList<MixContent>();
            } else {
                List<MixContent> mixes = new ArrayList<MixContent>(mixModelList.size());
                for (Mix m : mixModelList) {
                    // A linear scan over the owners; the loop breaks at the first owner whose id
                    // matches the signed-in user.
                    boolean owner = false;
                    if (m.getOwnersProperty() != null) {
                        for (User owner1 : m.getOwnersProperty()) {
                            if (owner1.getId().equals(currentUser.getUserId())) {
                                owner = true;
                                break;
                            }
                        }
                    }
                    if (owner) {
                        MixContent mc = updateOrAddMix(m, 1, null, null);
                        mixes.add(mc);
                    } else {
                        MixContent content = new MixContent(m, null, 0, new NotShared(), new NotPlayed());
                        mixes.add(content);
                    }
                }
                return mixes;
            }
        }
        return null;
    }


    /**
     * Lists the users who favorited a mix. Each user's full record is fetched separately through
     * SyncService, one blocking call per user, and stored with updateOrAdd(user, false) before
     * being returned.
     */
    public Bundle getFavoriteUsers(Bundle params) {
        String mixId = params.getString("mix_id");

        Bundle result = new Bundle();
        List<UserContent> users = null;
        try {
            List<User> userList = new MixService(context).getFavoriteUsers(mixId).get();
            if (userList == null) {
                Log.e("MixProvider", "Error on MixService#getFavoriteUsers() - return null");
                result.putBoolean("result", false);
                return result;
            }
            users = new ArrayList<UserContent>(userList.size());
            for (User u : userList) {
                // One blocking request per favoriting user, in sequence, so a mix with 30
                // favoriting users costs 30 extra round trips.
                Map<String, Object> hash = new SyncService(context).getUser(u.getId()).get();
                UserContent user = new UserContent(hash);
                user = UserTable.i().updateOrAdd(user, false);
                users.add(user);
            }
        } catch (InterruptedException e) {
            Log.e("MixProvider", "Error on MixService#getFavoriteUsers()");
        } catch (ExecutionException e) {
            Log.e("MixProvider", "Error on MixService#getFavoriteUsers()");
        }

        if (users == null) {
            result.putBoolean("result", false);
        } else {
            result.putBoolean("result", true);
            result.putParcelableArrayList("users", (ArrayList<UserContent>)users);
        }
        return result;
    }

    /**
     * A missing "mix_id" throws IllegalArgumentException instead of returning result false;
     * "force_refresh" defaults to false, which serves a stored row when one exists.
     */
    public Bundle getMix(Bundle params) {
        String mixId = params.getString("mix_id");
        boolean forceRefresh = params.getBoolean("force_refresh", false);

        if (mixId == null) {
            throw new IllegalArgumentException("mix_id should not be null");
        }

        Bundle result = new Bundle();
        MixContent mix = getMix(mixId, forceRefresh);

        if (mix == null) {
            result.putBoolean("result", false);
        } else {
            result.putBoolean("result", true);
            result.putParcelable("mix", mix);
        }

        return result;
    }

    /**
     * Expects a MixContent under "mix"; returns the stored result of the save under "mix".
     */
    public Bundle createMix(Bundle params) {
        Bundle res = new Bundle();
        MixContent mix = params.getParcelable("mix");
        mix = createMix(mix);
        if (mix == null) {
            res.putBoolean("result", false);
        } else {
            res.putBoolean("result", true);
            res.putParcelable("mix", mix);
        }
        return res;
    }

    /**
     * Sends the mix to the server and stores the reply as owned (owned 1). The returned content
     * reflects the server's copy, including any id it assigned, not the argument. Returns null on
     * any failure, and also when updateOrAddMix cannot finish.
     */
    public MixContent createMix(MixContent mixContent) {
        Mix newMix = null;
        Mix mixModel = mixContent.getMix();
        try {
            newMix = new MixService(getContext()).save(mixModel).get();
            if (newMix == null) {
                Log.e("MixProvider", "Error on API save - return null");
                return null;
            }
        } catch (InterruptedException e) {
            Log.e("MixProvider", "Error on API save", e);
            return null;
        } catch (ExecutionException e) {
            Log.e("MixProvider", "Error on API save", e);
            return null;
        } catch (JsonProcessingException e) {
            Log.e("MixProvider", "Error on API save", e);
            return null;
        }
        MixContent newMixContent = updateOrAddMix(newMix, 1, null, null);

        return newMixContent;
    }

    /**
     * Expects a MixContent under "mix"; on success "mix" holds the freshly re-fetched copy.
     */
    public Bundle updateMix(Bundle params) {
        Bundle res = new Bundle();
        MixContent mix = params.getParcelable("mix");
        mix = updateMix(mix);
        if (mix == null) {
            res.putBoolean("result", false);
        } else {
            res.putBoolean("result", true);
            res.putParcelable("mix", mix);
        }
        return res;
    }

    /**
     * Saves through the same service call as createMix, but then re-reads the mix with getMix(id,
     * true). The forced read skips the local row, so the stored copy is rebuilt from a server
     * fetch rather than from the save reply.
     */
    public MixContent updateMix(MixContent mixContent) {
        Mix mixModel = mixContent.getMix();
        Mix newMix = null;
        try {
            newMix = new MixService(getContext()).save(mixModel).get();
            if (newMix == null) {
                Log.e("MixProvider", "Error on API save - return null");
                return null;
            }
        } catch (InterruptedException e) {
            Log.e("MixProvider", "Error on API save", e);
            return null;
        } catch (ExecutionException e) {
            Log.e("MixProvider", "Error on API save", e);
            return null;
        } catch (JsonProcessingException e) {
            Log.e("MixProvider", "Error on API save", e);
            return null;
        }

        if (newMix == null) {
            Log.e("MixProvider", "Error on API save. return null");
        } else {
            return MixProvider.i(context).getMix(newMix.getId(), true);
        }
        return null;
    }


    /**
     * Reads "mix_id" and "delete_file" (false when absent); result is true only when at least one
     * local mix row was deleted.
     */
    public Bundle deleteMix(Bundle params) {
        String mixId = params.getString("mix_id");
        boolean deleteFile = params.getBoolean("delete_file");

        Bundle result = new Bundle();
        result.putBoolean("result", deleteMix(mixId, deleteFile) > 0);
        return result;
    }

    /**
     * Deletes the mix on the server, then removes its local row and mix-track rows. It optionally
     * deletes the audio files of its tracks and finally hands the track ids to TrackProvider to
     * drop tracks nothing else needs. Returns the number of local mix rows deleted, 0 when the
     * server call throws.
     */
    public int deleteMix(String mixId, boolean deleteFile) {
        try {
            Mix ret = new MixService(getContext()).deleteMix(mixId).get();
            // A null server reply is only logged; the local deletion below still runs.
            if (ret == null) {
                Log.e("MixProvider", "Error on API deleteMix");
            }
        } catch (InterruptedException e) {
            Log.e("MixProvider", "Error on API deleteMix", e);
            return 0;
        } catch (ExecutionException e) {
            Log.e("MixProvider", "Error on API deleteMix", e);
            return 0;
        }
        int res = MixTable.i().getDB(true).delete("mixes", "id = ?", new String[]{mixId});

        // Track ids must be collected before deleteByMixId below, because after that the mix-track
        // rows that link this mix to its tracks are gone.
        List<MixTrackContent> mixTracks = MixTrackTable.i().findByMixId(mixId);
        List<String> trackIds = new ArrayList<String>(mixTracks.size());
        for (MixTrackContent mt : mixTracks) {
            trackIds.add(mt.getKey());
        }
        MixTrackTable.i().deleteByMixId(mixId);

        // Runs only when the caller asked for file deletion. It removes each track's local audio
        // file and clears media id and file path on the track row, so the row no longer points at
        // a missing file.
        if (deleteFile) {
            List<TrackContent> toDelete = TrackTable.i().findByTrackIds(trackIds);
            for (TrackContent track : toDelete) {
                String mediaFilepath = track.getAudioFilepath();
                // Tracks without a stored file path are skipped.
                if (mediaFilepath == null) continue;
                File mediaFile = new File(mediaFilepath);
                mediaFile.delete();
                Log.i(TAG, "Local file: " + mediaFilepath + " is deleted");
                // notify to media scanner
                Uri contentUri = Uri.fromFile(mediaFile);
                // Asks the media scanner to rescan the deleted path so the system media index
                // drops the file.
                BeatApp.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri));

                track.setMediaId(null);
                track.setAudioFilepath(null);
                TrackTable.i().update(track);
            }
        }
        // Runs whether or not files were deleted, so tracks used only by this mix can be cleaned
        // up either way.
        TrackProvider.i(context).deleteTracksIfNotNeed(trackIds);

        return res;
    }

    /**
     * Returns the mix's tracks from local data: the stored mix-track rows, plus the track records
     * for their keys through TrackProvider. Both lists are needed for result true.
     */
    public Bundle getMixTracksAndTracks(Bundle params) {
        String mixId = params.getString("mix_id");
        Bundle result = new Bundle();
        List<MixTrackContent> mixTracks = getMixTracksFromDb(mixId);
        if (mixTracks == null) {
            result.putBoolean("result", false);
        } else {
            List<String> trackIds = new ArrayList<String>(mixTracks.size());
            for (MixTrackContent mt : mixTracks) {
                // A mix track's key is what is collected as the track id here and in the other
                // track-id loops of this class.
                trackIds.add(mt.getKey());
            }
            List<TrackContent> tracks = TrackProvider.i(context).getTracks(trackIds);
            if (tracks == null) {
                result.putBoolean("result", false);
            } else {
                result.putBoolean("result", true);
                result.putParcelableArrayList("mix_tracks", (ArrayList<MixTrackContent>) mixTracks);
                result.putParcelableArrayList("tracks", (ArrayList<TrackContent>) tracks);
            }
        }
        return result;
    }

    /**
     * Server counterpart of getMixTracksAndTracks: the mix-track list is re-synced first, and the
     * tracks are requested with the extra true argument to getTracks.
     */
    public Bundle getMixTracksAndTracksFromServer(Bundle params) {
        String mixId = params.getString("mix_id");
        Bundle result = new Bundle();
        List<MixTrackContent> mixTracks = getMixTracksFromServer(mixId);
        if (mixTracks == null) {
            result.putBoolean("result", false);
        } else {
            List<String> trackIds = new ArrayList<String>(mixTracks.size());
            for (MixTrackContent mt : mixTracks) {
                trackIds.add(mt.getKey());
            }
            List<TrackContent> tracks = TrackProvider.i(context).getTracks(trackIds, true);

            if (tracks == null) {
                result.putBoolean("result", false);
            } else {
                result.putBoolean("result", true);
                result.putParcelableArrayList("mix_tracks", (ArrayList<MixTrackContent>) mixTracks);
                result.putParcelableArrayList("tracks", (ArrayList<TrackContent>) tracks);
            }
        }
        return result;
    }

    /**
     * Bundle wrapper over the local mix-track lookup for "mix_id".
     */
    public Bundle getMixTracksFromDb(Bundle params) {
        String mixId = params.getString("mix_id");

        Bundle result = new Bundle();
        List<MixTrackContent> mixTracks = getMixTracksFromDb(mixId);
        if (mixTracks == null) {
            result.putBoolean("result", false);
        } else {
            result.putBoolean("result", true);
            result.putParcelableArrayList("mix_tracks", (ArrayList<MixTrackContent>)mixTracks);
        }
        return result;
    }


    /**
     * Bundle wrapper over getMixTracksFromServer; a successful reply has replaced the local
     * mix-track rows by the time it returns.
     */
    public Bundle getMixTracksFromServer(Bundle params) {
        String mixId = params.getString("mix_id");

        Bundle result = new Bundle();
        List<MixTrackContent> mixTracks = getMixTracksFromServer(mixId);
        if (mixTracks == null) {
            result.putBoolean("result", false);
        } else {
            result.putBoolean("result", true);
            result.putParcelableArrayList("mix_tracks", (ArrayList<MixTrackContent>)mixTracks);
        }
        return result;
    }



    /**
     * Plain passthrough to the table's findByMixId.
     */
    public List<MixTrackContent> getMixTracksFromDb(String mixId) {
        return MixTrackTable.i().findByMixId(mixId);
    }


    /**
     * Fetches a mix's track list and replaces the local rows with it. When logged in it uses
     * SyncService's raw maps, written in a transaction without touching the track table. Otherwise
     * it uses MixService models, whose embedded tracks are also upserted. Returns null on failure.
     */
    public List<MixTrackContent> getMixTracksFromServer(String mixId) {
        List<MixTrackContent> mixTracks = null;
        if (isLoggedIn()) {
            List<Map<String, Object>> dataList = null;
            try {
                dataList = new SyncService(context).getMixTracksByMixId(mixId).get();
            } catch (InterruptedException e) {
                Log.e("MixProvider", "Error on SyncService#getMixTracksByMixId()", e);
                return null;
            } catch (ExecutionException e) {
                Log.e("MixProvider", "Error on SyncService#getMixTracksByMixId()", e);
                return null;
            }
            if (dataList == null) {
                Log.e("MixProvider", "Error on SyncService#getMixTracksByMixId() - return null");
            } else {
                // The map path keeps the stored track count in step with the number of items, the
                // same as the model path.
                mixTracks = updateOrAddMixTrackItems(mixId, dataList);
            }
        } else {
            List<MixTrack> mixTrackList = null;
            try {
                mixTrackList = new MixService(getContext()).getTracks(mixId).get();
            } catch (InterruptedException e) {
                Log.e(TAG, "Error on API MixService#getTracks()", e);
                return null;
            } catch (ExecutionException e) {
                Log.e(TAG, "Error on API MixService#getTracks()", e);
                return null;
            }
            if (mixTrackList == null) {
                Log.e(TAG, "Error on API MixService#getTracks()");
            } else {
                mixTracks = updateOrAddMixTracks(mixId, mixTrackList);
            }
        }
        return mixTracks;
    }


    /**
     * Returns the mix track at a list index. The mix must resolve through getMix, which may fetch
     * it from the server, and the index must be within the stored list.
     */
    public Bundle getMixTrackByPosition(Bundle params) {
        String mixId = params.getString("mix_id");
        int pos = params.getInt("position");
        Bundle result = new Bundle();
        MixContent mix = getMix(mixId);

        if (mix == null) {
            Log.e("MixProvider", "Error on getMix");
            result.putBoolean("result", false);
        } else {
            List<MixTrackContent> mixTracks = getMixTracksFromDb(mixId);
            // pos selects by list index, not by stored position. Example: stored positions [0, 2,
            // 3] and pos 1 select the item with position 2, which triggers renumbering to 0, 1, 2.
            if (mixTracks.size() > pos && pos >= 0) {
                MixTrackContent mixTrack = mixTracks.get(pos);
                if (mixTrack.getPosition() != pos) {
                    arrangeMixTracksPosition(mixId);
                }
                result.putBoolean("result", true);
                result.putParcelable("mix_track", mixTrack);
            } else {
                Log.e("MixProvider", "Error. pos is out of range");
                result.putBoolean("result", false);
            }

        }
        return result;
    }

    /**
     * Renumbers a mix's tracks to 0..n-1 in the order findByMixId returns them, writing only rows
     * whose position changes. Example: [0, 2, 5] becomes [0, 1, 2] with two updates.
     */
    public void arrangeMixTracksPosition(String mixId) {
        List<MixTrackContent> mixTrackList = MixTrackTable.i().findByMixId(mixId);
        int pos = 0;
        for (MixTrackContent mt : mixTrackList) {
            if (mt.getPosition() != pos) {
                mt.setPosition(pos);
                MixTrackTable.i().update(mt);
            }
            pos++;
        }
        Log.i("MixProvider", "Mix tracks position is update for mix:" + mixId);
    }


    /**
     * Reads "mix_id" and "track_ids". On success it reports the server's added count and the mix's
     * full resulting track list, and posts star-status events when the mix is the star smart mix.
     */
    public Bundle addTracks(Bundle params) {
        String mixId = params.getString("mix_id");
        List<String> trackIds = params.getStringArrayList("track_ids");

        Bundle result = new Bundle();
        Pair<Integer, List<MixTrackContent>> res = addTracks(mixId, trackIds);
        if (res == null) {
            Log.e("MixProvider", "Error on API createMixTracks - createMixTracks returns null");
            result.putBoolean("result", false);
        } else {
            refreshStarStatus(mixId, trackIds);
            result.putBoolean("result", true);
            result.putInt("added_tracks_count", res.first);
            result.putParcelableArrayList("mix_tracks", (ArrayList<MixTrackContent>)res.second);
        }
        return result;
    }

    /**
     * Asks the server to add tracks. Its reply pairs a count with a track list that replaces the
     * mix's local rows wholesale, so that list must be the mix's whole track set. Returns null on
     * failure.
     */
    public Pair<Integer, List<MixTrackContent>> addTracks(String mixId, List<String> trackIds) {
        Pair<Integer,List<MixTrack>> res = null;
        try {
            res = new MixService(getContext()).createMixTracks(mixId, trackIds).get();
        } catch (InterruptedException e) {
            Log.e("MixProvider", "Error on API createMixTracks", e);
            return null;
        } catch (ExecutionException e) {
            Log.e("MixProvider", "Error on API createMixTracks", e);
            return null;
        }

        if (res == null) {
            Log.e("MixProvider", "Error on API createMixTracks - createMixTracks returns null");
        } else {
            List<MixTrackContent> mixTracks = updateOrAddMixTracks(mixId, res.second);
            // Builds a message that is neither logged nor returned.
            new StringBuilder("Tracks added to local DB. mix:").append(mixId).append(", added track ids:").append(TextUtil.join(trackIds, ",")).append(", result tracks:").append(mixTracks);
            return new Pair<Integer, List<MixTrackContent>>(res.first, mixTracks);
        }
        return null;
    }


    /**
     * Sends the edited mix tracks from "mix_tracks" to the server and replaces the local rows with
     * the server's reply. The parcelable list must be present, since its size is read before any
     * check.
     */
    public Bundle updateTracks(Bundle params) {
        String mixId = params.getString("mix_id");
        ArrayList<MixTrackContent> mixTracks = params.getParcelableArrayList("mix_tracks");
        List<MixTrack> modelTracks = new ArrayList<MixTrack>(mixTracks.size());
        for (MixTrackContent m : mixTracks) {
            modelTracks.add(m.getMixTrack());
        }

        Bundle result = new Bundle();
        List<MixTrack> resultMixTrackModels;
        try {
            resultMixTrackModels = new MixService(getContext()).updateTracks(mixId, modelTracks).get();
        } catch (InterruptedException e) {
            Log.e("MixProvider", "Error on API updateTracks", e);
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            Log.e("MixProvider", "Error on API updateTracks", e);
            result.putBoolean("result", false);
            return result;
        }

        if (resultMixTrackModels == null) {
            Log.e("MixProvider", "Error on API updateTracks - return null");
            result.putBoolean("result", false);
            return result;
        }
        // The reply, not the edited input, becomes the local state, so any changes the server
        // makes to order or fields win.
        List<MixTrackContent> resultMixTracks = updateOrAddMixTracks(mixId, resultMixTrackModels);

        result.putBoolean("result", true);
        result.putParcelableArrayList("mix_tracks", (ArrayList<MixTrackContent>)resultMixTracks);
        return result;
    }

    /**
     * Removes tracks from a mix on the server, then replaces the local rows with the remaining
     * list the server returns. It reports the removed count and posts star-status events for the
     * removed ids when the mix is the star smart mix.
     */
    public Bundle removeTracks(Bundle params) {
        String mixId = params.getString("mix_id");
        List<String> trackIds = params.getStringArrayList("track_ids");

        Bundle result = new Bundle();
        Pair<Integer,List<MixTrack>> res;
        try {
            res = new MixService(getContext()).deleteMixTracks(mixId, trackIds).get();
        } catch (InterruptedException e) {
            Log.e("MixProvider", "Error on API removeTracks", e);
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            Log.e("MixProvider", "Error on API removeTracks", e);
            result.putBoolean("result", false);
            return result;
        }

        if (res == null) {
            Log.e("MixProvider", "Error on API removeTracks - return null");
            result.putBoolean("result", false);
            return result;
        }
        List<MixTrackContent> mixTracks = updateOrAddMixTracks(mixId, res.second);
        new StringBuilder("Tracks removed from local DB. mix:").append(mixId).append(", removed track ids:").append(TextUtil.join(trackIds, ",")).append(", result tracks:").append(mixTracks);

        // Runs after the local rows are replaced, so the tracks fetched for the events see the
        // mix's new contents.
        refreshStarStatus(mixId, trackIds);

        result.putBoolean("result", true);

        result.putInt("removed_tracks_count", res.first);
        result.putParcelableArrayList("mix_tracks", (ArrayList<MixTrackContent>)mixTracks);
        return result;
    }

    /**
     * Uploads a voice caption file for one track of a mix and stores the returned URL on the local
     * mix-track row when that row exists. "filepath" must be present, because File rejects a null
     * path.
     */
    public Bundle uploadVoiceCaption(Bundle params) {
        String mixId = params.getString("mix_id");
        String trackId = params.getString("track_id");
        String filepath = params.getString("filepath");
        File voiceCaptionFile = new File(filepath);

        Bundle result = new Bundle();
        String voiceCaptionUrl = null;
        try {
            voiceCaptionUrl = new MixService(getContext()).uploadVoiceCaption(mixId, trackId, voiceCaptionFile).get();
        } catch (InterruptedException e) {
            Log.e("MixProvider", "Error on API uploadVoiceCaption", e);
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            Log.e("MixProvider", "Error on API uploadVoiceCaption", e);
            result.putBoolean("result", false);
            return result;
        }

        if (voiceCaptionUrl == null) {
            Log.e("MixProvider", "Error on API uploadVoiceCaption");
            result.putBoolean("result", false);
        } else {
            // A missing local row is not an error; the URL is still returned so the caller can use
            // it.
            MixTrackContent mixTrack = MixTrackTable.i().find(mixId, trackId);
            if (mixTrack != null) {
                mixTrack.setVoiceCaptionUrl(voiceCaptionUrl);
                MixTrackTable.i().update(mixTrack);
            }
            result.putBoolean("result", true);
            result.putString("voice_caption_url", voiceCaptionUrl);
        }
        return result;
    }


    /**
     * The service answers with a nullable Boolean. Null means the call failed; false means the
     * server declined, with local data untouched; true clears the stored URL and reports success.
     */
    public Bundle deleteVoiceCaption(Bundle params) {
        String mixId = params.getString("mix_id");
        String trackId = params.getString("track_id");

        Bundle result = new Bundle();
        Boolean res = null;
        try {
            res = new MixService(getContext()).deleteVoiceCaption(mixId, trackId).get();
        } catch (InterruptedException e) {
            Log.e("MixProvider", "Error on API uploadVoiceCaption", e);
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            Log.e("MixProvider", "Error on API uploadVoiceCaption", e);
            result.putBoolean("result", false);
            return result;
        }

        if (res == null) {
            Log.e("MixProvider", "Error on API uploadVoiceCaption");
            result.putBoolean("result", false);
        } else {
            if (res) {
                MixTrackContent mixTrack = MixTrackTable.i().find(mixId, trackId);
                if (mixTrack != null) {
                    mixTrack.setVoiceCaptionUrl(null);
                    MixTrackTable.i().update(mixTrack);
                }
                result.putBoolean("result", true);
            } else {
                result.putBoolean("result", false);
            }
        }
        return result;
    }


    /**
     * Imports a mix on the server and stores the new mix it returns as owned (owned 1). A missing
     * "mix_id" throws; a failed upsert reports result false.
     */
    public Bundle importMix(Bundle bundle) {
        String mixId = bundle.getString("mix_id");

        if (mixId == null) {
            throw new IllegalArgumentException("mixId is null");
        }

        Bundle result = new Bundle();
        Mix newMixModel = null;
        try {
            newMixModel = new MixService(getContext()).importMix(mixId).get();
        } catch (InterruptedException e) {
            Log.e("MixProvider", "Error on API importMix", e);
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            Log.e("MixProvider", "Error on API importMix", e);
            result.putBoolean("result", false);
            return result;
        }

        if (newMixModel == null) {
            Log.e("MixProvider", "Error on API importMix - newMix is null");
            result.putBoolean("result", false);
        } else {
            MixContent mixContent = updateOrAddMix(newMixModel, 1, null, null);
            if (mixContent == null) {
                result.putBoolean("result", false);
            } else {
                result.putBoolean("result", true);
                result.putParcelable("mix", mixContent);
            }
        }
        return result;
    }


    /**
     * Accepts a received mix sharing for the signed-in user and stores the mix the server returns
     * as owned. A missing "sharing_id" throws; with no signed-in user it returns result false
     * without calling the server.
     */
    public Bundle receiveMixGift(Bundle bundle) {
        String sharingId = bundle.getString("sharing_id");
        if (sharingId == null) {
            throw new IllegalArgumentException("sharingId is null");
        }

        Bundle result = new Bundle();
        UserProvider up = UserProvider.i(context);
        UserContent currentUser = up.getCurrentUser();

        if (currentUser == null) {
            Log.e("MixProvider", "Error on API recieving mix gift - current user is null");
            result.putBoolean("result", false);
        } else {
            Mix newMixModel = null;
            try {
                newMixModel = new UserService(getContext()).takeReceivedMixSharing(currentUser.getUserId(), sharingId).get();
            } catch (InterruptedException e) {
                Log.e("MixProvider", "Error on API recieving mix gift", e);
                result.putBoolean("result", false);
                return result;
            } catch (ExecutionException e) {
                Log.e("MixProvider", "Error on API recieving mix gift", e);
                result.putBoolean("result", false);
                return result;
            }

            if (newMixModel == null) {
                Log.e("MixProvider", "Error on API recieving - newMix is null");
                result.putBoolean("result", false);
            } else {
                MixContent mixContent = updateOrAddMix(newMixModel, 1, null, null);
                if (mixContent == null) {
                    result.putBoolean("result", false);
                } else {
                    result.putBoolean("result", true);
                    result.putParcelable("mix", mixContent);
                }
            }
        }
        return result;
    }


    /**
     * Uploads a cover image file and stores the updated mix. "cover_filepath" must be present,
     * since File rejects a null path.
     */
    public Bundle uploadMixCover(Bundle bundle) {
        String mixId = bundle.getString("mix_id");
        String coverFilepath = bundle.getString("cover_filepath");
        File f = new File(coverFilepath);

        Bundle result = new Bundle();
        Mix newMixModel;
        try {
            newMixModel = new MixService(getContext()).uploadMixCover(mixId, f).get();
            if (newMixModel == null) {
                Log.e("MixProvider", "Error on API upload mix cover - return null");
                result.putBoolean("result", false);
                return result;
            }
        } catch (InterruptedException e) {
            Log.e("MixProvider", "Error on API upload mix cover", e);
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            Log.e("MixProvider", "Error on API upload mix cover", e);
            result.putBoolean("result", false);
            return result;
        }

        // Uses owned -1, so an existing row keeps its owned flag, sharing and played time, and
        // only the model fields change. A null return from the upsert is still reported as
        // success, with a null "mix".
        MixContent mc = updateOrAddMix(newMixModel);

        result.putBoolean("result", true);
        result.putParcelable("mix", mc);
        return result;
    }


    /**
     * Same flow as uploadMixCover but with a preset cover id instead of a file; the stored mix is
     * updated the same way.
     */
    public Bundle setPresetMixCover(Bundle bundle) {
        String mixId = bundle.getString("mix_id");
        String presetCoverId = bundle.getString("preset_cover_id");

        Bundle result = new Bundle();
        Mix newMixModel;
        try {
            newMixModel = new MixService(getContext()).setPresetMixCover(mixId, presetCoverId).get();
            if (newMixModel == null) {
                Log.e("MixProvider", "Error on API set preset mix cover - return null");
                result.putBoolean("result", false);
                return result;
            }
        } catch (InterruptedException e) {
            Log.e("MixProvider", "Error on API set preset mix cover", e);
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            Log.e("MixProvider", "Error on API set preset mix cover", e);
            result.putBoolean("result", false);
            return result;
        }

        MixContent mc = updateOrAddMix(newMixModel);

        result.putBoolean("result", true);
        result.putParcelable("mix", mc);
        return result;
    }

    /**
     * Toggles the current user's favorite on the server. The reply gives the new favorite state
     * and the mix, whose favorite user count is copied onto the local row when one exists. Mixes
     * not stored locally are only reported, not inserted.
     */
    public Bundle toggleFavorite(Bundle bundle) {
        String mixId = bundle.getString("mix_id");
        if (mixId == null) {
            throw new IllegalArgumentException("mixId is not specified");
        }

        Bundle result = new Bundle();
        Pair<Boolean, Mix> res = null;
        try {
            res = new MixService(getContext()).toggleFavorite(mixId).get();
            if (res == null) {
                result.putBoolean("result", false);
                return result;
            }
        } catch (InterruptedException e) {
            Log.e("MixProvider", "Error on API toggleFavorite", e);
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            Log.e("MixProvider", "Error on API toggleFavorite", e);
            result.putBoolean("result", false);
            return result;
        }

        MixContent mix = MixTable.i().findById(mixId);
        if (mix != null) {
            mix.setMyFavorite(res.first);
            // res.second must be non-null here; the server's count replaces the local one rather
            // than the local count being adjusted by one.
            mix.setFavoriteCount(res.second.getFavoriteUsersCount());
            MixTable.i().update(mix);
        }
        result.putBoolean("result", true);
        result.putBoolean("favorite", res.first);
        return result;
    }


    /**
     * Batch upsert for many mix models. Mixes already stored are returned as stored, without
     * applying the model's data. New ones are resolved with a few batched lookups and then
     * upserted. owned is 1, 0, or -1 meaning "ask the server per mix", and progress is stepped
     * once per model.
     */
    public List<MixContent> updateOrAddMixes(List<Mix> mixModelList, int owned, SyncProvider.ProgressHandler progress) {
        List<MixContent> mixes;
        UserProvider up = UserProvider.i(context);
        UserContent currentUser = up.getCurrentUser();

        // With no signed-in user nothing is stored and an empty list is returned.
        if (currentUser == null) {
            mixes = new ArrayList<MixContent>();
            return mixes;
        } else {
            List<String> mixIdList = new ArrayList<String>(mixModelList.size());
            for (Mix m : mixModelList) {
                mixIdList.add(m.getId());
            }
            Map<String, MixContent> mixesMap = new HashMap<String, MixContent>();
            List<MixContent> existingMixes;
            MixTable t = MixTable.i();
            // An empty input skips the query, since an IN clause with no placeholders would be
            // invalid SQL.
            if (mixIdList.size() > 0) {
                SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
                qb.setTables("mixes");
                // The IN list is built from the number of ids, and the ids are bound as arguments
                // rather than spliced into the SQL.
                Cursor cursor = qb.query(t.getDB(false), MixTable.getColumnNames(), "id IN (" + MixTable.makeQueryPlaceholders(mixIdList.size()) + ")", mixIdList.toArray(new String[mixIdList.size()]), null, null, null);
                existingMixes = MixTable.cursorToMixList(cursor, true);
                cursor.close();
            } else {
                existingMixes = new ArrayList<MixContent>();
            }
            for (MixContent m : existingMixes) {
                mixesMap.put(m.getId(), m);
            }

            List<String> notInDB = new ArrayList<String>();
            for (Mix m : mixModelList) {
                if (!mixesMap.containsKey(m.getId())) {
                    notInDB.add(m.getId());
                }
            }

            // Sharings for all new mixes come from one request. Mixes without an entry get
            // NotShared below, so updateOrAddMix makes no per-mix sharing request. A failed
            // request just leaves every new mix unshared.
            Map<String,MixSharing> mixSharings = new HashMap<String, MixSharing>();
            if (notInDB.size() > 0) {

                List<MixSharing> sharings = null;
                try {
                    sharings = new UserService(context).getReceivedMixSharingsByMixIds(currentUser.getUserId(), notInDB, false).get();
                } catch (InterruptedException e) {
                    Log.e(TAG, "Error get sharing", e);
                } catch (ExecutionException e) {
                    Log.e(TAG, "Error get sharing", e);
                }

                if (sharings != null) {
                    for (MixSharing s : sharings) {
                        mixSharings.put(s.getMixId(), s);
                    }
                }
            }

            Set<String> ownedMixIdSet = new HashSet<String>();
            // Owners are requested one mix at a time, and only when ownership is left to the
            // server. An exception stops the loop, and the remaining ids are treated as not owned.
            if (notInDB.size() > 0 && owned == -1 && currentUser != null) {
                try {
                    for (String id : notInDB) {
                        List<User> owners = new MixService(getContext()).getOwners(id).get();
                        if (owners != null) {
                            for (User owner : owners) {
                                if (owner.getId().equals(currentUser.getUserId())) {
                                    ownedMixIdSet.add(id);
                                    break;
                                }
                            }
                        } else {
                            Log.e("MixProvider", "Error on API MixService#getOwners return null");
                        }
                    }
                } catch (InterruptedException e) {
                    Log.e("MixProvider", "Error on API MixService#getOwners1", e);
                } catch (ExecutionException e) {
                    Log.e("MixProvider", "Error on API MixService#getOwners2", e);
                }
            }

            Map<String,Date> playedAts = new HashMap<String, Date>();
            // When owned is 0 no played times are fetched, and every new mix below gets NotPlayed.
            // Example: three models, one already stored, owned 1: one sharing request and one
            // played-at request, each for the two new ids.
            if (owned != 0 && notInDB.size() > 0) {
                try {
                    playedAts = new MixService(getContext()).getPlayedAts(notInDB).get();
                } catch (InterruptedException e) {
                    Log.e(TAG, "Error get playedAts ", e);
                } catch (ExecutionException e) {
                    Log.e(TAG, "Error get playedAts ", e);
                }
            }

            mixes = new ArrayList<MixContent>(mixModelList.size());
            for (Mix m : mixModelList) {
                if (mixesMap.containsKey(m.getId())) {
                    mixes.add(mixesMap.get(m.getId()));
                } else {
                    // Turns -1 into 1 or 0 from the owner set, so updateOrAddMix never needs its
                    // own owner lookup for these mixes.
                    int ownedValue = owned == -1 ? (ownedMixIdSet.contains(m.getId()) ? 1 : 0) : owned;
                    MixSharing sharing = mixSharings.get(m.getId()) == null ? new NotShared() : mixSharings.get(m.getId());
                    Date p = playedAts.get(m.getId()) == null ? new NotPlayed() : playedAts.get(m.getId());
                    MixContent mc = updateOrAddMix(m, ownedValue, sharing, p);
                    mixes.add(mc);
                }
                // Stepped for stored and new mixes alike, so the progress total matches
                // mixModelList's size.
                if (progress != null) {
                    progress.step(1);
                }
            }
        }
        return mixes;
    }

    /**
     * Passes owned -1 and nulls, so a new mix gets its owners, sharing and played time looked up,
     * while an existing row keeps its stored values.
     */
    public MixContent updateOrAddMix(Mix mix) {
        return updateOrAddMix(mix, -1, null, null);
    }

    /**
     * Sends a mix to someone. "sharing_mode" "invitation" delegates to sendInvitationSharing; any
     * other value sends a direct sharing from "sender" to an optional "receiver". Missing mix id
     * or sender throws IllegalArgumentException.
     */
    public Bundle sendMix(Bundle bundle) {
        Bundle result;

        if ("invitation".equals(bundle.getString("sharing_mode"))) {
            result = sendInvitationSharing(bundle);
        } else {
            String mixId = bundle.getString("mix_id");
            if (mixId == null) {
                throw new IllegalArgumentException("mixId is not specified");
            }

            UserContent sender = bundle.getParcelable("sender");
            if (sender == null) {
                throw new IllegalArgumentException("sender is null");
            }
            UserContent receiver = bundle.getParcelable("receiver");

            // The service comes from the application context rather than from this provider's
            // context.
            UserService service = (UserService) UserService.serviceFromAppContext(UserService.class);
            MixSharing mixSharing = new MixSharing();
            mixSharing.setMixId(mixId);
            mixSharing.setSender(sender.getUser());
            // A missing receiver sends the sharing with a null receiver id instead of failing.
            mixSharing.setReceiverId(receiver == null ? null : receiver.getUserId());

            result = new Bundle();
            MixSharing sharingResponse = null;
            try {
                sharingResponse = service.sendMixSharing(mixSharing).get();
                if (sharingResponse == null) {
                    result.putBoolean("result", false);
                    return result;
                }
            } catch (InterruptedException e) {
                Log.e("MixProvider", "Error on API sendMixSharing", e);
                result.putBoolean("result", false);
                return result;
            } catch (ExecutionException e) {
                Log.e("MixProvider", "Error on API sendMixSharing", e);
                result.putBoolean("result", false);
                return result;
            } catch (JsonProcessingException e) {
                Log.e("MixProvider", "Error on API sendMixSharing", e);
                result.putBoolean("result", false);
                return result;
            }

            result.putBoolean("result", true);
            result.putParcelable("sharing", sharingResponse);
        }
        return result;
    }

    /**
     * Sends an invitation-style sharing with an optional note and promo code. Both are passed
     * through as-is, null included; mix id and sender are required, though the sender only serves
     * as a check.
     */
    private Bundle sendInvitationSharing(Bundle bundle) {
        String mixId = bundle.getString("mix_id");
        if (mixId == null) {
            throw new IllegalArgumentException("mixId is not specified");
        }
        UserContent sender = bundle.getParcelable("sender");
        if (sender == null) {
            throw new IllegalArgumentException("sender is null");
        }
        String note = bundle.getString("note");
        String promoCode = bundle.getString("promo_code");

        Bundle result = new Bundle();
        UserService service = (UserService) UserService.serviceFromAppContext(UserService.class);
        InvitationSharing sharingResponse = null;
        try {
            sharingResponse = service.sendInvitationSharing(mixId, note, promoCode).get();
            if (sharingResponse == null) {
                result.putBoolean("result", false);
                return result;
            }
        } catch (InterruptedException e) {
            Log.e("MixProvider", "Error on API sendInvitationSharing", e);
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            Log.e("MixProvider", "Error on API sendInvitationSharing", e);
            result.putBoolean("result", false);
            return result;
        }

        result.putBoolean("result", true);
        result.putParcelable("sharing", sharingResponse);
        return result;
    }

    /**
     * Asks the server to create an artist mix, stores it as owned, then fills it with the locally
     * stored tracks of that artist that have a media id, newest album id first. Returns the stored
     * mix even if adding the tracks fails.
     */
    public MixContent createArtistMix(String artistId, UserContent currentUser) {
        Mix artistMixPremature = null;
        try {
            artistMixPremature = new MixService(getContext()).createArtistMix(artistId).get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on MixService#createArtistMix", e);
            return null;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on MixService#createArtistMix", e);
            return null;
        }

        if (artistMixPremature == null) {
            Log.e(TAG, "Error on MixService#createArtistMix - return null");
            return null;
        }

        MixContent artistMix = updateOrAddMix(artistMixPremature, 1, null, null);
        if (artistMix == null) {
            Log.e(TAG, "Error on storing artist mix - return null");
            return null;
        }

        // Only tracks with a media id are added. An artist with none still gets the empty mix, and
        // addTracks is still called with an empty list.
        Cursor c = TrackTable.i().getDB(false).query("tracks", TrackTable.getColumnNames(),
                "artist_id = ? AND media_id IS NOT NULL", new String[]{artistId}, null, null,
                "album_id DESC");
        List<TrackContent> tracks = TrackTable.cursorToTrackList(c);
        c.close();

        List<String> trackIds = new ArrayList<String>();
        for (TrackContent track : tracks) {
            trackIds.add(track.getId());
        }
        addTracks(artistMix.getId(), trackIds);

        return artistMix;
    }

    /**
     * Central upsert for one mix model. It merges the model into the stored row or a new one,
     * recomputes the favorite flag, and resolves ownership, received sharing and played time. Null
     * sharing or playedAt means "look up if new, keep if stored"; NotShared and NotPlayed mean
     * "clear". Returns null on a failed owner or sharing lookup, before saving anything.
     */
    public MixContent updateOrAddMix(Mix mix, int owned, MixSharing sharing, Date playedAt) {
        UserProvider up = UserProvider.i(context);
        UserContent currentUser = up.getCurrentUser();

        // Without a signed-in user ownership, sharing and played time are forced to "none". This
        // keeps the lookups below, which need a user id, from running.
        if (currentUser == null) {
            owned = 0;
            playedAt = new NotPlayed();
            sharing = new NotShared();
        }

        MixContent mixContent = MixTable.i().findById(mix.getId());

        boolean newMix = false;
        if (mixContent == null) {
            // New rows start with owned -1, so the ownership branch below knows the flag is still
            // unknown.
            mixContent = new MixContent(mix, currentUser, -1, null, null);
            newMix = true;
        } else {
            mixContent.update(mix);
        }

        // Recomputed from the model on every upsert, so a favorite removed on the server is
        // cleared locally too.
        if (currentUser != null && mix.hasFavoriteWithProperty(currentUser)) {
            mixContent.setMyFavorite(true);
        } else {
            mixContent.setMyFavorite(false);
        }

        // -1 means unknown: owners are requested only for a new row or a stored row still at -1,
        // and an existing known flag is kept. Example: a stored row with owned 1 and owned -1
        // passed in stays 1 with no request.
        if (owned == -1) {
            if (newMix || mixContent.getOwned() == -1) {
                List<User> owners = null;
                try {
                    owners = new MixService(getContext()).getOwners(mix.getId()).get();
                } catch (InterruptedException e) {
                    Log.e("MixProvider", "Error on API MixService#getOwners3", e);
                    return null;
                } catch (ExecutionException e) {
                    Log.e("MixProvider", "Error on API MixService#getOwners4", e);
                    return null;
                }
                if (owners == null) {
                    Log.e("MixProvider", "Error on API MixService#getOwners5");
                    return null;
                }

                for (User owner : owners) {
                    if (owner.getId().equals(currentUser.getUserId())) {
                        owned = 1;
                    }
                }
                // If no owner matched, owned is still -1 and is stored as 0, so the row never
                // keeps -1 after a successful lookup.
                mixContent.setOwned(owned == -1 ? 0 : owned);
            }
        } else {
            mixContent.setOwned(owned);
        }

        // Owned rows without an owned time take the creation time, so the owned-mix sort in
        // getMyMixes has a value.
        if (mixContent.getOwned() == 1 && mixContent.getOwnedAt() == null) {
            mixContent.setOwnedAt(mixContent.getCreatedAt());
        }

        if (sharing == null) {
            // Only new rows are looked up; for an existing row a null sharing leaves the stored
            // sharing fields unchanged. Of several received sharings, the first in the reply is
            // used.
            if (newMix) {
                List<MixSharing> sharings;
                try {
                    sharings = new UserService(context).getReceivedMixSharingsByMixId(currentUser.getUserId(), mix.getId(), false).get();
                    if (sharings == null || sharings.isEmpty()) {
                        sharing = null;
                    } else {
                        sharing = sharings.get(0);
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "Error get sharing for " + mix.getId(), e);
                    return null;
                } catch (ExecutionException e) {
                    Log.e(TAG, "Error get sharing for " + mix.getId(), e);
                    return null;
                }

                if (sharing != null) {
                    mixContent.setSharedBy(sharing.getSenderId());
                    mixContent.setSharingNote(sharing.getNote());
                    mixContent.setSharingId(sharing.getId());
                    mixContent.setSharingNoteStickerId(sharing.getNoteStickerId());
                } else {
                    mixContent.setSharedBy(null);
                    mixContent.setSharingNote(null);
                    mixContent.setSharingNoteStickerId(0);
                }
            } // else -> 새로 생긴 것이 아니면 해당 sharing 은 변경하지 않을 것이다.
        } else {
            // NotShared clears all four sharing fields; any other sharing overwrites them with its
            // sender, id, note and sticker.
            if (sharing instanceof NotShared) {
                mixContent.setSharedBy(null);
                mixContent.setSharingId(null);
                mixContent.setSharingNote(null);
                mixContent.setSharingNoteStickerId(0);
            } else {
                mixContent.setSharedBy(sharing.getSenderId());
                mixContent.setSharingId(sharing.getId());
                mixContent.setSharingNote(sharing.getNote());
                mixContent.setSharingNoteStickerId(sharing.getNoteStickerId());
            }
        }

        if (playedAt == null) {
            // A failed played-at lookup only logs. The empty map then yields null, so a new mix is
            // stored as never played instead of being rejected.
            if (newMix) {
                Map<String,Date> playedAts = new HashMap<String, Date>();
                try {
                    List<String> mixIds = new ArrayList<String>(1);
                    mixIds.add(mix.getId());
                    playedAts = new MixService(getContext()).getPlayedAts(mixIds).get();
                } catch (InterruptedException e) {
                    Log.e(TAG, "Error get playedAts ", e);
                } catch (ExecutionException e) {
                    Log.e(TAG, "Error get playedAts ", e);
                }
                mixContent.setPlayedAt(playedAts.get(mix.getId()));
            }
        } else {
            // NotPlayed stores null; any other date is stored as given.
            if (playedAt instanceof NotPlayed) {
                mixContent.setPlayedAt(null);
            } else {
                mixContent.setPlayedAt(playedAt);
            }
        }

        // The table decides between insert and update and returns the stored content, which is
        // what callers pass back to the UI.
        return MixTable.i().updateOrCreate(mixContent);
    }

    /**
     * Replaces a mix's local track list with mixTrackList. It deletes all rows for the mix, sets
     * the stored track count to the list size, writes each item, and then upserts any embedded
     * track models in one TrackProvider call. Every item must belong to mixId, or
     * IllegalArgumentException is thrown.
     */
    public List<MixTrackContent> updateOrAddMixTracks(String mixId, List<MixTrack> mixTrackList) {

        MixTrackTable.i().deleteByMixId(mixId);
        // The count comes from the list, not from the rows written, so an empty list sets it to 0
        // and leaves no rows.
        MixTable.i().updateTracksCount(mixId, mixTrackList.size());

        List<MixTrackContent> mixTracks = new ArrayList<MixTrackContent>(mixTrackList.size());
        List<Track> trackList = new ArrayList<Track>();
        for (MixTrack mixTrackModel : mixTrackList) {
            if (!mixTrackModel.getMixId().equals(mixId)) {
                throw new IllegalArgumentException("mixTrack.mixId() is not matched mix.getId()");
            }
            MixTrackContent mixTrackContent = new MixTrackContent(mixTrackModel);
            mixTrackContent = MixTrackTable.i().updateOrCreate(mixTrackContent);
            mixTracks.add(mixTrackContent);
            Track t = mixTrackModel.getTrackProperty();
            // Items without an embedded track still get a mix-track row; only the track table
            // skips them.
            if (t != null) {
                trackList.add(t);
            }
        }
        if (trackList.size() > 0) {
            TrackProvider.i(context).updateOrAddTracks(trackList);
        }
        return mixTracks;
    }


    /**
     * Map-based counterpart of updateOrAddMixTracks used by the sync path. The delete, count
     * update and inserts run in one transaction begun on db, so a mismatched mix id throws before
     * setTransactionSuccessful and rolls back that work. Embedded tracks are not written here.
     */
    public List<MixTrackContent> updateOrAddMixTrackItems(String mixId, List<Map<String, Object>> mixTrackItemList) {
        List<MixTrackContent> mixTracks;
        final SQLiteDatabase db = MixTrackTable.i().getDB(true);
        try {
            db.beginTransaction();
            MixTrackTable.i().deleteByMixId(mixId);
            MixTable.i().updateTracksCount(mixId, mixTrackItemList.size());


            mixTracks = new ArrayList<MixTrackContent>(mixTrackItemList.size());
            for (Map<String, Object> mixTrackItem : mixTrackItemList) {
                MixTrackContent mixTrackContent = new MixTrackContent(mixTrackItem);
                if (!mixTrackContent.getMixId().equals(mixId)) {
                    throw new IllegalArgumentException("mixTrack.mixId() is not matched mix.getId()");
                }
                mixTrackContent = MixTrackTable.i().updateOrCreate(mixTrackContent);
                mixTracks.add(mixTrackContent);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return mixTracks;
    }


    /**
     * Prefers the stored row and fetches only when none exists.
     */
    MixContent getMix(String mixId) {
        return getMix(mixId, false);
    }

    /**
     * Returns a mix, from the local table unless force is set or no row exists. Logged-in users
     * fetch raw sync data that is stored as-is; others fetch a model that goes through
     * updateOrAddMix with owned -1. Returns null on any failure.
     */
    MixContent getMix(String mixId, boolean force) {
        MixContent mix = null;
        if (!force) {
            mix = MixTable.i().findById(mixId);
        }
        if (mix == null) {
            if (isLoggedIn()) {
                Map<String,Object> dataItem = null;
                try {
                    dataItem = new SyncService(context).getMix(mixId).get();
                } catch (InterruptedException e) {
                    Log.e("MixProvider", "Error on API MixService#getMix", e);
                    return null;
                } catch (ExecutionException e) {
                    Log.e("MixProvider", "Error on API MixService#getMix", e);
                    return null;
                }
                if (dataItem == null) {
                    Log.e("MixProvider", "Error on API MixService#getMix");
                    return null;
                }

                // The sync data is written straight to the table without ownership, sharing or
                // played-time resolution, so those come from whatever the map holds.
                mix = MixTable.i().updateOrCreate(new MixContent(dataItem));
            } else {
                Mix mixModel = null;
                try {
                    mixModel = new MixService(getContext()).getMix(mixId).get();
                } catch (InterruptedException e) {
                    Log.e("MixProvider", "Error on API MixService#getMix", e);
                    return null;
                } catch (ExecutionException e) {
                    Log.e("MixProvider", "Error on API MixService#getMix", e);
                    return null;
                }

                if (mixModel == null) {
                    Log.e("MixProvider", "Error on API MixService#getMix");
                    return null;
                }
                mix = updateOrAddMix(mixModel);
            }
        }
        return mix;
    }


    /**
     * Returns the server's count for the given item type, or -1 when the call is interrupted or
     * fails, so callers can tell "unknown" apart from 0.
     */
    public int getMyMixesCountFromServer(String itemsType) {
        int count = -1;
        try {
            count = new MixService(context).getMixesCount(itemsType).get();
        } catch (InterruptedException | ExecutionException e) {
        }
        return count;
    }

    /**
     * Posts one TrackStarStatusEvent for each given track when the mix is the star smart mix. This
     * lets views update star state after tracks are added or removed. Tracks are requested with
     * the refresh flag, and getMix may itself fetch the mix from the server.
     */
    private void refreshStarStatus(String mixId, List<String> trackIds) {
        MixContent mix = getMix(mixId);
        boolean starMix = mix != null && "star".equals(mix.getMixSmartType());
        if (starMix) {
            List<TrackContent> tracks = TrackProvider.i(context).getTracks(trackIds, true);
            for (TrackContent track : tracks) {
                EventBus.getDefault().post(new Events.TrackStarStatusEvent(track));
            }
        }
    }


}
