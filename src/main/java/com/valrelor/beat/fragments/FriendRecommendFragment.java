/*
 * Builds the friend-recommendation screen on top of FollowListFragment. It adds a header with rows
 * that open friend search or a Facebook or Twitter link screen, a short featured-users list with
 * paged "see more" loading, and a follow-all button. getListHeader inflates and wires that header
 * and starts the featured-user load. It hands the header to its caller only after the
 * linked-services check returns. getUserList feeds the inherited list with recommended users,
 * sometimes merged with the user's Facebook friends found on the service, and drops anyone already
 * in userList. loadData and the event handlers rerun the linked-services check and switch between
 * the empty view and the follow-all button.
 */
package com.valrelor.beat.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.adapters.UserListAdapter;
import com.valrelor.beat.api.services.SocialService;
import com.valrelor.beat.booth.BoothActivity;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.widgets.BeatAlertDialog;
import com.valrelor.beat.widgets.BeatSectionHeader;
import com.valrelor.beat.widgets.SeeMoreButton;
import com.valrelor.beat.widgets.StaticListView;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FriendRecommendFragment extends FollowListFragment {
    /**
     * Intent action read by SnsFriendsActivity.onStart; the Facebook and Twitter click handlers
     * set it just before starting that activity, so it must hold a value before the activity
     * starts.
     */
    private static String SERVICE_RES_ID;
    BeatActivity activity;
    private UserListAdapter adapter;
    private StaticListView lvStars;
    private SeeMoreButton btnSeeMore;
    private BeatSectionHeader featuredSection;
    private View emailView;
    private View nameView;
    /**
     * Next page to request when "see more" is clicked. It starts at 1 because the header shows
     * only the first three users of page 1, so the first click fetches page 1 again and appends
     * the rest.
     */
    private int featuredPage = 1;
    private Button followAllButton;
    private View emptyFriendsView;
    /**
     * Holds the first three or fewer featured users that the adapter is built with.
     */
    List<UserContent> featuredList = new ArrayList<>();
    View fbDividerView, facebookView, twDividerView, twitterView;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        fragment = 2;
        // The host activity must be a BeatActivity; the reference is kept for the header, the
        // dialogs and the resolvers.
        activity = (BeatActivity) getActivity();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        return view;
    }

    @Override
    protected void getListHeader(final GetListHeaderResultHandler handler) {
        // The header is inflated with no parent because the caller receives it through
        // handler.onSuccess and attaches it itself.
        final View recommendListHeaderView = LayoutInflater.from(activity).inflate(R.layout.invite_friends_header_view, null);

        recommendListHeaderView.findViewById(R.id.recommend_header_email_divider);
        emailView = recommendListHeaderView.findViewById(R.id.recommend_header_email);
        recommendListHeaderView.findViewById(R.id.recommend_header_name_divider);
        nameView = recommendListHeaderView.findViewById(R.id.recommend_header_name);
        fbDividerView = recommendListHeaderView.findViewById(R.id.recommend_header_fb_divider);
        facebookView = recommendListHeaderView.findViewById(R.id.recommend_header_facebook);
        twitterView = recommendListHeaderView.findViewById(R.id.recommend_header_twitter);
        twDividerView = recommendListHeaderView.findViewById(R.id.recommend_header_tw_divider);

        featuredSection = (BeatSectionHeader) recommendListHeaderView.findViewById(R.id.featured_section);
        lvStars = (StaticListView) recommendListHeaderView.findViewById(R.id.lv_stars);
        btnSeeMore = (SeeMoreButton) recommendListHeaderView.findViewById(R.id.btn_see_more_item);
        followAllButton = (Button) recommendListHeaderView.findViewById(R.id.btn_follow_all_toggle);
        emptyFriendsView = recommendListHeaderView.findViewById(R.id.empty_view_find_friends);

        // The email row and the name row both open the find-friend view, passing 0 and 1 to
        // showFindFriend respectively.
        emailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFindFriend(0);
            }
        });
        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFindFriend(1);
            }
        });
        facebookView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static is set before startActivity so that SnsFriendsActivity reads this
                // action in its onStart.
                SERVICE_RES_ID = "com.valrelor.beat.sns.link.FACEBOOK";
                startActivity(new Intent(activity, SnsFriendsActivity.class));
            }
        });
        twitterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SERVICE_RES_ID = "com.valrelor.beat.sns.link.TWITTER";
                startActivity(new Intent(activity, SnsFriendsActivity.class));
            }
        });

        // Featured List (lv_stars)
        lvStars.setItemClickable(true);
        lvStars.setFooterDividerEnabled(false);
        lvStars.setOnItemClickListener(new StaticListView.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // adapter exists only after the first featured load succeeds, so a click before
                // then does nothing.
                if (adapter != null) {
                    UserContent userContent = adapter.getItem(position);
                    BoothActivity.start(activity, userContent.getUserId());
                }
            }
        });

        btnSeeMore.setOnSeeMoreButtonClickListener(new SeeMoreButton.OnClickListener() {
            @Override
            public void onSeeMoreButtonClick() {
                // The loading state is cleared in both the success and the error callback.
                btnSeeMore.setLoading(true);

                final UserResolver userResolver = UserResolver.i(activity);
                userResolver.getFeaturedUsers(featuredPage, false, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                    @SuppressWarnings("unchecked")
                    @Override
                    public void onSuccess(Object result) {
                        List<UserContent> users = (List<UserContent>) result;
                        btnSeeMore.setLoading(false);
                        // A null or empty page means there are no more users, so the button is
                        // hidden.
                        if (users == null || users.size() == 0) {
                            btnSeeMore.setVisibility(View.GONE);
                        } else {
                            // The first page's first three users are already shown
                            adapter.addItems(featuredPage == 1 ? users.subList(3, users.size()) : users);
                            // A page of fewer than ten users is taken as the last page and hides
                            // the button, while a full page advances featuredPage. Example: a
                            // first click that gets 10 users on page 1 appends the 7 at indices 3
                            // to 9 and sets featuredPage to 2.
                            if (users.size() < 10) {
                                btnSeeMore.setVisibility(View.GONE);
                            } else {
                                featuredPage++;
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        btnSeeMore.setLoading(false);
                    }
                });
            }

            @Override
            public void onCloseButtonClick() {
            }
        });

        // Follow all button
        followAllButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() is checked at click time because the fragment can be detached by
                // then; the local variable shadows the field.
                if (getActivity() != null) {
                    final FragmentActivity activity = getActivity();
                    BeatAlertDialog.Builder builder = new BeatAlertDialog.Builder(activity);
                    builder.setTitle(R.string.follow_all);
                    builder.setMessage(R.string.confirm_follow_all);
                    builder.setNegativeButton(getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    builder.setNeutralButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Runs after the neutral (yes) button is pressed. On success the
                            // inherited list is reloaded through loadData, and errors are ignored.
                            UserResolver userResolver = UserResolver.i(activity);
                            userResolver.followAllUsers(new BaseResolver.AlbumListWithTotalCountResultHandler() {
                                @Override
                                public void onSuccess(Object result) {
                                    loadData();
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                }
                            });
                        }
                    });
                    builder.show();
                }
            }
        });

        // 1. Load Featured Lists
        final UserResolver userResolver = UserResolver.i(activity);
        // Featured users are fetched once, when the header is built. This callback can return
        // after the header has been handed to the caller, and it updates the header views in
        // place.
        userResolver.getFeaturedUsers(1, false, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(Object result) {
                List<UserContent> users = (List<UserContent>) result;
                // The section, the list and the see-more button are all hidden when nothing comes
                // back or currentUser is null, since the adapter is built with currentUser.
                if (users == null || users.size() == 0 || currentUser == null) {
                    featuredSection.setVisibility(View.GONE);
                    lvStars.setVisibility(View.GONE);
                    btnSeeMore.setVisibility(View.GONE);
                } else {
                    if (activity != null) {
                        // Only the first three users are shown. With 10 users, indices 0 to 2 are
                        // shown and see-more is made visible; with 2 users both are shown and
                        // see-more is hidden; with exactly 3, the button keeps its current
                        // visibility.
                        featuredList = users.subList(0, Math.min(users.size(), 3));

                        adapter = new UserListAdapter(activity, currentUser, featuredList, 1);
                        lvStars.setAdapter(adapter);

                        if (users.size() > 3) {
                            btnSeeMore.setVisibility(View.VISIBLE);
                        } else if (users.size() < 3) {
                            btnSeeMore.setVisibility(View.GONE);
                        }
                    }

                }
            }

            @Override
            public void onError(Throwable e) {
            }
        });

        // 2. Check linked services
        SocialService linkService = new SocialService(activity);
        // The Facebook row is hidden when the publish_actions permission is granted, whatever the
        // linked-services list holds. The Twitter row is hidden when that list contains "twitter".
        BeatApp.getInstance().then(linkService.getAll(), new CompleteCallback() {
            @SuppressWarnings("unchecked")
            @Override
            protected void onSuccess(Object result) {
                List<String> linkedServices = (List<String>) result;
                if (BeatApp.fbPermissionGranted("publish_actions") && fbDividerView != null && facebookView != null) {
                    fbDividerView.setVisibility(View.GONE);
                    facebookView.setVisibility(View.GONE);
                }
                for (String s : linkedServices) {
                    if ("twitter".equals(s) && twDividerView != null && twitterView != null) {
                        twDividerView.setVisibility(View.GONE);
                        twitterView.setVisibility(View.GONE);
                    }
                }

                // The header is delivered only from this success callback, so the list header
                // appears after the linked-services request completes.
                handler.onSuccess(recommendListHeaderView);
            }
        });
    }

    /**
     * A finished SNS link triggers loadData, which reruns the linked-services check so that the
     * row of a newly linked service gets hidden.
     */
    public void onEventMainThread(Events.OnSnsLinkResult event) {
        loadData();
    }

    @Override
    protected void loadData() {
        // Reloads the inherited list first, then repeats the row-hiding check from getListHeader.
        // The view fields are null-checked because only getListHeader assigns them.
        super.loadData();
        SocialService linkService = new SocialService(getActivity());
        BeatApp.getInstance().then(linkService.getAll(), new CompleteCallback() {
            @SuppressWarnings("unchecked")
            @Override
            protected void onSuccess(Object result) {
                List<String> linkedServices = (List<String>) result;
                if (BeatApp.fbPermissionGranted("publish_actions") && fbDividerView != null && facebookView != null) {
                    fbDividerView.setVisibility(View.GONE);
                    facebookView.setVisibility(View.GONE);
                }
                for (String s : linkedServices) {
                    if ("twitter".equals(s) && twDividerView != null && twitterView != null) {
                        twDividerView.setVisibility(View.GONE);
                        twitterView.setVisibility(View.GONE);
                    }
                }
            }
        });
    }

    @Override
    protected void getUserList(int page, final BaseResolver.AlbumListWithTotalCountResultHandler handler) {
        // When the fragment has no activity, nothing is requested and handler is not called.
        final Activity activity = getActivity();
        if (activity != null) {
            final FriendRecommendFragment owner = this;
            UserResolver userResolver = UserResolver.i(activity);
            userResolver.getRecommendUsers(new BaseResolver.AlbumListWithTotalCountResultHandler() {
                @Override
                public void onSuccess(Object result) {
                    @SuppressWarnings("unchecked")
                    final Pair<Integer, List<UserContent>> pair = (Pair<Integer, List<UserContent>>) result;
                    // Facebook friends are added only while the inherited userList is empty and
                    // the user_friends permission is granted. Since userList is empty on this
                    // path, pair needs no getUniqueResult filtering here.
                    if (owner.userList.size() == 0 && BeatApp.fbPermissionGranted("user_friends")) {
                        AccessToken accessToken = AccessToken.getCurrentAccessToken();
                        if (accessToken != null) {
                            GraphRequest request = GraphRequest.newMyFriendsRequest(
                                    accessToken,
                                    new GraphRequest.GraphJSONArrayCallback() {
                                        @Override
                                        public void onCompleted(JSONArray jsonArray,
                                                                GraphResponse response) {
                                            // Each failure in the Graph request falls back to the
                                            // plain recommendations through handleResult. That
                                            // covers no response, an error, no JSON body, an empty
                                            // data array and a JSON error.
                                            if (response == null) {
                                                handleResult(handler, pair);
                                                return;
                                            }

                                            if (response.getError() != null) {
                                                Log.e("friendrecommendfragment", "Error on FriendRecommendFragment", response.getError().getException());
                                                handleResult(handler, pair);
                                            } else {
                                                JSONObject json = response.getJSONObject();
                                                if (json == null) {
                                                    Log.e("friendrecommendfragment", "GraphResponse.getJSONObject() == null");
                                                    handleResult(handler, pair);
                                                    return;
                                                }

                                                List<String> userIds = new ArrayList<>();
                                                try {
                                                    // Friend IDs come from the "id" field of each object
                                                    // in the response's "data" array.
                                                    JSONArray data = json.getJSONArray("data");
                                                    if (data != null && data.length() > 0) {
                                                        for (int i = 0; i < data.length(); i++) {
                                                            userIds.add(((JSONObject) data.get(i)).optString("id"));
                                                        }
                                                        if (userIds.size() > 0) {
                                                            UserResolver userResolver = UserResolver.i(owner.activity);
                                                            // The Facebook IDs are sent to the service to look
                                                            // up matching users, which are then filtered against
                                                            // userList before merging.
                                                            userResolver.getRecommendUsersByFacebookIds(userIds, new BaseResolver
                                                                    .AlbumListWithTotalCountResultHandler() {
                                                                @Override
                                                                public void onSuccess(Object result) {
                                                                    @SuppressWarnings("unchecked")
                                                                    Pair<Integer, List<UserContent>> pair2 =
                                                                            (Pair<Integer, List<UserContent>>) result;
                                                                    Pair<Integer, List<UserContent>> filteredPair2 = getUniqueResult(pair2);
                                                                    if (handler != null) {
                                                                        // When both results are missing, an error is
                                                                        // reported. When the recommendation list is missing
                                                                        // or empty, the Facebook users are passed through
                                                                        // alone. Otherwise the two lists are merged, or the
                                                                        // recommendations go on unchanged when no Facebook
                                                                        // users remain.
                                                                        if (pair == null && filteredPair2 == null) {
                                                                            handler.onError(null);
                                                                        } else if (pair == null || pair.second == null ||
                                                                                pair.second.size() <= 0) {
                                                                            handler.onSuccess(filteredPair2);
                                                                        } else {
                                                                            if (filteredPair2 != null && filteredPair2.second != null &&
                                                                                    filteredPair2.second.size() > 0) {
                                                                                // Merge Facebook friends into the recommendations without duplicates
                                                                                List<UserContent> recommendedUserContents = pair.second;
                                                                                List<UserContent> filteredUserContents = filteredPair2.second;
                                                                                // Recommendations whose ID matches a Facebook user
                                                                                // are removed first, and then the Facebook users are
                                                                                // appended, so each user appears once and Facebook
                                                                                // friends come last. Example: recommendations A, B,
                                                                                // C and Facebook users B, D give A, C, B, D with a
                                                                                // count of 4.
                                                                                Iterator<UserContent> sfIter = recommendedUserContents.iterator();
                                                                                while (sfIter.hasNext()) {
                                                                                    UserContent s = sfIter.next();
                                                                                    for (UserContent f : filteredUserContents) {
                                                                                        if (s.getUserId().equals(f.getUserId())) {
                                                                                            sfIter.remove();
                                                                                        }
                                                                                    }
                                                                                }

                                                                                recommendedUserContents.addAll(filteredUserContents);
                                                                                handleResult(handler, new Pair<>(
                                                                                        recommendedUserContents.size(), recommendedUserContents));
                                                                            } else {
                                                                                handler.onSuccess(pair);
                                                                            }
                                                                        }
                                                                    }
                                                                }

                                                                @Override
                                                                public void onError(Throwable e) {
                                                                    // A failed ID lookup still delivers the plain
                                                                    // recommendations.
                                                                    handleResult(handler, pair);
                                                                }
                                                            });
                                                        } else {
                                                            handleResult(handler, pair);
                                                        }
                                                    } else {
                                                        handleResult(handler, pair);
                                                    }
                                                } catch (JSONException ex) {
                                                    ex.printStackTrace();
                                                    handleResult(handler, pair);
                                                }
                                            }
                                        }
                                    });
                            request.executeAsync();
                        } else {
                            handleResult(handler, pair);
                        }
                    } else {
                        // Outside the Facebook path, recommendations already present in userList
                        // are removed before delivery.
                        handleResult(handler, getUniqueResult(pair));
                    }
                }

                @Override
                public void onError(Throwable throwable) {
                    handler.onError(throwable);
                }
            });
        }
    }

    /**
     * Removes in place from pair.second, through its iterator, each user whose ID matches one in
     * userList. It returns a new Pair whose first value is the remaining size, dropping the
     * original pair.first, or null when pair or its list is null. Example: 5 users of which 2 are
     * already listed give a Pair with count 3 and the same list, now holding the other 3.
     */
    public Pair<Integer, List<UserContent>> getUniqueResult(Pair<Integer, List<UserContent>> pair) {
        Pair<Integer, List<UserContent>> filteredPair = null;
        if (pair != null && pair.second != null) {
            List<UserContent> fUsers = pair.second;
            Iterator<UserContent> iter = fUsers.iterator();
            while (iter.hasNext()) {
                UserContent i = iter.next();
                for (UserContent c : userList) {
                    if (i.getUserId().equals(c.getUserId())) {
                        iter.remove();
                    }
                }
            }
            filteredPair = new Pair<>(fUsers.size(), fUsers);
        }
        return filteredPair;
    }

    /**
     * Reports an error with a null throwable when pair is null, or when its list is null and
     * userList is empty. Every other case, including an empty list, goes to onSuccess.
     */
    public void handleResult(BaseResolver.AlbumListWithTotalCountResultHandler handler, Pair<Integer, List<UserContent>> pair) {
        if (pair == null || (pair.second == null && userList != null && userList.size() <= 0)) {
            handler.onError(null);
        } else {
            handler.onSuccess(pair);
        }
    }

    /**
     * When no friends were loaded, the empty view is shown and follow-all is hidden, and the
     * reverse otherwise; a null event changes nothing.
     */
    public void onEventMainThread(Events.FriendsLoadedEvent e) {
        if (e != null) {
            if(e.friendsNum() <= 0) {
                emptyFriendsView.setVisibility(View.VISIBLE);
                followAllButton.setVisibility(View.GONE);
            } else {
                emptyFriendsView.setVisibility(View.GONE);
                followAllButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * On start it launches an intent whose action is SERVICE_RES_ID and finishes itself, so none
     * of its own screens stays behind.
     */
    public static class SnsFriendsActivity extends BeatActivity {
        @Override
        protected void onCreate(Bundle savedInstance) {
            super.onCreate(savedInstance);
        }

        @Override
        protected void onStart() {
            super.onStart();
            Intent intent = new Intent(SERVICE_RES_ID);
            startActivity(intent);
            finish();
        }
    }
}
