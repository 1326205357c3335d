package com.valrelor.beat;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.valrelor.beat.activities.ApplicationLifecycleHandler;
import com.valrelor.beat.activities.UpdateAlertActivity;
import com.valrelor.beat.caches.CacheUtil;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.RadioSessionPolicy;
import com.valrelor.beat.api.services.session.SessionBuilder;
import com.valrelor.beat.api.services.session.IAuthProvider;
import com.valrelor.beat.api.services.session.SessionConfiguration;
import com.valrelor.beat.audio.io.StreamConnection;
import com.valrelor.beat.concurrent.BeatAsyncTask;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.concurrent.NamedExecutors;
import com.valrelor.beat.helpers.apptracker.MobileAppTrackerHelper;
import com.valrelor.beat.services.DefaultPlayerEventHandler;
import com.valrelor.beat.helpers.ContinuousLogHelper;
import com.valrelor.beat.helpers.PlayStatus;
import com.valrelor.beat.helpers.beans.RadioChannelPlayParameters;
import com.valrelor.beat.net.NetworkSession;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.services.BeatPlaybackService;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.impl.LocalBeatPlayerServiceImpl;
import com.valrelor.beat.utils.BeatImageDownloader;
import com.valrelor.beat.utils.ScreenObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import de.greenrobot.event.EventBus;

/**
 * The application: the callback hub for futures (then / thens), the player service connection,
 * the app-wide flags, version strings and the default image options.
 */
public class BeatApp extends Application {
    private static final String TAG = "beat.app";
    /** Account type of the signed-in Beat account in AccountManager. */
    public static final String ACCOUNT_TYPE = "com.valrelor.beat";

    private static BeatApp instance;

    /*
     * App-wide flags read and set by the screens and the player.
     */
    public static boolean isMusicExplicitPlay = false;
    public static boolean videoAdPlaying = false;
    public static boolean lockPodCastSave = false;
    public static boolean radioTrackFragmentVisible = false;
    public static RadioChannel promotionChannel;
    public static String lastExecutedAdActivity;
    public static String lastVideoAdPlayedActivity;
    public static android.net.Uri redirectUri;
    public static int seekablePosition = 0;

    private static RadioChannelPlayParameters radioChannelPlayParameters;
    private static RadioSessionPolicy currentRadioCreditPolicy;
    private static int currentPlayingChannel = -1;
    private static int currentChannelPlayingTime = 0;

    public final Random RANDOM = new Random();
    public Set<String> installedPackages;
    public int selectedRadioChannelId = -1;
    public boolean splashShown = false;
    public PlayStatus playStatus;
    public int beatVLastId = -1;
    public int beatVLastPosition = 0;
    /** Set when the server refused this client version; the next resumed screen asks to update. */
    public volatile boolean updateRequired = false;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private ExecutorService callbackExecutor;
    private ExecutorService workerExecutor;
    private ExecutorService priorityLightExecutor;

    private IBeatPlayerService playerService;
    private boolean bindingPlayer = false;
    private final List<PlayerServiceListener> pendingPlayerListeners = new ArrayList<PlayerServiceListener>();
    private final List<Runnable> afterPlayerConnected = new ArrayList<Runnable>();

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            IBeatPlayerService service = (binder instanceof LocalBeatPlayerServiceImpl.LocalBinder)
                    ? ((LocalBeatPlayerServiceImpl.LocalBinder) binder).impl : null;
            List<PlayerServiceListener> listeners;
            List<Runnable> runnables;
            synchronized (BeatApp.this) {
                playerService = service;
                bindingPlayer = false;
                listeners = new ArrayList<PlayerServiceListener>(pendingPlayerListeners);
                pendingPlayerListeners.clear();
                runnables = new ArrayList<Runnable>(afterPlayerConnected);
                afterPlayerConnected.clear();
            }
            for (PlayerServiceListener l : listeners) {
                l.onConnected(service);
            }
            for (Runnable r : runnables) {
                r.run();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (BeatApp.this) {
                playerService = null;
                bindingPlayer = false;
            }
        }
    };

    public static BeatApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        callbackExecutor = NamedExecutors.newCachedThreadPool("BeatApp callback");
        workerExecutor = NamedExecutors.newCachedThreadPool("BeatApp worker");
        priorityLightExecutor = NamedExecutors.newFixedThreadPool("BeatApp light job", 1, Thread.MAX_PRIORITY);

        new PushUUID(this);
        if (!EventBus.getDefault().isRegistered(BeatDefaultEventHandler.getInstance())) {
            EventBus.getDefault().register(BeatDefaultEventHandler.getInstance());
        }
        // One player-event handler per process (the bus outlives an Application under test hosts)
        if (!EventBus.getDefault().hasSubscriberForEvent(Events.RequestPlayEvent.class)) {
            EventBus.getDefault().register(new DefaultPlayerEventHandler());
        }
        playStatus = new PlayStatus();
        EventBus.getDefault().register(playStatus);
        ApplicationLifecycleHandler lifecycleHandler = new ApplicationLifecycleHandler();
        registerActivityLifecycleCallbacks(lifecycleHandler);
        registerComponentCallbacks(lifecycleHandler);

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .imageDownloader(new BeatImageDownloader(this))
                .defaultDisplayImageOptions(getAppBaseDisplayImageOptions().build())
                .build();
        ImageLoader.getInstance().init(config);
        // made here so that its Handler binds to the main looper
        CacheUtil.getInstance();

        MobileAppTrackerHelper.init();
        // Facebook login, logout and sharing need the SDK set up once per process
        FacebookSdk.setApplicationId(getString(R.string.facebook_app_id));
        FacebookSdk.sdkInitialize(getApplicationContext());
        // sends a play log when playback stops with more to play
        ContinuousLogHelper.initialize();
        // a new process signs in with the account a login stored (LoginHelper.saveAccount)
        Account account = getSavedAccount();
        if (account != null && SessionBuilder.defaultBuilder().authProvider == null) {
            SessionBuilder.defaultBuilder().authProvider =
                    new IAuthProvider(AccountManager.get(this).peekAuthToken(account, ACCOUNT_TYPE), account.name);
        }
        StreamConnection.startPooling(SessionConfiguration.fromSettings(this));
        bindPlayerService();
    }

    /*
     * Build kind.
     */

    /** Debuggable builds are dev builds. */
    public static boolean isDevBuild() {
        BeatApp app = instance;
        return app != null && (app.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isBetaBuild() {
        BeatApp app = instance;
        String version = (app != null) ? app.getVersionString() : "";
        return version != null && version.toLowerCase().contains("beta");
    }

    /*
     * Futures and callbacks.
     */

    /**
     * Waits for the future off the main thread and hands its result, or its failure (an
     * ExecutionException carries the cause), to callback on the main thread. callback may be
     * null; it is not tied to the future's type (callers pass callbacks typed for what they read).
     */
    public <T> Future<T> then(final Future<T> future, final CompleteCallable callback) {
        return dispatch(future, callback, 0, null);
    }

    /**
     * As then, with a timeout, and a progress dialog shown on the current screen while waiting.
     */
    public <T> Future<T> then(Future<T> future, CompleteCallable callback,
                              int timeoutSeconds, int titleResId, int messageResId) {
        ProgressDialog progress = null;
        Activity activity = ScreenObserver.getRecentShownActivity();
        if (activity != null && !activity.isFinishing()) {
            progress = ProgressDialog.show(activity, getString(titleResId), getString(messageResId), true, false);
        }
        return dispatch(future, callback, timeoutSeconds, progress);
    }

    private <T> Future<T> dispatch(final Future<T> future, final CompleteCallable callback,
                               final long timeoutSeconds, final ProgressDialog progress) {
        callbackExecutor.execute(new Runnable() {
            @Override
            public void run() {
                T data = null;
                Throwable error = null;
                try {
                    data = (timeoutSeconds > 0) ? future.get(timeoutSeconds, TimeUnit.SECONDS) : future.get();
                } catch (Throwable e) {
                    error = e;
                }
                final T result = data;
                final Throwable tr = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (progress != null && progress.isShowing()) {
                            try {
                                progress.dismiss();
                            } catch (RuntimeException e) {
                                // the window is already gone
                            }
                        }
                        if (callback == null) {
                            if (tr != null) Log.w(TAG, "Unhandled failure of a request", tr);
                            return;
                        }
                        try {
                            callback.onComplete(result, tr);
                        } catch (RuntimeException e) {
                            CallbackException ce = new CallbackException(e.toString());
                            ce.initCause(e);
                            throw ce;
                        }
                    }
                });
            }
        });
        return future;
    }

    public static <T> Future<T> thens(Future<T> future, CompleteCallable callback) {
        return getInstance().then(future, callback);
    }

    public static <T> Future<T> thens(Future<T> future, CompleteCallable callback,
                                      int timeoutSeconds, int titleResId, int messageResId) {
        return getInstance().then(future, callback, timeoutSeconds, titleResId, messageResId);
    }

    public void runOnWorkerThread(Runnable runnable) {
        workerExecutor.execute(runnable);
    }

    /** Runs a short job on the single high-priority thread; its result goes back on the main thread. */
    public <T> void executePriorityLightJob(final BeatAsyncTask<T> task) {
        priorityLightExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final T result = task.doInBackground();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        task.onPostExecute(result);
                    }
                });
            }
        });
    }

    /** A failure thrown by a callback, with the callback's own message. */
    @SuppressWarnings("serial")
    public static class CallbackException extends RuntimeException {
        public CallbackException(String message) {
            super(message);
        }
    }

    /*
     * Player service connection.
     */

    public interface PlayerServiceListener {
        void onConnected(IBeatPlayerService playerService);
    }

    /** A listener whose body may throw RemoteException; a failure is logged. */
    public static abstract class PlayerServiceAdapter implements PlayerServiceListener {
        @Override
        public void onConnected(IBeatPlayerService playerService) {
            try {
                onConnectedExpress(playerService);
            } catch (RemoteException e) {
                Log.e(TAG, "Player service call failed", e);
            }
        }

        public abstract void onConnectedExpress(IBeatPlayerService playerService) throws RemoteException;
    }

    private synchronized void bindPlayerService() {
        if (playerService != null || bindingPlayer) return;
        bindingPlayer = bindService(new Intent(this, BeatPlaybackService.class), playerConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Hands the player service to listener on the main thread: at once when connected, otherwise
     * when the connection comes up.
     */
    public void getPlayerService(final PlayerServiceListener listener) {
        final IBeatPlayerService service;
        synchronized (this) {
            service = playerService;
            if (service == null) {
                pendingPlayerListeners.add(listener);
            }
        }
        if (service == null) {
            bindPlayerService();
        } else if (Looper.myLooper() == Looper.getMainLooper()) {
            listener.onConnected(service);
        } else {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onConnected(service);
                }
            });
        }
    }

    /** The connected player service, or null before the connection is up. */
    public synchronized IBeatPlayerService getPlayerServiceSync() {
        if (playerService == null) bindPlayerService();
        return playerService;
    }

    /** Runs runnable once the player service is connected (at once if it already is). */
    public void addAfterPlayerConnected(Runnable runnable) {
        boolean connected;
        synchronized (this) {
            connected = playerService != null;
            if (!connected) afterPlayerConnected.add(runnable);
        }
        if (connected) {
            runnable.run();
        } else {
            bindPlayerService();
        }
    }

    /*
     * Session and account.
     */

    public static NetworkSession getSession(Context context) {
        return SessionBuilder.defaultBuilder().with(context);
    }

    public Account getSavedAccount() {
        Account[] accounts = AccountManager.get(this).getAccountsByType(ACCOUNT_TYPE);
        return (accounts != null && accounts.length > 0) ? accounts[0] : null;
    }

    /** Sends the stored push token again, if one was saved. */
    public void registerPushToken() {
        String token = BeatPreference.getPushToken();
        if (token != null && token.length() > 0) {
            GCMIntentService.sendPushToken(token);
        }
    }

    public static boolean fbPermissionGranted(String permission) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && !token.isExpired() && token.getPermissions() != null
                && token.getPermissions().contains(permission);
    }

    /*
     * Radio play state shared between screens and the player.
     */

    public static synchronized void setRadioChannelPlayParameters(RadioChannelPlayParameters parameters) {
        radioChannelPlayParameters = parameters;
    }

    /** Returns the pending parameters once; later calls get null until new ones are set. */
    public static synchronized RadioChannelPlayParameters consumeRadioChannelPlayParameters() {
        RadioChannelPlayParameters parameters = radioChannelPlayParameters;
        radioChannelPlayParameters = null;
        return parameters;
    }

    public static synchronized RadioSessionPolicy getCurrentRadioCreditPolicy() {
        return currentRadioCreditPolicy;
    }

    public static synchronized void setCurrentRadioCreditPolicy(RadioSessionPolicy policy) {
        currentRadioCreditPolicy = policy;
    }

    public static synchronized int getCurrentPlayingChannel() {
        return currentPlayingChannel;
    }

    public static synchronized void setCurrentPlayingChannel(int channelId) {
        currentPlayingChannel = channelId;
    }

    public static synchronized void setCurrentChannelPlayingTime(int seconds) {
        currentChannelPlayingTime = seconds;
    }

    /** Adds seconds to the current channel's running total and returns the new total. */
    public static synchronized int addCurrentChannelPlayingTime(int seconds) {
        currentChannelPlayingTime += seconds;
        return currentChannelPlayingTime;
    }

    public void setBeatVLastPosition(int beatVId, int position) {
        beatVLastId = beatVId;
        beatVLastPosition = position;
    }

    /*
     * Screens.
     */

    /** True when the top task is no longer this app's, i.e. the app went to the background. */
    @SuppressWarnings("deprecation")
    public static boolean isApplicationSentToBackground(Context context) {
        if (context == null) return false;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = (am != null) ? am.getRunningTasks(1) : null;
        if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null) {
            return !tasks.get(0).topActivity.getPackageName().equals(context.getPackageName());
        }
        return false;
    }

    /** Opens the update screen when the server has refused this version. */
    public void checkUpdate(Activity activity) {
        if (updateRequired && !(activity instanceof UpdateAlertActivity)) {
            Intent intent = new Intent(activity, UpdateAlertActivity.class);
            activity.startActivity(intent);
        }
    }

    public void startTracking(Activity activity) {
        GoogleAnalytics.getInstance(this).reportActivityStart(activity);
    }

    public void stopTracking(Activity activity) {
        GoogleAnalytics.getInstance(this).reportActivityStop(activity);
    }

    /*
     * Storage.
     */

    public static boolean isAvailableExternalMemory() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static File getExternalStorageDirectory() {
        return Environment.getExternalStorageDirectory();
    }

    public File getExternalImagesFolder() {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return (dir != null) ? dir : new File(getFilesDir(), "images");
    }

    /*
     * Version and device.
     */

    private PackageInfo getPackageInfo() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** The full version name, e.g. "3.2.1 (build 45)". */
    public String getVersionString() {
        PackageInfo info = getPackageInfo();
        return (info != null && info.versionName != null) ? info.versionName : "";
    }

    public int getVersionCode() {
        PackageInfo info = getPackageInfo();
        return (info != null) ? info.versionCode : 0;
    }

    /** The version name up to its first space, e.g. "3.2.1-beta". */
    public String getShortVersionString() {
        String version = getVersionString();
        int idx = version.indexOf(' ');
        return (idx == -1) ? version : version.substring(0, idx);
    }

    /** Only the dotted numbers of the version, e.g. "3.2.1". */
    public String getShortestVersionString() {
        String version = getShortVersionString();
        int end = 0;
        while (end < version.length() && (Character.isDigit(version.charAt(end)) || version.charAt(end) == '.')) {
            end++;
        }
        return version.substring(0, end);
    }

    private String getNetworkOperator() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String op = (tm != null) ? tm.getNetworkOperator() : null;
        return (op != null) ? op : "";
    }

    /** Mobile country code: the first three digits of the network operator. */
    public String getMCC_CODE() {
        String op = getNetworkOperator();
        return (op.length() >= 3) ? op.substring(0, 3) : "";
    }

    /** Mobile network code: the digits after the country code. */
    public String getMNC_CODE() {
        String op = getNetworkOperator();
        return (op.length() > 3) ? op.substring(3) : "";
    }

    /** The device id the API knows this device by; null where the device has none. */
    public String getDeviceIdString() {
        try {
            return BeatSecurityFactory.createInstance(this).getDeviceUniqueIdForAPI();
        } catch (BeatSecurity.UnsupportedDeviceException e) {
            return null;
        }
    }

    /** The install's stable UUID (PushUUID), used as analytics client id. */
    public String getDeviceId_2() {
        if (PushUUID.getUuid() == null) {
            new PushUUID(this);
        }
        return PushUUID.getUuid().toString();
    }

    /*
     * Default image options.
     */

    public static DisplayImageOptions.Builder getAppBaseDisplayImageOptions() {
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565);
    }

    public DisplayImageOptions.Builder getAppDefaultDisplayImageOptions() {
        return getAppBaseDisplayImageOptions().displayer(new FadeInBitmapDisplayer(200));
    }

    public static DisplayImageOptions.Builder getAppDefaultCoverImageOptions() {
        return getAppBaseDisplayImageOptions().resetViewBeforeLoading(true).displayer(new FadeInBitmapDisplayer(200));
    }

    public DisplayImageOptions.Builder getAppDefaultArtistDisplayImageOptions() {
        return getAppBaseDisplayImageOptions().resetViewBeforeLoading(true);
    }

    public DisplayImageOptions.Builder getDefaultAlbumArtImageOptions() {
        return getAppBaseDisplayImageOptions().resetViewBeforeLoading(true);
    }

    public DisplayImageOptions.Builder getDefaultProfileImageOptions() {
        return getAppBaseDisplayImageOptions().resetViewBeforeLoading(true);
    }

    public DisplayImageOptions.Builder getDefaultStoreGridItemOption() {
        return getAppBaseDisplayImageOptions().resetViewBeforeLoading(true).displayer(new FadeInBitmapDisplayer(200));
    }

    public static DisplayImageOptions.Builder getDefaultChannelImageOptions() {
        return getAppBaseDisplayImageOptions().bitmapConfig(Bitmap.Config.ARGB_8888);
    }

    public static DisplayImageOptions.Builder getDefaultAdImageOptions() {
        return getAppBaseDisplayImageOptions().bitmapConfig(Bitmap.Config.ARGB_8888).cacheInMemory(false);
    }
}
