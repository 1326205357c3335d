/*
 * Asks the user to verify their age before something continues: callers subclass it with onSuccess
 * and onCancel and call showDialog. The fragment actually added is a Shown, which forwards both
 * callbacks to the caller, and the caller is also stored on the activity's adultVerifyDialog
 * field. The verify button starts AdultVerificationActivity with request code 19 and dismisses the
 * dialog. The close button dismisses it and cancels. A result for request code 19 becomes
 * onSuccess on RESULT_OK and onCancel otherwise.
 */
package com.valrelor.beat.widgets;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.activities.AdultVerificationActivity;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.dialogs.BeatDialogFragment;

public abstract class AdultVerifyDialog extends BeatDialogFragment {
    /**
     * Used by the verify click to start the activity; set by showDialog and again in onCreate.
     */
    private BeatActivity activity;

    abstract public void onSuccess();
    abstract public void onCancel();

    public final void showDialog(BeatActivity activity) {
        this.activity = activity;
        activity.adultVerifyDialog = this;

        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // An older fragment under the "adult" tag is detached first; the Shown below is added with
        // no tag.
        if (fm.findFragmentByTag("adult") != null) {
            ft.detach(fm.findFragmentByTag("adult"));
        }

        // Support 28 adds only public static fragment classes, and callers subclass this one
        // anonymously: a Shown is added in its place and hands the close on to this caller.
        ft.add(new Shown(this), null);

        // If the commit throws IllegalStateException, the dialog is simply not shown and neither
        // callback runs.
        try {
            ft.commitAllowingStateLoss();
        } catch (IllegalStateException ignored) {
            // skip the error.
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // getDialog is null when the fragment is used without a dialog; otherwise the window
        // behind is dimmed to 0.4.
        if(getDialog() != null) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams wlmp = window.getAttributes();

            wlmp.dimAmount = 0.4f;
            wlmp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(wlmp);
            window.setWindowAnimations(R.style.PopUpDialogWindowAnimation);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is removed before any content is set, and the transparent background
        // lets the layout draw its own frame.
        dialog.requestWindowFeature( Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog made again on a recreated activity has that new activity.
        activity = (BeatActivity) getActivity();
        setStyle(STYLE_NO_FRAME, R.style.BlackToolbarTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_adult_verify, container, true);

        TextView txtVerifyTitle = (TextView) view.findViewById(R.id.txt_adult_verify_title);
        View btnCloseDialog = view.findViewById(R.id.btn_close_dialog);
        View btnVerifyAdult = view.findViewById(R.id.btn_verify_adult);

        txtVerifyTitle.setText(Html.fromHtml(getString(R.string.dialog_adult_verification_title)));

        btnVerifyAdult.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, AdultVerificationActivity.class);
                // The request code must match the 19 checked in onActivityResult; the result goes
                // to the activity, which holds the caller.
                activity.startActivityForResult(intent, 19);
                dismiss();
            }
        });

        btnCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before onCancel, so the caller's cancel code runs with
                // the dialog already closing.
                dismiss();
                onCancel();
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored; any result other than RESULT_OK, including a back
        // press, counts as a cancel.
        if(19 == requestCode) {
            if(resultCode == Activity.RESULT_OK) {
                onSuccess();
            } else {
                onCancel();
            }
        }
    }

    /** The fragment that is shown for a caller's dialog; the caller gets onSuccess and onCancel. */
    public static final class Shown extends AdultVerifyDialog {
        private final AdultVerifyDialog caller;

        /** Made by the fragment manager when the activity is recreated; the caller is gone then. */
        public Shown() {
            // With a null caller, onSuccess and onCancel do nothing.
            this.caller = null;
        }

        Shown(AdultVerifyDialog caller) {
            // Copies the caller's activity so the verify button works; onCreate then replaces it
            // with getActivity.
            this.caller = caller;
            ((AdultVerifyDialog) this).activity = caller.activity;
        }

        @Override public void onSuccess() { if (caller != null) caller.onSuccess(); }
        @Override public void onCancel() { if (caller != null) caller.onCancel(); }
    }
}
