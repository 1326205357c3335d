package com.valrelor.beat.dialogs;

import android.content.DialogInterface;
import android.support.v4.app.DialogFragment;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.helpers.ga.GAStateMachine;

import java.util.concurrent.Future;

/**
 * Base of the app's dialogs: a support DialogFragment that tells an optional listener when it
 * shows and when it is dismissed.
 */
public class BeatDialogFragment extends DialogFragment {

    /** GA screen-path state of this screen; set by the screens that report to GA. */
    public GAStateMachine gaState;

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

    /** Hands the future's result (or failure) to callback on the main thread; see BeatApp.then. */
    public <T> Future<T> then(Future<T> future, CompleteCallable callback) {
        return BeatApp.getInstance().then(future, callback);
    }

    /** Runs the future without waiting for its result. */
    public <T> Future<T> then(Future<T> future) {
        return BeatApp.getInstance().then(future, null);
    }
}
