// Stand-in for GCMBaseIntentService of the old gcm.jar (never on Maven Central): hands the intents it is
// started with to the subclass callbacks. No registration with Google servers takes place.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {
    public static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    protected GCMBaseIntentService(String... senderIds) {
        super("GCMIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        Context context = getApplicationContext();
        if (ACTION_RECEIVE.equals(intent.getAction())) {
            onMessage(context, intent);
        } else if (ACTION_REGISTRATION.equals(intent.getAction())) {
            String error = intent.getStringExtra("error");
            String unregistered = intent.getStringExtra("unregistered");
            if (error != null) {
                onError(context, error);
            } else if (unregistered != null) {
                onUnregistered(context, unregistered);
            } else {
                onRegistered(context, intent.getStringExtra("registration_id"));
            }
        }
    }

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);
}
