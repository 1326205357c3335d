/*
 * Fills the episodes dialog's curator header from the loaded user: profile image, name, follow
 * target, and the description, which is hidden when empty. Errors are ignored, leaving the header
 * as laid out.
 */
package com.valrelor.beat.dialogs;

import android.text.TextUtils;
import android.view.View;

import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;

final class UserInfoCallback implements BaseResolver.AlbumListWithTotalCountResultHandler {
    private EpisodesDialogFragment fragment;

    UserInfoCallback(EpisodesDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess(Object o) {
        UserContent user = (UserContent) o;
        fragment.ivProfile.setUser(user);
        fragment.txtCuratedBy.setText(user.getName());
        // TextUtils.isEmpty treats null and a zero-length description alike, so either hides the
        // view.
        if (!TextUtils.isEmpty(user.getDescription())) {
            fragment.txtDescription.setText(user.getDescription());
        } else {
            fragment.txtDescription.setVisibility(View.GONE);
        }
        fragment.btnFollow.setTargetUser(user);
    }

    @Override
    public final void onError(Throwable e) {
    }
}
