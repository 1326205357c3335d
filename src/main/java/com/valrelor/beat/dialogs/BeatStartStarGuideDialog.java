package com.valrelor.beat.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;

/**
 * Guide shown on the Beat Start channel after a star: what starring tracks does, with a button
 * that closes it.
 */
public class BeatStartStarGuideDialog extends BeatDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_FRAME, R.style.BlackToolbarTheme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_beat_start_star_guide, container, false);
        view.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        return view;
    }

    public static BeatStartStarGuideDialog createDialog(BeatActivity activity, String tag) {
        return AboutBeatDialogFragment.show(activity, new BeatStartStarGuideDialog(), tag);
    }
}
