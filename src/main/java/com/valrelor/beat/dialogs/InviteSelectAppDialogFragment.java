package com.valrelor.beat.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.helpers.InvitationHelper;

/**
 * Shows the invitation message (already on the clipboard) and lets the user pick the app to send
 * it with: KakaoTalk, Band, Facebook or any other app.
 */
public class InviteSelectAppDialogFragment extends BeatDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.BlackToolbarTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_invite_select_app, container, false);
        TextView txtMessage = (TextView) view.findViewById(R.id.txt_message);
        txtMessage.setText(getArguments() == null ? null : getArguments().getString("message"));
        bind(view, R.id.btn_kakao, InvitationHelper.Method.KAKAO);
        bind(view, R.id.btn_band, InvitationHelper.Method.BAND);
        bind(view, R.id.btn_fb, InvitationHelper.Method.FB);
        bind(view, R.id.btn_other, InvitationHelper.Method.DEFAULT);
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    private void bind(View root, int id, final InvitationHelper.Method method) {
        root.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() == null) {
                    return;
                }
                if (!InvitationHelper.isAppInstalled(getActivity(), method)) {
                    InvitationHelper.askInstallSNS(getActivity(), method);
                    return;
                }
                InvitationHelper.sendInvitationMessage(getActivity(), method);
                dismiss();
            }
        });
    }

    public static InviteSelectAppDialogFragment showDialog(BeatActivity activity, String message, String tag) {
        InviteSelectAppDialogFragment dialog = new InviteSelectAppDialogFragment();
        Bundle b = new Bundle();
        b.putString("message", message);
        dialog.setArguments(b);
        return AboutBeatDialogFragment.show(activity, dialog, tag);
    }
}
