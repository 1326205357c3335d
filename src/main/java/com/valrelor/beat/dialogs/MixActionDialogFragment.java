/*
 * Shows a frameless dialog with a transparent background, an icon, a message and a tappable action
 * text, built through a static factory that packs its inputs into the fragment's argument Bundle.
 * onCreate reads those arguments back into fields, onCreateView inflates the layout and fills it
 * from them, and onStart sets the window animation. Touching the outer area closes the dialog, and
 * tapping the action text closes it and then calls the listener. The listener is kept in a plain
 * field, not in the Bundle. The public factory always passes a null mix and a false error flag, so
 * it always shows the good icon.
 */
package com.valrelor.beat.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.provider.contents.MixContent;

public class MixActionDialogFragment extends BeatDialogFragment {
    private MixContent mix;
    private String message;
    private String action;
    private boolean error;

    private LinearLayout outside;
    private RelativeLayout contentContainer;

    private ImageView imgIcon;
    private TextView txtMessage;
    private TextView txtAction;

    /**
     * Returns the shown fragment, or null when showing it failed, so callers must check the result
     * before using it.
     */
    public static MixActionDialogFragment showDialog(FragmentActivity activity, String message, String action, String tag, OnDialogButtonClickListener listener) {
        return showDialog(activity, null, message, action, false, tag, listener);
    }

    private static MixActionDialogFragment showDialog(
            FragmentActivity activity,
            MixContent mix,
            String message,
            String action,
            boolean error,
            String tag,
            OnDialogButtonClickListener listener) {

        MixActionDialogFragment dialog = new MixActionDialogFragment();
        Bundle args = new Bundle();
        args.putParcelable("mix", mix);
        args.putString("message", message);
        args.putString("action", action);
        args.putBoolean("error", error);
        dialog.setArguments(args);
        // The listener lives only on this instance. A fragment that the system recreates from its
        // arguments has a null listener, which is why the click handler checks it.
        dialog.listener = listener;
        try {
            dialog.show(activity.getSupportFragmentManager(), tag);
        } catch (IllegalStateException e) {
            // show() throws IllegalStateException if it is called after the activity's state is
            // saved. In that case nothing is shown and the caller gets null.
            dialog = null;
        }
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar);

        Bundle args = getArguments();
        // Fails fast when the fragment was built without the factory, since every field below
        // comes from these arguments.
        if (args == null) throw new RuntimeException(MixActionDialogFragment.class.getSimpleName() + " not setArguments()");
        mix = args.getParcelable("mix");
        error = args.getBoolean("error");
        message = args.getString("message");
        action = args.getString("action");
        assert(message != null || mix != null);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent background, so only the inflated layout is visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.layout_import_mix_dialog, container, false);

        outside = (LinearLayout) v.findViewById(R.id.outside);
        contentContainer = (RelativeLayout) v.findViewById(R.id.content_container);
        imgIcon = (ImageView) v.findViewById(R.id.img_icon);
        txtMessage = (TextView) v.findViewById(R.id.txt_message);
        txtAction = (TextView) v.findViewById(R.id.txt_action);

        // error chooses the bad icon. For example, an error of false shows icon_toast_good.
        imgIcon.setImageResource(error ? R.drawable.icon_toast_bad : R.drawable.icon_toast_good);
        txtMessage.setText(message);
        txtAction.setText(action);

        // Only ACTION_DOWN dismisses, so the first touch on the outer area closes the dialog.
        // Returning false leaves the event unconsumed for any other handlers.
        outside.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dismiss();
                        break;
                }
                return false;
            }
        });
        // Swallow clicks on the content so they don't reach the outside area
        contentContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        txtAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before the callback runs, so the listener acts after the
                // dialog has started closing.
                dismiss();
                if (listener != null) {
                    listener.onClick();
                }
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onStart() {
        super.onStart();
        // getDialog() can be null, so the animation is applied only when a dialog window exists.
        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.SlowDialogWindowAnimation);
        }
    }

    /**
     * super is not called here, so nothing is added to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    /**
     * Set by the factory and read in the action click handler. It may be null.
     */
    OnDialogButtonClickListener listener;

    public interface OnDialogButtonClickListener {
        public void onClick();
    }
}
