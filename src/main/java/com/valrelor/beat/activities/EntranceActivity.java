/*
 * Runs the entry screen, where a user picks how to sign up or log in. `refreshJoinMethod` asks the
 * server for the allowed join providers and puts them in order. It shows the button for the first
 * provider and keeps the rest behind `btnStartOther`. A Kakao session callback is registered in
 * `onCreate` and removed in `onDestroy`. The `with` field records which button was used, so that
 * callback and `onActivityResult` act only on a Kakao attempt. An invite intent shows the
 * inviter's profile, and dev builds add test-country controls that reload the providers.
 */
package com.valrelor.beat.activities;


import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.Providers;
import com.valrelor.beat.api.model.User;
import com.valrelor.beat.api.services.LoginService;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.auth.LoginHelper;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.helpers.SnsShareHelper;
import com.valrelor.beat.helpers.apptracker.MobileAppTrackerHelper;
import com.valrelor.beat.helpers.ga.GAHelper;
import com.valrelor.beat.helpers.ga.GAStateMachine;
import com.valrelor.beat.helpers.ga.GAValue;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.ToastContent;
import com.valrelor.beat.utils.BeatUtil;
import com.valrelor.beat.widgets.BeatAlbumCoverListView;
import com.valrelor.beat.widgets.BeatProgressDialog;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.valrelor.beat.widgets.CircleImageView;
import com.valrelor.beat.widgets.KakaoLoginButton;
import com.igaworks.adbrix.IgawAdbrix;
import com.kakao.auth.ErrorResult;
import com.kakao.auth.ISessionCallback;
import com.kakao.auth.Session;
import com.kakao.auth.tasks.KakaoTaskQueue;
import com.kakao.usermgmt.MeRequestTask;
import com.kakao.usermgmt.callback.MeResponseCallback;
import com.kakao.usermgmt.response.model.UserProfile;
import com.kakao.util.exception.KakaoException;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class EntranceActivity extends BeatActivity {

    private View emailButton;
    private View fbButton;
    private KakaoLoginButton kakaoButton;
    private View imgBeatLogo;
    private View imgIntroTxt;

    /**
     * Built non-cancelable in onCreate; every Kakao callback path that ends the attempt dismisses
     * it, and only when it is showing.
     */
    BeatProgressDialog progressDialog;

    private ISessionCallback sessionCallback; // Kakao Session Callback

    private BeatAlbumCoverListView bgListView;

    private RadioGroup testGroup;
    private LinearLayout invitorContainer;
    /**
     * Read from the "invitor_id" extra in onCreate; a non-empty value switches the header to the
     * inviter panel.
     */
    private String invitorId;
    /**
     * Read from the "utm_source" extra; refreshJoinMethod moves the provider whose name equals
     * this value to the front.
     */
    private String source;
    CircleImageView invitorProfile;
    TextView invitorName;
    TextView btnStartOther;

    // -1: none, 0: email, 1: facebook, 2: kakao
    int with = -1;

    private static final String TAG = "EntranceActivity";

    private TextView txtTerms;

    private CheckBox globalTestCheckBox;
    private View globalTestWrapper;

    /**
     * Null until the join methods load, and set back to null after an empty reply or an error;
     * otherwise ordered so that the first entry's button is shown directly.
     */
    List<Providers> providers;

    /**
     * The extra set here is read back in onCreate, where a non-null, non-empty id starts a user
     * lookup for the inviter panel.
     */
    public static Intent createIntentFromInvite(Context context, String invitorId) {
        Intent intent = new Intent(context, EntranceActivity.class);
        intent.putExtra("invitor_id", invitorId);
        return intent;
    }

    /**
     * The source string is matched against provider names, so a value such as "kakao" makes the
     * Kakao button the one shown first.
     */
    public static Intent createIntentFromSnsLink(Context context, String source) {
        Intent intent = new Intent(context, EntranceActivity.class);
        intent.putExtra("utm_source", source);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final BeatActivity activity = this;
        setContentView(R.layout.activity_signup);
        IgawAdbrix.firstTimeExperience("FirstPageIn");

        MobileAppTrackerHelper.getInstance().sendVisitEntranceEvent = true;
        MobileAppTrackerHelper.getInstance().isMoreButtonClicked = false;

        globalTestWrapper = findViewById(R.id.global_test_wrapper);

        testGroup = (RadioGroup) findViewById(R.id.test_group);
        globalTestCheckBox = (CheckBox) findViewById(R.id.global_test_check_box);

        bgListView = (BeatAlbumCoverListView) findViewById(R.id.list_view_bg);
        imgBeatLogo = findViewById(R.id.img_beat_logo);
        imgIntroTxt = findViewById(R.id.img_intro_txt);
        invitorContainer = (LinearLayout) findViewById(R.id.invitor_container);
        invitorProfile = (CircleImageView) findViewById(R.id.invitor_profile);
        invitorName = (TextView) findViewById(R.id.invitor_name);

        fbButton = findViewById(R.id.facebook_button);
        kakaoButton = (KakaoLoginButton) findViewById(R.id.kakao_button);
        emailButton = findViewById(R.id.email_button);

        btnStartOther = (TextView) findViewById(R.id.btn_start_other);

        // Each URLSpan in the policy HTML gets an UnderlineSpan over the same range, and its
        // updateDrawState paints the link orange and turns the underline off.
        Spannable span = (Spannable) Html.fromHtml(getString(R.string.policy_txt));
        for (final URLSpan ul : span.getSpans(0, span.length(), URLSpan.class)) {
            UnderlineSpan us = new UnderlineSpan() {
                public void updateDrawState(TextPaint tp) {
                    tp.setColor(activity.getResources().getColor(R.color.beat_orange));
                    tp.setUnderlineText(false);
                }
            };
            span.setSpan(us, span.getSpanStart(ul), span.getSpanEnd(ul), 0);
        }

        txtTerms = (TextView) findViewById(R.id.txt_terms);
        // Without LinkMovementMethod the URLSpans would draw but would not respond to taps.
        txtTerms.setMovementMethod(LinkMovementMethod.getInstance());
        txtTerms.setText(span);

        progressDialog = new BeatProgressDialog(EntranceActivity.this);
        progressDialog.setCancelable(false);

        Intent intent = getIntent();
        invitorId = intent.getStringExtra("invitor_id");
        source = intent.getStringExtra("utm_source");

        // Each screen view below first resets this machine, moves it to a state, and then peeks
        // the next transition to get the value that is sent.
        gaState = new GAStateMachine();

        // Session 콜백 구현
        sessionCallback = new ISessionCallback() {
            @Override
            public void onSessionOpened() {
                Log.e(TAG, "kakao session opened");
                // Guarding on with == 2 means a session that opens without the Kakao button being
                // tapped does not start a beat login.
                if (with == 2) {
                    // request the Kakao user profile, then log in to beat with it
                    MeResponseCallback meCallback = new MeResponseCallback() {
                        @Override
                        public void onSuccess(final UserProfile userProfile) {
                            // The token is read once here and is reused by both the first login
                            // call and the device-purge retry.
                            final String kakaoAccessToken = Session.getCurrentSession().getAccessToken();
                            LoginHelper.LoginCallback loginCallback = new LoginHelper.LoginCallback() {
                                @Override
                                public void onSuccess() {
                                    // On success the user sees a 2500 ms toast, the push token is
                                    // registered, and the splash screen replaces this activity.
                                    ToastContent content = new ToastContent().setExposureTime(2500);
                                    content.title = EntranceActivity.this.getString(R.string.kakao_auth_success);
                                    BeatToastDialog.showToast(content);
                                    dismissProgress();
                                    BeatApp.getInstance().registerPushToken();
                                    Intent splashIntent = SplashActivity.start(EntranceActivity.this);
                                    EntranceActivity.this.startActivity(splashIntent);
                                    EntranceActivity.this.finish();
                                }

                                @Override
                                public void onFail() {
                                    dismissProgress();
                                }

                                @Override
                                public void onError(Throwable exception) {
                                    dismissProgress();
                                    BeatUtil.reportExceptionex(exception);
                                    BeatToastDialog.showError(EntranceActivity.this.getString(R.string.toast_server_error));
                                }

                                @Override
                                public void suggestUnregistDevice(String purgeDeviceId) {
                                    // The retry passes the purge device id and this same callback,
                                    // so its outcome comes back through these handlers again.
                                    LoginHelper.loginWithKakao(userProfile.id, kakaoAccessToken, purgeDeviceId, this, EntranceActivity.this);
                                }

                                @Override
                                public void signupRequired() {
                                    // The token goes to the signup screen under the
                                    // "kakao_access_token" key, and the 2 passed along matches the
                                    // Kakao value used for `with`.
                                    String accessToken = Session.getCurrentSession().getAccessToken();
                                    HashMap<String, Object> info = new HashMap<>();
                                    info.put("kakao_access_token", accessToken);
                                    Intent signupIntent = InputUserInfoActivity.createIntentWithData(EntranceActivity.this, 2, info, userProfile);
                                    dismissProgress();
                                    // The OK result is set before the signup screen starts, so this
                                    // activity reports OK whatever signup does.
                                    // Signup results come back under request code 13.
                                    EntranceActivity.this.setResult(RESULT_OK, new Intent());
                                    EntranceActivity.this.startActivityForResult(signupIntent, 13);
                                }
                            };
                            LoginHelper.loginWithKakao(userProfile.id, kakaoAccessToken, null, loginCallback, EntranceActivity.this);
                        }

                        @Override
                        public void onFailure() {
                            dismissProgress();
                            BeatToastDialog.showError(EntranceActivity.this.getString(R.string.signup_kakao_error));
                        }

                        @Override
                        public void onSessionClosed(ErrorResult errorResult) {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (errorResult != null) {
                                Log.e("beat.login.kakao", "sessionClosed: " + errorResult);
                            }
                            BeatToastDialog.showError(EntranceActivity.this.getString(R.string.signup_kakao_retry));
                        }

                        @Override
                        public void onNotSignedUp() {
                            dismissProgress();
                        }

                        // A local helper for the callbacks that follow; onSessionClosed does the
                        // same showing-check inline before it shows a retry error.
                        void dismissProgress() {
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                        }
                    };
                    // The queued MeRequestTask fetches the Kakao user profile and reports the
                    // result to meCallback.
                    KakaoTaskQueue.getInstance().addTask(new MeRequestTask(meCallback, null, false));
                }
            }

            @Override
            public void onSessionOpenFailed(KakaoException exception) {
                if(exception != null) {
                    Log.e(TAG, "Error on kakao session", exception);
                }
            }
        };
        Session currentSession = Session.getCurrentSession();
        // The callback list is shared with the session, so it is locked while being changed, and
        // the contains check stops the same callback from being added twice.
        synchronized (currentSession.sessionCallbacks) {
            if (sessionCallback != null && !currentSession.sessionCallbacks.contains(sessionCallback)) {
                currentSession.sessionCallbacks.add(sessionCallback);
            }
        }

        // 카카오톡|스토리 간편로그인 실행 가능 여부를 확인
        Session session = Session.getCurrentSession();
        // Because of short-circuiting, implicitOpen is called only when the session is not closed;
        // whatever either call returns, the branch does nothing.
        if (session.isClosed() || session.implicitOpen()) {
        }

        // Hides every join button until the server reply decides which of them to show again.
        refreshJoinMethod();

        if (BeatApp.isDevBuild()) {
            globalTestWrapper.setVisibility(View.VISIBLE);
            globalTestCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Turning the box on stores the country of the checked radio button, or of the
                    // first one when none is checked (id -1). Turning it off stores "KR". Either
                    // way the providers are then reloaded for that country.
                    if (testGroup != null) {
                        BeatPreference.setGlobalTest(b);
                        BeatPreference.setGlobalVersion(b);
                        testGroup.setVisibility(b ? View.VISIBLE : View.GONE);
                        if (b) {
                            RadioButton rb = (RadioButton) testGroup.getChildAt(0);
                            if (testGroup.getCheckedRadioButtonId() == -1) {
                                rb.setChecked(true);
                            } else {
                                rb = (RadioButton) testGroup.findViewById(testGroup.getCheckedRadioButtonId());
                            }
                            BeatPreference.setTestUserCountry(rb.getText().toString());
                        } else {
                            BeatPreference.setTestUserCountry("KR");
                        }
                        refreshJoinMethod();
                    }
                }
            });

            // CompoundButton calls the listener above only when this value differs from the box's
            // current state.
            globalTestCheckBox.setChecked(BeatPreference.isGlobalVersion());
        }

        if (invitorId != null && !invitorId.equals("")) {
            invitorContainer.setVisibility(View.VISIBLE);
            imgIntroTxt.setVisibility(View.GONE);
            // The inviter's picture and name are filled in only when the lookup returns a user; on
            // null data the panel keeps its layout defaults.
            then(new UserService(activity).getUser(invitorId), new CompleteCallable<User>() {
                @Override
                public void onComplete(User data, Throwable e) {
                    if (data != null) {
                        ImageLoader.getInstance().displayImage(data.getPictureUrl(), invitorProfile);
                        invitorName.setText(Html.fromHtml(getString(R.string.you_are_invited_name, data.getName())));
                    }
                }
            });
        } else {
            invitorContainer.setVisibility(View.GONE);
            imgIntroTxt.setVisibility(View.VISIBLE);
            // With no invite, the logo stays only when the default locale's language, displayed in
            // English, is exactly "Korean".
            if (!Locale.getDefault().getDisplayLanguage(Locale.ENGLISH).equals("Korean")) {
                imgBeatLogo.setVisibility(View.GONE);
            }
        }

        // A radio button with empty text is ignored; any other choice stores its text as the test
        // country and reloads the providers.
        testGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                RadioButton radioBtn = (RadioButton) radioGroup.findViewById(i);
                if (radioBtn != null && !TextUtils.isEmpty(radioBtn.getText())) {
                    BeatPreference.setTestUserCountry(radioBtn.getText().toString());
                    refreshJoinMethod();
                }
            }
        });

        btnStartOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A null list means the load has not finished or has failed, so a tap retries the
                // load instead of expanding the choices.
                if (providers == null) {
                    refreshJoinMethod();
                } else {
                    MobileAppTrackerHelper.getInstance().isMoreButtonClicked = true;
                    btnStartOther.setVisibility(View.GONE);
                    if (providers != null && providers.size() > 0) {
                        for (Providers provider: providers) {
                            if ("facebook".equals(provider.getName())) {
                                fbButton.setVisibility(View.VISIBLE);
                            } else if ("kakao".equals(provider.getName())) {
                                kakaoButton.setVisibility(View.VISIBLE);
                            } else if ("beat".equals(provider.getName())) {
                                emailButton.setVisibility(View.VISIBLE);
                            }
                        }
                        // In global-test mode the email button is shown even when the server did
                        // not list a "beat" provider.
                        if (BeatPreference.isGlobalTest()) {
                            emailButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        refreshJoinMethod();
                    }
                }
            }
        });

        fbButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EntranceActivity.this, FbLoginActivity.class);
                // Email signup uses the same request code 1; onActivityResult sends code 1 to the
                // Kakao SDK only when `with` is 2.
                startActivityForResult(intent, 1);
                gaState.resetMachineState();
                gaState.transition(GAValue.STATE.SIGNUP);
                GAHelper.getInstance().sendScreenView(gaState.peekTransition(GAValue.STATE.FACEBOOK));
                with = 1;
            }
        });

        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, SignUpActivity.class);
                startActivityForResult(intent, 1);
                gaState.resetMachineState();
                gaState.transition(GAValue.STATE.SIGNUP);
                GAHelper.getInstance().sendScreenView(gaState.peekTransition(GAValue.STATE.EMAIL));
                with = 0;
            }
        });

        // Returning false lets the Kakao button handle the touch itself. `with` is set on
        // ACTION_UP, which comes before the session opens and is checked in onSessionOpened.
        kakaoButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (MotionEvent.ACTION_UP == event.getAction()) {
                    with = 2;
                    gaState.resetMachineState();
                    gaState.transition(GAValue.STATE.SIGNUP);
                    GAHelper.getInstance().sendScreenView(gaState.peekTransition(GAValue.STATE.KAKAOTALK));
                }
                return false;
            }
        });
    }

    /**
     * These four are hidden before the request. The result decides which of them to show again.
     */
    final void refreshJoinMethod() {
        fbButton.setVisibility(View.GONE);
        kakaoButton.setVisibility(View.GONE);
        emailButton.setVisibility(View.GONE);
        btnStartOther.setVisibility(View.GONE);

        BeatApp.getInstance().then(new LoginService(this).getJoinMethods(), new CompleteCallback<List<Providers>>() {
            @Override
            protected void onSuccess(List<Providers> data) {
                // An empty or missing provider list closes this screen, since no join method can
                // be offered.
                if (data == null || data.size() == 0) {
                    providers = null;
                    finish();
                } else {
                    // LinkedHashMap keeps the server's order. With two entries of the same name,
                    // the later value replaces the earlier one but stays in the earlier one's
                    // position.
                    LinkedHashMap<String, Providers> providerMap = new LinkedHashMap<String, Providers>(data.size());
                    for (Providers providers: data) {
                        providerMap.put(providers.getName(), providers);
                    }
                    EntranceActivity.this.providers = new ArrayList<Providers>();
                    // At most one provider is moved to the front. The source match wins first,
                    // then an installed Facebook app with a "facebook" provider, then the package
                    // "com.kakao.talk" with a "kakao" provider. For example, the server list
                    // [beat, kakao, facebook] with no source, Facebook not installed and Kakao
                    // installed becomes [kakao, beat, facebook].
                    if (!TextUtils.isEmpty(source) && providerMap.containsKey(source)) {
                        EntranceActivity.this.providers.add(providerMap.get(source));
                        providerMap.remove(source);
                    } else if (SnsShareHelper.isAppInstalled(EntranceActivity.this, "com.facebook.katana")
                            && providerMap.containsKey("facebook")) {
                        EntranceActivity.this.providers.add(providerMap.get("facebook"));
                        providerMap.remove("facebook");
                    } else if (SnsShareHelper.isAppInstalled(EntranceActivity.this, "com.kakao.talk")
                            && providerMap.containsKey("kakao")) {
                        EntranceActivity.this.providers.add(providerMap.get("kakao"));
                        providerMap.remove("kakao");
                    }
                    // The remaining providers follow in the server's order.
                    for (Map.Entry<String, Providers> entry : providerMap.entrySet()) {
                        EntranceActivity.this.providers.add(entry.getValue());
                    }

                    // Only the first provider's button is shown; a name other than these three
                    // leaves all three buttons hidden.
                    if ("facebook".equals(EntranceActivity.this.providers.get(0).getName())) {
                        fbButton.setVisibility(View.VISIBLE);
                    } else if ("kakao".equals(EntranceActivity.this.providers.get(0).getName())) {
                        kakaoButton.setVisibility(View.VISIBLE);
                    } else if ("beat".equals(EntranceActivity.this.providers.get(0).getName())) {
                        emailButton.setVisibility(View.VISIBLE);
                    }
                    // With a single provider there is nothing more to reveal, so the "other"
                    // button stays hidden.
                    btnStartOther.setVisibility(EntranceActivity.this.providers.size() == 1 ? View.GONE : View.VISIBLE);
                }
            }

            @Override
            protected void onError(Throwable e) {
                super.onError(e);
                // Clearing the list makes the next tap on the "other" button retry the load, and
                // the global-version preference is reset to false.
                providers = null;
                btnStartOther.setVisibility(View.VISIBLE);
                BeatPreference.setGlobalVersion(false);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A screen view is sent each time the activity becomes visible again, not only on first
        // creation.
        gaState.resetMachineState();
        gaState.transition(GAValue.STATE.INITIAL);
        GAHelper.getInstance().sendScreenView(gaState.peekTransition(GAValue.STATE.TERMINAL));
    }

    @Override
    protected void onResume() {
        super.onResume();
        BeatApp.getInstance();
        // The background scroll started here is stopped in onPause, so it runs only while the
        // screen is in the foreground.
        bgListView.startScroll(0);
    }

    @Override
    protected void onPause() {
        bgListView.stopScroll();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The callback is removed under the same lock used to add it, so the session no longer
        // calls into a destroyed activity.
        Session currentSession = Session.getCurrentSession();
        synchronized (currentSession.sessionCallbacks) {
            if (sessionCallback != null) {
                currentSession.sessionCallbacks.remove(sessionCallback);
            }
        }
        // internalClose(null, true) is then called on the current Kakao session, and `with` goes
        // back to -1, its "none" value.
        Session.getCurrentSession().internalClose(null, true);
        with = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only results under request code 1 during a Kakao attempt go to the SDK's auth-code
        // handler; every other result, including signup's request code 13, goes to the superclass.
        if (with == 2) {
            // 카카오톡|스토리 간편로그인 실행 결과를 받아서 SDK로 전달
            Session currentSession = Session.getCurrentSession();
            if (requestCode == 1) {
                currentSession.getterAuthCode.handleActivityResult(requestCode, resultCode, data);
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }
}
