/*
 * A now-playing header that shows either a radio channel or a mix, depending on which setter ran
 * last, and crossfades two looks through setBackgroundAlpha. setChannel and setMix store their
 * content and mode, then call update, which fills the titles, the context labels and the
 * change-button icon for that mode. setOpened swaps the action-down button with the change button.
 * Clicks on the channel info area go to the listener passed to setOnClickListener, which this view
 * keeps instead of installing on itself.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.provider.contents.MixContent;

public class BeatPlayingView extends FrameLayout {
    public static final int MODE_RADIO = 0;
    public static final int MODE_MIX = 1;

    private RelativeLayout channelInfoContainer;
    private ImageButton btnChangeSomething;
    private TextView txtTitle;
    private TextView txtTitleSub;
    private TextView txtContext;
    private TextView txtContextSub;
    private ImageButton btnActionDown;
    private View containerWhitener;
    private View btnChangeBg;

    /**
     * update reads only the field that matches this mode, so the other content field may be null.
     */
    private int mode = MODE_RADIO;
    private Context context;

    public BeatPlayingView(Context context) {
        this(context, null);
    }

    public BeatPlayingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private RadioChannel channel;
    private MixContent mix;
    private OnChangeSomethingListener onChangeSomethingListener;
    private OnActionDownListener onActionDownListener;
    private OnClickListener onClickListener;

    /**
     * Exactly one of the two buttons is visible: action-down when opened, the change button when
     * closed.
     */
    public void setOpened(boolean opened) {
        btnActionDown.setVisibility(opened ? VISIBLE : GONE);
        btnChangeSomething.setVisibility(!opened ? VISIBLE : GONE);
    }

    public BeatPlayingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        View layout = LayoutInflater.from(this.context).inflate(R.layout.widget_beat_playing_view, this, true);
        channelInfoContainer = (RelativeLayout) layout.findViewById(R.id.channel_info_container);
        btnChangeSomething = (ImageButton) layout.findViewById(R.id.btn_change_something);
        btnActionDown = (ImageButton) layout.findViewById(R.id.btn_action_down);
        txtTitle = (TextView) layout.findViewById(R.id.txt_title);
        txtTitleSub = (TextView) layout.findViewById(R.id.txt_title_sub);
        txtContext =  (TextView) layout.findViewById(R.id.txt_context);
        txtContextSub =  (TextView) layout.findViewById(R.id.txt_context_sub);
        layout.findViewById(R.id.divider);
        containerWhitener = layout.findViewById(R.id.container_whitener);
        btnChangeBg = layout.findViewById(R.id.btn_change_bg);

        btnChangeSomething.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        btnActionDown.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        channelInfoContainer.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes on the tapped container itself, not this view.
                if (onClickListener != null) onClickListener.onClick(v);
            }
        });
    }

    /**
     * The channel must be non-null, because update reads its name at once. setMix has the same
     * rule.
     */
    public void setChannel(RadioChannel channel) {
        this.channel = channel;
        mode = MODE_RADIO;
        update();
    }

    public void setMix(MixContent mix) {
        this.mix = mix;
        mode = MODE_MIX;
        update();
    }

    public void setOnChangeSomethingListener(OnChangeSomethingListener listener) {
        onChangeSomethingListener = listener;
    }

    public void setOnActionDownListener(OnActionDownListener listener) {
        onActionDownListener = listener;
    }

    @Override
    public void setOnClickListener(OnClickListener listener) {
        // super is not called, so the root view takes no clicks and only the channel info area
        // reacts.
        this.onClickListener = listener;
    }

    private void update() {
        String title = null;
        String titleSub = null;
        int text = 0;
        int changeButton = 0;
        switch(mode) {
            case MODE_RADIO:
                title = channel.getName();
                // In radio mode the subtitle is a fixed string. In mix mode it repeats the title.
                titleSub = getContext().getString(R.string.prev_play_history);
                text = R.string.radio_upper;
                changeButton = R.drawable.btn_change_channel;
                break;
            case MODE_MIX:
                title = mix.getName();
                titleSub = title;
                text = R.string.mix_upper;
                changeButton = R.drawable.btn_change_mix;
                break;
        }
        txtTitle.setText(title);
        txtTitleSub.setText(titleSub);
        // Both context labels get the same string resource. They differ only in the alpha set by
        // setBackgroundAlpha.
        txtContext.setText(text);
        txtContextSub.setText(text);
        btnChangeSomething.setImageResource(changeButton);
    }

    /**
     * Crossfades between the two looks. For example, alpha 0.3 sets the whitener, the sub title
     * and the sub context to 0.3, and the title and change background to 0.7. txtContext keeps its
     * own alpha.
     */
    public void setBackgroundAlpha(float alpha) {
        containerWhitener.setAlpha(alpha);
        txtTitleSub.setAlpha(alpha);
        txtTitle.setAlpha(1.f - alpha);
        txtContextSub.setAlpha(alpha);
        btnChangeBg.setAlpha(1.f - alpha);
    }

    public interface OnChangeSomethingListener {
    }

    public interface OnActionDownListener {
    }
}
