package com.valrelor.beat.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.api.model.RadioStream;
import com.valrelor.beat.services.IBeatPlayerService;

/**
 * Progress of the playing track: a seek bar that, while started, reads the player position twice
 * a second; a drag by the user seeks the player. stream is the radio stream shown, if any.
 */
public class TrackProgressBar extends FrameLayout implements SeekBar.OnSeekBarChangeListener {

    private static final long UPDATE_INTERVAL = 500L;

    public final SeekBar seekBar;
    public RadioStream stream;
    private boolean started;
    private boolean tracking;

    public final Runnable updateRunnable = new Runnable() {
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
                    seekBar.setMax((int) Math.max(0, duration));
                    seekBar.setProgress((int) Math.max(0, Math.min(position, duration)));
                }
            });
            seekBar.postDelayed(this, UPDATE_INTERVAL);
        }
    };

    public TrackProgressBar(Context context) {
        this(context, null);
    }

    public TrackProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(this);
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void start() {
        started = true;
        seekBar.removeCallbacks(updateRunnable);
        seekBar.post(updateRunnable);
    }

    public void stop() {
        started = false;
        seekBar.removeCallbacks(updateRunnable);
    }

    public void showThumb() {
        Drawable thumb = seekBar.getThumb();
        if (thumb != null) {
            thumb.mutate().setAlpha(255);
        }
        seekBar.setEnabled(true);
    }

    public void hideThumb() {
        Drawable thumb = seekBar.getThumb();
        if (thumb != null) {
            thumb.mutate().setAlpha(0);
        }
        seekBar.setEnabled(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        seekBar.removeCallbacks(updateRunnable);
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
