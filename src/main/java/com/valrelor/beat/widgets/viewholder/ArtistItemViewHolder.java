/*
 * Holds the circular image and two text views for one artist row in search results, looked up once
 * from the inflated row.
 */
package com.valrelor.beat.widgets.viewholder;

import android.view.View;
import android.widget.TextView;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.R;
import com.valrelor.beat.widgets.CircleImageView;

public final class ArtistItemViewHolder extends BeatSearchResultViewHolder {
    public CircleImageView artistCircleImageView;
    public TextView artistName;
    public TextView artistMeta;

    public ArtistItemViewHolder(View view, String keyword) {
        super(view, keyword);

        artistCircleImageView = ( CircleImageView ) view.findViewById( R.id.image_view_artist );
        artistName = ( TextView ) view.findViewById( R.id.txt_artist_name );

        artistMeta = ( TextView ) view.findViewById( R.id.txt_artist_meta );

        // The name colour is set here, once per holder, from the app's resources, so it applies to
        // every artist row this holder binds.
        artistName.setTextColor(BeatApp.getInstance().getResources().getColor(R.color.warm_gray));
    }
}
