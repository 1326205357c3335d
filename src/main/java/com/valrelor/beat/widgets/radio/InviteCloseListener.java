/*
 * Click handler for the invite widget's close button. It records a "close" activity for the invite
 * CTA type, then removes the widget from its parent if it still has one.
 */
package com.valrelor.beat.widgets.radio;

import android.view.View;
import android.view.ViewGroup;

import com.valrelor.beat.api.model.TrackCTAPolicy;
import com.valrelor.beat.preference.BeatPreference;

final class InviteCloseListener implements View.OnClickListener {
    InviteCloseListener(InviteWidget inviteWidget) {
        this.inviteWidget = inviteWidget;
    }

    private InviteWidget inviteWidget;

    @Override
    public final void onClick(View v) {
        BeatPreference.setLastActivityByType(TrackCTAPolicy.CTA_TYPE_INVITE, "close");
        if (inviteWidget.getParent() != null) {
            ((ViewGroup) inviteWidget.getParent()).removeView(inviteWidget);
        }
    }
}
