/*
 * Opens the app invite dialog once an invite link request returns a link with an app link URL,
 * using that link's URL and preview image. On success and on error alike, it first dismisses the
 * progress dialog it was given.
 */
package com.valrelor.beat.helpers;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.valrelor.beat.api.model.FbAppInviteLink;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.widgets.BeatProgressDialog;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

public final class FbInviteHandler implements BaseResolver.AlbumListWithTotalCountResultHandler {

    private BeatProgressDialog progressDialog;
    private Context context;

    public FbInviteHandler(BeatProgressDialog progressDialog, Context context) {
        this.progressDialog = progressDialog;
        this.context = context;
    }

    @Override
    public final void onSuccess(Object data) {
        // The resolver hands over an untyped result, so anything other than an FbAppInviteLink or
        // null makes this cast throw ClassCastException.
        FbAppInviteLink fbInviteLink = (FbAppInviteLink) data;
        // Dismissed before the check so the spinner closes even when no usable link comes back.
        if (progressDialog != null) progressDialog.dismiss();
        if (fbInviteLink != null && !TextUtils.isEmpty(fbInviteLink.getAppLinkUrl())) {
            AppInviteContent appInviteContent = new AppInviteContent.Builder()
                .setPreviewImageUrl(fbInviteLink.getPreviewImageUrl())
                .setApplinkUrl(fbInviteLink.getAppLinkUrl())
                .build();

            // The context must be an Activity, or this cast throws.
            AppInviteDialog.show((Activity) context, appInviteContent);
        }
    }

    @Override
    public final void onError(Throwable error) {
        // A failure is only logged; the user sees nothing beyond the progress dialog closing.
        Log.e("InvitationHelper", "Error on publishFBInviteMessage()", error);
        if (progressDialog != null) progressDialog.dismiss();
    }
}
