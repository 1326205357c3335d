/*
 * Collects an install referrer, device data, package data and saved settings, and posts them as
 * JSON to remote tracking endpoints. A launch or event enters through trackEvent or a lifecycle
 * callback, passes to runInBackground, then to DataCollector on its own single-thread scheduler,
 * then to SendToServerRunnable, and ends in callServer. A post that fails with an IOException is
 * written as a file in the cache directory. CachedRequestSender resends those files, and
 * callServer schedules it after a successful uncached post. State is shared through the
 * AppsFlyerProperties singleton, the "appsflyer-data" SharedPreferences file and the static
 * cache-check fields. A separate timer posts a time-in-app stat one second after the app goes to
 * the background.
 */
package com.appsflyer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.appsflyer.cache.CacheManager;
import com.appsflyer.cache.RequestCacheData;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class AppsFlyerLib extends BroadcastReceiver {
    /**
     * Set once by registerForAppEvents on API 14 and above. While it is non-null, later
     * registration calls do nothing, so lifecycle callbacks are added only once.
     */
    private Foreground.Listener listener;
    /**
     * Content provider that getAttributionId queries for its "aid" column. It is static but not
     * final.
     */
    private static Uri ATTRIBUTION_ID_CONTENT_URI = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider");
    private static final List<String> IGNORABLE_KEYS = Arrays.asList("is_cache");
    /**
     * Time in ms when CachedRequestSender last started. callServer schedules no new resend within
     * 15000 ms of this value.
     */
    private static long lastCacheCheck = 0L;

    /**
     * Read only in SendToServerRunnable. A non-null value makes a launch post ask for conversion
     * data and sets isLaunchCalled.
     */
    private static ConversionDataListener conversionDataListener = null;

    /**
     * True while CachedRequestSender walks the cache. It stops a second pass from starting, and it
     * stops callServer from scheduling another one meanwhile.
     */
    private static boolean isDuringCheckCache = false;

    /**
     * Non-null while a cache resend is pending or running. callServer creates it under the class
     * lock, and CachedRequestSender shuts it down and clears it when done.
     */
    private static ScheduledExecutorService cacheScheduler = null;

    /**
     * Start of the current foreground session: set at class load and again on each
     * onBecameForeground. checkResumeTask subtracts it from the time the app goes to the
     * background.
     */
    private static long timeInApp = System.currentTimeMillis();

    /**
     * Eager singleton. The constructor is private, so every caller shares this one instance and
     * its listener field.
     */
    static private AppsFlyerLib instance = new AppsFlyerLib();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The receiver handles two kinds of broadcast. An intent with a "shouldMonitor" extra only
        // toggles monitoring. Any other intent is treated as an install-referrer broadcast.
        String shouldMonitor = intent.getStringExtra("shouldMonitor");
        if (shouldMonitor != null) {
            AFLog.afLog("Turning on monitoring.");
            AppsFlyerProperties properties = AppsFlyerProperties.getInstance();
            // Stores "true" only when the extra is exactly "true", and "false" for any other
            // non-null value. The START_TRACKING broadcast that follows goes out only when the
            // stored flag is true.
            properties.properties.put("shouldMonitor", Boolean.toString(shouldMonitor.equals("true")));
            monitor(context, null, "START_TRACKING", context.getPackageName());
        } else {
            AFLog.afLog("****** onReceive called *******");
            debugAction("******* onReceive: ", "", context);
            AppsFlyerProperties.getInstance();
            String referrer = intent.getStringExtra("referrer");
            AFLog.afLog("Play store referrer: " + referrer);
            if (referrer != null) {
                debugAction("BroadcastReceiver got referrer: ", referrer, context);
                debugAction("onRecieve called. refferer=", referrer, context);
                // The referrer is kept both in the preferences file and in the properties
                // singleton, so a later read finds it even after the process restarts.
                saveDataToSharedPreferences(context, "referrer", referrer);
                AppsFlyerProperties instance = AppsFlyerProperties.getInstance();
                instance.set("AF_REFERRER", referrer);
                instance.referrer = referrer;
                // isLaunchCalled is set once a launch post has asked for conversion data. A
                // referrer that arrives after that triggers a fresh launch post carrying it.
                // Otherwise it is only stored for the next post to pick up.
                if (AppsFlyerProperties.getInstance().isLaunchCalled) {
                    AFLog.afLog("onReceive: isLaunchCalled");
                    // A null event name makes DataCollector build a launch. Passing useNewAPI
                    // false leaves out af_events_api.
                    runInBackground(context, null, null, null, referrer, false);
                }
            }
        }
    }

    /**
     * Private so that getInstance returns the only instance.
     */
    private AppsFlyerLib() {
    }

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    /**
     * On the first call this restores saved properties, then hooks app lifecycle. On API 14 and
     * above a Foreground listener is registered and later calls return at once. Below 14 the
     * listener stays null, so each call sends another launch right away.
     */
    void registerForAppEvents(Activity activity) {
        if (this.listener == null) {
            AppsFlyerProperties instance = AppsFlyerProperties.getInstance();
            // "savedPropertoes" is the exact key the saved JSON sits under. Each value is copied
            // into the property map as a string, so non-string JSON values are converted. A
            // malformed string is logged and nothing from it is loaded.
            String savedProperties = activity.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).getString("savedPropertoes", null);
            if (savedProperties != null) {
                try {
                    JSONObject json = new JSONObject(savedProperties);
                    Iterator<String> keys = json.keys();
                    while (keys.hasNext()) {
                        String next = keys.next();
                        instance.properties.put(next, json.getString(next));
                    }
                } catch (JSONException e) {
                    AFLog.afLogE("Failed loading properties", e);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                // Foreground must be initialised with the Application before getInstance is used
                // below to add the listener.
                Foreground.init(activity.getApplication());
                final AppsFlyerLib appsFlyer = this;
                this.listener = new Foreground.Listener() {
                    @Override
                    public final void onBecameForeground(Activity currentActivity) {
                        AFLog.afLog("onBecameForeground");
                        AppsFlyerLib.timeInApp = System.currentTimeMillis();
                        // Coming to the foreground resets the session start and sends a launch,
                        // since a null event name means launch.
                        appsFlyer.trackEvent(currentActivity, null, null);
                    }

                    @Override
                    public final void onBecameBackground(Activity currentActivity) {
                        AFLog.afLog("onBecameBackground");
                        // Constructing SchedulerTask starts its one-shot timer right away. No
                        // reference to the object is kept.
                        appsFlyer.new SchedulerTask(currentActivity.getBaseContext(), 1);
                    }
                };
                Foreground.getInstance().listeners.add(this.listener);
                return;
            }
            // Devices below API 14 get no lifecycle callbacks, so one launch is sent here instead.
            AFLog.afLog("SDK<14 call trackAppLaunch manually");
            trackEvent(activity, null, null);
        }
    }

    /**
     * Queues a debug line only when the host app's package is "com.appsflyer". In any other app it
     * does nothing.
     */
    private static void debugAction(String currentState, String eventName, Context context) {
        if (context != null && "com.appsflyer".equals(context.getPackageName())) {
            DebugLogQueue.getInstance().queue.add(new DebugLogQueue.Item(currentState + eventName));
        }
    }

    /**
     * Writes one string to the shared preferences file. On API 9 and above apply writes to disk
     * asynchronously; older devices use the blocking commit. On Android, putting a null string
     * removes the key, so a later contains() check for that key is false.
     */
    private static void saveDataToSharedPreferences(Context context, String dataKey, String data) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString(dataKey, data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            edit.apply();
        } else {
            edit.commit();
        }
    }

    /**
     * Same write path as the string helper, for int values.
     */
    private static void saveIntegerToSharedPreferences(Context context, String dataKey, int data) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt(dataKey, data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            edit.apply();
        } else {
            edit.commit();
        }
    }

    /**
     * Same write path as the string helper, for long values. SendToServerRunnable uses it for the
     * previous-send timestamp.
     */
    private static void saveLongToSharedPreferences(Context context, String dataKey, long data) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putLong(dataKey, data);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            edit.apply();
        } else {
            edit.commit();
        }
    }

    private static void setProperty(String key, String value) {
        AppsFlyerProperties.getInstance().set(key, value);
    }

    /**
     * Public read-through to the shared properties singleton, for example for the dev key under
     * "AppsFlyerKey".
     */
    public static String getProperty(String key) {
        return AppsFlyerProperties.getInstance().getString(key);
    }

    /**
     * Stored under "AppUserId". DataCollector sends it as appUserId in every payload it builds
     * afterwards.
     */
    public final void setCustomerUserId(String id) {
        AFLog.afLog("setCustomerUserId = " + id);
        setProperty("AppUserId", id);
    }

    /**
     * Sets up tracking for an activity. If a GCM project id is configured and no token is stored
     * yet, a background thread fetches an instance-ID token and posts a registration payload.
     * Lifecycle hooks are registered before the dev key is stored, but DataCollector reads the key
     * from properties only when it runs.
     */
    public final void startTracking(Activity activity, String key) {
        final String gcmProjectId = AppsFlyerProperties.getInstance().getString("GCM_PROJECT_ID");
        if (gcmProjectId != null && AppsFlyerProperties.getInstance().getString("GCM_TOKEN") == null) {
            // getToken blocks on the network, so the registration runs on its own thread instead
            // of the caller's.
            new Thread(new Runnable() {
                @Override
                public final void run() {
                    try {
                        InstanceID instanceID = InstanceID.getInstance(activity);
                        String token = instanceID.getToken(gcmProjectId, "GCM", null);
                        AFLog.afLog("-------token=" + token);
                        // Storing the token means a later startTracking sees it and skips
                        // registration. The instance id stored next is also added to every
                        // DataCollector payload.
                        AppsFlyerProperties.getInstance().set("GCM_TOKEN", token);
                        String sinstanceId = instanceID.getId();
                        AFLog.afLog("-------instance id=" + sinstanceId);
                        AppsFlyerProperties.getInstance().set("GCM_INSTANCE_ID", sinstanceId);
                        Map<String, String> host_addresses = new HashMap<String, String>();
                        host_addresses.put("devkey", AppsFlyerProperties.getInstance().getString("AppsFlyerKey"));
                        host_addresses.put("uid", Installation.id(activity));
                        host_addresses.put("af_gcm_token", AppsFlyerProperties.getInstance().getString("GCM_TOKEN"));
                        host_addresses.put("advertiserId", AppsFlyerProperties.getInstance().getString("advertiserId"));
                        host_addresses.put("af_google_instance_id", AppsFlyerProperties.getInstance().getString("GCM_INSTANCE_ID"));
                        // Reads the launch counter without incrementing it. Only
                        // SendToServerRunnable advances it.
                        host_addresses.put("launch_counter", Integer.toString(AppsFlyerLib.getCounter(activity, "appsFlyerCount", false)));
                        host_addresses.put("sdk", Integer.toString(Build.VERSION.SDK_INT));
                        // The fingerprint is added unless "collectFingerPrint" was explicitly
                        // turned off.
                        if (AppsFlyerProperties.getInstance().getBoolean("collectFingerPrint", true)) {
                            String fingerPrintId = AppsFlyerLib.getUniquePsuedoID();
                            if (fingerPrintId != null) {
                                host_addresses.put("deviceFingerPrintId", fingerPrintId);
                            }
                        }

                        // The registration map is handed to BackgroundHttpTask together with the
                        // register URL for this package.
                        BackgroundHttpTask task = new BackgroundHttpTask(activity);
                        task.bodyParameters = host_addresses;
                        task.execute("https://register.appsflyer.com/api/v4/androidevent?buildnumber=3.2&app_id="
                                + activity.getPackageName());
                    } catch (Exception e) {
                        AFLog.afLogE("Could not load registration ID", e);
                    } catch (Error th) {
                        AFLog.afLogE("Caught Exception", th);
                    }
                }
            }).start();
        }
        registerForAppEvents(activity);
        setProperty("AppsFlyerKey", key);
        AFLog.setDevKey(key);
    }

    /**
     * Serialises the event map to a JSON string, and a null map becomes "{}". The referrer falls
     * back to an empty string because DataCollector calls length() on it without a null check. A
     * null eventName is sent as a launch.
     */
    public final void trackEvent(Context context, String eventName, Map<String, Object> eventValue) {
        JSONObject jSON = new JSONObject(eventValue == null ? new HashMap() : eventValue);
        String referrer = AppsFlyerProperties.getInstance().getReferrer(context);
        if (referrer == null) {
            referrer = "";
        }
        runInBackground(context, null, eventName, jSON.toString(), referrer, true);
    }

    /**
     * Sends a broadcast only when "shouldMonitor" is true. The intent names one target package and
     * carries the message, value, process id and event identifier.
     */
    private static void monitor(Context context, String eventIdentifier, String message, String value) {
        if (AppsFlyerProperties.getInstance().getBoolean("shouldMonitor", false)) {
            Intent intent = new Intent("com.appsflyer.MonitorBroadcast");
            intent.setPackage("com.appsflyer.nightvision");
            intent.putExtra("message", message);
            intent.putExtra("value", value);
            intent.putExtra("packageName", "true");
            intent.putExtra("pid", new Integer(android.os.Process.myPid()));
            intent.putExtra("eventIdentifier", eventIdentifier);
            intent.putExtra("sdk", "4.3.2");
            context.sendBroadcast(intent);
        }
    }

    /**
     * Parses an "a=b&c=d" string into an ordered map. The keys c, pid and af_prt are renamed to
     * campaign, media_source and agency. install_time and af_status are filled in when missing.
     * For example "pid=x&c=y&af_prt=z" gives campaign=y, agency=z, install_time and
     * af_status=Non-organic, and media_source is removed because af_prt was present.
     */
    static Map<String, String> referrerStringToMap(Context context, String referrer) {
        String name;
        String value;
        Map<String, String> newMap = new LinkedHashMap<String, String>();
        String[] parts = referrer.split("&");
        boolean removeMediaSource = false;
        for (String part : parts) {
            int idfStart = part.indexOf("=");
            // A part with no "=" or starting with "=" is used whole as the name, so "flag" and
            // "=v" become keys with a null value.
            if (idfStart > 0) {
                name = part.substring(0, idfStart);
            } else {
                name = part;
            }
            // The check uses the raw name before renaming. For c, pid and af_prt it always passes,
            // so a repeated "c" overwrites campaign with the later value.
            if (!newMap.containsKey(name)) {
                if (name.equals("c")) {
                    name = "campaign";
                } else if (name.equals("pid")) {
                    name = "media_source";
                } else if (name.equals("af_prt")) {
                    removeMediaSource = true;
                    name = "agency";
                }
                // The placeholder fixes the key's position in the LinkedHashMap at its first
                // appearance. The real value is set just below.
                newMap.put(name, new String());
            }
            // An "=" at the very end gives null. For "x=", idfStart is 1 and the length is 2, so
            // there is no value to take.
            if (idfStart <= 0 || part.length() <= idfStart + 1) {
                value = null;
            } else {
                value = part.substring(idfStart + 1);
            }
            newMap.put(name, value);
        }
        try {
            // install_time from the referrer itself wins. Otherwise the package's first install
            // time is formatted in the device's local time zone. Failing to read it only logs a
            // warning.
            if (!newMap.containsKey("install_time")) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                long installTime = packageInfo.firstInstallTime;
                @SuppressWarnings("SimpleDateFormat")
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                newMap.put("install_time", sdf.format(new Date(installTime)));
            }
        } catch (Exception e) {
            AFLog.afWarnLog("Could not fetch install time");
        }
        if (!newMap.containsKey("af_status")) {
            newMap.put("af_status", "Non-organic");
        }
        // Done after the loop, so af_prt removes media_source whether it came before or after pid.
        if (removeMediaSource) {
            newMap.remove("media_source");
        }
        return newMap;
    }


    /**
     * Builds one tracking payload on the scheduler thread created by runInBackground, then sends
     * it inline. appsFlyerKey is always null as runInBackground passes it, so the key comes from
     * properties. The executor is the scheduler running this task; it is shut down at the end so
     * its thread ends.
     */
    final class DataCollector implements Runnable {
        private Context context;
        private String appsFlyerKey;
        private String eventName;
        private String eventValue;
        private String referrer;
        private boolean isNewAPI;
        private ExecutorService executor;



        @SuppressWarnings("SameParameterValue")
        private DataCollector(Context context, String appsFlyerKey, String eventName, String eventValue, String referrer, boolean useNewAPI, ExecutorService executorService) {
            this.context = context;
            this.appsFlyerKey = appsFlyerKey;
            this.eventName = eventName;
            this.eventValue = eventValue;
            this.referrer = referrer;
            this.isNewAPI = useNewAPI;
            this.executor = executorService;
        }


        @Override
        @SuppressWarnings({"ConstantConditions", "SimpleDateFormat", "deprecation"})
        public final void run() {


                // Properties are saved before collecting, so values set so far survive even if
                // this run fails.
                AppsFlyerProperties.getInstance().saveProperties(this.context);
                AFLog.afLog("AsendTrackingWithEvent from activity: " + this.context.getClass().getName().toString());
                boolean isLaunch = this.eventName == null;
                Map<String, String> params = new HashMap<String, String>();
                // Send time in ms since the epoch. SendToServerRunnable takes its last 7 digits
                // for the af_v hash.
                params.put("af_timestamp", Long.toString(new Date().getTime()));
                try {
                    debugAction("collect data for server", "", this.context);
                    AFLog.afLog("******* sendTrackingWithEvent: " + (isLaunch ? "Launch" : this.eventName));
                    debugAction("********* sendTrackingWithEvent: ", isLaunch ? "Launch" : this.eventName, this.context);
                    monitor(this.context, "AppsFlyer_3.2", "EVENT_CREATED_WITH_NAME", isLaunch ? "Launch" : this.eventName);

                    CacheManager.getInstance();
                    try {
                        // The cache directory is created now so that a failed send can later write
                        // its payload there.
                        File cacheDir = CacheManager.getCacheDir(this.context);
                        if (!cacheDir.exists()) {
                            cacheDir.mkdir();
                        }
                    } catch (Exception e) {
                        Log.i("AppsFlyer_3.2", "Could not create cache directory");
                    }
                    try {
                        // The permission check only logs warnings. If the manifest requests no
                        // permissions, the list conversion throws and the empty catch skips the
                        // check.
                        PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), PackageManager.GET_PERMISSIONS);
                        List<String> permissionNames = Arrays.asList(packageInfo.requestedPermissions);
                        if (!permissionNames.contains("android.permission.INTERNET")) {
                            AFLog.afWarnLog("Permission android.permission.INTERNET is missing in the AndroidManifest.xml");
                            monitor(this.context, null, "PERMISSION_INTERNET_MISSING", null);
                        }
                        if (!permissionNames.contains("android.permission.ACCESS_NETWORK_STATE")) {
                            AFLog.afWarnLog("Permission android.permission.ACCESS_NETWORK_STATE is missing in the AndroidManifest.xml");
                        }
                        if (!permissionNames.contains("android.permission.ACCESS_WIFI_STATE")) {
                            AFLog.afWarnLog("Permission android.permission.ACCESS_WIFI_STATE is missing in the AndroidManifest.xml");
                        }
                    } catch (Exception e2) {
                    }
                    StringBuilder sb = new StringBuilder();
                    // Launches and events go to different hosts. Both carry the package name as
                    // app_id.
                    sb.append(isLaunch ? "https://t.appsflyer.com/api/v4/androidevent?buildnumber=3.2&app_id=" : "https://events.appsflyer.com/api/v4/androidevent?buildnumber=3.2&app_id=").append(this.context.getPackageName());
                    if (isNewAPI) {
                        params.put("af_events_api", "1");
                    }
                    params.put("brand", Build.BRAND);
                    params.put("device", Build.DEVICE);
                    params.put("product", Build.PRODUCT);
                    params.put("sdk", Integer.toString(Build.VERSION.SDK_INT));
                    params.put("model", Build.MODEL);
                    params.put("deviceType", Build.TYPE);

                    String customData = AppsFlyerProperties.getInstance().getString("additionalCustomData");
                    if (customData != null) {
                        params.put("customData", customData);
                    }
                    try {
                        String installer_package = this.context.getPackageManager().getInstallerPackageName(this.context.getPackageName());
                        if (installer_package != null) {
                            params.put("installer_package", installer_package);
                        }
                    } catch (Exception e3) {
                    }
                    String sdkExtension = AppsFlyerProperties.getInstance().getString("sdkExtension");
                    if (sdkExtension != null && sdkExtension.length() > 0) {
                        params.put("sdkExtension", sdkExtension);
                    }
                    // getCachedChannel returns the first channel ever seen, so "channel" keeps
                    // that original value. If the configured channel is now different, or nothing
                    // was cached, it goes out as af_latestchannel. Example: cached "a" and
                    // configured "b" send channel=a and af_latestchannel=b.
                    String channel = AppsFlyerLib.getConfiguredChannel(this.context);
                    String cachedChannel = AppsFlyerLib.this.getCachedChannel(this.context, channel);
                    if (cachedChannel != null) {
                        params.put("channel", cachedChannel);
                    }
                    if ((cachedChannel != null && !cachedChannel.equals(channel)) || (cachedChannel == null && channel != null)) {
                        params.put("af_latestchannel", channel);
                    }
                    String installStore;
                    SharedPreferences prefs = this.context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
                    // The install store is fixed once. It is read from the manifest only on the
                    // first launch, and null on later first checks. Saving a null removes the key,
                    // so a null result is worked out again on the next run.
                    if (prefs.contains("INSTALL_STORE")) {
                        installStore = prefs.getString("INSTALL_STORE", null);
                    } else {
                        if (AppsFlyerLib.isAppsFlyerFirstLaunch(this.context)) {
                            installStore = AppsFlyerLib.getCurrentStore(this.context);
                        } else {
                            installStore = null;
                        }
                        saveDataToSharedPreferences(this.context, "INSTALL_STORE", installStore);
                    }
                    if (installStore != null) {
                        params.put("af_installstore", installStore.toLowerCase());
                    }
                    // Resolved once through the same first-launch rule as the install store, then
                    // lower-cased.
                    String preInstall = AppsFlyerLib.this.getPreInstallName(this.context);
                    if (preInstall != null) {
                        params.put("af_preinstall_name", preInstall.toLowerCase());
                    }
                    // Unlike the install store, the current store is read from the manifest on
                    // every run.
                    String af_currentstore = AppsFlyerLib.getCurrentStore(this.context);
                    if (af_currentstore != null) {
                        params.put("af_currentstore", af_currentstore.toLowerCase());
                    }
                    // A key passed in to the collector takes priority; otherwise the stored dev
                    // key is used.
                    if (this.appsFlyerKey == null || this.appsFlyerKey.length() == 0) {
                        this.appsFlyerKey = AppsFlyerProperties.getInstance().getString("AppsFlyerKey");
                    }
                    // With no dev key the event is dropped: nothing is sent and nothing is cached,
                    // because SendToServerRunnable never runs.
                    if (this.appsFlyerKey == null || this.appsFlyerKey.length() <= 0) {
                        AFLog.afLog("AppsFlyer dev key is missing!!! Please use  AppsFlyerLib.getInstance().setAppsFlyerKey(...) to set it. ");
                        monitor(this.context, "AppsFlyer_3.2", "DEV_KEY_MISSING", null);
                        AFLog.afLog("AppsFlyer will not track this event.");

                    } else {
                        params.put("appsflyerKey", this.appsFlyerKey);
                        // dkh holds the first 8 characters, and is added only when the key is
                        // longer than 8.
                        if (this.appsFlyerKey.length() > 8) {
                            params.put("dkh", this.appsFlyerKey.substring(0, 8));
                        }
                        String customerUserId = AppsFlyerProperties.getInstance().getString("AppUserId");
                        if (customerUserId != null) {
                            params.put("appUserId", customerUserId);
                        }
                        // A stored "userEmails" value is sent as it is. Only when it is absent is
                        // the single "userEmail" sent, and then as its SHA-1 hash.
                        String userEmail = AppsFlyerProperties.getInstance().getString("userEmails");
                        if (userEmail != null) {
                            params.put("user_emails", userEmail);
                        } else {
                            userEmail = AppsFlyerProperties.getInstance().getString("userEmail");
                            if (userEmail != null) {
                                params.put("sha1_el", HashUtils.toSHA1(userEmail));
                            }
                        }
                        // Only events carry a name and value. A launch is recognised on the server
                        // by their absence.
                        if (this.eventName != null) {
                            params.put("eventName", this.eventName);
                            if (this.eventValue != null) {
                                params.put("eventValue", this.eventValue);
                            }
                        }
                        String appid = AppsFlyerProperties.getInstance().getString("appid");
                        if (appid != null) {
                            params.put("appid", AppsFlyerProperties.getInstance().getString("appid"));
                        }
                        String currencyCode = AppsFlyerProperties.getInstance().getString("currencyCode");
                        if (currencyCode != null) {
                            // A currency code that is not 3 characters only gets a warning and is
                            // still sent.
                            if (currencyCode.length() != 3) {
                                AFLog.afWarnLog("WARNING:currency code should be 3 characters!!! '" + currencyCode + "' is not a legal value.");
                            }
                            params.put("currency", currencyCode);
                        }
                        String is_update = AppsFlyerProperties.getInstance().getString("IS_UPDATE");
                        if (is_update != null) {
                            params.put("isUpdate", is_update);
                        }

                        // af_preinstalled is true when the app is installed as a system app.
                        params.put("af_preinstalled", Boolean.toString(isPreInstalledApp(this.context)));
                        if (AppsFlyerProperties.getInstance().getBoolean("collectFacebookAttrId", true)) {
                            String attributionId = AppsFlyerLib.getAttributionId(this.context.getContentResolver());
                            if (attributionId != null) {
                                params.put("fb", attributionId);
                            }
                        }
                        // When device tracking is disabled, the IMEI and Android ID blocks are
                        // skipped entirely.
                        if (AppsFlyerProperties.getInstance().getBoolean("deviceTrackingDisabled", false)) {
                            params.put("deviceTrackingDisabled", "true");
                        } else {
                            SharedPreferences sharedPreferences = this.context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
                            boolean collectIMEI = AppsFlyerProperties.getInstance().getBoolean("collectIMEI", true);
                            String cachedImei = sharedPreferences.getString("imeiCached", null);

                            if (collectIMEI) {
                                // The IMEI is read only below KitKat or when Google Play services
                                // is unavailable. It is called through reflection, so a missing
                                // permission becomes a caught exception. The first non-null IMEI
                                // is cached, and a later null read falls back to that cached
                                // value.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !isGooglePlayServicesAvailable(this.context)) {
                                    try {
                                        TelephonyManager manager = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
                                        String imei = (String) manager.getClass().getMethod("getDeviceId").invoke(manager);
                                        if (imei == null) {
                                            imei = cachedImei;
                                        } else if (cachedImei == null) {
                                            saveDataToSharedPreferences(this.context, "imeiCached", imei);
                                        }
                                        if (imei != null) {
                                            params.put("imei", imei);
                                        }
                                    } catch (Exception e9) {
                                        AFLog.afLog("WARNING:READ_PHONE_STATE is missing");
                                    }
                                }
                            }
                            boolean collectAndroidId = AppsFlyerProperties.getInstance().getBoolean("collectAndroidId", true);
                            String cachedaAndroidId = sharedPreferences.getString("androidIdCached", null);

                            if (collectAndroidId) {
                                // Same platform rule as the IMEI. Here every successful read
                                // overwrites the cached Android ID, and the cache is used only
                                // when the live read gives null.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT || !isGooglePlayServicesAvailable(this.context)) {
                                    try {
                                        String androidId = Settings.Secure.getString(this.context.getContentResolver(), "android_id");
                                        if (androidId != null) {
                                            saveDataToSharedPreferences(this.context, "androidIdCached", androidId);
                                            cachedaAndroidId = androidId;
                                        }
                                        if (cachedaAndroidId != null) {
                                            params.put("android_id", cachedaAndroidId);
                                        }
                                    } catch (Exception e11) {
                                    }
                                }
                            }
                        }
                        try {
                            // The uid is needed later: SendToServerRunnable builds af_v from its
                            // first 7 characters.
                            String uid = Installation.id(this.context);
                            if (uid != null) {
                                params.put("uid", uid);
                            }
                        } catch (Exception e6) {
                            AFLog.afLog("ERROR:ERROR:could not get uid " + e6.getMessage());
                        }
                        try {
                            params.put("lang", Locale.getDefault().getDisplayLanguage());
                        } catch (Exception e7) {
                        }
                        try {
                            params.put("lang_code", Locale.getDefault().getLanguage());
                        } catch (Exception e17) {
                        }
                        try {
                            params.put("country", Locale.getDefault().getCountry());
                        } catch (Exception e14) {
                        }
                        try {
                            TelephonyManager tm = (TelephonyManager) this.context.getSystemService(Context.TELEPHONY_SERVICE);
                            params.put("operator", tm.getSimOperatorName());
                            params.put("carrier", tm.getNetworkOperatorName());
                        } catch (Exception e2) {
                        }
                        String network;
                        try {
                            // Types 1 and 0 are ConnectivityManager.TYPE_WIFI and TYPE_MOBILE. Any
                            // other active type, or no active network, reports "unknown".
                            // Throwable is caught, so a missing network-state permission only
                            // skips the field.
                            NetworkInfo networkInfo = ((ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
                            network = "unknown";
                            if (networkInfo != null) {
                                if (networkInfo.getType() == 1) {
                                    network = "WIFI";
                                } else if (networkInfo.getType() == 0) {
                                    network = "MOBILE";
                                }
                            }
                            params.put("network", network);
                        } catch (Throwable th10) {
                            AFLog.afLog("checking network error " + th10.getMessage());
                        }
                        boolean collectFingerPrint = AppsFlyerProperties.getInstance().getBoolean("collectFingerPrint", true);
                        if (collectFingerPrint) {
                            String fingerPrintId = AppsFlyerLib.getUniquePsuedoID();
                            if (fingerPrintId != null) {
                                params.put("deviceFingerPrintId", fingerPrintId);
                            }
                        }
                        try {
                            // Checking the class first means a missing Play services library takes
                            // the ClassNotFoundException branch. The ad id call is blocking, which
                            // is fine on this background thread. A successful read is saved to
                            // properties so a later failure can fall back to it.
                            Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
                            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(this.context);
                            String advertiserId = adInfo.getId();
                            params.put("advertiserId", advertiserId);
                            String isAdTrackingEnabled = Boolean.toString(!adInfo.isLimitAdTrackingEnabled());
                            params.put("advertiserIdEnabled", isAdTrackingEnabled);
                            AppsFlyerProperties.getInstance().set("advertiserId", advertiserId);
                            AppsFlyerProperties.getInstance().set("advertiserIdEnabled", isAdTrackingEnabled);
                        } catch (ClassNotFoundException e23) {
                            AFLog.afLog("WARNING:Google Play services SDK jar is missing.");
                        } catch (Exception e24) {
                            // On any other failure, the last stored advertiser id and its enabled
                            // flag are sent instead, when present.
                            String advertiserId = AppsFlyerProperties.getInstance().getString("advertiserId");
                            if (advertiserId != null) {
                                params.put("advertiserId", advertiserId);
                            }
                            String ssAdTrackingEnabled = AppsFlyerProperties.getInstance().getString("advertiserIdEnabled");
                            if (ssAdTrackingEnabled != null) {
                                params.put("advertiserIdEnabled", ssAdTrackingEnabled);
                            }
                            if (e24.getLocalizedMessage() != null) {
                                AFLog.afLog(e24.getLocalizedMessage());
                            } else {
                                AFLog.afLog(e24.toString());
                            }
                            debugAction("Could not fetch advertiser id: ", e24.getLocalizedMessage(), this.context);
                        }
                        try {
                            // The platform is "android_unity" when the Unity player class can be
                            // loaded, otherwise "android_native".
                            Class.forName("com.unity3d.player.UnityPlayer");
                            params.put("platformextension", "android_unity");
                        } catch (ClassNotFoundException e3) {
                            params.put("platformextension", "android_native");
                        } catch (Exception e16) {
                        }
                        // US-locale pattern with a minute-level time and a numeric zone offset. It
                        // is shared by installDate, date1, date2 and firstLaunchDate below.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HHmmZ", Locale.US);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                            try {
                                params.put("installDate", sdf.format(new Date

                                        (this.context.getPackageManager().getPackageInfo(this.context.getPackageName(),
                                                0)
                                                .firstInstallTime)));
                            } catch (Exception e12) {
                            }
                        }
                        try {
                            PackageInfo pInfo = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0);

                            int savedVersionCode = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE)
                                    .getInt("versionCode", 0);
                            // When the installed version code is higher than the saved one, the
                            // conversion-data retry count is reset and the new code saved. The
                            // saved code defaults to 0, so the first run always resets.
                            if (pInfo.versionCode > savedVersionCode) {
                                AppsFlyerLib.saveIntegerToSharedPreferences(this.context, "appsflyerConversionDataRequestRetries", 0);
                                AppsFlyerLib.saveIntegerToSharedPreferences(context, "versionCode", pInfo.versionCode);
                            }


                            params.put("app_version_code", Integer.toString(pInfo.versionCode));
                            params.put("app_version_name", pInfo.versionName);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                                long first_install = pInfo.firstInstallTime;
                                long last_update = pInfo.lastUpdateTime;
                                params.put("date1", sdf.format(new Date(first_install)));
                                params.put("date2", sdf.format(new Date(last_update)));
                                String firstInstallDate = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE)
                                        .getString("appsFlyerFirstInstall", null);
                                // firstLaunchDate is fixed once. It is the current time when this
                                // is the first launch, or an empty string when the install already
                                // had a launch count. The empty string is non-null, so it is never
                                // worked out again.
                                if (firstInstallDate == null) {
                                    if (AppsFlyerLib.isAppsFlyerFirstLaunch(this.context)) {
                                        AFLog.afDebugLog("AppsFlyer: first launch detected");
                                        firstInstallDate = sdf.format(new Date());
                                    } else {
                                        firstInstallDate = "";
                                    }
                                    AppsFlyerLib.saveDataToSharedPreferences(this.context, "appsFlyerFirstInstall", firstInstallDate);
                                }
                                AFLog.afLog("AppsFlyer: first launch date: " + firstInstallDate);

                                params.put("firstLaunchDate", firstInstallDate);
                            }
                        } catch (PackageManager.NameNotFoundException e21) {
                        } catch (NoSuchFieldError e23) {
                        }
                        // The referrer is never null here: trackEvent gives "" and onReceive
                        // passes only a non-null referrer.
                        if (this.referrer.length() > 0) {
                            params.put("referrer", this.referrer);
                        }
                        // attributionId is read from the preferences file. callServer clears it
                        // once its expiry timestamp is old enough.
                        String installAttribution = this.context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).getString("attributionId", null);
                        if (installAttribution != null && installAttribution.length() > 0) {
                            params.put("installAttribution", installAttribution);
                        }
                        String gcmInsId = AppsFlyerProperties.getInstance().getString("GCM_INSTANCE_ID");
                        if (gcmInsId != null) {
                            params.put("af_google_instance_id", gcmInsId);
                        }
                        // Deep links are recorded only for launches whose context is an Activity
                        // started with a VIEW intent that has data. If the URI has an af_deeplink
                        // query parameter, its query is parsed like a referrer, with the same
                        // renames and defaults, and path and scheme are added. Otherwise only the
                        // whole link is stored.
                        if (isLaunch && (this.context instanceof Activity)) {
                            Intent launchIntent = ((Activity) this.context).getIntent();
                            if ("android.intent.action.VIEW".equals(launchIntent.getAction()) && launchIntent.getData() != null) {
                                Uri uri = launchIntent.getData();
                                params.put("af_deeplink", uri.toString());
                                Map<String, String> deeplinkMap;
                                String query;
                                if (uri.getQueryParameter("af_deeplink") != null) {
                                    query = uri.getQuery().toString();
                                    deeplinkMap = AppsFlyerLib.referrerStringToMap(this.context,query);
                                    if (uri.getPath() != null) {
                                        deeplinkMap.put("path", uri.getPath());
                                    }
                                    if (uri.getScheme() != null) {
                                        deeplinkMap.put("scheme", uri.getScheme());
                                    }
                                } else {
                                    deeplinkMap = new HashMap<>();
                                    deeplinkMap.put("link", uri.toString());
                                }
                                saveDataToSharedPreferences(this.context, "deeplinkAttribution", new JSONObject(deeplinkMap).toString());
                            }
                        }
                        System.out.println("AppsFlyerLib.sendTrackingWithEvent");
                        // Runs synchronously on this collector thread. It gets the application
                        // context, so its weak reference points at the application context instead
                        // of an Activity.
                        AppsFlyerLib.this.new SendToServerRunnable(sb.toString(), params, this.context.getApplicationContext(), isLaunch).run();
                    }
                } catch (Throwable e) {
                    AFLog.afLogE(e.getLocalizedMessage(), e);
                }

            this.executor.shutdown();

        }
    }


    /**
     * Sends one prepared payload: adds counters and timing, hashes, posts, and caches the payload
     * when the post throws an IOException. The context is held weakly. If it has been collected,
     * the referrer, counters and timing are skipped and isFirstCall is "true".
     */
    final class SendToServerRunnable implements Runnable {
        private WeakReference<Context> ctxReference;
        private boolean isLaunch;
        private Map<String, String> params;
        private String urlString;

        private SendToServerRunnable(String urlString, Map<String, String> params, Context ctx, boolean eventInitiatesLaunch) {
            this.ctxReference = null;
            this.urlString = urlString;
            this.params = params;
            this.ctxReference = new WeakReference<>(ctx);
            this.isLaunch = eventInitiatesLaunch;
        }

        @Override
        public final void run() {
            String postDataString = null;
            try {
                boolean sentSuccessfully = false;
                Context context = this.ctxReference.get();
                if (context != null) {
                    String referrer = AppsFlyerProperties.getInstance().getReferrer(context);
                    // Adds the stored referrer only when the collector did not already set one.
                    if (referrer != null && referrer.length() > 0 && this.params.get("referrer") == null) {
                        this.params.put("referrer", referrer);
                    }
                    // callServer writes "sentSuccessfully" after the first 200 from an uncached
                    // post. isFirstCall, set below, is its negation.
                    sentSuccessfully = "true".equals(context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).getString("sentSuccessfully", ""));
                    String isEvent = this.params.get("eventName");
                    // A launch increments only the launch counter, and an event increments only
                    // the in-app event counter; each also reports the other's current value.
                    // Example: a third launch after two events sends counter=3 and iaecounter=2.
                    this.params.put("counter", Integer.toString(AppsFlyerLib.getCounter(context, "appsFlyerCount", isEvent == null)));
                    this.params.put("iaecounter", Integer.toString(AppsFlyerLib.getCounter(context, "appsFlyerInAppEventCount", isEvent != null)));
                    SharedPreferences prefs = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
                    // The stored time is updated on every send, launch or event alike. The first
                    // send reports -1 ms, which integer division by 1000 turns into "0". A gap of
                    // 90500 ms reports "90".
                    long lastLaunchTime = prefs.getLong("AppsFlyerTimePassedSincePrevLaunch", 0);
                    long timePassedSinceLastLaunch = -1;
                    prefs.edit();
                    long currentTime = System.currentTimeMillis();
                    if (lastLaunchTime > 0) {
                        timePassedSinceLastLaunch = currentTime - lastLaunchTime;
                    }
                    AppsFlyerLib.saveLongToSharedPreferences(context, "AppsFlyerTimePassedSincePrevLaunch", currentTime);
                    this.params.put("timepassedsincelastlaunch", Long.toString(timePassedSinceLastLaunch / 1000));
                }
                this.params.put("isFirstCall", Boolean.toString(!sentSuccessfully));
                String key = this.params.get("appsflyerKey");
                // Without a dev key the method returns before posting, and the payload is not
                // cached.
                if (key == null || key.length() == 0) {
                    AFLog.afDebugLog("Not sending data yet, waiting for dev key");
                    return;
                }

                new HashUtils();
                String af_timestamp = this.params.get("af_timestamp");
                String host_addresses = this.params.get("uid");

                // af_v is the SHA-1 of the first 7 characters of the key, the first 7 of the uid
                // and the last 7 digits of af_timestamp. For example a timestamp ending "0000123"
                // contributes "0000123". A key or uid shorter than 7 characters, or a missing uid,
                // throws an exception other than IOException, so the outer Throwable catch logs it
                // and the payload is neither sent nor cached.
                String hash = HashUtils.toSHA1(key.substring(0, 7) + host_addresses.substring(0, 7) + af_timestamp.substring(af_timestamp.length()-7));
                this.params.put("af_v", hash);
                postDataString = new JSONObject(this.params).toString();
                // Conversion data is requested only for launches while a listener is set.
                // isLaunchCalled is set before the post, so a referrer that arrives later triggers
                // a fresh launch in onReceive.
                boolean shouldRequestConversion = this.isLaunch && AppsFlyerLib.conversionDataListener != null;
                URL url = new URL(this.urlString);
                AFLog.afLog("url: " + url.toString());
                debugAction("call server.", "\n" + url.toString() + "\nPOST:" + postDataString, this.ctxReference.get());
                AFLog.logMessageMaskKey("data: " + postDataString);
                monitor(this.ctxReference.get(), "AppsFlyer_3.2", "EVENT_DATA", postDataString);

                if (shouldRequestConversion) {
                    AppsFlyerProperties.getInstance().isLaunchCalled = true;
                }
                try {

                    callServer(url, postDataString, key, this.ctxReference, null, shouldRequestConversion);
                } catch (IOException e) {
                    // With the HTTP fallback property on, the same payload is posted again over
                    // plain http. Without it the IOException is rethrown to the caching block
                    // below. A failed fallback post also reaches that block.
                    if (AppsFlyerProperties.getInstance().getBoolean("useHttpFallback", false)) {
                        debugAction("https failed: " + e.getLocalizedMessage(), "", this.ctxReference.get());
                        AppsFlyerLib.this.callServer(new URL(this.urlString.replace("https:", "http:")), postDataString, key, this.ctxReference, null, shouldRequestConversion);
                    } else {
                        AFLog.afLog("failed to send requeset to server. " + e.getLocalizedMessage());
                        monitor(this.ctxReference.get(), "AppsFlyer_3.2", "ERROR", e.getLocalizedMessage());
                        throw e;
                    }
                }
            } catch (IOException e2) {
                // Caching needs the JSON payload to exist. A URL that already carries the resend
                // marker is not cached again, so a failing resend leaves its existing file in
                // place.
                if (!(postDataString == null || this.ctxReference == null)) {
                    if (!this.urlString.contains("&isCachedRequest=true&timeincache=")) {
                        AFLog.afLogE(e2.getMessage(), e2);
                        CacheManager.getInstance();
                        RequestCacheData data = new RequestCacheData(this.urlString, postDataString, "3.2");
                        Context context = this.ctxReference.get();
                        try {
                            // When the directory is missing it is only created, and this payload
                            // is not written. With more than 40 files already cached, the payload
                            // is dropped.
                            File cacheDir = CacheManager.getCacheDir(context);
                            if (!cacheDir.exists()) {
                                cacheDir.mkdir();
                            } else if (cacheDir.listFiles().length > 40) {
                                Log.i("AppsFlyer_3.2", "reached cache limit, not caching request");
                            } else {
                                Log.i("AppsFlyer_3.2", "caching request...");
                                // The file name is the current time in ms. CachedRequestSender
                                // later uses it as the cache key to work out the time in cache and
                                // to delete the file.
                                File newFile = new File(CacheManager.getCacheDir(context), Long.toString(System.currentTimeMillis()));
                                newFile.createNewFile();
                                OutputStreamWriter fileWriter = new OutputStreamWriter(new FileOutputStream(newFile.getPath(), true));
                                try {
                                // The file has three newline-terminated lines, "version=", "url="
                                // and "data=". The character written as 10 is the newline.
                                fileWriter.write("version=");
                                fileWriter.write(data.version);
                                fileWriter.write(10);
                                fileWriter.write("url=");
                                fileWriter.write(data.requestURL);
                                fileWriter.write(10);
                                fileWriter.write("data=");
                                fileWriter.write(data.postData);
                                fileWriter.write(10);
                                fileWriter.flush();
                                } finally {
                                fileWriter.close();
                                }
                            }
                        } catch (Exception e3) {
                            Log.i("AppsFlyer_3.2", "Could not cache request");
                        }
                    }
                }
            } catch (Throwable t) {
                AFLog.afLogE(t.getMessage(), t);
            }
        }
    }

    /**
     * Resends every cached payload once, then releases the scheduler. isDuringCheckCache stops
     * overlapping passes. Each URL gets the resend marker and its age in the cache.
     */
    final class CachedRequestSender implements Runnable {
        private WeakReference<Context> ctxReference = null;

        public CachedRequestSender(Context context) {
            this.ctxReference = new WeakReference<>(context);
        }

        @Override
        public final void run() {
            // A pass already under way makes this run do nothing. The scheduler it came from is
            // then left in place.
            if (!AppsFlyerLib.isDuringCheckCache) {
                AppsFlyerLib.lastCacheCheck = System.currentTimeMillis();
                if (ctxReference != null) {
                    AppsFlyerLib.isDuringCheckCache = true;
                    try {
                        String key = AppsFlyerLib.getProperty("AppsFlyerKey");
                        synchronized (this.ctxReference) {
                            List<RequestCacheData> currentCache = CacheManager.getInstance().getCachedRequests(this.ctxReference.get());
                            for (RequestCacheData cacheRequest : currentCache) {
                                AFLog.afLog("resending request: " + cacheRequest.requestURL);
                                try {
                                    // The cache key is the ms timestamp used as the file name, so
                                    // the age is now minus that value. Example: a key 90000 ms in
                                    // the past gives timeincache=90.
                                    long originalTimeInCache = System.currentTimeMillis() - Long.parseLong(cacheRequest.cacheKey, 10);
                                    String newUrl = cacheRequest.requestURL + "&isCachedRequest=true&timeincache=" + Long.toString(originalTimeInCache / 1000);
                                    URL url = new URL(newUrl);
                                    AFLog.afLog("url: " + url.toString());
                                    debugAction("call server.", "\n" + url.toString() + "\nPOST:" + cacheRequest.postData, this.ctxReference.get());
                                    AFLog.logMessageMaskKey("data: " + cacheRequest.postData);
                                    monitor(this.ctxReference.get(), "AppsFlyer_3.2", "EVENT_DATA", cacheRequest.postData);
                                    try {
                                        // The cache key is passed so that callServer deletes the
                                        // file on a 200 response. A non-200 response leaves the
                                        // file for a later pass.
                                        callServer(url, cacheRequest.postData, key, this.ctxReference, cacheRequest.cacheKey, false);
                                    } catch (IOException e) {
                                        if (AppsFlyerProperties.getInstance().getBoolean("useHttpFallback", false)) {
                                            debugAction("https failed: " + e.getLocalizedMessage(), "", this.ctxReference.get());
                                            AppsFlyerLib.this.callServer(new URL(newUrl.replace("https:", "http:")), cacheRequest.postData, key, this.ctxReference, cacheRequest.cacheKey, false);
                                        } else {
                                            AFLog.afLog("failed to send requeset to server. " + e.getLocalizedMessage());
                                            monitor(this.ctxReference.get(), "AppsFlyer_3.2", "ERROR", e.getLocalizedMessage());
                                            throw e;
                                        }
                                    }
                                } catch (Exception e2) {
                                    AFLog.afLog("Failed to resend cached request");
                                }
                            }
                        }
                    } catch (Exception e3) {
                        AFLog.afLog("failed to check cache.");
                    } finally {
                        // Cleared in finally so a failed pass does not block later ones.
                        AppsFlyerLib.isDuringCheckCache = false;
                    }
                    synchronized (AppsFlyerLib.class) {
                    // Shutting down the executor this task runs on lets the current task finish.
                    // Clearing the field lets callServer schedule the next pass.
                    AppsFlyerLib.cacheScheduler.shutdown();
                    AppsFlyerLib.cacheScheduler = null;
                    }
                }
            }
        }
    }

    @SuppressWarnings("SameParameterValue")
    private void runInBackground(Context context, String key, String eventName, String eventValue, String referrer, boolean useNewAPI) {
        final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        scheduler.schedule(new DataCollector(context, null, eventName, eventValue, referrer, useNewAPI, scheduler), 5, TimeUnit.MILLISECONDS);

    }

    /**
     * Returns true only when Play services reports SUCCESS. Any exception gives false.
     */
    private static boolean isGooglePlayServicesAvailable(Context context) {
        boolean retValue = false;
        try {
            GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
            retValue = googleApiAvailability.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
        } catch (Exception e) {
            AFLog.afLog("WARNING:Google play services is unavailable.");
        }
        return retValue;
    }

    /**
     * Only the existence of the launch counter key counts. getCounter creates it during the first
     * launch send, so every later call returns false.
     */
    private static boolean isAppsFlyerFirstLaunch(Context context) {
        return !context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE).contains("appsFlyerCount");
    }

    /**
     * Reads the AF_STORE meta-data from the manifest on each call. Non-string values such as
     * numbers are converted with toString. A lookup failure is logged and gives null.
     */
    private static String getCurrentStore(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            if (bundle != null) {
                Object store = bundle.get("AF_STORE");
                if (store != null) {
                    return store instanceof String ? (String) store : store.toString();
                }
            }
        } catch (Exception e) {
            AFLog.afLogE("Could not find AF_STORE value in the manifest", e);
        }
        return null;
    }

    /**
     * Returns the pre-install name, fixed after the first check. On the first AppsFlyer launch it
     * reads AF_PRE_INSTALL_NAME from the manifest; otherwise the result is null. The result is
     * saved either way. A saved null removes the key, so later calls check again, find no first
     * launch and return null.
     */
    private String getPreInstallName(Context context) {
        Object installData;
        SharedPreferences sharedPreferences = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        if (sharedPreferences.contains("preInstallName")) {
            installData = sharedPreferences.getString("preInstallName", null);
        } else {
            boolean isFirst = AppsFlyerLib.isAppsFlyerFirstLaunch(context);
            sharedPreferences.edit();
            installData = null;
            if (isFirst) {
                try {
                    ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                    Bundle bundle = ai.metaData;
                    if (bundle != null) {
                        installData = bundle.get("AF_PRE_INSTALL_NAME");
                        if (installData != null) {
                            // Meta-data can be non-string, for example a number, so it is
                            // converted with toString before the String cast at the end.
                            installData = installData instanceof String ? (String) installData : installData.toString();
                        }
                    }
                } catch (Exception e) {
                    AFLog.afLogE("Could not find AF_PRE_INSTALL_NAME value in the manifest", e);
                }
            }
            AppsFlyerLib.saveDataToSharedPreferences(context, "preInstallName", (String) installData);
        }

        return (String) installData;
    }

    /**
     * A channel set in properties takes priority over the CHANNEL meta-data in the manifest. A
     * failed manifest read is logged and gives null.
     */
    private static String getConfiguredChannel(Context context) {
        String channel = AppsFlyerProperties.getInstance().getString("channel");
        if (channel == null) {
            try {
                ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = ai.metaData;
                if (bundle != null) {
                    Object ch = bundle.get("CHANNEL");
                    if (ch != null) {
                        channel = ch instanceof String ? (String) ch : ch.toString();
                    }
                }
            } catch (Exception e) {
                AFLog.afLogE("Could not load CHANNEL value", e);
            }
        }
        return channel;
    }

    /**
     * Pre-installed means the application flags include FLAG_SYSTEM. A missing package is logged
     * and gives false.
     */
    private static boolean isPreInstalledApp(Context context) {
        boolean preInstalled = false;
        try {
            if ((context.getPackageManager().getApplicationInfo(context.getPackageName(), 0).flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                preInstalled = true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            AFLog.afLogE("Could not check if app is pre installed", e);
        }
        return preInstalled;
    }

    /**
     * Returns the first channel ever seen, not the current one. With nothing cached, the given
     * channel is saved and returned. A null channel removes the key, so the next call caches
     * again.
     */
    private String getCachedChannel(Context context, String channel) throws PackageManager.NameNotFoundException {
        SharedPreferences sharedPreferences = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        if (sharedPreferences.contains("CACHED_CHANNEL")) {
            channel = sharedPreferences.getString("CACHED_CHANNEL", null);
        } else {
            saveDataToSharedPreferences(context, "CACHED_CHANNEL", channel);
        }
        return channel;
    }

    /**
     * Reads the first row's "aid" column from the attribution content provider. It returns null
     * when there is no cursor, no rows or a read error. The cursor is closed on each path, and a
     * close failure is ignored. An exception from query itself reaches the caller.
     */
    private static String getAttributionId(ContentResolver contentResolver) {
        String[] projection = {"aid"};
        Cursor cursor = contentResolver.query(ATTRIBUTION_ID_CONTENT_URI, projection, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    String attributionId = cursor.getString(cursor.getColumnIndex("aid"));
                    if (cursor == null) {
                        return attributionId;
                    }
                    try {
                        cursor.close();
                        return attributionId;
                    } catch (Exception e) {
                        return attributionId;
                    }
                }
            } catch (Exception e2) {
                AFLog.afWarnLog("Could not collect cursor attribution" + e2);
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e3) {
                    }
                }
            } catch (Throwable th) {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception e4) {
                    }
                }
                throw th;
            }
        }

        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e5) {
            }
        }
        return null;
    }

    /**
     * Returns a persistent counter, incremented first when increase is true. A missing counter
     * starts from 0, so the first increment returns 1. commit is blocking, so the new value is on
     * disk before it is returned.
     */
    static int getCounter(Context context, String counterName, boolean increase) {
        int counter;
        SharedPreferences preferences = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
        int savedCounter = preferences.getInt(counterName, 0);
        if (increase) {
            counter = savedCounter + 1;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(counterName, counter);
            editor.commit();
            return counter;
        }
        return savedCounter;
    }

    static String getUniquePsuedoID() {
        // Each digit is a Build string's length modulo 10. A board string of 7 characters adds 7,
        // and a model of 12 characters adds 2. The same device therefore always gives the same
        // digit string.
        String m_szDevIDShort = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10) + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10);
        String serial = null;
        try {
            // SERIAL is read through reflection. Its string hash forms the low bits of the UUID
            // and the digit string's hash the high bits, and both ints are sign-extended to long.
            // If the field cannot be read, the hash of the word "serial" is used instead.
            serial = Build.class.getField("SERIAL").get(null).toString();
            return new UUID((long) m_szDevIDShort.hashCode(), (long) serial.hashCode()).toString();
        } catch (Exception e) {
            serial = "serial";
            return new UUID((long) m_szDevIDShort.hashCode(), (long) serial.hashCode()).toString();
        }
    }


    /**
     * POSTs one JSON payload over one connection. A 200 response deletes the cached file when
     * cacheKey is set. For an uncached post it marks a successful send and may schedule a cache
     * resend. Any other status returns normally, so the caller does not cache the payload. Only an
     * IOException from the connection reaches the caller.
     */
    private void callServer(URL url, String data, String key, WeakReference<Context> weakReference, String cacheKey, boolean sendFirst) throws IOException {
        int SERVER_RESPONSE_CODE = 0;
        Context context = weakReference.get();
        OutputStreamWriter wr = null;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Content-Length is the byte count in the platform default charset, the same charset
            // the OutputStreamWriter below uses to encode the body.
            int res = data.getBytes().length;
            conn.setRequestProperty("Content-Length", "" + res);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setConnectTimeout(10000);
            conn.setDoOutput(true);
            try {
                wr = new OutputStreamWriter(conn.getOutputStream());
                wr.write(data);
            }
            finally
            {
                if (wr != null) {
                    wr.close();
                }
            }

            // Reading the response code waits for the server's reply after the body has been sent.
            SERVER_RESPONSE_CODE = conn.getResponseCode();
            AFLog.afLog("response code: " + SERVER_RESPONSE_CODE);
            monitor(context, "AppsFlyer_3.2", "SERVER_RESPONSE_CODE", Integer.toString(SERVER_RESPONSE_CODE));
            debugAction("response from server. status=", Integer.toString(SERVER_RESPONSE_CODE), context);
            SharedPreferences sharedPreferences = context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE);
            if (SERVER_RESPONSE_CODE == 200) {
                if (cacheKey != null) {
                    CacheManager.getInstance();
                    File cacheDir = CacheManager.getCacheDir(context);
                    final File cachedFile = new File(cacheDir, cacheKey);
                    Log.i("AppsFlyer_3.2", "Deleting " + cacheKey + " from cache");
                    if (cachedFile.exists()) {
                        try {
                            cachedFile.delete();
                        } catch (Exception e2) {
                            Log.i("AppsFlyer_3.2", "Could not delete " + cacheKey + " from cache", e2);
                        }
                    }
                }
                // Only uncached posts with a live context mark a successful send. A resend is
                // scheduled 1 s later only when no pass is running, the last pass began 15000 ms
                // or more ago, and none is pending. All of these are checked under the class lock
                // that CachedRequestSender also uses.
                if (weakReference.get() != null && cacheKey == null) {
                    saveDataToSharedPreferences(context, "sentSuccessfully", "true");
                    synchronized (AppsFlyerLib.class) {
                    if (!(isDuringCheckCache || System.currentTimeMillis() - lastCacheCheck < 15000 || cacheScheduler != null)) {
                        cacheScheduler = Executors.newSingleThreadScheduledExecutor();
                        cacheScheduler.schedule(new CachedRequestSender(context), 1, TimeUnit.SECONDS);
                    }
                    }
                }
            }
            sharedPreferences.getInt("appsflyerConversionDataRequestRetries", 0);
            // Once the expiration timestamp is set and more than 5184000000 ms (60 days) have
            // passed since it, the stored attributionId is cleared. The timestamp is reset to 0,
            // which turns the check off until it is set again.
            long cacheExpiration = sharedPreferences.getLong("appsflyerConversionDataCacheExpiration", 0);
            if (cacheExpiration != 0 && System.currentTimeMillis() - cacheExpiration > 5184000000L) {
                saveDataToSharedPreferences(context, "attributionId", null);
                saveLongToSharedPreferences(context, "appsflyerConversionDataCacheExpiration", 0);
            }

            sharedPreferences.getString("attributionId", null);
            if (key == null) {
                AFLog.afWarnLog("AppsFlyer dev key is missing.");
            }
        } finally {
            // The connection is always disconnected, including when writing or reading throws.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }


    /**
     * Creating an instance starts a timer that runs checkResumeTask once after 1000 ms. The task
     * cancels the timer itself, so the timer thread ends after one post.
     */
    public final class SchedulerTask {
        Timer t = new Timer();

        public SchedulerTask(Context ctx, int number) {
            this.t.schedule(new checkResumeTask(ctx), 1000);
        }

        final class checkResumeTask extends TimerTask {
            private Context context;

            public checkResumeTask(Context ctx) {
                this.context = ctx;
            }

            @Override
            public final void run() {
                AFLog.afLog("callStatsBackground background call");
                AFLog.afLog("app went to background");
                // Properties are saved when the app goes to the background, so changes made while
                // it was in use are kept.
                AppsFlyerProperties.getInstance().saveProperties(this.context);
                long timeAfterBG = System.currentTimeMillis();
                // Session length in ms since the last foreground, or since class load. It is sent
                // in whole seconds: 65400 ms gives "65".
                long time_in_app = timeAfterBG - AppsFlyerLib.timeInApp;
                Map<String, String> params = new HashMap<String, String>();
                String appsFlyerKey = AppsFlyerProperties.getInstance()
                        .getString("AppsFlyerKey");

                params.put("app_id", this.context.getPackageName());
                params.put("devkey", appsFlyerKey);
                params.put("uid", Installation.id(this.context));
                params.put("time_in_app", String.valueOf(time_in_app / 1000));
                params.put("statType", "user_closed_app");
                params.put("platform", "Android");
                // The launch counter is read without incrementing it, the same as in
                // startTracking's registration.
                params.put("launch_counter", Integer.toString(AppsFlyerLib.getCounter(this.context, "appsFlyerCount", false)));
                params.put("gcd_conversion_data_timing", Long.toString(context.getSharedPreferences("appsflyer-data", Context.MODE_PRIVATE)
                        .getLong("appsflyerGetConversionDataTiming", 0)));
                boolean collectFingerPrint = AppsFlyerProperties.getInstance().getBoolean("collectFingerPrint", true);
                if (collectFingerPrint) {
                    String fingerPrintId = AppsFlyerLib.getUniquePsuedoID();
                    if (fingerPrintId != null) {
                        params.put("deviceFingerPrintId", fingerPrintId);
                    }
                }

                BackgroundHttpTask task = new BackgroundHttpTask(this.context);
                task.bodyParameters = params;
                task.execute("https://stats.appsflyer.com/stats");
                // Cancelling here ends the timer's thread once the stats post has been handed off.
                SchedulerTask.this.t.cancel();
            }
        }
    }

    /**
     * Joins map entries as key=value pairs with "&" in the map's iteration order. Values are
     * URL-encoded as UTF-8 and a null value becomes empty, but keys are not encoded. Example: an
     * ordered map {a="x y", b=null} gives "a=x+y&b=".
     */
    public static String mapToString(Map<String, String> map) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        for (String key : map.keySet()) {
            String value = map.get(key);
            if (value == null) {
                value = "";
            } else {
                value = URLEncoder.encode(value, "UTF-8");
            }
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(key).append('=').append(value);
        }
        return sb.toString();
    }
}
