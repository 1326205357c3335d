/*
 * Startup screen that decides where the app opens. onCreate starts an enquete fetch, fetches the
 * ad policy when a radio session exists, and pings the session server. The ping response sets
 * country access, the verification requirement and the global-version flag. In an allowed country,
 * init records invite data and checks authentication. Unauthenticated users go to the entrance or
 * account setup. Authenticated users get their profile refreshed and reach startWorld, which
 * resumes playback screens or shows the welcome ad before home. SplashHandler runs these steps as
 * messages on first launch, and skipSplash removes the 2.5 s wait on later launches.
 */
package com.valrelor.beat.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.alarms.Alarm;
import com.valrelor.beat.alarms.actions.DailyPushAlarm;
import com.valrelor.beat.alarms.actions.NewbieRecommendAlarm;
import com.valrelor.beat.api.model.Enquete;
import com.valrelor.beat.api.services.EnqueteService;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.api.services.session.SessionBuilder;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.helpers.EnqueteHelper;
import com.valrelor.beat.helpers.FullScreenDisplayAdHelper;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.widgets.BeatSplashView;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.igaworks.IgawCommon;

import java.lang.ref.WeakReference;
import java.util.Map;

@SuppressWarnings("ConstantConditions")
public class SplashActivity extends BeatActivity {

	private BeatSplashView splashView;
	SplashHandler handler;
	/**
	 * Taken from the app-wide splashShown flag in onCreate; true means a splash was already shown.
	 */
	boolean skipSplash = false;

	@SuppressWarnings("unused")
	public static Intent start(Context context) {
		Intent intent = new Intent(context, SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return intent;
	}

	public static Intent startFromInvite(Context context, String invitorId) {
		Intent intent = new Intent(context, SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("invitor_id", invitorId);
		return intent;
	}

	public static Intent startFromSnsLink(Context context, String source) {
		Intent intent = new Intent(context, SplashActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("utm_source", source);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new SplashHandler(this);

		// The first SplashActivity reads false and marks the flag; later instances read true and
		// skip the delay.
		if (!skipSplash) {
			skipSplash = BeatApp.getInstance().splashShown;
			BeatApp.getInstance().splashShown = true;
		}

		// The enquete is stored on EnqueteHelper for later screens; errors only reach the default
		// handler.
		then(new EnqueteService(this).getEnquete(), new CompleteCallback() {
			@Override protected void onSuccess(Object result) {
				Enquete enquete = (Enquete) result;
				EnqueteHelper.getInstance().savedEnquete = enquete;
			}

			@Override protected void onError(Throwable e) {
				super.onError(e);
			}
		});

		// Fetched only when a radio session id is saved; the two delay values are stored for the
		// radio ad screens.
		if (!TextUtils.isEmpty(BeatPreference.getRadioSessionId())) {
			then(new RadioService(BeatApp.getInstance()).checkAdPolicy(BeatPreference.getRadioSessionId()), new CompleteCallback() {
				@SuppressWarnings("ConstantConditions")
				@Override protected void onSuccess(Object result) {
					Map<String, Integer> response = (Map<String, Integer>) result;
					BeatPreference.saveRadioAdPolicy("play_da_refresh_delay", response.get("play_da_refresh_delay"));
					BeatPreference.saveRadioAdPolicy("show_channel_da_delay_after_close_play_da", response.get("show_channel_da_delay_after_close_play_da"));
				}
			});
		}

		// Created here but shown only once the ping allows the country.
		splashView = new BeatSplashView(getApplicationContext());

		final SplashActivity splashActivity = this;

		then(SessionBuilder.defaultBuilder().with(this).ping(), new CompleteCallable() {
			@Override public void onComplete(Object result, Throwable e) {
				Map<String, Object> response = (Map<String, Object>) result;

				// A missing response ends the splash without any redirect.
				if (response == null) {
					splashActivity.finish();
					return;
				}

				boolean allowedServiceCountry = false;
				String clientCountryCode = "";

				// Both keys must be present. If either is missing, the country counts as not
				// allowed and the code stays empty, which finishes the activity below.
				if (response.containsKey("country_available") && response.containsKey("client_country_code")) {
					allowedServiceCountry = (Boolean) response.get("country_available");
					clientCountryCode = (String) response.get("client_country_code");
				}

				if (e != null) {
					splashActivity.finish();
				}

				// Verification is needed unless parental_advisory is present and true.
				UserService.setNeedVerification(!response.containsKey("parental_advisory") || !((Boolean) response.get("parental_advisory")));

				if (!TextUtils.isEmpty(clientCountryCode)) {
					// KR 국가코드를 가지면 Global 버전이 아닌 점에 주의한다.
					BeatPreference.setGlobalVersion(!"KR".equals(clientCountryCode));
				}

				// In an allowed country, the splash view is shown. On first launch init is queued
				// as message 1, so it runs after the view is set; otherwise it runs at once.
				// Without a country code the activity just finishes, and with one it opens
				// RestrictedCountryActivity for that code.
				if (allowedServiceCountry) {
					splashActivity.setContentView(splashView);

					if (skipSplash) {
						splashActivity.init();
					} else {
						handler.sendEmptyMessage(1);
					}
				} else if (TextUtils.isEmpty(clientCountryCode)) {
					splashActivity.finish();
				} else {
					Intent restrictedIntent = RestrictedCountryActivity.createIntent(splashActivity, clientCountryCode);
					splashActivity.startActivity(restrictedIntent);
					splashActivity.finish();
				}
			}
		});
	}

	/**
	 * Runs only after the ping has allowed the country.
	 */
	final void init() {

		IgawCommon.startApplication(this);

		Intent intent = this.getIntent();
		// A deep link's inviteId query parameter is saved to the "pref" preferences; the value is
		// null when the parameter is absent.
		if(intent.getData() !=null) {

			SharedPreferences prefs 			= getSharedPreferences("pref", 0);
			SharedPreferences.Editor editor 	= prefs.edit();
			String kakao_sharing 				= intent.getData().getQueryParameter("inviteId");
			editor.putString("kakao_sharing", kakao_sharing );
			editor.apply();
		}
		// Set by startFromInvite and startFromSnsLink; both are null for a plain launch.
		final String invitorId = intent.getStringExtra("invitor_id");
		final String source = intent.getStringExtra("utm_source");

		UserResolver resolver = UserResolver.create(BeatApp.getInstance());
		resolver.isAuthenticated(new AuthenticatedHandler(invitorId, source, this));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * If the player service is playing and has a play context, its saved intents are started so
	 * the user returns to the playback screens, and the splash closes without animation.
	 * Otherwise, or on a RemoteException, the welcome full-screen ad is loaded and
	 * WelcomeAdListener opens home.
	 */
	private void startWorld() {

		final SplashActivity splashActivity = this;

		BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
			@Override public void onConnected(IBeatPlayerService player) {
				try {
					if (player != null && player.isPlaying() && player.getPlayContext() != null) {
						Intent[] intents = player.getPlayContext().getIntents();

						splashActivity.startActivities(intents);
						splashActivity.finish();
						splashActivity.overridePendingTransition(0, 0);
					} else {
						FullScreenDisplayAdHelper.getInstance().init(
								FullScreenDisplayAdHelper.AD_TYPE.WELCOME, new WelcomeAdListener(splashActivity));
					}
				} catch (RemoteException e) {
					e.printStackTrace();
					FullScreenDisplayAdHelper.getInstance().init(
							FullScreenDisplayAdHelper.AD_TYPE.WELCOME, new WelcomeAdListener(splashActivity));
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is reserved for the entrance screen. The activity
		// finishes for any request code.
		if (requestCode == 1) {
			tryToStartWorld();
		}
		finish();
	}

	/**
	 * On first launch the world starts 2500 ms later as message 2, so the splash stays visible;
	 * later launches start at once.
	 */
	private void tryToStartWorld() {
		if (skipSplash) {
			startWorld();
		} else {
			handler.sendEmptyMessageDelayed(2, 2500L);
		}
	}

	/**
	 * Runs on the main looper and holds the activity weakly, so a queued message does not keep it
	 * alive. If the activity has been collected the message is dropped; what 1 runs init and what
	 * 2 runs startWorld.
	 */
	static final class SplashHandler extends Handler {
		private final WeakReference<SplashActivity> ref;

		public SplashHandler(SplashActivity activity) {
			super(Looper.getMainLooper());
			ref = new WeakReference<SplashActivity>(activity);
		}

		@Override
		public final void handleMessage(Message msg) {
			final SplashActivity activity = ref.get();
			if (activity == null) return;

			if (msg.what == 1) {
				activity.init();
			} else if (msg.what == 2) {
				activity.startWorld();
			}
		}
	}

	static final class UserRefreshHandler implements BaseResolver.AlbumListWithTotalCountResultHandler {
		private final WeakReference<SplashActivity> ref;

		public UserRefreshHandler(SplashActivity activity) {
			ref = new WeakReference<SplashActivity>(activity);
		}

		/**
		 * The alarms are set up even if the activity is gone.
		 */
		@Override
		public final void onSuccess(Object result) {
			final UserContent userProfile = (UserContent) result;
			Alarm.init(BeatApp.getInstance());
			new DailyPushAlarm().init(BeatApp.getInstance());
			NewbieRecommendAlarm.init(BeatApp.getInstance());

			if (userProfile != null) {
				// A KR country code marks the app as not global, the same rule the ping applies.
				BeatPreference.setGlobalVersion(!"KR".equals(userProfile.getCountryCode()));
			}

			final SplashActivity activity = ref.get();

			if (activity == null) return;
			activity.tryToStartWorld();
		}

		@Override
		public final void onError(Throwable e) {
			Log.e("beat", "check auth", e);
			final SplashActivity activity = ref.get();
			if (activity != null) {
				activity.tryToStartWorld();
			}
			BeatToastDialog.showError(activity, BeatApp.getInstance().getString(R.string.error_check_auth));
		}
	}

	/**
	 * Receives a Boolean that says whether a user is signed in.
	 */
	static final class AuthenticatedHandler implements BaseResolver.AlbumListWithTotalCountResultHandler {
		private final String invitorId;
		private final String source;
		private final WeakReference<SplashActivity> ref;

		public AuthenticatedHandler(String invitorId, String source, SplashActivity activity) {
			this.invitorId = invitorId;
			this.source = source;
			ref = new WeakReference<SplashActivity>(activity);
		}

		@Override
		public final void onSuccess(Object result) {
			final boolean authenticated = (Boolean) result;

			final SplashActivity activity = ref.get();
			if (activity == null) return;

			if (!authenticated) {
				// An invite wins over an SNS source, and with neither the account setup flow
				// starts. The splash finishes in every unauthenticated case.
				if (!TextUtils.isEmpty(invitorId)) {
					Intent entranceIntent = EntranceActivity.createIntentFromInvite(activity.getApplicationContext(), this.invitorId);
					entranceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(entranceIntent);
				} else if (!TextUtils.isEmpty(source)) {
					Intent entranceIntent = EntranceActivity.createIntentFromSnsLink(activity.getApplicationContext(), this.source);
					entranceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					activity.startActivity(entranceIntent);
				} else {
					activity.startSetupAccount();
				}
				activity.finish();
			} else {
				// Signed-in users have their profile refreshed before the world starts.
				UserResolver resolver = UserResolver.create(BeatApp.getInstance());
				resolver.refreshCurrentUser(new UserRefreshHandler(activity));
			}
		}

		@Override
		public final void onError(Throwable e) {
			Log.e("beat", "check auth", e);
			BeatToastDialog.showError(ref.get(), BeatApp.getInstance().getString(R.string.error_check_auth));
			final SplashActivity activity = ref.get();
			if (activity != null) {
				activity.tryToStartWorld();
			}
		}
	}
}
