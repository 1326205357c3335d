/*
 * Fills the header's recommended-friends list with at most three users and then rebuilds its rows.
 * The first result, a pair of a count and a user list, contributes up to two users. A follow-up
 * featured-users request for page 1 then tops the shared header.featuredList up to three. Whether
 * the follow-up succeeds or fails, the rows in header.recommendedFriendsList are rebuilt from
 * featuredList, and header.setFindFriendsVisibility() then picks between the list and the
 * find-friends button. If the first request fails, the follow-up asks for up to three featured
 * users instead, and header.currentUser must be set before any rows are built.
 */
package com.valrelor.beat.friend;

import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.widgets.BeatFollowButton;
import com.valrelor.beat.widgets.ProfileImageView;

import java.util.List;

final class FeaturedPairResultHandler
    implements BaseResolver.AlbumListWithTotalCountResultHandler {

    /**
     * Header whose featuredList, recommendedFriendsList, context and currentUser this handler
     * reads and changes; only the reference is stored, so every change lands on the header itself.
     */
    private FriendsActivityHeaderView header;

    FeaturedPairResultHandler(FriendsActivityHeaderView header) {
        this.header = header;
    }

    @Override
    public final void onSuccess(Object value) {
        // The outer result is expected as a Pair of a count (first) and the users (second); a
        // value that is not a Pair throws ClassCastException here.
        Pair<Integer, List<UserContent>> v = (Pair<Integer, List<UserContent>>) value;
        if(v != null && v.second != null) {
            // Takes the smallest of 2, the reported count and the list length. For example, first
            // = 5 with 4 users adds 2, first = 1 adds 1, and first = 0 adds none; users already in
            // featuredList stay because this appends.
            this.header.featuredList.addAll(v.second.subList(0, Math.min(Math.min(2, v.first), v.second.size())));
        }

        // Slots left out of three: an empty list plus 2 added gives 1. If featuredList already
        // held more than three users, this is negative, nothing below runs and the rows are not
        // rebuilt here.
        final int featuredNum = 3 - this.header.featuredList.size();

        //fetch more if need
        if(featuredNum >= 0) {
            // if featuredNum < 0 then exception
            UserResolver.create(this.header.context).getFeaturedUsers(1, false, new BaseResolver.AlbumListWithTotalCountResultHandler() {

                // Runs when the top-up request succeeds: it appends at most featuredNum users and
                // then redraws every row.
                @Override
                public void onSuccess(Object value) {
                    // Unlike the outer result, this one arrives as a plain List rather than a
                    // Pair.
                    List<UserContent> features = (List<UserContent>) value;
                    if(features != null) {
                        // Takes min(featuredNum, size): with featuredNum = 1 and 10 featured
                        // users, only the first is added; with featuredNum = 0, none is.
                        List<UserContent> sub = features.subList(0, Math.min(featuredNum, features.size()));
                        FeaturedPairResultHandler.this.header.featuredList.addAll(sub);
                    }

                    // Existing rows are cleared first, so a repeated callback does not stack
                    // duplicate rows.
                    FeaturedPairResultHandler.this.header.recommendedFriendsList.removeAllViews();
                    if (FeaturedPairResultHandler.this.header.featuredList != null) {
                        for (int i = 0; i < FeaturedPairResultHandler.this.header.featuredList.size(); i++) {
                            UserContent user = FeaturedPairResultHandler.this.header.featuredList.get(i);
                            // The row is inflated without a parent, so only the addView call below
                            // attaches it.
                            View view = LayoutInflater.from(FeaturedPairResultHandler.this.header.context).inflate(R.layout.user_list_item_view, null);

                            ProfileImageView picture = (ProfileImageView) view.findViewById(R.id.profile_photo);
                            picture.setUser(user);

                            TextView name = (TextView) view.findViewById(R.id.name);
                            name.setText(user.getName());

                            TextView description = (TextView) view.findViewById(R.id.description);
                            String descriptionStr = user.getDescription();
                            // A null or empty description hides that line, so the row shrinks
                            // instead of showing a blank.
                            if (TextUtils.isEmpty(descriptionStr)) {
                                description.setVisibility(View.GONE);
                            } else {
                                description.setVisibility(View.VISIBLE);
                                description.setText(descriptionStr);
                            }
                            BeatFollowButton follow = (BeatFollowButton) view.findViewById(R.id.btn_follow);
                            // The follow button is hidden on the signed-in user's own row; each
                            // featured user's getUserId() must be non-null for this comparison.
                            if (!user.getUserId().equals(FeaturedPairResultHandler.this.header.currentUser.getUserId())) {
                                follow.setTargetUser(user);
                                follow.setVisibility(View.VISIBLE);
                            } else {
                                follow.setVisibility(View.GONE);
                            }
                            // Only the final row gets the bottom-rounded background; the other
                            // rows keep the layout's default.
                            if (i == FeaturedPairResultHandler.this.header.featuredList.size() - 1)
                                view.setBackgroundResource(R.drawable.rounded_corner_ffffff_bottom);

                            FeaturedPairResultHandler.this.header.recommendedFriendsList.addView(view);
                        }
                    }

                    // This runs after the rows are rebuilt, so the container or find-friends
                    // button matches the final list size.
                    FeaturedPairResultHandler.this.header.setFindFriendsVisibility();
                }

                // After a failed top-up, the rows are still rebuilt from whatever featuredList
                // holds, such as the up to two users from the first result.
                @Override
                public void onError(Throwable e) {
                    FeaturedPairResultHandler.this.header.recommendedFriendsList.removeAllViews();
                    if (FeaturedPairResultHandler.this.header.featuredList != null) {
                        for (int i = 0; i < FeaturedPairResultHandler.this.header.featuredList.size(); i++) {
                            UserContent user = FeaturedPairResultHandler.this.header.featuredList.get(i);
                            View view = LayoutInflater.from(FeaturedPairResultHandler.this.header.context).inflate(R.layout.user_list_item_view, null);

                            ProfileImageView picture = (ProfileImageView) view.findViewById(R.id.profile_photo);
                            picture.setUser(user);

                            TextView name = (TextView) view.findViewById(R.id.name);
                            name.setText(user.getName());

                            TextView description = (TextView) view.findViewById(R.id.description);
                            String descriptionStr = user.getDescription();
                            if (TextUtils.isEmpty(descriptionStr)) {
                                description.setVisibility(View.GONE);
                            } else {
                                description.setVisibility(View.VISIBLE);
                                description.setText(descriptionStr);
                            }
                            BeatFollowButton follow = (BeatFollowButton) view.findViewById(R.id.btn_follow);
                            if (!user.getUserId().equals(FeaturedPairResultHandler.this.header.currentUser.getUserId())) {
                                follow.setTargetUser(user);
                                follow.setVisibility(View.VISIBLE);
                            } else {
                                follow.setVisibility(View.GONE);
                            }
                            if (i == FeaturedPairResultHandler.this.header.featuredList.size() - 1)
                                view.setBackgroundResource(R.drawable.rounded_corner_ffffff_bottom);

                            FeaturedPairResultHandler.this.header.recommendedFriendsList.addView(view);
                        }
                    }

                    FeaturedPairResultHandler.this.header.setFindFriendsVisibility();
                }

            });
        }
    }

    /**
     * When the first request fails, nothing has been added here, so up to three featured users are
     * requested directly.
     */
    @Override
    public final void onError(Throwable e){
        // This is fixed at three, so the check below is always true.
        final int featuredNum = 3;

        //fetch more if need
        if(featuredNum >= 0) {
            // if featuredNum < 0 then exception
            UserResolver.create(this.header.context).getFeaturedUsers(1, false, new BaseResolver.AlbumListWithTotalCountResultHandler() {

                // Handles the result the same way as the top-up in onSuccess: it appends up to
                // three users, rebuilds the rows and updates visibility.
                @Override
                public void onSuccess(Object value) {
                    List<UserContent> features = (List<UserContent>) value;
                    if(features != null) {
                        // For example, 10 featured users returned adds the first 3, and 2 returned
                        // adds both.
                        List<UserContent> sub = features.subList(0, Math.min(featuredNum, features.size()));
                        FeaturedPairResultHandler.this.header.featuredList.addAll(sub);
                    }

                    FeaturedPairResultHandler.this.header.recommendedFriendsList.removeAllViews();
                    if (FeaturedPairResultHandler.this.header.featuredList != null) {
                        for (int i = 0; i < FeaturedPairResultHandler.this.header.featuredList.size(); i++) {
                            UserContent user = FeaturedPairResultHandler.this.header.featuredList.get(i);
                            View view = LayoutInflater.from(FeaturedPairResultHandler.this.header.context).inflate(R.layout.user_list_item_view, null);

                            ProfileImageView picture = (ProfileImageView) view.findViewById(R.id.profile_photo);
                            picture.setUser(user);

                            TextView name = (TextView) view.findViewById(R.id.name);
                            name.setText(user.getName());

                            TextView description = (TextView) view.findViewById(R.id.description);
                            String descriptionStr = user.getDescription();
                            if (TextUtils.isEmpty(descriptionStr)) {
                                description.setVisibility(View.GONE);
                            } else {
                                description.setVisibility(View.VISIBLE);
                                description.setText(descriptionStr);
                            }
                            BeatFollowButton follow = (BeatFollowButton) view.findViewById(R.id.btn_follow);
                            if (!user.getUserId().equals(FeaturedPairResultHandler.this.header.currentUser.getUserId())) {
                                follow.setTargetUser(user);
                                follow.setVisibility(View.VISIBLE);
                            } else {
                                follow.setVisibility(View.GONE);
                            }
                            if (i == FeaturedPairResultHandler.this.header.featuredList.size() - 1)
                                view.setBackgroundResource(R.drawable.rounded_corner_ffffff_bottom);

                            FeaturedPairResultHandler.this.header.recommendedFriendsList.addView(view);
                        }
                    }

                    FeaturedPairResultHandler.this.header.setFindFriendsVisibility();
                }

                // Both requests failed, so the rows are rebuilt from featuredList as it stands,
                // which is empty unless earlier calls filled it.
                @Override
                public void onError(Throwable e) {
                    FeaturedPairResultHandler.this.header.recommendedFriendsList.removeAllViews();
                    if (FeaturedPairResultHandler.this.header.featuredList != null) {
                        for (int i = 0; i < FeaturedPairResultHandler.this.header.featuredList.size(); i++) {
                            UserContent user = FeaturedPairResultHandler.this.header.featuredList.get(i);
                            View view = LayoutInflater.from(FeaturedPairResultHandler.this.header.context).inflate(R.layout.user_list_item_view, null);

                            ProfileImageView picture = (ProfileImageView) view.findViewById(R.id.profile_photo);
                            picture.setUser(user);

                            TextView name = (TextView) view.findViewById(R.id.name);
                            name.setText(user.getName());

                            TextView description = (TextView) view.findViewById(R.id.description);
                            String descriptionStr = user.getDescription();
                            if (TextUtils.isEmpty(descriptionStr)) {
                                description.setVisibility(View.GONE);
                            } else {
                                description.setVisibility(View.VISIBLE);
                                description.setText(descriptionStr);
                            }
                            BeatFollowButton follow = (BeatFollowButton) view.findViewById(R.id.btn_follow);
                            // Applies the same self check as the other row builders: the current
                            // user's own row gets no follow button.
                            if (!user.getUserId().equals(FeaturedPairResultHandler.this.header.currentUser.getUserId())) {
                                follow.setTargetUser(user);
                                follow.setVisibility(View.VISIBLE);
                            } else {
                                follow.setVisibility(View.GONE);
                            }
                            if (i == FeaturedPairResultHandler.this.header.featuredList.size() - 1)
                                view.setBackgroundResource(R.drawable.rounded_corner_ffffff_bottom);

                            FeaturedPairResultHandler.this.header.recommendedFriendsList.addView(view);
                        }
                    }

                    // With an empty list this shows btnFindFriends and hides the recommended
                    // container.
                    FeaturedPairResultHandler.this.header.setFindFriendsVisibility();
                }

            });
        }
    }
}
