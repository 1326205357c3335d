/*
 * Persists app settings and small pieces of playback, ad, guide and radio state as key-value pairs
 * through Android SharedPreferences, exposed as static getters and setters. Most calls use the
 * default preferences file, reached through a passed Context or through the application object
 * from BeatApp.getInstance(). Some groups live in named files such as "pref", "stat", "radio",
 * "radio.first", "event", "tracks.order" and "track_cta_pref". Each getter supplies its own
 * default when a key is missing, and each getter and setter pair must share exact key strings to
 * see each other's values. A few flows span methods: search history is kept as one joined string,
 * the daily skip quota is refilled from a stored limit on the first check of a new day, and
 * removeGlobalPreferences clears the global-mode keys including the indexed charge-point entries.
 */
package com.valrelor.beat.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.TrackCTAPolicy;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.utils.TextUtil;
import com.valrelor.beat.utils.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * No SharedPreferences object is kept in a field; each method looks its file up at call time, so a
 * change made through one method shows up on the next read through another.
 */
public final class BeatPreference {
    /**
     * Filled only by setTrackCTAPolicy and read only by getDisplayDelayByType; it lives in memory,
     * so it starts empty in each process, and a plain HashMap gives no synchronization if several
     * threads use it at once.
     */
    private static Map<String, TrackCTAPolicy> policyMap = new HashMap<>();
    /**
     * Public mutable field starting at 1200; nothing in this class stores it, so a change made at
     * run time is lost when the process restarts.
     */
    public static int visualPlayTime = 1200;
    /**
     * Like visualPlayTime, held in memory only and starting at 0 in each process.
     */
    public static int adClickDelay = 0;
    /**
     * Clears only the default preferences file; the named files "pref", "stat", "radio",
     * "radio.first", "event", "tracks.order" and "track_cta_pref" keep their contents, and so does
     * policyMap.
     */
    public static void clearAll() {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().clear().apply();
    }

    /**
     * The stored value takes effect through inferApiHost only while the "debugging_mode" flag is
     * true, but getApiHost returns it regardless of that flag.
     */
    public static void setApiHost(String hostAddress) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance());
        pref.edit().putString("api_host", hostAddress).apply();
    }

    /**
     * Resolves the host in three steps: start from the resource default, then take the stored
     * api_host only if "debugging_mode" is true, and only if that string is non-blank after
     * trimming. Example: debugging_mode false with api_host set gives the default; debugging_mode
     * true with api_host "  " keeps the default; with nothing stored, getApiHost already returns
     * the default, so the result is the same.
     */
    public static String inferApiHost(Context context) {
        String host = getDefaultApiHost(context);
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("debugging_mode", false)) {
            String debugHost = getApiHost(context);
            if (debugHost != null && debugHost.trim().length() > 0) {
                host = debugHost;
            }
        }
        return host;
    }

    /**
     * Falls back to the resource default, which is resolved on every call even when a value is
     * stored, so isGlobalVersion is read each time.
     */
    public static String getApiHost(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("api_host", getDefaultApiHost(context));
    }

    /**
     * Picks between two string resources using the is_global_version flag, which isGlobalVersion
     * reads through the application instance rather than through the Context passed here.
     */
    private static String getDefaultApiHost(Context context) {
        return context.getString(isGlobalVersion() ? R.string.global_api_host : R.string.api_host);
    }

    public static String getDefaultLogCentreApiHost(Context context) {
        return context.getString(R.string.api_log_centre);
    }

    public static void setLastLoginEmail(Context context, String email) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("last_login_email", email).apply();
    }

    /**
     * Only ever stores true, so isPlayheadGuideShown returns false until this has been called, or
     * again after clearAll.
     */
    public static void setPlayheadGuideShown() {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().
                putBoolean("playhead_hide_guide_shown", true).apply();
    }

    public static boolean isPlayheadGuideShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("playhead_hide_guide_shown", false);
    }

    /**
     * Defaults to true when the key is absent, so only a stored false turns this off.
     */
    public static boolean isPlayheadHideOutside(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("playhead_hide_outside", true);
    }

    /**
     * Returns the stored int as is, or 0x1FF when nothing is stored, so clearing the default file
     * restores that value.
     */
    public static int getPushNotificationSets(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("push_notification_sets", 0x1FF);
    }

    /**
     * Uses commit, which writes to disk synchronously and blocks the calling thread, unlike the
     * apply calls used by most setters here.
     */
    public static void setPushNotificationSets(Context context, int sets) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("push_notification_sets", sets).commit();
    }

    /**
     * Reads the joined history, drops the first entry equal to keyword (List.remove(Object)
     * removes one match), rejoins the rest with "|$|", commits to the "pref" file and returns the
     * list it wrote. A keyword that is not in the list still causes a rewrite. Unlike
     * addSearchHistory, this method does not cap the size or pass the list through TextUtil.
     */
    public static List<String> removeSearchHistory(Context context, String keyword) {
        List<String> histories = getSearchHistory(context);
        histories.remove(keyword);
        String historyString = TextUtil.join(histories, "|$|");
        SharedPreferences prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        prefs.edit().putString("search_history", historyString).commit();
        return histories;
    }

    /**
     * Removes the key rather than writing an empty string; getSearchHistory returns an empty list
     * in both cases.
     */
    public static void clearSearchHistory() {
        BeatApp.getInstance().getSharedPreferences("pref", Context.MODE_PRIVATE).edit().remove("search_history").apply();
    }

    /**
     * History lives in the "pref" file, not the default one, as a single string of keywords joined
     * by "|$|".
     */
    public static List<String> getSearchHistory(Context context) {
        String history = context.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("search_history", "");
        // Trimming before the empty check makes a stored value of only spaces count as no history.
        history = history.trim();

        final List<String> ret;
        // An empty history yields a new mutable list rather than a one-element list holding "",
        // which is what split would return for an empty string.
        if (history.isEmpty()) {
            ret = new ArrayList<>();
        } else {
            // The | and $ of the separator are regex metacharacters, so each is escaped:
            // "rock|$|jazz" splits into ["rock", "jazz"], and String.split drops trailing empty
            // pieces.
            String[] parts = history.split("\\|\\$\\|");
            // Copied into an ArrayList because Arrays.asList is fixed-size, and addSearchHistory
            // and removeSearchHistory add to and remove from the returned list.
            ret = new ArrayList<>(Arrays.asList(parts));

            String.format("GET SEARCH HISTORY: %s", ret);
        }

        return ret;
    }

    /**
     * Puts the new keyword first so the stored order runs from newest to oldest, then passes the
     * list through TextUtil.uniq and TextUtil.removeEmpty before saving.
     */
    public static void addSearchHistory(Context context, String keyword) {
        List<String> histories = getSearchHistory(context);
        histories.add(0, keyword);
        histories = TextUtil.uniq(histories);
        histories = TextUtil.removeEmpty(histories);
        // Only the first 20 entries are joined, so the oldest fall off: if the list still holds 21
        // items after the TextUtil calls, subList(0, 20) drops the last one. Math.min keeps
        // subList in range when fewer than 20 remain.
        String historyString = TextUtil.join(histories.subList(0, Math.min(20, histories.size())), "|$|");

        SharedPreferences prefs = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        prefs.edit().putString("search_history", historyString).commit();

        String.format("ADD SEARCH HISTORY: %s", keyword);
    }

    /**
     * Returns the stored download directory, defaulting to "beat" under the public Music
     * directory, and tries to create the directory when it is missing.
     */
    public static String getDownloadPath(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // File(parent, "/beat") appends the child to the parent path, so the default is the Music
        // directory followed by /beat.
        String downloadTo = prefs.getString("download_to", new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "/beat").toString());

        final File downloadToDir = new File(downloadTo);
        // Runs when the directory cannot be created and the stored path is not already the
        // default. In that case the path is reset to the default and resolved again. If the
        // default itself cannot be created, it is returned with no retry, so the result may name a
        // directory that does not exist.
        if (!downloadToDir.exists()) {
            if (!downloadToDir.mkdirs() && !downloadTo.equals(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "/beat").toString())) {
                editor.putString("download_to", new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "/beat").toString());
                // The recursive call happens at most once: on re-entry the stored path equals the
                // default, so the inner condition is false. If commit fails, the unusable stored
                // path is returned instead.
                if (editor.commit())
                    downloadTo = getDownloadPath(context);
            }
        }
        return downloadTo;
    }

    /**
     * -1 marks a value never written; any stored non-negative millisecond time becomes a Date, so
     * a stored 0 gives the epoch rather than null.
     */
    public static Date getLastExecution(Context context) {
        final long lastExecutedAtTime = PreferenceManager.getDefaultSharedPreferences(context).getLong("last_executed_at", -1);
        return lastExecutedAtTime >= 0 ? new Date(lastExecutedAtTime) : null;
    }

    /**
     * Stores the current wall-clock milliseconds with commit, which getLastExecution turns back
     * into a Date.
     */
    public static void updateLastExecution(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putLong("last_executed_at", new Date().getTime()).commit();
    }

    /*
     * Setting Preference
     */
    public static boolean isDownloadWiFiOnly(Context context) {
        // Opens the file by its explicit name, which matches the name PreferenceManager uses for
        // the default file. MODE_MULTI_PROCESS makes reads on older platform versions reload
        // changes written by another process.
        final SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        // The default comes from a boolean resource, so it can differ between resource
        // configurations.
        final boolean defaultValue = context.getResources().getBoolean(R.bool.setting_wifi_only_default);

        return pref.getBoolean("settings_wifi_only", defaultValue);
    }

    public static void setDownloadWifiOnly(Context context, boolean isChecked) {
        final SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);

        // Download wifi only is always disabled
        pref.edit().putBoolean("settings_wifi_only", false).commit();
    }

    /**
     * Check wifi streaming high quality mode
     * @return If true, streaming will be high quality on WiFi
     */
    @SuppressWarnings("unused")
    public static boolean isStreamingHQWifi() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getBoolean("settings_wifi_quality", false);
    }

    /**
     * Check data streaming high quality mode
     * @return If true, streaming will be high quality on MOBILE
     */
    public static boolean isStreamingHQData() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getBoolean("settings_data_quality", false);
    }

    /**
     * Kept in its own "tracks.order" file; returns the stored string as is, or "date_added DESC"
     * when none is stored.
     */
    public static String getLocalTracksOrder(Context context) {
        return context.getSharedPreferences("tracks.order", Context.MODE_MULTI_PROCESS).getString("local_tracks_order", "date_added DESC");
    }

    /**
     * Defaults to false. If the key holds a non-boolean, getBoolean throws ClassCastException; the
     * catch overwrites the key with false so later reads succeed, and this call returns false.
     */
    public static boolean isFirstRadioShow(Context context) {
        boolean isFirst = false;
        try {
            final SharedPreferences pref = context.getSharedPreferences("radio.first", Context.MODE_MULTI_PROCESS);
            isFirst = pref.getBoolean("is_first", false);
        } catch (ClassCastException e) {
            setFirstRadioShow(context, false);
        }
        return isFirst;
    }

    public static void setFirstRadioShow(Context context, boolean isFirst) {
        final SharedPreferences pref = context.getSharedPreferences("radio.first", Context.MODE_MULTI_PROCESS);
        pref.edit().putBoolean("is_first", isFirst).apply();
    }

    /**
     * Removing the key makes isFirstRadioShow fall back to false, the same result as storing
     * false.
     */
    @SuppressWarnings("unused")
    public static void deleteFirstRadioShow(Context context) {
        final SharedPreferences pref = context.getSharedPreferences("radio.first", Context.MODE_MULTI_PROCESS);
        pref.edit().remove("is_first").apply();
    }

    // beat stat related
    private static int getRadioPlayTime(Context context) {
        int time = 0;
        try {
            time = context.getSharedPreferences("stat", Context.MODE_MULTI_PROCESS).getInt("play_time", 0);
        } catch (ClassCastException ignored) {
        }
        return time;
    }

    /**
     * Adds to the total in the "stat" file and returns the new sum: a stored 100 plus a time of 30
     * stores and returns 130. The sum is plain int arithmetic, so it wraps to a negative value
     * past Integer.MAX_VALUE.
     */
    public static int addRadioPlayTime(Context context, int time) {
        int currentTime = getRadioPlayTime(context);
        currentTime += time;

        final SharedPreferences pref = context.getSharedPreferences("stat", Context.MODE_MULTI_PROCESS);
        pref.edit().putInt("play_time", currentTime).apply();
        return currentTime;
    }

    /**
     * Replaces the total outright rather than adding to it, and uses the application instance
     * instead of a Context.
     */
    public static void setRadioPlayTime(int time) {
        final SharedPreferences pref = BeatApp.getInstance().getSharedPreferences("stat", Context.MODE_MULTI_PROCESS);
        pref.edit().putInt("play_time", time).apply();
    }

    /**
     * Reads the flag from the "event" file; a missing key and a key stored under another type both
     * give false.
     */
    public static boolean getGooglePlayReviewShown(Context context) {
        boolean shown = false;
        try {
            final SharedPreferences pref = context.getSharedPreferences("event", Context.MODE_MULTI_PROCESS);
            shown = pref.getBoolean("google_play_review", false);
        } catch (ClassCastException ignored) {
        }
        return shown;
    }

    public static void setGooglePlayReviewShown(Context context, boolean shown) {
        final SharedPreferences pref = context.getSharedPreferences("event", Context.MODE_MULTI_PROCESS);
        pref.edit().putBoolean("google_play_review", true).commit();
    }

    /**
     * Keys are built per channel: channel 7 reads "track_id_for_channel_7" and
     * "cover_url_for_channel+7". The cover key uses "+" where the track key uses "_".
     * setLastRadioChannelCover builds the same strings, so both methods must change together or
     * saved covers stop being found.
     */
    public static Pair<String, String> getLastRadioChannelCover(Context context, int channelId) {
        final String trackIdKey = "track_id_for_channel_" + channelId;
        final String coverUrlKey = "cover_url_for_channel+" + channelId;
        try {
            final SharedPreferences pref = context.getSharedPreferences("radio", Context.MODE_MULTI_PROCESS);
            final String trackId = pref.getString(trackIdKey, null);
            final String coverUrl = pref.getString(coverUrlKey, null);

            // A pair comes back only when both halves are stored; a missing half gives null, and
            // so does a wrong-typed value through the catch below.
            return trackId == null || coverUrl == null ? null : new Pair<>(trackId, coverUrl);
        } catch (ClassCastException ignored) {
        }
        return null;
    }

    /**
     * Both keys go into one editor and one apply, so the pair is written together. Passing null
     * for either value makes the editor remove that key, and the getter then returns null.
     */
    public static void setLastRadioChannelCover(Context context, int channelId, String trackId, String coverUrl) {
        final String trackIdKey = "track_id_for_channel_" + channelId;
        final String coverUrlKey = "cover_url_for_channel+" + channelId;

        final SharedPreferences pref = context.getSharedPreferences("radio", Context.MODE_MULTI_PROCESS);
        pref.edit().putString(trackIdKey, trackId).putString(coverUrlKey, coverUrl).apply();
    }

    public static boolean isRadioChannelAutoScroll(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("radio_auto_scroll", true);
    }

    /**
     * Stores the caller's string verbatim; comparisons against the getYesterday default only line
     * up if callers build strings in the same year/month/day layout.
     */
    public static void setLastQuestCompletedDay(Context context, String day) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putString("last_quest_day", day).commit();
    }

    /**
     * Builds "year/month/day" for one calendar day before now, with no zero padding;
     * Calendar.MONTH counts from 0, so the middle field is one less than the usual month number.
     */
    private static String getYesterday() {
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        return cal.get(Calendar.YEAR) + "/" + cal.get(Calendar.MONTH) + "/" + cal.get(Calendar.DATE);
    }

    /**
     * With the key never written, the result is the getYesterday string computed at call time, so
     * it reads as one day before the current day.
     */
    public static String getLastQuestCompletedDay(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("last_quest_day", getYesterday());
    }

    /**
     * Uses the same default rule as getLastQuestCompletedDay: an unset key yields the getYesterday
     * string for the current moment.
     */
    public static String getLastPlayedDate(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("last_played_date", getYesterday());
    }

    public static void setLastPlayedDate(Context context, String time) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().
                putString("last_played_date", time).commit();
    }

    /**
     * Reads the same named file as isDownloadWiFiOnly; the flag is on unless a false value is
     * stored.
     */
    public static boolean isShowRelationship(Context context) {
        final SharedPreferences pref = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        return pref.getBoolean("settings_show_relationship", true);
    }

    /**
     * The key is "ad_debug_mode_" plus zoneId by string concatenation, so each zone has its own
     * flag, and a null zoneId reads "ad_debug_mode_null".
     */
    @SuppressWarnings("unused")
    public static boolean isAdDebugMode(Context context, String zoneId) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean("ad_debug_mode_" + zoneId, false);
    }

    /**
     * The debug flags from here on each read their own key from the default file and default to
     * false. The key spellings vary in word order, for example "ad_debug_mode_audio" against
     * "ad_brand_audio_debug_mode", so writers must use these exact strings.
     */
    public static boolean isAudioAdDebugMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ad_debug_mode_audio", false);
    }

    public static boolean isMezzoAdDebugMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ad_debug_mezzo_mode", false);
    }

    public static boolean isAdxAdDebugMode() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getBoolean("ad_debug_adx_mode", false);
    }

    public static boolean isPrismAdDebugMode() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getBoolean("ad_debug_prism_mode", false);
    }

    public static boolean isDawinAdDebugMode() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getBoolean("ad_debug_dawin_mode", false);
    }

    public static boolean isBrandAudioAdDebugMode() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getBoolean("ad_brand_audio_debug_mode", false);
    }

    public static boolean isAdpopcornAdDebugMode() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getBoolean("ad_debug_mode_adpopcorn", false);
    }

    /**
     * True only on dev builds; the && short-circuits, so other builds never read the preference.
     * On dev builds the toast stays on unless "show_ad_debug_toast" is stored as false.
     */
    public static boolean showAdErrorToast() {
        return BeatApp.isDevBuild() && PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getBoolean("show_ad_debug_toast", true);
    }

    /**
     * Stores the current time in milliseconds with a synchronous commit.
     */
    public static void updateRecentPlayTime(Context context) {
        final Date date = new Date();
        SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(context).edit();
        prefs.putLong("recent_played_time", date.getTime());
        prefs.commit();
    }

    /**
     * Reads "radio_skip_time", a key separate from the daily remaining count that isSkipCountLeft
     * manages; returns 0 when unset.
     */
    public static int getRadioSkipCount() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getInt("radio_skip_time", 0);
    }

    /**
     * A per-channel flag in the "radio" file, keyed "narration_enabled_ch_" plus the id; it is
     * enabled by default, so only a stored false turns it off.
     */
    public static boolean isRadioNarrationEnabled(int channelId) {
        final String id = "narration_enabled_ch_" + channelId;

        return BeatApp.getInstance().getSharedPreferences("radio", Context.MODE_MULTI_PROCESS).getBoolean(id, true);
    }

    public static void setRadioNarrationEnabled(int channelId, boolean enabled) {
        final String id = "narration_enabled_ch_" + channelId;

        final SharedPreferences pref = BeatApp.getInstance().getSharedPreferences("radio", Context.MODE_MULTI_PROCESS);
        pref.edit().putBoolean(id, enabled).apply();
    }

    /**
     * The getter builds the key with the same format string, so channel 3 maps to
     * "radio_slot_id_3" in both methods.
     */
    public static void setRadioSlotId(int channelId, String slotId) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance())
                .edit().putString(String.format("radio_slot_id_%d", channelId), slotId).apply();
    }

    /**
     * Returns "default" for a channel with no stored slot.
     */
    public static String getRadioSlotId(int channelId) {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance())
                .getString(String.format("radio_slot_id_%d", channelId), "default");
    }

    public static void setLastShownNotice(String noticeId) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance())
                .edit().putString("last_shown_notice", noticeId).apply();
    }

    public static String getLastShownNotice() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance())
                .getString("last_shown_notice", "");
    }

    public static void setRadioAdForecastTime(long time) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance())
                .edit().putLong("radio_ad_forecast_time2", time).apply();
    }

    public static boolean isUseOmxDecoder(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("use_omx_decoder", false);
    }

    /**
     * quest or guide Method start
     */
    public static void setLastReviewShareRecommendedDate(Calendar cal) {
        final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit();
        editor.putLong("review_share_quest_guide", cal.getTimeInMillis());
        editor.apply();
    }

    /**
     * With nothing stored, returns the instant one calendar day before now, computed on each call.
     * Calendar.add keeps the wall-clock time, so across a daylight saving change this is not
     * always exactly 24 hours earlier.
     */
    public static long getLastReviewShareRecommendedDate() {
        final Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DATE, -1);
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance())
                .getLong("review_share_quest_guide", cal.getTimeInMillis());
    }

    /**
     * Returns 0 when unset; resetStopPlayCount removes the key, which brings this back to 0.
     */
    public static int getPreviewStopCount() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getInt("preview_stop_count", 0);
    }

    public static void resetStopPlayCount() {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().remove("preview_stop_count").apply();
    }

    /**
     * Removes the key so getPlayPreviewCount returns -1 again, the value that marks a count never
     * set.
     */
    public static void resetPlayPreview() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance());
        sp.edit().remove("preview_play_count").apply();
    }

    /**
     * Defaults to -1 rather than 0, which lets a caller tell a never-set or reset count from a
     * stored zero.
     */
    public static int getPlayPreviewCount() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getInt("preview_play_count", -1);
    }

    /**
     * The channel id and the track are written in one apply, so one update to the two values lands
     * together.
     */
    public static void setLastPlayedRadio(int channelId, String trackId) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit()
                .putInt("last_played_channel_id", channelId)
                .putString("last_played_channel_track", trackId)
                .apply();
    }

    /**
     * Always returns a Pair; with nothing stored it holds -1 and null, so callers must check the
     * parts, not the pair.
     */
    public static Pair<Integer, String> getLastPlayedRadio() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance());
        return new Pair<>(sp.getInt("last_played_channel_id", -1),
                sp.getString("last_played_channel_track", null));
    }

    public static void setInstreamDAGuideShown(boolean shown) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance());
        sp.edit().putBoolean("play_ad_guide", shown).apply();
    }

    public static boolean isInstreamDAGuideShown() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getBoolean("play_ad_guide", false);
    }

    /**
     * Returns 0 when unset; the setter stores any int with no range check.
     */
    public static int getBeatStartGuideStep() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getInt("start_guide_step", 0);
    }

    public static void setBeatStartGuideStep(int step) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putInt("start_guide_step", step).apply();
    }

    /**
     * The key strings are kept in fields because isSkipCountLeft, the skip getters and setters,
     * and removeGlobalPreferences all refer to them. They are static but not final, so reassigning
     * one would change the key for every later call.
     */
    private static String DAILY_SKIP_LIMIT_DATE = "daily_skip_limit_date_long";
    private static String SKIP_REMAIN_COUNT = "daily_skip_limit_count";
    /**
     * Decides whether a radio skip is still allowed today. On the first call of a new day it
     * refills the remaining count from the stored daily limit, then returns whether that count is
     * above 0. Example: with a limit of 5 and a stored date older than today, the remaining count
     * becomes 5 and the result is true; a remaining count of 0 gives false until the next day's
     * refill.
     */
    public static boolean isSkipCountLeft() {
        // Today's value comes from TimeUtil.getDateWithoutTime; the 0 check below skips the daily
        // reset when the helper returns 0.
        final long date = TimeUtil.getDateWithoutTime(Calendar.getInstance());
        boolean needInit = false;

        Calendar yesterday = Calendar.getInstance();
        long yesterdayTimeMillis = yesterday.getTimeInMillis() - (24 * 60 * 60 * 1000L);
        yesterday.setTimeInMillis(yesterdayTimeMillis);

        // Reset the remaining skip count once a day
        if (date != 0) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance());
            // The default of 1 makes a never-written date compare as older than any today value
            // above 1, so the first call ever triggers a refill.
            long sp_date = sp.getLong(DAILY_SKIP_LIMIT_DATE, 1);
            // The test is strictly less than, so several calls on the same day refill only once,
            // and a stored date later than today, as after the clock moves back, causes no refill.
            if ( sp_date < date  ) {
                needInit = true;
                sp.edit().putLong(DAILY_SKIP_LIMIT_DATE, date).apply();
            }
        }

        // The refill runs after the new date is saved. If the daily limit was never set,
        // getDailySkipLimit returns -1, the remaining count becomes -1, and the method returns
        // false.
        if ( needInit )
            setSkipCount(getDailySkipLimit());

        int remain = getSkipCount();
        Log.w("beat.radio.music.skip", remain + " current remain count");
        // Zero or negative, including the -1 default of an unset count, means no skips are left.
        if ( remain <= 0 )
            return false;
        return true;
    }

    private static String DAILY_SKIP_LIMIT = "daily_skip_limit";
    /**
     * Sets the quota for the next daily refill; the current remaining count does not change until
     * isSkipCountLeft sees a new day.
     */
    public static void setDailySkipLimit(int count) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance());
        sp.edit().putInt(DAILY_SKIP_LIMIT, count).apply();
    }
    /**
     * Returns -1 when unset; the preference is read twice, once for the warning log and once for
     * the return value.
     */
    public static int getDailySkipLimit() {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance());
        Log.w("beat.radio.music.skip", DAILY_SKIP_LIMIT + sp.getInt(DAILY_SKIP_LIMIT, -1));
        return sp.getInt(DAILY_SKIP_LIMIT, -1);
    }

    /**
     * Uses commit and returns its result, so the caller learns whether the disk write succeeded.
     */
    public static boolean setSkipCount(int count) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance());
        return sp.edit().putInt(SKIP_REMAIN_COUNT, count).commit();
    }
    /**
     * Returns -1 when unset, which isSkipCountLeft treats as no skips left.
     */
    public static int getSkipCount() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getInt(SKIP_REMAIN_COUNT, -1);
    }

    /**
     * Returns null when no session id is stored; calling the setter with null clears the key,
     * because putString with a null value removes it.
     */
    public static String getRadioSessionId() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getString("radio_session_id", null);
    }

    public static void setRadioSessionId(String sessionId) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putString("radio_session_id", sessionId).apply();
    }

    /**
     * The Long argument is unboxed for putLong, so passing null throws NullPointerException.
     */
    public static void setLastTrackStopTime(Long currentTimeMillis) {
        final String last_track_stop_time = "last_track_stop_time";

        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putLong(last_track_stop_time, currentTimeMillis).apply();
    }

    /**
     * Both five-minute flags default to false and are written with apply. Each pair of methods
     * repeats its key as a local string, so a change to one copy must be mirrored in the other.
     */
    public static void setMATFiveMinutesFlag(boolean isSet) {
        final String track_new_user_five_minutes = "track_new_user_five_minutes";

        PreferenceManager
                .getDefaultSharedPreferences(BeatApp.getInstance()).edit()
                .putBoolean(track_new_user_five_minutes, isSet)
                .apply();
    }

    public static boolean getMATFiveMinutesFlag() {
        final String track_new_user_five_minutes = "track_new_user_five_minutes";

        return PreferenceManager.
                getDefaultSharedPreferences(BeatApp.getInstance())
                .getBoolean(track_new_user_five_minutes, false);
    }

    public static void setTodayFiveMinuteTrackingFlag(boolean isSet) {
        final String track_today_five_minutes = "track_today_five_minutes";
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putBoolean(track_today_five_minutes, isSet).apply();
    }

    public static boolean getTodayFiveMinuteTrackingFlag() {
        final String track_today_five_minutes = "track_today_five_minutes";
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getBoolean(track_today_five_minutes, false);
    }

    /**
     * Saves the list as a count plus one key per position: [10, 20] stores charge_count 2,
     * charge_point_0 as 10 and charge_point_1 as 20. Entries left from an earlier, longer list
     * stay stored, but getRadioChargePoints ignores them because it reads only charge_count
     * positions.
     */
    public static void setRadioChargePoints(List<Integer> charges) {
        final String key_format = "charge_point_%d";
        final int size = charges.size();

        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putInt("charge_count", size).apply();

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit();

        for (int i=0;i<charges.size();i++) {
            editor.putInt(String.format(key_format, i), charges.get(i)).apply();
        }
    }

    /**
     * Rebuilds the list in index order from charge_count entries; an index whose key is missing
     * reads as -1, and a count of 0 gives an empty list.
     */
    public static List<Integer> getRadioChargePoints() {
        final String key_format = "charge_point_%d";
        final int size = getRadioChargePointCount();
        List<Integer> charges = new ArrayList<>();

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance());

        for (int i=0;i<size;i++) {
            charges.add(sp.getInt(String.format(key_format, i), -1));
        }
        return charges;
    }

    private static int getRadioChargePointCount() {
        final String charge_count = "charge_count";

        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getInt(charge_count, 0);
    }

    /**
     * Defaults to true, so skipping is allowed until a false value is stored;
     * removeGlobalPreferences removes the key and so restores that default.
     */
    public static boolean isAllowTrackSkip() {
        final String allow_track_skip_key = "allow_track_skip_key";
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getBoolean(allow_track_skip_key, true);
    }

    public static void setIsAllowTrackSkip(boolean isAllow) {
        final String allow_track_skip_key = "allow_track_skip_key";
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit();
        editor.putBoolean(allow_track_skip_key, isAllow).apply();
    }

    /**
     * The getter defaults to 0, and removeGlobalPreferences also removes this key.
     */
    public static void setTrackProgressBefore(int trackProgressBefore) {
        final String track_progress_before_key = "track_progress_before_key";
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit();
        editor.putInt(track_progress_before_key, trackProgressBefore).apply();
    }

    public static int getTrackProgressBefore() {
        final String track_progress_before_key = "track_progress_before_key";
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getInt(track_progress_before_key, 0);
    }
    // global related
    public static boolean isGlobalVersion() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getBoolean("is_global_version", false);
    }

    /**
     * The Boolean argument is unboxed for putBoolean, so null throws NullPointerException;
     * setGlobalTest behaves the same way.
     */
    public static void setGlobalVersion(Boolean isGlobal) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putBoolean("is_global_version", isGlobal).apply();
    }

    public static void setGlobalTest(Boolean isGlobal) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putBoolean("debug_global_version", isGlobal).apply();
    }

    public static boolean isGlobalTest() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getBoolean("debug_global_version", false);
    }

    /**
     * Defaults to "KR" when no test country is stored; removeGlobalPreferences removes the key and
     * so returns this to "KR".
     */
    public static String getTestUserCountry() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getString("user_region", "KR");
    }

    public static void setTestUserCountry(String country) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putString("user_region", country).apply();
    }

    /**
     * Removes the global-mode keys in one editor: the global and test flags, the test country, the
     * daily skip keys, the indexed charge points, the skip and progress keys, and the charge
     * count.
     */
    public static void removeGlobalPreferences() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit();
        final String key_format = "charge_point_%d";

        editor.remove("is_global_version");
        editor.remove("debug_global_version");
        editor.remove("user_region");
        editor.remove(DAILY_SKIP_LIMIT);
        editor.remove(DAILY_SKIP_LIMIT_DATE);
        editor.remove(SKIP_REMAIN_COUNT);

        // The loop bound is read from the stored preferences, which the pending removals do not
        // change until apply, so it stays the old count: with charge_count 3 this removes
        // charge_point_0 to charge_point_2.
        for (int i=0;i<getRadioChargePointCount();i++) {
            editor.remove(String.format(key_format, i));
        }

        editor.remove("allow_track_skip_key");
        editor.remove("track_progress_before_key");
        // charge_count is removed in the same edit as the indexed entries, so after apply
        // getRadioChargePoints returns an empty list.
        editor.remove("charge_count");
        editor.apply();
    }

    // Funnel related
    public static void setFunnelTracked(String type) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putBoolean("REGISTER_FUNNEL_TRACKED_" + type, true).apply();
    }
    public static boolean isFunnelTracked(String type) {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getBoolean("REGISTER_FUNNEL_TRACKED_" + type, false);
    }

    public static void setGooglePlayReviewDone(boolean val) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putBoolean("google_play_review_done", true).apply();
    }
    public static boolean isGooglePlayReviewDone() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getBoolean("google_play_review_done", false);
    }

    // track cta policy related
    public static void setTrackCTAPolicy(String type, TrackCTAPolicy policy) {
        if(TextUtils.isEmpty(type) || policy == null) return;
        if (policy.getPriority() != Integer.MAX_VALUE) {
            policyMap.put(type, policy);
        }
    }

    /**
     * Returns the policy's display delay multiplied by 1000, or 0 for an empty type or one with no
     * stored policy: a delay of 3 gives 3000. The product is int arithmetic, so it wraps for
     * delays above 2147483.
     */
    public static int getDisplayDelayByType(String type) {
        if (TextUtils.isEmpty(type)) return 0;

        TrackCTAPolicy policy = null;
        if (!TextUtils.isEmpty(type) && policyMap != null && policyMap.containsKey(type)) {
            policy = policyMap.get(type);
        }

        if (policy == null) return 0;
        return policy.getDisplayDelay() * 1000;
    }

    /**
     * Uses the type string itself as the key in the "track_cta_pref" file and stores the current
     * date from TimeUtil.getDateWithoutTime.
     */
    public static void setLastCTAShownTimeByType(String type) {
        SharedPreferences sp = BeatApp.getInstance().getSharedPreferences("track_cta_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        Long time = TimeUtil.getDateWithoutTime(Calendar.getInstance());
        edit.putLong(type, time).apply();
    }

    /**
     * The "_last_activity" suffix keeps this key apart from the shown-time key stored under the
     * bare type in the same file.
     */
    public static void setLastActivityByType(String type, String activity) {
        SharedPreferences sp = BeatApp.getInstance().getSharedPreferences("track_cta_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        edit.putString(type + "_last_activity", activity).apply();
    }

    /**
     * Both channel display ad flags default to false when unset.
     */
    public static void setChannelDisplayAdExplicitClosed(boolean isExplicitClosed) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putBoolean("channel_da_explicit_closed", isExplicitClosed).apply();
    }

    public static boolean isChannelDisplayAdExplicitClosed() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getBoolean("channel_da_explicit_closed", false);
    }

    public static void setChannelDaEnable(boolean enable) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putBoolean("channel_da_enable", enable).apply();
    }

    public static boolean isChannelDaEnable() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getBoolean("channel_da_enable", false);
    }

    public static void setNeedToShowFacebookDialog(boolean isNeeded) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putBoolean("show_facebook_dialog_v2", false).apply();
    }

    public static boolean isNeedToShowFacebookDialog() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getBoolean("show_facebook_dialog_v2", true);
    }

    public static void setNeedToRefreshChannelList(boolean isNeeded) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putBoolean("need_to_refresh_channel", false).apply();
    }

    /**
     * The getter returns -1 when no channel is stored.
     */
    public static void setLast5MinutePlayedChannel(int channelId) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putInt("last_5_minute_played_channel_id", channelId).apply();
    }

    public static int getLast5MinutePlayedChannel() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getInt("last_5_minute_played_channel_id", -1);
    }

    public static void setCurrentPromotionChannel(int channelId) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putInt("promotion_channel", channelId).apply();
    }

    /**
     * Only true is written, so after the first call isShowChannelVideoViewGuideShown stays true
     * until the default file is cleared.
     */
    public static void setShowChannelVideoViewGuideShown() {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putBoolean("show_channel_video_view_guide_shown", true).apply();
    }

    public static boolean isShowChannelVideoViewGuideShown() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getBoolean("show_channel_video_view_guide_shown", false);
    }

    public static void setRadioAlarmGuideShown(boolean shown) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putBoolean("is_radio_alarm_guide_shown", shown).apply();
    }

    public static boolean isRadioAlarmGuideShown() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getBoolean("is_radio_alarm_guide_shown", false);
    }

    /**
     * Builds a fixed calendar through TimeUtil.createCalendar on every call and returns its
     * milliseconds; nothing is stored.
     */
    public static long getOldbieAlarmDate() {
        Calendar c = TimeUtil.createCalendar(2015,7,14,0,0,0);
        return c.getTimeInMillis();
    }

    public static void setFirstOldbieAlarmNotiShownDate(long time) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putLong("oldbie_alarm_guide_shown_date", time).apply();
    }

    /**
     * Returns 0 when unset, and isNeedToShowOldbieAlarmNoti uses this value as the start of its
     * window.
     */
    public static long getFirstOldbieAlarmNotiShownDate() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getLong("oldbie_alarm_guide_shown_date", 0);
    }

    /**
     * True only when both tests hold: the user's creation date, with the time stripped, is before
     * getOldbieAlarmDate, and today is earlier than the first-shown date plus the window. With no
     * first-shown date stored, the bound is 0 plus the window, so the second test compares today
     * against 864000000 alone.
     */
    public static boolean isNeedToShowOldbieAlarmNoti(UserContent user) {
        final long today = TimeUtil.getDateWithoutTime(Calendar.getInstance());
         long fistShownDate = getFirstOldbieAlarmNotiShownDate();
        // 10 days
        final long daysBetween = 864000000L;
        return TimeUtil.getDateWithoutTime(user.getCreatedAt()) < getOldbieAlarmDate() &&  today < fistShownDate + daysBetween;
    }

    /**
     * Once setRestoredAlarmFromServer has stored true, no method here sets it back to false; only
     * clearing the key resets it.
     */
    public static boolean isRestoredAlarmFromServer() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getBoolean("restored_alarm_from_server", false);
    }

    public static void setRestoredAlarmFromServer() {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putBoolean("restored_alarm_from_server", true).apply();
    }

    /**
     * Writes only while the stored flag is false, so once true is stored, later calls, including
     * calls with false, change nothing until clearAll. Example: calls with false, true, then false
     * leave the flag true from the second call on.
     */
    public static void setWasAppBackground(boolean isBackground) {
        boolean lastValue = PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getBoolean("was_app_go_background", false);

        if (!lastValue)
            PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putBoolean("was_app_go_background", isBackground).apply();
    }

    public static boolean wasAppBackground() {
        final boolean wasAppGoBackground = PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getBoolean("was_app_go_background", false);

        return wasAppGoBackground;
    }

    /**
     * getPushToken returns an empty string, not null, when no token is stored.
     */
    public static void savePushToken(String token) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putString("beat_gcm_push_token", token).apply();
    }

    public static String getPushToken() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getString("beat_gcm_push_token", "");
    }

    public static boolean useAutoplay() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getBoolean("use_autoplay", true);
    }

    public static int getLastFriendsListenedCount() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getInt("last_friends_listened_count", 0);
    }

    public static void setLastFriendsListenedCount(int count) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putInt("last_friends_listened_count", count).apply();
    }

    public static boolean isMixTrackSortGuideShown() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getBoolean("is_mix_track_sort_guide_shown", false);
    }

    public static void setMixTrackSortGuideShown() {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putBoolean("is_mix_track_sort_guide_shown", true).apply();
    }

    /**
     * Returns (-1, "") for a channel with no stored episode; both keys carry the channel id as a
     * suffix.
     */
    public static Pair<Integer,String> getShouldPlayPodCastEpisode(int channelId) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance());
        final int episodeNo = pref.getInt("should_play_pod_cast_episode_" + channelId, -1);
        final String episodeTitle = pref.getString("should_play_pod_cast_episode_title_" + channelId, "");
        return new Pair<>(episodeNo, episodeTitle);
    }

    public static void setShouldPlayPodCastEpisode(int channelId, int episode, String title) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit()
                .putInt("should_play_pod_cast_episode_" + channelId, episode)
                .putString("should_play_pod_cast_episode_title_" + channelId, title)
                .apply();
    }

    /**
     * Defaults to index 0 and position 0, so a channel with nothing stored starts from the first
     * stream at its beginning.
     */
    public static Pair<Integer,Integer> getShouldPlayPodCastStream(int channelId) {
        final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance());
        final int streamIndex = pref.getInt("should_play_pod_cast_stream_index_" + channelId, 0);
        final int streamPosition = pref.getInt("should_play_pod_cast_stream_position_" + channelId, 0);
        return new Pair<>(streamIndex, streamPosition);
    }

    public static void setShouldPlayPodCastStream(int channelId, int index, int position) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit()
                .putInt("should_play_pod_cast_stream_index_" + channelId, index)
                .putInt("should_play_pod_cast_stream_position_" + channelId, position)
                .apply();
    }

    /**
     * Updates only the position key and leaves the stream index stored by
     * setShouldPlayPodCastStream as it was.
     */
    public static void setShouldPlayPodCastStreamPlayPosition(int channelId, int position) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit()
                .putInt("should_play_pod_cast_stream_position_" + channelId, position)
                .apply();
    }

    /**
     * getForceAdId returns an empty string, not null, when unset.
     */
    public static void setForceAdId(String id) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putString("force_ad_id", id).apply();
    }

    public static String getForceAdId() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getString("force_ad_id", "");
    }

    /**
     * Read back by getActivityLifeCycleCallbackAppBackground, which defaults to true, so before
     * the first write the app counts as in the background.
     */
    public static void setActivityLifeCycleCallbackAppBackground(boolean backgournd) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putBoolean("activity_life_cycle_call_back_app_background", backgournd).apply();
    }

    public static void setLastHeartPlayedItemUniqueId(String uniqueId) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putString("last_heart_played", uniqueId).apply();
    }

    public static String getLastHeartPlayedItemUniqueId() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getString("last_heart_played", "");
    }

    /**
     * Stores under any key the caller supplies, in the default file that holds every other key
     * here, so a key such as "charge_count" would overwrite that entry.
     */
    public static void saveRadioAdPolicy(String key, int value) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putInt(key, value).apply();
    }

    public static int getRadioAdPolicy(String key, int defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getInt(key, defaultValue);
    }

    public static void setLastInstreamDaShowTime(long time) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putLong("last_instream_da_show_time", time).apply();
    }

    /**
     * With nothing stored, the default is computed on each call from the current time through
     * TimeUtil.getManipulateMinutes, so it changes between calls.
     */
    public static long getLastInstreamDaShowTime() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getLong("last_instream_da_show_time",
                TimeUtil.getManipulateMinutes(System.currentTimeMillis(), 1));
    }

    public static boolean getActivityLifeCycleCallbackAppBackground() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getBoolean("activity_life_cycle_call_back_app_background", true);
    }

    public static void setLastWelcomeDisplayAdExposeDate(long time) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putLong("last_welcome_display_ad_expose_date", time).apply();
    }

    /**
     * Returns 1 when unset.
     */
    public static long getLastWelcomeDisplayAdExposeDate() {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getLong("last_welcome_display_ad_expose_date",1);
    }

    /**
     * Records the current instant, which isNowPlayingBarGuideShownRecent reads back.
     */
    public static void setNowPlayingBarGuideShownRecent() {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putLong("now_playing_bar_guide_shown_time",
                Calendar.getInstance().getTimeInMillis()).apply();
    }

    /**
     * Returns false when never set, because the -1 default fails recentDate > 0. Otherwise it
     * compares the count TimeUtil returns for the 3600000 ms unit against 36: a result of 30 gives
     * true and 37 gives false.
     */
    public static boolean isNowPlayingBarGuideShownRecent() {
        long currentDate = Calendar.getInstance().getTimeInMillis();
        long recentDate = PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getLong("now_playing_bar_guide_shown_time", -1);

        // elapsed hours
        int internalTime = TimeUtil.getElapsedTimeBetween(currentDate, recentDate, 3600000);
        return recentDate > 0 && internalTime <= 36;
    }

    /**
     * The count is kept per bar type under "now_playing_bar_guide_shown_count_" plus the type,
     * defaulting to 0.
     */
    public static int getNowPlayingBarGuideShownCount(int barType) {
        return PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getInt("now_playing_bar_guide_shown_count_" + barType, 0);
    }

    public static void setNowPlayingBarGuideShownCount(int barType, int count) {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putInt("now_playing_bar_guide_shown_count_" + barType,
                count).apply();
    }

    public static void setHeartChargeLocalPushShownRecent() {
        PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).edit().putLong("heart_charge_local_push_shown_time",
                Calendar.getInstance().getTimeInMillis()).apply();
    }

    /**
     * Follows the same rule as isNowPlayingBarGuideShownRecent with its own key and a limit of 48:
     * unset gives false, a result of 48 gives true and 49 gives false.
     */
    public static boolean isHeartChargeLocalPushShownRecent() {
        long currentDate = Calendar.getInstance().getTimeInMillis();
        long recentDate = PreferenceManager.getDefaultSharedPreferences(BeatApp.getInstance()).getLong("heart_charge_local_push_shown_time", -1);

        // elapsed hours
        int internalTime = TimeUtil.getElapsedTimeBetween(currentDate, recentDate, 3600000);
        return recentDate > 0 && internalTime <= 48;
    }
}
