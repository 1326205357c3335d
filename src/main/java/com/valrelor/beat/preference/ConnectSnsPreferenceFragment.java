/*
 * Settings screen that shows the login-account row matching the saved account's social type, plus
 * Facebook and Twitter link toggles. onCreate inflates the preferences, removes the login rows
 * that do not match, sets each toggle's starting state (Facebook from the granted publish_actions
 * permission, Twitter from an async SocialService.getAll list) and attaches change listeners. The
 * listeners never let a toggle flip on its own: unchecking opens a confirmation dialog that
 * revokes the link, and checking starts a link activity by intent action. Link results come back
 * as Events.OnSnsLinkResult on the default EventBus and set the toggle, with registration in
 * onCreate paired with unregistration in onDestroy.
 */
package com.valrelor.beat.preference;

import de.greenrobot.event.EventBus;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.api.services.SocialService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.widgets.BeatAlertDialog;
import com.valrelor.beat.widgets.BeatToast;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;

import java.util.List;

public class ConnectSnsPreferenceFragment extends PreferenceFragment {
    /**
     * Login-type rows; onCreate removes two of the three so only one stays visible.
     */
    private Preference prefEmail;
    private Preference prefFacebook;
    private Preference prefKakao;
    /**
     * Link toggles whose checked state is set only by code, never directly by a click.
     */
    private CheckBoxPreference linkFacebook;
    CheckBoxPreference linkTwitter;

    public ConnectSnsPreferenceFragment() {
        super();
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.connect_sns_preferences);

        this.linkFacebook = (CheckBoxPreference) findPreference("settings_link_sns_facebook");
        this.linkTwitter = (CheckBoxPreference) findPreference("settings_link_sns_twitter");
        this.prefEmail = findPreference("settings_acc_email");
        this.prefFacebook = findPreference("settings_acc_sns_facebook");
        this.prefKakao = findPreference("settings_acc_sns_kakao");

        final AccountManager accountManager = AccountManager.get(BeatApp.getInstance());
        final Account account = BeatApp.getInstance().getSavedAccount();
        final PreferenceGroup snsGroup = (PreferenceGroup) findPreference("settings_connect_sns");

        // Without a saved account or an AccountManager, only the email row is kept.
        if (account == null || accountManager == null) {
            snsGroup.removePreference(this.prefKakao);
            snsGroup.removePreference(this.prefFacebook);
        } else {
            // Example: "kakao" removes the Facebook and email rows; "facebook" keeps only the
            // Facebook row; any other value, including null, keeps only the email row.
            String accountType = accountManager.getUserData(account, "com.valrelor.beat.auth.social.type");
            if ("kakao".equals(accountType)) {
                snsGroup.removePreference(this.prefFacebook);
                snsGroup.removePreference(prefEmail);
            } else if ("facebook".equals(accountType)) {
                snsGroup.removePreference(this.prefKakao);
                snsGroup.removePreference(prefEmail);
            } else {
                snsGroup.removePreference(this.prefKakao);
                snsGroup.removePreference(this.prefFacebook);
            }
        }

        // The Facebook toggle starts checked only when the publish_actions permission is granted.
        this.linkFacebook.setChecked(BeatApp.fbPermissionGranted("publish_actions"));

        // Runs asynchronously, so the Twitter toggle may turn checked after the screen appears;
        // this callback can check it but never unchecks it.
        BeatApp.getInstance().then(new SocialService(getActivity()).getAll(),
                new CompleteCallback() {
                    @Override
                    protected void onSuccess(Object result) {
                        @SuppressWarnings("unchecked")
                        List<String> sns = (List<String>) result;
                        for (String snsItem : sns) {
                            if ("twitter".equals(snsItem)) {
                                linkTwitter.setChecked(true);
                            }
                        }
                    }
                }
        );

        // getSnsPrefHandler returns null for unknown names, but both names passed here map to a
        // resource, so both toggles get a listener.
        this.linkFacebook.setOnPreferenceChangeListener(getSnsPrefHandler("facebook"));
        this.linkTwitter.setOnPreferenceChangeListener(getSnsPrefHandler("twitter"));

        // Paired with unregister in onDestroy to receive Events.OnSnsLinkResult.
        EventBus.getDefault().register(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // Removes the default padding from the preference list when a view was created.
        if (view != null) {
            ListView list = (ListView) view.findViewById(android.R.id.list);
            list.setPadding(0, 0, 0, 0);
        }
        return view;
    }

    /**
     * Maps the service name to its display string resource; ref also chooses the intent action
     * when linking, and an unknown name yields no listener.
     */
    private Preference.OnPreferenceChangeListener getSnsPrefHandler(final String sns) {
        final SocialService linkService = new SocialService(getActivity());
        final int ref;
        if ("facebook".equals(sns)) {
            ref = R.string.sns_facebook;
        } else if ("twitter".equals(sns)) {
            ref = R.string.sns_twitter;
        } else {
            ref = -1;
        }

        if (ref < 0)
            return null;

        // Display name shown in the success and failure toasts.
        final String snsName = getString(ref);

        return new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(final Preference preference, Object newValue) {
                final CheckBoxPreference sw = (CheckBoxPreference) preference;
                Boolean checked = (Boolean) newValue;
                // Checked to unchecked asks for revoke confirmation, unchecked to checked starts
                // linking, and any other combination does nothing.
                if (sw.isChecked() && !checked) {
                    int title, body;
                    if ("facebook".equals(sns)) {
                        title = R.string.settings_disconnect_facebook;
                        body = R.string.settings_disconnect_facebook_body;
                    } else if ("twitter".equals(sns)) {
                        title = R.string.settings_disconnect_twitter;
                        body = R.string.settings_disconnect_twitter_body;
                    } else {
                        return false;
                    }

                    BeatAlertDialog.Builder builder = new BeatAlertDialog.Builder(
                            getActivity());
                    builder.setTitle(title);
                    builder.setMessage(body);
                    // The negative button labelled revoke performs the removal, while the neutral
                    // button only dismisses the dialog.
                    builder.setNegativeButton(R.string.revoke,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Facebook sends a Graph API DELETE for the publish_actions
                                    // permission of the current token's user; without a current
                                    // token nothing is sent and the toggle stays checked.
                                    if ("facebook".equals(sns)) {
                                        if (AccessToken.getCurrentAccessToken() != null) {
                                            AccessToken token = AccessToken.getCurrentAccessToken();
                                            String path = "/" + token.getUserId() + "/permissions/publish_actions";
                                            GraphRequest request = new GraphRequest(token, path, null, HttpMethod.DELETE, new GraphRequest.Callback() {
                                                @Override
                                                public void onCompleted(GraphResponse graphResponse) {
                                                    // A null response counts as success just like a
                                                    // response without an error: the toggle is
                                                    // unchecked, the Facebook login is cleared and an
                                                    // info toast is shown.
                                                    if (graphResponse == null || graphResponse.getError() == null) {
                                                        ((CheckBoxPreference) preference).setChecked(false);
                                                        LoginManager.getInstance().logOut();
                                                        BeatToast.showInfo(R.string.sns_link_remove, snsName);
                                                    } else {
                                                        BeatToast.showErrorShort(R.string.sns_link_remove_failed, snsName);
                                                        Log.e("ConnectSnsPreference", graphResponse.getError().getErrorMessage());
                                                    }
                                                }
                                            });
                                            request.executeAsync();
                                        }
                                    } else {
                                        // Other services are removed through
                                        // SocialService.deleteService, and the toggle is unchecked
                                        // only when the returned pair's second value is true.
                                        BeatApp.getInstance().then(linkService.deleteService(sns),
                                                new CompleteCallback() {

                                                    @Override
                                                    protected void onSuccess(Object result) {
                                                        Pair<String, Boolean> resultPair = (Pair<String, Boolean>) result;
                                                        // A false flag leaves the toggle checked with no
                                                        // message.
                                                        if (resultPair.second) {
                                                            ((CheckBoxPreference) preference)
                                                                    .setChecked(false);
                                                            BeatToast
                                                                    .showInfo(
                                                                            R.string.sns_link_remove,
                                                                            snsName);
                                                        }
                                                    }

                                                    @Override
                                                    protected void onError(
                                                            Throwable error) {
                                                        // A failed request logs the error and leaves the
                                                        // toggle checked, with only an error toast.
                                                        Log.e("beat.settings",
                                                                "removeSnsLink", error);
                                                        BeatToast
                                                                .showErrorShort(
                                                                        R.string.sns_link_remove_failed,
                                                                        snsName);
                                                    }
                                                }
                                        );
                                    }
                                    // The dialog is dismissed right away, without waiting for the
                                    // asynchronous revoke to finish.
                                    dialog.dismiss();
                                }
                            });
                    builder.setNeutralButton(R.string.cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                    builder.show();
                } else if (!sw.isChecked() && checked) {
                    // An intent with only an action lets the system resolve the link screen; for
                    // Facebook the extra asks for publish permission.
                    Intent intent = new Intent();
                    switch (ref) {
                        case R.string.sns_facebook:
                            intent.setAction("com.valrelor.beat.sns.link.FACEBOOK");
                            intent.putExtra("facebook_publish", true);
                            break;
                        case R.string.sns_twitter:
                            intent.setAction("com.valrelor.beat.sns.link.TWITTER");
                            break;
                        default:
                            break;
                    }
                    // An action is set for both known services; the emptiness check skips
                    // startActivity when the switch falls through to default.
                    if (!TextUtils.isEmpty(intent.getAction())) {
                        startActivity(intent);
                    }
                }
                return false;
            }
        };
    }

    /**
     * Takes link results whose action matches one of the intent actions used for linking, picks
     * that toggle and its dialog text, and ignores any other action.
     */
    public void onEventMainThread(Events.OnSnsLinkResult event) {
        int body;
        int title;
        CheckBoxPreference sw;

        if ("com.valrelor.beat.sns.link.FACEBOOK".equals(event.getAction())) {
            title = R.string.settings_connected_facebook;
            body = R.string.settings_connected_facebook_body;
            sw = this.linkFacebook;
        } else if ("com.valrelor.beat.sns.link.TWITTER".equals(event.getAction())) {
            title = R.string.settings_connected_twitter;
            body = R.string.settings_connected_twitter_body;
            sw = this.linkTwitter;
        } else {
            return;
        }

        if (sw != null) {
            // A failed result unchecks the toggle, and a successful one checks it and shows the
            // confirmation dialog.
            sw.setChecked(event.isResult());
        }
        if (event.isResult()) {
            BeatAlertDialog.Builder builder = new BeatAlertDialog.Builder(getActivity());
            builder.setTitle(title);
            builder.setMessage(body);
            builder.setNeutralButton(R.string.exit_ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }
            );
            builder.show();
        }
    }

    /**
     * Unregistering pairs with the registration at the end of onCreate, so no link results reach a
     * destroyed fragment.
     */
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
}
