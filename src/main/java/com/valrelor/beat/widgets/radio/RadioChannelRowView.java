/*
 * A row view for one radio channel that switches between an add mode and a delete mode, reports
 * add/remove taps to a listener, and plays or pauses the channel when its cover is tapped. Three
 * pieces of state drive it: `mode`, the bound `channel` and `playing`. `updateMode` turns these
 * into button icons and visibility, and `setChannel` fills the texts and installs the cover tap
 * handler. `playing` changes only through play-state events from the EventBus while the view is
 * attached. `setChannel` must run before any tap has an effect.
 */
package com.valrelor.beat.widgets.radio;

import de.greenrobot.event.EventBus;

import android.content.Context;
import android.os.RemoteException;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.api.model.RadioChannel;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.helpers.RadioHelper;
import com.valrelor.beat.helpers.beans.RadioChannelPlayParameters;
import com.valrelor.beat.helpers.ga.GAHelper;
import com.valrelor.beat.helpers.ga.GAStateMachine;
import com.valrelor.beat.helpers.ga.GAValue;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.services.IBeatPlayerService;
import com.valrelor.beat.services.impl.context.RadioPlayContext;
import com.valrelor.beat.utils.ScreenUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class RadioChannelRowView extends RelativeLayout {

	/**
	 * In add mode the check button shows the unchecked icon, and a tap adds the channel and
	 * switches to delete mode. Delete mode shows the checked icon and may show the drag handle; a
	 * tap removes the channel and switches back.
	 */
	public static final int MODE_ADD = 0;
	public static final int MODE_DELETE = 1;

	OnChannelEditListener listener;
	
	int mode;
	/**
	 * Null until setChannel runs; RadioChannelCoverUpdater reads its id and skips work while it is
	 * null.
	 */
	public RadioChannel channel;
	Context context;

    /**
     * Decides whether a cover tap pauses or plays; changed only in setPlaying, so it reflects the
     * last play-state event.
     */
    boolean playing = false;
	public RadioService radioService;

    public String radioSessionId;
	
	private ImageView imgChannelPlay;
	private ImageView imgCoverArt;
	private TextView txtTitle;
	private TextView txtDescription;
	private ImageView btnChannelAdd;
	public ImageView btnChannelDrag;
    private View channelWrapper;
    private View imageCoverArtContainer;
	
	private boolean hideHandle = false;
	private boolean hideCheck = false;
	
	public interface OnChannelEditListener {
		public void onAddChannel(RadioChannel channel);
		public void onDeleteChannel(RadioChannel channel);
	}
	
	/**
	 * Inflates the row layout into this view and hooks one shared listener to both the check
	 * button and the whole channel wrapper, so tapping anywhere on the row toggles the channel.
	 */
	private RadioChannelRowView(final Context context, AttributeSet attrs, int defStyle, int mode) {
		super(context, attrs, 0);

		this.context = context;
		this.mode = mode;
		this.radioService = new RadioService(context);

		View v = LayoutInflater.from(this.context).inflate(R.layout.widget_channel_row_item, this, true);
		channelWrapper = v.findViewById(R.id.channel_wrapper);
        imageCoverArtContainer = v.findViewById(R.id.img_cover_art_container);

        imgChannelPlay = (ImageView) v.findViewById(R.id.img_channel_play);
		imgCoverArt = (ImageView) v.findViewById(R.id.img_cover_art);
		txtTitle = (TextView) v.findViewById(R.id.txt_title);
		txtDescription = (TextView) v.findViewById(R.id.txt_description);
		btnChannelAdd = (ImageView) v.findViewById(R.id.btn_add_channel);
		btnChannelDrag = (ImageView) v.findViewById(R.id.btn_drag_channel);

		View.OnClickListener channelClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (listener == null) return;
				if (channel == null) return;
				// Non-removable and promotion channels cannot be removed by tapping in delete
				// mode; in add mode this guard does not apply.
				if (RadioChannelRowView.this.mode == MODE_DELETE && (channel.isNonRemovable() || channel.isPromotionChannel())) return;
				
				if (RadioChannelRowView.this.mode == MODE_ADD) {
					listener.onAddChannel(channel);

					// Analytics event for the add; the label joins the channel's name and id
					// through getNameUnderBarIdString, and the event is sent after the listener
					// has run.
					GAStateMachine stateMachine = new GAStateMachine();
					stateMachine.transition(GAValue.STATE.RADIO);
					GAHelper.getInstance().sendEvent(
							stateMachine.peekTransition(GAValue.STATE.TERMINAL),
							GAValue.EVENT_CATEGORY.MUSIC_RADIO, "add channel",
							stateMachine.peekTransition(GAValue.STATE.DATA_TERMINAL,
									GAStateMachine.convert(GAValue.STATE.DATA_TERMINAL,
											GAHelper.getNameUnderBarIdString(channel.getName(), channel.getId()))),
							GAHelper.NO_EVENT_VALUE, 0
					);

					setMode(MODE_DELETE);
				}
				else {
					listener.onDeleteChannel(channel);

					GAStateMachine stateMachine = new GAStateMachine();
					stateMachine.transition(GAValue.STATE.RADIO);
					GAHelper.getInstance().sendEvent(
							stateMachine.peekTransition(GAValue.STATE.TERMINAL),
							GAValue.EVENT_CATEGORY.MUSIC_RADIO, "remove channel",
							stateMachine.peekTransition(GAValue.STATE.DATA_TERMINAL,
									GAStateMachine.convert(GAValue.STATE.DATA_TERMINAL,
											GAHelper.getNameUnderBarIdString(channel.getName(), channel.getId()))),
							GAHelper.NO_EVENT_VALUE, 0
					);

					setMode(MODE_ADD);
				}
				updateMode();
			}
		};

		btnChannelAdd.setOnClickListener(channelClickListener);
        channelWrapper.setOnClickListener(channelClickListener);
	}
	
	/**
	 * Defaults to delete mode with no attributes.
	 */
	public RadioChannelRowView(Context context) {
		this(context, null, MODE_DELETE);
	}
	
	public RadioChannelRowView(Context context, AttributeSet attrs, int mode) {
		this(context, attrs, 0, mode);
	}

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A sticky registration hands over the last PlayStateChangeEvent right away, so a freshly
        // attached row shows the correct play or pause icon without waiting for the next change.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Unregistering on detach stops detached or recycled rows from receiving events and lets
        // the bus drop its reference to this view.
        EventBus.getDefault().unregister(this);
        super.onDetachedFromWindow();
    }

    /**
     * Changing the mode always refreshes the buttons, unlike setHideHandle and setHideCheck.
     */
    public void setMode(int mode) {
		this.mode = mode;
		updateMode();
	}
	
	public void setOnChannelEditListener(OnChannelEditListener listener) {
		this.listener = listener;
	}
	
	/**
	 * Artist-type channels count as non-removable here even when isNonRemovable is false. For
	 * example, an artist channel in delete mode with hideHandle false has its check button GONE
	 * and its drag handle VISIBLE. A promotion channel shows no drag handle in either mode.
	 */
	private void updateMode() {
		boolean nonRemovable = channel != null && (channel.isNonRemovable() || "artist".equals(channel.getChannelType()));
        boolean promotionChannel = channel != null && channel.isPromotionChannel();
        
        if (btnChannelDrag != null) {
			btnChannelDrag.setVisibility(!hideHandle && mode == MODE_DELETE && !promotionChannel ? View.VISIBLE : View.GONE);
		}
		if (mode == MODE_DELETE) {
			btnChannelAdd.setImageResource(R.drawable.btn_ch_checked);
			btnChannelAdd.setVisibility(nonRemovable ? View.GONE : View.VISIBLE);
		}
		else {
			btnChannelAdd.setImageResource(R.drawable.btn_ch_check);
			btnChannelAdd.setVisibility(hideCheck ? View.GONE : View.VISIBLE);
		}
	}
	
	/**
	 * ch must be non-null because its name is read at once. Rebinding does not reset `playing` or
	 * the cover image; those change through play-state events and setCoverUrl.
	 */
	public void setChannel(RadioChannel ch, String radioSessionId) {
		channel = ch;
		this.radioSessionId = radioSessionId;

        txtTitle.setText(ch.getName());
        txtDescription.setText(ch.getDescription());

		// A null or empty description hides the second line so it takes no space.
		if (ch.getDescription() != null && !ch.getDescription().equals("")) txtDescription.setVisibility(View.VISIBLE);
		else												   				txtDescription.setVisibility(View.GONE);

        boolean isShowChannel = "show".equals(ch.getChannelType());

        // Padding and drawable are set in both cases, so a row rebound from a show channel to
        // another type loses the icon and its 4-unit gap (resource id 0 means no drawable).
        txtTitle.setCompoundDrawablePadding(isShowChannel ? ScreenUtil.toPx(4.0f) : 0);

        txtTitle.setCompoundDrawablesWithIntrinsicBounds(isShowChannel ? R.drawable.icon_show_ch : 0, 0, 0, 0);

        // If COVER_IMAGE part clicked, play or pause.
		imageCoverArtContainer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (channel != null) {
                    // In MODE_ADD a cover tap also adds the channel, and the mode is flipped
                    // here. listener is not null-checked, so it must be set before such a tap.
                    if (mode == MODE_ADD) { listener.onAddChannel(channel); setMode(MODE_DELETE); } // Add channel.
					if (context != null) {
                        // Pause goes through the synchronous player service; a RemoteException is
                        // only printed, and the icon stays as it is until the next play-state
                        // event.
                        if (playing) {
                            // If playing, request to pause.
                            try { BeatApp.getInstance().getPlayerServiceSync().pause(); }
                            catch (RemoteException remoteException) { remoteException.printStackTrace(); }
                        }
                        else {
                            // If not playing, request to play.
                            RadioChannelPlayParameters radioChannelPlayParameters = new RadioChannelPlayParameters(channel.getId(), null, -1, null, true, null, false, false);
                            // The play icon does not change here; it switches once the resulting
                            // PlayStateChangeEvent arrives.
                            RadioHelper.playRadioWithoutUi(radioChannelPlayParameters, true, null);
                        }

					}
				}
			}
		});
		
		updateMode();
	}
	
	/**
	 * Called by RadioChannelCoverUpdater; ImageLoader loads the URL asynchronously into the cover
	 * image.
	 */
	public void setCoverUrl(String url) {
		ImageLoader.getInstance().displayImage(url, imgCoverArt);
	}
	
	/**
	 * Only stores the flag; it takes effect at the next updateMode, which runs from setMode or
	 * setChannel.
	 */
	public void setHideHandle(boolean hideHandle) {
		this.hideHandle = hideHandle;
	}
	
	/**
	 * Keeps the flag and the play/pause icon in step.
	 */
	private void setPlaying(boolean playing) {
		this.playing = playing;
		imgChannelPlay.setImageResource(playing ? R.drawable.btn_pause_orange : R.drawable.btn_ch_play_orange);
	}
	
	/**
	 * Only stores the flag; it takes effect at the next updateMode call.
	 */
	public void setHideCheck(boolean hideCheck) {
		this.hideCheck = hideCheck;
	}

	/**
	 * EventBus calls this on the main thread, so views can be changed directly. A null play
	 * context, or a radio event while the player holds a non-radio context, leaves the icon
	 * unchanged. A non-radio event clears it. Example: a radio event while the player is on
	 * channel 7 sets this row to not playing if its channel is 3, and to player.isPlaying() if its
	 * channel is 7. A RemoteException also clears it.
	 */
	public void onEventMainThread(Events.PlayStateChangeEvent e) {
        if (BeatPreference.isGlobalVersion()) return;

        if (e.getPlayContext() == null) return;
        if (e.getPlayContext() instanceof RadioPlayContext) {
            IBeatPlayerService player = BeatApp.getInstance().getPlayerServiceSync();
            try {
                if (player.getPlayContext() instanceof RadioPlayContext) {
                    if (channel == null) return;
                    if (((RadioPlayContext)player.getPlayContext()).getChannelId() != channel.getId())
                        setPlaying(false);
                    else {
                        if (player.isPlaying()) setPlaying(true);
                        else 					setPlaying(false);
                    }
                }
            } catch (RemoteException e1) {
                setPlaying(false);
            }
        }
        else setPlaying(false);
	}
}
