/*
 * Reports the outcome of one profile update started by ProfileSettingDialog: on success it reloads
 * age, name and nickname from the owner's already-changed user record and shows the success toast;
 * on failure it logs and shows the error toast. Both paths dismiss the optional input dialog,
 * which is null for age updates.
 */
package com.valrelor.beat.preference;

import android.content.DialogInterface;
import android.util.Log;

import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.widgets.BeatToastDialog;

final class ProfileUpdateCallback implements BaseResolver.VoidResultHandler {
    private int successMessageResId;
    private DialogInterface dialog;
    private int errorMessageResId;
    private ProfileSettingDialog owner;

    ProfileUpdateCallback(ProfileSettingDialog owner, int successMessageResId, DialogInterface dialog,
            int errorMessageResId) {
        this.owner = owner;
        this.successMessageResId = successMessageResId;
        this.dialog = dialog;
        this.errorMessageResId = errorMessageResId;
    }

    @Override public final void onSuccess() {
        // Needs the owner's views to exist.
        owner.setCurrentAge();
        owner.setMainValue(owner.currentUser.getName());
        owner.setSecondaryValue(owner.currentUser.getDescription());
        BeatToastDialog.showToastShort(owner.getString(successMessageResId));
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    @Override public final void onError(final Throwable t) {
        Log.e("SettingsFragment", t.getMessage(), t);
        BeatToastDialog.showErrorShort(owner.getString(errorMessageResId));
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
