/*
 * Shows a blocking prompt asking the user to upgrade. The only way out of the prompt is its
 * positive button, which opens the store page and then ends the process.
 */
package com.valrelor.beat.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.valrelor.beat.R;
import com.valrelor.beat.utils.BeatUtil;

public class UpdateAlertActivity extends BeatActivity {

    /**
     * Opening the store before System.exit(0) matters, because nothing after the exit call runs.
     */
    private final DialogInterface.OnClickListener mOkListener = new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int whichButton) {
            BeatUtil.openBeatAtGooglePlayStore();
            System.exit(0);
        }
    };

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // Paints the window black so only the dialog stands out behind it.
        getWindow().setBackgroundDrawableResource(R.color.beat_black);
        // setCancelable(false) stops back presses and outside taps from closing the dialog, so the
        // positive button is its only action.
        new AlertDialog.Builder(this).setMessage(R.string.please_upgrade_application)
                .setPositiveButton(R.string.dialog_yes, mOkListener).setCancelable(false).show();
    }
}
