/*
 * Shows one artist as a tappable horizontal row with a circular image, the name and a pluralised
 * album count; tapping the row opens the artist's info screen. The children are inflated once, at
 * construction. Both setArtist overloads fill them: the id-based one fetches the artist
 * asynchronously and passes any non-null result to the content-based one, so both paths draw the
 * row the same way.
 */
package com.valrelor.beat.widgets.musicinfo

import com.valrelor.beat.utils.px

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView

import com.valrelor.beat.R
import com.valrelor.beat.activities.musicinfo.ArtistInfoActivity
import com.valrelor.beat.helpers.ImageHelper
import com.valrelor.beat.provider.contents.ArtistContent
import com.valrelor.beat.provider.resolvers.ArtistResolver
import com.valrelor.beat.provider.resolvers.BaseResolver
import com.valrelor.beat.widgets.CircleImageView
import com.nostra13.universalimageloader.core.ImageLoader

public class ArtistItemView(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : LinearLayout(context, attrs, defStyleAttr){
    constructor(context: Context) : this(context, null, 0) {}
    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0) {}
    init {
        setOrientation(LinearLayout.HORIZONTAL)
        setPadding(px(16), px(8), px(16), px(8))

        val tv = TypedValue()
        // With resolveRefs set to true, the theme's selectable background attribute resolves to a
        // resource id, which gives the row the theme's pressed feedback.
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, tv, true)
        setBackgroundResource(tv.resourceId)

        // Inflating with this view as the root attaches the layout's children here, so setArtist
        // can find them by id.
        LinearLayout.inflate(context, R.layout.artist_item_view, this)
    }

    public fun setArtist(artist: ArtistContent){
        val ivArtist = findViewById(R.id.iv_artist) as CircleImageView
        val txtName = findViewById(R.id.txt_name) as TextView
        val txtAlbumCount = findViewById(R.id.txt_album_count) as TextView

        ImageLoader.getInstance().displayImage(artist.getArtistImageUrl(), ivArtist, ImageHelper.getDisplayImageOptions().build())
        val albumsCount = artist.getAlbumsCount()
        txtName.setText(artist.getName())
        // The count is both the plural selector and the format argument, so a count of 1 picks the
        // singular form and prints 1.
        txtAlbumCount.setText(getResources().getQuantityString(R.plurals.num_of_album, albumsCount, albumsCount))

        // Each call replaces the previous listener, so a tap opens the artist set most recently.
        setOnClickListener {
            v ->
            ArtistInfoActivity.start(getContext(), artist.getArtistId())
        }
    }

    public fun setArtist(artistId: String){
        // The result arrives through the handler, and a null result leaves the row unchanged.
        ArtistResolver.getInstance(getContext()).getArtistByArtistId(artistId, object: BaseResolver.AlbumListWithTotalCountResultHandler<Any?> {
            override public fun onSuccess(data: Any?) {
                val artistContent = data as ArtistContent?
                if(artistContent != null) { setArtist(artistContent) }
            }

            override public fun onError(err: Throwable?) {

            }
        })
    }
}
