/*
 * Shows a one-question survey built from an Enquete passed in the fragment arguments and reports
 * exposure and answers through EnqueteHelper. show() adds the fragment, onCreate reads the parcel
 * back, and onCreateView wires the helper listeners, shows the rating step and sends EXPOSE
 * feedback. A rating change darkens the OK button. OK with a high rating goes straight to
 * setDialogFinishMode, while a lower rating first switches to a text step whose last button
 * finishes. Finishing sends RESPOND and shows a thank-you view that closes on touch or after one
 * second, and onPause cancels that timer and closes the dialog.
 */
package com.valrelor.beat.dialogs;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.api.model.Enquete;
import com.valrelor.beat.api.services.EnqueteService;
import com.valrelor.beat.helpers.EnqueteHelper;
import com.valrelor.beat.widgets.BeatEnqueteRatingBar;

public final class EnqueteDialog extends BeatDialogFragment {

    /**
     * These views are package-private because the listener classes in this package read and change
     * them directly (rating, title, icon, buttons).
     */
    TextView mainTitle;
    TextView descTitle;
    ImageView topIcon;
    BeatEnqueteRatingBar beatEnqueteRatingBar;
    EditText enqueteEditTextView;
    TextView firstOkButton;
    private View firstNoButton;
    View firstButtonContainer;

    /**
     * One instance per created view, so onPause can remove exactly the callback that
     * setDialogFinishMode posted.
     */
    private Runnable autoDismissRunnable;
    View lastButton;
    private View bottomContainer;

    private Enquete enquete;
    private View rootView;

    /**
     * A null enquete shows nothing. commitAllowingStateLoss lets the add run even after the
     * activity saved its state; any exception from the transaction is caught and ignored, so the
     * dialog simply does not appear.
     */
    public static void show(@NonNull FragmentActivity activity, @Nullable Enquete enquete) {
        if (enquete != null) {
            EnqueteDialog enqueteDialog = new EnqueteDialog();
            Bundle args = new Bundle();
            args.putParcelable("enquete", enquete);
            enqueteDialog.setArguments(args);
            try {
                activity.getSupportFragmentManager().beginTransaction().add(enqueteDialog, "enquete_dialog").commitAllowingStateLoss();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.BlackToolbarTheme);
        Bundle args = getArguments();
        // show() always sets the arguments; without the key, enquete stays null.
        if (args.containsKey("enquete")) {
            enquete = args.getParcelable("enquete");
        }
    }

    @Override
    @SuppressWarnings(value = "deprecation")
    @NonNull
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature must be requested before content is set, and the transparent
        // background lets the layout's own shape show instead of the default frame.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public final void onStart() {
        super.onStart();

        if (getDialog() != null) {
            Window window = getDialog().getWindow();
            WindowManager.LayoutParams wp = window.getAttributes();
            // Set in onStart because the dialog window exists by then; 0.8 dims most of what is
            // behind the dialog.
            wp.dimAmount = 0.8f;
            wp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            window.setAttributes(wp);
            window.setWindowAnimations(R.style.FadeDialogWindowAnimation);
        }
    }

    @Nullable
    @Override
    public final View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.dialog_enquete, container, true);
        topIcon = (ImageView) rootView.findViewById(R.id.dialog_enquete_icon);
        mainTitle = (TextView) rootView.findViewById(R.id.dialog_enquete_main_title);
        descTitle = (TextView) rootView.findViewById(R.id.dialog_enquete_main_desc);
        beatEnqueteRatingBar = (BeatEnqueteRatingBar) rootView.findViewById(R.id.dialog_enquete_rating_bar);
        enqueteEditTextView = (EditText) rootView.findViewById(R.id.dialog_enquete_message);
        bottomContainer = rootView.findViewById(R.id.dialog_enquete_bottom_container);
        firstButtonContainer = rootView.findViewById(R.id.dialog_enquete_bottom_fist_button_container);
        firstNoButton = rootView.findViewById(R.id.dialog_enquete_bottom_first_negative_button);
        firstOkButton = (TextView) rootView.findViewById(R.id.dialog_enquete_bottom_fisrt_positive_button);
        lastButton = rootView.findViewById(R.id.dialog_enquete_bottom_last_button);

        // Each helper listener keeps this dialog and acts on its package-private views, so they
        // must be attached after the views above are found.
        beatEnqueteRatingBar.setExternalRatingBarChangeListener(new RatingChangeListener(this));
        firstNoButton.setOnClickListener(new DismissClickListener(this));
        firstOkButton.setOnClickListener(new ThankYouClickListener(this));
        lastButton.setOnClickListener(new FinishClickListener(this));

        autoDismissRunnable = new AutoDismissTask(this);

        if (enquete == null) {
            dismiss();
        }


        // Initial rating step: rating bar and the first button pair visible, message field and
        // last button hidden.
        topIcon.setImageResource(R.drawable.icon_appraisal);
        mainTitle.setText(enquete.getMainQuestion());
        descTitle.setText(enquete.getSubQuestion());
        beatEnqueteRatingBar.setVisibility(View.VISIBLE);
        enqueteEditTextView.setVisibility(View.GONE);
        firstButtonContainer.setVisibility(View.VISIBLE);
        lastButton.setVisibility(View.GONE);


        // EXPOSE carries rating -1 and no text, recording only that the survey was shown; it is
        // sent each time the view is created.
        EnqueteHelper.getInstance().sendFeedback(EnqueteService.FEEDBACK_TYPE.EXPOSE, enquete.getId(), -1, null);
        return rootView;
    }

    /**
     * Reached from FinishClickListener, or from ThankYouClickListener when the rating is 4 or
     * more; in that second path the hidden message field is sent as it stands, and its text is
     * passed as null only when getText returns null.
     */
    final void setDialogFinishMode() {
        EnqueteHelper.getInstance().sendFeedback(EnqueteService.FEEDBACK_TYPE.RESPOND, enquete.getId(), beatEnqueteRatingBar.currentRating, enqueteEditTextView.getText() == null ? null : enqueteEditTextView.getText().toString());
        topIcon.setImageResource(R.drawable.icon_complete);
        mainTitle.setText(getString(R.string.thank_you_for_response));
        descTitle.setVisibility(View.INVISIBLE);
        beatEnqueteRatingBar.setVisibility(View.GONE);
        enqueteEditTextView.setVisibility(View.GONE);
        bottomContainer.setVisibility(View.GONE);
        // The thank-you view may be closed by back or outside touch, unlike the question steps.
        setCancelable(true);
        final EnqueteDialog dialog = this;
        // Any touch on the root closes the dialog; returning false leaves the event unconsumed.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                dialog.dismiss();
                return false;
            }
        });
        // Auto-closes after 1000 ms unless a touch or onPause closes it first.
        rootView.postDelayed(autoDismissRunnable, 1000);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // The pending auto-dismiss is removed before dismissing so no delayed dismiss stays queued
        // on the view once the dialog is closed here.
        rootView.removeCallbacks(autoDismissRunnable);
        dismiss();
    }
}
