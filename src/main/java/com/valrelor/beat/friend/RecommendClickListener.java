/*
 * Click listener that opens FriendsRecommendActivity from the header's context, which the header
 * sets during construction.
 */
package com.valrelor.beat.friend;

import android.content.Intent;
import android.view.View;

import com.valrelor.beat.activities.FriendsRecommendActivity;

final class RecommendClickListener
    implements View.OnClickListener {

    private FriendsActivityHeaderView header;

    RecommendClickListener(FriendsActivityHeaderView header) {
        this.header = header;
    }

    @Override
    public final void onClick(View v) {
        this.header.context.startActivity(new Intent(this.header.context, FriendsRecommendActivity.class));
    }
}
