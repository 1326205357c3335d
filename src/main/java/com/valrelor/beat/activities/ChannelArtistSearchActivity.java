/*
 * Lets the user search artists for one radio channel. onCreate reads the session id, channel id
 * and keyword from the intent, loads the channel's artists into myArtists, and then, if the
 * keyword is non-empty, pages search results into searched in pages of 20. A scroll listener asks
 * for the next page when the last row is fully visible, guarded by loading and hasMoreTracks. The
 * activity is registered on EventBus from onCreate to onDestroy and adds or removes artists in
 * myArtists when ChannelArtistsUpdatedEvent arrives.
 */
package com.valrelor.beat.activities;

import de.greenrobot.event.EventBus;


import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.valrelor.beat.BeatApp;
import com.valrelor.beat.Events;
import com.valrelor.beat.R;
import com.valrelor.beat.adapters.ChannelArtistsAdapter;
import com.valrelor.beat.provider.contents.ArtistContent;
import com.valrelor.beat.provider.resolvers.ArtistResolver;
import com.valrelor.beat.provider.resolvers.BaseResolver;
import com.valrelor.beat.widgets.BeatToastDialog;

import java.util.ArrayList;
import java.util.List;

public class ChannelArtistSearchActivity extends BeatActivity {

    /**
     * Zero-based page index; the request offset is page * 20.
     */
    int page;
    String keyword = "";
    List<ArtistContent> myArtists, searched;
    ChannelArtistsAdapter myAdapter;
    int channelId;
    String radioSessionId;
    ProgressBar progressBar;
    ListView lvArtists;
    /**
     * Set while a request is in flight so scroll callbacks do not start overlapping page loads.
     */
    private boolean loading;
    /**
     * Becomes false after a page shorter than 20 or any error, which stops further paging.
     */
    boolean hasMoreTracks;
    FrameLayout loadingFooter;



    public ChannelArtistSearchActivity() {
        this.searched = new ArrayList<ArtistContent>();
        this.page = 0;
        this.myArtists = new ArrayList<ArtistContent>();
        this.keyword = "";
        this.loading = false;
        this.hasMoreTracks = true;
    }

    void loadArtists(String keyword, int page) {
        this.page = page;
        this.keyword = keyword;
        this.loading = true;
        // Page 0 starts a fresh search: results are cleared, a new adapter is built for the
        // keyword, and the footer is removed and re-added so it appears exactly once.
        if(this.page == 0) {
            this.searched.clear();
            this.myAdapter = new ChannelArtistsAdapter(this, myArtists, searched, radioSessionId, channelId, keyword, 20);
            try {
                lvArtists.removeFooterView(loadingFooter);
            } catch (Exception e){}
            lvArtists.addFooterView(loadingFooter);
            lvArtists.setAdapter(myAdapter);
        }
        // Example: page 2 asks for offset 40, limit 20.
        ArtistResolver.getInstance(this).searchArtists(keyword, this.page * 20, 20, new BaseResolver.AddRemoveTracksResultHandler<List<ArtistContent>>() {
            @Override
            public void onSuccess(int successCount, List<ArtistContent> artists) {
                loading = false;
                if(artists != null) {
                    searched.addAll(artists);
                    myAdapter.notifyDataSetChanged();

                    // A short page marks the end, e.g. 13 results on page 1 remove the footer and
                    // stop paging.
                    if (artists.size() < 20) {
                        lvArtists.removeFooterView(loadingFooter);
                        loadingFooter.setVisibility(View.GONE);
                        hasMoreTracks = false;
                    }
                    // Only on the first successful load is the progress bar still shown; it is
                    // swapped for the list and the footer.
                    if(progressBar.isShown()) {
                        progressBar.setVisibility(View.GONE);
                        lvArtists.setVisibility(View.VISIBLE);
                        loadingFooter.setVisibility(View.VISIBLE);
                    }
                }
            }

            @Override
            public void onError(Throwable throwable) {
                // Any error ends paging for this search and shows the list with whatever was
                // loaded.
                loading = false;
                hasMoreTracks = false;
                lvArtists.removeFooterView(loadingFooter);
                loadingFooter.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                lvArtists.setVisibility(View.VISIBLE);
                BeatToastDialog.showError(R.string.error_on_server);
            }
        });
    }

    public static void start(String radioSessionId, int channelId, String keyword) {
        Intent intent = new Intent(BeatApp.getInstance(), ChannelArtistSearchActivity.class);
        intent.putExtra("radio_session_id", radioSessionId);
        intent.putExtra("channel_id", channelId);
        intent.putExtra("keyword", keyword);
        // Needed because the intent is started from the application context, not from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BeatApp.getInstance().startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_channel_artist_search);
        progressBar = (ProgressBar)findViewById(R.id.progress_bar);
        lvArtists = (ListView)findViewById(R.id.lv_artists);

        // The footer is inflated without a parent and attached to the list only in loadArtists.
        loadingFooter = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.loading_footer, null);
        loadingFooter.setVisibility(View.GONE);

        radioSessionId = getIntent().getStringExtra("radio_session_id");
        // A missing channel id defaults to -1.
        channelId = getIntent().getIntExtra("channel_id", -1);
        keyword = getIntent().getStringExtra("keyword");

        lvArtists.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (lvArtists.getAdapter() == null || lvArtists.getChildCount() <= 0 || lvArtists.getLastVisiblePosition() < 0)
                    return;

                // Fires only when the adapter's last position is visible and its row's bottom lies
                // within the list's height, i.e. the list is scrolled fully to the end.
                if (lvArtists.getLastVisiblePosition() == lvArtists.getAdapter().getCount() - 1 && lvArtists.getChildAt(lvArtists.getChildCount() - 1).getBottom() <= lvArtists.getHeight()) {
                    if (!hasMoreTracks || loading)
                        return;

                    // Pre-increment advances page before the request, so page 0 is followed by
                    // page 1 at offset 20.
                    loadArtists(keyword, ++page);
                }
            }
        });

        // The search starts only after the channel artists arrive, so the adapter is built with
        // myArtists already filled.
        ArtistResolver.getInstance(this).getChannelArtists(radioSessionId, channelId, new BaseResolver.AlbumListWithTotalCountResultHandler<List<?>>() {
            @Override
            public void onSuccess(List<?> results) {
                List<ArtistContent> artists = (List<ArtistContent>) results;
                if(artists != null) {
                    myArtists.clear();
                    myArtists.addAll(artists);
                    // With a null or empty keyword no search runs and only the progress bar is
                    // hidden.
                    if (keyword != null && !keyword.equals(""))
                        loadArtists(keyword, 0);
                    else
                        progressBar.setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                progressBar.setVisibility(View.GONE);
                BeatToastDialog.showError(R.string.error_on_server);
            }
        });
    }

    public void onEventMainThread(Events.ChannelArtistsUpdatedEvent e) {
        if (e.getArtist() != null && myArtists != null) {
            ArtistContent artist = e.getArtist();
            // Type 0 inserts the artist at the front, type 1 removes it by equality, and any other
            // type is ignored.
            switch (e.getType()) {
                case 0:
                    myArtists.add(0, artist);
                    break;
                case 1:
                    myArtists.remove(artist);
                    break;
                default:
                    break;
            }
        }
    }
}
