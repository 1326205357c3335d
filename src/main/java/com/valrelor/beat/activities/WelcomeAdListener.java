/*
 * Runs after the welcome full-screen ad ends, opens home on the radio menu, and closes the splash
 * without a transition.
 */
package com.valrelor.beat.activities;

import android.content.Intent;

import com.valrelor.beat.R;
import com.valrelor.beat.helpers.FullScreenDisplayAdHelper;
import com.valrelor.beat.home.HomeActivity;

final class WelcomeAdListener implements FullScreenDisplayAdHelper.OnAdLoaded {
    private SplashActivity splashActivity;

    WelcomeAdListener(SplashActivity splashActivity) {
        this.splashActivity = splashActivity;
    }

    @Override
    public void onFinish() {
        Intent nextIntent = HomeActivity.getIntent(splashActivity, R.id.menu_radio);
        // The "from" extra is "nowhere" when the splash was skipped, otherwise this class's name.
        nextIntent.putExtra("from", splashActivity.skipSplash? "nowhere" : getClass().getName());

        splashActivity.startActivity(nextIntent);
        splashActivity.finish();
        splashActivity.overridePendingTransition(0, 0);
    }
}
