/*
 * Dialog click listener with an empty onClick, so pressing either button runs nothing here.
 */
package com.valrelor.beat.auth;

import android.content.DialogInterface;

public final class InvalidGrantOkClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
    }
}
