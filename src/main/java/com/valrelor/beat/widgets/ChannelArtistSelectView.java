/*
 * Shows one artist row (image, name, album count) with either an add or a delete button, and sends
 * that change to the radio service when tapped. setArtist supplies the artist, mode, session id
 * and channel id that the click handlers read later. Each tap swaps the button at once through
 * updateView, then runs the request through BeatApp.then. A true result posts a
 * ChannelArtistsUpdatedEvent on the default EventBus. An error swaps the button back.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.api.services.RadioService;
import com.valrelor.beat.concurrent.CompleteCallback;
import com.valrelor.beat.provider.contents.ArtistContent;
import com.nostra13.universalimageloader.core.ImageLoader;

import de.greenrobot.event.EventBus;

public class ChannelArtistSelectView extends LinearLayout {
    public static final int MODE_ADD = 0;
    public static final int MODE_DELETE = 1;
    private Context context;
    int mode;
    private String radioSessionId;
    ArtistContent artist;
    int channelId;
    private int flag;
    private CircleImageView ivArtist;
    private TextView txtName;
    private TextView txtMeta;
    private ImageView btnAddArtist;
    private ImageView btnDeleteArtist;

    public ChannelArtistSelectView(Context context) {
        this(context, null);
    }

    public ChannelArtistSelectView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The layout is inflated with this view as its root. The click listeners read artist,
     * channelId and radioSessionId when the tap happens, not here, so setArtist can be called
     * after construction.
     */
    public ChannelArtistSelectView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        View view = LayoutInflater.from(this.context).inflate(R.layout.widget_channel_artist_select_item, this, true);

        ivArtist = (CircleImageView)view.findViewById(R.id.image_view_artist);
        txtName = (TextView)view.findViewById(R.id.txt_artist_name);
        txtMeta = (TextView)view.findViewById(R.id.txt_artist_meta);
        btnAddArtist = (ImageView)view.findViewById(R.id.btn_add_artist);
        btnDeleteArtist = (ImageView)view.findViewById(R.id.btn_delete_artist);

        btnAddArtist.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps before setArtist has supplied an artist do nothing. The mode is switched
                // before the request so the delete button shows right away.
                if(artist != null) {
                    mode = MODE_DELETE;
                    updateView();

                    BeatApp.getInstance().then(new RadioService(context).addChannelArtist(radioSessionId, channelId, artist.getArtistId()), new CompleteCallback() {
                        @Override
                        protected void onSuccess(Object data) {
                            Boolean result = (Boolean)data;
                            // Only a Boolean true posts the event. This path passes 0 as the last
                            // argument, and the delete path passes 1.
                            if(result != null && result) {
                                EventBus.getDefault().post(new Events.ChannelArtistsUpdatedEvent(channelId, artist, 0));
                            }
                        }

                        @Override
                        protected void onError(Throwable error) {
                            super.onError(error);
                            // Restores the add button when the request fails.
                            mode = MODE_ADD;
                            updateView();
                        }
                    });
                }
            }
        });
        btnDeleteArtist.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirrors the add handler: it shows the add button first and restores the delete
                // button in onError.
                if(artist != null) {
                    mode = MODE_ADD;
                    updateView();

                    BeatApp.getInstance().then(new RadioService(context).deleteChannelArtist(radioSessionId, channelId, artist.getArtistId()), new CompleteCallback() {
                        @Override
                        protected void onSuccess(Object data) {
                            Boolean result = (Boolean) data;
                            if (result != null && result) {
                                EventBus.getDefault().post(new Events.ChannelArtistsUpdatedEvent(channelId, artist, 1));
                            }
                        }

                        @Override
                        protected void onError(Throwable error) {
                            super.onError(error);
                            mode = MODE_DELETE;
                            updateView();
                        }
                    });
                }
            }
        });
    }

    /**
     * Stores every value the click handlers need, then redraws. mode is expected to be MODE_ADD or
     * MODE_DELETE.
     */
    public void setArtist(ArtistContent artist, int mode, String radioSessionId, int channelId) {
        this.artist = artist;
        this.mode = mode;
        this.radioSessionId = radioSessionId;
        this.channelId = channelId;
        updateView();
    }

    public void setFlag(int flag) {
        this.flag = flag;
        updateView();
    }

    /**
     * Does nothing while artist is null. A mode other than the two constants leaves both buttons'
     * visibility as it was.
     */
    final void updateView() {
        if(artist != null) {
            txtName.setText(artist.getName());
            // A total of 3 is formatted as "3 Albums".
            txtMeta.setText(String.format("%d Albums", artist.getTotalAlbumsCount()));
            ImageLoader.getInstance().displayImage(artist.getArtistImageUrl(), ivArtist);

            // Only flag value 10 is checked. It selects the btn_ch_add_b and btn_ch_delete images,
            // and any other value selects btn_ch_add_g and btn_ch_selected.
            btnAddArtist.setImageResource(flag == 10? R.drawable.btn_ch_add_b: R.drawable.btn_ch_add_g);
            btnDeleteArtist.setImageResource(flag == 10? R.drawable.btn_ch_delete: R.drawable.btn_ch_selected);

            switch (mode) {
                case MODE_ADD:
                    btnAddArtist.setVisibility(VISIBLE);
                    btnDeleteArtist.setVisibility(GONE);
                    break;
                case MODE_DELETE:
                    btnDeleteArtist.setVisibility(VISIBLE);
                    btnAddArtist.setVisibility(GONE);
                    break;
            }
        }
    }
}
