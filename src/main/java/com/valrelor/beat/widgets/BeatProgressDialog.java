/*
 * A ProgressDialog in the app's style that swaps in its own content layout each time it is shown.
 * Its dismiss does nothing when the dialog is not showing, and it ignores the two listed
 * exceptions. Deferred is a Runnable that creates and shows such a dialog when run.
 */
package com.valrelor.beat.widgets;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.valrelor.beat.R;

public class BeatProgressDialog extends ProgressDialog {
    public BeatProgressDialog(final Context context) {
        super(context, R.style.BeatProgressDialog);
    }

    @Override
    public void show() {
        super.show();
        // Set after super.show(), so it replaces the content ProgressDialog builds while showing.
        setContentView(R.layout.widget_progress_dialog);
    }

    @Override
    public void dismiss() {
        try {
            if (isShowing()) {
                // The dialog is dismissed only while it shows, and the two exceptions below are
                // swallowed.
                super.dismiss();
            }
        } catch (IllegalArgumentException e) {
        } catch (IllegalStateException e) {
        }
    }

    public static class Deferred implements Runnable {
        public BeatProgressDialog dialog;
        public final Handler handler;
        private final Context context;
        public boolean cancelable;

        public Deferred(final Context context) {
            this.context = context;
            // The Handler binds to the constructing thread's looper, so posting this runnable to
            // it shows the dialog on that thread.
            this.handler = new Handler();
        }

        @Override
        public void run() {
            dialog = new BeatProgressDialog(context);
            dialog.setCancelable(cancelable);
            dialog.show();
        }
    }
}
