package com.valrelor.beat.widgets;

import android.content.Context;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.commons.RepeatMode;
import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.services.IBeatPlayContext;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.impl.context.RadioPlayContext;

import java.util.Locale;

/**
 * Player controls of the now-playing screens: previous, play/pause and next, plus shuffle, repeat
 * and voice caption buttons whose clicks the screen sets, and the radio credit menu (remaining
 * hearts and credit).
 */
public class TrackPlayController extends FrameLayout {

    private ImageView btnPrev;
    private ImageView btnNext;
    private ImageView btnShuffle;
    private ImageView btnRepeat;
    private ImageView btnVoiceCaption;
    private PlayPauseButton btnPlayPause;

    public View radioCreditMenuWrapper;
    public View wrapperRemainedHeart;
    public View wrapperRemainedCredit;
    public TextView txtRemainedHearts;
    public TextView txtRemainedCredit;
    /** Balloon over the controls; the screen dismisses it on back. */
    public PopupWindow playStatusInfoWindow;

    public TrackPlayController(Context context) {
        this(context, null);
    }

    public TrackPlayController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TrackPlayController(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        inflate(context, R.layout.view_track_play_controller, this);
        btnPrev = (ImageView) findViewById(R.id.btn_track_play_prev);
        btnNext = (ImageView) findViewById(R.id.btn_track_play_next);
        btnShuffle = (ImageView) findViewById(R.id.btn_track_play_shuffle);
        btnRepeat = (ImageView) findViewById(R.id.btn_track_play_repeat);
        btnVoiceCaption = (ImageView) findViewById(R.id.btn_track_play_voice_caption);
        btnPlayPause = (PlayPauseButton) findViewById(R.id.btn_track_play_pause);
        radioCreditMenuWrapper = findViewById(R.id.radio_credit_menu_wrapper);
        wrapperRemainedHeart = findViewById(R.id.wrapper_remained_heart);
        wrapperRemainedCredit = findViewById(R.id.wrapper_remained_credit);
        txtRemainedHearts = (TextView) findViewById(R.id.txt_remained_hearts);
        txtRemainedCredit = (TextView) findViewById(R.id.txt_remained_credit);
        playStatusInfoWindow = new PopupWindow(context);

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skip(false);
            }
        });
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                skip(true);
            }
        });
    }

    private void skip(final boolean next) {
        BeatApp.isMusicExplicitPlay = true;
        BeatApp.getInstance().getPlayerService(new BeatApp.PlayerServiceAdapter() {
            @Override
            public void onConnectedExpress(IBeatPlayerService playerService) throws RemoteException {
                if (playerService == null) {
                    return;
                }
                if (next) {
                    playerService.next();
                } else {
                    playerService.prev(false);
                }
            }
        });
    }

    /**
     * Binds play/pause to the context. Radio has no shuffle; the credit menu shows only when the
     * radio session uses credits.
     */
    public void setViewByPlayContext(IBeatPlayContext playContext, boolean usingCredit) {
        btnPlayPause.setPlayContext(playContext);
        boolean radio = playContext instanceof RadioPlayContext;
        btnShuffle.setVisibility(radio ? View.GONE : View.VISIBLE);
        if (radioCreditMenuWrapper != null) {
            radioCreditMenuWrapper.setVisibility(radio && usingCredit ? View.VISIBLE : View.GONE);
        }
    }

    public void setRepeatBtnImage(RepeatMode mode) {
        if (mode == RepeatMode.SINGLE) {
            btnRepeat.setImageResource(R.drawable.btn_repeat_one);
        } else if (mode == RepeatMode.CONTEXT) {
            btnRepeat.setImageResource(R.drawable.btn_repeat_all);
        } else {
            btnRepeat.setImageResource(R.drawable.btn_repeat_none);
        }
    }

    public void setRepeatBtnOnClickListener(View.OnClickListener l) {
        btnRepeat.setOnClickListener(l);
    }

    public void setShuffleBtnOnClickListener(View.OnClickListener l) {
        btnShuffle.setOnClickListener(l);
    }

    public void setShuffleBtnState(boolean shuffle) {
        btnShuffle.setSelected(shuffle);
        btnShuffle.setImageResource(shuffle ? R.drawable.btn_shuffle_on : R.drawable.btn_shuffle_off);
    }

    public void setVoiceCaptionBtnOnClickListener(View.OnClickListener l) {
        btnVoiceCaption.setOnClickListener(l);
    }

    public void setVoiceCaptionBtnVisibility(int visibility) {
        btnVoiceCaption.setVisibility(visibility);
    }

    public void setVoiceCaptionBtnEnableImage(boolean enabled) {
        btnVoiceCaption.setImageResource(enabled ? R.drawable.btn_voice_caption_on : R.drawable.btn_voice_caption_off);
    }

    public void updateRadioCredit(double credit) {
        if (txtRemainedCredit != null) {
            txtRemainedCredit.setText(String.format(Locale.getDefault(), "%,d", (long) credit));
        }
    }

    /** Opens the remaining-hearts dialog through the screen's credit callback. */
    public static class RemainedHeartClickListener implements View.OnClickListener {
        private final TrackPlayController controller;
        private final RadioHelper.RadioCreditCallback callback;

        public RemainedHeartClickListener(TrackPlayController controller, RadioHelper.RadioCreditCallback callback) {
            this.controller = controller;
            this.callback = callback;
        }

        @Override
        public void onClick(View v) {
            if (controller.getContext() != null && callback != null) {
                callback.showRemainHeartDialog();
            }
        }
    }

    /** Opens the remaining-credit dialog through the screen's credit callback. */
    public static class RemainedCreditClickListener implements View.OnClickListener {
        private final TrackPlayController controller;
        private final RadioHelper.RadioCreditCallback callback;

        public RemainedCreditClickListener(TrackPlayController controller, RadioHelper.RadioCreditCallback callback) {
            this.controller = controller;
            this.callback = callback;
        }

        @Override
        public void onClick(View v) {
            if (controller.getContext() != null && callback != null) {
                callback.showRemainCreditDialog();
            }
        }
    }
}
