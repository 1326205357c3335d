/*
 * Supplies the users the owner follows, fetching 25 per page. The base fragment must set owner
 * before the first call.
 */
package com.valrelor.beat.fragments;

import com.valrelor.beat.api.BeatPager;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;

public class FollowingListFragment extends FollowListFragment {
    @Override
    protected final void getUserList(int page, BaseResolver.AlbumListWithTotalCountResultHandler handler) {
        assert owner != null;
        BeatPager pager;

        // The offset is page*25, so page 1 begins at user 25.
        pager = new BeatPager(page * 25, 25);
        UserResolver.create(getActivity()).getFollowings(owner.getUserId(), pager, false, handler);
    }

}
