/*
 * A list row that shows one track's cover, name and artists beside a check mark, built from the
 * same add_tracks_list_item layout as the mix row. A tap on the background goes only to the
 * registered listener, which must call setChecked itself, because the row does not flip its own
 * state. setTrack ignores a track equal to the current one, and otherwise rebinds the
 * explicit-content icon, the cover and the texts. The cover is reloaded only when the URL is null
 * or differs from the previous one.
 */
package com.valrelor.beat.widgets.tracks;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.preference.BeatPreference;
import com.valrelor.beat.provider.contents.TrackContent;

public class AddTrackItemView extends RelativeLayout {

    private ImageView imgCoverArt;
    private TextView txtTrack;
    private TextView txtArtist;
    private ImageView btnCheck;
    private View background;
    private TrackContent track;
    /**
     * Theme selectable background captured at construction and restored by setChecked(false).
     */
    private int selectableBackgroundResId;
    private OnCheckButtonClickListener listener;
    /**
     * Read by callers; changed only through setChecked, never by a click.
     */
    public boolean checked = false;
    /**
     * Last cover URL passed to ImageHelper, used to avoid redundant reloads.
     */
    private String curCoverUrl;

    public AddTrackItemView(Context context) {
        this(context, null);
    }

    public AddTrackItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AddTrackItemView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, tv, true);
        selectableBackgroundResId = tv.resourceId;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = inflater.inflate(R.layout.add_tracks_list_item, this, true);

        background = view.findViewById(R.id.background);
        imgCoverArt = (ImageView) view.findViewById(R.id.img_cover_art);
        txtTrack = (TextView) view.findViewById(R.id.txt_track);
        txtArtist = (TextView) view.findViewById(R.id.txt_artist);
        btnCheck = (ImageView) view.findViewById(R.id.btn_check);

        background.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a listener the click has no effect.
                if (listener != null) {
                    listener.onCheckButtonClick(AddTrackItemView.this);
                }
            }
        });
    }

    public void setTrack(TrackContent track) {
        // track must be non-null because equals is called on it; an equal track leaves every child
        // as it is.
        if (!track.equals(this.track)) {
            this.track = track;

            // Outside the global version the left drawable is always set, and resource 0 clears
            // it, so a recycled row that showed the explicit icon loses it for a non-explicit
            // track.
            if (!BeatPreference.isGlobalVersion()) {
                txtTrack.setCompoundDrawablesWithIntrinsicBounds(track.isParentalAdvisory() ? R.drawable.icon_19_36 : 0, 0, 0, 0);
            }

            if (imgCoverArt != null) {
                // The URL is worked out by ImageHelper from the track and the target ImageView.
                String coverUrl = ImageHelper.getAlbumCoverUri(track, imgCoverArt);

                // Null always triggers a display call; the same non-null URL as last time does
                // not.
                if (coverUrl == null || !coverUrl.equals(curCoverUrl)) {
                    ImageHelper.displayAlbumCover(coverUrl, imgCoverArt);
                }

                curCoverUrl = coverUrl;
            }

            txtTrack.setText(track.getName());
            txtArtist.setText(track.getCoverArtistNamesString());
        }
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        // Icon and background change together, so callers must set the state on every bind of a
        // reused row.
        btnCheck.setImageResource(checked ? R.drawable.btn_checked_ye_thin : R.drawable.btn_check_ye_thin);
        background.setBackgroundResource(checked ? R.color.beat_ten_orange : selectableBackgroundResId);
    }

    public void setOnCheckButtonClickListener(OnCheckButtonClickListener listener) {
        this.listener = listener;
    }

    public interface OnCheckButtonClickListener {
        void onCheckButtonClick(AddTrackItemView v);
    }
}
