package com.valrelor.beat.dialogs;

import android.app.AlertDialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.valrelor.beat.activities.BeatActivity;

/**
 * State of the "sync my music" dialog: the activity it shows on, its progress bar and start
 * button, and the shown dialog. The start button's SyncStartClickListener runs the sync.
 */
public class SyncDialog {
    public final BeatActivity activity;
    public ProgressBar progressBar;
    public TextView startButton;
    public AlertDialog dialog;

    public SyncDialog(BeatActivity activity) {
        this.activity = activity;
    }
}
