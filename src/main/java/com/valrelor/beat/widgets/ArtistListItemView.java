/*
 * An artist list row that inflates one of two layouts, chosen by theme: from the constructor
 * argument, or from the alv_theme attribute with MODE_REMOTE as the default. It exposes the image,
 * name and meta views for callers to fill.
 */
package com.valrelor.beat.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.R.styleable;

public class ArtistListItemView extends LinearLayout {
	
	public static final int MODE_REMOTE= 0x1;
	public static final int MODE_LOCAL= 0x2;
	
	public ImageView ivArtist;
	public TextView txtArtistName;
	public TextView txtArtistMeta;
	private int theme = MODE_REMOTE;
	
	/**
	 * This constructor reads no attributes; theme must be MODE_REMOTE or MODE_LOCAL.
	 */
	public ArtistListItemView(Context context, int theme) {
		super(context);
		this.theme = theme;
    	init();
	}
	
	public ArtistListItemView(Context context) {
		// This goes through the attribute path, where a null attribute set yields the MODE_REMOTE
		// default.
		this(context, null);
	}
	
	public ArtistListItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

    public ArtistListItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.ArtistListItemView);
        theme = attributes.getInt(R.styleable.ArtistListItemView_alv_theme, MODE_REMOTE);
        // The TypedArray is recycled as soon as the theme is read.
        attributes.recycle();
        
        init();
    }
    
    private void init() {
    	int layoutId = 0;
    	// Any other theme value, such as 3, throws a RuntimeException before anything is inflated.
    	switch(theme) {
	    	case MODE_REMOTE:
	    		layoutId = R.layout.list_item_artist;
	    	break;
	    	case MODE_LOCAL:
	    		layoutId = R.layout.list_item_artist_transparent;
	    	break;
	    	
	    default:
	    	throw new RuntimeException("Unsupported ArtistListItemView theme");
	    }
    	
    	LayoutInflater inflater = LayoutInflater.from(getContext());
    	inflater.inflate(layoutId, this, true);
    	requestLayout();
    	invalidate();
    	
    	// Both layouts must contain these ids; otherwise the fields are null.
    	ivArtist = (ImageView) findViewById(R.id.image_view_artist);
    	txtArtistName = (TextView) findViewById(R.id.txt_artist_name);
    	txtArtistMeta = (TextView) findViewById(R.id.txt_artist_meta);
    }
}
