/*
 * Builds and opens a KakaoLink URL from the sharing result. The URL holds the page URL, a message
 * naming the sender, this app's package name, version name and label, and fixed apiver and type
 * values. Any empty value throws IllegalArgumentException before the link is built. A failed
 * sharing request shows an error toast and logs the error.
 */
package com.valrelor.beat.activities;

import android.util.Log;

import com.valrelor.beat.R;
import com.valrelor.beat.api.model.InvitationSharing;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.utils.KakaoLink;
import com.valrelor.beat.widgets.BeatToastDialog;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;

final class KakaoSharingCallback implements BaseResolver.AlbumListWithTotalCountResultHandler {
    private KakaoSendCallback callback;

    KakaoSharingCallback(KakaoSendCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onSuccess(Object result) {
        InvitationSharing sharing = (InvitationSharing) result;
        new StringBuilder().append(sharing);
        String pageUrl = sharing.getPageUrl();
        KakaoLink link = callback.kakaoLink;
        BeatOrderActivity activity = callback.activity;
        String message = activity.getString(R.string.notification_mix_sharing, callback.sender.getName());
        String appId = callback.packageName;
        String appVersion = callback.packageInfo.versionName;
        String appName = activity.getString(R.string.app_name);
        String encoding = "UTF-8";
        if (KakaoLink.isEmptyString(pageUrl) || KakaoLink.isEmptyString(message) || KakaoLink.isEmptyString(appId)
                || KakaoLink.isEmptyString(appVersion) || KakaoLink.isEmptyString(appName)
                || KakaoLink.isEmptyString(encoding)) {
            throw new IllegalArgumentException();
        }
        try {
            // re-encode the message for the Kakao link charset
            if (KakaoLink.KAKAO_LINK_CHARSET.equals(Charset.forName(encoding))) {
                message = new String(message.getBytes(encoding), KakaoLink.KAKAO_LINK_ENCODING);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // params is reset to the base URL before the parameters are appended, so the link starts
        // fresh even though the KakaoLink object came from makeKakaoLink.
        link.params = KakaoLink.getBaseKakaoLinkUrl();
        link.appendParam("url", pageUrl);
        link.appendParam("msg", message);
        link.appendParam("apiver", "2.0");
        link.appendParam("appid", appId);
        link.appendParam("appver", appVersion);
        link.appendParam("appname", appName);
        link.appendParam("type", "link");
        KakaoLink.openKakaoLink(activity, link.params);
    }

    @Override
    public final void onError(Throwable throwable) {
        BeatToastDialog.showError(callback.activity.getString(R.string.gift_mix_failed));
        Log.e(BeatOrderActivity.TAG, "Error on sending mix", throwable);
    }

}
