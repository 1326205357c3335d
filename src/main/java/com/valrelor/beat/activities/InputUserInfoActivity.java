package com.valrelor.beat.activities;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.BeatSecurity;
import com.valrelor.beat.R;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.auth.LoginHelper;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.widgets.BeatProgressDialog;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.kakao.usermgmt.response.model.UserProfile;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.concurrent.Future;

/**
 * Sign-up profile form (name, nickname, gender, age, invitation code). Mode 0 signs up with
 * e-mail and password, 1 with a Facebook account, 2 with a Kakao account; the account data
 * comes from the login screens in the "user_data" extra.
 */
public class InputUserInfoActivity extends BeatActivity {
    private static final String TAG = "beat.signup";
    public static final int MODE_EMAIL = 0;
    public static final int MODE_FACEBOOK = 1;
    public static final int MODE_KAKAO = 2;

    private int mode;
    private HashMap<String, Object> userData;

    private EditText inputName;
    private EditText inputNickname;
    private EditText inputEmail;
    private EditText inputAge;
    private EditText inputInvitationCode;
    private RadioButton radioMale;
    private RadioButton radioFemale;

    public static Intent createIntentWithData(Context context, int mode, HashMap<String, Object> userData) {
        Intent intent = new Intent(context, InputUserInfoActivity.class);
        intent.putExtra("mode", mode);
        intent.putExtra("user_data", userData);
        return intent;
    }

    /** Facebook sign-up: the Graph user gives the name and e-mail to start with. */
    public static Intent createIntentWithData(Context context, int mode, HashMap<String, Object> userData, JSONObject fbUser) {
        HashMap<String, Object> data = new HashMap<String, Object>(userData);
        if (fbUser != null) {
            putIfAbsent(data, "name", fbUser.optString("name", null));
            putIfAbsent(data, "email", fbUser.optString("email", null));
        }
        return createIntentWithData(context, mode, data);
    }

    /** Kakao sign-up: the Kakao user id is the account key. */
    public static Intent createIntentWithData(Context context, int mode, HashMap<String, Object> userData, UserProfile kakaoUser) {
        HashMap<String, Object> data = new HashMap<String, Object>(userData);
        if (kakaoUser != null) {
            data.put("kakao_id", kakaoUser.id);
        }
        return createIntentWithData(context, mode, data);
    }

    private static void putIfAbsent(HashMap<String, Object> data, String key, String value) {
        if (!TextUtils.isEmpty(value) && data.get(key) == null) {
            data.put(key, value);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_input_user_info);

        mode = getIntent().getIntExtra("mode", MODE_EMAIL);
        Serializable data = getIntent().getSerializableExtra("user_data");
        userData = data instanceof HashMap ? (HashMap<String, Object>) data : new HashMap<String, Object>();

        inputName = (EditText) findViewById(R.id.input_name);
        inputNickname = (EditText) findViewById(R.id.input_nickname);
        inputEmail = (EditText) findViewById(R.id.input_email);
        inputAge = (EditText) findViewById(R.id.input_age);
        inputInvitationCode = (EditText) findViewById(R.id.input_invitation_code);
        radioMale = (RadioButton) findViewById(R.id.radio_male);
        radioFemale = (RadioButton) findViewById(R.id.radio_female);

        inputName.setText(getString("name"));
        inputEmail.setText(getString("email"));
        // e-mail sign-up already has its address; the social ones may need one typed in
        inputEmail.setVisibility(mode == MODE_EMAIL ? View.GONE : View.VISIBLE);

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
        findViewById(R.id.btn_signup).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signup();
            }
        });
    }

    private String getString(String key) {
        Object value = userData.get(key);
        return value == null ? "" : value.toString();
    }

    private void signup() {
        final String name = inputName.getText().toString().trim();
        String nickname = inputNickname.getText().toString().trim();
        final String email = mode == MODE_EMAIL ? getString("email") : inputEmail.getText().toString().trim();
        String invitationCode = inputInvitationCode.getText().toString().trim();
        String gender = radioMale.isChecked() ? "male" : radioFemale.isChecked() ? "female" : null;
        int age;
        try {
            age = Integer.parseInt(inputAge.getText().toString().trim());
        } catch (NumberFormatException e) {
            age = 0;
        }
        if (TextUtils.isEmpty(name)) {
            BeatToastDialog.showError(R.string.signup_input_name);
            return;
        }
        if (gender == null) {
            BeatToastDialog.showError(R.string.signup_input_gender);
            return;
        }
        if (age <= 0) {
            BeatToastDialog.showError(R.string.signup_input_age);
            return;
        }

        UserService userService = new UserService(this);
        String clientId = BeatApp.getSession(this).getConfig().getClientId();
        Future<String> request;
        try {
            if (mode == MODE_FACEBOOK) {
                request = userService.signupByFacebook(getString("fb_user_id"), clientId, getString("access_token"),
                        name, nickname, gender, age, email, invitationCode);
            } else if (mode == MODE_KAKAO) {
                request = userService.signupByKakao(Long.parseLong(getString("kakao_id")), email, clientId,
                        getString("kakao_access_token"), name, nickname, gender, age, invitationCode);
            } else {
                request = userService.signupByEmail(email, getString("password"), clientId, name, nickname, gender, age, invitationCode);
            }
        } catch (BeatSecurity.UnsupportedDeviceException e) {
            Log.e(TAG, "signup", e);
            BeatToastDialog.showError(R.string.toast_server_error);
            return;
        }

        final BeatProgressDialog progress = new BeatProgressDialog(this);
        progress.setCancelable(false);
        progress.show();
        then(request, new CompleteCallback<String>() {
            @Override
            protected void onSuccess(String accessToken) {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                if (mode == MODE_EMAIL) {
                    BeatPreference.setLastLoginEmail(BeatApp.getInstance(), email);
                }
                // stored as a log-in stores it, so the next start is signed in; a social sign-up
                // may have no e-mail, and then goes by its name as the sign-up's session does
                Bundle type = null;
                if (mode != MODE_EMAIL) {
                    type = new Bundle();
                    type.putString("com.valrelor.beat.auth.social.type", mode == MODE_FACEBOOK ? "facebook" : "kakao");
                }
                LoginHelper.saveAccount(AccountManager.get(InputUserInfoActivity.this), BeatApp.getSession(InputUserInfoActivity.this),
                        TextUtils.isEmpty(email) ? name : email, type);
                setResult(Activity.RESULT_OK, new Intent());
                finish();
            }

            @Override
            protected void onError(Throwable e) {
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                Log.e(TAG, "signup", e);
                BeatToastDialog.showError(R.string.toast_server_error);
            }
        });
    }
}
