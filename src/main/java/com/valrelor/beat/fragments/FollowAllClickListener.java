/*
 * Click handler that follows every user in the fragment's list with one request, then reloads the
 * list from page 0 and closes the dialog. The reload and the close happen whether the request
 * succeeds or fails.
 */
package com.valrelor.beat.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;

import java.util.ArrayList;
import java.util.List;

final class FollowAllClickListener implements DialogInterface.OnClickListener {
    final FollowListFragment self;

    FollowAllClickListener(FollowListFragment self, Context context) {
        this.self = self;
        this.context = context;
    }

    private Context context;

    @Override
    public void onClick(final DialogInterface dialog, int which) {
        // With no users loaded, nothing is sent and the dialog closes at once.
        if (self.userList == null || self.userList.size() <= 0) {
            dialog.dismiss();
            return;
        }
        List<String> userIds = new ArrayList<String>();
        for (UserContent user : self.userList) {
            // Null users and users with an empty id are skipped.
            if (user != null && !TextUtils.isEmpty(user.getUserId())) {
                userIds.add(user.getUserId());
            }
        }
        // If no user has an id, no request is sent and the dialog stays open.
        if (userIds.size() <= 0) {
            return;
        }
        // Both callbacks restart paging from page 0, so the list is fetched again whatever the
        // outcome.
        UserResolver.create(context).followAll(userIds, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override
            public void onSuccess(Object result) {
                self.loadData();
                dialog.dismiss();
            }

            @Override
            public void onError(Throwable error) {
                self.loadData();
                dialog.dismiss();
            }
        });
    }
}
