/*
 * Receives the results of a direct track purchase for one activity and its list of track ids, and
 * drives the shared progress dialog bpd. A confirm prompt runs the purchase step only after the
 * user presses done. Success shows a toast and may start downloads, while both an error and an
 * explicit request open BeatOrderActivity instead.
 */
package com.valrelor.beat.rights;

import android.content.DialogInterface;
import android.content.Intent;

import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.activities.BeatOrderActivity;
import com.valrelor.beat.api.services.session.SessionBuilder;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.providers.UserProvider;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.utils.BeatUtil;
import com.valrelor.beat.utils.NetworkUtil;
import com.valrelor.beat.widgets.BeatAlertDialog;
import com.valrelor.beat.widgets.BeatProgressDialog;
import com.valrelor.beat.widgets.BeatToastDialog;

import java.util.ArrayList;
import java.util.List;

public final class TrackBuyHelper$2 implements BaseResolver.BuyTrackDirectResultHandler {
    final BeatProgressDialog bpd;
    private BeatActivity context;
    private List trackIds;

    public TrackBuyHelper$2(BeatProgressDialog bpd, BeatActivity context, List trackIds) {
        this.bpd = bpd;
        this.context = context;
        this.trackIds = trackIds;
    }

    public final void onShowOrderActivity() {
        this.bpd.dismiss();
        // The track ids are cast to ArrayList for startTrackOrder, so the list given to the
        // constructor must be an ArrayList; 18 is the request code the activity gets back with the
        // result.
        this.context.startActivityForResult(BeatOrderActivity.startTrackOrder(this.context, (ArrayList) this.trackIds), 18);
    }

    public final void onConfirmDialog(String message, final Runnable confirmRunnable) {
        BeatAlertDialog.Builder builder = new BeatAlertDialog.Builder(this.context);
        builder.setMessage(message);
        builder.setTitle(R.string.menu_order_track);
        builder.setNeutralButton(R.string.done, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // The progress dialog is shown before confirmRunnable runs so it covers the
                // purchase step; cancelling only closes this alert.
                TrackBuyHelper$2.this.bpd.show();
                confirmRunnable.run();
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    public final void onSuccess() {
        this.bpd.dismiss();
        UserContent currentUser = UserProvider.i(this.context).getCurrentUser();
        if (currentUser != null) {
            BeatToastDialog.showToast(R.string.order_success);
            // Downloads are requested only when the WiFi-only preference is off or the device is
            // on WiFi; otherwise the purchase still counts as a success with no download started
            // here. Without a current user, neither the toast nor the download happens.
            if (!BeatPreference.isDownloadWiFiOnly(this.context) || NetworkUtil.isWiFi()) {
                TrackDownloadHelper trackDownloadHelper = new TrackDownloadHelper(this.context, this.trackIds, SessionBuilder.defaultBuilder().authProvider, currentUser);
                trackDownloadHelper.requestDownload();
            }
        }
    }

    public final void onError(Throwable throwable) {
        this.bpd.dismiss();
        // The cause is reported when present, otherwise the throwable itself, and the user is then
        // sent to the order screen.
        if (throwable.getCause() != null) {
            BeatUtil.reportExceptionex(throwable.getCause());
        } else {
            BeatUtil.reportExceptionex(throwable);
        }
        onShowOrderActivity();
    }
}
