/*
 * Supplies square, full-screen-width image cells for a list that can scroll almost without end.
 * Callers fill the public imgUrlList, and each position maps back into that list by remainder, so
 * the same images repeat in a cycle. ImageLoader loads each URL into the cell with options built
 * once from ImageHelper.
 */
package com.valrelor.beat.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.utils.ScreenUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class BeatAutoScrollImageListAdapter extends BaseAdapter {
    private		final	Context				context;
    private		int							width;
    private		DisplayImageOptions 		options;
    public		List<String>				imgUrlList = new ArrayList<String>();

    public BeatAutoScrollImageListAdapter(Context ctx) {
        context = ctx;
        // Captured once, so every cell uses the screen width at the time the adapter was built.
        width = ScreenUtil.getDisplaySize().x;
        options = ImageHelper.getDisplayImageOptions().build();
    }
    public Object getItem(int pos){
        return getImageUrl(pos);
    }
    // Effectively endless; positions wrap around imgUrlList.
    public int getCount(){
        return Integer.MAX_VALUE;
    }

    /**
     * Positions wrap by remainder. With 3 URLs, position 7 gives 7 % 3 = 1, the second URL. A null
     * or empty list yields null instead of dividing by zero.
     */
    private String getImageUrl(int pos){
        if(imgUrlList == null || imgUrlList.isEmpty()){
            return null;
        }
        return imgUrlList.get(pos%imgUrlList.size());
    }

    public long getItemId(int pos){
        return pos;
    }

    public View getView(int pos, View v, ViewGroup parent){
        // Width is used for both sides, so each cell is a square as wide as the screen.
        final AbsListView.LayoutParams lp = new AbsListView.LayoutParams(width, width);

        String url = getImageUrl(pos);

        if(v == null) {
            v = new ImageView(context);
        }
        ImageLoader.getInstance().displayImage(url, (ImageView)v, options);
        v.setLayoutParams(lp);
        return v;
    }
}
