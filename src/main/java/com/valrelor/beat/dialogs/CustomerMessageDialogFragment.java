package com.valrelor.beat.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.api.services.CustomerMessageService;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.widgets.BeatToastDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * A message from the user to customer service: a reply address and the text, sent with a type
 * ("default", "track", "device_slot", "deactivate") and, for a track, its id. onConfirmListener
 * runs after the message was accepted.
 */
public class CustomerMessageDialogFragment extends BeatDialogFragment {

    /** Runs once the message was sent; not kept across recreation. */
    public View.OnClickListener onConfirmListener;

    private String type;
    private String title;
    private String trackId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.BlackToolbarTheme);
        Bundle bundle = getArguments();
        if (bundle != null) {
            type = bundle.getString("type");
            title = bundle.getString("title");
            trackId = bundle.getString("track_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_customer_message, container, false);
        final EditText editEmail = (EditText) view.findViewById(R.id.edit_email);
        final EditText editMessage = (EditText) view.findViewById(R.id.edit_message);

        UserContent user = UserResolver.i(BeatApp.getInstance()).getCurrentUser();
        if (user != null && !TextUtils.isEmpty(user.getEmail())) {
            editEmail.setText(user.getEmail());
        }
        if (!TextUtils.isEmpty(title)) {
            editMessage.setText(title);
        }

        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        view.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String email = editEmail.getText().toString().trim();
                String message = editMessage.getText().toString().trim();
                if (TextUtils.isEmpty(email) || TextUtils.isEmpty(message)) {
                    BeatToastDialog.showError(R.string.customer_message_empty);
                    return;
                }
                Map<String, Object> extra = null;
                if (trackId != null) {
                    extra = new HashMap<String, Object>();
                    extra.put("track_id", trackId);
                }
                v.setEnabled(false);
                BeatApp.getInstance().then(new CustomerMessageService(BeatApp.getInstance()).send(email, type, message, extra),
                        new CompleteCallable<Boolean>() {
                            @Override
                            public void onComplete(Boolean sent, Throwable error) {
                                v.setEnabled(true);
                                if (error != null || sent == null || !sent) {
                                    BeatToastDialog.showError(R.string.customer_message_failed);
                                    return;
                                }
                                BeatToastDialog.showToast(R.string.customer_message_sent);
                                if (isAdded()) {
                                    dismiss();
                                }
                                if (onConfirmListener != null) {
                                    onConfirmListener.onClick(v);
                                }
                            }
                        });
            }
        });
        return view;
    }

    public static CustomerMessageDialogFragment showDialog(BeatActivity activity) {
        return showDialog(activity, "default", null, null);
    }

    public static CustomerMessageDialogFragment showDialog(BeatActivity activity, String type, String title, TrackContent track) {
        CustomerMessageDialogFragment dialog = new CustomerMessageDialogFragment();
        Bundle b = new Bundle();
        b.putString("type", type);
        b.putString("title", title);
        if (track != null) {
            b.putString("track_id", track.getId());
        }
        dialog.setArguments(b);
        return AboutBeatDialogFragment.show(activity, dialog, "customer_message");
    }
}
