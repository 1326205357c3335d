/*
 * Runs the app's main tabbed screen, which keeps one cached fragment per tab and swaps them by
 * showing and hiding them inside a single container. A launch or new intent picks the tab, either
 * from a "mode" extra or from a "bpc" VIEW URI whose path names a MODE_ field. onCreate checks the
 * user, builds the first fragment and starts the playhead service. It then calls the server's ping
 * and, depending on the reply, either closes for a restricted country or shows notices and the
 * maintenance alert, sets the API host and loads the radio policies. While registered on EventBus
 * the activity reacts to play state, menu, preference and ad events. The static currentMenuId, the
 * cached fragments and currentFragment are shared by tab switching, back handling and onDestroy.
 */
package com.valrelor.beat.home;

import com.valrelor.beat.utils.AnimUtil;
import com.valrelor.beat.activities.CrewMembership;


import android.app.ActionBar;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.View;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatVideoAdActivity;
import com.valrelor.beat.activities.EventPopUpActivity;
import com.valrelor.beat.activities.FullScreenDaActivity;
import com.valrelor.beat.activities.MixReceivedActivity;
import com.valrelor.beat.activities.RestrictedCountryActivity;
import com.valrelor.beat.activities.SplashActivity;
import com.valrelor.beat.alarms.AlarmSettingActivity;
import com.valrelor.beat.api.model.AppNotice;
import com.valrelor.beat.api.model.MixSharing;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.model.UserSettings;
import com.valrelor.beat.api.services.BeatVService;
import com.valrelor.beat.api.services.PromotionService;
import com.valrelor.beat.api.services.QuestStatusService;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.api.services.session.SessionBuilder;
import com.valrelor.beat.net.NetworkSession;
import com.valrelor.beat.booth.NewBoothFragment;
import com.valrelor.beat.caches.CacheUtil;
import com.valrelor.beat.chatting.ChattingConversationActivity;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.dialogs.NoticeDialogFragment;
import com.valrelor.beat.fragments.BeatFragment;
import com.valrelor.beat.helpers.AdvertisingHelper;
import com.valrelor.beat.helpers.AlarmHelper;
import com.valrelor.beat.helpers.DeviceInfoHelper;
import com.valrelor.beat.helpers.FullScreenDisplayAdHelper;
import com.valrelor.beat.helpers.JiverChattingHelper;
import com.valrelor.beat.helpers.apptracker.AppsflyerTrackingHelper;
import com.valrelor.beat.helpers.apptracker.GDNTrackingHelper;
import com.valrelor.beat.helpers.apptracker.MobileAppTrackerHelper;
import com.valrelor.beat.home.radio.RadioFragment;
import com.valrelor.beat.mix.MixFragment;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.ToastContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.AlbumResolver;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.PeriodicalUpdateResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.services.PlayHeadService;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.valrelor.beat.utils.ConsecutiveBackPressDetector;
import com.valrelor.beat.utils.ScreenObserver;
import com.valrelor.beat.utils.TimeUtil;
import com.valrelor.beat.widgets.BeatAlertDialog;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.valrelor.beat.widgets.NowPlayingBar;
import com.valrelor.beat.widgets.VideoAdPanel;
import com.valrelor.beat.widgets.toolbar.MainTabToolbar;
import com.facebook.appevents.AppEventsLogger;
import com.dortarel.jia.Jiver;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Inherits the video ad behaviour; the inherited videoAdPanel field is looked up and initialised
 * in onCreate before the other views.
 */
public class HomeActivity extends BeatVideoAdActivity {
    /**
     * Mode values reuse menu resource ids, so one value serves as an intent extra, a switch key in
     * getFragmentByMode and a tab selection. getFragmentByIntent also finds these public static
     * fields by name through reflection, so renaming one changes which deep link paths resolve.
     */
    public static final int MODE_RADIO = R.id.menu_radio;
    public static final int MODE_SEARCH = R.id.menu_search;
    public static final int MODE_NEWS = R.id.menu_news;
    public static final int MODE_PROFILE = R.id.user_profile;
    public static final int MODE_BEATV = R.id.menu_beatv;

    /**
     * Static, so it outlives a single instance; onDestroy and onBackPressed reset it to
     * MODE_RADIO, and setCurrentMenuId re-derives it from currentFragment before onMenuSelected
     * compares against it.
     */
    private static int currentMenuId = MODE_RADIO;

    /**
     * Holds the state of the two-press exit gesture; onBackPressed reads and writes its fields
     * directly, and the two listeners are installed in onCreate.
     */
    private ConsecutiveBackPressDetector consecutiveBackPressDetector;

    private MainTabToolbar mainTabToolbar;
    /**
     * The fragment now shown in the container; switchFragment hides it when a different fragment
     * takes its place, and setCurrentMenuId and onNewIntent derive the tab from its class.
     */
    private BeatFragment currentFragment;
    /**
     * Each tab fragment is created lazily by getFragmentByMode, reused on later switches and
     * removed in onDestroy.
     */
    private StoreFragment storeFragment;
    private SocialFragment socialFragment;
    private NewBoothFragment boothFragment;
    private RadioFragment radioFragment;
    private BeatVFragment beatVFragment;
    /**
     * Set from the launch intent's from_alarm extra; while true it makes checkDailyQuest return
     * early, and the next onResume skips the welcome display ad and clears it.
     */
    private boolean fromAlarm = false;
    /**
     * Set by an auto_start extra or a WelcomeDAExposed event; onResume reads it once to skip the
     * welcome display ad and then resets it to false.
     */
    private boolean isSkipWelcomeDisplay = false;
    private NowPlayingBar nowPlayingBar;

    public static Intent getIntent(final Context context) {
        return getIntent(context, MODE_RADIO, 0);
    }

    public static Intent getIntent(final Context context, final int mode) {
        return getIntent(context, mode, 0);
    }

    /**
     * The mode extra picks the tab and the fragment extra is a page index passed to the profile
     * fragment when it is first built. CLEAR_TOP removes any activities stacked above an existing
     * instance of this activity.
     */
    public static Intent getIntent(final Context context, final int mode, final int page) {
        final Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("mode", mode);
        intent.putExtra("fragment", page);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    /**
     * Sets the global explicit-play flag as soon as the intent is built, before it is started.
     * auto_start also makes getFragmentByIntent set isSkipWelcomeDisplay, so a play launch skips
     * the welcome display ad on the next resume. A null initiatedBy is stored as SYSTEM.
     */
    public static Intent getIntentWithPlayRadio(final Context context, final String channelId, final String byId,
            final String slotId, final int episodeNo, final String trackId,
            final RadioPlayContext.InitiatedBy initiatedBy) {
        BeatApp.isMusicExplicitPlay = true;

        final Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("mode", MODE_RADIO);
        intent.putExtra("channel_id", channelId);
        // The by extra is added only when non-empty, so an empty or null byId leaves the key
        // absent rather than storing an empty value.
        if (!TextUtils.isEmpty(byId)) {
            intent.putExtra("by", byId);
        }
        intent.putExtra("channel_slot_id", slotId);
        intent.putExtra("channel_episode_no", episodeNo);
        intent.putExtra("track_id", trackId);
        intent.putExtra("auto_start", true);
        intent.putExtra("initiated_by", initiatedBy == null ? RadioPlayContext.InitiatedBy.SYSTEM : initiatedBy);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        return intent;
    }

    public static Intent getIntentWithPlayRadioSlot(final Context context, final String channelId, final String slotId, final String trackId) {
        // Passes -1 as the episode number and no by id or initiator, so the initiator becomes
        // SYSTEM.
        return getIntentWithPlayRadio(context, channelId, null, slotId, -1, trackId, null);
    }

    public static Intent getIntentWithPlayRadio(final Context context, final String channelId,
            final int episodeNo, final String trackId) {
        return getIntentWithPlayRadio(context, channelId, null, null, episodeNo, trackId, null);
    }

    public static Intent getIntentWithPlayRadio(final Context context, final String channelId, final String byId,
            final String slotId, final int episodeNo, final String trackId) {
        return getIntentWithPlayRadio(context, channelId, byId, slotId, episodeNo, trackId, null);
    }

    public static Intent getIntentWithPlayRadio(final Context context, final String channelId,
            final int episodeNo, final String trackId, final RadioPlayContext.InitiatedBy initiatedBy) {
        return getIntentWithPlayRadio(context, channelId, null, null, episodeNo, trackId, initiatedBy);
    }

    public static Intent getPlayRadioIntentWithInitialAdPlacement(final Context context, final String channelId,
            final String trackId, final String initialAdPlacement) {
        // Always marks the play as USER initiated and then adds the initial ad placement on top of
        // the usual play extras.
        final Intent intent = getIntentWithPlayRadio(context, channelId, null, null, -1, trackId,
                RadioPlayContext.InitiatedBy.USER);
        intent.putExtra("initialAdPlacement", initialAdPlacement);
        return intent;
    }

    /**
     * Unlike getIntent this adds no CLEAR_TOP flag. initialPage and fragment are read by
     * getFragmentByMode only when the booth fragment has not been created yet in this activity.
     */
    public static Intent getMyProfileIntent(final Context context, final String userId, final int initialPage, final int page) {
        final Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("mode", MODE_PROFILE);
        intent.putExtra("boothOwnerId", userId);
        intent.putExtra("initialPage", initialPage);
        intent.putExtra("fragment", page);

        return intent;
    }

    /**
     * The video_id extra is honoured only if the BeatV fragment does not exist yet; an existing
     * BeatV fragment is reused and the id is ignored.
     */
    public static Intent getBeatVVideoPlayIntent(final Context context, final int videoId) {
        final Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("mode", MODE_BEATV);
        intent.putExtra("video_id", videoId);

        return intent;
    }

    /**
     * Carries an action extra but no mode, so getFragmentByIntent takes its action branch: it
     * opens the chat screen for the user id and shows the radio tab underneath.
     */
    public static Intent getChattingIntent(final Context context, final String userId) {
        final Intent intent = new Intent(context, HomeActivity.class);
        intent.putExtra("action", "ACTION_CHATTING");
        intent.putExtra("user_encoded_id", userId);
        return intent;
    }

    /**
     * Read once in onCreate; when it is null the activity finishes before anything else is set up,
     * and the methods below use it only after that check.
     */
    UserContent currentUser;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        currentUser = UserResolver.i(this).getCurrentUser();
        // Returning here skips the layout, event registration and fragment setup, so none of the
        // later steps run for a missing user.
        if (currentUser == null) {
            finish();
            return;
        }

        Intent intent = getIntent();

        // Launches without a "from" extra or from the splash screen count as coming from the background.
        boolean fromSplashActivity = true;
        if (intent != null && intent.hasExtra("from")) {
            String from = intent.getStringExtra("from");
            // Uses contains, so any from value that includes the splash activity's class name
            // counts as a launch from the splash screen.
            fromSplashActivity = from.contains(SplashActivity.class.getName());
        }
        if (fromSplashActivity) {
            // onResume reads this flag to decide whether the welcome display ad may be pulled.
            BeatPreference.setWasAppBackground(true);
        }

        FullScreenDisplayAdHelper fullScreenDisplayAdHelper = FullScreenDisplayAdHelper.getInstance();
        // Prepares the ad helper for the END ad type, which the first back press on the radio tab
        // may show.
        fullScreenDisplayAdHelper.init(FullScreenDisplayAdHelper.AD_TYPE.END, null);

        // && binds tighter than ||, so the global version is on for every user whose country is
        // not KR, or for a dev build with the global test preference. For example, a KR user on a
        // non-dev build gets false, and a user with any other code gets true whatever the build.
        BeatPreference.setGlobalVersion(BeatApp.isDevBuild() && BeatPreference.isGlobalTest() || !"KR".equals(currentUser.getCountryCode()));
        setContentView(R.layout.activity_home);
        // Registration activates the onEvent and onEventMainThread handlers below; onDestroy
        // unregisters this instance.
        EventBus.getDefault().register(this);

        videoAdPanel = (VideoAdPanel) findViewById(R.id.video_ad_panel);
        initializeVideoAdPanel();
        nowPlayingBar = (NowPlayingBar) findViewById(R.id.now_playing_bar);
        mainTabToolbar = (MainTabToolbar) findViewById(R.id.main_tab_toolbar);
        mainTabToolbar.setOnTabClickListener(new MainTabToolbar.OnTabClickListener() {
            @Override
            public void onTab(final int index) {
                // Maps toolbar index 0 to 4 onto radio, search, news, BeatV and profile;
                // onNewIntent applies the reverse mapping. Any other index leaves menuId at 0,
                // which matches no mode and falls to the default branch of getFragmentByMode.
                int menuId = 0;
                switch (index) {
                case 0:
                    menuId = MODE_RADIO;
                    break;
                case 1:
                    menuId = MODE_SEARCH;
                    break;
                case 2:
                    menuId = MODE_NEWS;
                    break;
                case 3:
                    menuId = MODE_BEATV;
                    break;
                case 4:
                    menuId = MODE_PROFILE;
                    break;
                }
                onMenuSelected(menuId);
            }
        });

        final ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(false);
            // The action bar title is turned off and the bar hidden, leaving the custom tab
            // toolbar as the only header.
            actionBar.hide();
        }

        consecutiveBackPressDetector = new ConsecutiveBackPressDetector();
        consecutiveBackPressDetector.onFirstBackPressListener = new ConsecutiveBackPressDetector.OnFirstBackPressListener() {
            @Override
            public void onPressed() {
                FullScreenDisplayAdHelper fullScreenDisplayAdHelper = FullScreenDisplayAdHelper.getInstance();
                // Takes the cached end display ad out of the cache. With none present only the
                // termination confirm toast appears; otherwise the ad is shown as a Facebook ad or
                // a full screen ad.
                RadioAd endDisplayAd = (RadioAd) CacheUtil.getInstance().consumeCachedObject("end.display.ad");
                if (endDisplayAd == null) {
                    BeatToastDialog.showToast(R.string.app_termination_confirm);
                } else if (endDisplayAd.isFacebookAd()) {
                    fullScreenDisplayAdHelper.launchFacebookAdActivity(FullScreenDisplayAdHelper.AD_TYPE.END, endDisplayAd);
                } else {
                    fullScreenDisplayAdHelper.launchFullScreenAdActivity(endDisplayAd, FullScreenDisplayAdHelper.AD_TYPE.END);
                    // After a full screen launch the helper's radioAd is cleared; the Facebook
                    // path leaves it as is.
                    fullScreenDisplayAdHelper.radioAd = null;
                }
            }
        };

        consecutiveBackPressDetector.onSecondBackPressListener = new ConsecutiveBackPressDetector.OnFirstBackPressListener() {
            @Override
            public void onPressed() {
                // Posts the background event as immediate before broadcasting the exit action, so
                // handlers see the app going to the background first.
                EventBus.getDefault().post(new Events.BeatBeginBackgroundEvent(getClass()).immediate());
                sendBroadcast(new Intent("com.valrelor.beat.ACTION_EXIT"));
            }
        };

        // getFragmentByIntent also sets fromAlarm and isSkipWelcomeDisplay from the extras as a
        // side effect, before onResume reads them.
        currentFragment = getFragmentByIntent(intent);

        final FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        if (intent != null) {
            // Removed only after getFragmentByIntent has read the extras, so the chosen fragment
            // was already built from them.
            intent.removeExtra("channel_id");
        }

        // A fresh start finds the container empty, so the fragment is added; after recreation
        // replace swaps out whatever the restored container holds.
        if (savedInstanceState == null) {
            ft.add(R.id.fragment_container, currentFragment);
        } else {
            ft.replace(R.id.fragment_container, currentFragment);
        }
        // commitAllowingStateLoss lets the commit go through even after state has been saved, at
        // the cost of the change being lost if the activity is later restored.
        ft.commitAllowingStateLoss();

        final ActivityManager manager = (ActivityManager) ((BeatApp) this.getApplication()).getSystemService(ACTIVITY_SERVICE);
        boolean isPlayheadServiceRunning = false;
        // Scans the running services by class name; PlayHeadService is started only when no entry
        // matches it.
        for (final ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (PlayHeadService.class.getName().equals(service.service.getClassName())) {
                isPlayheadServiceRunning = true;
                break;
            }
        }

        if (isPlayheadServiceRunning == false) {
            final Intent playHeadServiceIntent = new Intent(this, PlayHeadService.class);
            startService(playHeadServiceIntent);
        }

        mainTabToolbar.setUser(currentUser);

        final NetworkSession sessionBuilder = SessionBuilder.defaultBuilder().with(BeatApp.getInstance());
        // Each missing key in the ping reply gets a default: maintenance becomes true, notices
        // become an empty list, and the endpoint list is built from the two hosts with the global
        // one first only for the global version.
        then(sessionBuilder.ping(), new CompleteCallback() {
            @Override
            protected void onSuccess(final Object result) {
                Map<String, Object> response = (Map<String, Object>) result;
                if (response != null) {
                    boolean maintenance = false;
                    if (response.containsKey("maintenance")) {
                        maintenance = (Boolean) response.get("maintenance");
                    } else {
                        maintenance = true;
                    }

                    List<Map<String, Object>> notices;
                    if (response.containsKey("notices")) {
                        notices = (List<Map<String, Object>>) response.get("notices");
                    } else {
                        notices = new ArrayList<Map<String, Object>>();
                    }

                    List<String> preferEndPoints;
                    if (response.containsKey("prefer_endpoints")) {
                        preferEndPoints = (List<String>) response.get("prefer_endpoints");
                    } else {
                        preferEndPoints = new ArrayList<String>();
                        if (BeatPreference.isGlobalVersion()) {
                            preferEndPoints.add(getString(R.string.global_api_host));
                            preferEndPoints.add(getString(R.string.api_host));
                        } else {
                            preferEndPoints.add(getString(R.string.api_host));
                            preferEndPoints.add(getString(R.string.global_api_host));
                        }
                    }

                    boolean isCountryAvailable = false;
                    String countryCode = "";
                    // Both keys must be present; otherwise isCountryAvailable stays false and the
                    // activity finishes below.
                    if (response.containsKey("country_available") && response.containsKey("client_country_code")) {
                        isCountryAvailable = (Boolean) response.get("country_available");
                        countryCode = (String) response.get("client_country_code");
                    }

                    // A non-empty country code opens the restricted country screen before
                    // finishing; an empty code only finishes.
                    if (!isCountryAvailable) {
                        if (!TextUtils.isEmpty(countryCode)) {
                            final Intent intent = RestrictedCountryActivity.createIntent(HomeActivity.this, countryCode);
                            startActivity(intent);
                        }
                        finish();
                    } else {
                        // Verification stays required unless the authenticated user's
                        // parental_advisory is true; a missing user map or flag keeps toVerify
                        // true.
                        boolean toVerify = true;
                        HashMap<String, Object> authenticatedUser;
                        if (response.containsKey("authenticated_user")) {
                            authenticatedUser = (HashMap) response.get("authenticated_user");
                            if (authenticatedUser.containsKey("parental_advisory")) {
                                boolean adult = (Boolean) authenticatedUser.get("parental_advisory");
                                toVerify = !adult;
                            }
                        }
                        UserService.setNeedVerification(toVerify);

                        // A notice pops up if no close time is stored for its id (read as -1) or
                        // more whole days have passed than its reopen interval, which defaults to
                        // 1. Example: closed 36 hours ago with reopenDay 1 gives days 1, not
                        // greater than 1, so it stays hidden until 48 hours have passed.
                        for (final Map<String, Object> notice : notices) {
                            final SharedPreferences sharedPref = getSharedPreferences("noti.close.pref", Context.MODE_MULTI_PROCESS);
                            final SharedPreferences reopenSharedPref = getSharedPreferences("noti.reopen.pref",
                                    Context.MODE_MULTI_PROCESS);
                            final String id = notice.get("id").toString();
                            final long shownDate = sharedPref.getLong(id, -1);
                            final int reopenDay = reopenSharedPref.getInt(id, 1);

                            final Calendar cal = Calendar.getInstance();
                            cal.setTime(new Date());
                            final long currentTime = cal.getTimeInMillis();
                            final long timeDiff = currentTime - shownDate;
                            final long days = timeDiff / 1000 / 60 / 60 / 24; // milliseconds to days

                            if (days > reopenDay || shownDate < 0) {
                                final Intent eventIntent = new Intent(HomeActivity.this, EventPopUpActivity.class);
                                eventIntent.putExtra("notice", (HashMap) notice);
                                startActivity(eventIntent);
                            }
                        }

                        // Maintenance is shown as a one-button alert that only dismisses itself.
                        if (maintenance == true) {
                            final BeatAlertDialog.Builder builder = new BeatAlertDialog.Builder(HomeActivity.this);
                            builder.setMessage(R.string.notice_warning);
                            builder.setNeutralButton(R.string.done, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    dialog.dismiss();
                                }
                            }).show();
                        }

                        // Stores the first entry of the endpoint list as the API host.
                        BeatPreference.setApiHost(preferEndPoints.get(0));

                        // The skip ad policy is reset before the new one is fetched. Both the skip
                        // heart policy and the log policy need the radio session id, so they start
                        // only once it arrives, each with the same id.
                        RadioService.initRadioSkipAdPolicy();
                        final RadioService radioService = new RadioService(HomeActivity.this);
                        then(radioService.getRadioSessionId(), new CompleteCallback() {
                            @Override
                            protected void onSuccess(final Object result) {
                                final String sessionId = (String) result;
                                then(radioService.getSkipHeartPolicy(sessionId), new CompleteCallback() {
                                    @Override
                                    protected void onSuccess(final Object result) {
                                        final Map policy = (Map) result;
                                        if (policy != null) {
                                            // A null policy keeps the value set by
                                            // initRadioSkipAdPolicy.
                                            RadioService.adSkipPolicy = policy;
                                        }
                                    }
                                });

                                then(radioService.updateRadioLogPolicy(sessionId), new CompleteCallback() {
                                    @Override
                                    protected void onSuccess(final Object o) {
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });

        if (currentUser != null) {
            final SharedPreferences preferences = getSharedPreferences("pref", MODE_PRIVATE);
            // A stored sharing code is redeemed first; only on success are received mix sharings
            // fetched with autoAccept true and the code removed, so a failed redemption leaves the
            // code for the next create.
            if (preferences.contains("kakao_sharing")) {
                final String code = preferences.getString("kakao_sharing", "");
                UserService userService = new UserService(this);
                currentUser.getUserId();
                then(userService.takeInvitationSharing(code), new CompleteCallback() {
                    @Override
                    protected void onSuccess(Object result) {
                        getReceivedMixSharings(currentUser, true);
                        final SharedPreferences.Editor editor = preferences.edit();
                        editor.remove("kakao_sharing");
                        editor.commit();
                    }
                });
            } else {
                getReceivedMixSharings(currentUser, false);
            }
        }

        // Loads the crew membership status for the current user; BeatCrewSignUpEvent repeats this
        // later.
        updateCrewStatus();

        AlbumResolver.newInstance(this).isApplicable(new BaseResolver.AlbumListWithTotalCountResultHandler() {

            @Override
            public void onSuccess(Object result) {
                ((Boolean) result).booleanValue();
            }

            @Override
            public void onError(Throwable e) {
            }
        });

        JiverChattingHelper.getInstance().updateMessagableUsersCache(null);

        // When the first element of the last played radio pair is 150, the radio session id is
        // fetched and then the escape call runs with it. An empty session id stops the chain.
        final Pair lastPlayedRadio = BeatPreference.getLastPlayedRadio();
        final RadioService service = new RadioService(BeatApp.getInstance());
        if (((Integer) lastPlayedRadio.first).intValue() == 150) {
            then(service.getRadioSessionId(), new CompleteCallback() {
                @Override
                protected void onSuccess(Object result) {
                    final String sessionId = (String) result;
                    if (!TextUtils.isEmpty(sessionId)) {
                         then(service.escapeBeatStartChannel(sessionId), new CompleteCallback() {

                            @Override
                            protected void onSuccess(Object result) {
                                Boolean isnew = (Boolean)result;
                                // Only a true result shows the channel toast and reloads channels;
                                // the refresh flag is cleared after any successful reply.
                                if (isnew != null && isnew) {
                                     final ToastContent content = new ToastContent(ToastContent.TYPE.CHANNEL);
                                     content.title = getString(R.string.beat_start_channel_list_info, currentUser.getName());
                                     BeatToastDialog.showToast(content);
                                     service.getChannels(sessionId);
                                }
                                BeatPreference.setNeedToRefreshChannelList(false);
                            }
                        });
                    }
                }
            });
        }

        // The alarm_setup extra opens the alarm settings screen on top of the home screen.
        boolean fromAlarm = intent != null && intent.getBooleanExtra("alarm_setup", false);
        if (fromAlarm) {
            startActivity(new Intent(this, AlarmSettingActivity.class));
        }

        // On the first radio show the tab toolbar stays hidden until the PlayStateChangeEvent
        // handler makes it visible.
        if (BeatPreference.isFirstRadioShow(this)) {
            mainTabToolbar.setVisibility(View.INVISIBLE);
        }

        // The recent notice is requested only for the non-global version after the first radio
        // show, and shown once per notice id because the last shown id is stored right after.
        if (!BeatPreference.isFirstRadioShow(this) && !BeatPreference.isGlobalVersion()) {
            final PromotionService promotionService = new PromotionService(this);
            then(promotionService.getRecentNotice(), new CompleteCallback() {
                @Override
                protected void onSuccess(final Object o) {
                    AppNotice notice = (AppNotice)o;
                    if (notice != null && !notice.getId().equals(BeatPreference.getLastShownNotice())) {
                        NoticeDialogFragment.showDialog(HomeActivity.this, notice, "notice");
                        BeatPreference.setLastShownNotice(notice.getId());
                    }
                }
            });
        }
    }

    /**
     * Runs on every start, not only on create, so the alarm backup and chat join repeat each time
     * the screen becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        AlarmHelper.backupFromServer(this);
        JiverChattingHelper.getInstance();
        Jiver.join("");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Fetches the user's sharings with the flags false and true and opens one MixReceivedActivity
     * per sharing in a single startActivities call, which leaves the last sharing's screen on top.
     * An empty list opens nothing.
     */
    final void getReceivedMixSharings(UserContent user, final boolean autoAccept) {
        final UserService userService = new UserService(HomeActivity.this);
        then(userService.getMixSharings(user.getUserId(), false, true), new CompleteCallback() {
            @Override
            protected void onSuccess(final Object result) {
                List<MixSharing> mixSharings = (List)result;
                if (mixSharings.size() != 0) {
                    ArrayList<Intent> intents = new ArrayList<Intent>();
                    for (final MixSharing mixSharing : mixSharings) {
                        intents.add(MixReceivedActivity.createViewIntent(mixSharing, autoAccept));
                    }
                    Intent[] intentArray = new Intent[intents.size()];
                    intentArray = intents.toArray(intentArray);
                    startActivities(intentArray);
                }
            }
        });
    }

    /**
     * Fetches the server settings, overwrites only the key that matches the changed preference
     * with the local value, and writes the whole set back. Names without a matching key, push
     * among them, still send the settings unchanged; a null name or a null result sends nothing.
     */
    public void onEventMainThread(final Events.BeatPreferenceChangeEvent event) {
        final String prefName = event.getPrefName();
        then(new UserService(this).getUserSettings(), new CompleteCallable() {
            @Override
            public void onComplete(final Object result, final Throwable t) {
                UserSettings userSettings = (UserSettings) result;
                if (userSettings != null) {
                    if (prefName != null) {
                        if (prefName.equals("playhead")) {
                            userSettings.put("playhead_hide_outside", BeatPreference.isPlayheadHideOutside(HomeActivity.this));
                        } else if (prefName.equals("push")) {
                            // Push settings are not written here
                        } else if (prefName.equals("wifi")) {
                            userSettings.put("settings_wifi_only", BeatPreference.isDownloadWiFiOnly(HomeActivity.this));
                        } else if (prefName.equals("show_relationship")) {
                            userSettings.put("show_relationship", BeatPreference.isShowRelationship(HomeActivity.this));
                        }
                        new UserService(HomeActivity.this).setUserSettings(userSettings);
                    }
                }
            }
        });
    }

    /**
     * Runs once per resume and is synchronized on the activity. It reads the last completed day,
     * sends the daily visit quest if today is later, and records the outcome.
     */
    private synchronized void checkDailyQuest() {
        if (fromAlarm) {
            return;
        }
        if (BeatPreference.isGlobalVersion()) {
            return;
        }
        final String lastDateString = BeatPreference.getLastQuestCompletedDay(this);
        final Pattern legacyFormat = Pattern.compile("^[0-9]+\\/[0-9]+\\/[0-9]+");
        // The stored string holds either three slash-separated numbers (year, month, day) or two
        // (month, day). The month is a Calendar.MONTH value, which counts from 0, because this
        // method writes it with get(Calendar.MONTH).
        final StringTokenizer str = new StringTokenizer(lastDateString, "/");

        final Calendar today = Calendar.getInstance();
        final Calendar lastDay = Calendar.getInstance();

        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        lastDay.set(Calendar.HOUR_OF_DAY, 0);
        lastDay.set(Calendar.MINUTE, 0);
        lastDay.set(Calendar.SECOND, 0);

        final Matcher matcher = legacyFormat.matcher(lastDateString);
        // matches requires the whole string to be three numeric parts; anything else is read as
        // month and day only.
        if (matcher.matches()) { // year/month/day
            lastDay.set(Calendar.YEAR, Integer.parseInt(str.nextToken()));
            lastDay.set(Calendar.MONTH, Integer.parseInt(str.nextToken()));
            lastDay.set(Calendar.DATE, Integer.parseInt(str.nextToken()));
        } else { // month/day
            lastDay.set(Calendar.MONTH, Integer.parseInt(str.nextToken()));
            lastDay.set(Calendar.DATE, Integer.parseInt(str.nextToken()));
            // Without a year the current year is assumed, which can put the day in the future.
            // Example: stored month 11, day 20, read while today's month is 0 gives a lastDay
            // after today, so one year is subtracted and today then compares as later.
            if (today.getTimeInMillis() < lastDay.getTimeInMillis()) {
                // new year comes
                lastDay.set(Calendar.YEAR, lastDay.get(Calendar.YEAR) - 1);
            }
        }

        // On failure the old lastDay is written back in three-part form and an error shown, so the
        // next resume tries again; on success today is stored and the toast shows only when the
        // server returned true.
        if (today.getTimeInMillis() > lastDay.getTimeInMillis()) {
            QuestStatusService questStatusService = new QuestStatusService(this);
            then(questStatusService.questVisitDaily(), new CompleteCallable() {
                @Override
                public void onComplete(final Object o, final Throwable t) {
                    final Boolean result = (Boolean) o;
                    if (t != null) {
                        BeatPreference.setLastQuestCompletedDay(HomeActivity.this, lastDay.get(Calendar.YEAR) + "/"
                                + lastDay.get(Calendar.MONTH) + "/" + lastDay.get(Calendar.DATE));
                        BeatToastDialog.showError(R.string.quest_daily_visit_error);
                        Log.e("activities.BeatActivity", "Error on QuestStatusService#questVisitDaily", t);
                    } else {
                        BeatPreference.setLastQuestCompletedDay(HomeActivity.this, today.get(Calendar.YEAR) + "/"
                                + today.get(Calendar.MONTH) + "/" + today.get(Calendar.DATE));
                        if (result == true) {
                            BeatToastDialog.showToast(R.string.quest_daily_visit);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows an already added fragment or adds it tagged with its class name, then hides the
     * previous one, so each tab keeps its views and state instead of being rebuilt. Passing the
     * current fragment shows it again without hiding anything.
     */
    private void switchFragment(final BeatFragment fragment) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        if (fragment.isAdded()) {
            transaction.show(fragment);
        } else {
            transaction.add(R.id.fragment_container, fragment, fragment.getClassName());
        }
        if(currentFragment != null && currentFragment != fragment && currentFragment.isAdded()) {
            transaction.hide(currentFragment);
        }
        transaction.commitAllowingStateLoss();
        // Updated after the commit is scheduled, so later calls already treat this fragment as
        // current even before the transaction runs.
        currentFragment = fragment;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ask the playhead to show itself
        EventBus.getDefault().post(new Events.PlayHeadShowEvent());

        if (mainTabToolbar != null) {
            // The toolbar's handlers are registered here and unregistered in onPause, so periodic
            // friends-listening and news updates reach the toolbar only while the activity is
            // resumed.
            PeriodicalUpdateResolver.getInstance().friendsListeningUpdater.registerHandler(
                    (BaseResolver.AlbumListWithTotalCountResultHandler) mainTabToolbar.friendsListeningHandler);
            PeriodicalUpdateResolver.getInstance().newsUpdater.registerHandler(
                    (BaseResolver.AlbumListWithTotalCountResultHandler) mainTabToolbar.newsHandler);
        }
        // Reports app activation to the Facebook SDK on every resume.
        AppEventsLogger.activateApp(this, getString(R.string.facebook_app_id));

        // Resyncs the static menu id with the shown fragment, since another instance or onDestroy
        // may have reset it.
        setCurrentMenuId();

        // Get BeatV unread count
        final BeatVService beatVService = new BeatVService(this);
        then(beatVService.getUnreadBeatVCounts(), new CompleteCallback() {
            @Override
            protected void onSuccess(final Object result) {
                final Integer unreadCount = (Integer) result;
                EventBus.getDefault().post(new Events.BeatVUnreadCountUpdateEvent(unreadCount));
            }
        });

        final RadioService radioService = new RadioService(this);
        // Passes a null callback, so the result of the CTA policy update is not handled here.
        then(radioService.updateTrackListCTAPolicy(), null);

        checkDailyQuest();
        AdvertisingHelper.checkRewardAdpopcorn();
        JiverChattingHelper.getInstance().checkUnreadMessage();

        // Once true, the flag stays true; otherwise it becomes true when the app was not in the
        // background. Example: a launch from the splash screen sets wasAppBackground, so without
        // auto_start the welcome ad is pulled; an auto_start play intent skips it, and the else
        // branch clears both flags so the next resume can show it.
        isSkipWelcomeDisplay = isSkipWelcomeDisplay ? isSkipWelcomeDisplay : !BeatPreference.wasAppBackground();
        if (!fromAlarm && !isSkipWelcomeDisplay) {
            FullScreenDisplayAdHelper.getInstance().pullAndShowWelcomeDA();
        } else {
            fromAlarm = false;
            isSkipWelcomeDisplay = false;
        }
    }

    /**
     * Undoes the handler registration done in onResume and clears the app's cached installed
     * package list.
     */
    @Override
    protected void onPause() {
        super.onPause();

        String logMessage = "HomeActivity::onPause() videoAdPlaying=" + BeatApp.videoAdPlaying;

        if (mainTabToolbar != null) {
            PeriodicalUpdateResolver.getInstance().friendsListeningUpdater.unregisterHandler(
                    (BaseResolver.AlbumListWithTotalCountResultHandler) mainTabToolbar.friendsListeningHandler);
            PeriodicalUpdateResolver.getInstance().newsUpdater.unregisterHandler(
                    (BaseResolver.AlbumListWithTotalCountResultHandler) mainTabToolbar.newsHandler);
        }

        DeviceInfoHelper.getInstance();
        if (BeatApp.getInstance().installedPackages != null) {
            BeatApp.getInstance().installedPackages.clear();
        }
    }

    /**
     * Derives the menu id from the current fragment's class; for any other type, such as the
     * MixFragment fallback, the previous value stays.
     */
    private void setCurrentMenuId() {
        if (currentFragment instanceof RadioFragment) {
            currentMenuId = MODE_RADIO;
        } else if (currentFragment instanceof SocialFragment) {
            currentMenuId = MODE_NEWS;
        } else if (currentFragment instanceof NewBoothFragment) {
            currentMenuId = MODE_PROFILE;
        } else if (currentFragment instanceof BeatVFragment) {
            currentMenuId = MODE_BEATV;
        } else if (currentFragment instanceof StoreFragment) {
            currentMenuId = MODE_SEARCH;
        }
    }

    /**
     * Reselecting the current tab posts HomeSameMenuCalledEvent and returns false without
     * switching. Otherwise it switches, records the new id and shows the now playing bar after 100
     * ms, returning true.
     */
    public final boolean onMenuSelected(final int menuId) {

        setCurrentMenuId();

        if (currentMenuId == menuId) {

            EventBus.getDefault().post(new Events.HomeSameMenuCalledEvent(menuId));
            return false;
        }

        switchFragment(getFragmentByMode(menuId, null));
        currentMenuId = menuId;

        nowPlayingBar.postDelayed(new Runnable() {
            @Override
            public void run() {

                nowPlayingBar.show();
            }
        }, 100);


        return true;
    }

    /**
     * The radio fragment is rebuilt whenever a bundle is passed, so a play intent replaces it with
     * new arguments; every other tab is built once and later bundles are ignored. An unknown mode
     * logs an error and returns a new MixFragment that is not cached and not removed in onDestroy.
     */
    private BeatFragment getFragmentByMode(final int menu, final Bundle bundle) {
        BeatFragment fragment;
        switch (menu) {
        case MODE_RADIO:
            if (radioFragment == null || bundle != null) {
                radioFragment = RadioFragment.getDefault();
                radioFragment.setArguments(bundle);
            }
            fragment = radioFragment;
            break;
        case MODE_SEARCH:
            if (storeFragment == null) {
                storeFragment = StoreFragment.newInstance();
            }
            fragment = storeFragment;
            break;
        case MODE_NEWS:
            if (socialFragment == null) {
                socialFragment = SocialFragment.newInstance();
            }
            fragment = socialFragment;
            break;
        case MODE_BEATV:
            if (beatVFragment == null) {
                // The landing fragment for a video is used only on first creation and only when
                // the bundle has a video_id key.
                if (bundle != null && bundle.keySet().contains("video_id")) {
                    beatVFragment = BeatVFragment.getBeatVLandingFragment(bundle.getInt("video_id"));
                } else {
                    beatVFragment = new BeatVFragment();
                }
            }
            fragment = beatVFragment;
            break;
        case MODE_PROFILE:
            if (boothFragment == null) {
                // Booth arguments come from the initialPage and fragment extras, each defaulting
                // to 0; the user id always comes from currentUser.
                if (bundle != null) {
                    boothFragment = NewBoothFragment.newInstance(currentUser.getUserId(), bundle.getInt("initialPage", 0),
                            bundle.getInt("fragment", 0));
                } else {
                    boothFragment = NewBoothFragment.newInstance(currentUser.getUserId(), 0, 0);
                }
            }
            fragment = boothFragment;
            break;
        default:
            Log.e("beat.activities.mix", "Unknown mode: " + Integer.toString(menu));
            fragment = new MixFragment();
            break;
        }
        return fragment;
    }

    private BeatFragment getFragmentByIntent(final Intent intent) {
        BeatFragment fragment;
        final Bundle bundle = intent.getExtras();

        final Uri uri = intent.getData();
        // A VIEW intent with the bpc scheme and a path wins over any extras; its path, upper-cased
        // and stripped of one leading slash, names the tab.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && uri != null && "bpc".equals(uri.getScheme())
                && uri.getPath() != null) {
            String path = uri.getPath().toUpperCase();
            int menu = MODE_RADIO;

            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            // The path names one of the MODE_ constants of this class
            if (path.startsWith("MODE_")) {
                try {
                    Field mode = HomeActivity.class.getField(path);
                    if (Modifier.isStatic(mode.getModifiers())) {
                        menu = mode.getInt(null);
                    }
                } catch (final NoSuchFieldException e) {
                    // Do nothing
                } catch (final IllegalAccessException e) {
                    // Do nothing
                }
            }
            fragment = getFragmentByMode(menu, null);
        } else if (bundle != null) {
            // The extras bundle goes to getFragmentByMode and becomes the fragment's arguments
            // only if it has none yet, so a reused tab fragment keeps its first arguments.
            if (bundle.containsKey("mode")) {
                int menu = bundle.getInt("mode", MODE_RADIO);
                fragment = getFragmentByMode(menu, bundle);

                Bundle args = fragment.getArguments();
                if (args == null) {
                    fragment.setArguments(bundle);
                }
                fromAlarm = bundle.getBoolean("from_alarm", false);
                isSkipWelcomeDisplay = bundle.getBoolean("auto_start", false);
            } else if (bundle.containsKey("action")) {
                if ("ACTION_CHATTING".equals(intent.getStringExtra("action"))) {
                    final String userId = intent.getStringExtra("user_encoded_id");
                    if (!TextUtils.isEmpty(userId)) {
                        ChattingConversationActivity.startChatActivity(this, userId);
                    }
                }
                fragment = getFragmentByMode(MODE_RADIO, null);
            } else {
                fragment = getFragmentByMode(MODE_RADIO, null);
            }
        } else {
            fragment = getFragmentByMode(MODE_RADIO, null);
        }
        return fragment;
    }

    /**
     * Switches to the fragment the new intent selects, then syncs the toolbar using the reverse of
     * onCreate's index mapping; a fragment of any other type selects index 0.
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        final BeatFragment fragment = getFragmentByIntent(intent);
        switchFragment(fragment);
        int position = 0;
        if (currentFragment instanceof RadioFragment) {
            position = 0;
        } else if (currentFragment instanceof SocialFragment) {
            position = 2;
        } else if (currentFragment instanceof NewBoothFragment) {
            position = 4;
        } else if (currentFragment instanceof BeatVFragment) {
            position = 3;
        } else if (currentFragment instanceof StoreFragment) {
            position = 1;
        }
        mainTabToolbar.setTabSelected(position);
    }

    @Override
    public void onBackPressed() {
        // On the radio tab the first press records the time, schedules message 1 after 2000 ms and
        // runs the first-press listener. A second press within 2000 ms runs the exit listener; for
        // example, presses 1500 ms apart exit.
        if (currentFragment instanceof RadioFragment) {
            RadioFragment.callOnBackPressed();
            final ConsecutiveBackPressDetector detector = consecutiveBackPressDetector;
            if (!detector.isBackKeyPressed) {
                // First press starts a two-second window for the second press
                detector.isBackKeyPressed = true;
                detector.currTimeInMillis = Calendar.getInstance().getTimeInMillis();
                detector.timerHandler.sendEmptyMessageDelayed(1, 2000L);
                if (detector.onFirstBackPressListener != null) {
                    detector.onFirstBackPressListener.onPressed();
                }
            } else if (Calendar.getInstance().getTimeInMillis() <= detector.currTimeInMillis + 2000L
                    && detector.onSecondBackPressListener != null) {
                detector.onSecondBackPressListener.onPressed();
            }
        } else {
            // From any other tab back returns to radio and resets both the detector and the static
            // menu id instead of leaving.
            consecutiveBackPressDetector.clear();
            currentMenuId = MODE_RADIO;
            mainTabToolbar.setTabSelected(0);
            switchFragment(getFragmentByMode(MODE_RADIO, null));
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters first so no event handler runs while the fragments and ads are torn down.
        EventBus.getDefault().unregister(this);

        // Resets the static menu id so a new instance starts from the radio tab.
        currentMenuId = MODE_RADIO;

        final FullScreenDisplayAdHelper fullScreenDisplayAdHelper = FullScreenDisplayAdHelper.getInstance();
        if (fullScreenDisplayAdHelper.interstitialAd != null) {
            fullScreenDisplayAdHelper.interstitialAd.destroy();
        }

        if (consecutiveBackPressDetector != null) {
            consecutiveBackPressDetector.clear();
        }

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Removes every cached tab fragment that is still added, in one transaction, before
        // super.onDestroy runs.
        BeatFragment[] fragments = new BeatFragment[] {
                radioFragment, socialFragment, beatVFragment,
                storeFragment, boothFragment };
        for (BeatFragment fragment : fragments) {
            if (fragment != null && fragment.isAdded()) {
                transaction.remove(fragment);
            }
        }
        transaction.commitAllowingStateLoss();

        super.onDestroy();
    }

    /**
     * Matches RadioPlayContext exactly, not its subclasses. The first radio play reveals the
     * toolbar and clears the first-show flag, so this runs only once, and it switches the radio
     * fragment's content if radio is shown.
     */
    public void onEventMainThread(final Events.PlayStateChangeEvent event) {
        if (event != null && event.getPlayContext() != null) {
            if (event.getPlayContext().getClass().equals(RadioPlayContext.class)) {
                if (BeatPreference.isFirstRadioShow(this)) {
                    mainTabToolbar.setVisibility(View.VISIBLE);
                    BeatPreference.setFirstRadioShow(this, false);
                    if (currentFragment instanceof RadioFragment) {
                        ((RadioFragment) currentFragment).switchFragment();
                    }
                }
            }
        }
    }

    /**
     * Compares dates with hour, minute and second zeroed. When today is later than the stored day,
     * the screen is on and this activity was the most recently shown, today is stored as the last
     * recommended date.
     */
    public void onEventMainThread(final Events.ShowReviewRecommendDialog event) {
        if (event != null) {
            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR_OF_DAY, 0);
            today.set(Calendar.MINUTE, 0);
            today.set(Calendar.SECOND, 0);

            Calendar lastShowDate = Calendar.getInstance();
            lastShowDate.setTimeInMillis(BeatPreference.getLastReviewShareRecommendedDate());
            lastShowDate.set(Calendar.HOUR_OF_DAY, 0);
            lastShowDate.set(Calendar.MINUTE, 0);
            lastShowDate.set(Calendar.SECOND, 0);

            if (today.getTime().after(lastShowDate.getTime())) {
                final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                boolean isScreenOn = pm.isScreenOn();

                ScreenObserver.Recent mostReason = ScreenObserver.getRecentShown();

                if (mostReason.clazz == HomeActivity.class && isScreenOn) {
                    BeatPreference.setLastReviewShareRecommendedDate(today);
                }
            }
        }
    }

    /**
     * The sticky event is removed on arrival, so later registrations do not receive it again even
     * when the conditions below fail.
     */
    public void onEventMainThread(final Events.RequestAudioCpcDialog e) {
        EventBus.getDefault().removeStickyEvent(Events.RequestAudioCpcDialog.class);

        // The audio dialog shows only for the non-global version, while no welcome display ad is
        // visible, and only if this activity was the last one to run an ad; on the radio tab the
        // instream widget visibility is also changed first.
        if (e != null && e.getAd() != null && !BeatPreference.isGlobalVersion() && !FullScreenDaActivity.isWelcomeDAVisible &&
                getLocalClassName().equals(BeatApp.lastExecutedAdActivity)) {
            if (currentFragment instanceof RadioFragment) {
                EventBus.getDefault().post(new Events.InstreamDaWidgetVisibilityChangeEvent(View.INVISIBLE, View.VISIBLE));
            }
            showAudioDialog(e);
        }
    }

    /**
     * Fades the toolbar to 0.3 alpha over 500 ms when a slot dialog opens and back to full from
     * 0.3 when it closes.
     */
    public void onEventMainThread(final Events.SlotDialogEvent event) {
        if (event.isOpened()) {
            AnimUtil.startAlphaAnimation(mainTabToolbar, mainTabToolbar.getAlpha(), 0.3f, 500L);
        } else {
            AnimUtil.startAlphaAnimation(mainTabToolbar, 0.3f, 1.0f, 500L);
        }
    }

    public void onEventMainThread(final Events.BeatVUnreadCountUpdateEvent event) {

    }

    public void onEventMainThread(final Events.BeatCrewSignUpEvent event) {
        updateCrewStatus();
    }

    /**
     * A successful lookup stores the returned list as the crew status; an error stores null.
     */
    private void updateCrewStatus() {
        AlbumResolver.newInstance(this).getMembershipStatus(currentUser.getUserId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {

            @Override
            public void onSuccess(Object result) {
                CrewMembership.setStatus((List)result);
            }

            @Override
            public void onError(Throwable e) {
                CrewMembership.setStatus(null);
            }
        });
    }

    /**
     * Declared as onEvent, so EventBus runs it on the posting thread. At 5 or more minutes of
     * accumulated play two one-shot flags gate the events. The MAT flag is cleared only when there
     * is a current user to report, so without one it fires on a later event; the daily flag is
     * cleared before its two events are sent.
     */
    public void onEvent(final Events.AccumulatePlayTimeChangeEvent event) {
        if (TimeUtil.sec2Min(event.getAccumulatePlayTime()) >= 5) {
            if (BeatPreference.getMATFiveMinutesFlag()) {
                UserContent currentUser = UserResolver.i(BeatApp.getInstance()).getCurrentUser();
                if (currentUser != null) {
                    MobileAppTrackerHelper.getInstance().sendEventWithTime("five_minute", currentUser.getUserId());
                    BeatPreference.setMATFiveMinutesFlag(false);
                }
            }
            if (BeatPreference.getTodayFiveMinuteTrackingFlag()) {
                BeatPreference.setTodayFiveMinuteTrackingFlag(false);
                GDNTrackingHelper.getInstance().sendEventWithTime("five_minute");
                AppsflyerTrackingHelper.getInstance().sendEventWithTime("five_minute");
            }
        }
    }

    /**
     * Marks the welcome display ad as already shown so the next onResume skips pulling another
     * one.
     */
    public void onEventMainThread(Events.WelcomeDAExposed welcomeDAExposed) {
        isSkipWelcomeDisplay = true;
    }

    /**
     * Routes the requested menu id through onMenuSelected, exactly as a toolbar tap would.
     */
    public void onEventMainThread(Events.HomeMenuChangeEvent homeMenuChangeEvent) {
        if (homeMenuChangeEvent != null) {
            onMenuSelected(homeMenuChangeEvent.getMenuId());
        }
    }
}
