package com.valrelor.beat.activities;

import android.os.Bundle;

import com.valrelor.beat.R;
import com.valrelor.beat.fragments.FriendRecommendFragment;
import com.valrelor.beat.widgets.toolbar.TitleToolbar;

/**
 * "Find friends": hosts the friend recommendation list (featured users, SNS friends, follow all).
 */
public class FriendsRecommendActivity extends BeatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friends_recommend);

        TitleToolbar titleToolbar = (TitleToolbar) findViewById(R.id.title_toolbar);
        titleToolbar.setTitle(getString(R.string.find_friends));
        titleToolbar.hideSearchButton();

        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, new FriendRecommendFragment())
                    .commit();
        }
    }
}
