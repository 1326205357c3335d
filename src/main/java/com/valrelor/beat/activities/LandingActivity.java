/*
 * Routes an incoming deep-link URI to the matching screen, dialog or action, then closes itself.
 * onCreate checks the intent, its data, the scheme and the "type" query parameter in turn, and
 * sends a signed-out user to the entrance screen while keeping the URI in BeatApp.redirectUri.
 * Each known type reads its own query parameters and starts its target. The shouldFinish flag
 * decides whether the activity ends at once or stays open until a dialog is dismissed or, for
 * invite, until it resumes after a pause. sendFeedback reports a push click when the launching
 * intent carries the extras that getLandingIntent adds.
 */
package com.valrelor.beat.activities;


import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.musicinfo.AlbumInfoActivity;
import com.valrelor.beat.activities.musicinfo.MixInfoActivity;
import com.valrelor.beat.activities.musicinfo.TrackInfoActivity;
import com.valrelor.beat.api.model.Invitation;
import com.valrelor.beat.api.services.GCMTokenService;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.booth.BoothActivity;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.dialogs.BeatDialogFragment;
import com.valrelor.beat.dialogs.ChannelManageDialogFragment;
import com.valrelor.beat.dialogs.CustomerMessageDialogFragment;
import com.valrelor.beat.dialogs.InviteSelectAppDialogFragment;
import com.valrelor.beat.helpers.InvitationHelper;
import com.valrelor.beat.home.HomeActivity;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.preference.SettingsActivity;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.utils.BeatUtil;
import com.valrelor.beat.widgets.BeatToastDialog;

import java.util.Map;

/**
 * 웹 스키마를 처리하기 위한 액티비티
 */
public class LandingActivity extends BeatActivity {
	/**
	 * The link being handled. It is read from the intent data in onCreate and is never null past
	 * the early checks there.
	 */
	private Uri uri;
    /**
     * Signed-in user, loaded once in onCreate and loaded again after an invitation code is
     * accepted; a null value sends the user to the entrance screen.
     */
    UserContent currentUser;
    private String type;
    /**
     * Set only by the invite branch. It makes the activity close when it comes back to the
     * foreground after the sharing screen has covered it.
     */
    private boolean isEndOnResume = false;
    /**
     * Becomes true on the first onPause after isEndOnResume is set. This keeps the onResume that
     * follows onCreate from closing the activity before the sharing screen has been shown.
     */
    private boolean isPasued = false;

    /**
     * Variant for push notifications. It adds the push id and the URL-push flag that sendFeedback
     * reads when it logs a click.
     */
    public static Intent getLandingIntent(Context context, Uri uri, String urlPushKey, boolean isURLPush) {
        Intent intent = getLandingIntent(context, uri);
        intent.putExtra("push_id", urlPushKey);
        intent.putExtra("is_url_push", isURLPush);

        return intent;
    }

	public static Intent getLandingIntent(Context context, Uri uri) {
		Intent intent = new Intent(context, LandingActivity.class);
		intent.setData(uri);
		return intent;
	}

	/**
	 * Every early return below shows an error or redirects the user and then finishes, so the
	 * activity never stays open on input it cannot handle.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		if (intent == null) {
            BeatToastDialog.showError(this, getString(R.string.fail_to_landing));
			finish();
			return;
		}

		uri = getIntent().getData();
		if (uri == null) {
            BeatToastDialog.showError(this, getString(R.string.fail_to_landing));
			finish();
			return;
		}

		// http(s) 스킴은 가로채지 않는다.
		if (uri.toString().startsWith("http")) {
            Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(viewIntent);
            sendFeedback();

			finish();
			return;
		}

		type = uri.getQueryParameter("type");
		if (type == null) {
            BeatToastDialog.showError(this, getString(R.string.fail_to_landing));
			finish();
			return;
		}

        // A signed-out user is sent to the entrance screen, and the URI is saved on BeatApp so it
        // can be used later.
        currentUser = UserResolver.i(this).getCurrentUser();
        if (currentUser == null) {
            startActivity(new Intent(this, EntranceActivity.class));
            BeatApp.redirectUri = uri;
            finish();
            return;
        }

        // Stays true for most types, so the activity finishes right after starting its target.
        // Branches that show a dialog set it to false and call finish from the dialog's onDismiss
        // instead. A type that matches no branch also ends up finishing here.
        boolean shouldFinish = true;

		// 믹스 만들기
		if (type.equals("new_mix")) {
            MixInfoActivity.Companion.startNewMix(this);
		}
		// 부스로 이동
		else if (type.equals("booth")) {
            BoothActivity.start(this, uri.getQueryParameter("user_id"));
		}
		// 믹스 디테일
		else if (type.equals("mix_detail")) {
            String mixKey = uri.getQueryParameter("mix_id");
            // The lookup is asynchronous, and shouldFinish stays true, so finish runs at the end
            // of onCreate before this callback is called.
            MixResolver.i(this).getMix(mixKey, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                @Override
                public void onSuccess(Object data) {
                    MixContent mixContent = (MixContent)data;
                    MixInfoActivity.Companion.start(LandingActivity.this, mixContent);
                }

                @Override
                public void onError(Throwable e) {
                    BeatToastDialog.showError(LandingActivity.this, getString(R.string.mix_search_failed));
                }
            });
		}
		// 앨범 디테일
		else if (type.equals("album_detail")) {
            String albumKey = uri.getQueryParameter("album_id");
            AlbumInfoActivity.Companion.start(this, albumKey);
		}
		// 트랙 디테일
		else if (type.equals("track_detail")) {
            String trackKey = uri.getQueryParameter("track_id");
            TrackInfoActivity.Companion.start(this, trackKey);
		}
		else if (type.equals("receive_gift")) {
            String sharingId = uri.getQueryParameter("sharing_id");
            Intent giftIntent = MixReceivedActivity.createViewIntent(sharingId);
            startActivity(giftIntent);
        }
		else if (type.equals("buy_voucher") || type.equals("purchase")) {
            String itemId = uri.getQueryParameter("item");
            Intent voucherIntent;
            if (TextUtils.isEmpty(itemId)) {
                voucherIntent = new Intent(this, VoucherStatusActivity.class);
            }
            else {
                voucherIntent = BeatOrderActivity.startVoucherOrder(this, itemId);
            }
            startActivity(voucherIntent);
        }
		// 초대장
		else if (type.equals("invitation")) {
            final String invitationCode = uri.getQueryParameter("invitation_id");
			// A missing code, or the user's own code, goes straight to the home screen without
			// calling the service.
			if (invitationCode == null) {
                finishAndStartMainActivity();
				return;
			}
            if (invitationCode.equals(currentUser.getInvitationCode())) {
                finishAndStartMainActivity();
                return;
            }
            BeatApp.getInstance().then(new UserService(this).insertInvitationCode(invitationCode), new CompleteCallback() {
                @Override
                protected void onSuccess(final Object data) {
                    Map<String, String> map = (Map<String, String>) data;
                    // In this callback a non-null map marks a failure: the error text is shown
                    // when an "error" value is present, and the user is sent home either way. A
                    // null map means the code was accepted, so the user record is refreshed before
                    // going home.
                    if (map != null) {
                        if (map.containsKey("error") && map.get("error") != null) {
                            InvitationHelper.showInvitationError(map.get("error"));
                        }
                        finishAndStartMainActivity();
                        return;
                    }
                    UserResolver.i(LandingActivity.this).refreshCurrentUser(new BaseResolver.AlbumListWithTotalCountResultHandler() {
                        @Override
                        public void onSuccess(Object data) {
                            currentUser = UserResolver.i(LandingActivity.this).getCurrentUser();
                            BeatToastDialog.showToast(getString(R.string.success_load_invitation));
                            finishAndStartMainActivity();
                        }

                        @Override
                        public void onError(Throwable e) {
                            BeatToastDialog.showError(getString(R.string.fail_load_invitation));
                            finishAndStartMainActivity();
                        }
                    });
                }
            });
		}
		else if (type.equals("offerwall")) {
            startActivity(new Intent(this, HeartStationActivity.class));
		}
		else if (type.equals("fb")) {
            // Returns early because finishAndStartMainActivity has already called finish.
            finishAndStartMainActivity();
			return;
		}
		// 친구 초대하기
		else if (type.equals("invite_friends")) {
			// The activity stays open as the host of the invite dialog and only finishes when that
			// dialog is dismissed. The invite message is also copied to the clipboard before the
			// dialog is shown.
			shouldFinish = false;

            BeatApp.getInstance().then(new UserService(this).makeInvitation(), new CompleteCallback() {
                @Override
                protected void onSuccess(Object data) {
                    Invitation invitation = (Invitation) data;
                    final String note = invitation.getInviteMessage();
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("message", note);
                    clipboard.setPrimaryClip(clip);

                    BeatDialogFragment dialog = (BeatDialogFragment) InviteSelectAppDialogFragment.showDialog(LandingActivity.this, invitation.getInviteMessage(), "invite");
                    dialog.listener = new BeatDialogFragment.OnDialogStateChangeListener(){
                        @Override
                        public void onShow() {
                        }

                        @Override
                        public void onDismiss() {
                            finish();
                        }
                    };
                }
            });
		}
		// 채널 편집
		else if (type.equals("channel_edit")) {
			// Same pattern as invite_friends: the session id is fetched first, then the channel
			// dialog is shown, and the activity finishes when that dialog is dismissed.
			shouldFinish = false;
			BeatApp.getInstance().then(new RadioService(this).getRadioSessionId(), new CompleteCallback() {
				@Override
				protected void onSuccess(Object data) {
					String sessionId = (String) data;
					BeatDialogFragment dialog = (BeatDialogFragment) ChannelManageDialogFragment.showDialog(LandingActivity.this, sessionId, "manage");
					dialog.listener = new BeatDialogFragment.OnDialogStateChangeListener() {
						@Override
						public void onShow() {
						}

						@Override
						public void onDismiss() {
							finish();
						}
					};
				}
			});
		}
		else if (type.equals("recommend_friends")) {
            Intent recommendIntent = new Intent(this, FriendsRecommendActivity.class);
            startActivity(recommendIntent);
		}
		// 특정채널의 특정곡 재생
		else if (type.equals("play_radio")) {
			final String channelKey = uri.getQueryParameter("channel_id");
			final String trackKey = uri.getQueryParameter("track_id");
			final String channelSlotId = uri.getQueryParameter("channel_slot_id");
			final String channelEpisodeNoString = uri.getQueryParameter("channel_episode_no");
			// Only an unsigned string of digits is parsed. For example, "12" gives 12, while "",
			// "-5" and "3a" all give -1.
			final int channelEpisodeNo = !TextUtils.isEmpty(channelEpisodeNoString) && TextUtils.isDigitsOnly(channelEpisodeNoString) ? Integer.parseInt(channelEpisodeNoString) : -1;

			// With no slot id, playback uses the episode number. With a slot id, the slot variant
			// is used and the episode number is ignored.
			final Intent radioIntent = TextUtils.isEmpty(channelSlotId) ?
                    HomeActivity.getIntentWithPlayRadio(LandingActivity.this, channelKey, channelEpisodeNo, trackKey) :
                    HomeActivity.getIntentWithPlayRadioSlot(LandingActivity.this, channelKey, channelSlotId, trackKey);
			startActivity(radioIntent);
		}
		// 특정 채널을 재생
		else if (type.equals("channel")) {
			// Passes -1 as the episode number and null as the track, so only the channel is given.
			String channelKey = uri.getQueryParameter("channel_id");
			Intent channelIntent = HomeActivity.getIntentWithPlayRadio(LandingActivity.this, channelKey, -1, null);
			startActivity(channelIntent);
		}
		else if (type.equals("comment")) {
			String commentKey = uri.getQueryParameter("comment_id");
            ReviewViewActivity.start(this, commentKey, false);
		}
		// 특정 에피소드를 재생한다.
		// 다른 키는 채널과 동일
		else if (type.equals("play_episode")) {
			String channelKey = uri.getQueryParameter("channel_id");
			String channelEpisodeNo = uri.getQueryParameter("channel_episode_no");

			// Keeps -1 when parsing fails. Integer.parseInt also throws NumberFormatException for
			// a null parameter. Unlike play_radio, a signed value such as "-5" is accepted here
			// and gives -5.
			int episodeNo = -1;
			try {
				episodeNo = Integer.parseInt(channelEpisodeNo);
			}
			catch (NumberFormatException e) {
			}
			Intent episodeIntent = HomeActivity.getIntentWithPlayRadio(LandingActivity.this, channelKey, episodeNo, null);
			startActivity(episodeIntent);
		}
		else if (type.equals("beat_crew")){
			// Does nothing in the global version, and then simply finishes.
			if (!BeatPreference.isGlobalVersion()) {
				Intent crewIntent = SettingsActivity.getBeatCrewInfoIntent(LandingActivity.this);
				startActivity(crewIntent);
                sendFeedback();
			}
		}
		else if (type.equals("beatv")) {
            String videoKey = uri.getQueryParameter("video_id");
			// Falls back to channel_id only when video_id is absent. An empty video_id is not
			// replaced, and it is caught by the emptiness check below.
			if (videoKey == null) {
                videoKey = uri.getQueryParameter("channel_id");
            }

            if (TextUtils.isEmpty(videoKey)) {
                finish();
                return;
            }

            // The key is parsed as an int for the video play intent.
            Intent videoIntent = HomeActivity.getBeatVVideoPlayIntent(LandingActivity.this, Integer.parseInt(videoKey));
            startActivity(videoIntent);
		}
		else if (type.equals("jiver_message")) {
			String jiverMessageId = uri.getQueryParameter("sender_id");
			Intent chattingIntent = HomeActivity.getChattingIntent(LandingActivity.this, jiverMessageId);
			startActivity(chattingIntent);
		}
		else if (type.equals("app_open")) {
            Intent homeIntent = HomeActivity.getIntent(LandingActivity.this);
            startActivity(homeIntent);
        }
		else if (type.equals("open") || type.equals("open_in_external")) {
            String webUrl = uri.getQueryParameter("url");

            if (type.equals("open")) {
                Intent webOpenIntent = InternalWebviewActivity.getWebOpenIntent(this, webUrl, false);
                startActivity(webOpenIntent);
            } else {
                // Any exception from parsing the URL or starting the viewer is ignored, so the
                // activity still finishes normally.
                try {
                    Intent externalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl));
                    startActivity(externalIntent);
                }
                catch (Exception e) {
                }
            }
        }
		else if (type.equals("invite")) {
			// The activity is kept alive while the sharing screen is in front. onPause and
			// onResume then close it when the user comes back. An unknown or missing sns value
			// restores shouldFinish so the activity ends at once.
			shouldFinish = false;
			String sns = uri.getQueryParameter("sns");
            isEndOnResume = true;
            switch (sns != null ? sns : "") {
                case "kakao":
                    InvitationHelper.sendInvitationMessage(LandingActivity.this, InvitationHelper.Method.KAKAO);
                    break;
                case "facebook":
                    InvitationHelper.sendInvitationMessage(LandingActivity.this, InvitationHelper.Method.FB);
                    break;
                case "band":
                    // If the app is not installed, its store page is opened instead of sending the
                    // invitation.
                    if (InvitationHelper.isAppInstalled(this, InvitationHelper.Method.BAND)) {
                        InvitationHelper.sendInvitationMessage(LandingActivity.this, InvitationHelper.Method.BAND);
                    } else {
                        BeatUtil.openGooglePlayStore(this, "com.nhn.android.band");
                    }
                    break;
                case "more":
                    InvitationHelper.sendInvitationMessage(LandingActivity.this, InvitationHelper.Method.DEFAULT);
                    break;
                default:
                    shouldFinish = true;
            }
		}
		else if (type.equals("log_play_status")) {
            // Only dev builds log the player state. The state is logged as "stopped" when there is
            // no play context or nothing is playing.
            if (BeatApp.isDevBuild()) {
                BeatApp app = BeatApp.getInstance();
                IBeatPlayerService playerService = app.getPlayerServiceSync();
                try {
                    if (playerService.getPlayContext() == null || !playerService.isPlaying()) {
                        Log.i("beat.log.play", "stopped");
                    }
                    else {
                        Log.i("beat.log.play", "playing well");
                    }
                }
                catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
		else if (type.equals("news")) {
            // Starting both intents together puts the home screen underneath the news screen, so
            // pressing back from news lands on home.
            Intent[] intents = new Intent[]{
                    HomeActivity.getIntent(LandingActivity.this),
                    new Intent(LandingActivity.this, NewsActivity.class)
            };
            startActivities(intents);
        }
		else if (type.equals("support")) {
			shouldFinish = false;
			// The activity stays open behind the support dialog and finishes when the dialog is
			// dismissed.
			BeatDialogFragment dialog = (BeatDialogFragment) CustomerMessageDialogFragment.showDialog(LandingActivity.this);
			dialog.listener = new BeatDialogFragment.OnDialogStateChangeListener() {
				@Override
				public void onShow() {
				}

				@Override
				public void onDismiss() {
					finish();
				}
			};
		}

		if (shouldFinish){
            finish();
        }
	}

    @Override
    protected void onResume() {
        super.onResume();

        // Both flags are needed. isEndOnResume limits this to the invite flow, and isPasued makes
        // sure the sharing screen was actually shown before the activity closes.
        if (isEndOnResume && isPasued) {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isEndOnResume) {
            isPasued = true;
        }
    }

    /**
     * Opens the home screen on the radio menu with the extra "from" set to "nowhere", then closes
     * this activity.
     */
    final void finishAndStartMainActivity() {
        Intent intent = HomeActivity.getIntent(this, R.id.menu_radio);
        intent.putExtra("from", "nowhere");
        startActivity(intent);
        finish();
    }

    private void sendFeedback() {
        // Needs both extras to be present and the URL-push flag to be true. Only then is a "click"
        // log sent for the push id. It is called from the http pass-through branch and the
        // beat_crew branch.
        if (getIntent().hasExtra("is_url_push") && getIntent().hasExtra("push_id")) {
            if (getIntent().getBooleanExtra("is_url_push", false)) {
                String pushId = getIntent().getStringExtra("push_id");
                new GCMTokenService(LandingActivity.this).sendURLPushLog(pushId, "click");
            }
        }
    }

}
