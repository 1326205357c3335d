// Stand-in for the YouTube Android Player API (never on Maven Central): why the player could not be set up,
// with the dialog button handler (mangled name a_2) that opens the fix-up screen.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;

public enum YouTubeInitializationResult {
    SUCCESS, INTERNAL_ERROR, UNKNOWN_ERROR, SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED, SERVICE_DISABLED,
    SERVICE_INVALID, ERROR_CONNECTING_TO_SERVICE, CLIENT_LIBRARY_UPDATE_REQUIRED, NETWORK_ERROR, DEVELOPER_KEY_INVALID,
    INVALID_APPLICATION_SIGNATURE;

    /** Starts the given fix-up intent for a result when the dialog button is pressed. */
    public static final class a_2 implements DialogInterface.OnClickListener {
        private final Activity activity;
        private final Intent intent;
        private final int requestCode;

        public a_2(Activity activity, Intent intent, int requestCode) {
            this.activity = activity;
            this.intent = intent;
            this.requestCode = requestCode;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            try {
                if (intent != null) activity.startActivityForResult(intent, requestCode);
            } catch (ActivityNotFoundException ignored) {
            }
            dialog.dismiss();
        }
    }
}
