/*
 * Header for a mix detail screen, showing the cover image, description, creator, gift memo button
 * and a play button bound to a play context for the mix. setMix stores the mix and its track list
 * and updates the views that changed. It then starts asynchronous resolver lookups whose callbacks
 * fill in the creator, the memo and the play button. While attached, the view subscribes to the
 * EventBus. Its click handlers post a ShowMixInfoEvent that the same view receives to show or hide
 * the info overlay, and play events for the bound mix re-apply its per-mix control settings.
 */
package com.valrelor.beat.mix;


import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import bolts.Continuation;

import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.Mix;
import com.valrelor.beat.api.model.MixTrack;
import com.valrelor.beat.commons.RepeatMode;
import com.valrelor.beat.concurrent.CompleteCallable;
import com.valrelor.beat.dialogs.GiftReplyDialogFragment;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.MixTrackContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.MixResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.services.impl.context.MixPlayContext;
import com.valrelor.beat.utils.ScreenObserver;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.widgets.BeatScrollView;
import com.valrelor.beat.widgets.PlayPauseButton;
import com.valrelor.beat.widgets.ProfileImageView;
import com.valrelor.beat.widgets.SquareImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MixDetailHeaderView extends RelativeLayout {

    /**
     * Mix last passed to setMix; every control-setting method dereferences it, so they all need a
     * prior setMix call.
     */
    private MixContent mix;
    private List<MixTrackContent> mixTracks;

    private boolean memoEnabled;

    private boolean descriptionEnabled;
    private UserContent currentUser;
    private boolean syncPlayMode;
    private final RelativeLayout mixInfoContainer;
    private final SquareImageView mixCoverBackground;
    private final PlayPauseButton btnPlay;

    private final LinearLayout mixDetailCreatorLayout;
    private final ProfileImageView mixDetailCreatorPicture;
    private final TextView mixDetailCreatorName;
    private final ImageView btnShowMemo;
    /**
     * URL last passed to the image loader, so a rebind with the same cover does not reload it.
     */
    private String currentCoverUrl;
    private final ImageView syncPlayOnAir;
    private final LinearLayout syncPlayLayout;
    private final TextView txtDescription;
    private final View descriptionMargin;
    private final BeatScrollView descriptionContainer;
    /**
     * Kept so the previous listener can be removed when the description changes, which leaves at
     * most one attached.
     */
    private OnLayoutChangeListener descriptionLayoutListener;


    public MixDetailHeaderView(Context context) {
        this(context, null);
    }

    public MixDetailHeaderView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MixDetailHeaderView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Inflates the layout into this view; every lookup below relies on its ids, and a missing
        // syncplay container makes the onair lookup throw NullPointerException.
        inflate(context, R.layout.layout_mix_detail_header_view, this);

        mixCoverBackground = (SquareImageView) findViewById(R.id.mix_cover_background);
        btnPlay = (PlayPauseButton) findViewById(R.id.btn_play);
        btnShowMemo = (ImageView) findViewById(R.id.btn_show_memo);
        mixInfoContainer = (RelativeLayout)findViewById(R.id.mix_info_container);
        descriptionContainer = (BeatScrollView)findViewById(R.id.description_container);
        descriptionMargin = findViewById(R.id.description_margin);
        mixDetailCreatorLayout = (LinearLayout) findViewById(R.id.mix_detail_creator_layout);
        mixDetailCreatorPicture = (ProfileImageView) findViewById(R.id.mix_detail_creator_picture);
        mixDetailCreatorName = (TextView) findViewById(R.id.mix_detail_creator_name);
        txtDescription = (TextView)findViewById(R.id.txt_description);

        syncPlayLayout = (LinearLayout)findViewById(R.id.mix_detail_syncplay_cont);
        findViewById(R.id.mix_detail_sp_listeners);
        syncPlayOnAir = (ImageView)syncPlayLayout.findViewById(R.id.img_syncplay_onair);

        syncPlayMode = false;

        descriptionContainer.setOnScrollListener(new BeatScrollView.OnBeatScrollViewListener() {
            @Override
            public void onScrollChanged(int t, int oldt) {
                // When within ScreenUtil.toPx(50) of the top and moving up, the play button goes
                // to the front. Any other scroll, including a downward one near the top, raises
                // the creator row and the description above it.
                if (t < ScreenUtil.toPx(50) && t<oldt) {
                    btnPlay.bringToFront();
                } else {
                    mixDetailCreatorLayout.bringToFront();
                    descriptionContainer.bringToFront();
                }
            }
        });

        btnPlay.bringToFront();
    }

    /**
     * Loads the tracks asynchronously and rebinds with them; a load error leaves the view
     * unchanged.
     */
    public void setMix(MixContent mix) {
        final MixDetailHeaderView view = this;
        final MixContent mix_f = mix;
        MixResolver.i(getContext()).getMixTracks(mix, new BaseResolver.AlbumListWithTotalCountResultHandler() {
            @Override
            public void onSuccess(Object result) {
                @SuppressWarnings("unchecked")
                List<MixTrackContent> mixTracks = (List) result;
                view.setMix(mix_f, mixTracks, null);
            }

            @Override
            public void onError(Throwable error) {
            }
        });
    }

    public void setMix(MixContent mix, List<MixTrackContent> mixTracks) {
        setMix(mix, mixTracks, null);
    }

    public void setMix(MixContent mix, List<MixTrackContent> mixTracks, CompleteCallable<Void> trackListener) {
        setMix(mix, mixTracks, trackListener, 0);
    }

    /**
     * Preconditions: mix is non-null, and any previously bound mix must have a creation time,
     * otherwise an AssertionError is thrown.
     */
    public void setMix(final MixContent mix, List<MixTrackContent> mixTracks, final CompleteCallable<Void> trackListener, final int tryCount) {

        if (mix == null) {
            throw new IllegalArgumentException("mix is null");
        }

        if (this.mix != null && this.mix.getCreatedAt() == null) {
            throw new AssertionError("prev mix.getCreatedAt() is null");
        }

        // Read before this.mix is replaced, to tell whether the description changed.
        final String prevDescription = (this.mix == null ? null : this.mix.getDescription());

        this.mix = mix;
        this.mixTracks = mixTracks;


        descriptionEnabled = !TextUtils.isEmpty(mix.getDescription());

        // Rebuilt on the first bind, when the previous description was null, or when the text
        // differs; an unchanged description keeps its text and its listener.
        if (prevDescription == null || !prevDescription.equals(mix.getDescription())) {
            if(descriptionEnabled) {
                txtDescription.setText(mix.getDescription());
            } else {
                txtDescription.setText("");
            }

            final MixDetailHeaderView view = this;
            if (descriptionLayoutListener != null) {
                descriptionContainer.removeOnLayoutChangeListener(descriptionLayoutListener);
            }
            descriptionLayoutListener = new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                    // Margin height is the container height minus toPx(120), floored at toPx(10).
                    // If those are 240 and 20 pixels, a 400 pixel container gives 160 and a 200
                    // pixel one gives 20.
                    if (top != oldTop) {
                        int containerHeight = descriptionContainer.getMeasuredHeight();
                        int newMarginHeight = Math.max(ScreenUtil.toPx(10), containerHeight - ScreenUtil.toPx(120));
                        view.descriptionMargin.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, newMarginHeight));
                    }
                }
            };
            descriptionContainer.addOnLayoutChangeListener(descriptionLayoutListener);

        }

        // changed cover
        if (currentCoverUrl == null || !currentCoverUrl.equals(mix.getCoverUrl())) {
            ImageLoader.getInstance().displayImage(mix.getCoverUrl(), mixCoverBackground);
            // Recorded after the request, so the next bind with the same URL skips the loader.
            currentCoverUrl = mix.getCoverUrl();
        }
        // toggles the mix info overlay
        View.OnClickListener descriptionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isShown is also false when an ancestor is hidden, and then the event asks for
                // VISIBLE. The overlay changes only when onEventMainThread(ShowMixInfoEvent)
                // receives the event.
                int visible = mixInfoContainer.isShown() ? View.GONE : View.VISIBLE;
                EventBus.getDefault().post(new Events.ShowMixInfoEvent(visible));
            }
        };
        // The same toggle is attached to the overlay, the cover, the description text and its
        // margin, and it is replaced on each bind.
        mixInfoContainer.setOnClickListener(descriptionClickListener);
        mixCoverBackground.setOnClickListener(descriptionClickListener);
        txtDescription.setOnClickListener(descriptionClickListener);
        descriptionMargin.setOnClickListener(descriptionClickListener);

        // check if empty mix
        btnPlay.setVisibility( mixTracks == null || mixTracks.size() <= 0 ? View.GONE : View.VISIBLE);

        // get current user
        currentUser = UserResolver.i(getContext()).getCurrentUser();
        // currentUser must be non-null whenever the mix has a creator. The creator row is hidden
        // for the user's own mix. Otherwise it is shown at once and filled in when the user lookup
        // returns, and a null result keeps the previous picture and name.
        if (mix.getCreatedBy() != null) {
            if (mix.getCreatedBy().equals(currentUser.getUserId())) {
                mixDetailCreatorLayout.setVisibility(GONE);
            }
            else
            {
                mixDetailCreatorLayout.setVisibility(VISIBLE);
                UserResolver.i(getContext()).getUser(mix.getCreatedBy(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                    @Override
                    public void onSuccess(Object result) {
                        UserContent userContent = (UserContent)result;
                        if (userContent != null) {
                            mixDetailCreatorPicture.setUser(userContent);
                            mixDetailCreatorName.setText(userContent.getName());
                        }
                    }
                    @Override
                    public void onError(Throwable error) {

                    }
                });
            }
        }

        // Reset on every bind so a memo from an earlier mix never stays visible; the button comes
        // back only if the sharer resolves and the note is non-empty.
        btnShowMemo.setVisibility(GONE);
        btnShowMemo.setOnClickListener(null);
        if (mix.getSharedBy() != null) {
            UserResolver.i(getContext()).getUser(mix.getSharedBy(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                @Override
                public void onSuccess(Object result) {
                    UserContent userContent = (UserContent)result;
                    if (userContent != null) {
                        String memo = mix.getSharingNote();
                        int stickerId = mix.getSharingNoteStickerId();
                        memoEnabled = memo != null && memo.length() != 0;
                        if (memoEnabled) {
                            btnShowMemo.setVisibility(VISIBLE);
                            FragmentActivity activity = ScreenObserver.getRecentShownActivity();
                            // Without a recently shown activity there is no fragment manager, so
                            // the button shows but has no click action.
                            if (activity != null) {
                                btnShowMemo.setOnClickListener(new GiftReplyDialogFragment.OnClickListener(mix.getSharingId(),
                                        memo, stickerId, activity.getSupportFragmentManager(), "gift_memo"));
                            }
                        }
                    }
                }
                @Override
                public void onError(Throwable error) {
                }
            });
        }

        // Without a mix id no play context is built, so the play button keeps whatever context it
        // had.
        if(mix.getId() != null) {
            final List<MixTrackContent> mixTracks_f = mixTracks;
            TrackResolver.i(getContext()).getTracksByMixId(mix.getId(), new BaseResolver.AlbumListWithTotalCountResultHandler() {
                @Override
                public void onSuccess(Object result) {
                    List<TrackContent>  tracks = (List<TrackContent>) result;
                    // Maps track id to track; with duplicate ids the later track wins.
                    Map<String, TrackContent> trackMap = new HashMap<String, TrackContent>();
                    for(TrackContent item : tracks) {
                        trackMap.put(item.getId(), item);
                    }

                    // Uses the list passed to this call, so the tracks match the captured mix.
                    List<MixTrackContent> currentMixTracks = mixTracks_f;
                    // The play context's list is built by newListByTrackIdExceptDisabledTrack from
                    // the captured mix tracks and trackMap. Its shuffle starts from the flag
                    // stored for this mix id.
                    MixPlayContext context = new MixPlayContext(mix, MixTrackContent.newListByTrackIdExceptDisabledTrack(currentMixTracks, trackMap),-1);
                    context.setShuffle(Mix.isPlayShuffleEnabled(mix.getId()), false);

                    if(currentMixTracks == null || currentMixTracks.size() == 0) {
                        btnPlay.setPlayContext(context);
                    }
                    else
                    {
                        // The parental advisory flag comes from the first mix track only; without
                        // a track property the plain overload is used.
                        MixTrack mixTrack = currentMixTracks.get(0).getMixTrack();
                        if(mixTrack.getTrackProperty() == null) {
                            btnPlay.setPlayContext(context);
                        }
                        else {
                            btnPlay.setPlayContext(context, mixTrack.getTrackProperty().isParentalAdvisory());
                        }
                    }
                    // Runs after the play context is set and rewrites this mix's stored shuffle,
                    // repeat and voice caption settings.
                    updateControlButtons();
                    return;
                }

                @Override
                public void onError(Throwable error) {
                    Log.e("beat.mix.head", "Error on TrackResolver#getTracksByMixId()", error);
                }
            });
        }
    }

    /**
     * Each of these setters stores the setting under the bound mix's id through Mix's static
     * helpers; calling one before setMix throws NullPointerException.
     */
    public void setShuffle(boolean enabled) {
        Mix.setPlayShuffleEnabled(mix.getId(), enabled);
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        Mix.setPlayRepeatMode(mix.getId(), repeatMode);
    }

    public void setOnUserClickListener(Continuation listener) {
    }

    public final void updateControlButtons() {
        // Copies shuffle and repeat from the wrapped Mix object into the per-id store. Voice
        // caption is written back with its own stored value, so it stays unchanged.
        if(mix.getId() != null) {
            setShuffle(mix.getMix().isPlayShuffleEnabled());
            setRepeatMode(mix.getMix().getPlayRepeatMode());
            setVoiceCaptionMode(Mix.isVoiceCaptionEnabled(mix.getId()));
        }
    }

    public void setVoiceCaptionMode(boolean enabled) {
        Mix.setVoiceCaptionEnabled(mix.getId(), enabled);
    }

    /**
     * Reacts only when the event's play context is a MixPlayContext whose context id equals the
     * bound mix id. Other events are ignored, as are all events while no mix or no id is bound.
     */
    public void onEventMainThread(Events.PlayMetaChangeEvent event) {
        if (event != null && event.getPlayContext() != null && event.getPlayContext() instanceof MixPlayContext
                && mix != null && mix.getId() != null && mix.getId().equals(event.getPlayContext().getContextId())) {
            updateControlButtons();
        }
    }

    public void onEventMainThread(Events.PlayStateChangeEvent event) {
        if (event != null && mix != null && mix.getId() != null && event.getPlayContext() != null && event.getPlayContext() instanceof MixPlayContext &&
                mix.getId().equals(event.getPlayContext().getContextId())) {
            updateControlButtons();
        }
    }

    public void onEventMainThread(Events.ShowMixInfoEvent event) {
        mixInfoContainer.setVisibility(event.getVisibility());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sticky registration also delivers the most recent sticky event of each handled type at
        // once; unregistering on detach stops the bus from calling or holding this view.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params) {
        super.setLayoutParams(params);
        // Measures the button with no size limit, then puts its top at half the display width
        // minus its height and the status bar height: a width of 1080, a height of 160 and a bar
        // of 72 give 540 minus 160 minus 72, which is 308.
        btnPlay.measure(MeasureSpec.makeMeasureSpec(200, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(200, MeasureSpec.UNSPECIFIED));
        btnPlay.setY(((ScreenUtil.getDisplaySize().x / 2) - btnPlay.getMeasuredHeight() - ScreenUtil.getStatusBarHeight(getContext())));
    }
}
