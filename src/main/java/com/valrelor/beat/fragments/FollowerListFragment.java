/*
 * Supplies the followers of the owner chosen by the base fragment, fetching 25 users per page.
 */
package com.valrelor.beat.fragments;

import com.valrelor.beat.api.BeatPager;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;

public final class FollowerListFragment extends FollowListFragment {
    @Override
    protected final void getUserList(int page, BaseResolver.AlbumListWithTotalCountResultHandler handler) {
        BeatPager pager;
        // Page n starts at offset n*25, so page 2 covers users 50 to 74.
        pager = new BeatPager(page * 25, 25);

        UserResolver.create(getActivity()).getFollowers(owner.getUserId(), pager, handler);
    }
}
