package com.valrelor.beat.helpers;

import android.content.Context;
import android.text.TextUtils;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.widgets.BeatToastDialog;

/**
 * Friend invitations: sends the user's invitation through an app (Kakao, Band, Facebook, the
 * system share sheet) and reports invitation code errors.
 */
public final class InvitationHelper {

    private InvitationHelper() {
    }

    /**
     * toString returns the lowercase key, e.g. FB gives "fb"; use name() for the constant name.
     */
    public enum Method {
        LINK("link"),
        FB("fb"),
        KAKAO("kakao"),
        MSG("msg"),
        BAND("band"),
        DEFAULT("default");

        private String method;

        Method(final String message) {
            method = message;
        }

        @Override
        public final String toString() {
            return method;
        }
    }

    /**
     * toString returns the lowercase key, e.g. "free", not the constant name.
     */
    public enum Item {
        FREE("free"),
        SHARE("share"),
        ALONE("alone"),
        DEFAULT("default");

        private String item;

        Item(final String item) {
            this.item = item;
        }

        @Override
        public final String toString() {
            return item;
        }
    }

    /** The package of the app a method needs, or null when it needs none. */
    private static String packageName(Method tool) {
        switch (tool) {
            case FB:
                return SnsShareHelper.packageNameMap.get("facebook");
            case KAKAO:
                return SnsShareHelper.packageNameMap.get("kakao");
            case BAND:
                return SnsShareHelper.packageNameMap.get("band");
            default:
                return null;
        }
    }

    public static boolean isAppInstalled(Context context, Method tool) {
        String packageName = packageName(tool);
        return packageName == null || SnsShareHelper.isAppInstalled(context, packageName);
    }

    public static void askInstallSNS(Context context, Method tool) {
        String packageName = packageName(tool);
        if (packageName != null) {
            SnsShareHelper.askInstallSNS(context, packageName);
        }
    }

    /**
     * Makes (or fetches) the user's invitation, then sends it. Facebook and link invitations are
     * copied to the clipboard first; the others go straight to the app.
     */
    public static void sendInvitationMessage(Context context, Method tool) {
        if (tool == Method.FB || tool == Method.LINK) {
            BeatApp.getInstance().then(new UserService(context).makeInvitation(), new InvitationCopyCallback(context, tool));
        } else {
            UserResolver.i(context).makeInvitation(new InvitationShareHandler(tool, context));
        }
    }

    /** Shows the server's message for a rejected invitation code. */
    public static void showInvitationError(String error) {
        if (!TextUtils.isEmpty(error)) {
            BeatToastDialog.showError(error);
        }
    }
}
