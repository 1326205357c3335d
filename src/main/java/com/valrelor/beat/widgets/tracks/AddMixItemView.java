/*
 * A list row that shows one mix's cover, name and track count beside a check mark, inflating the
 * shared add_tracks_list_item layout into itself. A tap anywhere on the background goes to the
 * single registered listener, which must call setChecked itself, because the row never toggles its
 * own state. setMix does nothing for a mix equal to the current one, and otherwise reloads the
 * cover only when the URL is null or differs from the last one shown, so rebinding a recycled row
 * stays cheap.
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
import com.valrelor.beat.provider.contents.MixContent;

public class AddMixItemView extends RelativeLayout {

    private ImageView imgCoverArt;
    private TextView txtTitle;
    private TextView txtTrackCount;
    private ImageView btnCheck;
    private View background;
    private MixContent mix;
    /**
     * Resolved once from the theme so that setChecked(false) can put back the theme's selectable
     * background after the checked colour was applied.
     */
    private int selectableBackgroundResId;
    private OnCheckButtonClickListener listener;
    /**
     * Public so callers can read the state; only setChecked writes it, and a click leaves it
     * untouched.
     */
    public boolean checked = false;
    /**
     * The last URL handed to ImageHelper, compared against in setMix to skip reloading the same
     * image.
     */
    private String curCoverUrl;

    public AddMixItemView(Context context) {
        this(context, null);
    }

    public AddMixItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AddMixItemView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedValue tv = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, tv, true);
        selectableBackgroundResId = tv.resourceId;

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Attaching to this means the lookups below search the children just added to this row.
        View view = inflater.inflate(R.layout.add_tracks_list_item, this, true);

        background = view.findViewById(R.id.background);
        imgCoverArt = (ImageView) view.findViewById(R.id.img_cover_art);
        txtTitle = (TextView) view.findViewById(R.id.txt_track);
        // The layout's track and artist slots are reused here for the mix name and its track
        // count.
        txtTrackCount = (TextView) view.findViewById(R.id.txt_artist);
        btnCheck = (ImageView) view.findViewById(R.id.btn_check);

        background.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, taps are ignored.
                if (listener != null) {
                    listener.onCheckButtonClick(AddMixItemView.this);
                }
            }
        });
    }

    public void setMix(MixContent mix) {
        // The argument must be non-null, since equals is called on it; an equal mix keeps the
        // current texts and image.
        if (!mix.equals(this.mix)) {
            this.mix = mix;

            if (imgCoverArt != null) {
                String coverUrl = mix.getCoverUrl();

                // A null URL is always passed on to the helper; a non-null one is skipped when it
                // matches curCoverUrl.
                if (coverUrl == null || !coverUrl.equals(curCoverUrl)) {
                    ImageHelper.displayAlbumCover(coverUrl, imgCoverArt);
                }

                curCoverUrl = coverUrl;
            }

            txtTitle.setText(mix.getName());
            // The track_num format string receives the count as its single argument.
            txtTrackCount.setText(getContext().getString(R.string.track_num, mix.getTracksCount()));
        }
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
        // Both the icon and the background follow the flag, so a recycled row must always be given
        // its state again.
        btnCheck.setImageResource(checked ? R.drawable.btn_checked_ye_thin : R.drawable.btn_check_ye_thin);
        background.setBackgroundResource(checked ? R.color.beat_ten_orange : selectableBackgroundResId);
    }

    public void setOnCheckButtonClickListener(OnCheckButtonClickListener listener) {
        this.listener = listener;
    }

    public interface OnCheckButtonClickListener {
        void onCheckButtonClick(AddMixItemView v);
    }
}
