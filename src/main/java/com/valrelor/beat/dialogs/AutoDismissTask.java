/*
 * Runnable that dismisses its EnqueteDialog when run, posted one second after the finish view
 * appears.
 */
package com.valrelor.beat.dialogs;

final class AutoDismissTask implements Runnable {
    private EnqueteDialog dialog;

    AutoDismissTask(EnqueteDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        dialog.dismiss();
    }
}
