/*
 * Keeps one app-wide progress dialog, with no title, in static fields. isRequested blocks a second
 * show until dismiss is called, and dismiss clears the flag whether or not a dialog is showing.
 * show does nothing for a null activity or one without a window.
 */
package com.valrelor.beat.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.valrelor.beat.R;

/**
 * Progress dialog를 띄우는 클래스
 */
public final class Progress {
    private static Dialog progress;
    /**
     * Set only after show() succeeds; a failed show resets it, so a later call can try again.
     */
    private static boolean isRequested = false;

    public static void show(final Activity activity) {
        if (activity == null || activity.getWindow() == null) {
            return;
        }
        if (isRequested) {
            return;
        }

        try {
            View layout = activity.getLayoutInflater().inflate(R.layout.dialog_progress, null);
            progress = new Dialog(activity);
            progress.getWindow().setBackgroundDrawableResource(R.drawable.transparent_background);
            progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
            progress.setContentView(layout);
            // Touches outside the dialog do not close it; dismiss() does.
            progress.setCanceledOnTouchOutside(false);
            progress.show();
            isRequested = true;
        } catch (Exception ex) {
            isRequested = false;
            Log.e("Progress", "showAlbum()", ex);
        }
    }

    public static void dismiss() {
        isRequested = false;
        try {
            if (progress != null && progress.isShowing()) {
                progress.dismiss();
                progress = null;
            }

        } catch (Exception ex) {
            Log.e("Progress", "dismiss()", ex);
        }
    }
}
