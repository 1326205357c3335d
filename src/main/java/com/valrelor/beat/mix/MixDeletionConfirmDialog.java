/*
 * Confirmation dialog for deleting a mix: OK dismisses it and reports to the registered
 * OnConfirmListener whether the checkbox to also delete downloaded tracks was ticked. The checkbox
 * appears only when at least one given track has local audio, and its label shows how many
 * distinct track ids do.
 */
package com.valrelor.beat.mix;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.CheckBox;

import com.valrelor.beat.R;
import com.valrelor.beat.dialogs.BeatDialogFragment;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.widgets.BeatAlertDialog;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class MixDeletionConfirmDialog extends BeatDialogFragment {

    public interface OnConfirmListener {
        void onConfirmed(boolean deleteLocalTracks);
    }

    /**
     * Only the values are read; each one is checked for local audio.
     */
    private final Map<String, TrackContent> tracks;
    /**
     * Set through setOnConfirmListener; while it is null, OK only dismisses and logs a warning.
     */
    private OnConfirmListener listener;

    /**
     * For the system's re-creation only: the tracks and the listener are not kept, so such a dialog
     * closes itself in onCreate.
     */
    public MixDeletionConfirmDialog() {
        this(Collections.<String, TrackContent>emptyMap());
    }

    public MixDeletionConfirmDialog(Map<String, TrackContent> tracks) {
        this.tracks = tracks;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity();
        // Created even when it is never shown; an unshown checkbox stays unchecked, so OK then
        // reports false.
        final CheckBox checkbox = new CheckBox(context);
        BeatAlertDialog.Builder builder = new BeatAlertDialog.Builder(context);
        builder.setMessage(R.string.dialog_delete_mix);
        builder.setTitle(R.string.menu_delete_mix);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (listener == null) {
                    Log.w("beat.delete.mix.dialog", "OnConfirmListener is not set");
                } else {
                    listener.onConfirmed(checkbox.isChecked());
                }
            }
        });

        // Cancel sits on the neutral button and only dismisses, without calling the listener.
        builder.setNeutralButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        // A set, so tracks sharing an id count once: three entries with local audio but only two
        // distinct ids put 2 in the label.
        Set<String> storedTracks = new HashSet<>();
        for (TrackContent track : tracks.values()) {
            if (track.hasLocalAudio()) {
                storedTracks.add(track.getId());
            }
        }

        if (!storedTracks.isEmpty()) {
            checkbox.setText(getString(R.string.delete_mix_include_downloaded_tracks, storedTracks.size()));
            builder.setView(checkbox);
        }

        return builder.create();
    }

    public final void setOnConfirmListener(OnConfirmListener listener) {
        this.listener = listener;
    }
}
