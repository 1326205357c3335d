package com.valrelor.beat.dialogs;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;

/**
 * "About Beat": what the service is, with the installed app version, and a close button.
 */
public class AboutBeatDialogFragment extends BeatDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.BlackToolbarTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_about_beat, container, false);
        TextView txtVersion = (TextView) view.findViewById(R.id.txt_version);
        txtVersion.setText(BeatApp.getInstance().getVersionString());
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    public static AboutBeatDialogFragment showDialog(BeatActivity activity, String tag) {
        return show(activity, new AboutBeatDialogFragment(), tag);
    }

    /** Replaces any fragment under tag with dialog, on the back stack. */
    static <T extends BeatDialogFragment> T show(BeatActivity activity, T dialog, String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();
        if (fm.findFragmentByTag(tag) != null) {
            transaction.remove(fm.findFragmentByTag(tag));
        }
        transaction.addToBackStack(null);
        dialog.show(transaction, tag);
        return dialog;
    }
}
