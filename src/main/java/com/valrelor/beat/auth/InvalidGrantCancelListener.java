/*
 * Dialog cancel listener with an empty onCancel, so cancelling runs nothing here.
 */
package com.valrelor.beat.auth;

import android.content.DialogInterface;

public final class InvalidGrantCancelListener implements DialogInterface.OnCancelListener {
    @Override
    public final void onCancel(DialogInterface dialogInterface) {
    }
}
