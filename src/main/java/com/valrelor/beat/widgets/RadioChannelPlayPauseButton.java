/*
 * Shows a lock, play or pause icon for one track of a radio channel, and starts or controls radio
 * playback when clicked. setRadioChannelAndTrack binds the row and sets the first icon. While the
 * view is attached, onEventMainThread keeps the icon in step with play-state events, and
 * isSameTrackPlayOnRadio decides whether the player is already on this track.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.RadioStream;
import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.helpers.beans.RadioChannelPlayParameters;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.impl.context.RadioPlayContext;

import de.greenrobot.event.EventBus;

public class RadioChannelPlayPauseButton extends ImageView {

    /**
     * -1 means unbound; clicks and play or pause icons need a channel id of 0 or more and a
     * non-empty trackId.
     */
    private int channelId = -1;
    private String trackId;
    private RadioHelper.RadioPlayRequestCallback callback;
    /**
     * Set from the track's availability; a locked track always shows the lock icon and ignores
     * clicks.
     */
    private boolean isLockedTrack = false;

    public RadioChannelPlayPauseButton(Context context) {
        super(context);
        init();
    }

    public RadioChannelPlayPauseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RadioChannelPlayPauseButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (channelId < 0 || TextUtils.isEmpty(trackId) || isLockedTrack)
                    return;
                // A click is dropped while the bound callback reports a request in progress, so
                // repeated taps do not start several plays.
                if (callback != null && callback.isOnRequest()) return;

                BeatApp.isMusicExplicitPlay = true;

                // The bound values are captured now, so a row rebound before the player service
                // answers still plays the track that was clicked.
                final int clickedChannelId = channelId;
                final String clickedTrackId = trackId;
                final RadioHelper.RadioPlayRequestCallback clickedCallback = callback;

                BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceAdapter() {
                    @Override
                    public void onConnectedExpress(IBeatPlayerService playerService) throws RemoteException {
                        // With no service yet, the play request is queued to run once the player
                        // connects.
                        if (null == playerService) {

                            BeatApp.getInstance().addAfterPlayerConnected(new Runnable() {
                                @Override
                                public void run() {
                                    RadioChannelPlayParameters parameters = new RadioChannelPlayParameters(clickedChannelId, clickedTrackId, -1, null, true, null, true, false);

                                    RadioHelper.playRadioWithoutUi(parameters, true, clickedCallback);
                                }
                            });

                        } else if (playerService.isPlayerPrepared() && isSameTrackPlayOnRadio(playerService.getPlayContext())) {
                            // This radio track is already prepared, so a control event is posted
                            // instead of starting the stream again.
                            EventBus.getDefault().post(new Events.PlayerControlEvent(0));
                        } else {
                            RadioChannelPlayParameters parameters = new RadioChannelPlayParameters(clickedChannelId, clickedTrackId, -1, null, true, null, true, false);

                            RadioHelper.playRadioWithoutUi(parameters, true, clickedCallback);
                        }
                    }

                });

            }
        });
    }

    public void setRadioChannelAndTrack(int channelId, TrackContent trackContent, RadioHelper.RadioPlayRequestCallback callback) {

        // trackContent must be non-null, since it is read before anything else.
        isLockedTrack = !trackContent.isAvailable();

        this.channelId = channelId;
        this.trackId = trackContent.getId();
        this.callback = callback;

        // A locked track gets its icon at once, with no player service lookup.
        if(isLockedTrack) {
            setImageResource(R.drawable.btn_tr_lock_small_orange);
        } else {
            final RadioChannelPlayPauseButton that = this;
            final String requestedTrackId = this.trackId;

            BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceAdapter() {
                @Override
                public void onConnectedExpress(IBeatPlayerService playerService) throws RemoteException {
                    // A late answer for a row that has since been rebound is ignored.
                    if(that.isLockedTrack || !TextUtils.equals(requestedTrackId, that.trackId)) return;

                    // Without a service the button shows play; pause appears only when this exact
                    // track is prepared and playing.
                    if(null == playerService) {
                        that.setImageResource(R.drawable.btn_play_orange);
                    } else if(playerService.isPlayerPrepared() && isSameTrackPlayOnRadio(playerService.getPlayContext())) {
                        if(playerService.isPlaying()) {
                            that.setImageResource(R.drawable.btn_pause_orange);
                        } else {
                            that.setImageResource(R.drawable.btn_play_orange);
                        }
                    } else {
                        that.setImageResource(R.drawable.btn_play_orange);
                    }
                }
            });
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is paired with unregister in onDetachedFromWindow, so only attached buttons
        // receive play-state events.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Called by EventBus on the main thread; the icon follows the event's play context and state
     * instead of querying the service.
     */
    public void onEventMainThread(Events.PlayStateChangeEvent event) {
        if(isLockedTrack) {
            setImageResource(R.drawable.btn_tr_lock_small_orange);
        } else if (channelId < 0 || TextUtils.isEmpty(trackId)) {
            setImageResource(R.drawable.btn_play_orange);
        } else {
            if(isSameTrackPlayOnRadio(event.getPlayContext())) {
                setImageResource(event.isPlaying() ? R.drawable.btn_pause_orange : R.drawable.btn_play_orange);
            } else {
                setImageResource(R.drawable.btn_play_orange);
            }
        }
    }

    /**
     * True only when the context is a RadioPlayContext whose current stream is a RadioStream with
     * the bound track id; any other context, including null, gives false.
     */
    private boolean isSameTrackPlayOnRadio(IBeatPlayContext playContext) {
        if(playContext instanceof RadioPlayContext) {
            RadioPlayContext radioPlayContext = (RadioPlayContext)playContext;
            if(radioPlayContext.currentStream instanceof RadioStream) {
                RadioStream radioStream = (RadioStream)radioPlayContext.currentStream;
                if(radioStream.getTrackId().equals(trackId)) {
                    return true;
                }
            }
        }

        return false;
    }
}
