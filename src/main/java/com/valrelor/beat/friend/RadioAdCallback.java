/*
 * Completion callback for an ad request that splits the returned ad and its next ad between a
 * header's invite banner and its external ad slot. An ad whose app component is "invite" goes to
 * the invite banner and the other goes to the external slot; with no invite ad, the invite banner
 * shows its default. Errors are only printed, and a null result hides the external ad.
 */
package com.valrelor.beat.friend;

import android.view.View;

import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.concurrent.CompleteCallable;

final class RadioAdCallback
    implements CompleteCallable {

    private FriendsActivityHeaderView header;

    RadioAdCallback(FriendsActivityHeaderView header) {
        this.header = header;
    }

    @Override
    public final void onComplete(Object value, Throwable e) {
        RadioAd result = (RadioAd) value;

        if(e != null) {
            e.printStackTrace();
        }

        if ( result == null ) {
            this.header.externalAdBanner.setVisibility(View.GONE);
            this.header.inviteFriendsBanner.showDefaultBanner();
            return;
        }

        RadioAd nextAd = result.getNextAd();
        // For example, a result marked "invite" with next ad X puts the result in the invite
        // banner and X, possibly null, in the external slot.
        if ( "invite".equals(result.getAppComponent()) ) {
            this.header.inviteFriendsBanner.setBanner(result);
            this.header.setExternalAd(nextAd);
        } else {
            if ( nextAd != null && "invite".equals(nextAd.getAppComponent()) ) {
                this.header.inviteFriendsBanner.setBanner(nextAd);
                this.header.setExternalAd(result);
            } else {
                this.header.inviteFriendsBanner.showDefaultBanner();
                this.header.setExternalAd(result);
            }

        }

    }
}
