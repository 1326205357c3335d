/*
 * Displays one mix as a list row: a square cover image, the mix name and a styled line with its
 * track count. The constructors inflate the row layout into this frame and keep its child views.
 * setMix rebinds all three views and is meant to be called again when a row is reused. Attaching
 * to and detaching from the window register and unregister the view through ExtensionsKt.
 */
package com.valrelor.beat.mix;

import com.valrelor.beat.utils.ExtensionsKt;


import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.provider.contents.MixContent;
import com.valrelor.beat.utils.TextUtil;
import com.valrelor.beat.widgets.SquareImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Calendar;

public class MixItemView extends FrameLayout {
    private final Context context;
    private TextView txtTitle;
    private SquareImageView imgCoverArt;
    private TextView txtTakedAt;

    private MixContent mix;

    public MixItemView(Context context) {
        this(context, null);
    }

    public MixItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors end here; the layout is inflated with attachToRoot true, so its views
     * become children of this frame.
     */
    public MixItemView(final Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        this.context = context;

        LayoutInflater li = LayoutInflater.from(this.context);
        View v = li.inflate(R.layout.booth_mix_item, this, true);

        imgCoverArt = (SquareImageView) v.findViewById(R.id.cover_flow_item_image_view);
        txtTitle = (TextView) v.findViewById(R.id.cover_flow_item_title);
        txtTakedAt = (TextView) v.findViewById(R.id.cover_flow_item_taked_at);
    }

    public void setMix(MixContent mix) {
        // The old bitmap is cleared only on the first bind or when the id changes, so a reused row
        // does not show another mix's cover while the new one loads. Rebinding the same mix keeps
        // the current image in place.
        if (this.mix == null || !this.mix.getId().equals(mix.getId())) {
            imgCoverArt.setImageBitmap(null);
        }

        this.mix = mix;

        txtTitle.setText(mix.getName());
        ImageLoader.getInstance().displayImage(mix.getCoverUrl(), imgCoverArt);

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(mix.getOwnedAtOrCreatedAt());
        // The mix_length string is filled with the track count text and parsed as HTML, so any
        // markup in the resource shows as styling.
        String dateString = getContext().getString(R.string.mix_length,
                TextUtil.getTracksCountString(mix.getTracksCount()));
        CharSequence styledText = Html.fromHtml(dateString);
        txtTakedAt.setText(styledText);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Registration is paired with unregister on detach, so it lasts only while the view is in
        // a window.
        ExtensionsKt.register(this, true);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        ExtensionsKt.unregister(this);
    }
}
