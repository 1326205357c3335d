/*
 * Fetches Facebook share and invite links from SocialService and returns them in a Bundle under
 * "app_link", with "result" set to true. Each method blocks on the service future. When the call
 * fails, the stack trace is printed and the Bundle comes back without a "result" key, which
 * Bundle#getBoolean reads as false.
 */
package com.valrelor.beat.provider.providers;

import android.content.Context;
import android.os.Bundle;

import com.valrelor.beat.api.model.FbAppInviteLink;
import com.valrelor.beat.api.model.FbAppShareLink;
import com.valrelor.beat.api.services.SocialService;

import java.util.concurrent.ExecutionException;

public class SocialProvider extends BaseProvider {
    public static SocialProvider i(Context context) {
        return new SocialProvider(context);
    }

    /**
     * Leaves the context unset; only the Context constructor calls setContext.
     */
    @SuppressWarnings("unused")
    protected SocialProvider() {
    }

    public SocialProvider(Context context) {
        setContext(context);
    }

    public Bundle getFacebookAppShareLink(Bundle in) {
        Bundle out = new Bundle();
        String objectType = in.getString("object_type");
        String objectId = in.getString("object_id");
        try {
            FbAppShareLink appLink = new SocialService(context).getFacebookAppShareLink(objectType, objectId).get();
            out.putBoolean("result", true);
            out.putParcelable("app_link", appLink);
        } catch (InterruptedException e) {
            e.printStackTrace();
            // Sets the interrupt flag again after the blocking get() was interrupted, so callers
            // further up can still see the interruption.
            Thread.currentThread().interrupt();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return out;
    }

    public Bundle getFacebookAppInviteLink() {
        Bundle out = new Bundle();
        try {
            // Takes no input and otherwise follows the share-link flow; here an
            // InterruptedException is only printed.
            FbAppInviteLink appLink = new SocialService(context).getFacebookAppInviteLink().get();
            out.putBoolean("result", true);
            out.putParcelable("app_link", appLink);
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }
        return out;
    }
}
