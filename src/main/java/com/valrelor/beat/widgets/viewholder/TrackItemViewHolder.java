/*
 * Holds the views of a track row in search results and updates them for playing, starred and
 * checked state. updatePlaying(boolean) sets the marquee, the highlight background and the option
 * button's visibility. The TrackContent overload calls it first, then picks the option button icon
 * from the track's local audio, purchase and availability flags. Its choice can therefore override
 * the visible button the plain version set.
 */
package com.valrelor.beat.widgets.viewholder;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.valrelor.beat.R;
import com.valrelor.beat.provider.contents.TrackContent;
import com.valrelor.beat.widgets.MarqueeTextView;
import com.valrelor.beat.widgets.tracks.TrackItemView.OptionButtonStatus;

public final class TrackItemViewHolder extends BeatSearchResultViewHolder {
    public MarqueeTextView artistView;
    public ImageView btnStar;
    public View checkedView;
    public ImageView coverImageView;
    public ImageButton optionButtonView;
    public View parentLayout;
    public View parentalAdvisoryMark;
    public MarqueeTextView trackTitleView;

    public TrackItemViewHolder(View itemView, String txt) {
        super(itemView, txt);
        this.parentLayout = itemView.findViewById(R.id.parent_layout);
        View trackBasicLayout = itemView.findViewById(R.id.track_basic_layout);
        View optionButtonLayout = itemView.findViewById(R.id.downloading_circle_button);
        this.checkedView = itemView.findViewById(R.id.img_track_checked);
        this.parentalAdvisoryMark = itemView.findViewById(R.id.mark_parental_advisory);
        this.coverImageView = (ImageView) itemView.findViewById(R.id.img_cover_art);
        this.trackTitleView = (MarqueeTextView) itemView.findViewById(R.id.txt_track);
        this.artistView = (MarqueeTextView) itemView.findViewById(R.id.txt_artist);
        this.optionButtonView = (ImageButton) itemView.findViewById(R.id.circle_button);
        this.btnStar = (ImageView) itemView.findViewById(R.id.btn_star);
    }

    /**
     * Marquee scrolling and the highlight background follow isPlaying. The option button is always
     * made visible here, and the item overload may hide it again afterwards.
     */
    public final void updatePlaying(boolean isPlaying) {
        this.trackTitleView.setMarquee(isPlaying);
        this.artistView.setPadding(0, 0, 0, 0);
        this.artistView.setMarquee(isPlaying);
        this.parentLayout.setBackgroundResource(isPlaying ? R.drawable.default_alpha_divider : R.drawable.transparent);
        this.optionButtonView.setVisibility(View.VISIBLE);
    }

    /**
     * With a null item, only the plain playing-state update is applied.
     */
    public final void updatePlaying(TrackContent item, boolean isPlaying) {
        updatePlaying(isPlaying);
        if (item != null) {
            int buttonStatus;
            int drawableId;
            // The status is chosen in priority order. Local audio comes first (STORED if matched,
            // otherwise NOT_MATCHED), then BOUGHT, then UNBOUGHT or UNAVAILABLE. For example, a
            // track with no local audio that is not bought but is available becomes UNBOUGHT and
            // falls through to the default icon.
            if (item.hasLocalAudio()) {
                buttonStatus = item.isMatched() ? OptionButtonStatus.STORED : OptionButtonStatus.NOT_MATCHED;
            } else if (item.isBought()) {
                buttonStatus = OptionButtonStatus.BOUGHT;
            } else {
                buttonStatus = item.isAvailable() ? OptionButtonStatus.UNBOUGHT : OptionButtonStatus.UNAVAILABLE;
            }
            switch (buttonStatus) {
                case OptionButtonStatus.STORED:
                    drawableId = R.drawable.btn_track_opt_arrow_gray_transparency;
                    break;
                case OptionButtonStatus.BOUGHT:
                    drawableId = R.drawable.btn_track_opt_download_transparency;
                    break;
                case OptionButtonStatus.UNAVAILABLE:
                    drawableId = R.drawable.btn_track_opt_locked_transparency;
                    break;
                // An unmatched local track hides the button but keeps its layout space. It returns
                // before the icon and visibility below are touched.
                case OptionButtonStatus.NOT_MATCHED:
                    this.optionButtonView.setVisibility(View.INVISIBLE);
                    return;
                // UNBOUGHT, and any status not listed above, uses the more-info icon.
                default:
                    drawableId = R.drawable.btn_more_info_dark;
                    break;
            }
            this.optionButtonView.setImageResource(drawableId);
            this.optionButtonView.setVisibility(View.VISIBLE);
        }
    }

    public final void updateStarred(boolean isStarred) {
        this.btnStar.setImageResource(isStarred ? R.drawable.icon_yellow_star : R.drawable.icon_line_star);
    }

    /**
     * Unchecked uses INVISIBLE rather than GONE, so the row layout does not shift when the check
     * mark toggles.
     */
    public final void updateChecked(boolean checked) {
        this.checkedView.setVisibility(checked ? View.VISIBLE : View.INVISIBLE);
    }
}
