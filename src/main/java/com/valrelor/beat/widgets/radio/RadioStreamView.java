/*
 * Shows one radio stream as a square track page. setStream stores the channel, stream and radio
 * session id. update resolves the stream's track asynchronously to wire the star, review, mix,
 * dislike, play and lyrics buttons, and shows or hides controls by stream kind. checkActive asks
 * the player service whether this stream, or any caption stream, is playing. While controls are
 * shown during playback, showControlButtons requests an ad from RadioService and adds or re-shows
 * a review, invite or banner widget, kept in fields for reuse. setStream must run before the other
 * methods, since they read stream and channel without null checks.
 */
package com.valrelor.beat.widgets.radio;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.support.v4.app.FragmentActivity;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.activities.musicinfo.LyricsActivity;
import com.valrelor.beat.activities.musicinfo.TrackInfoActivity;
import com.valrelor.beat.api.model.AbstractStream;
import com.valrelor.beat.api.model.RadioAd;
import com.valrelor.beat.api.model.RadioAdStreamCompat;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.model.RadioStream;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.dialogs.TrackDislikeDialog;
import com.valrelor.beat.helpers.PlayerServiceHelper;
import com.valrelor.beat.helpers.ViewSizeHelper;
import com.valrelor.beat.mix.SaveToMixDialogFragment;
import com.valrelor.beat.nowplaying.RadioTrackFragment;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.services.BeatPlaybackService;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.IBeatPlayable;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.valrelor.beat.utils.ScreenObserver;
import com.valrelor.beat.widgets.AbstractTrackPageView;
import com.valrelor.beat.widgets.StarButton;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class RadioStreamView extends AbstractTrackPageView {
    RadioChannel channel;
    private AbstractStream stream;
    /**
     * Session id passed to the play context, to ad requests and to the banner's ad feedback.
     */
    String radioSessionId;
    /**
     * Result of the last ad request; while it is non-null, showControlButtons starts no new
     * request.
     */
    RadioAd ad;
    /**
     * True from the start of an ad request until its callback runs, so repeated show calls cannot
     * start a second request.
     */
    boolean onAdLoading = false;
    /**
     * Each ad widget is created on first need and then reused; nothing in this class sets these
     * fields back to null.
     */
    ReviewWidget googleReviewWidget;
    RadioTrackBannerWidget radioTrackBanner;
    InviteWidget inviteWidget;

    public RadioStreamView(Context context) {
        this(context, null);
    }

    public RadioStreamView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadioStreamView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // forces a square item of the configured track item size
        int widthSpec = View.MeasureSpec.makeMeasureSpec(ViewSizeHelper.getInstance().getValue("RADIO_CHANNEL_TRACK_ITEM_SIZE"), View.MeasureSpec.EXACTLY);
        // The width spec is passed for both dimensions, so a configured size of 300 yields a 300
        // by 300 view whatever the parent offers.
        super.onMeasure(widthSpec, widthSpec);
    }

    /**
     * Stores all three values before update and checkActive run, because both read channel and
     * stream directly.
     */
    public void setStream(RadioChannel channel, AbstractStream stream, String radioSessionId) {
        this.channel = channel;
        this.stream = stream;
        this.radioSessionId = radioSessionId;
        update();
        checkActive();
    }

    /**
     * Rebinds the page for the current stream: the cover first, then an asynchronous track lookup
     * that wires the buttons, then visibility rules applied at once. The visibility steps run
     * before the lookup handler, so they see the track value held when update was called.
     */
    @Override
    public final void update() {
        imgCoverArt.setCoverUrl(stream.getCoverUrl());
        // Only a RadioStream with a track id gets a lookup; any other stream clears track and
        // hides the controls.
        if (stream instanceof RadioStream && ((RadioStream) stream).getTrackId() != null) {
            TrackResolver.create(getContext()).getTrackByTrackId(
                    ((RadioStream) stream).getTrackId(),
                    new BaseResolver.AlbumListWithTotalCountResultHandler<TrackContent>() {
                        @Override
                        public void onSuccess(final TrackContent trackContent) {
                            // Kept in the inherited track field, which the listeners below read at
                            // click time rather than capturing trackContent.
                            track = trackContent;
                            btnStar.setTrackContentAndCallback(track,
                                    new StarButton.OnStarStateChangeCallback() {
                                        @Override
                                        public void onStarStateChanged(TrackContent receivedTrackContent) {
                                            // A star toggle refreshes the shown count with the
                                            // content the button reports back.
                                            updateCount(receivedTrackContent);
                                        }
                                    });
                            btnReview.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (track != null) {
                                        Intent intent = TrackInfoActivity.Companion.createIntent(v.getContext(), track.getId(), true);
                                        // NEW_TASK is added because the view's context need not be
                                        // an Activity.
                                        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
                                        v.getContext().startActivity(intent);
                                    }
                                }
                            });
                            btnAddToMix.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (track != null) {
                                        // The most recently shown activity hosts the dialog
                                        // fragment; when there is none, the click does nothing.
                                        FragmentActivity activity = ScreenObserver.getRecentShownActivity();
                                        if (activity != null) {
                                            SaveToMixDialogFragment.createDialog(activity.getSupportFragmentManager(), track);
                                        }
                                    }
                                }
                            });

                            btnDislikeTrack.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    TrackDislikeDialog.show(ScreenObserver.getRecentShownActivity(), channel, track);
                                }
                            });

                            // Play from this page starts the channel in the same radio session,
                            // marked as started by the user.
                            btnPlay.setPlayContext(new RadioPlayContext(channel, radioSessionId, RadioPlayContext.InitiatedBy.USER));
                            btnMenu.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    final LyricsActivity.Companion companion = LyricsActivity.Companion;
                                    final BeatApp instance = BeatApp.getInstance();
                                    // The lyrics screen is started from the application instance,
                                    // which requires FLAG_ACTIVITY_NEW_TASK.
                                    final Intent intent = companion.createIntent(instance, track, false);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    BeatApp.getInstance().startActivity(intent);
                                }
                            });

                            // The parental advisory mark shows only outside the global version and
                            // only for flagged tracks.
                            trackMarkParentalAdvisory.setVisibility(
                                    (track != null && !BeatPreference.isGlobalVersion() && track.isParentalAdvisory())
                                            ? VISIBLE
                                            : GONE);
                        }
                        // A failed lookup clears track and hides the control buttons.
                        @Override
                        public void onError(Throwable t) {
                            track = null;
                            showControlButtons(false);
                        }
                    });
        } else {
            track = null;
            showControlButtons(false);
        }
        // Ad streams never show the lyrics button; other streams show it only when track has
        // non-empty lyrics, and their own click listener is cleared.
        if (stream instanceof RadioAdStreamCompat) {
            btnMenu.setVisibility(GONE);
        } else {
            btnMenu.setVisibility(track != null && !TextUtils.isEmpty(track.getLyrics()) ? VISIBLE :GONE);
            this.setOnClickListener(null);
        }

        // Channel id 150 hides mix, review and lyrics regardless of the checks above; the steps
        // below only hide more or turn on dislike, caption cover and seek buttons, so these stay
        // hidden.
        if (150 == channel.getId()) {
            btnAddToMix.setVisibility(View.GONE);
            btnReviewWrapper.setVisibility(View.GONE);
            btnMenu.setVisibility(View.GONE);
        }

        // Resets the caption cover, this view and the seek buttons, so a later setStream does not
        // keep the previous stream's state.
        captionCover.setVisibility(GONE);
        setVisibility(VISIBLE);
        seekFoward.setVisibility(GONE);
        seekBackward.setVisibility(GONE);
        if (stream instanceof RadioStream) {
            RadioStream rstream = (RadioStream) stream;
            // Voice captions show only the caption cover, video captions hide the whole page, and
            // podcasts get seek buttons in place of the track actions.
            if (rstream.isVoiceCaption()) {
                btnAddToMix.setVisibility(View.GONE);
                btnDislikeTrack.setVisibility(View.GONE);
                btnReviewWrapper.setVisibility(View.GONE);
                btnStarWrapper.setVisibility(View.GONE);
                btnMenu.setVisibility(View.GONE);
                captionCover.setVisibility(VISIBLE);
            } else if (rstream.isVideoCaption()) {
                setVisibility(View.GONE);
            } else if (rstream.isPodcast()) {
                seekFoward.setVisibility(VISIBLE);
                seekBackward.setVisibility(VISIBLE);
                btnAddToMix.setVisibility(View.GONE);
                btnDislikeTrack.setVisibility(View.GONE);
                btnReviewWrapper.setVisibility(View.GONE);
                btnStarWrapper.setVisibility(View.GONE);
            } else {
                // This branch only turns dislike on; the caption and podcast branches are the ones
                // that hide it.
                if (!BeatPreference.isGlobalVersion() && channel.isTracksDislikable()) {
                    btnDislikeTrack.setVisibility(View.VISIBLE);
                }
            }

        }
    }
    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        // Refreshes the count with null after the base class has stored the new active state.
        updateCount(null);
    }

    @Override
    public final void checkActive() {
        BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
            @Override
            public void onConnected(IBeatPlayerService playerService) {
                try {
                    IBeatPlayContext context = playerService.getPlayContext();
                    if (null != context && context instanceof RadioPlayContext) {
                        if (((RadioPlayContext) context).currentStream != null && playerService.isPlaying()) {
                            final AbstractStream stream = ((RadioPlayContext) context).currentStream;
                            // Any playing caption stream marks this page active whatever its id;
                            // any other stream must have this page's stream id.
                            if (stream instanceof RadioStream && ((RadioStream) stream).isCaptionStream()) {
                                setActive(true);
                                setPlaying(true);
                            }else if (stream.getId().equals(RadioStreamView.this.stream.getId())) {
                                setActive(true);
                                setPlaying(true);
                            }
                        }
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Handles play state events by comparing the current playable's id with the resolved track id.
     * Nothing changes when the event lacks a context, when the playable or its id is null, or when
     * track is unresolved.
     */
    public void onEventMainThread(Events.PlayStateChangeEvent event) {
        if (event == null || event.getPlayContext() == null) {
            return;
        }

        BeatApp.getInstance().then(PlayerServiceHelper.getCurrentPlayable(), new CompleteCallback() {
            @Override
            protected void onSuccess(Object result) {
                IBeatPlayable playable = (IBeatPlayable) result;

                if (playable != null && playable.getPlayableId() != null && track != null) {
                    // For example, a playable id equal to track.getId() sets playing true; any
                    // other id sets it false.
                    boolean isPlaying = playable.getPlayableId().equals(track.getId());
                    setPlaying(isPlaying);
                }
            }
        });
    }

    @Override
    public final void showControlButtons(boolean show, boolean isAd) {
        // For example, show true while not playing gives GONE for the gradient, play button and
        // lyrics button.
        final boolean showAfterPlay = show && playing, adPlay = isAd;
        final int visibility = showAfterPlay ? VISIBLE : GONE;

        // Ad streams and channel id 150 never get the lyrics button or a click listener on this
        // view.
        if (stream instanceof RadioAdStreamCompat || 150 == channel.getId()) {
            btnMenu.setVisibility(GONE);
            this.setOnClickListener(null);
        } else {
            btnMenu.setVisibility(track != null && !TextUtils.isEmpty(track.getLyrics()) ? visibility : GONE);
        }

        gradient.setVisibility(visibility);
        btnPlay.setVisibility(visibility);

        trackControlContainer.setVisibility((adPlay) ? GONE : visibility);

        // Widgets are hidden for ads, a missing context, a now-playing fragment not in the
        // foreground, channel id 150, no playback, video captions or the global version; only
        // otherwise are they shown or requested.
        if (adPlay || getContext() == null || !RadioTrackFragment.isForeground || 150 == channel.getId() || !isPlaying() ||
                (stream instanceof RadioStream && ((RadioStream) stream).isVideoCaption()) || BeatPreference.isGlobalVersion()) {
            removeWidgets();
        } else {
            if (!show) {
                //1. remove banner
                removeWidgets();
            } else if (!onAdLoading && !checkBannerAlreadyAdded() && ad == null) {
                //2. Try to load ad and then add the banner
                onAdLoading = true;
                // A non-null result stays in ad, so this view makes no further request; a null
                // result leaves ad null and allows a retry on the next show.
                final BeatApp instance = BeatApp.getInstance();
                // Sends the session id, total and today's played time and the skip count, using
                // the channel_play_v2 placement for both the debug-mode flag and the request.
                instance.then(new RadioService(instance).checkAdNewPolicy(radioSessionId, 1,
                        BeatPlaybackService.getPlayedTime(), BeatPlaybackService.getTodayPlayedTime(), BeatPreference.getRadioSkipCount(),
                        BeatPreference.isAdDebugMode(BeatApp.getInstance(), "channel_play_v2"), true, "channel_play_v2"), new CompleteCallable<RadioAd>() {
                            @Override
                            public void onComplete(RadioAd radioAd, Throwable error) {

                                // Both fields are reset before the error check, so an error with a
                                // null result re-enables requests.
                                RadioStreamView.this.ad = radioAd;
                                RadioStreamView.this.onAdLoading = false;
                                if (error != null) {
                                    Log.e(RadioStreamView.class.getSimpleName(), "Error on RadioService#checkAdnewPolicy()", error);
                                }

                                if (ad == null) {
                                    return;
                                }

                                // When any widget already exists, checkBannerAlreadyAdded re-shows
                                // it and the new ad is not displayed.
                                if (ad != null && ad.getId() != null && !checkBannerAlreadyAdded()) {
                                    // A rate_app ad needs no image: the review widget is created
                                    // once, tagged and added, or the existing one is shown again.
                                    if ("rate_app".equals(ad.getAppComponent())) {
                                        //rate app
                                        if (googleReviewWidget != null) {
                                            googleReviewWidget.setVisibility(View.VISIBLE);
                                            googleReviewWidget.bringToFront();
                                        } else {
                                            //new google review
                                            googleReviewWidget = new ReviewWidget(getContext());
                                            googleReviewWidget.setAd(ad);
                                            googleReviewWidget.setTag("google_review");
                                            addView(googleReviewWidget);
                                            googleReviewWidget.bringToFront();
                                        }
                                    } else {
                                        //invite friend OR cpc ad
                                        if (!TextUtils.isEmpty(ad.getImageUrl())) {
                                            // The image loads first; on failure or cancellation
                                            // nothing is added, and since ad stays set no new
                                            // request follows.
                                            ImageLoader.getInstance().loadImage(ad.getImageUrl(), new ImageLoadingListener() {
                                                @Override
                                                public void onLoadingStarted(String imageUri, View view) {
                                                }

                                                @Override
                                                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                                }

                                                @Override
                                                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                                                    if (loadedImage != null) {
                                                        // Only cpc ads and invite app components are
                                                        // displayed; any other type loads the image and
                                                        // discards it.
                                                        if ("cpc".equals(ad.getAdType())) {
                                                            //ad widget
                                                            if (radioTrackBanner == null) {
                                                                radioTrackBanner = new RadioTrackBannerWidget(getContext());
                                                            }
                                                            // setBanner also sends the expose feedback when the
                                                            // ad has both an id and a landing url.
                                                            radioTrackBanner.setBanner(loadedImage, ad, radioSessionId);
                                                            // Drops any child tagged radio_track_banner and
                                                            // detaches the banner from a previous parent,
                                                            // because addView throws for a view that already has
                                                            // one.
                                                            if (findViewWithTag("radio_track_banner") != null) {
                                                                removeView(findViewWithTag("radio_track_banner"));
                                                            }
                                                            if (radioTrackBanner.getParent() != null) {
                                                                ((ViewGroup) radioTrackBanner.getParent()).removeView(radioTrackBanner);
                                                            }
                                                            addView(radioTrackBanner);

                                                        } else if ("app_component".equals(ad.getAdType()) && "invite".equals(ad.getAppComponent())) {
                                                            //invite friends
                                                            if (inviteWidget != null) {
                                                                // An existing invite widget is shown again with the
                                                                // new image instead of being recreated.
                                                                inviteWidget.setVisibility(View.VISIBLE);
                                                                inviteWidget.setTitleImage(loadedImage, ad);
                                                                inviteWidget.bringToFront();
                                                            } else {
                                                                inviteWidget = new InviteWidget(getContext());
                                                                inviteWidget.setTitleImage(loadedImage, ad);
                                                                inviteWidget.setTag("invite_friends");
                                                                addView(inviteWidget);
                                                                inviteWidget.bringToFront();
                                                            }
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onLoadingCancelled(String imageUri, View view) {
                                                }
                                            });
                                        }
                                    }
                                }
                            }
                        });
            }
        }
    }

    /**
     * Only the first non-null widget, in the order review, invite, banner, is hidden. Its field
     * stays set and it stays a child, so checkBannerAlreadyAdded shows it again.
     */
    private void removeWidgets() {
        if (googleReviewWidget != null) {
            googleReviewWidget.setVisibility(GONE);
        } else if (inviteWidget != null) {
            inviteWidget.setVisibility(GONE);
        } else if (radioTrackBanner != null) {
            radioTrackBanner.setVisibility(GONE);
            if (findViewWithTag("radio_track_banner") != null) {
                removeView(findViewWithTag("radio_track_banner"));
            }
        }
    }

    /**
     * Not a pure check: the first non-null widget, in the same order as removeWidgets, is made
     * visible and brought to front. A widget the user closed still counts as added while its
     * field is non-null.
     */
    final boolean checkBannerAlreadyAdded() {
        boolean alreadyAdded = false;

        if (googleReviewWidget != null) {
            googleReviewWidget.setVisibility(View.VISIBLE);
            googleReviewWidget.bringToFront();
            alreadyAdded = true;
        } else if (inviteWidget != null) {
            inviteWidget.setVisibility(View.VISIBLE);
            inviteWidget.bringToFront();
            alreadyAdded = true;
        } else if (radioTrackBanner != null) {
            radioTrackBanner.setVisibility(View.VISIBLE);
            radioTrackBanner.bringToFront();
            alreadyAdded = true;
        }
        return alreadyAdded;
    }

    public final View getStarBtnView() {
        // Returns the wrapper around the star button, not the button itself.
        return btnStarWrapper;
    }
}
