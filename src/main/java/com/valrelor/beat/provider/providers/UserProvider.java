/*
 * Serves user-related requests for the app. Each Bundle-taking method reads its arguments from
 * named keys, calls a remote service (SyncService, UserService, QuestStatusService,
 * PromotionService or MusicService) and waits on the returned future with get(). It then packs a
 * boolean "result" and any data into a Bundle. Fetched users become UserContent rows written
 * through UserTable.updateOrAdd, whose flag is true only for the signed-in user's own row. Typed
 * methods such as getCurrentUser, getUser, getFollowings and getUsers do the work, and their
 * Bundle wrappers only translate keys. State that outlives an instance sits in the database tables
 * and in a static map of per-user fetch times that lets getUser skip the server for an hour.
 */
package com.valrelor.beat.provider.providers;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.util.Pair;

import com.valrelor.beat.Events.BlockStateChangedEvent;
import com.valrelor.beat.Events.UserFollowingStatusEvent;
import com.valrelor.beat.api.ModelWithMeta;
import com.valrelor.beat.api.model.Invitation;
import com.valrelor.beat.api.model.Quests;
import com.valrelor.beat.api.model.Review;
import com.valrelor.beat.api.model.User;
import com.valrelor.beat.api.services.MusicService;
import com.valrelor.beat.api.services.PromotionService;
import com.valrelor.beat.api.services.QuestStatusService;
import com.valrelor.beat.api.services.SyncService;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.provider.contents.ReviewContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.db.tables.ReviewTable;
import com.valrelor.beat.provider.db.tables.UserTable;
import com.valrelor.beat.utils.NetworkUtil;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

/**
 * An instance holds only the context and a reusable failure Bundle, and i() creates a new one on
 * every call, so anything that must last across calls is kept in the static map or in the tables.
 */
public class UserProvider extends BaseProvider {

    private static final String TAG = "beat.UserProvider";
    /**
     * Maps a user id to the System.currentTimeMillis() value of its last successful server fetch
     * in getUser. It is static, so every instance shares the same entries, and nothing in this
     * class removes them; later fetches overwrite them.
     */
    private static Map<String, Long> cacheUserIdQueryTimes = new Hashtable<String, Long>();

    /**
     * Built once per instance with result=false, and failure() hands out this same object every
     * time. A caller that writes into a failure result therefore changes it for later failures of
     * the same instance.
     */
    private final Bundle failBundle;

    /**
     * Returns a fresh instance, not a shared one, so the synchronized methods only exclude each
     * other on the instance they are called on.
     */
    public static UserProvider i(Context context) {
        return new UserProvider(context);
    }

    public UserProvider(Context context) {
        this.setContext(context);
        failBundle = new Bundle();
        failBundle.putBoolean("result", false);
    }

    /**
     * The params bundle is ignored and the result is always true; only the stored current-user row
     * is removed.
     */
    public synchronized Bundle clearCurrentUser(Bundle params) {
        Bundle result = new Bundle();
        UserTable.i().clearCurrentUser();
        result.putBoolean("result", true);
        return result;
    }

    /**
     * The result is true even when no user could be obtained, in which case "user" holds null.
     */
    public Bundle getCurrentUser(Bundle params) {
        Bundle result = new Bundle();
        UserContent u = getCurrentUser();
        result.putBoolean("result", true);
        result.putParcelable("user", u);
        return result;
    }

    /**
     * Reads the current user from the local table and goes to the server through
     * refreshCurrentUser() only when logged in with no stored row. When not logged in it logs and
     * returns null without any request.
     */
    public synchronized UserContent getCurrentUser() {
        UserContent u = null;
        if (isLoggedIn()) {
            u = UserTable.i().getCurrentUser();
            if (u == null) {
                u = refreshCurrentUser();
            }
        } else {
            Log.e(TAG, "getCurrentUser() - No access token stored");
        }
        return u;
    }
    /**
     * Callers must handle null, which comes back whenever getCurrentUser() finds no user.
     */
    public String getCurrentUserId() {
        UserContent u = getCurrentUser();
        return (u == null) ? null : u.getUserId();
    }

    /**
     * Forces a server fetch even if a row is stored; result is true even when the fetch gave null.
     */
    public Bundle refreshCurrentUser(Bundle params) {
        Bundle result = new Bundle();
        UserContent u = refreshCurrentUser();
        result.putBoolean("result", true);
        result.putParcelable("user", u);
        return result;
    }

    /**
     * Fetches the signed-in user from the server and replaces the stored current-user row. Returns
     * null if the wait is interrupted, the request fails, the server returns no data, or the table
     * write throws.
     */
    public synchronized UserContent refreshCurrentUser() {
        UserContent result = null;
        SyncService syncService = new SyncService(context);
        Map<String, Object> hash;
        try {
            hash = syncService.getCurrentUser().get();
        } catch (InterruptedException e1) {
            return result;
        } catch (ExecutionException e) {
            // Failures that NetworkUtil reports as network errors return null without output; any
            // other request failure prints its stack trace first.
            if(!NetworkUtil.isNetworkError(e))
                e.printStackTrace();
            return null;
        }
        if(hash == null)
            return null;

        UserContent u = new UserContent(hash);
        try {
            // The old row is cleared before the new one is written with the current-user flag. If
            // updateOrAdd then throws, no current-user row remains, and the next getCurrentUser()
            // call fetches again.
            UserTable.i().clearCurrentUser();
            result = UserTable.i().updateOrAdd(u, true);
        } catch (Throwable th) {
            th.printStackTrace();
            result = null;
        }
        return result;
    }

    /**
     * Reads "user_id" and "need_fresh", which defaults to true, so callers must opt in to the
     * cached row. A missing id or a null user returns the shared failure bundle.
     */
    public Bundle getUser(Bundle params) {
        String userId = params.getString("user_id");
        Bundle result;
        if (userId == null) {
            result = failure("user_id == null", new IllegalArgumentException("user_id == null"));
        } else {
            result = new Bundle();
            boolean needFresh = params.getBoolean("need_fresh", true);
            UserContent user = getUser(userId, needFresh);
            if (user == null) {
                result = failure("user == null", new IllegalArgumentException("user == null"));
            } else {
                result.putBoolean("result", true);
                result.putParcelable("user", user);
            }
        }
        return result;
    }

    /**
     * Returns the stored row without a request only when needFresh is false, a row exists, and
     * this process fetched that id less than an hour ago. Otherwise it asks the server and writes
     * the answer to the table.
     */
    public UserContent getUser(String userId, boolean needFresh) {
        UserContent user = UserTable.i().findByUserId(userId);
        if (user != null && !needFresh) {
            // the cached row is used if it was fetched within the last hour
            Long lastQueryTime = cacheUserIdQueryTimes.get(userId);
            // 60 * 60 * 1000 is one hour in milliseconds: with lastQueryTime 1,000,000, a call at
            // 4,599,999 returns the stored row, while a call at 4,600,000 goes to the server.
            if (lastQueryTime != null && lastQueryTime + 60 * 60 * 1000 > System.currentTimeMillis()) {
                return user;
            }
        }

        SyncService syncService = new SyncService(context);
        try {
            Map<String, Object> hash = syncService.getUser(userId).get();
            user = new UserContent(hash);
            user = UserTable.i().updateOrAdd(user, false);
            // The time is recorded only after the row has been written, so a failed request leaves
            // the previous timestamp, if any, unchanged.
            cacheUserIdQueryTimes.put(userId, System.currentTimeMillis());
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on SyncService#getUser()", e);
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on SyncService#getUser()", e);
        }

        // Covers an updateOrAdd that returned null by reading the table again by id.
        if (user == null) {
            user = UserTable.i().findByUserId(userId);
            if (user == null) {
                user = null;
            }
        }

        return user;
    }
    
    /**
     * Looks up one user by "email", then loads its full data through getUsers() so the row is also
     * stored locally. Any failure, including a null list from getUsers(), gives result false and
     * no "users" key.
     */
    public Bundle searchUsersByEmail(Bundle params) {
    	Bundle result = new Bundle();
    	
    	String email = params.getString("email");
    	List<UserContent> res = null;
    	try {
    		User user = new UserService(context).getUserByEmail(email).get();
    		List<String> userIds = new ArrayList<String>(1);
    		userIds.add(user.getId());
    		res = getUsers(userIds);
    	} catch (InterruptedException e) {
    		Log.e(TAG, "Error on UserService#getRecommendUsers()");
    	} catch (ExecutionException e) {
    		Log.e(TAG, "Error on UserService#getRecommendUsers()");
    	}
    	if (res == null) {
            result.putBoolean("result", false);
        } else {
            result.putBoolean("result", true);
            result.putParcelableArrayList("users", (ArrayList<UserContent>) res);
        }
        return result;
    }

    /**
     * Same flow as searchUsersByEmail, but the ids of all name matches are loaded in a single
     * getUsers() call.
     */
    public Bundle searchUsersByName(Bundle params) {
        Bundle result = new Bundle();
        
        String name = params.getString("name");
        List<UserContent> res = null;
        try {
            List<User> users = new UserService(context).searchUsersByName(name).get();
            List<String> userIds = new ArrayList<String>(users.size());
            for(User user : users)
                userIds.add(user.getId());
            res = getUsers(userIds);
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on UserService#getRecommendUsers()");
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on UserService#getRecommendUsers()");
        }
        if (res == null) {
            result.putBoolean("result", false);
        } else {
            result.putBoolean("result", true);
            result.putParcelableArrayList("users", (ArrayList<UserContent>) res);
        }
        return result;
    }

    /**
     * Logs the description with the throwable's stack trace and returns the instance's shared
     * failBundle; the throwable is only logged, never thrown.
     */
    private Bundle failure(String description, Throwable e) {
        Log.e(TAG, description, e);
        return failBundle;
    }

    /**
     * Paging comes from "offset" (default 0) and "limit" (default -1). The Bundle carries the
     * server's total count under "total_count" apart from the page of users.
     */
    public Bundle getFollowers(Bundle params) {
        String userId = params.getString("user_id");
        Bundle result;
        if (userId == null) {
            result = failure("user_id == null", new IllegalArgumentException("user_id == null"));
        } else {
            int offset = params.getInt("offset", 0);
            int limit = params.getInt("limit", -1);
            Pair<Integer, List<UserContent>> res = getFollowers(userId, offset, limit);

            if (res == null) {
                result = failure("followers == null", new IllegalStateException("followers == null"));
            } else {
                result = new Bundle();
                result.putBoolean("result", true);
                result.putInt("total_count", res.first);
                result.putParcelableArrayList("users", (ArrayList<UserContent>) res.second);
            }
        }
        return result;
    }

    /**
     * Needs a signed-in user, read through a new instance, because each follower's row gets the
     * current-user flag only when its id matches the signed-in user's. Returns null when there is
     * no current user, when the request fails, or when the server pair or its list is null.
     */
    public Pair<Integer, List<UserContent>> getFollowers(String userId, int offset, int limit) {
        Pair<Integer, List<UserContent>> result = null;
        UserProvider userProvider = UserProvider.i(context);
        UserContent currentUser = userProvider.getCurrentUser();
        if (currentUser == null) {
            Log.e(TAG, "UserProvider.getCurrentUser return null");
        } else {
            SyncService syncService = new SyncService(context);
            Pair<Integer, List<Map<String, Object>>> resultPair;
            try {
                resultPair = syncService.getFollowers(userId, offset, limit).get();
            } catch (InterruptedException e) {
                Log.e(TAG, "Error on SyncService#getFollowers()", e);
                return result;
            } catch (ExecutionException e) {
                Log.e(TAG, "Error on SyncService#getFollowers()", e);
                return result;
            }
            if (resultPair == null || resultPair.second == null) {
                Log.e(TAG, "Error SyncService#getFollowers() return null");
                return result;
            }

            List<UserContent> fs = new ArrayList<UserContent>(resultPair.second.size());
            for (Map<String, Object> hash : resultPair.second) {
                UserContent u = new UserContent(hash);
                // Keeps the row that updateOrAdd returns, not the freshly parsed object, so the
                // list holds what the table kept.
                fs.add(UserTable.i().updateOrAdd(u, currentUser.getUserId().equals(u.getUserId())));
            }

            result = new Pair<Integer, List<UserContent>>(resultPair.first, fs);
        }
        return result;
    }

    /**
     * Adds "use_caches" (default false) to the same paging keys that getFollowers reads.
     */
    public Bundle getFollowings(Bundle params) {
        String userId = params.getString("user_id");
        Bundle result;
        if (userId == null) {
            result = failure("user_id == null", new IllegalArgumentException("user_id == null"));
        } else {
            int offset = params.getInt("offset", 0);
            int limit = params.getInt("limit", -1);
            boolean useCaches = params.getBoolean("use_caches", false);
            Pair<Integer, List<UserContent>> res = getFollowings(userId, offset, limit, useCaches);

            if (res == null) {
                result = failure("followings == null", new IllegalStateException("followings == null"));
            } else {
                result = new Bundle();
                result.putBoolean("result", true);
                result.putInt("total_count", res.first);
                result.putParcelableArrayList("users", (ArrayList<UserContent>) res.second);
            }
        }
        return result;
    }

    /**
     * Uses the same server path as getFollowers, but through getFollowees, with an optional
     * shortcut that serves the signed-in user's own list from the table.
     */
    public Pair<Integer, List<UserContent>> getFollowings(String userId, int offset, int limit, boolean useCaches) {
        Pair<Integer, List<UserContent>> result = null;
        SyncService syncService = new SyncService(context);
        UserProvider userProvider = UserProvider.i(context);
        UserContent currentUser = userProvider.getCurrentUser();

        if (currentUser == null) {
            Log.e(TAG, "UserProvider.getCurrentUser return null");
        } else {
            if (useCaches && currentUser.getUserId().equals(userId)) {
                // the stored followings are used if their first entry matches the server's first entry
                List<UserContent> followingsOnDB = UserTable.i().findFollowings();
                // A one-item request with useCaches false fetches the server's first following and
                // total count without entering this branch again. If it fails, null is returned at
                // once and the full request is not tried.
                Pair<Integer, List<UserContent>> head = getFollowings(userId, 0, 1, false);
                if (head == null) return null;
                if (head.second.size() > 0 && followingsOnDB.size() > 0 &&
                        followingsOnDB.get(0).getUserId().equals(head.second.get(0).getUserId())) {
                    // A limit of -1 returns the whole stored list. Otherwise offset and limit are
                    // clamped: with 12 stored rows, offset 5 and limit 10 give rows 5 to 11, and
                    // offset 20 gives an empty list.
                    if (limit != -1) {
                        int from = Math.min(offset, followingsOnDB.size());
                        followingsOnDB = new ArrayList<UserContent>(followingsOnDB.subList(from, Math.min(from + limit, followingsOnDB.size())));
                    }
                    // The total comes from the server's one-item answer, not from the table size.
                    // The sublist was copied into a new ArrayList because the Bundle wrapper casts
                    // the list to ArrayList, which a subList view is not.
                    return new Pair<Integer, List<UserContent>>(head.first, followingsOnDB);
                }
            }

            Pair<Integer, List<Map<String, Object>>> resultPair;
            try {
                resultPair = syncService.getFollowees(userId, offset, limit).get();
            } catch (InterruptedException e) {
                Log.e(TAG, "Error on SyncService#getFollowers()", e);
                return result;
            } catch (ExecutionException e) {
                Log.e(TAG, "Error on SyncService#getFollowers()", e);
                return result;
            }
            if (resultPair == null || resultPair.second == null) {
                Log.e(TAG, "Error SyncService#getFollowers() return null");
                return result;
            }

            List<UserContent> fs = new ArrayList<UserContent>(resultPair.second.size());
            for (Map<String, Object> hash : resultPair.second) {
                UserContent u = new UserContent(hash);
                fs.add(UserTable.i().updateOrAdd(u, currentUser.getUserId().equals(u.getUserId())));
            }

            result = new Pair<Integer, List<UserContent>>(resultPair.first, fs);
        }
        return result;
    }

    /**
     * Asks for a single following only to read the total, and returns -1 when that fails. With
     * useCaches true the cached path still makes its one-item server request.
     */
    public int getFollowingsCount(String userId, boolean useCaches) {
        Pair<Integer, List<UserContent>> p = getFollowings(userId, 0, 1, useCaches);
        return (p == null) ? -1 : p.first;
    }

    /**
     * Searches the local table only, with no server call, so the result is always true.
     */
    public Bundle searchFollowings(Bundle params) {
    	String keyword = params.getString("keyword");
    	List<UserContent> res = UserTable.i().searchFollowings(keyword);
    	
    	Bundle result = new Bundle();
    	result.putBoolean("result", true);
    	result.putParcelableArrayList("users", (ArrayList<UserContent>) res);
    	return result;
    }
    
    /**
     * Each recommended user is converted with fixed extra values and written to the table, and the
     * Bundle gets the stored rows. "total_count" is set only on success; a failure leaves result
     * false with no "users" key.
     */
    public Bundle getRecommendUsers() {
        Bundle result = new Bundle();

        List<UserContent> res = null;
        try {
            Pair<Integer, List<User>> resPair = new UserService(context).getRecommendUsers().get();
            List<User> users = resPair.second;
            res = new ArrayList<UserContent>(users.size());
            for (User u : users) {
                UserContent uc = new UserContent(u, 1, null, 1, null);
                uc = UserTable.i().updateOrAdd(uc, false);
                res.add(uc);
            }
            result.putInt("total_count", resPair.first);
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on UserService#getRecommendUsers()");
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on UserService#getRecommendUsers()");
        }
        
        if (res == null) {
            result.putBoolean("result", false);
        } else {
            result.putBoolean("result", true);
            result.putParcelableArrayList("users", (ArrayList<UserContent>) res);
        }
        return result;
    }

    /**
     * Same conversion and storage as getRecommendUsers, but the recommendations are requested for
     * the id list under "facebook_ids".
     */
    public Bundle getRecommendUsersByFacebookIds(Bundle params) {
        List<String> facebookIds = params.getStringArrayList("facebook_ids");
        int offset = params.getInt("offset", 0);
        int limit = params.getInt("limit", 20);

        Bundle result = new Bundle();

        List<UserContent> res = null;
        try {
            Pair<Integer, List<User>> resPair = new UserService(context).getRecommendUsersByFacebookId(facebookIds).get();
            List<User> users = resPair.second;
            res = new ArrayList<UserContent>(users.size());
            for (User u : users) {
                UserContent uc = new UserContent(u, 1, null, 1, null);
                uc = UserTable.i().updateOrAdd(uc, false);
                res.add(uc);
            }
            result.putInt("total_count", resPair.first);
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on UserService#getRecommendUsersByFacebookId()");
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on UserService#getRecommendUsersByFacebookId()");
        }

        if (res == null) {
            result.putBoolean("result", false);
        } else {
            result.putBoolean("result", true);
            result.putParcelableArrayList("users", (ArrayList<UserContent>) res);
        }
        return result;
    }

    /**
     * Sends the edited user, gender and birth date to the server, then fetches the user again with
     * needFresh true so the Bundle and the table reflect what the server saved. A null "user" or a
     * failed save returns the shared failure bundle.
     */
    public Bundle updateUser(Bundle params) {
        Bundle result = new Bundle();
        UserContent user = params.getParcelable("user");
        if (user == null) {
            result = failure("user == null", new IllegalArgumentException("user==null"));
        } else {
            int year = 1000;
            int month = 1;
            int day = 1;
            Date birth = user.getBirthDate();
            if (birth != null) {
                // The calendar uses the device's default time zone, so the year, month and day
                // sent depend on it.
                Calendar cal = Calendar.getInstance();
                cal.setTime(birth);
                year = cal.get(Calendar.YEAR);
                // Calendar.MONTH counts from zero, so a March birth date reads as 2 and is sent as
                // 3; year and day need no shift.
                month = cal.get(Calendar.MONTH) + 1;
                day = cal.get(Calendar.DAY_OF_MONTH);
            }
            try {
                new UserService(context).save(user.getUser(), user.getGender(), year, month, day).get();
                UserProvider userProvider = UserProvider.i(context);
                user = userProvider.getUser(user.getUserId(), true);
                result.putBoolean("result", true);
                result.putParcelable("user", user);
            } catch (InterruptedException e) {
                result = failure("userService#save", e);
            } catch (ExecutionException e) {
                result = failure("userService#save", e);
            }
        }
        return result;
    }

    /**
     * Deletes every stored user row and returns null instead of a Bundle, so callers must not read
     * a result from it. The static fetch-time map is left as it is.
     */
    public Bundle clear() {
        Log.w(TAG, "clear all user databases!");
        UserTable.i().deleteAll();
        return null;
    }

    /**
     * Authentication here means a current user can be obtained, which may mean a server fetch
     * through getCurrentUser(); without one, the shared failure bundle is returned.
     */
    public Bundle isAuthenticated() {
        Bundle result = new Bundle();
        UserContent currentUser = getCurrentUser();
        if (currentUser == null) {
            result = failure("currentUser == null", new IllegalStateException("not logined"));
        } else {
            result.putBoolean("result", true);
        }
        return result;
    }

    /**
     * "limit" has no default, so a missing key gives 0. On success the review table is emptied and
     * refilled with this answer. On failure up to limit stored reviews are returned instead, and
     * result is true in both cases, under the key "comments".
     */
    public Bundle getFriendsReviews(Bundle params) {
        Bundle result;

        String userId = params.getString("user_id");
        int offset = params.getInt("offset", 0);
        int limit = params.getInt("limit");
        boolean includeMine = params.getBoolean("include_mine", false);

        result = new Bundle();
        List<Review> tcs = null;
		try {
			tcs = new UserService(context).getFriendsReviews(userId, includeMine, offset, limit).get();
		} catch (InterruptedException e) {
            Log.e(TAG, "Error on UserService#getFriendsReviews()");
		} catch (ExecutionException e) {
            Log.e(TAG, "Error on UserService#getFriendsReviews()");
		}
		List<ReviewContent> reviews;
		if (tcs == null) {
			reviews = ReviewTable.i().find(limit);
		} else {
			reviews = new ArrayList<ReviewContent>(tcs.size());
			// Deletion comes before the loop, so the table afterwards holds only the reviews from
			// this answer.
			ReviewTable.i().deleteAll();
			for (Review tc : tcs) {
				reviews.add(ReviewTable.i().create(new ReviewContent(tc)));
			}
		}
		
        result.putBoolean("result", true);
        result.putParcelableArrayList("comments", (ArrayList<ReviewContent>) reviews);
        return result;
    }

    /**
     * Follows each id in "user_ids" with its own request. A failure for one id does not stop the
     * loop but makes the overall result false. Local rows change only for successful follows whose
     * user is already stored.
     */
    public Bundle followAll(Bundle params) {
        List<String> userIds = params.getStringArrayList("user_ids");

        Bundle result = new Bundle();
        UserContent currentUser = getCurrentUser();

        boolean r = true;
        for (String userId: userIds) {
            boolean ok = true;
            try {
                new UserService(context).follow(currentUser.getUserId(), userId).get();
            } catch (InterruptedException|ExecutionException e) {
                r = false;
                ok = false;
            }

            if (ok) {
                UserContent user = UserTable.i().findByUserId(userId);
                if (user != null) {
                    // followAll writes 2 here, while unfollowAll and blockUser write 1.
                    user.setFollowedByMe(2);
                    user.setFollowedByMeAt(new Date());
                    user = UserTable.i().updateOrAdd(user, false);

                    // The signed-in user's followee count rises by one for each stored user that
                    // was followed, and is saved with the current-user flag; ids with no local row
                    // do not change it.
                    currentUser.setFolloweesNumber(currentUser.getFolloweesNumber() + 1);
                    UserTable.i().updateOrAdd(currentUser, true);
                }
            }
        }
        result.putBoolean("result", r);

        return result;
    }

    /**
     * Mirrors followAll: each successful unfollow of a stored user sets its flag to 1 and lowers
     * the current user's followee count by one. The followed-at time is left unchanged, and a
     * failure for any id makes the result false.
     */
    public Bundle unfollowAll(Bundle params) {
        List<String> userIds = params.getStringArrayList("user_ids");

        Bundle result = new Bundle();
        UserContent currentUser = getCurrentUser();

        boolean r = true;
        for (String userId: userIds) {
            boolean ok = true;
            try {
                new UserService(context).unfollow(currentUser.getUserId(), userId).get();
            } catch (InterruptedException|ExecutionException e) {
                r = false;
                ok = false;
            }

            if (ok) {
                UserContent user = UserTable.i().findByUserId(userId);
                if (user != null) {
                    user.setFollowedByMe(1);
                    user = UserTable.i().updateOrAdd(user, false);
                    
	                currentUser.setFolloweesNumber(currentUser.getFolloweesNumber() - 1);
	                UserTable.i().updateOrAdd(currentUser, true);
                }
            }
        }
        result.putBoolean("result", r);

        return result;
    }
    
    /**
     * Friends are converted but not written to the table. A failed request gives an empty list
     * with result still true.
     */
    public Bundle getFriends(Bundle params) {
    	String userId = params.getString("user_id");
    	
    	Bundle result = new Bundle();
    	List<UserContent> userList = null;
		try {
			List<User> friends = new UserService(context).getFriends(userId).get();
			userList = new ArrayList<UserContent>(friends.size());
			for (User u : friends) {
				userList.add(new UserContent(u));
			}
		} catch (InterruptedException e) {
			Log.e(TAG, "Error on UserService#getFriends()", e);
		} catch (ExecutionException e) {
			Log.e(TAG, "Error on UserService#getFriends()", e);
		}
		if (userList == null) {
			userList = new ArrayList<UserContent>();
		}
		
		result.putBoolean("result", true);
		result.putParcelableArrayList("users", (ArrayList<UserContent>) userList);
    	return result;
    }

    /**
     * Result is false and no "url" is set when the request fails or returns null.
     */
    public Bundle getDefaultUserPicture(Bundle params) {
        String gender = params.getString("gender");

        Bundle result = new Bundle();
        String url = null;
        try {
            url = new UserService(context).getDefaultUserPicture(gender).get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on UserService#getDefaultUserPicture()", e);
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on UserService#getDefaultUserPicture()", e);
        }
        if (url == null) {
            result.putBoolean("result", false);
        } else {
            result.putBoolean("result", true);
            result.putString("url", url);
        }
        return result;
    }

    /**
     * Result is false when getUsers() returns null; otherwise the users are listed in the order
     * the server returned them.
     */
    public Bundle getUsers(Bundle params) {
        List<String> userIds = params.getStringArrayList("user_ids");
        
        Bundle result = new Bundle();
        List<UserContent> users = getUsers(userIds);
        if (users == null) {
            result.putBoolean("result", false);
        } else {
            result.putBoolean("result", true);
            result.putParcelableArrayList("users", (ArrayList<UserContent>) users);
        }
        return result;
    }
    /**
     * Fetches all ids in one request and writes each user, with the current-user flag only for the
     * signed-in user's row. Unlike getFollowers, the list holds the parsed objects rather than
     * what updateOrAdd returned. Returns null on any request failure or a null answer.
     */
    public List<UserContent> getUsers(List<String> userIds) {
    	SyncService syncService = new SyncService(context);
    	List<Map<String, Object>> userHashs;
        try {
        	userHashs = syncService.getUsers(userIds).get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on SyncService#getUsers()", e);
            return null;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on SyncService#getUsers()", e);
            return null;
        }
        if (userHashs == null) {
            Log.e(TAG, "Error on SyncService#getUsers() returns null");
            return null;
        } else {
        	// May reach the server itself if no current-user row is stored; a null current user
        	// only means that no row gets the flag.
        	UserContent curUser = getCurrentUser();
        	List<UserContent> users = new ArrayList<UserContent>();
        	for(Map<String, Object> userHash : userHashs) {
        		UserContent user = new UserContent(userHash);
        		UserTable.i().updateOrAdd(user, curUser != null && curUser.getUserId().equals(user.getUserId()));
        		users.add(user);
        	}
        	return users;
        }
    }

    /**
     * The value under "remain_hearts_on_google_play_review" is cast to Integer and unboxed, so it
     * must be present and be an Integer.
     */
    public Bundle getQuestStatus(Bundle params) {
        Bundle result = new Bundle();
        Map<String, Object> status;
        try {
            status = new QuestStatusService(context).getQuestStatus().get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on QuestStatusService#getQuestStatus()", e);
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on QuestStatusService#getQuestStatus()", e);
            result.putBoolean("result", false);
            return result;
        }
        if (status == null) {
            Log.e(TAG, "Error on QuestStatusService#getQuestStatus() returns null");
            result.putBoolean("result", false);
        } else {
            result.putBoolean("result", true);
            result.putInt("remain_hearts_on_google_play_review", (Integer)status.get("remain_hearts_on_google_play_review"));
        }
        return result;
    }

    /**
     * Result is true only when the server answers with a non-null Boolean, which is copied to
     * "complete".
     */
    public Bundle setAlarmSetupComplete(Bundle params) {
        Bundle result = new Bundle();
        Boolean complete;
        try {
            complete = new QuestStatusService(context).setAlarmSetupComplete().get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on QuestStatusService#setAlarmSetupComplete()", e);
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on QuestStatusService#setAlarmSetupComplete()", e);
            result.putBoolean("result", false);
            return result;
        }
        if (complete == null) {
            Log.e(TAG, "Error on QuestStatusService#setAlarmSetupComplete() returns null");
            result.putBoolean("result", false);
        } else {
            result.putBoolean("result", true);
            result.putBoolean("complete", complete);
        }
        return result;
    }

    /**
     * Only when the server reports true is the stored user's follow flag set to 1 and an event
     * posted on the default EventBus, carrying the blocked id, the signed-in user's id and false.
     * A false answer still gives result true with complete false.
     */
    public Bundle blockUser(Bundle params) {
        Bundle result = new Bundle();
        String userId = params.getString("user_id");
        Boolean complete;
        try {
            complete = new UserService(context).blockUser(userId).get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on UserService#blockUser()", e);
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on UserService#blockUser()", e);
            result.putBoolean("result", false);
            return result;
        }

        if (complete == null) {
            Log.e(TAG, "Error on UserService#blockUser() returns null");
            result.putBoolean("result", false);
        } else {
            if (complete) {
                UserContent user = UserTable.i().findByUserId(userId);
                if (user != null) {
                    user.setFollowedByMe(1);
                    user = UserTable.i().updateOrAdd(user, false);
                }

                // A signed-in user is expected here, since its id is read directly.
                UserContent curUser = getCurrentUser();
                EventBus.getDefault().post(new UserFollowingStatusEvent(userId, curUser.getUserId(), false));
            }

            result.putBoolean("result", true);
            result.putBoolean("complete", complete);
        }
        return result;
    }

    /**
     * Posts BlockStateChangedEvent with state 1 whenever the server answers, true or false, and
     * does not touch the user table.
     */
    public Bundle unBlockUser(Bundle params) {
        Bundle result = new Bundle();

        String userId = params.getString("user_id");
        Boolean complete;
        try {
            complete = new UserService(context).unBlockUser(userId).get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on UserService#unBlockUser()", e);
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on UserService#unBlockUser()", e);
            result.putBoolean("result", false);
            return result;
        }

        if (complete == null) {
            Log.e(TAG, "Error on UserService#unBlockUser() returns null");
            result.putBoolean("result", false);
        } else {
            EventBus.getDefault().post(new BlockStateChangedEvent(userId, 1));
            result.putBoolean("result", true);
            result.putBoolean("complete", complete);
        }
        return result;
    }

    /**
     * An existing table row is kept in preference to the server's copy, and users not yet stored
     * are built from the server data. A failed request still gives result true with an empty list.
     */
    public Bundle getBlocks(Bundle params) {
        Bundle result = new Bundle();
        List<UserContent> userList = null;

        try {
            List<User> blocks = new UserService(context).getBlocks().get();
            userList = new ArrayList<UserContent>(blocks.size());
            for(User u : blocks) {
                UserContent user = UserTable.i().findByUserId(u.getId());
                if(user == null)
                    user = new UserContent(u);
                UserTable.i().updateOrAdd(user, false);
                userList.add(user);
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on UserService#getBlocks()", e);
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on UserService#getBlocks()", e);
        }
        if (userList == null) {
            userList = new ArrayList<UserContent>();
        }

        result.putBoolean("result", true);
        result.putParcelableArrayList("users", (ArrayList<UserContent>) userList);
        return result;
    }

    /**
     * "page" defaults to -1 and "show_all" to false. Each featured user is fetched again through
     * getUser(..., true), one server request per user, before being stored. A failure gives an
     * empty list with result still true.
     */
    public Bundle getFeaturedUsers(Bundle params) {
        Bundle result = new Bundle();
        int page = params.getInt("page", -1);
        boolean showAll = params.getBoolean("show_all");
        List<UserContent> userList = null;

        try {
            List<User> users = new PromotionService(context).getFeaturedUsers(page, showAll).get();
            userList = new ArrayList<UserContent>(users.size());
            for(User u : users) {
            	UserContent user = getUser(u.getId(), true);
            	UserTable.i().updateOrAdd(user, false);
                userList.add(user);
            }
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on PromotionService#getFeaturedUsers()", e);
        } catch (ExecutionException e) {
        	Log.e(TAG, "Error on PromotionService#getFeaturedUsers()", e);
        }
        if (userList == null) {
            userList = new ArrayList<UserContent>();
        }

        result.putBoolean("result", true);
        result.putParcelableArrayList("users", (ArrayList<UserContent>) userList);
        return result;
    }

    /**
     * Returns the service's pair unchanged, or null on interruption, a failed request or a null
     * answer.
     */
    public Pair<Integer, List<Quests>> getQuestsStatus(String userId) {
    	Pair<Integer, List<Quests>> pair;
        try {
            pair = new UserService(context).getQuestsStatus(userId).get();
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on SyncService#getUsers()", e);
            return null;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on SyncService#getUsers()", e);
            return null;
        }
        if (pair == null) {
            Log.e(TAG, "Error on SyncService#getUsers() returns null");
            return null;
        } else {
            return pair;
        }
    }

    /**
     * Returns the done flag of the first quest named "share_review"; false when the request fails,
     * the list is null, or no such quest exists.
     */
    public boolean getReviewShareQuestsStatus(String userId) {
        Pair<Integer, List<Quests>> pair = getQuestsStatus(userId);
        List<Quests> quests = (pair == null) ? null : pair.second;
        boolean result = false;
        if(quests != null) {
	        for(Quests quest : quests) {
	        	if("share_review".equals(quest.getName())) {
	        		result = quest.isDone();
	        		break;
	        	}
	        }
	    }
        return result;
    }

	/**
	 * On success result is true and the invitation is included. On failure the stack trace is
	 * printed and the Bundle stays empty, so reading "result" with getBoolean gives false.
	 */
	public Bundle makeInvitation(Bundle params) {
		Bundle result = new Bundle();
		try {
			Invitation invitation = new UserService(context).makeInvitation().get();
			result.putBoolean("result", true);
			result.putParcelable("invitation", invitation);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		return result;
	}

    /**
     * "page" and "per_page" have no defaults and read as 0 when missing. The total is read from
     * the response meta under "total_count". Each fan is fetched again through getUser(..., true)
     * and stored, one request per fan.
     */
    public Bundle getFansOfArtist(Bundle params) {
        Bundle result = new Bundle();
        String artistId = params.getString("artist_id");
        int page = params.getInt("page");
        int perPage = params.getInt("per_page");
        try {
            ModelWithMeta<List<User>> response = new MusicService(context).getFansOfArtist(artistId, page, perPage).get();
            List<User> u = response.result;
            result.putInt("total_count", response.meta.getInt("total_count"));
            List<UserContent> users = new ArrayList<UserContent>();
            if(u != null && u.size() > 0) {
        		for(User user : u) {
                    UserContent uc = this.getUser(user.getId(), true);
                    UserTable.i().updateOrAdd(uc, false);
        			users.add(uc);
        		}
        	}
            result.putBoolean("result", true);
            result.putParcelableArrayList("users", (ArrayList<UserContent>) users);
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on getFansOfArtist", e);
            result.putBoolean("result", false);
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on getFansOfArtist", e);
            result.putBoolean("result", false);
        }
        return result;
    }

    /**
     * Same shape as getFansOfArtist, but a failure returns early, possibly with "total_count"
     * already set and no "users".
     */
    public Bundle getAlbumLikers(Bundle params) {
        String albumId = params.getString("album_id");
        int page = params.getInt("page");
        int perPage = params.getInt("per_page");
        Bundle result = new Bundle();
        List<UserContent> users = new ArrayList<UserContent>();
        try {
            ModelWithMeta<List<User>> response = new MusicService(context).getAlbumLikers(albumId, page, perPage).get();
            List<User> u = response.result;
            int totalCount = response.meta.getInt("total_count");
            result.putInt("total_count", totalCount);
            if(u != null && u.size() > 0) {
        		for(User user : u) {
                    UserContent uc = this.getUser(user.getId(), true);
                    UserTable.i().updateOrAdd(uc, false);
        			users.add(uc);
        		}
        	}
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on getAlbumLikers()", e);
            result.putBoolean("result", false);
            return result;
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on getAlbumLikers()", e);
            result.putBoolean("result", false);
            return result;
        }
        result.putBoolean("result", true);
        result.putParcelableArrayList("users", (ArrayList<UserContent>) users);
        return result;
    }

    /**
     * Same flow as getFansOfArtist, except that the total is read from and written under
     * "total_size", so callers must use that key here.
     */
    public Bundle getStarredUsers(Bundle params) {
        Bundle result = new Bundle();
        String trackId = params.getString("track_id");
        int page = params.getInt("page");
        int perPage = params.getInt("per_page");
        try {
            ModelWithMeta<List<User>> response = new MusicService(context).getStarredUsers(trackId, page, perPage).get();
            List<User> u = response.result;
            result.putInt("total_size", response.meta.getInt("total_size"));
            List<UserContent> users = new ArrayList<UserContent>();
            if(u != null && u.size() > 0) {
        		for(User user : u) {
                    UserContent uc = this.getUser(user.getId(), true);
                    UserTable.i().updateOrAdd(uc, false);
        			users.add(uc);
        		}
        	}
            result.putBoolean("result", true);
            result.putParcelableArrayList("users", (ArrayList<UserContent>) users);
        } catch (InterruptedException e) {
            Log.e(TAG, "Error on getStarredUsers", e);
            result.putBoolean("result", false);
        } catch (ExecutionException e) {
            Log.e(TAG, "Error on getStarredUsers", e);
            result.putBoolean("result", false);
        }
        return result;
    }

}
