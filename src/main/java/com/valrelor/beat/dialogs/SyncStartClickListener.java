package com.valrelor.beat.dialogs;

import android.view.View;
import android.view.WindowManager;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.SyncResolver;
import com.valrelor.beat.widgets.BeatToastDialog;

/**
 * Start button of SyncDialog: runs a full sync of the local music, showing its progress, and
 * closes the dialog when it ends.
 */
public final class SyncStartClickListener implements View.OnClickListener {
    private final SyncDialog owner;

    public SyncStartClickListener(SyncDialog owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View v) {
        owner.startButton.setEnabled(false);
        owner.progressBar.setVisibility(View.VISIBLE);
        owner.progressBar.setIndeterminate(true);
        owner.activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        SyncResolver.getInstance(BeatApp.getInstance()).syncAll(0, new SyncResolver.SyncProgressHandler() {
            @Override
            public void progress(int current, int total) {
                if (total > 0) {
                    owner.progressBar.setIndeterminate(false);
                    owner.progressBar.setMax(total);
                    owner.progressBar.setProgress(current);
                }
            }
        }, new BaseResolver.VoidResultHandler() {
            @Override
            public void onSuccess() {
                finish();
                BeatToastDialog.showToastShort(owner.activity.getString(R.string.sync_success));
            }

            @Override
            public void onError(Throwable e) {
                finish();
                BeatToastDialog.showToastShort(owner.activity.getString(R.string.sync_fail));
            }
        });
    }

    private void finish() {
        owner.activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (owner.dialog != null && owner.dialog.isShowing()) {
            owner.dialog.dismiss();
        }
    }
}
