/*
 * Shows an owner's albums as a grid: each list row is a RowView holding columnCount album cells,
 * and an empty album list shows a single blank-slate row instead. init resets paging and
 * increments generation before calling loadMore, which asks AlbumResolver for 20 albums per page.
 * Callbacks tagged with an older generation return early, so results requested before a reset
 * never mix into the new list. Albums are appended on the UI thread, and a page shorter than 20
 * marks the end.
 */
package com.valrelor.beat.booth.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.valrelor.beat.R;
import com.valrelor.beat.activities.BeatActivity;
import com.valrelor.beat.activities.musicinfo.AlbumInfoActivity;
import com.valrelor.beat.helpers.ImageHelper;
import com.valrelor.beat.provider.contents.AlbumContent;
import com.valrelor.beat.provider.contents.UserContent;
import com.valrelor.beat.provider.resolvers.AlbumResolver;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.utils.ScreenUtil;
import com.valrelor.beat.widgets.SquareImageView;

import java.util.ArrayList;
import java.util.List;

public final class AlbumListAdapter extends AbstractListAdapter {

    /**
     * Horizontal row that records its children in views so getView can reach each cell by column
     * index; only children passed to the single-argument addView are recorded.
     */
    final class RowView extends LinearLayout {

        List<View> views;

        public RowView(Context context) {
            this(context, null, 0);
        }

        private RowView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            views = new ArrayList();
            setOrientation(HORIZONTAL);
        }

        public final void addView(View child) {
            views.add(child);
            super.addView(child);
        }
    }

    Context context;
    /**
     * Cells per row, set to 2 in the constructor; rowCount, getItem and getView all divide or
     * iterate by it.
     */
    public int columnCount;
    List<AlbumContent> albums;
    /**
     * Set while a request is in flight so repeated loadMore calls do not send a second one.
     */
    boolean loading = false;
    boolean hasMore = true;
    /**
     * One-based index of the next page to request; it only advances after a full page arrives.
     */
    int page = 1;
    /**
     * Incremented by each init; every request captures the value when sent and its callbacks do
     * nothing if it has changed since.
     */
    int generation = 0;
    private View blankSlate;

    public AlbumListAdapter(Context context, UserContent owner) {
        super(context, owner);
        this.context = context;
        albums = new ArrayList();
        columnCount = 2;
    }

    public final void init() {
        super.init();
        albums.clear();
        // Invalidates any request still in flight, which is why loading can be reset below without
        // a stale response clearing or setting state later: a stale onSuccess returns before
        // touching loading.
        generation++;
        hasMore = true;
        page = 1;
        loading = false;
        loadMore();
    }

    public final boolean hasMore() {
        return hasMore;
    }

    public final void loadMore() {
        if (!loading) {
            loading = true;
            final int gen = generation;
            // Requests page `page` with 20 albums; owner must be non-null here because its id is
            // read without a check.
            AlbumResolver.i(context).getMyAlbums(owner.getUserId(), page, 20, new BaseResolver.AlbumListWithTotalCountResultHandler() {
                public final void onSuccess(final Object result) {
                    if (gen != generation) {
                        return;
                    }
                    loading = false;
                    final Pair<Integer, List<AlbumContent>> resultObj = (Pair<Integer, List<AlbumContent>>)result;
                    ((BeatActivity) context).runOnUiThread(new Runnable() {
                        public final void run() {
                            if (gen != generation) {
                                return;
                            }
                            albums.addAll(resultObj.second);
                            AlbumListAdapter.this.notifyDataSetChanged();
                        }
                    });
                    // A short page marks the end: with 45 albums the pages hold 20, 20 and 5, and
                    // the third sets hasMore to false. An exact multiple of 20 needs one more,
                    // empty page before the end is seen.
                    if (resultObj.second.size() < 20) {
                        hasMore = false;
                        AlbumListAdapter.this.notifyOnReachEnd(true);
                        return;
                    } else {
                        hasMore = true;
                        AlbumListAdapter.this.notifyOnReachEnd(false);
                        page = page + 1;
                        return;
                    }
                }

                public final void onError(Throwable error) {
                    if (gen != generation) {
                        return;
                    }
                    loading = false;
                    // A failed page leaves page unchanged, so the next loadMore retries the same
                    // page.
                    hasMore = true;
                    AlbumListAdapter.this.notifyOnReachEnd(false);
                }
            });
        }
    }

    /**
     * Ceiling division of i by columnCount: with 2 columns, 5 albums give (5-1)/2+1 = 3 rows, 4
     * give 2, and 0 give 0.
     */
    private int rowCount(int i) {
        return i == 0 ? 0 : ((i - 1) / columnCount) + 1;
    }

    public final int getCount() {
        int count = rowCount(albums.size());
        // Reports at least one row so the blank slate has a position to appear in when there are
        // no albums.
        return count == 0 ? 1 : count;
    }

    public final int getItemViewType(int position) {
        // Type 1 is the blank slate, used only at position 0 of an empty list; every album row is
        // type 0.
        return (albums.size() == 0 && position == 0) ? 1 : 0;
    }

    public final int getViewTypeCount() {
        return 2;
    }

    /**
     * Builds a new list with up to columnCount albums for the given row, and the last row can be
     * short: with 5 albums and 2 columns, row 2 holds only the fifth. It throws when there are no
     * albums, which getView avoids by taking the blank-slate path first.
     */
    public final Object getItem(int index) {
        int count = rowCount(albums.size());
        if (count <= 0) {
            throw new AssertionError();
        } else {
            List list = new ArrayList(columnCount);
            for (int i = 0; i < columnCount; i++) {
                int idx = (index * columnCount) + i;
                if (idx < albums.size()) {
                    list.add(albums.get(idx));
                }
            }
            return list;
        }
    }

    public final long getItemId(int index) {
        return (long) index;
    }

    public final View getView(int index, View convertView, ViewGroup viewgroup) {
        View view;
        if (getItemViewType(index) == 1) {
            // The blank slate is inflated once and reused on every later call.
            if (blankSlate == null) {
                blankSlate = LayoutInflater.from(context).inflate(R.layout.booth_blank_slate, null);
            }

            // Chooses the mine or others' wording, formats it with the owner's name and parses the
            // result as HTML.
            if (owner != null) {
                int i = isMyHistory() ? R.string.booth_blank_slate_album_mine : R.string.booth_blank_slate_album;
                TextView blankTitle = (TextView) blankSlate.findViewById(R.id.txt_blank_slate);
                blankTitle.setText(Html.fromHtml(context.getResources().getString(i, owner.getName())));
            }
            view = blankSlate;
        } else {
            RowView layout;
            // A new RowView gets columnCount cells, each with width 0, WRAP_CONTENT height and
            // weight 1, so the cells share the row width equally; recycled RowViews keep their
            // cells and are only rebound below.
            if (convertView == null || !(convertView instanceof RowView)) {
                view = new RowView(context);
                layout = (RowView) view;
                layout.setPadding(ScreenUtil.toPx(4.0F), 0, ScreenUtil.toPx(4.0F), 0);
                for (int position = 0; position < columnCount; position++) {
                    View itemView = LayoutInflater.from(context).inflate(R.layout.fragment_music_album_list_item, null);
                    android.widget.TableLayout.LayoutParams params = new android.widget.TableLayout.LayoutParams(0, -2, 1.0F);
                    itemView.setLayoutParams(params);
                    layout.addView(itemView);
                }
            } else {
                view = convertView;
            }
            Object obj = getItem(index);
            if (obj == null || !(obj instanceof List)) {
                throw new AssertionError();
            }
            List items = (List<?>) obj;
            layout = (RowView) view;
            for (int position = 0; position < columnCount; position++) {
                View itemView = layout.views.get(position);
                // Cells past the last album of a short row are INVISIBLE rather than GONE, so they
                // still take their share of the width and the visible cells keep their size.
                if (position >= items.size()) {
                    itemView.setVisibility(View.INVISIBLE);
                } else {
                    itemView.setVisibility(View.VISIBLE);
                    final AlbumContent album = (AlbumContent) items.get(position);
                    SquareImageView imgTrack = (SquareImageView) itemView.findViewById(R.id.img_album_art);
                    TextView txtTitle = (TextView) itemView.findViewById(R.id.txt_album_title);
                    TextView txtArtist = (TextView) itemView.findViewById(R.id.txt_album_artist);

                    // A null entry clears the cell so a recycled view shows no old cover or text.
                    if (album != null) {
                        ImageHelper.displayAlbumCover(album, imgTrack);
                        txtTitle.setText(album.getName());
                        txtArtist.setText(context.getString(R.string.artist_songs_count, new Object[]{album.getTracksCount(), album.getReleasedString()}));
                    } else {
                        imgTrack.setImageBitmap(null);
                        txtTitle.setText("");
                        txtArtist.setText("");
                    }
                    Resources res = context.getResources();
                    txtTitle.setTextColor(res.getColor(R.color.beat_white));
                    txtArtist.setTextColor(res.getColor(R.color.theme_mix_info_default_w));
                    // The listener is replaced on every bind so a recycled cell opens the album it
                    // now shows.
                    itemView.setOnClickListener(new View.OnClickListener() {
                        public final void onClick(View v) {
                            if (album != null) {
                                AlbumInfoActivity.Companion.start(context, album.getAlbumId());
                            }
                        }
                    });
                }
            }
        }
        return view;
    }
}
