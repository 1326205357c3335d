/*
 * Takes a fetched invitation, copies its message to the clipboard and shows an alert naming what
 * was copied. For the FB method, pressing OK then requests a Facebook app invite link through
 * SocialResolver behind a cancelable progress dialog. The result goes to FbInviteHandler, and an
 * event is posted asking the play head to hide.
 */
package com.valrelor.beat.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.Invitation;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.provider.resolvers.SocialResolver;
import com.valrelor.beat.utils.BeatUtil;
import com.valrelor.beat.widgets.BeatAlertDialog;
import com.valrelor.beat.widgets.BeatProgressDialog;
import com.facebook.share.widget.AppInviteDialog;

import de.greenrobot.event.EventBus;

public final class InvitationCopyCallback extends CompleteCallback {
    final Context context;
    final InvitationHelper.Method tool;

    public InvitationCopyCallback(Context context, InvitationHelper.Method tool) {
        this.context = context;
        this.tool = tool;
    }

    @Override
    protected final void onSuccess(Object data) {
        Invitation invite = (Invitation) data;
        // Nothing is copied or shown when the invitation or its message is missing.
        if (invite == null || TextUtils.isEmpty(invite.getInviteMessage())) return;
        BeatUtil.copyToClipboard(invite.getInviteMessage());
        BeatAlertDialog.Builder builder = new BeatAlertDialog.Builder(context);
        // Only LINK gets the link wording; every other method, FB included, gets the FB wording.
        int messageId = (tool == InvitationHelper.Method.LINK) ? R.string.invite_link_copied : R.string.invite_fb_copied;

        builder.setMessage(messageId).setNeutralButton(R.string.exit_ok, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialog, final int position) {
                if (dialog != null) dialog.dismiss();
                if (tool == InvitationHelper.Method.FB) {
                    Context ctx = context;
                    // When the invite dialog cannot be shown, no link is requested, but the hide
                    // event below is still posted.
                    if (AppInviteDialog.canShow()) {
                        // This dialog goes to FbInviteHandler, which dismisses it on success or
                        // error.
                        BeatProgressDialog progressDialog = new BeatProgressDialog(ctx);
                        progressDialog.setCancelable(true);
                        progressDialog.show();
                        SocialResolver.i(ctx).getFacebookAppInviteLink(new FbInviteHandler(progressDialog, ctx));
                    }
                    EventBus.getDefault().post(new Events.PlayHeadHideEvent(true));
                }
            }
        });
        builder.show();
    }
}
