package com.valrelor.beat.dialogs;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

/**
 * Base of the app's dialogs: a support DialogFragment that tells an optional listener when it
 * shows and when it is dismissed.
 */
public class BeatDialogFragment extends DialogFragment {

    /** Set by the code that shows the dialog; not kept across recreation. */
    public OnDialogStateChangeListener listener;

    @Override
    public void onStart() {
        super.onStart();
        if (listener != null) {
            listener.onShow();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (listener != null) {
            listener.onDismiss();
        }
    }

    public interface OnDialogStateChangeListener {
        void onShow();

        void onDismiss();
    }
}
