/*
 * Shows one mix in a feed: its cover art, name and track count, or a disabled placeholder when no
 * mix is given. Clicking the view opens MixInfoActivity for the current mix, so setMix also
 * decides whether a click does anything.
 */
package com.valrelor.beat.friend;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.activities.musicinfo.MixInfoActivity;
import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.widgets.SquareImageView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class FeedMixView extends LinearLayout {
	private Context context;

	public SquareImageView imgCoverArt;
	public TextView txtName;
	public TextView txtTrackCount;
	private DisplayImageOptions.Builder displayOptions;

	private MixContent mix;
	private FrameLayout containerEmpty;

	public FeedMixView(Context context) {
        this(context, null);
    }

	public FeedMixView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FeedMixView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        // Kept as a builder; setMix builds fresh options from it on every display call.
        displayOptions = ImageHelper.getDisplayImageOptions();

        View view = LayoutInflater.from(this.context).inflate(R.layout.widget_feed_mix_view, this, true);
		containerEmpty = (FrameLayout) view.findViewById(R.id.container_empty);
		imgCoverArt = (SquareImageView) view.findViewById(R.id.img_cover_art);
		view.findViewById(R.id.mix_info_container);
		txtName = (TextView) view.findViewById(R.id.txt_mix_name);
		txtTrackCount = (TextView) view.findViewById(R.id.txt_mix_track_count);

		setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Before any setMix call, or after one with null, there is no mix and the click is
                // ignored.
                if (mix != null) {
                    MixInfoActivity.Companion.start(v.getContext(), mix);
                }
            }
        });
    }

	public void setMix(MixContent mixContent) {
		// A null mix shows the disabled-mix message with the empty container in place of cover and
		// count, and clears the cover bitmap so a reused view shows no old art.
		if (mixContent == null) {
			mix = null;
			txtName.setText(R.string.message_disabled_mix);
			imgCoverArt.setImageBitmap(null);
			imgCoverArt.setVisibility(GONE);
			containerEmpty.setVisibility(VISIBLE);
			txtTrackCount.setVisibility(GONE);
			return;
		} else {
			// Restores the views that an earlier null call hid.
			imgCoverArt.setVisibility(VISIBLE);
			containerEmpty.setVisibility(GONE);
			txtTrackCount.setVisibility(VISIBLE);
		}

		mix = mixContent;
		ImageLoader.getInstance().displayImage(mixContent.getCoverUrl(), imgCoverArt, displayOptions.build());
		txtName.setText(mixContent.getName());
		// The count is formatted into the track_num string resource.
		txtTrackCount.setText(getContext().getString(R.string.track_num, mixContent.getTracksCount()));
	}
}
