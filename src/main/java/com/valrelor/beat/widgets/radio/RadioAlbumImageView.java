/*
 * Square album-cover view that loads covers by URL through ImageHelper and reloads the stored URL
 * when drawing throws.
 */
package com.valrelor.beat.widgets.radio;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.widgets.SquareImageView;

public class RadioAlbumImageView extends SquareImageView {
    public RadioAlbumImageView(Context context) {
        this(context, null);
    }

    public RadioAlbumImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadioAlbumImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private String url;

    /**
     * A null URL is stored without loading. An unchanged URL skips the reload, so repeated binds
     * don't refetch.
     */
    public void setCoverUrl(String url) {
        if(url == null) {
            this.url = url;
        } else if(!url.equals(this.url)) {
            this.url = url;
            ImageHelper.displayAlbumCover(url, this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // IllegalArgumentException is a RuntimeException, so both catches act the same: the draw
        // error is swallowed and the stored URL is displayed again.
        try {
            super.onDraw(canvas);
        } catch (IllegalArgumentException iae) {
            ImageHelper.displayAlbumCover(url, this);
        } catch (RuntimeException re) {
            ImageHelper.displayAlbumCover(url, this);
        }
    }
}
