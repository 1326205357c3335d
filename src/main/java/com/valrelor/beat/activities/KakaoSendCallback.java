/*
 * Second step of sharing a mix. After MixResolver.getMix returns the mix, it requests
 * invitation-sharing data for its id and hands that result to KakaoSharingCallback. That callback
 * reads this object's sender, link, package name and package info to build the link. If the mix
 * cannot be fetched, a get-mix failure toast is shown.
 */
package com.valrelor.beat.activities;

import android.content.pm.PackageInfo;

import com.valrelor.beat.R;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.utils.KakaoLink;
import com.valrelor.beat.widgets.BeatToastDialog;

final class KakaoSendCallback implements BaseResolver.AlbumListWithTotalCountResultHandler {
    final BeatOrderActivity activity;
    final KakaoLink kakaoLink;
    final String packageName;
    final PackageInfo packageInfo;
    final UserContent sender;

    KakaoSendCallback(BeatOrderActivity activity, UserContent sender, KakaoLink kakaoLink, String packageName, PackageInfo packageInfo) {
        this.activity = activity;
        this.sender = sender;
        this.kakaoLink = kakaoLink;
        this.packageName = packageName;
        this.packageInfo = packageInfo;
    }

    @Override
    public final void onSuccess(Object result) {
        // The result is cast to MixContent, so the resolver must deliver that type to this
        // handler.
        MixResolver.i(activity).sendInvitationSharing(sender, ((MixContent) result).getId(), null, "lch_pc10free", new KakaoSharingCallback(this));
    }

    @Override
    public final void onError(Throwable throwable) {
        BeatToastDialog.showError(activity.getString(R.string.get_mix_failed));
    }
}
