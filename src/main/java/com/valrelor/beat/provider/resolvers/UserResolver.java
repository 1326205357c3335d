/*
 * Gives callers one method per user operation, most naming a "user." call that is either run
 * synchronously through callSync or wrapped in a ResolverTask that is executed at once. Arguments
 * for execute go as alternating keys and values. Each anonymous BundleResultHandler unpacks the
 * reply Bundle into a UserContent, a list, a Pair of total count and list, a Boolean, a String or
 * a map, then calls the caller's handler. Some methods chain steps: followAllUsers feeds
 * getRecommendUsers into followAll, and setUserPicture reads the current user before handing the
 * upload to BeatApp.thens with a SetPictureCallback.
 */
package com.valrelor.beat.provider.resolvers;

import android.content.Context;
import android.os.Bundle;
import android.util.Pair;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.BeatPager;
import com.valrelor.beat.api.model.Invitation;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.provider.contents.UserContent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class UserResolver extends BaseResolver {
    /**
     * Instances come from create, which also sets the context that each ResolverTask here is built
     * with.
     */
    protected UserResolver() {}

    /**
     * Returns a new resolver on each call; nothing is cached, so two calls give two instances.
     */
    public static UserResolver create(Context context) {
        UserResolver proxy = new UserResolver();
        proxy.setContext(context);
        return proxy;
    }

    /**
     * Same as create: a new resolver bound to the given context.
     */
    public static UserResolver i(Context context) {
        return create(context);
    }

    /**
     * Runs user.clear_current_user synchronously with an empty Bundle and ignores the reply.
     */
    public final void clearCurrentUser() {
        Bundle params = new Bundle();
        callSync("user.clear_current_user", params);
    }

    /**
     * Synchronous; returns null when callSync gives no Bundle or the reply lacks the "user" key,
     * so callers such as setUserPicture must check for null.
     */
    public final UserContent getCurrentUser() {
        Bundle params = new Bundle();
        Bundle bundle = callSync("user.get_current_user", params);
        if (bundle != null && bundle.containsKey("user")) {
            return bundle.getParcelable("user");
        }
        return null;
    }

    /**
     * Get current user
     * @param handler can be null
     * @return an asynchronous task
     */
    public final ResolverTask getCurrentUserAsync(final AlbumListWithTotalCountResultHandler handler) {
        // The handler is given to ResolverTask as well as used in the success callback; success
        // forwards the "user" Parcelable, which is null when the key is absent.
        ResolverTask task = new ResolverTask(context, "user.get_current_user", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object o) {
                Bundle bundle = (Bundle) o;
                if (handler != null) {
                    handler.onSuccess(bundle.<UserContent>getParcelable("user"));
                }
            }
        });
        task.execute();
        return task;
    }

    /**
     * Same shape as getCurrentUserAsync but runs user.refresh_current_user; RefreshResultHandler
     * passes itself here and ignores the user this delivers.
     */
    public final ResolverTask refreshCurrentUser(final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(context, "user.refresh_current_user", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object o) {
                Bundle bundle = (Bundle) o;
                if (handler != null) {
                    handler.onSuccess(bundle.<UserContent>getParcelable("user"));
                }
            }
        });
        task.execute();
        return task;
    }

    /**
     * Sends the ids as a single "user_ids" argument; success passes the "users" list, null if the
     * reply has none, straight to the handler.
     */
    public final ResolverTask getUsers(final List<String> userIds, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(context, "user.get_users", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object o) {
                Bundle bundle = (Bundle) o;
                List<UserContent> users = bundle.getParcelableArrayList("users");
                handler.onSuccess(users);
            }
        });
        task.execute("user_ids", userIds);
        return task;
    }

    /**
     * Always sends need_fresh as true.
     */
    public final ResolverTask getUser(String userId, AlbumListWithTotalCountResultHandler handler) {
        return getUser(userId, true, handler);
    }

    public final ResolverTask getUser(String userId, boolean needFresh, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(context, "user.get_user", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object o) {
                Bundle bundle = (Bundle) o;
                if (handler != null) {
                    handler.onSuccess(bundle.<UserContent>getParcelable("user"));
                }
            }
        });
        task.execute("user_id", userId, "need_fresh", needFresh);
        return task;
    }

    /**
     * Passes the email as the only argument and forwards the "users" list as it is, without
     * counting or deduplicating.
     */
    public final ResolverTask searchUsersByEmail(String email, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(context, "user.search_users_by_email", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object o) {
                Bundle bundle = (Bundle) o;
                List<UserContent> users = bundle.getParcelableArrayList("users");
                handler.onSuccess(users);
            }
        });
        task.execute("email", email);
        return task;
    }

    /**
     * Same as searchUsersByEmail but keyed by "name".
     */
    public final ResolverTask searchUsersByName(String name, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(context, "user.search_users_by_name", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object o) {
                Bundle bundle = (Bundle) o;
                List<UserContent> users = bundle.getParcelableArrayList("users");
                handler.onSuccess(users);
            }
        });
        task.execute("name", name);
        return task;
    }

    /**
     * Success always reports Boolean true; the reply Bundle is not read, so any detail it holds is
     * dropped.
     */
    public final ResolverTask followAll(List<String> userIds, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(context, "user.follow_all", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object o) {
                if (handler != null) {
                    handler.onSuccess(true);
                }
            }
        });
        task.execute("user_ids", userIds);
        return task;
    }

    /**
     * Follows every user that getRecommendUsers lists. The handler hears the follow result, or the
     * error of either step.
     */
    @SuppressWarnings("unchecked")
    public final ResolverTask followAllUsers(final AlbumListWithTotalCountResultHandler handler) {
        return getRecommendUsers(new AlbumListWithTotalCountResultHandler() {
            @Override
            public void onSuccess(Object o) {
                // Relies on getRecommendUsers delivering a Pair of total and list; only the list
                // is used, so with users A and B the follow request carries A's id and B's id,
                // whatever the total says.
                List<UserContent> users = ((Pair<Integer, List<UserContent>>) o).second;
                List<String> userIds = new ArrayList<String>(users.size());
                for (UserContent user : users) {
                    userIds.add(user.getUserId());
                }
                // The followAll task is not returned; the caller holds only the recommendation
                // task, and followAll was given the handler directly.
                followAll(userIds, handler);
            }

            @Override
            public void onError(Throwable e) {
                if (handler != null) {
                    handler.onError(e);
                }
            }
        });
    }

    /**
     * Mirror of followAll for user.unfollow_all; success is always Boolean true.
     */
    public final ResolverTask unfollowAll(List<String> userIds, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(context, "user.unfollow_all", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object o) {
                if (handler != null) {
                    handler.onSuccess(true);
                }
            }
        });
        task.execute("user_ids", userIds);
        return task;
    }

    /**
     * pager must not be null: its offset and limit are read without a check, unlike getFollowings.
     */
    public final ResolverTask getFollowers(String userId, BeatPager pager, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(context, "user.get_followers", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object o) {
                Bundle bundle = (Bundle) o;
                // getInt yields 0 when "total_count" is missing, so the Pair's count can be 0
                // while the page still holds users.
                int total = bundle.getInt("total_count");
                List<UserContent> page = bundle.getParcelableArrayList("users");
                handler.onSuccess(Pair.create(Integer.valueOf(total), page));
            }
        });
        // Arguments are built as an alternating key/value list, e.g. user "u1" with offset 20 and
        // limit 10 becomes ["user_id", "u1", "offset", 20, "limit", 10] before toArray spreads it
        // into execute.
        List<Object> args = new ArrayList<>();
        args.add("user_id");
        args.add(userId);
        args.add("offset");
        args.add(pager.offset);
        args.add("limit");
        args.add(pager.limit);
        task.execute(args.toArray());
        return task;
    }

    public final ResolverTask getFollowings(String userId, BeatPager pager, boolean useCaches, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(context, "user.get_followings", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object o) {
                Bundle bundle = (Bundle) o;
                List<UserContent> users = bundle.getParcelableArrayList("users");
                int count = bundle.getInt("total_count");
                // A missing "users" list goes through this BundleResultHandler's own onError
                // instead of reaching the handler as a success.
                if (users == null) {
                    onError(new RuntimeException("getFollowings() return false"));
                } else {
                    handler.onSuccess(Pair.create(Integer.valueOf(count), users));
                }
            }
        });
        List<Object> args = new ArrayList<>();
        args.add("user_id");
        args.add(userId);
        args.add("use_caches");
        args.add(useCaches);
        // Without a pager the offset and limit pairs are left out, so only user_id and use_caches
        // are sent.
        if (pager != null)
        {
            args.add("offset");
            args.add(pager.offset);
            args.add("limit");
            args.add(pager.limit);
        }
        task.execute(args.toArray());
        return task;
    }

    public final ResolverTask getRecommendUsers(final AlbumListWithTotalCountResultHandler handler) {
        // Results collect in a fresh RecommendInnerClass per call, so each call's list starts
        // empty and holds only this reply's users.
        final RecommendInnerClass rc = new RecommendInnerClass();
        ResolverTask task = new ResolverTask(context, "user.get_recommend_users", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object o) {
                Bundle bundle = (Bundle) o;
                rc.totalUsersCount = bundle.getInt("total_count");
                rc.totalUsers.addAll(bundle.<UserContent>getParcelableArrayList("users"));
                // The Pair is (total_count, list); followAllUsers casts to exactly this shape. If
                // total_count is absent the count is 0.
                handler.onSuccess(Pair.create(rc.totalUsersCount, rc.totalUsers));
            }
        });
        task.execute();
        return task;
    }

    public final ResolverTask getRecommendUsersByFacebookIds(List<String> facebookIds, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(context, "user.get_recommend_users_by_facebook_ids", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object o) {
                Bundle bundle = (Bundle) o;
                List<UserContent> recommendedUsers = bundle.getParcelableArrayList("users");
                // drop users whose id has already been seen
                Set<String> userIdSet = new HashSet<String>();
                // Keeps the first user for each id and removes later repeats through the iterator,
                // which avoids a ConcurrentModificationException; ids [a, b, a, c] leave users a,
                // b, c in their original order.
                Iterator<UserContent> usersIt = recommendedUsers.iterator();
                while (usersIt.hasNext()) {
                    UserContent user = usersIt.next();
                    if (userIdSet.contains(user.getUserId())) {
                        usersIt.remove();
                    }
                    // Adding after the check is what lets a second sighting match; re-adding an id
                    // already present leaves the set unchanged.
                    userIdSet.add(user.getUserId());
                }
                userIdSet.clear();
                // total_count is passed through unchanged, so after duplicates are dropped it can
                // exceed the list's size, e.g. 4 with 3 users.
                handler.onSuccess(Pair.create(bundle.getInt("total_count"), recommendedUsers));
            }
        });
        task.execute("facebook_ids", facebookIds);
        return task;
    }

    /**
     * Reads the current user synchronously first; with none, the handler gets an error at once and
     * no upload starts.
     */
    public final void setUserPicture(InputStream src, long length, String mimeType, AlbumListWithTotalCountResultHandler handler) {
        UserContent user = getCurrentUser();
        if (user == null) {
            handler.onError(new RuntimeException("currentUser not found"));
            return;
        }
        // The UserService upload is passed with a SetPictureCallback, 180 and two progress string
        // resources; when that callback completes, it refreshes the current user, and
        // RefreshResultHandler then reports the upload result to handler.
        BeatApp.thens(
                new UserService(this.context).setUserPicture(user.getUserId(), src, length, mimeType),
                new SetPictureCallback(this, handler),
                180,
                R.string.common_saving_progress_title,
                R.string.common_saving_progress_body
        );
    }

    /**
     * Takes a VoidResultHandler, so success carries no value; the whole UserContent is sent under
     * "user".
     */
    public final ResolverTask updateUser(final UserContent user, final VoidResultHandler handler) {
        ResolverTask task = new ResolverTask(context, "user.update_user", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object o) {
                if (handler != null) {
                    handler.onSuccess();
                }
            }
        });
        task.execute("user", user);
        return task;
    }

    /**
     * Runs with no handler and returns nothing; success does nothing and onBundleError returns
     * true for every error.
     */
    public final void clear() {
        ResolverTask task = new ResolverTask(context, "user.clear", null, new BundleResultHandler() {
            @Override
            public void onSuccess(Object o) {
            }

            @Override
            public boolean onBundleError(Throwable e) {
                return true;
            }
        });
        task.execute();
    }

    /**
     * Passes null params, not an empty Bundle as the other synchronous calls do; a missing reply
     * or "result" key yields false.
     */
    public final boolean isAuthenticatedSync() {
        Bundle bundle = callSync("user.is_authenticated", null);
        if (bundle != null && bundle.containsKey("result")) {
            return bundle.getBoolean("result");
        }
        return false;
    }

    /**
     * The only task here that overrides requireOnSuccess, returning true; success forwards
     * "result", which is false when absent.
     */
    public final ResolverTask isAuthenticated(final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(context, "user.is_authenticated", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object o) {
                Bundle bundle = (Bundle) o;
                if (handler != null) {
                    handler.onSuccess(bundle.getBoolean("result"));
                }
            }

            @Override
            public boolean requireOnSuccess() {
                return true;
            }
        });
        task.execute();
        return task;
    }

    /**
     * Sends gender and forwards the "url" string, which is null when the reply has no such key.
     */
    public final ResolverTask getDefaultUserPicture(String gender, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(context, "user.get_default_user_picture", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object o) {
                Bundle bundle = (Bundle) o;
                String url = bundle.getString("url");
                handler.onSuccess(url);
            }
        });
        task.execute("gender", gender);
        return task;
    }

    /**
     * Packs one reply value into a one-entry map; a missing value becomes 0 because getInt
     * defaults to 0.
     */
    public final ResolverTask getQuestStatus(final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(context, "user.get_quest_status", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object o) {
                Bundle bundle = (Bundle) o;
                Map<String, Integer> map = new HashMap<String, Integer>();
                map.put("remain_hearts_on_google_play_review", bundle.getInt("remain_hearts_on_google_play_review"));
                if (handler != null) {
                    handler.onSuccess(map);
                }
            }
        });
        task.execute();
        return task;
    }

    /**
     * Success carries the "complete" flag, which is false when the reply lacks it.
     */
    public final ResolverTask blockUser(String userId, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(context, "user.block_user", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object o) {
                Bundle bundle = (Bundle) o;
                boolean complete = bundle.getBoolean("complete");
                if (handler != null) {
                    handler.onSuccess(complete);
                }
            }
        });
        task.execute("user_id", userId);
        return task;
    }

    /**
     * Same as blockUser, against user.un_block_user.
     */
    public final ResolverTask unBlockUser(String userId, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(context, "user.un_block_user", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object o) {
                Bundle bundle = (Bundle) o;
                boolean complete = bundle.getBoolean("complete");
                if (handler != null) {
                    handler.onSuccess(complete);
                }
            }
        });
        task.execute("user_id", userId);
        return task;
    }

    /**
     * Takes no arguments and forwards the "users" list, null if absent.
     */
    public final ResolverTask getBlocks(final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(context, "user.get_blocks", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object o) {
                Bundle bundle = (Bundle) o;
                List<UserContent> users = bundle.getParcelableArrayList("users");
                if (handler != null) {
                    handler.onSuccess(users);
                }
            }
        });
        task.execute();
        return task;
    }

    /**
     * Pages by page number rather than offset; the list is forwarded without a total count.
     */
    public final ResolverTask getFeaturedUsers(int page, boolean showAll, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(context, "user.get_featured_users", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object o) {
                Bundle bundle = (Bundle) o;
                List users = bundle.getParcelableArrayList("users");
                if (handler != null) {
                    handler.onSuccess(users);
                }
            }
        });
        task.execute(
                "page", page,
                "show_all", showAll
        );
        return task;
    }

    /**
     * A reply without an "invitation" key is reported through handler.onError with a null
     * Throwable rather than as a success.
     */
    public final ResolverTask makeInvitation(final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(context, "user.make_invitation", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object o) {
                Bundle bundle = (Bundle) o;
                if (bundle == null || !bundle.containsKey("invitation")) {
                    handler.onError(null);
                    return;
                }
                Invitation invitation = bundle.getParcelable("invitation");
                if (handler != null) {
                    handler.onSuccess(invitation);
                }
            }
        });
        task.execute();
        return task;
    }

    /**
     * Pages by page and per_page and returns a Pair of total_count and users, like getFollowers
     * but with page numbers instead of offset and limit.
     */
    public final ResolverTask getFansOfArtist(String artistId, int page, int perPage, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(context, "user.get_fans_of_artist", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object o) {
                Bundle bundle = (Bundle) o;
                List<UserContent> users = bundle.getParcelableArrayList("users");
                int totalCount = bundle.getInt("total_count");
                if (handler != null) {
                    handler.onSuccess(Pair.create(Integer.valueOf(totalCount), users));
                }
            }
        });
        task.execute(
                "artist_id", artistId,
                "page", page,
                "per_page", perPage);
        return task;
    }

    /**
     * Same as getFansOfArtist, keyed by album_id.
     */
    public final ResolverTask getAlbumLikers(String albumId, int page, int perPage, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(context, "user.get_album_likers", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object o) {
                Bundle bundle = (Bundle) o;
                List<UserContent> users = bundle.getParcelableArrayList("users");
                int totalCount = bundle.getInt("total_count");
                if (handler != null) {
                    handler.onSuccess(Pair.create(Integer.valueOf(totalCount), users));
                }
            }
        });
        task.execute(
                "album_id", albumId,
                "page", page,
                "per_page", perPage);
        return task;
    }

    /**
     * The trackKey goes out as "track_id", and the total comes from "total_size" rather than
     * "total_count"; a missing total becomes 0.
     */
    public final ResolverTask getStarredUsers(String trackKey, int page, int perPage, final AlbumListWithTotalCountResultHandler handler) {
        ResolverTask task = new ResolverTask(context, "user.get_starred_users", handler, new BundleResultHandler() {
            @Override
            public void onSuccess(Object o) {
                Bundle bundle = (Bundle) o;
                List<UserContent> users = bundle.getParcelableArrayList("users");
                int totalCount = bundle.getInt("total_size");
                if (handler != null) {
                    handler.onSuccess(Pair.create(totalCount, users));
                }
            }
        });
        task.execute(
                "track_id", trackKey,
                "page", page,
                "per_page", perPage);
        return task;
    }

    /**
     * Per-call holder captured by getRecommendUsers' callback; as an inner class, each instance
     * also keeps a reference to its UserResolver.
     */
    final class RecommendInnerClass {
        int totalUsersCount;
        List<UserContent> totalUsers = new ArrayList<UserContent>();

        RecommendInnerClass() {
            new ArrayList<>();
        }
    }
}
