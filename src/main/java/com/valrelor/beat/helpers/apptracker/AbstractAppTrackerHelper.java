/*
 * Base class for the install and ad tracking helpers. The constructor compiles a URL pattern and
 * calls initUserInfo, which loads the current user. If a user exists, it requests their
 * starred-track count and, on success, posts onDefaultUserInfoLoadSuccess to the main thread so
 * each subclass can push user details to its tracking library. Subclasses override
 * sendEventWithTime and must call super first so mCurrentMilli holds the current time. The static
 * getMatTagWithoutField maps a share kind and an app package to a tracking tag string.
 */
package com.valrelor.beat.helpers.apptracker;

import android.os.Handler;
import android.os.Looper;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.services.MusicService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.UserResolver;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public abstract class AbstractAppTrackerHelper {
    /**
     * Unix time in whole seconds, set by sendEventWithTime before a subclass reads it.
     */
    protected long mCurrentMilli;
    /**
     * Null when no user is signed in. onDefaultUserInfoLoadSuccess is only reached after
     * initUserInfo found a non-null user.
     */
    protected UserContent mCurrentUser;
    protected abstract void onDefaultUserInfoLoadSuccess();
    public Pattern httpUrlPattern = null;

    protected AbstractAppTrackerHelper() {
        final String urlRegex = "(https?)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]";
        httpUrlPattern = Pattern.compile(urlRegex);

        initUserInfo();
    }

    /**
     * 외부에서 호출할경우 super로 먼저 호출할것
     */
    public void sendEventWithTime(final String event) {
        // Integer division drops the milliseconds, so 1999 ms gives 1.
        mCurrentMilli = System.currentTimeMillis() / 1000L;
    }
    /**
     * 외부에서 호출할경우 super로 먼저 호출할것
     */
    public void sendEventWithTime(final String event, final String msg) {
        mCurrentMilli = System.currentTimeMillis() / 1000L;
    }

    protected final void initUserInfo() {
        mCurrentUser = UserResolver.i(BeatApp.getInstance()).getCurrentUser();
        // With no user, no request is made and the subclass hook never runs.
        if(mCurrentUser == null) return;
        BeatApp.getInstance().then(new MusicService(BeatApp.getInstance()).getStarredTracksCount(mCurrentUser.getUserId()), new CompleteCallback() {
            @Override
            protected final void onSuccess(Object data) {
                Integer bookmarkCount = (Integer) data;
                int cnt = bookmarkCount == null ? 0 : bookmarkCount;
                // Posting to the main looper makes the subclass hook run on the main thread,
                // whatever thread delivers onSuccess.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        onDefaultUserInfoLoadSuccess();
                    }
                });
            }
            @Override
            protected final void onError(Throwable e) {}
        });
    }

    /**
     * Returns -1 when there is no user or birth date. Otherwise it subtracts the birth year from
     * the current year, ignoring month and day.
     */
    protected final int getUserAge() {
        int year = -1;
        if(mCurrentUser == null) return year;
        Date birthDate = mCurrentUser.getBirthDate();
        if(birthDate != null) {
            Calendar c = Calendar.getInstance();
            c.setTime(birthDate);
            year = Calendar.getInstance().get(Calendar.YEAR) - c.get(Calendar.YEAR);
        }
        return year;
    }

    /**
     * Returns "" for an unknown tag or app. "EVENT" passes app through unchanged. For example,
     * ("ALBUM_SHARE", "ET CETERA") returns "install-album-share-etc".
     */
    public static String getMatTagWithoutField(final String tag, final String app) {
        String retVal = "";
        if("INVITE".equals(tag)) {
            if("com.kakao.talk".equals(app)) retVal += "install-invited-ka";
            else if("jp.naver.line.android".equals(app)) retVal += "install-invited-ln";
            else if("com.facebook.katana".equals(app)) retVal += "install-invited-fb";
        } else if("TRACK_SHARE".equals(tag)) {
            if("com.kakao.talk".equals(app)) retVal += "install-track-share-ka";
            else if("jp.naver.line.android".equals(app)) retVal += "install-track-share-ln";
            else if("com.facebook.katana".equals(app)) retVal += "install-track-share-fb";
            else if("com.twitter.android".equals(app)) retVal += "install-track-share-tw";
            else if("com.instagram.android".equals(app)) retVal += "install-track-share-ig";
            else if("ET CETERA".equals(app)) retVal += "install-track-share-etc";
            else if("com.nhn.android.band".equals(app)) retVal += "install-track-share-bd";
        } else if("ALBUM_SHARE".equals(tag)) {
            if("com.kakao.talk".equals(app)) retVal += "install-album-share-ka";
            else if("jp.naver.line.android".equals(app)) retVal += "install-album-share-ln";
            else if("com.facebook.katana".equals(app)) retVal += "install-album-share-fb";
            else if("com.twitter.android".equals(app)) retVal += "install-album-share-tw";
            else if("com.instagram.android".equals(app)) retVal += "install-album-share-ig";
            else if("ET CETERA".equals(app)) retVal += "install-album-share-etc";
            else if("com.nhn.android.band".equals(app)) retVal += "install-album-share-bd";
        } else if("CHANNEL_SHARE".equals(tag)) {
            // Unlike the track and album branches, this one has no jp.naver.line.android entry, so
            // that app gets "" for channel shares.
            if("com.facebook.katana".equals(app)) retVal += "install-channel-share-fb";
            else if("com.twitter.android".equals(app)) retVal += "install-channel-share-tw";
            else if("com.kakao.talk".equals(app)) retVal += "install-channel-share-ka";
            else if("com.instagram.android".equals(app)) retVal += "install-channel-share-ig";
            else if("ET CETERA".equals(app)) retVal += "install-channel-share-etc";
            else if("com.nhn.android.band".equals(app)) retVal += "install-channel-share-bd";
        } else if("EVENT".equals(tag)) retVal+=app;
        return retVal;
    }

}
