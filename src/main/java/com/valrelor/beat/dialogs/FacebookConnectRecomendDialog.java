/*
 * A plain Dialog suggesting a Facebook link that hides the playhead while it is open and shows it
 * again on dismiss. It registers with EventBus in onCreate and unregisters in dismiss. Skip only
 * closes it. The find-friends button starts the link flow by an action intent, and an
 * OnSnsLinkResult event then opens FriendsRecommendActivity for a matching Facebook result while
 * the dialog is showing. The dialog is then dismissed whatever the result.
 */
package com.valrelor.beat.dialogs;


import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.FriendsRecommendActivity;

import de.greenrobot.event.EventBus;

public class FacebookConnectRecomendDialog extends Dialog {
    private Context context;

    public FacebookConnectRecomendDialog(Context context) {
        super(context);
        // Requested in the constructor so it takes effect before setContentView in onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getContext();
        EventBus.getDefault().register(this);
        setContentView(R.layout.dialog_facebook_integration);

        // A fresh LayoutParams replaces the window attributes, so FLAG_DIM_BEHIND is the only flag
        // set here.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lp.dimAmount = 0.8f;
        getWindow().setAttributes(lp);
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        TextView btnSkip = (TextView) findViewById(R.id.btn_skip);
        TextView btnFindFacebookFriends = (TextView) findViewById(R.id.btn_find_facebook_friends);
        btnSkip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        btnFindFacebookFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Implicit intent resolved by action string; its outcome is expected back as an
                // OnSnsLinkResult event.
                Intent findFriendsIntent = new Intent("com.valrelor.beat.sns.link.FACEBOOK");
                context.startActivity(findFriendsIntent);
            }
        });
        EventBus.getDefault().post(new Events.PlayHeadHideEvent(true));
    }

    /**
     * Each dismiss path here posts the show event and unregisters, matching the hide event and
     * register done in onCreate.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        EventBus.getDefault().post(new Events.PlayHeadShowEvent());
        EventBus.getDefault().unregister(this);
    }

    /**
     * EventBus delivers posted OnSnsLinkResult events to this method on the main thread while the
     * dialog is registered.
     */
    public void onEventMainThread(Events.OnSnsLinkResult event) {
        boolean isFacebook = event.getAction().equals("com.valrelor.beat.sns.link.FACEBOOK");

        // Only a Facebook result while still visible opens friend recommendations.
        if (isFacebook && isShowing()) {
            Intent intent = new Intent(context, FriendsRecommendActivity.class);
            context.startActivity(intent);
        }
        dismiss();
    }
}
