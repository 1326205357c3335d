/*
 * Builds the main settings screen from R.xml.preferences, links each row to an activity, dialog or
 * background call, and drops rows that do not apply: the debug category outside beta builds and
 * the four order rows in the global version. Account rows show the saved account, the voucher
 * state and the crew-membership state. Membership is refreshed on create, on resume and on crew
 * sign-up events from EventBus. Logging out and deleting the account both end in logout, which
 * removes the push token and the saved account, then clears preferences, alarms, caches and
 * third-party sessions and finishes the host activity. The fragment is registered with EventBus
 * from the end of onCreate to onDestroy, and it listens to default shared preferences only between
 * onResume and onPause.
 */
package com.valrelor.beat.preference;

import com.valrelor.beat.activities.CrewMembership;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.BeatSecurity;
import com.valrelor.beat.BeatSecurityFactory;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.AdLogConsoleActivity;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.activities.BeatOrderActivity;
import com.valrelor.beat.activities.FriendsRecommendActivity;
import com.valrelor.beat.activities.VoucherStatusActivity;
import com.valrelor.beat.alarms.Alarm;
import com.valrelor.beat.alarms.AlarmSettingActivity;
import com.valrelor.beat.alarms.actions.DailyPushAlarm;
import com.valrelor.beat.alarms.actions.NewbieRecommendAlarm;
import com.valrelor.beat.api.model.BeatCrew;
import com.valrelor.beat.api.model.Vouchers;
import com.valrelor.beat.api.services.CustomerMessageService;
import com.valrelor.beat.api.services.GCMTokenService;
import com.valrelor.beat.api.services.RightsService;
import com.valrelor.beat.api.services.SyncPlayService;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.api.services.session.SessionBuilder;
import com.valrelor.beat.caches.CacheUtil;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.dialogs.AboutBeatCrewDialog;
import com.valrelor.beat.dialogs.AboutBeatDialogFragment;
import com.valrelor.beat.dialogs.BeatFeedbackDialog;
import com.valrelor.beat.dialogs.CustomerMessageDialogFragment;
import com.valrelor.beat.helpers.JiverChattingHelper;
import com.valrelor.beat.helpers.googlenow.GoogleNowServiceIntent;
import com.valrelor.beat.net.NetworkSession;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.AlbumResolver;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.services.BeatPlaybackService;
import com.valrelor.beat.utils.BeatUtil;
import com.valrelor.beat.utils.TextUtil;
import com.valrelor.beat.utils.TimeUtil;
import com.valrelor.beat.widgets.BeatAlertDialog;
import com.valrelor.beat.widgets.BeatProgressDialog;
import com.valrelor.beat.widgets.BeatToast;
import com.valrelor.beat.widgets.BeatToastDialog;
import com.valrelor.beat.widgets.PreferenceWithVoucherInfo;
import com.valrelor.beat.widgets.UserPicturePreference;
import com.facebook.login.LoginManager;
import com.kakao.auth.Session;
import com.kakao.usermgmt.UserManagement;
import com.kakao.usermgmt.callback.LogoutResponseCallback;
import com.dortarel.jia.Jiver;

import de.greenrobot.event.EventBus;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * Fields hold what the click handlers and lifecycle callbacks share after onCreate returns. The
 * order and voucher fields stay null in the global version, because those rows are removed before
 * they could be looked up.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Read once in onCreate. deleteUser, showDeleteThanksDialog and refreshCrewStatus take the
     * user id and email from this object rather than reloading the user.
     */
    UserContent currentUser;
    /**
     * Replaced on every click of the profile row; onActivityResult forwards results to it once it
     * is non-null.
     */
    ProfileSettingDialog profileDialog;
    Preference downloadVoucherPref;
    /**
     * Kept in a field so refreshCrewStatus can add it to or remove it from the account category
     * each time it runs.
     */
    Preference crewPref;

	private Preference alarmPref;
	/**
	 * Non-null only outside the global version; onResume asks it to update its voucher info.
	 */
	private PreferenceWithVoucherInfo voucherInfoPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
        // Outside beta builds the whole debug category is removed here, so findPreference no
        // longer finds any debug row; this is why every debug row below is looked up with a null
        // check.
        if (!BeatApp.isBetaBuild()) {
            Preference debugPref = findPreference("pref_cat_debug");
            getPreferenceScreen().removePreference(debugPref);
        } else {
            // OMXDecoder are supported by 4.1+
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // On older platforms the row stays visible but greyed out, and only if the XML
                // defines it.
                Preference omxPref = findPreference("use_omx_decoder");
                if (omxPref != null) {
                    omxPref.setEnabled(false);
                }
            }
        }

        // Callers can pass beat_crew=true in the arguments to open the crew dialog as soon as
        // settings open; the key defaults to false when it is absent.
        Bundle bundle = getArguments();
        if (bundle.getBoolean("beat_crew", false)) {
			AboutBeatCrewDialog.showDialog((BeatActivity)getActivity(), "beat_crew");
		}

        PreferenceGroup accountCategory = (PreferenceGroup)findPreference("account_category");
        // remove when only global
        if (BeatPreference.isGlobalVersion()) {
            accountCategory.removePreference(findPreference("settings_order_voucher"));
            accountCategory.removePreference(findPreference("settings_order_beat_crew"));
            accountCategory.removePreference(findPreference("settings_order_heart"));
            accountCategory.removePreference(findPreference("settings_order_download"));
        }

        currentUser = UserResolver.create(getActivity()).getCurrentUser();
        Preference accountPref = findPreference("settings_account");
        // The summary shows the saved account's name, or a fixed English text when BeatApp has no
        // saved account.
        Account account = BeatApp.getInstance().getSavedAccount();
        if(account != null) {
            accountPref.setSummary(account.name);
        } else {
            accountPref.setSummary("No account available");
        }

        UserPicturePreference userPicturePref = (UserPicturePreference)findPreference("settings_profile");
        userPicturePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // A new dialog is created on every click and kept in profileDialog, so
                // onActivityResult forwards to the latest one.
                profileDialog = new ProfileSettingDialog();
                profileDialog.context = (BeatActivity) getActivity();
                FragmentManager supportFragmentManager = profileDialog.context.getSupportFragmentManager();
                FragmentTransaction transaction = supportFragmentManager.beginTransaction();
                // An earlier dialog with the same tag is detached in the same transaction so it is
                // not shown alongside the new one; addToBackStack lets the back key pop this
                // transaction.
                if (supportFragmentManager.findFragmentByTag("tag") != null) {
                    transaction.detach(supportFragmentManager.findFragmentByTag("tag"));
                }
                transaction.addToBackStack(null);
                profileDialog.show(transaction, "tag");
                return true;
            }
        });

        Preference logoutPref = findPreference("settings_logout");
        logoutPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
                BeatAlertDialog.Builder dialog = new BeatAlertDialog.Builder(getActivity());
                dialog.setTitle(R.string.settings_logout);
                dialog.setMessage(R.string.logout_confirm);
                // Only the neutral OK button logs out. logout(false) sends a Kakao logout request
                // rather than closing the session. An IllegalStateException from it is logged and
                // the screen stays open.
                dialog.setNeutralButton(R.string.exit_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                        try {
                            logout(false);
                        } catch (IllegalStateException ise) {
                            Log.e("SettingsFragment", "Error on SettingsFragment#logout", ise);
                        }
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        dialogInterface.dismiss();
                    }
                }).show();
                return true;
            }
		});

		Preference playingPref = findPreference("settings_playing");
		playingPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
                // SubPreferenceActivity picks its page from this index: 0 for the playing row, 1
                // for download, 2 for privacy blocking and 3 for SNS connections.
                SubPreferenceActivity.Companion.start(getActivity(), 0);
				return true;
			}
		});

		Preference downloadPref = findPreference("settings_download");
		downloadPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SubPreferenceActivity.Companion.start(getActivity(), 1);
				return true;
			}
		});


		Preference notifPref = findPreference("settings_notification");
		notifPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Notification settings open their own activity rather than a
				// SubPreferenceActivity page.
				Intent localIntent = new Intent(getActivity(), PushSettingActivity.class);
				startActivity(localIntent);
				return true;
			}
		});

        Preference privacyPref = findPreference("settings_privacy_block");
        privacyPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                SubPreferenceActivity.Companion.start(getActivity(), 2);
                return true;
            }
        });


        Preference reportPref = findPreference("settings_report");
		reportPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				CustomerMessageDialogFragment.showDialog((BeatActivity) getActivity());
				return true;
			}
		});

		Preference aboutBeatPref = findPreference("settings_about_beat");
		aboutBeatPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AboutBeatDialogFragment.showDialog((BeatActivity) getActivity(), "about");
				return true;
			}
		});

		Preference findFriendsPref = findPreference("settings_find_friends");
		findFriendsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), FriendsRecommendActivity.class);
				getActivity().startActivity(intent);
				return true;
			}
		});


		Preference connectSnsPref = findPreference("settings_connect_sns");
		connectSnsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				SubPreferenceActivity.Companion.start(getActivity(), 3);
				return true;
			}
		});

        // The order rows still exist only outside the global version, and every lookup in this
        // block relies on that.
        if(!BeatPreference.isGlobalVersion()) {
            voucherInfoPref = (PreferenceWithVoucherInfo)findPreference("settings_order_voucher");
            // The voucher row opens VoucherStatusActivity through its intent, so it needs no click
            // listener.
            voucherInfoPref.setIntent(new Intent(getActivity(), VoucherStatusActivity.class));

            crewPref = findPreference("settings_order_beat_crew");
            crewPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Each order row starts BeatOrderActivity with a product key: beatcrew here,
                    // heart and download below.
                    getActivity().startActivity(BeatOrderActivity.startVoucherOrder(getActivity(), "beatcrew"));
                    return true;
                }
            });


			// Runs after crewPref is assigned, because refreshCrewStatus shows and updates the row
			// only when that field is non-null.
			refreshCrewStatus();

            Preference heartPref = findPreference("settings_order_heart");
            heartPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    getActivity().startActivity(BeatOrderActivity.startVoucherOrder(getActivity(), "heart"));
                    return true;
                }
            });
            // Stored in a field because the voucher callback below changes its title after
            // onCreate has returned.
            downloadVoucherPref = findPreference("settings_order_download");
            downloadVoucherPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    getActivity().startActivity(BeatOrderActivity.startVoucherOrder(getActivity(), "download"));
                    return true;
                }
            });

            // Voucher state is fetched in the background, so the download order row keeps its XML
            // title until the call completes.
            BeatApp.getInstance().then(new RightsService(getActivity()).getVouchers(), new CompleteCallback<Vouchers>() {
                @Override
                protected void onSuccess(Vouchers vouchers) {
					// The result can arrive after the fragment is detached, so the callback stops
					// when isAdded is false; a null result also leaves the row as the XML defines
					// it.
					if (!isAdded() || vouchers == null) {
						return;
					}
                    // A subscription shows the download voucher title with the subscribed summary.
                    // Any other result, and any error, resets the row to the order title with an
                    // empty summary.
                    if (vouchers.isSubscription()) {
                        downloadVoucherPref.setTitle(R.string.voucher_download);
                        downloadVoucherPref.setSummary(R.string.subscribed);
                    } else {
                        clearVoucherStatus();
                    }
                }

                @Override
                protected void onError(Throwable throwable) {
                    clearVoucherStatus();
                }

                private void clearVoucherStatus() {
                    downloadVoucherPref.setSummary("");
                    downloadVoucherPref.setTitle(R.string.voucher_order_download);
                }
            });
        } 

		alarmPref = findPreference("settings_alarm_timer");
		alarmPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// getActivity is checked because the click can arrive while the fragment is
				// detaching.
				if (getActivity() != null) {
					startActivity(new Intent(getActivity(), AlarmSettingActivity.class));
				}
				return true;
			}
		});

		Preference aboutPref = findPreference("settings_about");
		// The summary is the version string from the application object, cast to BeatApp.
		aboutPref.setSummary(((BeatApp) getActivity().getApplication()).getVersionString());

        Preference deleteUserPref= findPreference("settings_delete_user");
        deleteUserPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // This first dialog puts the yes text on the negative button, which carries on
                // with deletion, and the no text on the positive button, which only dismisses.
                final BeatFeedbackDialog dialog = BeatFeedbackDialog.showInstance((BeatActivity)getActivity(), R.drawable.icon_leave, getString(R.string.delete_user_title), getString(R.string.delete_user_subtitle));
                dialog.negativeButtonLabel = getString(R.string.delete_user_yes);
                dialog.negativeButtonClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // The global version collects a reason through the customer message dialog
                        // with the deactivate type. Its confirm listener calls deleteUser
                        // directly, without the thanks dialog.
                        if (BeatPreference.isGlobalVersion()) {
                            CustomerMessageDialogFragment.showDialog((BeatActivity) getActivity(), "deactivate", null, null).onConfirmListener = new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    deleteUser();
                                }
                            };
                        } else {
                            // Outside the global version the server supplies the feedback options.
                            // A null result, or one without a meta key, shows nothing more, and
                            // the error argument is not examined.
                            BeatApp.thens(new UserService(BeatApp.getInstance()).getUnsubscribeFeedback(), new CompleteCallable<Map<String, Object>>() {
                                @Override
                                public void onComplete(Map<String, Object> result, Throwable t) {
                                    if (result != null) {
                                        if (result.containsKey("meta") && getActivity() != null) {
                                            // The feedback dialog is built from the meta map, and
                                            // its positive button starts out labelled cancel.
                                            @SuppressWarnings("unchecked") final BeatFeedbackDialog dialog = BeatFeedbackDialog.showInstance((BeatActivity) getActivity(), (Map<String, Object>) result.get("meta"));
                                            BeatFeedbackDialog positiveDialog = dialog.setPositiveButton(getString(R.string.cancel), new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    // With custom text entered, the positive button
                                                    // opens the thanks dialog carrying that text; with
                                                    // no text it only closes.
                                                    if (!TextUtils.isEmpty(dialog.getUserCustomFeedback())) {
                                                        showDeleteThanksDialog(dialog.getUserCustomFeedback());
                                                    }
                                                    dialog.dismiss();
                                                }
                                            });
                                            // Choosing a listed reason goes straight to the thanks
                                            // dialog with that item's message.
                                            positiveDialog.feedbackItemClickListener = new BeatFeedbackDialog.OnFeedbackListItemClickListener() {
                                                @Override
                                                public void onClick(String message) {
                                                    showDeleteThanksDialog(message);
                                                }
                                            };
                                            // Keeps the positive label in step with the typed
                                            // text: empty text shows cancel and any character
                                            // shows confirm, matching what the click handler above
                                            // does.
                                            positiveDialog.userCustomFeedbackTextWatcher = new TextUtil.SimpleTextWatcher() {
                                                @Override
                                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                                    super.onTextChanged(s, start, before, count);
                                                    boolean isEmpty = false;
                                                    if (s == null || (s != null && s.length() <= 0)) {
                                                        isEmpty = true;
                                                    }
                                                    dialog.btnPositive.setText(getString(isEmpty ? R.string.cancel : R.string.confirm));
                                                }
                                            };
                                        }
                                    }
                                }
                            });

                        }
                    }
                };
                // The no answer only dismisses the dialog.
                dialog.setPositiveButton(getString(R.string.delete_user_no), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                return true;
            }
        });



// 개발자용 디버깅 정보 설정 START

        Preference copyDeviceId = findPreference("debug_copy_device_id");
        if (copyDeviceId != null) {
            copyDeviceId.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The device id comes from BeatSecurity. If the device is unsupported, the
                    // exception is printed and nothing is copied or shown.
                    BeatSecurity sec = BeatSecurityFactory.createInstance(getActivity());
                    try {
                        String deviceId = sec.getDeviceUniqueIdForAPI();
                        BeatUtil.copyToClipboard("BEAT", deviceId);
                        BeatToastDialog.showToast("Device Id copied.. : " + deviceId);
                        new StringBuilder("Device Id ").append(deviceId);

                    } catch (BeatSecurity.UnsupportedDeviceException e) {
                        e.printStackTrace();
                    }

                    return true;
                }
            });
        }

        final EditTextPreference controlPlayTime = (EditTextPreference)findPreference("play_time_control");
        if (controlPlayTime != null) {
            // The field starts with the cumulative played time from the playback service.
            int playTime = BeatPlaybackService.getPlayedTime();
            controlPlayTime.setText(String.valueOf(playTime));
            controlPlayTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // The new text is parsed as an int and written to cum_played_time in the
                    // private player preferences. It is also set as BeatPreference's radio play
                    // time so both stores agree.
                    int time = Integer.parseInt(newValue.toString());
                    SharedPreferences playerPref = BeatApp.getInstance().getSharedPreferences("player", Context.MODE_PRIVATE);
                    playerPref.edit().putInt("cum_played_time", time).apply();
                    //Radio Played Time을 BeatPreference에 동기화
                    BeatPreference.setRadioPlayTime(time);

                    return true;
                }
            });
        }

        final EditTextPreference controlTodayPlayTime = (EditTextPreference)findPreference("today_play_time_control");
        if (controlTodayPlayTime != null) {
            // Prefilled with today's played time from the playback service.
            int playTime = BeatPlaybackService.getTodayPlayedTime();
            controlTodayPlayTime.setText(String.valueOf(playTime));

            controlTodayPlayTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {

                    boolean isChange = false;

                    if (newValue != null) {

                        // The entered value is added to today's stored total rather than replacing
                        // it. With day 120 stored, today being day 120 and 300 already saved,
                        // entering 60 stores 360.
                        int currentTime = Integer.parseInt(newValue.toString());
                        SharedPreferences player = BeatApp.getInstance().getSharedPreferences("player", Context.MODE_PRIVATE);

                        // Days are compared by DAY_OF_YEAR alone. When the stored day differs,
                        // including the default 0 before anything is saved, the total restarts at
                        // the entered value and the five-minute tracking flag is set again.
                        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
                        int lastSavedDay = player.getInt("today", 0);
                        int prevTime = player.getInt("today_played_time", 0);

                        int playTime;
                        if (lastSavedDay != today) {
                            BeatPreference.setTodayFiveMinuteTrackingFlag(true);
                            playTime = currentTime;
                        } else {
                            playTime = prevTime + currentTime;
                        }

                        final int finalPlayTime = playTime;
                        // The total and the day are written in one edit, so the next change sees a
                        // day that matches its total.
                        player.edit().putInt("today_played_time", finalPlayTime).putInt("today", today).apply();
                        isChange = true;
                    }

                    // Returning false for a null value rejects the change, so the preference keeps
                    // its old text.
                    return isChange;
                }
            });
        }



        CheckBoxPreference globalVersion = (CheckBoxPreference)findPreference("debug_global_version");
        if (globalVersion != null) {
            // The checkbox mirrors the current flag. Toggling it sets both the global test flag
            // and the global version flag to the new value, and posts CountryChangedEvent with
            // that value for other listeners.
            globalVersion.setChecked(BeatPreference.isGlobalVersion());
            globalVersion.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                 @Override
                 public boolean onPreferenceChange(Preference preference, Object o) {
                     BeatPreference.setGlobalTest((Boolean) o);
                     BeatPreference.setGlobalVersion((Boolean)o);
                     EventBus.getDefault().post(new Events.CountryChangedEvent((Boolean)o));
                     return true;
                 }
             });
        }

        Preference lastForecastTimePref = findPreference("last_forecast_time");
        if (lastForecastTimePref != null) {
            lastForecastTimePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // No item is preselected (-1). Choice 0 sets the radio ad forecast time to
                    // now, choice 1 to 3,600,000 ms (one hour) earlier, and any other choice to
                    // one hour later.
                    AlertDialog dialog = new AlertDialog.Builder(getActivity()).setTitle("언제로 조정할까요?").setSingleChoiceItems(new String[]{"지금", "한시간 전", "한시간 후"}, -1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(which == 0) {
                                BeatPreference.setRadioAdForecastTime(System.currentTimeMillis());
                            } else if(which == 1) {
                                BeatPreference.setRadioAdForecastTime(System.currentTimeMillis() - 3600000L);
                            } else {
                                BeatPreference.setRadioAdForecastTime(System.currentTimeMillis() + 3600000L);
                            }

                            dialog.dismiss();
                        }
                    }).create();

                    dialog.show();


                    return true;
                }
            });
        }

        final EditTextPreference skipCountManipulation = (EditTextPreference)findPreference("daily_skip_limit_count_pref");
        if (skipCountManipulation != null) {
            skipCountManipulation.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // The typed text is parsed and stored directly as the current skip count.
                    int count = Integer.valueOf(o.toString());
                    BeatPreference.setSkipCount(count);
                    return true;
                }
            });
        }

        final EditTextPreference lastPlayedTime = (EditTextPreference)findPreference("last_played_time");
        if (lastPlayedTime != null) {
            lastPlayedTime.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    int value = Integer.parseInt(o.toString());
                    // The entered number is negated before it is passed as the minute offset from
                    // the current time; entering 30 passes -30.
                    BeatPreference.setLastTrackStopTime(TimeUtil.getManipulateMinutes(System.currentTimeMillis(), value * -1));
                    return true;
                }
            });
        }

        Preference googleNowAuthGet = findPreference("google_now_debug_get");
        if (googleNowAuthGet != null) {
            googleNowAuthGet.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // Each Google Now row only starts the service with an intent from
                    // GoogleNowServiceIntent; the service does the work.
                    getActivity().startService(GoogleNowServiceIntent.getAuthCodeIntent(getActivity()));
                    return true;
                }
            });
        }

        Preference googleNowAuthRevoke = findPreference("google_now_debug_revoke");
        if (googleNowAuthRevoke != null) {
            googleNowAuthRevoke.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    getActivity().startService(GoogleNowServiceIntent.revokeAuthCodeIntent(getActivity()));
                    return true;
                }
            });
        }

        Preference adLogDebugConsole = findPreference("ad_log_debug_console");
        if (adLogDebugConsole != null) {
            adLogDebugConsole.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent intent = new Intent(getActivity(), AdLogConsoleActivity.class);
                    startActivity(intent);
                    return true;
                }
            });
        }

        final EditTextPreference forceAdId = (EditTextPreference)findPreference("force_ad_id");
        if (forceAdId != null) {
            forceAdId.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object o) {
                    // The typed text is stored unchanged as the forced ad id.
                    BeatPreference.setForceAdId(o.toString());
                    return true;
                }
            });
        }
// 개발자용 디버깅 정보 설정 END

        EventBus.getDefault().register(this);
	}

    /**
     * Drops the push token, removes the saved account and clears local user state.
     * With {@code unsubscribe} the Kakao session is closed instead of a Kakao logout request.
     */
    private void logout(final boolean unsubscribe) {
        // The activity is captured now because the account callback runs later, when getActivity
        // may already return null.
        final Activity hostActivity = getActivity();
        // The push token is deleted first. onComplete runs on success and on failure alike, since
        // neither of its arguments is examined.
        BeatApp.getInstance().then(new GCMTokenService(BeatApp.getInstance()).deleteToken(BeatPreference.getPushToken()), new CompleteCallable<Boolean>() {
            @Override
            public void onComplete(Boolean aBoolean, Throwable throwable) {
                // AccountManager runs this on the main thread because removeAccount gets a null
                // handler. Every step that tears down local state and closes the screen happens
                // only when removal reports true.
                AccountManagerCallback<Boolean> removeCallback = new AccountManagerCallback<Boolean>() {
                    @Override
                    public void run(AccountManagerFuture<Boolean> accountManagerFuture) {
                        boolean result = false;
                        try {
                            // Any exception from getResult is logged and leaves result false,
                            // which ends in the failure toast.
                            result = accountManagerFuture.getResult();
                        } catch (Exception ex) {
                            Log.e("beat." + SettingsFragment.class.getSimpleName(), ex.getMessage(), ex);
                        }

                        if (result) {
                            Activity activity = hostActivity;
                            // Shared crew status is cleared first so other screens stop treating
                            // the user as a member.
                            CrewMembership.setStatus(null);
                            BeatToast.showInfo(R.string.logout_success);
                            // Alarms are erased and the daily push and newbie alarms disabled. An
                            // alarm-changed broadcast with alarmSet false and an empty
                            // next_alarm_formatted setting report that no alarm is pending.
                            Alarm.erase(activity);
                            DailyPushAlarm.disableAlarm(activity);
                            Intent alarmChanged = new Intent("android.intent.action.ALARM_CHANGED");
                            alarmChanged.putExtra("alarmSet", false);
                            activity.sendBroadcast(alarmChanged);
                            NewbieRecommendAlarm.disableAlarm(activity);
                            Settings.System.putString(activity.getContentResolver(), "next_alarm_formatted", "");
                            // The radio alarm guide flag is read before clearAll and written back
                            // after it, so the guide is not shown again after logout. The skip
                            // count is then reset to the daily limit.
                            boolean isRadioAlarmGuideShown = BeatPreference.isRadioAlarmGuideShown();
                            BeatPreference.clearAll();
                            BeatPreference.setRadioAlarmGuideShown(isRadioAlarmGuideShown);
                            BeatPreference.deleteFirstRadioShow(activity);
                            BeatPreference.setInstreamDAGuideShown(false);
                            BeatPreference.setSkipCount(BeatPreference.getDailySkipLimit());

                            BeatPreference.removeGlobalPreferences();
                            CacheUtil.getInstance().cache.evictAll();

                            // Jiver is disconnected and JiverChattingHelper.instance dropped, so a
                            // later login gets a new helper; the Facebook login is then logged
                            // out.
                            Jiver.disconnect();
                            JiverChattingHelper.instance = null;
                            LoginManager.getInstance().logOut();
                            Runnable runnable = new Runnable() {

                                @Override
                                public void run() {
                                    if (unsubscribe) {
                                        Session.getCurrentSession().internalClose(null, true);
                                    } else {
                                        UserManagement.requestLogout(new LogoutResponseCallback() {});
                                    }
                                }

                            };
                            // The Kakao step runs only while its session is still open, and it
                            // runs synchronously on this thread.
                            if (!Session.getCurrentSession().isClosed())
                                runnable.run();
                            UserResolver.create(activity).clearCurrentUser();
                            SyncPlayService.clearPointCache();
                            // The ACTION_LOGOUT broadcast is sent before the activity finishes.
                            Intent localIntent2 = new Intent();
                            localIntent2.setAction("com.valrelor.beat.ACTION_LOGOUT");
                            activity.sendBroadcast(localIntent2);
                            activity.finish();
                        } else {
                            BeatToast.showErrorShort(R.string.logout_failure);
                        }
                    }
                };
                BeatApp instance = BeatApp.getInstance();
                Account savedAccount = instance.getSavedAccount();
                // With no saved account the callback is never handed to AccountManager, so only
                // the four steps below run and the screen stays open.
                if (savedAccount != null) {
                    AccountManager.get(instance).removeAccount(savedAccount, removeCallback, null);
                }
                // These steps run as soon as removal is requested, before removeCallback
                // reports a result, and they run even if removal later fails.
                SessionBuilder.defaultBuilder().authProvider = null;
                BeatApp.getSession(instance).token = null;
                NetworkSession.setBlocked(false);
                UserResolver.create(instance).clearCurrentUser();
            }
        });
    }

    /**
     * Deletion needs an attached activity for the progress dialog; without one nothing is sent.
     */
    private void deleteUser() {
        if (getActivity() != null) {
            final BeatProgressDialog progressDialog = new BeatProgressDialog(getActivity());
            // The user can cancel the dialog, which is why each callback checks isShowing before
            // dismissing it.
            progressDialog.setCancelable(true);
            progressDialog.show();

            // On success, logout(true) follows, which closes the Kakao session instead of sending
            // a logout request. On error the dialog closes and the user stays signed in.
            BeatApp.getInstance().then(new UserService(getActivity()).deleteUser(currentUser.getUserId()), new CompleteCallback<Object>() {
                @Override
                protected void onSuccess(Object deletedUser) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                    logout(true);
                }

                @Override
                protected void onError(Throwable throwable) {
                    super.onError(throwable);
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Shows the farewell dialog; confirming it sends the deactivation feedback and deletes the user.
     */
    private void showDeleteThanksDialog(final String message) {
        // Both deletion paths outside the global version end here; message is either a listed
        // reason or the typed text.
        BeatFeedbackDialog.showInstance((BeatActivity) getActivity(), R.drawable.icon_complete, getString(R.string.delete_thanks_to), getString(R.string.delete_welcome)).setPositiveButton(getString(R.string.exit_ok), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The feedback is sent with the current user's email and the deactivate type. Only
                // a true result leads to deleteUser; a false, null or failed send leaves the
                // account in place.
                BeatApp.thens(new CustomerMessageService(BeatApp.getInstance()).send(currentUser.getEmail(), "deactivate", message, null), new CompleteCallable<Boolean>() {
                    @Override
                    public void onComplete(Boolean result, Throwable e) {
                        if (result != null && result) {
                            deleteUser();
                        }
                    }
                });
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list's padding is set to zero so rows reach the edges; a null view from the
        // superclass is returned unchanged.
        View v = super.onCreateView(inflater, container, savedInstanceState);
        if (v != null) {
            ListView lv = (ListView) v.findViewById(android.R.id.list);
            lv.setPadding(0, 0, 0, 0);
        }

        return v;


    }

	/**
	 * Shows or hides the crew order row and fills in its title and summary. It is called from
	 * onCreate, from onResume and on each BeatCrewSignUpEvent.
	 */
	private void refreshCrewStatus() {
		PreferenceGroup accountCategory = (PreferenceGroup)findPreference("account_category");

		// crewPref is null in the global version, and isAdded guards against calls after detach.
		// In either case the shared status is cleared and the row is removed.
		if (crewPref != null && !BeatPreference.isGlobalVersion() && isAdded()) {
			// The row is added back on each call because the else branch may have removed it
			// before, so it shows again once the conditions hold.
			accountCategory.addPreference(crewPref);
			// Membership is looked up by user id. setStatus stores the returned list, and
			// currentVoucher is read back from CrewMembership afterwards.
			AlbumResolver.newInstance(getActivity()).getMembershipStatus(currentUser.getUserId(), new BaseResolver.AlbumListWithTotalCountResultHandler<List>() {
				// CrewMembership status is updated before the isAdded check, so the shared status
				// stays current even when the fragment is gone.
				@Override
				public void onSuccess(List result) {
					CrewMembership.setStatus(result);
					if (!isAdded()) {
						return;
					}

					BeatCrew currentBeatCrew = CrewMembership.currentVoucher;
					// An unexpired current voucher picks one of three summaries: subscribed for a
					// subscription with no planned cancellation, remaining days for a trial, and
					// remaining paid days otherwise. No voucher, or an expired one, shows the
					// order title instead.
					if (currentBeatCrew != null && !currentBeatCrew.isExpired()) {
						crewPref.setTitle(R.string.beat_crew);
						if (currentBeatCrew.isSubscription() && !currentBeatCrew.isUnsubscriptionPlanned()) {
							crewPref.setSummary(getString(R.string.subscribed));
						} else if (currentBeatCrew.isTrial()) {
							crewPref.setSummary(getString(R.string.remain_date, currentBeatCrew.getRemainedDays()));
						} else {
							crewPref.setSummary(getString(R.string.remain_date_paid, currentBeatCrew.getRemainedDays()));
						}
					} else {
						crewPref.setSummary("");
						crewPref.setTitle(R.string.voucher_order_beat_crew);
					}
				}
	
				@Override
				public void onError(Throwable error) {
					// On failure the shared status is cleared and the row goes back to the order
					// title.
					CrewMembership.setStatus(null);
					crewPref.setSummary("");
					crewPref.setTitle(R.string.voucher_order_beat_crew);
				}
			});
		} else {
			CrewMembership.setStatus(null);
			if (crewPref != null) {
				accountCategory.removePreference(crewPref);
			}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with the EventBus register call at the end of onCreate.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * EventBus delivers this on the main thread. The bitmap is applied only when its user id
	 * matches the user shown in the profile row, and it is set on that row's view directly.
	 */
	public void onEventMainThread(Events.OnUserPictureChangedEvent ev) {
		UserPicturePreference preference = (UserPicturePreference)findPreference("settings_profile");
		if (preference.currentUser == null || !ev.userId.equals(preference.currentUser.getUserId())) {
			return;
		}
		preference.pictureView.setImageBitmap(ev.bitmap);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Coming back from an order or voucher screen refreshes both the membership row and the
		// voucher row.
		refreshCrewStatus();
		if (voucherInfoPref != null) {
			voucherInfoPref.updateVoucherInfo();
		}
		// The listener is registered only while the fragment is resumed and removed in onPause, so
		// changes made while paused are not reported here.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A changed API host is shown as that row's summary. A change to debugging mode only shows
		// a dialog, which cannot be cancelled, asking the user to restart the app.
		if ("api_host".equals(key)) {
			findPreference("api_host").setSummary(BeatPreference.getApiHost(getActivity()));
		} else if ("debugging_mode".equals(key)) {
            BeatAlertDialog.Builder builder = new BeatAlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.restart_app_to_change_debug_mode))
                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    }).setCancelable(false);

            AlertDialog alert = builder.create();
            alert.show();
		}
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // profileDialog is null until the profile row is first clicked; after that, results go to
        // the latest dialog.
        if (profileDialog != null) {
            profileDialog.onActivityResult(requestCode, resultCode, data);
        }
    }


    public void onEventMainThread(Events.BeatCrewSignUpEvent e) {
		// Sign-up events can arrive while the fragment is detached, so nothing is refreshed
		// without an activity.
		if (getActivity() == null) {
			return;
		}
		refreshCrewStatus();
	}
}
