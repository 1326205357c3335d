/*
 * Shows a floating play head made of a ProgressCoverView cover, a play button, a start background
 * and a touch-feedback overlay, all handed the same inset origin by a FlatLayoutHandler. setupView
 * must run before layout or any setter, because those use the child views it looks up. setPlaying
 * switches the button and background visibility and resumes, pauses or stops the cover.
 * setPlayContext(null) shows the idle state and then tries to recover something to show: the
 * player service's current context, else the latest radio channel for a signed-in user with a
 * radio session, else the first entry of the track play log. A generation counter drops results
 * from any recovery that a later setPlayContext call has superseded.
 */
package com.valrelor.beat.widgets.playhead;

import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.api.services.UserService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.home.HomeActivity;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.provider.resolvers.TrackResolver;
import com.valrelor.beat.provider.resolvers.UserResolver;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.IBeatPlayable;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.impl.RemotePlayableTrack;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.valrelor.beat.services.impl.context.RemoteListPlayContext;
import com.valrelor.beat.utils.LayoutUtil.FlatLayoutHandler;
import com.valrelor.beat.utils.ScreenUtil;

import java.util.ArrayList;
import java.util.List;

public class FloatingPlayingView extends FrameLayout {
    /**
     * Looked up by setupView; it must be a ProgressCoverView, or the cast there throws
     * ClassCastException.
     */
    private ProgressCoverView coverView;
    private View btnPlay;
    private View bgPlay;
    /**
     * Null means idle. setPlaying, setSelected and the recovery chain all read it to choose
     * between the paused and stopped appearance.
     */
    IBeatPlayContext playContext;
    /**
     * Incremented on every setPlayContext call. Each asynchronous callback compares it with the
     * value captured when its chain started and stops if the two differ.
     */
    private int recoveryGeneration;

    public FloatingPlayingView(Context context) {
        this(context, null);
    }

    public FloatingPlayingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FloatingPlayingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    View touchFeedback;

    private FlatLayoutHandler layoutHandler = new FlatLayoutHandler(this){
        @Override
        public void layout(int l, int t, int r, int b, int w, int h) {
            // Every child is passed the same left/top, one toPx(1f) inside the bounds, so the four
            // children stack on one origin.
            int left = l+ScreenUtil.toPx(1.f);
            int top = t+ScreenUtil.toPx(1.f);
            layoutSpecific(coverView, left, top);
            layoutSpecific(btnPlay, left, top);
            layoutSpecific(bgPlay, left, top);
            layoutSpecific(touchFeedback, left, top);
        }
    };

    public void setupView(){
        coverView = (ProgressCoverView) findViewById(R.id.playhead_handle);

        btnPlay = findViewById(R.id.playhead_btn_play);
        bgPlay = findViewById(R.id.playhead_bg_beat_start);
        touchFeedback = findViewById(R.id.playhead_fg);

        // Starts in the idle look, with both the button and the start background shown.
        btnPlay.setVisibility(View.VISIBLE);
        bgPlay.setVisibility(View.VISIBLE);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // super.onLayout is not called, so child positions come only from layoutHandler and not
        // from FrameLayout's own gravity rules.
        layoutHandler.setLayoutBounds(l, t, r, b);
        layoutHandler.onLayout();
    }

    public void setPlaying(boolean isPlaying) {
        if(isPlaying){
            btnPlay.setVisibility(View.GONE);
            btnPlay.setSelected(false);
            // Uses a local copy of the field so the pending-callback check and the listener both
            // refer to the same cover instance.
            ProgressCoverView coverView = this.coverView;
            // cancel any pending cover progress update
            if (coverView.runnable != null) {
                coverView.handler.removeCallbacks(coverView.runnable);
            }
            // The cover is handed to a ProgressCoverConnectionListener once the player service is
            // requested, after any pending runnable has been removed above.
            BeatApp.getInstance().getPlayerService(new ProgressCoverConnectionListener(coverView));

            btnPlay.setVisibility(View.GONE);
            bgPlay.setVisibility(View.GONE);
        } else {
            // When not playing, a known context shows a selected button and pauses the cover. With
            // no context, the button is unselected, the start background is shown and the cover is
            // stopped.
            if(playContext != null) {
                btnPlay.setVisibility(View.VISIBLE);
                btnPlay.setSelected(true);
                this.coverView.pauseAction();
            } else {
                btnPlay.setVisibility(View.VISIBLE);
                btnPlay.setSelected(false);
                bgPlay.setVisibility(View.VISIBLE);
                this.coverView.stopAction();
            }
        }
    }

    public void setPlayContext(IBeatPlayContext playContext) {
        // The increment comes first, so any callback still pending from an earlier call sees a
        // different generation and returns.
        final int generation = ++recoveryGeneration;
        this.playContext = playContext;
        if(playContext!= null) {

            // A non-null context only hides the start background; the button keeps whatever
            // visibility it already has.
            bgPlay.setVisibility(View.GONE);
        }
        else {
            bgPlay.setVisibility(View.VISIBLE);
            btnPlay.setVisibility(View.VISIBLE);
            // The current user is read once here, and every later callback in the chain uses this
            // snapshot.
            final UserContent currentUser = UserResolver.i(BeatApp.getInstance()).getCurrentUser();
            BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceListener() {
                @Override
                public void onConnected(IBeatPlayerService playerService) {
                    // Stops if setPlayContext was called again before the service connected.
                    if (generation != recoveryGeneration) return;
                    // With no service there is nothing to restore, so the idle state stays as set
                    // above.
                    if(playerService == null){
                        FloatingPlayingView.this.playContext = null;
                        return ;
                    }

                    try {
                        // The saved play state is restored before the context is read, so a
                        // context saved earlier can be returned here.
                        playerService.restorePlayState();
                        IBeatPlayContext playingContext = playerService.getPlayContext();
                        // 비틀에서 수행되어 있는게 없으면 계속 진행한다.
                        if(playingContext == null) {
                            // The radio and play-log lookups need a user id; without one the view
                            // simply stays idle.
                            if (currentUser != null && !TextUtils.isEmpty(currentUser.getUserId())) {
                                // Step one of the chain: fetch the radio session id. On success
                                // the result is cast to String.
                                BeatApp.getInstance().then(new RadioService(getContext()).getRadioSessionId(), new CompleteCallback() {
                                    @Override
                                    protected void onSuccess(Object result) {
                                        if (generation != recoveryGeneration) return;
                                        final String sessionId = (String) result;
                                        // An empty session id ends the chain in the idle state,
                                        // without trying the track play log.
                                        if (!TextUtils.isEmpty(sessionId)) {
                                            // Step two: fetch the user's channel logs. A failure
                                            // here falls back to the track play log.
                                            BeatApp.getInstance().then(new UserService(BeatApp.getInstance()).getPlayChannelLogs(currentUser.getUserId()), new CompleteCallback() {
                                                @Override
                                                protected void onSuccess(Object result) {
                                                    if (generation != recoveryGeneration) return;
                                                    List<RadioChannel> channels = (List<RadioChannel>) result;
                                                    // Only the first channel is used. An empty or null
                                                    // list leaves playContext null, as assigned at
                                                    // entry, and does not try the track log.
                                                    if (channels != null && channels.size() > 0) {
                                                        RadioChannel channel = channels.get(0);
                                                        // Passing a non-null context re-enters
                                                        // setPlayContext, which bumps the generation and
                                                        // hides the start background. No playable is set, so
                                                        // the cover is unchanged.
                                                        setPlayContext(new RadioPlayContext(channel, sessionId, channel.getCuratedBy()));
                                                    }
                                                }

                                                // Fallback when the channel logs fail: look up the
                                                // track play log, requested with arguments 0 and 20.
                                                @Override
                                                protected void onError(Throwable exception) {

                                                    TrackResolver.i(getContext()).getPlayLogs(currentUser.getUserId(), 0, 20, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                                                        @Override
                                                        public void onSuccess(Object data) {
                                                            if (generation != recoveryGeneration) return;
                                                            Pair<Integer, List<TrackContent>> result = (Pair<Integer, List<TrackContent>>) data;
                                                            // The list must be non-empty and its first entry
                                                            // non-null, because that entry becomes the starting
                                                            // track.
                                                            if (result != null && result.second != null && result.second.size() > 0
                                                                    && result.second.get(0) != null) {
                                                                List<TrackContent> tracks = result.second;
                                                                // Every track id is collected in log order to form
                                                                // the play list.
                                                                List<String> stringList = new ArrayList<String>();
                                                                for (TrackContent trackContent : tracks) {
                                                                    stringList.add(trackContent.getId());
                                                                }
                                                                TrackContent firstTrack = tracks.get(0);
                                                                // For example, tracks a, b and c give
                                                                // RemoteListPlayContext("a", [a, b, c], 0), and the
                                                                // cover then shows track a. The context is set
                                                                // before the playable, and this setPlayContext call
                                                                // bumps the generation as well.
                                                                setPlayContext(new RemoteListPlayContext(firstTrack.getId(), stringList, 0));
                                                                setPlayable(new RemotePlayableTrack(firstTrack));
                                                            } else {
                                                                // An empty play log leaves the view idle.
                                                                FloatingPlayingView.this.playContext = null;
                                                            }
                                                        }

                                                        @Override
                                                        public void onError(Throwable e) {
                                                            // A failed play-log lookup also leaves the view
                                                            // idle, unless a newer call has already taken over.
                                                            if (generation != recoveryGeneration) return;
                                                            FloatingPlayingView.this.playContext = null;
                                                        }
                                                    });
                                                }
                                            });
                                        } else {
                                            FloatingPlayingView.this.playContext = null;
                                        }
                                    }

                                    // If the session id itself cannot be fetched, the chain goes
                                    // straight to the track play log and skips the channel logs.
                                    @Override
                                    protected void onError(Throwable exception) {

                                        TrackResolver.i(getContext()).getPlayLogs(currentUser.getUserId(), 0, 20, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                                            @Override
                                            public void onSuccess(Object data) {
                                                // Same handling as the track-log fallback above.
                                                if (generation != recoveryGeneration) return;
                                                Pair<Integer, List<TrackContent>> result = (Pair<Integer, List<TrackContent>>) data;
                                                if (result != null && result.second != null && result.second.size() > 0
                                                        && result.second.get(0) != null) {
                                                    List<TrackContent> tracks = result.second;
                                                    List<String> stringList = new ArrayList<String>();
                                                    for (TrackContent trackContent : tracks) {
                                                        stringList.add(trackContent.getId());
                                                    }
                                                    TrackContent firstTrack = tracks.get(0);
                                                    setPlayContext(new RemoteListPlayContext(firstTrack.getId(), stringList, 0));
                                                    setPlayable(new RemotePlayableTrack(firstTrack));
                                                } else {
                                                    FloatingPlayingView.this.playContext = null;
                                                }
                                            }

                                            @Override
                                            public void onError(Throwable e) {
                                                if (generation != recoveryGeneration) return;
                                                FloatingPlayingView.this.playContext = null;
                                            }
                                        });
                                    }
                                });
                            } else {
                                // With no signed-in user, nothing can be recovered.
                                FloatingPlayingView.this.playContext = null;
                            }
                        } else {
                            // The service already has a context, so it is applied directly.
                            // Because it is non-null, no further recovery runs, and the current
                            // playable supplies the cover.
                            setPlayContext(playerService.getPlayContext());
                            setPlayable(playerService.getCurrentPlayable());
                        }
                    } catch (RemoteException e) {
                        e.printStackTrace();
                        if (currentUser != null && !TextUtils.isEmpty(currentUser.getUserId())) {
                            // Same chain as above: session id, then channel logs, with the track
                            // play log as the fallback when either request fails.
                            BeatApp.getInstance().then(new RadioService(getContext()).getRadioSessionId(), new CompleteCallback() {
                                @Override
                                protected void onSuccess(Object result) {
                                    if (generation != recoveryGeneration) return;
                                    final String sessionId = (String) result;
                                    if (!TextUtils.isEmpty(sessionId)) {
                                        BeatApp.getInstance().then(new UserService(BeatApp.getInstance()).getPlayChannelLogs(currentUser.getUserId()), new CompleteCallback() {
                                            @Override
                                            protected void onSuccess(Object result) {
                                                if (generation != recoveryGeneration) return;
                                                List<RadioChannel> channels = (List<RadioChannel>) result;
                                                // Only the first channel is taken; an empty list
                                                // leaves the view idle.
                                                if (channels != null && channels.size() > 0) {
                                                    RadioChannel channel = channels.get(0);
                                                    setPlayContext(new RadioPlayContext(channel, sessionId, channel.getCuratedBy()));
                                                }
                                            }

                                            @Override
                                            protected void onError(Throwable exception) {

                                                // Track play-log fallback after the channel logs
                                                // fail, handled exactly as above.
                                                TrackResolver.i(getContext()).getPlayLogs(currentUser.getUserId(), 0, 20, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                                                    @Override
                                                    public void onSuccess(Object data) {
                                                        if (generation != recoveryGeneration) return;
                                                        Pair<Integer, List<TrackContent>> result = (Pair<Integer, List<TrackContent>>) data;
                                                        if (result != null && result.second != null && result.second.size() > 0
                                                                && result.second.get(0) != null) {
                                                            List<TrackContent> tracks = result.second;
                                                            List<String> stringList = new ArrayList<String>();
                                                            for (TrackContent trackContent : tracks) {
                                                                stringList.add(trackContent.getId());
                                                            }
                                                            TrackContent firstTrack = tracks.get(0);
                                                            setPlayContext(new RemoteListPlayContext(firstTrack.getId(), stringList, 0));
                                                            setPlayable(new RemotePlayableTrack(firstTrack));
                                                        } else {
                                                            FloatingPlayingView.this.playContext = null;
                                                        }
                                                    }

                                                    @Override
                                                    public void onError(Throwable e) {
                                                        if (generation != recoveryGeneration) return;
                                                        FloatingPlayingView.this.playContext = null;
                                                    }
                                                });
                                            }
                                        });
                                    } else {
                                        // An empty session id leaves the view idle.
                                        FloatingPlayingView.this.playContext = null;
                                    }
                                }

                                @Override
                                protected void onError(Throwable exception) {

                                    // Track play-log fallback after the session id request fails.
                                    TrackResolver.i(getContext()).getPlayLogs(currentUser.getUserId(), 0, 20, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                                        @Override
                                        public void onSuccess(Object data) {
                                            if (generation != recoveryGeneration) return;
                                            Pair<Integer, List<TrackContent>> result = (Pair<Integer, List<TrackContent>>) data;
                                            if (result != null && result.second != null && result.second.size() > 0
                                                    && result.second.get(0) != null) {
                                                List<TrackContent> tracks = result.second;
                                                List<String> stringList = new ArrayList<String>();
                                                for (TrackContent trackContent : tracks) {
                                                    stringList.add(trackContent.getId());
                                                }
                                                TrackContent firstTrack = tracks.get(0);
                                                setPlayContext(new RemoteListPlayContext(firstTrack.getId(), stringList, 0));
                                                setPlayable(new RemotePlayableTrack(firstTrack));
                                            } else {
                                                FloatingPlayingView.this.playContext = null;
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            if (generation != recoveryGeneration) return;
                                            FloatingPlayingView.this.playContext = null;
                                        }
                                    });
                                }
                            });
                        } else {
                            // With no signed-in user, the exception path also ends idle.
                            FloatingPlayingView.this.playContext = null;
                        }
                    }

                }
            });        }
    }

    public static Intent getDefaultPlayChannelIntent(Context context) {
        // The id string passed depends on BeatPreference.isGlobalVersion(), followed by 0, null
        // and RadioPlayContext.InitiatedBy.USER.
        return HomeActivity.getIntentWithPlayRadio(context, Integer.toString(BeatPreference.isGlobalVersion() ? 124 : 150), 0, null, RadioPlayContext.InitiatedBy.USER);
    }


    /**
     * Gets the view's width or height
     *
     * @param width
     *            <code>true</code> to get the width<br>
     *            <code>false</code> to get the height
     */
    private static float getViewSize(View view, boolean width) {
        // Returns the measured size, so the result is 0 before the first measure pass.
        return width ? view.getMeasuredWidth() : view.getMeasuredHeight();
    }

    /**
     * Determine if {@link MotionEvent} is a touch on this view
     */
    boolean touchEventOccurredOnView(MotionEvent event) {

        // The rect sits in the parent's coordinates, from getLeft and getTop, so the event must be
        // in the parent's coordinates too; an event local to this view would be off by left and
        // top.
        RectF r = new RectF();

        // 1. x-coordinates:
        r.left = getLeft();
        r.right = r.left + getViewSize(this, true);

        // 2. y-coordinates:
        r.top = getTop();
        // RectF.contains includes the left and top edges but excludes the right and bottom. For
        // example, left 50 and width 100 accept x from 50 up to, but not including, 150. An
        // unmeasured view gives an empty rect and so never matches.
        r.bottom = r.top + getViewSize(this, false);

        // 3. Compare with event position:
        return r.contains(event.getX(), event.getY());

    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // The button's selected state ignores the argument and follows only whether a play context
        // is set.
        btnPlay.setSelected(this.playContext!=null);
    }

    public void setUnPressed() {
        // Clears only the pressed state of the feedback overlay; nothing else changes.
        touchFeedback.setPressed(false);
    }

    public void setPlayable(IBeatPlayable playable) {
        // The cover applies its own same-URL check, and a null playable restores the default
        // cover.
        this.coverView.setCoverImage(playable);
        // The start background is shown only when there is no playable.
        this.bgPlay.setVisibility(playable == null ? View.VISIBLE : View.GONE);
    }
}
