package com.valrelor.beat.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;

/**
 * What Beat Crew membership gives, with a close button.
 */
public class AboutBeatCrewDialog extends BeatDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.BlackToolbarTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_about_beat_crew, container, false);
        view.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    public static AboutBeatCrewDialog showDialog(BeatActivity activity, String tag) {
        return AboutBeatDialogFragment.show(activity, new AboutBeatCrewDialog(), tag);
    }
}
