/*
 * Sends a password-reset request for an email address and reports the outcome. The send button is
 * enabled only while the field, with all whitespace removed, matches Patterns.EMAIL_ADDRESS. A
 * click sends that same stripped text through LoginService.resetPassword via BeatApp.then. The
 * callback maps the returned string to a message. An address passed in through
 * createIntentWithData fills the field at start.
 */
package com.valrelor.beat.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.services.LoginService;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.widgets.BeatTitleView;
import com.valrelor.beat.widgets.BeatToastDialog;

public class FindAccountActivity extends BeatActivity {

    private BeatTitleView titleView;
    EditText editEmail;
    View btnFindAccount;

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.activity_find_account);
        titleView = (BeatTitleView) findViewById(R.id.find_title_view);
        editEmail = (EditText) findViewById(R.id.find_edit_email);
        btnFindAccount = findViewById(R.id.find_account_send);
        titleView.findViewById(R.id.title_btn_done).setVisibility(View.GONE);
        titleView.setTitleText(getString(R.string.find_your_account));

        editEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                final String text = editEmail.getText().toString().replaceAll("\\s*", "");
                btnFindAccount.setEnabled(Patterns.EMAIL_ADDRESS.matcher(text).matches());
            }
            @Override
            public void afterTextChanged(Editable s) {}
        });

        titleView.findViewById(R.id.title_btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        btnFindAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The same stripping as in the watcher, so the address sent is the one that
                // enabled the button.
                BeatApp.getInstance().then(
                        new LoginService(FindAccountActivity.this).resetPassword(editEmail.getText().toString().replaceAll("\\s*", "")),
                        new CompleteCallable() {
                            @Override
                            public void onComplete(Object o, Throwable e) {
                                String result = (String) o;
                                // A null result counts as a failure, just like an exception. The
                                // message is logged only when the exception carries one.
                                if (e != null || result == null) {
                                    BeatToastDialog.showError(getString(R.string.failed_submit));
                                    if (e !=null && e.getMessage() != null) {
                                        Log.e("FindAccountActivity", e.getMessage());
                                    }
                                    return;
                                }
                                // "email_sent" and "email_not_found" both close the screen after
                                // the delay. Any other string shows a generic error and leaves the
                                // screen open for another try.
                                if ("email_sent".equals(result)) {
                                    BeatToastDialog.showToast(getString(R.string.find_pw_success));
                                    finishPostDelayed();
                                } else if ("email_not_found".equals(result)) {
                                    BeatToastDialog.showError(getString(R.string.find_pw_failed), getString(R.string.find_pw_failed_body));
                                    finishPostDelayed();
                                } else {
                                    BeatToastDialog.showError(getString(R.string.failed_submit));
                                }
                            }
                        }
                );
            }
        });
        Intent intent = getIntent();
        // The watcher is already attached here, so this setText also sets the button's enabled
        // state for the prefilled address.
        if (intent != null && !TextUtils.isEmpty(intent.getStringExtra("email"))) {
            editEmail.setText(intent.getStringExtra("email"));
        }
    }

    public static Intent createIntentWithData(Context context, String email) {
        Intent intent = new Intent(context, FindAccountActivity.class);
        // The key "email" must match the one read back in onCreate.
        intent.putExtra("email", email);
        return intent;
    }

    /**
     * Waits 4000 ms so the message can be read first. The screen closes only if the inherited
     * showing flag is still set when the delay ends.
     */
    public final void finishPostDelayed() {
        final FindAccountActivity activity = this;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (activity.showing)
                    finish();
            }
        }, 4000);
    }
}
