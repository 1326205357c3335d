/*
 * Shows one play/pause control for a play context and keeps its icon in step with the player
 * service. A caller supplies the context through setPlayContext or setTrackContent. That call asks
 * the service once for the starting icon. After that, PlayStateChangeEvent and
 * SyncPlayHostWaitStatus events from the EventBus keep the icon current, but only while the view
 * is attached to a window. A click either toggles playback, when the prepared player already holds
 * an equal context, or rebuilds the context and posts a RequestPlayEvent, possibly after an adult
 * verification dialog. The lock flag, the preparing flag and the optional track id filter are
 * state shared by the click handler and update().
 */
package com.valrelor.beat.widgets;


import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.api.model.Album;
import com.valrelor.beat.api.model.Mix;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.helpers.PlayerServiceHelper;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.IBeatPlayable;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.impl.RemotePlayableTrack;
import com.valrelor.beat.services.impl.context.MixPlayContext;
import com.valrelor.beat.services.impl.context.RemoteAlbumPlayContext;
import com.valrelor.beat.services.impl.context.RemoteTrackPlayContext;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;

public class PlayPauseButton extends FrameLayout {
    /**
     * This is the context that clicks play or toggle, and incoming events are compared with it
     * using equals. While it is null the button shows play, and clicks only log an error.
     */
    IBeatPlayContext playContext = null;
    private Animation rotateAnim;
    private ImageView controlButton, gradation;

    private int playButtonResId;
    /**
     * Icons are cached through weak references so they can be reclaimed; each lookup reloads from
     * the resource id once a reference has been cleared.
     */
    private WeakReference<Drawable> playButtonDrawableRef;
    private int pauseButtonResId;
    private WeakReference<Drawable> pauseButtonDrawableRef;
    private int lockedButtonResId;
    private WeakReference<Drawable> lockedButtonDrawableRef;

    private ProgressBar progressBar;
    /**
     * True while the sync host is waiting: a spinner replaces the control and clicks are ignored.
     * It is cleared by the end-of-wait event or by the next update().
     */
    boolean preparing;

    String trackId = null;
    /**
     * With updateByTrack set, a MixPlayContext counts as playing only when the service's current
     * playable has trackId, so the button stands for one track within a mix.
     */
    boolean updateByTrack = false;
    /**
     * When true, play() sends a MixPlayContext as given instead of rebuilding it from the stored
     * shuffle setting.
     */
    private boolean forcePlay = false;
    private boolean useAnimation = true;

    boolean isLockedTrack = false;
    private boolean needParentalAdvisory;

    public PlayPauseButton(Context context) {
        this(context, null);
    }

    public PlayPauseButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayPauseButton(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Styled attributes choose the three icons and whether the rotating gradient runs; the
        // defaults are built-in drawables and true.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.PlayPauseButton);
        playButtonResId = a.getResourceId(R.styleable.PlayPauseButton_ppb_playButton, R.drawable.btn_play);
        pauseButtonResId = a.getResourceId(R.styleable.PlayPauseButton_ppb_pauseButton, R.drawable.btn_pause);
        lockedButtonResId = a.getResourceId(R.styleable.PlayPauseButton_ppb_lockedButton, R.drawable.btn_tr_lock_small_orange);
        useAnimation = a.getBoolean(R.styleable.PlayPauseButton_ppb_useAnimation, true);
        // Empty references make the first lookup of each icon load it from resources.
        playButtonDrawableRef = new WeakReference<Drawable>(null);
        pauseButtonDrawableRef = new WeakReference<Drawable>(null);
        lockedButtonDrawableRef = new WeakReference<Drawable>(null);
        a.recycle();

        // Both child images are built from the same attrs and defStyle as this view, so they read
        // the same XML attributes.
        controlButton = new ImageView(context, attrs, defStyle);
        controlButton.setImageResource(playButtonResId);
        controlButton.setOnClickListener(defaultPlayPauseListener);
        controlButton.setId(R.id.btn_playpause_control);

        gradation = new ImageView(context, attrs, defStyle);
        gradation.setImageResource(R.drawable.btn_pause_gradient);
        gradation.setVisibility(View.GONE);

        // The gradient is added second so the FrameLayout draws it on top of the control image.
        addView(controlButton);
        addView(gradation);

        // The rotation is loaded once and reused by every update that shows pause; the linear
        // interpolator keeps the spin speed constant across repeats.
        rotateAnim = AnimationUtils.loadAnimation(getContext(), R.anim.rotate);
        rotateAnim.setInterpolator(new LinearInterpolator());

        preparing = false;
        isLockedTrack = false;
    }

    public void setNeedParentalAdvisory(boolean needParentalAdvisory) {
        this.needParentalAdvisory = needParentalAdvisory;
    }

    public final void overWriteListener(OnClickListener onclickListener) {
        controlButton.setOnClickListener(onclickListener);
    }

    private View.OnClickListener defaultPlayPauseListener = new View.OnClickListener() {
        @Override
        public final void onClick(View v) {
            // This flag is set on every click, even when none of the branches below does anything.
            BeatApp.isMusicExplicitPlay = true;
            // Order matters: a locked track, a missing context or a pending sync wait each stop
            // the click before the service is contacted.
            if (isLockedTrack) {
                Log.i("beat.ppbutton", "track is unavailable");
            } else if (playContext == null) {
                Log.e("beat.ppbutton", "playContext == null");
            } else if (!preparing) {
                BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceAdapter() {
                    @Override
                    public void onConnectedExpress(IBeatPlayerService playerService) throws RemoteException {
                        // A null service means there is no connection yet, so play() is queued to
                        // run after connecting instead of being dropped.
                        if (playerService == null) {
                            BeatApp.getInstance().addAfterPlayerConnected(new Runnable() {
                                @Override
                                public void run() {
                                    play();
                                }
                            });
                        } else if (playerService.isPlayerPrepared() && playContext.equals(playerService.getPlayContext())) {
                            // A track-bound mix button toggles only when the current playable is
                            // its own track; otherwise it requests the mix afresh through play().
                            if (playContext instanceof MixPlayContext && updateByTrack) {
                                IBeatPlayable currentPlayable = playerService.getCurrentPlayable();
                                if (currentPlayable != null && currentPlayable.getTrackId() != null && currentPlayable.getTrackId().equals(trackId)) {
                                    togglePlay();
                                } else {
                                    play();
                                }
                            } else {
                                togglePlay();
                            }
                        } else {
                            // For a mix, a MixPlayRequestedEvent with the mix id and this button's
                            // trackId is posted before the play request.
                            if (playContext instanceof MixPlayContext) {
                                EventBus.getDefault().post(new Events.MixPlayRequestedEvent(((MixPlayContext) playContext).mix.getId(), trackId, true));
                            }
                            play();
                        }
                    }
                });
            }
        }
    };

    /**
     * Replaces playContext with a fresh copy whose shuffle and start follow the stored per-mix or
     * per-album setting, then requests playback. With shuffle on, the copy gets setStartsWith(-1)
     * and shuffles; otherwise it gets setStartsWith(0) in order. Other context types are sent
     * unchanged, and so are mix contexts when forcePlay is set.
     */
    protected final void play() {
        if (playContext instanceof MixPlayContext) {
            if (!this.forcePlay) {
                MixPlayContext riContext = (MixPlayContext) playContext;
                MixContent mix = riContext.mix;
                if (Mix.isPlayShuffleEnabled(mix.getId())) {
                    // The field is reassigned, so later equals checks in the event handlers
                    // compare against the context that was actually sent.
                    playContext = new MixPlayContext(riContext.mix, riContext.getPlayableIds(), 0);
                    playContext.setStartsWith(-1);
                    playContext.setShuffle(true, false);
                } else {
                    playContext = new MixPlayContext(riContext.mix, riContext.getPlayableIds(), 0);
                    playContext.setStartsWith(0);
                    playContext.setShuffle(false, false);
                }
            }
        } else if (playContext instanceof RemoteAlbumPlayContext) {
            RemoteAlbumPlayContext rContext = (RemoteAlbumPlayContext) playContext;
            boolean shuffled = Album.loadShuffleEnabled(rContext.getContextId());
            if (shuffled) {
                playContext = new RemoteAlbumPlayContext(rContext);
                playContext.setStartsWith(-1);
                playContext.setShuffle(true, false);
            } else {
                playContext = new RemoteAlbumPlayContext(rContext);
                playContext.setStartsWith(0);
                playContext.setShuffle(false, false);
            }
        }

        // Non-global builds put parental-advisory content behind adult verification when
        // UserService requires it. The dialog's host must be a BeatActivity, or the cast throws.
        // Cancelling requests nothing.
        if (!BeatPreference.isGlobalVersion() && needParentalAdvisory && UserService.needVerification()) {
            if (getContext() == null) {
                return;
            }

            new AdultVerifyDialog() {
                @Override
                public void onSuccess() {
                    // playContext is read at the moment the dialog succeeds, so it sends whatever
                    // context the button holds by then.
                    EventBus.getDefault().post(new Events.RequestPlayEvent(playContext));
                }

                @Override
                public void onCancel() {

                }
            }.showDialog((BeatActivity) getContext());
        } else {
            EventBus.getDefault().post(new Events.RequestPlayEvent(playContext));
        }
    }

    /**
     * It carries no context and reads no fields, so it does not depend on which button was
     * clicked.
     */
    protected static void togglePlay() {
        EventBus.getDefault().post(new Events.PlayerControlEvent(0));
    }

    /**
     * An unavailable track only locks the button and keeps the previous playContext. An available
     * one gets a single-track remote context with forcePlay off and parental advisory taken from
     * the track.
     */
    public void setTrackContent(TrackContent trackContent) {
        if (!trackContent.isAvailable()) {
            setLockedState();
        } else {
            RemotePlayableTrack playable = new RemotePlayableTrack(trackContent);
            RemoteTrackPlayContext playContext = new RemoteTrackPlayContext(trackContent.getId(), playable.getPlayableId());
            setPlayContext(playContext, false, trackContent.isParentalAdvisory());
        }
    }

    /**
     * The lock stays until the next setPlayContext call. While locked, update() returns early, so
     * play-state events cannot replace the lock icon.
     */
    public void setLockedState() {
        isLockedTrack = true;
        Drawable drawable = lockedButtonDrawableRef.get();
        if (drawable == null) {
            drawable = ContextCompat.getDrawable(getContext(), lockedButtonResId);
            lockedButtonDrawableRef = new WeakReference<Drawable>(drawable);
        }
        // Comparing drawables avoids a redundant set and redraw when the cached icon is already
        // showing.
        if (controlButton.getDrawable() != drawable) {
            controlButton.setImageDrawable(drawable);
            postInvalidate();
        }
    }

    public void setPlayContext(IBeatPlayContext playContext) {
        setPlayContext(playContext, false, false);
    }

    public void setPlayContext(IBeatPlayContext playContext, boolean needParentalAdvisory) {
        setPlayContext(playContext, false, needParentalAdvisory);
    }

    /**
     * Stores the context and options, then sets the starting icon from the service. The button
     * shows pause only if the service reports this context's class and id as playing; a
     * track-bound mix also needs the current playable to have trackId. The callback reads the
     * field, not the argument, so a context set before it runs wins.
     */
    public void setPlayContext(IBeatPlayContext playContext, boolean forcePlay, boolean needParentalAdvisory) {
        // After construction this is the only place that clears the lock; the other overloads
        // delegate here.
        isLockedTrack = false;
        this.playContext = playContext;
        this.forcePlay = forcePlay;
        this.needParentalAdvisory = needParentalAdvisory;
        BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {

            @Override
            public final void onConnected(IBeatPlayerService playerService) {
                try {
                    if (PlayPauseButton.this.playContext == null) {
                        update(false);
                        return;
                    }
                    String ctx = null;
                    // A context without an id is always shown as not playing.
                    if (PlayPauseButton.this.playContext.getContextId() != null) {
                        ctx = PlayPauseButton.this.playContext.getContextId().toString();
                    }
                    // The service matches on the class name string and id string, not on equals as
                    // the event handler does.
                    if (ctx != null && playerService.isPlayingContext(PlayPauseButton.this.playContext.getClass().toString(), ctx)) {
                        if (PlayPauseButton.this.playContext instanceof MixPlayContext && updateByTrack) {
                            IBeatPlayable playable = playerService.getCurrentPlayable();
                            update(playable != null && playable.getTrackId() != null && playable.getTrackId().equals(trackId) && playerService.isPlaying());
                        } else {
                            update(playerService.isPlaying());
                        }
                    } else {
                        update(false);
                    }
                } catch (RemoteException e) {
                    // A remote failure is only logged and leaves the icon unchanged.
                    Log.e("beat.ppbutton", "Cannot get PlayerService", e);
                }
            }

        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Sticky registration delivers the last posted event of each subscribed type at once, so a
        // newly attached button picks up the current state.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering on detach stops events from reaching a view that is no longer in a window.
        EventBus.getDefault().unregister(this);
    }

    public void onEventMainThread(Events.PlayStateChangeEvent event) {
        // Events for any other context reset this button to play, so only the button whose context
        // equals the event's shows pause.
        if (playContext != null && playContext.equals(event.getPlayContext())) {
            if (playContext instanceof MixPlayContext && updateByTrack) {
                // The current playable is fetched synchronously here to apply the track filter.
                IBeatPlayable playable = PlayerServiceHelper.getCurrentPlayableSync();
                update(playable != null && playable.getTrackId() != null && playable.getTrackId().equals(trackId) && event.isPlaying());
            } else {
                update(event.isPlaying());
            }
        } else {
            update(false);
        }
    }

    public void onEventMainThread(Events.SyncPlayHostWaitStatus event) {
        // Events for other contexts are ignored. The spinner is created once and reused, and the
        // parent check keeps it from being added twice.
        if (playContext != null && playContext.equals(event.getPlayContext())) {
            if (event.isStartWaiting()) {
                preparing = true;
                if (progressBar == null) {
                    progressBar = new ProgressBar(getContext(), null, android.R.attr.progressBarStyleLarge);
                }
                controlButton.setVisibility(View.GONE);
                if (progressBar.getParent() == null) {
                    addView(progressBar);
                }
            } else {
                preparing = false;
                controlButton.setVisibility(View.VISIBLE);
                if (progressBar != null) {
                    removeView(progressBar);
                }
            }
        }
    }

    /**
     * Does nothing while locked and clears any pending wait spinner. It then shows pause with the
     * spinning gradient, if animations are enabled, or play with the gradient hidden and stopped.
     */
    final void update(boolean isPlaying) {
        if (isLockedTrack) {
            return;
        }

        if (preparing) {
            preparing = false;
            controlButton.setVisibility(View.VISIBLE);
            if (progressBar != null) {
                removeView(progressBar);
            }
        }
        Drawable drawable;
        if (isPlaying) {
            drawable = pauseButtonDrawableRef.get();
            if (drawable == null) {
                //noinspection deprecation
                drawable = getResources().getDrawable(pauseButtonResId);
                pauseButtonDrawableRef = new WeakReference<Drawable>(drawable);
            }
            // With useAnimation off the gradient is never shown, because it starts hidden.
            if (useAnimation) {
                gradation.setVisibility(View.VISIBLE);
                gradation.startAnimation(rotateAnim);
            }
        } else {
            drawable = playButtonDrawableRef.get();
            if (drawable == null) {
                drawable = ContextCompat.getDrawable(getContext(), playButtonResId);
                playButtonDrawableRef = new WeakReference<Drawable>(drawable);
            }
            gradation.setVisibility(View.GONE);
            gradation.clearAnimation();
        }
        if (controlButton.getDrawable() != drawable) {
            controlButton.setImageDrawable(drawable);
            postInvalidate();
        }
    }

    /**
     * Takes effect only at the next setPlayContext or event; the current icon is not refreshed
     * here.
     */
    public void setUpdateByTrack(String trackId, boolean updateByTrack) {
        this.trackId = trackId;
        this.updateByTrack = updateByTrack;
    }

    public void setPlayIndex(int playIndex) {
        // intentionally does nothing
    }

}
