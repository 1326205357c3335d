/*
 * Click listener that opens FriendsRecommendActivity from the header's context, then reports a
 * screen view to analytics.
 */
package com.valrelor.beat.friend;

import android.content.Intent;
import android.view.View;

import com.valrelor.beat.activities.FriendsRecommendActivity;
import com.valrelor.beat.helpers.ga.GAHelper;
import com.valrelor.beat.helpers.ga.GAValue;

final class RecommendGaClickListener
    implements View.OnClickListener {

    private FriendsActivityHeaderView header;

    RecommendGaClickListener(FriendsActivityHeaderView header) {
        this.header = header;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(this.header.context, FriendsRecommendActivity.class);
        this.header.context.startActivity(intent);
        // The screen name comes from peeking the header's analytics state, started at FRIENDS,
        // toward RECOMMEND.
        GAHelper.getInstance().sendScreenView(this.header.gaState.peekTransition(GAValue.STATE.RECOMMEND));
    }
}
