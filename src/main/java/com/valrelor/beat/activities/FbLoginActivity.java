/*
 * Starts a Facebook login as soon as it opens, behind a progress dialog the user cannot cancel.
 * The login outcome goes to the callback built by SignUpActivity.getFacebookSignCallback, and
 * dismissing the dialog finishes the activity. onActivityResult passes results to the SDK and also
 * closes with success on two request codes.
 */
package com.valrelor.beat.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.valrelor.beat.widgets.BeatProgressDialog;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

public class FbLoginActivity extends BeatActivity {
    private CallbackManager callbackManager;
    private BeatProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);

        callbackManager = CallbackManager.Factory.create();
        progressDialog = new BeatProgressDialog(this);
        progressDialog.setCancelable(false);
        // Any dismissal of the dialog ends this screen, so the dialog lasts exactly as long as the
        // screen.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                FbLoginActivity.this.finish();
            }
        });

        Runnable goUserTimelinev2 = new Runnable() {
            @Override
            public void run() {
                FbLoginActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        requestFacebookAuth();
                    }
                });
            }
        };

        FacebookCallback<LoginResult> fbSignCallback = SignUpActivity.getFacebookSignCallback(this, progressDialog);
        // Registered before login starts so the result passed through callbackManager reaches this
        // callback.
        LoginManager.getInstance().registerCallback(callbackManager, fbSignCallback);

        requestFacebookAuth();
    }

    private void requestFacebookAuth() {
        // Checked so that repeated calls do not show the dialog twice.
        if (!progressDialog.isShowing())
            progressDialog.show();

        // Uses the Facebook app when it is installed and falls back to a web login otherwise.
        LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
        LoginManager.getInstance().logInWithReadPermissions(this, Arrays.asList("public_profile", "email", "user_birthday", "user_friends"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Forwarding here is what lets the SDK deliver the login result to the registered
        // callback.
        callbackManager.onActivityResult(requestCode, resultCode, data);

        // Request codes 1 and 13 with RESULT_OK report success to the caller with an empty intent
        // and close the screen.
        if ((requestCode == 1 || requestCode == 13) && resultCode == RESULT_OK) {
            setResult(RESULT_OK, new Intent());
            finish();
        }
    }
}
