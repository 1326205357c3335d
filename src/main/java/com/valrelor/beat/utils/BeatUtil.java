/*
 * Static helpers shared across the app: MIME lookup, debug text for bundles, HTML keyword
 * highlighting, crash reporting that is skipped on dev builds, SDK-level checks, store and
 * external-link launching, clipboard and soft-keyboard handling, and a bridge that hands matched
 * tracks from TrackResolver to a callback. Most helpers reach the application context through
 * BeatApp.getInstance() instead of taking a Context, so they assume the app object already exists.
 * The class keeps two pieces of static state: an LRU cache of Mix objects keyed by long, which is
 * only cleared here, and a lazily filled flag for the package-installed check.
 */
package com.valrelor.beat.utils;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.EditText;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.Mix;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.crashlytics.android.Crashlytics;

import java.util.List;
import java.util.regex.Pattern;

public final class BeatUtil {
    /**
     * Holds at most 100 entries; evictLocalTrackCaches empties it.
     */
    static private LruCache<Long, Mix> localAlbumCache = new LruCache<>(100);

    /**
     * Callback for matchAndDo; it receives only the tracks the resolver could match.
     */
    public interface MatchAction {
        abstract void action(List<TrackContent> matchedTracks);
    }

    /**
     * The type comes from the URL's file extension: a URL ending in song.mp3 gives extension mp3
     * and then whatever MIME type the platform maps it to. Null is returned when there is no
     * extension or no mapping.
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Renders each entry as "key"="value" followed by a comma and space, trailing one included, so
     * an empty bundle yields an empty string while a null bundle yields null.
     */
    public static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();

        // Reading values can throw, for example when unparcelling fails; the text gathered so far
        // is kept and the exception message is appended instead of propagating.
        try {
            for (String key : bundle.keySet()) {
                sb.append("\"").append(key).append("\"=\"").append(bundle.get(key)).append("\", ");
            }
        } catch (Exception e) {
            Log.e("beat", "bundleToString", e);
            sb.append("(null-exception):: ").append(e.getMessage());
        }

        return sb.toString();
    }

    public static String highlightText(String plain, String keyword, String color, boolean underline) {
        String originStr = plain.trim();
        if (!originStr.isEmpty()) {
            // Pattern.quote makes the keyword literal, so characters such as . or ( match
            // themselves; (?iu) makes matching Unicode case-insensitive, and $1 puts back the
            // matched text in its original case. Example: plain "Hello hello" with keyword "HELLO"
            // wraps both words in their own font tags.
            String str = originStr.replaceAll(
                    "(?iu)(" + Pattern.quote(keyword) + ")",
                    "<font color=\"" + color + "\">$1</font>");
            return str;

        }

        return originStr;
    }

    public static void evictLocalTrackCaches() {
        localAlbumCache.evictAll();
    }

    /**
     * Reports only outside dev builds, and any failure of the reporter itself is swallowed so this
     * call never throws to the caller.
     */
    public static void reportExceptionex(Throwable e) {
        if (!BeatApp.isDevBuild())
            try {
                Crashlytics.logException(e);
            } catch (Exception ignored) {
            }
    }

    /**
     * Always logs locally; outside dev builds it also reports a synthetic Throwable whose message
     * is tag:message.
     */
    public static void reportError(String tag, String message) {
        Log.e(tag, message);
        if (!BeatApp.isDevBuild())
            try {
                Crashlytics.logException(new Throwable(tag+":"+message));
            } catch (Exception ignored) {
            }
    }

    public static boolean isLollipopCompatibility() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
    }

    public static final boolean isJellyBeanMR2Compatibility() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    public static final boolean isIceCreamSandwichCompatibility() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean isNull(Object object) {
        return object == null;
    }

    /**
     * Tri-state: null means not yet checked; after the first successful lookup the answer is
     * reused for the life of the process.
     */
    private static Boolean facebookInstalled = null;

    /**
     * Synchronized so concurrent first calls do the lookup once. A launch intent exists only when
     * the package is installed with a launcher activity. If the lookup throws, false is returned
     * and the flag stays null, so the next call tries again.
     */
    public static synchronized boolean isFacebookInstalled(Context context) {
        if (facebookInstalled == null) try {
            PackageManager pm = context.getPackageManager();
            facebookInstalled = pm.getLaunchIntentForPackage("com.facebook.katana") != null;
        } catch (Exception e) {
            reportExceptionex(e);
            return false;
        }
        return facebookInstalled;
    }

    /**
     * Tries the store's market: scheme first and falls back to the web page for the same package
     * id when no activity handles it. NEW_TASK is needed because the context may be the
     * application rather than an activity. If the fallback is not handled either, its
     * ActivityNotFoundException reaches the caller.
     */
    public static void openGooglePlayStore(Context context, String appPacakgeName) {
        Intent intent;
        try {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPacakgeName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPacakgeName));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    public static void openBeatAtGooglePlayStore() {
        final Context context = BeatApp.getInstance();
        final String appPackageName = context.getPackageName();

        openGooglePlayStore(context, appPackageName);
    }


    /**
     * Opens the url in an external app.
     *
     * @return true if an activity was started
     */
    public static boolean openExternalApp(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Needed because the start goes through the application context, which has no task of
            // its own.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            BeatApp.getInstance().startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            // NO OP
            return false;
        }
    }


    public static void copyToClipboard(String label, String text) {
        ClipboardManager clipboard = (ClipboardManager) BeatApp.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
        // A null or empty label is replaced with "message".
        ClipData clip = ClipData.newPlainText(TextUtils.isEmpty(label) ? "message" : label, text);
        clipboard.setPrimaryClip(clip);
    }

    public static void copyToClipboard(String text) {
        copyToClipboard(null, text);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static boolean isSoftKeyExist() {
        if (isIceCreamSandwichCompatibility()) {
            boolean hasMenuKey = ViewConfiguration.get(BeatApp.getInstance()).hasPermanentMenuKey();
            boolean hasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
            if (!hasMenuKey && !hasBackKey) {
                return true;
            }
        }

        return false;
    }

    /**
     * Hides unconditionally, unlike the EditText overload below.
     */
    public static void hideKeyboard(View v) {
        if (v != null) {
            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Chosen instead of the View overload whenever the argument's static type is EditText; it
     * skips the hide call when the input method manager reports it is not active.
     */
    public static void hideKeyboard(EditText inputText) {
        if (inputText != null) {
            InputMethodManager imm = (InputMethodManager) inputText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm.isActive())
                imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
        }
    }

    /**
     * Text is cleared before focus is dropped, then the keyboard is hidden through the EditText
     * overload.
     */
    public static void clearTextAndFocus(EditText inputText) {
        if (inputText != null) {
            inputText.setText("");
            inputText.clearFocus();
            hideKeyboard(inputText);
        }
    }

    public static void showKeyboard(EditText inputText) {
        if (inputText != null) {
            InputMethodManager imm = (InputMethodManager) inputText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.showSoftInput(inputText, 0);
        }
    }

    /**
     * Runs the resolver's match with 0 as its second argument. afterMatch shows an error toast if
     * any track was left unmatched and returns whether anything matched at all; action passes only
     * the matched list to the caller's MatchAction.
     */
    public static void matchAndDo(List<TrackContent> tracks, final MatchAction action) {
        TrackResolver.i(BeatApp.getInstance()).matchTracksAndDo(tracks, 0, new TrackResolver.MatchHandler() {
            @Override
            public boolean afterMatch(List<TrackContent> matchedTracks, List<TrackContent> unmatchedTracks) {
                if (unmatchedTracks.size() > 0)
                    BeatToastDialog.showError(R.string.fail_to_match_some);

                return matchedTracks.size() > 0;
            }

            @Override
            public void action(List<TrackContent> matchedTracks, List<TrackContent> unmatchedTracks) {
                action.action(matchedTracks);

            }
        });
    }
}
