/*
 * Lists artists for a radio channel under sticky section headers. In browse mode the rows are the
 * user's own artists ("having") followed by recommended ones. In search mode the rows are only the
 * search results under one header. Every row is drawn as a ChannelArtistSelectView and marked
 * selected when its id appears in having.
 */
package com.valrelor.beat.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.valrelor.beat.R;
import com.valrelor.beat.activities.ChannelArtistSearchActivity;
import com.valrelor.beat.provider.contents.ArtistContent;
import com.valrelor.beat.widgets.BeatSectionHeader;
import com.valrelor.beat.widgets.ChannelArtistSelectView;
import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;

import java.util.List;

public final class ChannelArtistsAdapter extends BaseAdapter implements StickyListHeadersAdapter {

    private List<ArtistContent> having;
    private List<ArtistContent> artists;
    private Context context;
    private String keyword;
    private boolean search = false;
    private String radioSessionId;
    private int channelId;
    public int totalCountOnSearch = 0;
    /**
     * Passed to every row view. It stays 10 unless the seven-argument constructor sets it.
     */
    private int viewFlag = 10;

    public ChannelArtistsAdapter(Context context, List<ArtistContent> having, List<ArtistContent> artists, String radioSessionId, int channelId) {
        this.context = context;
        this.having = having;
        this.artists = artists;
        this.radioSessionId = radioSessionId;
        this.channelId = channelId;
        this.search = false;
        this.keyword = "";
    }

    /**
     * Any constructor with a keyword switches to search mode. Because the public seven-argument
     * constructor chains through this one, it always builds a search adapter.
     */
    private ChannelArtistsAdapter(Context context, List<ArtistContent> having, List<ArtistContent> artists, String radioSessionId, int channelId, String keyword) {
        this(context, having, artists, radioSessionId, channelId);
        this.search = true;
        this.keyword = keyword;
    }

    public ChannelArtistsAdapter(Context context, List<ArtistContent> having, List<ArtistContent> artists, String radioSessionId, int channelId, String keyword, int viewFlag) {
        this(context, having, artists, radioSessionId, channelId, keyword);
        this.viewFlag = viewFlag;
    }

    /**
     * In browse mode the count is both lists together. For example, 2 owned artists and 3
     * recommended give 5 rows.
     */
    @Override
    public final int getCount() {
        if (search) {
            return artists.size();
        }
        return artists.size() + having.size();
    }

    @Override
    public final Object getItem(int pos) {
        return getArtist(pos);
    }

    /**
     * In browse mode the owned artists come first. With 2 owned, position 3 maps to artists.get(3
     * - 2), the second recommended artist.
     */
    private ArtistContent getArtist(int pos) {
        if (search) {
            return artists.get(pos);
        } else if (pos < having.size()) {
            return having.get(pos);
        } else {
            return artists.get(pos - having.size());
        }
    }

    @Override
    public final long getItemId(int pos) {
        return pos;
    }

    @Override
    public final View getView(int pos, View convertView, ViewGroup parent) {
        ArtistContent artist = getArtist(pos);
        // Recycled views of another type are dropped so the cast below cannot fail.
        if (convertView != null && !(convertView instanceof ChannelArtistSelectView)) {
            convertView = null;
        }
        ChannelArtistSelectView view = convertView == null ? new ChannelArtistSelectView(context) : (ChannelArtistSelectView) convertView;

        // State 1 marks an artist already in having, compared by artist id. Every other artist
        // gets 0. In browse mode every row in the first section therefore gets 1.
        int selectState = 0;
        if (having != null && having.size() > 0) {
            for (ArtistContent a : having) {
                if (a.getArtistId().equals(artist.getArtistId())) {
                    selectState = 1;
                    break;
                }
            }
        }
        view.setArtist(artist, selectState, radioSessionId, channelId);
        view.setFlag(viewFlag);
        return view;
    }

    @Override
    public final View getHeaderView(int pos, View convertView, ViewGroup parent) {
        BeatSectionHeader header;
        if (convertView != null && !(convertView instanceof BeatSectionHeader)) {
            convertView = null;
        }
        header = convertView == null ? new BeatSectionHeader(context) : (BeatSectionHeader) convertView;
        long headerId = getHeaderId(pos);
        // Cleared first because header views are reused. Otherwise a recycled header could keep a
        // "see all" flag from a search list.
        header.setSeeAll(false);
        String title = null;
        if (headerId == 0) {
            title = context.getString(R.string.my_artists);
        } else if (headerId == 1) {
            title = context.getString(R.string.recommended_artists);
        } else if (headerId == 2) {
            title = context.getString(R.string.artist_search_results);
        }

        if (title != null) {
            header.setTitle(title);
        }
        // The see-all link appears only in search mode, when the results are non-empty and their
        // size exceeds totalCountOnSearch. Tapping it opens the search screen with the same
        // session, channel and keyword.
        if (search) {
            header.setSeeAll(artists.size() > 0 && artists.size() > totalCountOnSearch);
            header.setOnSeeMoreClickListener(new BeatSectionHeader.OnSeeMoreClickListener() {
                @Override
                public void onSeeMoreClick() {
                    ChannelArtistSearchActivity.start(radioSessionId, channelId, keyword);
                }
            });
        }
        header.setBackgroundColor(context.getResources().getColor(R.color.default_theme_bg));
        return header;
    }

    @Override
    public final long getHeaderId(int pos) {
        if (search) {
            return 2;
        }
        if (pos < having.size()) {
            return 0;
        } else {
            return 1;
        }
    }
}
