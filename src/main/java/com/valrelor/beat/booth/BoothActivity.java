/*
 * Shows one user's booth. The static start helpers build an intent carrying boothOwnerId and
 * initialPage, turning the "current_user" placeholder into the signed-in user's id, then launch it
 * with or without a result request. onCreate needs that extra. It makes the status bar translucent
 * and pads the toolbar to match, hides the action bar, and creates or reuses a NewBoothFragment in
 * fragment_container, handing it the toolbar. onDestroy removes the fragment. onNewIntent only
 * swaps the stored intent.
 */
package com.valrelor.beat.booth;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.WindowManager;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.widgets.toolbar.BoothToolbar;

public class BoothActivity extends BeatActivity {
    /**
     * A requestCode of -1 selects a plain startActivity, and initialPage defaults to 0.
     */
    public static void start(Activity startActivity, String ownerId) { start(startActivity, ownerId, -1, 0);}
    public static void start(Activity startActivity, String ownerId, int requestCode) {start(startActivity, ownerId, requestCode, 0);}
    public static void start(Activity startActivity, String ownerId, int requestCode, int initialPage) {
        Intent intent = getStartIntent(startActivity, ownerId, initialPage);
        // A null intent means "current_user" could not be resolved, so nothing is launched and no
        // error is raised.
        if (intent == null) {
            return;
        }
        if (requestCode == -1) {
            startActivity.startActivity(intent);
        } else {
            startActivity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Throws on a null ownerId. It returns null when "current_user" is asked for but no stored
     * user with a non-empty id exists.
     */
    public static Intent getStartIntent(Context context, String ownerId, int initialPage) {
        if (ownerId == null) {
            throw new IllegalArgumentException("boothOwnerId cannot be null");
        } else if ("current_user".equals(ownerId)) {
            UserContent userContent = UserResolver.i(context).getCurrentUser();
            if (userContent != null && !TextUtils.isEmpty(userContent.getUserId())) {
                ownerId = userContent.getUserId();
            } else {
                return null;
            }
        }
        // A null context falls back to the application context so the intent can still be built.
        if (context == null) {
            context = BeatApp.getInstance().getApplicationContext();
        }
        Intent intent = new Intent(context, BoothActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("boothOwnerId", ownerId);
        bundle.putInt("initialPage", initialPage);
        intent.putExtras(bundle);
        // setFlags replaces every flag, so the intent carries only FLAG_ACTIVITY_NO_ANIMATION.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    private NewBoothFragment fragment;
    private BoothToolbar boothToolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booth);
        boothToolbar = (BoothToolbar) findViewById(R.id.booth_toolbar);
        // From KitKat on, the content draws under the translucent status bar, so the toolbar is
        // padded by the status bar height to stay below it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            boothToolbar.setTopPadding(ScreenUtil.getStatusBarHeight(this));
        }

        ActionBar ab = getActionBar();
        if (ab != null) {
            ab.setDisplayShowTitleEnabled(false);
            ab.hide();
        }

        Bundle bundle = getIntent().getExtras();
        // Launching without the boothOwnerId extra is treated as misuse and crashes here, rather
        // than showing an empty booth.
        boolean isValidBundle = bundle != null && bundle.containsKey("boothOwnerId");
        if (!isValidBundle) {
            throw new IllegalArgumentException("Must specify boothOwnerId intent extra. Please use BoothActivity.start()");
        }

        String boothOwnerId = bundle.getString("boothOwnerId");
        if (boothOwnerId != null) {
            boothToolbar.setUser(boothOwnerId);
        }
        // After recreation the fragment manager already holds the restored fragment, so it is
        // reused instead of adding a second one.
        fragment = (NewBoothFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        boolean isNewFragment = fragment == null;
        if (isNewFragment) {
            // getStartIntent never puts a "fragment" extra, so that argument is 0 unless a caller
            // adds it to the intent.
            fragment = NewBoothFragment.newInstance(bundle.getString("boothOwnerId"), bundle.getInt("initialPage", 0), bundle.getInt("fragment", 0));
        }
        // Set for both new and reused fragments, because the toolbar view belongs to this activity
        // instance.
        fragment.boothToolbar = boothToolbar;
        // The toolbar contents start fully transparent, at alpha 0.
        fragment.boothToolbar.setContentsAlpha(0.0F);
        if (isNewFragment) {
            // commitAllowingStateLoss lets the add go through even if the activity state has
            // already been saved.
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    protected void onDestroy() {
        // Any NullPointerException during removal is swallowed. The finally block still clears the
        // field before super.onDestroy runs.
        try {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();

            transaction.remove(fragment);
            transaction.commitAllowingStateLoss();
        } catch (NullPointerException e) {
        } finally {
            fragment = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Only replaces the stored intent; onCreate is not rerun, so the booth on screen does not
        // switch to the new owner by itself.
        setIntent(intent);
    }
}
