package com.valrelor.beat.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.widget.SeekBar;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.services.IBeatPlayerService;

/**
 * Progress of the playing track. While started it reads the player position twice a second; a
 * drag by the user seeks the player.
 */
public class TrackProgressBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {

    private static final long UPDATE_INTERVAL = 500L;

    private boolean started;
    private boolean tracking;

    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceAdapter() {
                @Override
                public void onConnectedExpress(IBeatPlayerService playerService) throws RemoteException {
                    if (playerService == null || tracking) {
                        return;
                    }
                    long duration = playerService.getDuration();
                    long position = playerService.getPosition();
                    setMax((int) Math.max(0, duration));
                    setProgress((int) Math.max(0, Math.min(position, duration)));
                }
            });
            postDelayed(this, UPDATE_INTERVAL);
        }
    };

    public TrackProgressBar(Context context) {
        this(context, null);
    }

    public TrackProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnSeekBarChangeListener(this);
    }

    public void start() {
        started = true;
        removeCallbacks(updateRunnable);
        post(updateRunnable);
    }

    public void stop() {
        started = false;
        removeCallbacks(updateRunnable);
    }

    public void showThumb() {
        Drawable thumb = getThumb();
        if (thumb != null) {
            thumb.mutate().setAlpha(255);
        }
        setEnabled(true);
    }

    public void hideThumb() {
        Drawable thumb = getThumb();
        if (thumb != null) {
            thumb.mutate().setAlpha(0);
        }
        setEnabled(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(updateRunnable);
        super.onDetachedFromWindow();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        tracking = true;
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        tracking = false;
        final int position = seekBar.getProgress();
        BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceAdapter() {
            @Override
            public void onConnectedExpress(IBeatPlayerService playerService) throws RemoteException {
                if (playerService != null) {
                    playerService.setPosition(position);
                }
            }
        });
    }
}
