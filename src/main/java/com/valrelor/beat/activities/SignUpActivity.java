/*
 * Combines email sign-up and email login on one screen, switched by two title tabs that flip
 * isSignUp and restyle the inputs. The done button is enabled only while both input flags hold;
 * they are recomputed by the text watchers and by setSignUpView. In sign-up mode a valid email is
 * checked for availability on the server, and the credentials go to InputUserInfoActivity. In
 * login mode startLogin authenticates through a NetworkSession and lets
 * LoginHelper.LoginCallbackDelegator drive the callbacks. A static factory builds the Facebook
 * login callback, and child results with request codes 13 or 1 close this screen.
 */
package com.valrelor.beat.activities;


import android.accounts.AccountManager;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.api.services.session.SessionBuilder;
import com.valrelor.beat.auth.LoginHelper;
import com.valrelor.beat.auth.LoginHelper.LoginCallback;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.helpers.ga.GAHelper;
import com.valrelor.beat.helpers.ga.GAStateMachine;
import com.valrelor.beat.helpers.ga.GAValue;
import com.valrelor.beat.home.HomeActivity;
import com.valrelor.beat.net.NetworkSession;
import com.valrelor.beat.provider.contents.ToastContent;
import com.valrelor.beat.utils.BeatUtil;
import com.valrelor.beat.utils.NetworkUtil;
import com.valrelor.beat.utils.ScreenObserver;
import com.valrelor.beat.widgets.BeatAlertDialog;
import com.valrelor.beat.widgets.BeatProgressDialog;
import com.valrelor.beat.widgets.BeatTitleView;
import com.valrelor.beat.widgets.BeatToast;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginResult;

import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SignUpActivity extends BeatActivity {

	UserService userService;

	/**
	 * Origin of this screen, taken from the "causeBy" intent extra and defaulting to "settings";
	 * only "requestError" changes behaviour, by opening HomeActivity after a successful login.
	 */
	private String causeBy;
    private TextView titleSignUp;
    private TextView titleLogin;
    private TextView txtFindPW;
	private BeatTitleView titleView;
	Pattern emailPattern;
	/**
	 * Starts in sign-up mode; it also decides the password length threshold used by the watcher
	 * and by setSignUpView.
	 */
	boolean isSignUp = true;
	/**
	 * Readiness flags that onInputEvent combines to enable the done button; neither flag checks
	 * the email format.
	 */
	boolean emailIn = false;
	boolean passwordIn = false;
	EditText inputEmail;
	EditText inputPassword;

	@Override
	protected void onResume() {
		super.onResume();
		ScreenObserver.setRecentShownActivity(this);
		// gaState is assigned at the end of onCreate, which the activity lifecycle always runs
		// before onResume, so it is set here.
		GAHelper.getInstance().sendScreenView(gaState.peekTransition(GAValue.STATE.EMAIL1));
	}

	@Override
	protected void onPause() {
		ScreenObserver.setRecentShownActivity(null);
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_email_signup);

		emailPattern = Pattern.compile("^[a-z0-9!#$%&'*+/=?^_`{|}~-]+(?:\\.[a-z0-9!#$%&'*+/=?^_`{|}~-]+)*@(?:[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.)+[a-z0-9](?:[a-z0-9-]*[a-z0-9])?$", Pattern.CASE_INSENSITIVE);

		userService = new UserService(this);

		Intent intent = getIntent();
		if (intent != null) {
			causeBy = intent.getStringExtra("causeBy");
		}
		if (causeBy == null) {
			causeBy = "settings";
		}
        titleSignUp = (TextView) findViewById(R.id.txt_title_sign_up);
        titleLogin = (TextView) findViewById(R.id.txt_title_login);
        txtFindPW = (TextView) findViewById(R.id.txt_find_pw);
		titleView = (BeatTitleView) findViewById(R.id.beat_title_view);
		inputEmail = (EditText) findViewById(R.id.input_email);
		inputPassword = (EditText) findViewById(R.id.input_password);
		txtFindPW.setText(Html.fromHtml(getString(R.string.forget_password_txt)));
		// The button is drawn disabled first, and setSignUpView then recomputes it from the
		// current input flags.
		buttonStateToggle(false);
		setSignUpView(true);
        titleSignUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				setSignUpView(true);
			}
		});

		titleLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(final View v) {
				setSignUpView(false);
			}
		});

		inputEmail.addTextChangedListener(new TextWatcher() {
			@Override
			public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				// Any non-empty text counts as entered; the format is checked only when done is
				// pressed in sign-up mode.
				emailIn = inputEmail.getText().toString().length() > 0;
				onInputEvent();
			}

			@Override
			public final void afterTextChanged(final Editable s) {
			}
		});
		inputPassword.addTextChangedListener(new TextWatcher() {
			@Override
			public final void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
			}

			@Override
			public final void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				// Sign-up needs more than 5 characters (at least 6), while login accepts any
				// non-empty password; the length is taken before trimming.
				passwordIn = inputPassword.getText().toString().length() > (isSignUp ? 5 : 0);
				onInputEvent();
			}

			@Override
			public final void afterTextChanged(Editable s) {
			}
		});
		txtFindPW.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(final View v) {
				startActivity(new Intent(SignUpActivity.this, FindAccountActivity.class));
			}
		});
		titleView.findViewById(R.id.title_btn_back).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				finish();
			}
		});


		titleView.findViewById(R.id.title_btn_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isSignUp) {
					// The email is trimmed and lowercased before matching and before it is sent,
					// unlike the login path, which only trims.
					final String email = inputEmail.getText().toString().trim().toLowerCase();
					if(emailPattern.matcher(email).matches()) {

						final BeatProgressDialog bpd = new BeatProgressDialog(SignUpActivity.this);
						bpd.setCancelable(false);
						bpd.show();
						// The progress dialog is not cancelable, so the user waits until the
						// availability check reaches onSuccess or onError, and both dismiss it.
						then(userService.checkEmailAvailable(email), new CompleteCallback<Boolean>() {
							@Override protected void onSuccess(Boolean aBoolean) {
								if(bpd.isShowing()) {
									bpd.dismiss();
								}
								HashMap<String, Object> userData = new HashMap<String, Object>();
								userData.put("email", email);
								userData.put("password", inputPassword.getText().toString().trim());
								// true means the address is free. RESULT_OK is set before the
								// child starts, so that a cancelled child, which makes
								// onActivityResult finish without setting a result, still returns
								// RESULT_OK to the caller.
								if(aBoolean) {
									Intent intent = InputUserInfoActivity.createIntentWithData(SignUpActivity.this, 0, userData);
									setResult(RESULT_OK, new Intent());
									startActivityForResult(intent, 13);
								} else {
									BeatAlertDialog.Builder builder = new BeatAlertDialog.Builder(SignUpActivity.this);
									builder.setTitle(R.string.already_registered_email_title);
									builder.setMessage(R.string.already_registered_email_try_login);
									builder.setPositiveButton(R.string.exit_ok, new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface dialog, int which) {
											// Switching to login first recomputes passwordIn with
											// the login threshold, and startLogin then reuses the
											// email and password already typed.
											setSignUpView(false);
											startLogin(null);
											if(dialog != null) {
												dialog.dismiss();
											}
										}
									});
									builder.setNegativeButton(R.string.exit_no, new DialogInterface.OnClickListener() {
										@Override public void onClick(DialogInterface dialog, int which) {
											if(dialog != null) {
												dialog.dismiss();
											}
										}
									});
									builder.show();
								}
							}

							@Override
							protected void onError(Throwable e) {
								if(bpd.isShowing()) {
									bpd.dismiss();
								}
								BeatToastDialog.showError(SignUpActivity.this, getString(R.string.dialog_signup_failed_server));
							}
						});
					} else {
						BeatToastDialog.showError(SignUpActivity.this, getString(R.string.invalid_email));
					}

				} else {
					// Login mode skips the regex check and sends the trimmed email as typed.
					startLogin(null);
				}
			}
		});
		gaState = new GAStateMachine();
		gaState.transition(GAValue.STATE.SIGNUP);
	}

	/**
	 * Applies the mode to the hint, the done label, the tab selection and the find-password link.
	 * passwordIn is recomputed because the thresholds differ: a 3-character password enables done
	 * in login mode but not in sign-up mode.
	 */
	public final void setSignUpView(boolean signUp) {
		this.isSignUp = signUp;
		inputEmail.setHint(isSignUp ? R.string.start_by_email : R.string.login_with_email);
		titleView.setDoneButtonText(getString(isSignUp ? R.string.input_next : R.string.input_done));
		passwordIn = inputPassword.getText().length() > (isSignUp ? 5 : 0);
		onInputEvent();
		titleSignUp.setSelected(signUp);
		titleLogin.setSelected(!signUp);
		txtFindPW.setVisibility(signUp ? View.GONE : View.VISIBLE);
	}

	final void onInputEvent() {
		if (emailIn && passwordIn) {
			buttonStateToggle(true);
		} else {
			buttonStateToggle(false);
		}
	}

	private void buttonStateToggle(boolean enaled) {
		titleView.setDoneButtonBackgroundResource(enaled ? R.drawable.rounded_corner_ffa633 : R.drawable.rounded_corner_898989);
		titleView.setDoneButtonTextColor(getResources().getColor(enaled ? R.color.white : R.color.action_bar_navigation_selected));
		titleView.setDoneButtonEnabled(enaled);
	}

	/**
	 * purgeDeviceId is null on the first attempt. suggestUnregistDevice calls this again with the
	 * server's token, which is then sent as the "device_purge_id" session tag; a null or empty
	 * value adds no tag.
	 */
	final void startLogin(String purgeDeviceId) {
		// The button stays disabled while the request runs. onFail and onError re-enable it, and
		// onSuccess finishes the activity instead.
		buttonStateToggle(false);
		EditText inputEmail = (EditText) findViewById(R.id.input_email);
		EditText inputPassword = (EditText) findViewById(R.id.input_password);
		final SignUpActivity activity = this;
		final String email = inputEmail.getText().toString().trim();
		final String password = inputPassword.getText().toString().trim();
		LoginHelper.LoginCallback callback = new LoginHelper.LoginCallback() {
			@Override
			public final void onSuccess() {
				// The result is set before finish so that the launching activity receives
				// RESULT_OK.
				activity.setResult(Activity.RESULT_OK, new Intent());
				if (causeBy.equals("requestError")) {
					Intent i = HomeActivity.getIntent(activity, R.id.menu_radio);
					activity.startActivity(i);
				}
				activity.finish();
			}

			@Override
			public final void onFail() {
				activity.buttonStateToggle(true);
			}

			@Override
			public final void onError(Throwable e) {
				activity.buttonStateToggle(true);
				if (NetworkUtil.isNetworkError(e)) {
					BeatToastDialog.showError(activity, activity.getString(R.string.error_no_network));
				} else {
					BeatToastDialog.showError(activity, activity.getString(R.string.error_on_server));
					BeatUtil.reportExceptionex(e);
				}
			}

			@Override
			public void suggestUnregistDevice(String purgeToken) {
				activity.startLogin(purgeToken);
			}

			@Override
			public void signupRequired() {
				HashMap<String, Object> userData = new HashMap<String, Object>();
				userData.put("email", email);
				userData.put("password", "");
				Intent intent = InputUserInfoActivity.createIntentWithData(activity, 0, userData);
				activity.setResult(activity.RESULT_OK, new Intent());
				activity.startActivityForResult(intent, 13);
			}
		};
		final AccountManager am = AccountManager.get(BeatApp.getInstance());
		NetworkSession session = SessionBuilder.defaultBuilder().with(BeatApp.getInstance());
		if (!TextUtils.isEmpty(purgeDeviceId)) {
			session.tagMap.put("device_purge_id", purgeDeviceId);
		}
		final Future future;
		// authenticate can throw IllegalStateException synchronously; that case goes through the
		// same onError path, re-enabling the button and showing an error, without attaching the
		// delegator.
		try {
			future = session.authenticate(email, password);
		} catch (IllegalStateException e) {
			callback.onError(e);
			return;
		}
		// The delegator receives the future's outcome and calls back into the callback above,
		// using the account manager and session built here.
		BeatApp.getInstance().then(future, new LoginHelper.LoginCallbackDelegator(email, callback, activity, am, session));
	}

	/**
	 * Builds a callback for a Facebook login result. It fetches the Graph "me" profile and logs in
	 * to the service with the Facebook id, token and email through LoginHelper, routing each
	 * outcome to a toast, a result or InputUserInfoActivity. Every path that ends the flow
	 * dismisses progressDlg.
	 */
	public static FacebookCallback<LoginResult> getFacebookSignCallback(final Activity activity, final BeatProgressDialog progressDlg) {
		FacebookCallback<LoginResult> fbResultReceiver = new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// Fallback used when reading the default Locale throws; otherwise the language and
				// country are joined, e.g. "en" and "US" give "en_US".
				String locale = "ko_KR";
				try {
					final Locale l = Locale.getDefault();
					locale = String.format("%s_%s", l.getLanguage(), l.getCountry());
				} catch (Exception e) {
				}
				final String token = loginResult.getAccessToken().getToken();
				Bundle parameters = new Bundle();
				parameters.putString("locale", locale);

				GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
					@Override
					public void onCompleted(final JSONObject fbUser, GraphResponse graphResponse) {
						// No profile came back, so only the progress dialog is closed and no
						// message is shown.
						if (fbUser == null) {
							dismissProgress();
						} else {
							LoginHelper.LoginCallback callback = new LoginHelper.LoginCallback() {
								@Override
								public final void onSuccess() {
									ToastContent toast = new ToastContent();
									toast.title = activity.getString(R.string.facebook_auth_success);
									BeatToastDialog.showToast(toast.setExposureTime(2500));
									dismissProgress();

									activity.setResult(activity.RESULT_OK, new Intent());
									activity.finish();
								}

								@Override
								public final void onFail() {
									dismissProgress();
								}

								@Override
								public final void onError(Throwable e) {
									dismissProgress();
									BeatUtil.reportExceptionex(e);
									BeatToastDialog.showError(BeatApp.getInstance().getString(R.string.toast_server_error));
								}

								@Override
								public void suggestUnregistDevice(String purgeToken) {
									LoginHelper.loginWithFacebook(fbUser.optString("id", null), token, fbUser.optString("email", null), purgeToken, this, activity);
								}

								@Override
								public void signupRequired() {
									HashMap<String, Object> userData = new HashMap<String, Object>();
									userData.put("fb_user_id", fbUser.optString("id", null));
									userData.put("access_token", token);
									// Mode 1 carries the Facebook user id, the token and the
									// profile JSON. Request code 1 lets onActivityResult handle
									// the outcome, and the dialog is dismissed only after the
									// child is started.
									Intent intent = InputUserInfoActivity.createIntentWithData(activity, 1, userData, fbUser);
									activity.setResult(activity.RESULT_OK, new Intent());
									activity.startActivityForResult(intent, 1);

									dismissProgress();
								}
							};

							LoginHelper.loginWithFacebook(fbUser.optString("id", null), token, fbUser.optString("email", null), null, callback, activity);
						}
					}
				});
				request.setParameters(parameters);
				request.executeAsync();
			}

			@Override
			public void onCancel() {
				dismissProgress();
				BeatToast.makeText(activity, activity.getString(R.string.sns_link_cancel, "Facebook"), Toast.LENGTH_SHORT).show();
				Log.w("beat.login.fb", "onCancel");
			}

			@Override
			public void onError(FacebookException error) {
				Log.e("beat.SignUpActivity", error.getMessage(), error);
				dismissProgress();
				// A cancelled operation is only logged and the dialog dismissed; every other
				// Facebook error also shows a failure toast.
				if (!(error instanceof FacebookOperationCanceledException)) {
					BeatToast.makeText(activity, activity.getString(R.string.facebook_auth_failure), Toast.LENGTH_SHORT).show();
				}
			}

			// Tolerates a null dialog and ignores any exception from dismiss, so each callback
			// path can call this unconditionally.
			void dismissProgress() {
				if (progressDlg != null && progressDlg.isShowing()) {
					try {
						progressDlg.dismiss();
					} catch (Exception ignore) {
					}
				}
			}
		};
		return fbResultReceiver;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// 13 is the email sign-up request and 1 the Facebook one. OK passes RESULT_OK back and
		// cancel just finishes, while other result codes or request codes leave the screen open.
		switch (requestCode) {
			case 13:
			case 1:
				if(resultCode == RESULT_OK) {
					setResult(RESULT_OK, new Intent());
					finish();
				}	else if(resultCode == RESULT_CANCELED) {
					finish();
				}
				break;
		}

	}
}
