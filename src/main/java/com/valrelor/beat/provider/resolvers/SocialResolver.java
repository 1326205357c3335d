/*
 * Asks the remote service behind BaseResolver for Facebook app links: a share link fetched
 * synchronously with the object type and id as parameters, and an invite link fetched by an
 * asynchronous ResolverTask. Instances are built through create, which attaches the Context that
 * both calls rely on.
 */
package com.valrelor.beat.provider.resolvers;

import android.content.Context;
import android.os.Bundle;

import com.valrelor.beat.api.model.FbAppInviteLink;
import com.valrelor.beat.api.model.FbAppShareLink;

public final class SocialResolver extends BaseResolver {
    protected SocialResolver() {
    }

    public static SocialResolver create(Context context) {
        SocialResolver resolver = new SocialResolver();
        resolver.setContext(context);
        return resolver;
    }

    public static SocialResolver i(Context context) {
        return create(context);
    }

    /**
     * Blocks the calling thread until callSync returns, and returns null when no bundle comes back
     * or the bundle has no app_link parcelable.
     */
    public final FbAppShareLink getFacebookAppShareLinkSync(String objectType, String objectId) {
        Bundle parameters = new Bundle();
        parameters.putString("object_type", objectType);
        parameters.putString("object_id", objectId);
        Bundle returnBundle = callSync("social.get_facebook_app_share_link", parameters);
        FbAppShareLink link = null;
        if (returnBundle != null && returnBundle.getParcelable("app_link") != null) {
            link = (FbAppShareLink) returnBundle.getParcelable("app_link");
        }
        return link;
    }

    public final BaseResolver.ResolverTask getFacebookAppInviteLink(final BaseResolver.AlbumListWithTotalCountResultHandler handler) {
        BaseResolver.ResolverTask task = new BaseResolver.ResolverTask(getContext(), "social.get_facebook_app_invite_link", handler,
                new BaseResolver.BundleResultHandler() {
                    @Override
                    public final void onSuccess(Object object) {
                        FbAppInviteLink inviteLink;
                        Bundle bundle = (Bundle) object;
                        // A missing bundle or missing app_link key is reported as an error with a
                        // null cause, not as a success with a null link.
                        if (bundle == null || !bundle.containsKey("app_link")) {
                            handler.onError(null);
                            return;
                        }
                        inviteLink = (FbAppInviteLink) bundle.getParcelable("app_link");
                        handler.onSuccess(inviteLink);
                    }

                    @Override
                    public final void onError(Throwable e) {
                        super.onError(e);
                    }
                });
        // The task is started here before it is returned, so callers get a task that is already
        // running and must not execute it again.
        task.execute();
        return task;
    }
}
