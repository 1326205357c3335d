package com.valrelor.beat.helpers;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.valrelor.beat.activities.LandingActivity;

/**
 * Opens the landing of a CPC ad: bpc links in the app, other links in the browser.
 */
public final class CPCHelper {
    /**
     * One hook, onSuccessLanding, called once landing succeeds.
     */
    public interface LandingCallback
    {
        public abstract void onSuccessLanding();
    }

    /**
     * Opens a bpc:// link through LandingActivity; any other link is left to the caller.
     */
    public static boolean handleBpcLanding(Context context, String url, LandingCallback callback) {
        if (TextUtils.isEmpty(url) || !url.startsWith("bpc")) {
            return false;
        }
        startLanding(context, LandingActivity.getLandingIntent(context, Uri.parse(url)), callback);
        return true;
    }

    public static void launchCpcLanding(Context context, String url, LandingCallback callback) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        if (!handleBpcLanding(context, url, callback)) {
            startLanding(context, new Intent(Intent.ACTION_VIEW, Uri.parse(url)), callback);
        }
    }

    // The callback hears of the landing only when an activity took the intent.
    private static void startLanding(Context context, Intent intent, LandingCallback callback) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            return;
        }
        if (callback != null) {
            callback.onSuccessLanding();
        }
    }
}
