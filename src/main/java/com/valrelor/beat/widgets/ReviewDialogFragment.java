/*
 * Shows a full-screen dialog where the signed-in user writes a text review of one track, picks a
 * sticker, and either posts the review (optionally also to linked social services) or sends the
 * track with the text to chosen friends. The track comes in as a parcelable argument. onCreate
 * resolves the current user and registers on the EventBus, and onCreateView wires every view and
 * listener. Shared fields (toMe, receiverIds, withSns, instaState) are set by the send-mode
 * checkboxes, the friend picker callback and the share buttons, then read by the Done handler to
 * choose between ReviewResolver.writeReview and MusicService.sendTrack. The static createDialog
 * methods open it and replace any review dialog already shown.
 */
package com.valrelor.beat.widgets;

import de.greenrobot.event.EventBus;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.api.services.MusicService;
import com.valrelor.beat.api.services.SocialService;
import com.valrelor.beat.booth.BoothActivity;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.dialogs.BeatDialogFragment;
import com.valrelor.beat.dialogs.FriendSelectDialogFragment;
import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.helpers.SnsShareHelper;
import com.valrelor.beat.helpers.ga.GAHelper;
import com.valrelor.beat.helpers.ga.GAValue;
import com.valrelor.beat.provider.contents.ReviewContent;
import com.valrelor.beat.provider.contents.ToastContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.ReviewResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.widgets.toolbar.TitleToolbar;
import com.facebook.AccessToken;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Implements OnChooseListener so the FriendSelectDialogFragment it opens can hand the picked user
 * ids back through onChoose.
 */
public class ReviewDialogFragment extends BeatDialogFragment implements FriendSelectDialogFragment.OnChooseListener {
    private UserContent currentUser;

    /**
     * The current user's id, used to build the booth intent attached to the success toast after a
     * review is posted.
     */
    String boothOwnerId;
    /**
     * Answers isServiceLinked with a Future that checkLinkState waits on before turning a share
     * button on.
     */
    SocialService linkService;
    /**
     * Captured in onCreate so async callbacks can still build the progress dialog and booth intent
     * from it.
     */
    FragmentActivity activity;

    private TitleToolbar toolbar;
    /**
     * The trigger holds the chosen sticker item, and its id is sent with both the review and the
     * track send.
     */
    StickerSelectionView stickerSelect;
    StickerTriggerView stickerTrigger;

    /**
     * Panel with the send-mode controls; it shares bottomContainer with the sticker selector, and
     * the click handlers show at most one of the two.
     */
    LinearLayout uploadSelect;
    FrameLayout bottomContainer;
    BackEventEditText bodyContent;
    /**
     * Enabled only while the body has text; assigned after the TextWatcher is added, which is fine
     * because the watcher only fires on later edits.
     */
    View btnDone;
    private ImageView trackCover;
    private TextView trackTitle;
    private TextView trackArtist;

    //to me, to friends selection
    LinearLayout shareBtnContainer;
    CheckBox cbxSendToMe, cbxSendToFriends;
    private TextView txtSendToMe, txtSendToFriends;
    /**
     * Each share button's tag holds the drawable id it currently shows, and checkLinkState reads
     * that tag to tell whether the button is on.
     */
    ImageView fbShareButton;
    ImageView twShareButton;
    ImageView igShareButton;
    TextView txtReceiverName;
    private LinearLayout btnChangeSend;

    private static final String TAG = ReviewDialogFragment.class.getSimpleName();
    TrackContent track;

    /**
     * True while the body has at least one character; the Done handler does nothing while it is
     * false.
     */
    boolean bodyIn = false;
    /**
     * True posts a review; false sends the track to receiverIds. It is the only state kept across
     * recreation.
     */
    boolean toMe = true;
    /**
     * True when the share-to-Instagram button is on, which the button only allows when that app is
     * installed; after a successful review the dialog then shares instead of dismissing.
     */
    boolean instaState = false;
    /**
     * Null until friends are first picked through onChoose; emptied in place when the user
     * switches back to sending to themselves.
     */
    List<String> receiverIds;
    /**
     * Toast text shown after a successful send; reset to null on each pick and filled in only when
     * the receiver lookup returns.
     */
    String receiverString;

    /**
     * Service keys ("facebook", "twitter") whose share button is on, passed to writeReview;
     * updateLinkState keeps it free of duplicates.
     */
    List<String> withSns;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Black_NoTitleBar);
        Bundle b = getArguments();
        // Arguments are required; a dialog built without them fails here rather than later on a
        // null track.
        if (b == null) {
            throw new RuntimeException("ReviewDialogFragment not setArguments()");
        }
        track = b.getParcelable("track");
        assert track != null;
        if (savedInstanceState != null) {
            toMe = savedInstanceState.getBoolean("toMe");
        }

        linkService = new SocialService(BeatApp.getInstance());
        activity = getActivity();
        currentUser = UserResolver.create(activity).getCurrentUser();
        // Without a user there is no booth owner to link to and nothing to post as, so the dialog
        // closes at once.
        if (currentUser == null) {
            BeatToastDialog.showError(R.string.not_logged_in);
            dismiss();
        } else {
            boothOwnerId = currentUser.getUserId();
            EventBus.getDefault().register(this);

            withSns = new ArrayList<String>();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("toMe", toMe);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called by EventBus on the main thread after a link screen started by checkLinkState
     * finishes. The action matches the one put in that Intent, and the result turns the button on
     * or off and updates withSns. Other actions are ignored.
     */
    public void onEventMainThread(Events.OnSnsLinkResult event) {
        final String action = event.getAction();
        final boolean result = event.isResult();
        new StringBuilder("onsnslinkresult --> ").append(event);

        if ("com.valrelor.beat.sns.link.FACEBOOK".equals(action)) {
            updateLinkState("facebook", result, fbShareButton, R.drawable.btn_write_fb_on, R.drawable.btn_write_fb_off);
        } else if ("com.valrelor.beat.sns.link.TWITTER".equals(action)) {
            updateLinkState("twitter", result, twShareButton, R.drawable.btn_write_tw_on, R.drawable.btn_write_tw_off);
        }
    }

   /**
    * When the keyboard appears the bottom panels are closed so they never sit under it, and a
    * PlayHeadHideEvent with true is posted for other subscribers.
    */
   public void onEventMainThread(Events.VirtualKeyboardEvent event) {
        if(event.isShow()) {
            hideBottomContainer();
            de.greenrobot.event.EventBus.getDefault().post(new Events.PlayHeadHideEvent(true));
        }
   }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_review, container, false);
        toolbar = (TitleToolbar) view.findViewById(R.id.title_toolbar);
        trackCover = (ImageView) view.findViewById(R.id.track_cover);
        trackTitle = (TextView) view.findViewById(R.id.track_title);
        trackArtist = (TextView) view.findViewById(R.id.track_artist);
        bodyContent = (BackEventEditText) view.findViewById(R.id.body);
        bottomContainer = (FrameLayout) view.findViewById(R.id.bottom_container);
        stickerTrigger = (StickerTriggerView) view.findViewById(R.id.sticker_handle);
        stickerTrigger.setTriggerViewTheme(StickerTriggerView.THEME.REVIEW);
        stickerSelect = (StickerSelectionView) view.findViewById(R.id.sticker_selector);
        uploadSelect = (LinearLayout) view.findViewById(R.id.upload_selector);

        txtSendToMe = (TextView) view.findViewById(R.id.txt_send_to_me);
        cbxSendToMe = (CheckBox) view.findViewById(R.id.cbx_send_to_me);
        txtSendToFriends = (TextView) view.findViewById(R.id.txt_send_to_friends);
        cbxSendToFriends = (CheckBox) view.findViewById(R.id.cbx_send_to_friends);
        shareBtnContainer = (LinearLayout) view.findViewById(R.id.share_btn_container);
        fbShareButton = (ImageView) view.findViewById(R.id.btn_share_fb);
        // Tags must be set before any click, since checkLinkState unboxes the tag to an int and an
        // untagged button would fail there.
        fbShareButton.setTag(R.drawable.btn_write_fb_off);
        twShareButton = (ImageView) view.findViewById(R.id.btn_share_tw);
        twShareButton.setTag(R.drawable.btn_write_tw_off);
        igShareButton = (ImageView) view.findViewById(R.id.btn_share_ig);
        igShareButton.setTag(R.drawable.btn_write_ig_off);
        txtReceiverName = (TextView) view.findViewById(R.id.txt_receiver_name);

        btnChangeSend = (LinearLayout) view.findViewById(R.id.btn_change_send);

        ImageHelper.displayAlbumCover(track, trackCover);
        trackTitle.setText(track.getName());
        trackArtist.setText(track.getCoverArtistNamesString());
        txtReceiverName.setText("");

        toolbar.hideSearchButton();
        toolbar.setTitle(getString(R.string.booth_fragment_title_reviews));
        // The keyboard is hidden before dismissing so it does not stay open over the screen
        // beneath.
        toolbar.setBackButtonOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (bodyContent != null) {
                    imm.hideSoftInputFromWindow(bodyContent.getWindowToken(), 0);
                }else{
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }
                dismiss();
            }
        });

        // Opens the sticker selector in place of the upload panel; tapping again while it is open
        // does nothing.
        stickerTrigger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stickerSelect.getVisibility() == View.GONE) {
                    bottomContainer.setVisibility(View.VISIBLE);
                    stickerSelect.setVisibility(View.VISIBLE);
                    uploadSelect.setVisibility(View.GONE);
                }
            }
        });

        stickerSelect.setOnClickListener(new View.OnClickListener() {
            // The cast assumes the selector calls this listener with the tapped StickerItemView as
            // v. The chosen item moves to the trigger, the selector slides down, and only after
            // the animation ends is the keyboard brought back, which also closes the panels.
            @Override public void onClick(View v) {
                Context context = v.getContext();
                StickerSelectionView.StickerItemView itemView = (StickerSelectionView.StickerItemView) v;
                stickerTrigger.setItem(itemView.item);
                Animation slideDown = AnimationUtils.loadAnimation(context, R.anim.slide_down_2);
                slideDown.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation) {
                        //nothing
                    }

                    @Override public void onAnimationEnd(Animation animation) {
                        showKeyboard();
                    }

                    @Override public void onAnimationRepeat(Animation animation) {
                        //nothing
                    }
                });
                stickerSelect.startAnimation(slideDown);
            }
        });

        // Shared by both checkboxes; the id of the clicked view sets the mode. Picking friends
        // opens the picker with the current receivers preselected and this fragment as the
        // listener. Picking "me" empties the receiver list.
        View.OnClickListener changeToListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateSendState(v.getId() == cbxSendToMe.getId());
                if(!toMe){
                    FriendSelectDialogFragment fragment = new FriendSelectDialogFragment(true, true, receiverIds, ReviewDialogFragment.this);
                    fragment.show(getChildFragmentManager(), "select");
                }else{
                    // Emptied rather than set to null, so the next picker opens with nothing
                    // preselected while onChoose can still tell a pick has happened.
                    if(receiverIds != null){
                        receiverIds.clear();
                    }

                    if(receiverIds  != null){
                        // Back in "send to me" mode the receiver label is cleared and the share
                        // buttons come back, since withSns only applies to a posted review.
                        if(toMe){
                            txtReceiverName.setText("");
                            shareBtnContainer.setVisibility(View.VISIBLE);
                        } else {
                            if(receiverIds.size() != 0 && getDialog().isShowing()){
                                UserResolver.create(getActivity()).getUser(receiverIds.get(receiverIds.size() - 1), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                                    @Override
                                    public void onSuccess(Object result) {
                                        UserContent user = (UserContent)result;
                                        if(receiverIds.size() > 1){
                                            String receiver = getString(R.string.count_except, user.getName(), receiverIds.size() - 1);
                                            receiverString = getString(R.string.send_review_n, user.getName(), receiverIds.size() - 1);
                                            txtReceiverName.setText(receiver);
                                        } else {
                                            receiverString = getString(R.string.send_review_1, user.getName());
                                            txtReceiverName.setText(user.getName());
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {

                                    }
                                });
                                shareBtnContainer.setVisibility(View.GONE);
                            }
                        }
                    }
                }
            }
        };

        cbxSendToMe.setOnClickListener(changeToListener);
        cbxSendToFriends.setOnClickListener(changeToListener);
        // Labels forward taps through performClick. A checkbox that is already checked would
        // toggle off, but updateSendState then sets both boxes from the mode, so the chosen one
        // stays checked.
        txtSendToMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbxSendToMe.performClick();
            }
        });
        txtSendToFriends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cbxSendToFriends.performClick();
            }
        });

        bodyContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Computed from the whole text rather than this edit's counts; deleting the last
                // character gives length 0 and disables Done.
                bodyIn = bodyContent.getText().toString().length() > 0;
                btnDone.setEnabled(bodyIn);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Clicks with an empty body are ignored. Otherwise the keyboard closes, a cancelable
        // progress dialog shows, and one of two requests runs; the analytics event is sent right
        // away, before either result arrives.
        btnDone = toolbar.addAdditionalTextButton(R.color.review_dialog_text_button_color, getString(R.string.done), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(bodyIn) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (bodyContent != null) {
                        imm.hideSoftInputFromWindow(bodyContent.getWindowToken(), 0);
                    }else{
                        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    }
                    final BeatProgressDialog bpd = new BeatProgressDialog(activity);
                    // Cancelable, so the callbacks check isShowing before dismissing it.
                    bpd.setCancelable(true);
                    bpd.show();
                    // Posts a review unless friends mode has at least one receiver. For example,
                    // with toMe false and receiverIds still null because the picker returned
                    // nothing, the review is posted.
                    if(toMe || receiverIds == null || receiverIds.size()  == 0){
                        ReviewResolver.forContext(getActivity()).writeReview(track.getId(), bodyContent.getText().toString(), withSns, stickerTrigger.item.id, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                            @Override
                            public void onSuccess(Object result) {
                                ReviewContent review = (ReviewContent)result;
                                if (bpd.isShowing()) {
                                    bpd.dismiss();
                                }
                                // The callback may arrive after the fragment is detached, and
                                // getString would then throw, so all UI work is guarded by
                                // isAdded.
                                if (review != null && isAdded()) {
                                    final Intent intent = BoothActivity.getStartIntent(activity, boothOwnerId, 2);

                                    BeatActivity activity = (BeatActivity) ReviewDialogFragment.this.activity;

                                    ToastContent toast = new ToastContent();
                                    toast.title = getString(R.string.review_written);
                                    toast.body = getString(R.string.show);
                                    toast.intent = intent;

                                    BeatToastDialog.showToast(activity, toast);

                                    // With the Instagram share on, the dialog stays open and hands
                                    // the text and track to that app; otherwise it closes.
                                    if (instaState) {
                                        SnsShareHelper.getInstance().shareTrack(getActivity(), "com.instagram.android", bodyContent.getText().toString(), "", track);
                                    } else {
                                        dismiss();
                                    }
                                } else if (isAdded()) {
                                    BeatToastDialog.showError(getString(R.string.review_on_song_failed, track.getName()));
                                }
                            }

                            @Override
                            public void onError(Throwable throwable) {
                                if(bpd.isShowing()){
                                    bpd.dismiss();
                                }

                                if (isAdded()) {
                                    BeatToastDialog.showError(getString(R.string.review_on_song_failed, track.getName()));
                                }
                            }
                        });
                    }else{
                        BeatApp.getInstance().then(new MusicService(getActivity()).sendTrack(
                                track.getId(), receiverIds, bodyContent.getText().toString(), stickerTrigger.item.id), new CompleteCallback() {
                            @Override
                            protected void onSuccess(Object result) {
                                // The send result is a Boolean. True shows receiverString when the
                                // receiver lookup has filled it and closes the dialog; false shows
                                // a short error.
                                Boolean response = (Boolean) result;
                                if (bpd.isShowing()) {
                                    bpd.dismiss();
                                }

                                if (response) {
                                    if (receiverIds != null && receiverString != null) {
                                        BeatToastDialog.showToast(receiverString);
                                    }

                                    dismiss();
                                } else if (isAdded()) {
                                    BeatToastDialog.showErrorShort(getString(R.string.review_on_song_failed, track.getName()));
                                }
                            }

                            @Override
                            protected void onError(Throwable throwable) {
                                super.onError(throwable);
                                if (bpd.isShowing()) {
                                    bpd.dismiss();
                                }

                                if (isAdded()) {
                                    BeatToastDialog.showErrorShort(getString(R.string.review_on_song_failed, track.getName()));
                                }
                            }
                        });
                    }
                    // The label is three path segments built by GAHelper from the artist, album
                    // and track names and ids, with 0 passed for the artist.
                    GAHelper.getInstance().sendEvent(GAHelper.getInstance().lastScreenName, GAValue.EVENT_CATEGORY.MUSIC, "comment",
                            "/Song/" + GAHelper.getNameUnderBarIdString(track.getArtistName(), 0) + "/"
                            + GAHelper.getNameUnderBarIdString(track.getAlbumName(), track.getAlbumId()) + "/"
                            + GAHelper.getNameUnderBarIdString(track.getName(), track.getId()),
                            GAHelper.NO_EVENT_VALUE, 0);
                }
            }
        });
        // Tapping the body closes an open sticker selector and makes sure the keyboard is up.
        bodyContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (stickerSelect.getVisibility() == View.VISIBLE) {
                    hideBottomContainer();
                }

                showKeyboard();
            }
        });

        fbShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The package name is fixed here, so only the facebook branch runs; a tap turns an
                // "on" button off, or starts the link check to turn it on.
                String packageName = "com.facebook.katana";
                if(!TextUtils.isEmpty(packageName)){
                    if("com.facebook.katana".equals(packageName)){
                        checkLinkState("facebook", linkService.isServiceLinked("facebook"), "com.valrelor.beat.sns.link.FACEBOOK", fbShareButton, R.drawable.btn_write_fb_on, R.drawable.btn_write_fb_off);
                    }else if("com.twitter.android".equals(packageName)){
                        checkLinkState("twitter", linkService.isServiceLinked("twitter"), "com.valrelor.beat.sns.link.TWITTER", twShareButton, R.drawable.btn_write_tw_on, R.drawable.btn_write_tw_off);
                    }
                }
            }
        });

        twShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same dispatch as the Facebook button with the Twitter package fixed, so only the
                // twitter branch runs.
                String packageName = "com.twitter.android";
                if(!TextUtils.isEmpty(packageName)){
                    if("com.facebook.katana".equals(packageName)){
                        checkLinkState("facebook", linkService.isServiceLinked("facebook"), "com.valrelor.beat.sns.link.FACEBOOK", fbShareButton, R.drawable.btn_write_fb_on, R.drawable.btn_write_fb_off);
                    }else if("com.twitter.android".equals(packageName)){
                        checkLinkState("twitter", linkService.isServiceLinked("twitter"), "com.valrelor.beat.sns.link.TWITTER", twShareButton, R.drawable.btn_write_tw_on, R.drawable.btn_write_tw_off);
                    }
                }
            }
        });

        igShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the current instaState as isSelected, so each tap flips it; turning it on
                // succeeds only if the app is installed.
                updateLinkState("instagram", instaState, igShareButton, R.drawable.btn_write_ig_on, R.drawable.btn_write_ig_off);
            }
        });

        btnChangeSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the keyboard first, then shows the upload panel 250 ms later in place of
                // the sticker selector.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                if (bodyContent != null) {
                    imm.hideSoftInputFromWindow(bodyContent.getWindowToken(), 0);
                }else{
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                }

                v.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                bottomContainer.setVisibility(View.VISIBLE);
                                stickerSelect.setVisibility(View.GONE);
                                uploadSelect.setVisibility(View.VISIBLE);
                            }
                }, 250);
            }
        });

        // Initial state: send to me (or the mode kept over a recreation), Done disabled until text
        // is entered, keyboard up, bottom panels hidden.
        updateSendState(toMe);
        btnDone.setEnabled(false);
        showKeyboard();
        hideBottomContainer();

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (getDialog() != null) {
            getDialog().getWindow().setWindowAnimations(R.style.DialogWindowAnimation);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        return dialog;
    }

    /**
     * Loads the track by id asynchronously and then opens the dialog; on failure it only logs, and
     * no dialog appears.
     */
    public static void createDialog(final FragmentActivity activity, String trackId) {
        TrackResolver.create(activity).getTrackByTrackId(trackId, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override
            public void onSuccess(Object result) {
                TrackContent track = (TrackContent) result;
                createDialog(activity, track);
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e(TAG, "Error on TrackResolver#getTrackByTrackId()", throwable);
            }
        });
    }

    /**
     * Opens the dialog for an already loaded track under the "review_pop" tag and returns it.
     */
    public static DialogFragment createDialog(FragmentActivity activity, TrackContent track) {
        FragmentManager fm = activity.getSupportFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("review_pop");

        // An earlier review dialog with the same tag is dismissed, which pops its own back-stack
        // entry, so only one is shown at a time and popping this one does not bring it back.
        if (prev != null) {
            ((DialogFragment) prev).dismiss();
        }
        // With the transaction on the back stack, dismissing this dialog pops it instead of
        // leaving a stale entry.
        ft.addToBackStack(null);

        ReviewDialogFragment dialogFragment = new ReviewDialogFragment();
        Bundle loadInfo = new Bundle();
        loadInfo.putParcelable("track", track);
        dialogFragment.setArguments(loadInfo);

        dialogFragment.show(ft, "review_pop");

        return dialogFragment;
    }


    /**
     * An "on" button is turned off locally with no network wait. Otherwise it waits for the linked
     * flag. Facebook also needs a current, unexpired AccessToken holding publish_actions. If
     * either check fails, linkAction is started as an Intent and the result comes back later as an
     * OnSnsLinkResult event. For example, twitter already linked gives p.second true, so the
     * button turns on and "twitter" joins withSns.
     */
    final void checkLinkState(final String service, Future<Pair<String, Boolean>> isLinked, final String linkAction, final View shareBtn, final int resOn, final int resOff) {
        final int id = (Integer)shareBtn.getTag();

        if(id == resOn){
            updateLinkState(service, false, shareBtn, resOn, resOff);
        }else {
            BeatApp.thens(isLinked, new CompleteCallback() {
                @Override
                protected void onSuccess(Object result) {
                    final Pair<String, Boolean> p = (Pair<String, Boolean>) result;
                    boolean fail = false;

                    if ("facebook".equals(service)) {
                        AccessToken at = AccessToken.getCurrentAccessToken();
                        if (at ==  null || at.isExpired() || !at.getPermissions().contains("publish_actions")) {
                            fail = true;
                        }
                    }
                    if(fail || !p.second){
                        final Intent intent = new Intent(linkAction);
                        intent.putExtra("facebook_publish", true);
                        startActivity(intent);
                    }else{
                        updateLinkState(service, true, shareBtn, resOn, resOff);
                    }
                }

                @Override
                protected void onError(Throwable throwable) {
                    // Only shows the toast while still attached, since getString needs a host.
                    if (getActivity() != null) {
                        BeatToastDialog.showErrorShort(getString(R.string.sns_link_unknown_error));
                    }
                }
            });
        }
    }

    /**
     * Sets a button's drawable and tag from the state and keeps withSns in step. Instagram is the
     * exception: isSelected is its old state, it only turns on when the app is installed, and it
     * never enters withSns. For others, facebook on then off takes withSns from ["facebook"] to
     * [].
     */
    final void updateLinkState(String service, boolean isSelected, final View btn, final int resOn, final int resOff) {
        if(btn != null){
            if(service.equals("instagram")){
                if(!isSelected){
                    instaState = SnsShareHelper.isAppInstalled(getActivity(), "com.instagram.android");
                } else {
                    instaState = false;
                }

                btn.setBackgroundResource(instaState ? resOn : resOff);
                btn.setTag(!instaState ? resOff : resOn);
            } else {
                btn.setBackgroundResource(isSelected ? resOn : resOff);
                btn.setTag(!isSelected ? resOff : resOn);

                if (!isSelected) {
                    withSns.remove(service);
                } else if (!withSns.contains(service)) {
                    withSns.add(service);
                }
            }
        }
    }

    /**
     * Requests the keyboard through toggleSoftInput on the whole input method rather than a
     * specific view, and always closes the bottom panels so they never share the screen with it.
     */
    final void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        hideBottomContainer();
    }

    @Override
    public void onChoose(List<String> selectedUserIds) {
        if(selectedUserIds == null || selectedUserIds.size() == 0){
            return;
        }
        receiverIds = selectedUserIds;
        receiverString = null;

        if(receiverIds  != null){
            if(toMe){
                txtReceiverName.setText("");
                shareBtnContainer.setVisibility(View.VISIBLE);
            } else {
                // Share buttons are hidden in friends mode because withSns is only sent with a
                // posted review.
                if(receiverIds.size() != 0 && getDialog().isShowing()){
                    UserResolver.create(getActivity()).getUser(receiverIds.get(receiverIds.size() - 1), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                        @Override
                        public void onSuccess(Object result) {
                            UserContent user = (UserContent)result;
                            if(receiverIds.size() > 1){
                                String receiver = getString(R.string.count_except, user.getName(), receiverIds.size() - 1);
                                receiverString = getString(R.string.send_review_n, user.getName(), (receiverIds.size() - 1));
                                txtReceiverName.setText(receiver);
                            } else {
                                receiverString = getString(R.string.send_review_1, user.getName());
                                txtReceiverName.setText(user.getName());
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {

                        }
                    });
                    shareBtnContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Makes the two checkboxes act as a pair: the selected label is fully opaque, the other drawn
     * at half opacity, and exactly one box is checked.
     */
    final void updateSendState(boolean toMe) {
        this.toMe = toMe;

        txtSendToMe.setAlpha(toMe ? 1.0f : 0.5f);
        txtSendToFriends.setAlpha(!toMe ? 1.0f : 0.5f);

        cbxSendToMe.setChecked(toMe);
        cbxSendToFriends.setChecked(!toMe);
    }

    /**
     * Views are null until onCreateView runs, and a keyboard event can arrive after onCreate
     * registers on the bus, so all three are checked first.
     */
    final void hideBottomContainer() {
        if (bottomContainer != null && stickerSelect != null && uploadSelect != null) {
            bottomContainer.setVisibility(View.GONE);
            stickerSelect.setVisibility(View.GONE);
            uploadSelect.setVisibility(View.GONE);
        }
    }
  }
