/*
 * Shows one page of a user's booth as a list of albums, with a placeholder header so the list
 * starts below the booth's shared header and tab bar. onCreateView builds the list, adds the
 * header, attaches an AlbumListAdapter for the owner read from the arguments, and starts it with
 * init. A layout listener sets the adapter's column count once the view has a width, then removes
 * itself. Scroll events go to the holder set by setScrollTabHolder, and adjustScroll lines the
 * list up with a scroll offset given from outside.
 */
package com.valrelor.beat.booth.item;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListView;

import com.valrelor.beat.R;
import com.valrelor.beat.booth.adapters.AlbumListAdapter;
import com.valrelor.beat.helpers.ga.GAValue;
import com.valrelor.beat.provider.contents.UserContent;

public final class BoothAlbumFragment extends BoothItemFragment {

    private ListView albumListView;
    private AlbumListAdapter albumListAdapter;

    /**
     * Position and owner travel in the arguments bundle, which the base onCreate reads back, so a
     * fragment the system re-creates gets the same values.
     */
    public static BoothAlbumFragment newInstance(int position, UserContent owner) {
        BoothAlbumFragment f = new BoothAlbumFragment();
        Bundle args = makeArguments(position, owner);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_booth_album, container, false);

        albumListView = (ListView) v.findViewById(R.id.album_list);
        View placeHolderView = getListPlaceholder(inflater, albumListView);
        albumListView.addHeaderView(placeHolderView);
        // Runs until the first layout where the adapter exists and the root has a nonzero width,
        // then removes itself. The column count is always set to 2 here, and the adapter is
        // redrawn only when it held another count.
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @TargetApi(16)
            @Override
            public void onGlobalLayout() {
                if (albumListAdapter != null) {
                    int containerWidth = v.getWidth();
                    if (containerWidth > 0) {
                        int newColumnCount = 2;
                        if (newColumnCount != albumListAdapter.columnCount) {
                            albumListAdapter.columnCount = newColumnCount;
                            albumListAdapter.notifyDataSetChanged();
                        }
                        // removeOnGlobalLayoutListener exists from API 16; older platforms only
                        // have the deprecated name below.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        } else {
                            //noinspection deprecation
                            v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                    }
                }
            }
        });
        albumListAdapter = new AlbumListAdapter(activity, owner);
        albumListView.setAdapter(albumListAdapter);
        albumListView.setOnScrollListener(new OnBoothScrollListener() {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (scrollTabHolder != null) {
                    scrollTabHolder.onListViewScroll(view, pagePosition);
                }
            }
        });
        albumListAdapter.init();
        return v;
    }

    @Override
    protected GAValue.STATE getGAState() {
        return GAValue.STATE.ALBUM;
    }

    @Override
    public void adjustScroll(int scrollHeight) {
        if (albumListView == null) {
            return;
        }

        if (scrollHeight == 0 && albumListView.getFirstVisiblePosition() >= 1) {
            return;
        }

        albumListView.setSelectionFromTop(1, scrollHeight);
    }
}
